/* Stand-in for the vendor's Base64InputStream: hands the decoding to java.util.Base64's decoders. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Decodes the Base64 text read from the underlying stream. Decoding faults are reported as
 * {@link Base64Exception}; faults of the underlying stream pass unchanged.
 */
public class Base64InputStream extends FilterInputStream {

  /** The encoded source; remembers the last fault it raised itself. */
  private final Source source_;

  /**
   * @param in the Base64 text
   * @param ignoreInvalidChars if true, characters outside the Base64 alphabet (such as line
   *        breaks) are skipped (MIME decoder); if false, they are an error (basic decoder)
   */
  public Base64InputStream(InputStream in, boolean ignoreInvalidChars) {
    this(new Source(in), ignoreInvalidChars);
  }

  private Base64InputStream(Source source, boolean ignoreInvalidChars) {
    super((ignoreInvalidChars ? Base64.getMimeDecoder() : Base64.getDecoder()).wrap(source));
    source_ = source;
  }

  public int read() throws IOException {
    try {
      return super.read();
    } catch (IOException ex) {
      throw translate(ex);
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    try {
      return super.read(b, off, len);
    } catch (IOException ex) {
      throw translate(ex);
    }
  }

  private IOException translate(IOException ex) {
    return (ex == source_.fault_) ? ex : new Base64Exception(ex.getMessage());
  }

  /** Passes the encoded bytes through and keeps the fault it raised, if any. */
  private static final class Source extends FilterInputStream {
    IOException fault_;

    Source(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      try {
        return super.read();
      } catch (IOException ex) {
        fault_ = ex;
        throw ex;
      }
    }

    public int read(byte[] b, int off, int len) throws IOException {
      try {
        return super.read(b, off, len);
      } catch (IOException ex) {
        fault_ = ex;
        throw ex;
      }
    }
  }
}

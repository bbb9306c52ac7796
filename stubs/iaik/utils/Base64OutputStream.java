/* Stand-in for the vendor's Base64OutputStream: hands the encoding to java.util.Base64's encoder. */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64-encodes what is written to it in lines of 76 characters, separated by a line separator.
 * {@link #flush()} writes out the last, possibly padded group, so it ends the encoding.
 */
public class Base64OutputStream extends FilterOutputStream {

  /** Input bytes that make one line of 76 characters. */
  private static final int LINE_BYTES = 57;

  private final byte[] lineSeparator_;

  private final byte[] line_ = new byte[LINE_BYTES];

  private int count_;

  private boolean lineWritten_;

  /**
   * Uses CRLF as line separator, as MIME does.
   */
  public Base64OutputStream(OutputStream out) {
    this(out, new byte[] { '\r', '\n' });
  }

  /**
   * @param lineSeparator written between two lines; an empty one gives a single line
   */
  public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
    super(out);
    lineSeparator_ = (byte[]) lineSeparator.clone();
  }

  public void write(int b) throws IOException {
    line_[count_++] = (byte) b;
    if (count_ == LINE_BYTES) {
      writeLine();
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = Math.min(len, LINE_BYTES - count_);
      System.arraycopy(b, off, line_, count_, n);
      count_ += n;
      off += n;
      len -= n;
      if (count_ == LINE_BYTES) {
        writeLine();
      }
    }
  }

  /**
   * Writes out the buffered bytes as the last group (padded if needed) and flushes.
   */
  public void flush() throws IOException {
    if (count_ > 0) {
      writeLine();
    }
    out.flush();
  }

  private void writeLine() throws IOException {
    byte[] chunk = new byte[count_];
    System.arraycopy(line_, 0, chunk, 0, count_);
    if (lineWritten_) {
      out.write(lineSeparator_);
    }
    out.write(Base64.getEncoder().encode(chunk));
    lineWritten_ = true;
    count_ = 0;
  }
}

/*
 * Debugging helpers for XML signature processing. The data(), nodeIterator() and inputStream()
 * methods read a node set or octet stream to the end, echo it to a debug stream and hand back a
 * copy the caller can still use. inputStreamCopyAdapter() instead echoes bytes lazily as the
 * caller reads them. Other methods fetch the debug stream from a context property, print log lines
 * to a configurable PrintStream, and dump the dereferenced data and digest inputs of a
 * SignedInfo's references. The last helper rethrows an exception, first printing its cause chain
 * on JDKs older than 1.4.
 */
package iaik.xml.crypto.utils;

import iaik.utils.Base64OutputStream;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;

import org.w3c.dom.Node;

public class Debug {
  /**
   * Wraps data so its content is logged to out, because logging consumes the original stream or
   * iterator. An OctetStreamData keeps its URI and MIME type. Any other Data type is returned
   * unchanged and nothing is written.
   */
  static public Data data(Data data, OutputStream out) throws IOException {
    if (data instanceof OctetStreamData) {
      OctetStreamData osd = (OctetStreamData) data;
      return new OctetStreamData(inputStream(osd.getOctetStream(), out),
          osd.getURI(), osd.getMimeType());
    }
    else if (data instanceof NodeSetData) {
      return new DOMNodeSetData(nodeIterator(((NodeSetData) data).iterator(),
          out));
    }

    return data;
  }

  /**
   * Drains it completely into a list, writing one numbered line per node. The numbers start at 1
   * because of the pre-increment. An empty iterator yields only the header and footer lines. The
   * returned iterator runs over the list copy, so the passed-in iterator is exhausted afterwards.
   */
  static public Iterator nodeIterator(final Iterator it, final OutputStream out)
      throws IOException {
    OutputStreamWriter osw = new OutputStreamWriter(out);
    osw.write("------------------------------ NodeSetData "
        + "-------------------------------\n");
    osw.flush();

    int i = 0;
    List nodes = new ArrayList();
    while (it.hasNext()) {
      Node node = (Node) it.next();
      nodes.add(node);
      osw.write("Node " + ++i + " : " + node.toString() + "\n");
    }
    osw.write("--------------------------------------------------------------"
        + "------------\n");
    osw.flush();

    return nodes.iterator();
  }

  static public InputStream inputStream(final InputStream in,
      final OutputStream out) throws IOException {
    OutputStreamWriter osw = new OutputStreamWriter(out);

    osw.write("--------------------------- OctetStreamData "
        + "------------------------------\n");
    // The writer is flushed here because the raw bytes below go to out directly, bypassing the
    // writer. Without the flush, buffered header text could appear after the data.
    osw.flush();

    // The whole stream is held in memory so it can be returned as a fresh ByteArrayInputStream.
    // The input stream itself is read to the end but not closed here.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int read;

    while ((read = in.read(buf)) != -1) {
      baos.write(buf, 0, read);
      out.write(buf, 0, read);
    }

    osw.write("\n-----------------------------------------------------------"
        + "-------------\n");
    osw.flush();

    return new ByteArrayInputStream(baos.toByteArray());
  }

  /**
   * Unlike inputStream(), this copies nothing up front. Bytes are echoed through b64os only as the
   * caller reads them with the array-based read. skip() passes straight to the wrapped stream, so
   * skipped bytes never appear in the log.
   */
  static public InputStream inputStreamCopyAdapter(final InputStream in,
      final OutputStream out) throws IOException {
    InputStream result = new InputStream() {
      final InputStream is = in;
      final OutputStreamWriter osw = new OutputStreamWriter(out);
      final Base64OutputStream b64os = new Base64OutputStream(out);
      // Makes the header appear exactly once, on the first array read, even if that read already
      // returns end of stream.
      boolean firstRun = true;

      /*
       * @see java.io.InputStream#read()
       */
      public int read() throws IOException {
        // single-byte reads are not supported
        throw new IOException() {
          // The cause is exposed by overriding getCause() rather than passing it to a constructor.
          final UnsupportedOperationException thr = new UnsupportedOperationException();

          public Throwable getCause() {
            return thr;
          }
        };
      }

      /*
       * @see java.io.InputStream#read(byte[], int, int)
       */
      public int read(byte[] b, int off, int len) throws IOException {
        int result = is.read(b, off, len);

        if (firstRun) {
          osw.write("----------------------- "
              + "OctetStreamData (base64) " + "--------------------------\n");
          osw.flush();

          firstRun = false;
        }

        if (result == -1) {
          // b64os is flushed before the footer is written, so its pending output lands ahead of
          // the footer text.
          b64os.flush();

          osw.write("\n-----------------------------------------------------"
              + "---------------------\n");
          osw.flush();
        }

        // A zero-length read writes nothing. End of stream (-1) was handled above and must not
        // reach write().
        if (result > 0) {
          b64os.write(b, off, result);
        }
        return result;
      }

      /*
       * @see java.io.InputStream#skip(long)
       */
      public long skip(long n) throws IOException {
        return is.skip(n);
      }

      /*
       * @see java.io.InputStream#available()
       */
      public int available() throws IOException {
        return is.available();
      }

      /*
       * @see java.io.InputStream#close()
       */
      public void close() throws IOException {
        // Closes b64os before the wrapped stream, so the log stream is closed along with the
        // input.
        b64os.close();
        is.close();
      }

      /*
       * @see java.io.InputStream#mark(int)
       */
      public void mark(int readlimit) {
        throw new UnsupportedOperationException();
      }

      /*
       * @see java.io.InputStream#reset()
       */
      public void reset() throws IOException {
        throw new UnsupportedOperationException();
      }

      /*
       * @see java.io.InputStream#markSupported()
       */
      public boolean markSupported() {
        return false;
      }
    };

    return result;
  }

  /**
   * Get associated OutputStream with debugging.
   * @param context
   * @return
   */
  static public OutputStream getOutputStreamFrom(XMLCryptoContext context) {
    // Returns null if the property is absent or holds something other than an OutputStream. A
    // stored OutputStreamWriter also yields null here, since a writer is not an OutputStream.
    Object o;
    return (o = context.getProperty("iaik.xml.crypto.debug.OutputStream")) instanceof OutputStream ? (OutputStream) o
        : null;
  }

  /**
   * Get associated OutputStreamWriter with debugging.
   * @param context
   * @return
   */
  static public OutputStreamWriter getOutputStreamWriterFrom(
      XMLCryptoContext context) {
    // Reads the same property key as getOutputStreamFrom(). A stored writer is returned as is, a
    // plain OutputStream gets a new writer wrapped around it on each call, and anything else gives
    // null.
    Object o;
    return (o = context.getProperty("iaik.xml.crypto.debug.OutputStream")) instanceof OutputStreamWriter ? (OutputStreamWriter) o
        : o instanceof OutputStream ? new OutputStreamWriter((OutputStream) o)
            : null;
  }

  public final static String TOP_LEVEL_LOG_PROP = "iaik.xml.crypto.utils.Debug.TOP_LEVEL_LOG"
      .intern();
  public final static String SYS_ERR = "System.err".intern();
  public final static String SYS_OUT = "System.out".intern();
  /**
   * Target of topLevelLog(). Null means not yet resolved. After the first call it caches the
   * system property value, or "System.err" by default.
   */
  public static String TOP_LEVEL_LOG = null;

  /**
   * Used to print to a configurable output stream.
   * @param str
   */
  static public void topLevelLog(Object str) {
    topLevelLog(new Object[] { str });
  }

  /**
   * Used to print to a configurable output stream.
   * @param str
   */
  static public void topLevelLog(Object[] str) {
    // The name is resolved only once. Later changes to the system property have no effect unless
    // this field is reset to null.
    TOP_LEVEL_LOG = TOP_LEVEL_LOG != null ? TOP_LEVEL_LOG : XSecProvider
        .getSysProperty(TOP_LEVEL_LOG_PROP, SYS_ERR);

    PrintStream topLevelLog = null;

    if (SYS_ERR.equals(TOP_LEVEL_LOG)) {
      topLevelLog = System.err;
    }
    else if (SYS_OUT.equals(TOP_LEVEL_LOG)) {
      topLevelLog = System.out;
    }
    else if ("".equals(TOP_LEVEL_LOG)) {
      // An empty setting turns logging off entirely.
      return;
    }
    else {
      // Any other value is taken as a PrintStream class name with a public no-argument
      // constructor. A new instance is created on every call, because only the name is cached. Any
      // failure prints a message and terminates the JVM with status 1.
      try {
        topLevelLog = (PrintStream) Class.forName(TOP_LEVEL_LOG)
            .getConstructor((Class[]) null).newInstance((Object[]) null);
      }
      catch (Throwable thr) {
        System.err.println("Problem with " + TOP_LEVEL_LOG);
        thr.printStackTrace();
        System.exit(1);
      }
    }

    // Elements are printed back to back with no separator, followed by one newline. Each element's
    // toString() is called, so a null element raises a NullPointerException.
    for (int c = 0; c < str.length; c++) {
      topLevelLog.print(str[c].toString());
    }

    topLevelLog.println();
  }

  public static String nodeSetDataToString(NodeSetData nsd) {
    Class clazz = null;
    try {
      clazz = Class.forName("org.jcp.xml.dsig.internal.dom.ApacheData");
    }
    catch (ClassNotFoundException e) {
    }

    // The class lookup is by name, so this check only applies when that class is on the classpath.
    // For such data a notice goes to System.out and an empty string is returned instead of a dump.
    if (clazz != null && clazz.isAssignableFrom(nsd.getClass())) {
      System.out
          .println("org.jcp.xml.dsig.internal.dom.ApacheData"
              + " is used but not supported");
      return "";
    }

    int nodecount = 0;
    Iterator iter = nsd.iterator();
    StringBuffer out = new StringBuffer();
    out.append("\n");
    out.append("################################\n");
    out.append("\n");
    out.append(nsd.getClass());
    out.append("\n");
    while (iter.hasNext()) {
      nodecount++;
      Node node = (Node) iter.next();
      out.append("\t");
      out.append(DOMUtils.nodeToString(node));
      out.append("\n");
    }

    // The count covers every node the iterator returned. For example, three nodes give three
    // tab-indented lines and "normalnodecount: 3".
    out.append("\n\nnormalnodecount: " + nodecount + "\n\n");
    return out.toString();
  }

  public static void serializeDereferencedDatas(SignedInfo si,
      OutputStream outputStream) throws Exception {
    if (si == null || outputStream == null) {
      throw new NullPointerException("Argument "
          + (si == null ? "\"si" : "\"outputStream") + " must not be null");
    }

    List references = si.getReferences();
    // References are dumped in SignedInfo order, each preceded by its own URI header line.
    for (Iterator iter = references.iterator(); iter.hasNext();) {
      Reference current = (Reference) iter.next();
      serializeDereferencedData(current, outputStream);
    }
  }

  public static String serializeDereferencedDatas(SignedInfo si)
      throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serializeDereferencedDatas(si, baos);

    try {
      baos.close();
    }
    catch (IOException e) {
      throw new Exception(e.getMessage());
    }

    // The bytes are decoded with the platform default charset, the same charset getBytes() uses
    // when writing the headers.
    return baos.toString();
  }

  public static void serializeDereferencedData(Reference reference,
      OutputStream outputStream) throws Exception {
    // Unlike the SignedInfo variants, null arguments here raise a plain Exception rather than a
    // NullPointerException.
    if (reference == null || outputStream == null) {
      throw new Exception("Argument "
          + (reference == null ? "\"reference" : "\"outputStream")
          + " must not be null");
    }
    outputStream.write(("################# URI " + reference.getURI() + " : #################\n")
        .getBytes());

    Data data = reference.getDereferencedData();
    // The header line has already been written when this exception is thrown, so the output
    // contains a header with no body.
    if (data == null) {
      throw new Exception(
          "DereferencedData is null, maybe the property \"javax.xml.crypto.dsig.cacheReference\" has not been set or isn't supported");
    }
    else {
      // Data that is neither a NodeSetData nor an OctetStreamData produces only the header line.
      if (data instanceof NodeSetData) {
        try {
          outputStream.write((nodeSetDataToString((NodeSetData) data)).getBytes());
        }
        catch (IOException e) {
          throw new Exception(
              "error writing derferenced NodeSetData to outputStream\n" + e.getMessage());
        }
      }
      else if (data instanceof OctetStreamData) {
        OctetStreamData osd = (OctetStreamData) data;
        final int BUF = 256;
        byte[] b = new byte[BUF];
        int len = 0;

        try {
          while ((len = osd.getOctetStream().read(b, 0, BUF)) != -1) {
            outputStream.write(b, 0, len);
          }
        }
        catch (IOException e) {
          throw new Exception(
              "error writing derferenced OctetStreamData to outputStream\n" + e.getMessage());
        }
      }
    }
  }

  public static void serializeDigestInput(Reference reference,
      OutputStream outputStream) throws Exception {
    if (reference == null || outputStream == null) {
      throw new NullPointerException("Argument "
          + (reference == null ? "\"reference" : "\"outputStream")
          + " must not be null");
    }

    InputStream in = reference.getDigestInputStream();
    if (in == null) {
      throw new Exception(
          "DigestInputStream is null, maybe the property \"javax.xml.crypto.dsig.cacheReference\" hes not been set or isn't supported");
    }

    byte b[] = new byte[1024];
    int l = 0;

    try {
      // Copies the reference's digest input unchanged. An IOException is rethrown keeping only its
      // message.
      while ((l = in.read(b, 0, b.length)) != -1) {
        outputStream.write(b, 0, l);
      }
    }
    catch (IOException e) {
      throw new Exception(e.getMessage());
    }
  }

  public static String serializeDigestInputs(SignedInfo si) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serializeDigestInputs(si, baos);

    try {
      baos.close();
    }
    catch (IOException e) {
      throw new Exception(e.getMessage());
    }

    return baos.toString();
  }

  public static void serializeDigestInputs(SignedInfo si,
      OutputStream outputStream) throws Exception {
    if (si == null || outputStream == null) {
      throw new NullPointerException("Argument "
          + (si == null ? "\"si" : "\"outputStream") + " must not be null");
    }

    try {
      outputStream
          .write("\nDigest Input derived from ds:SignedInfo starts after the new line\n"
              .getBytes());
      // The canonicalized SignedInfo is written first, after a marker line, before any reference
      // digest input.
      InputStream in = si.getCanonicalizedData();

      if (in == null) {
        throw new Exception(
            "DigestInputStream is null, maybe the property \"javax.xml.crypto.dsig.cacheReference\" hes not been set or isn't supported");
      }

      final int BUF = 256;
      byte b[] = new byte[BUF];
      int l = 0;

      try {
        while ((l = in.read(b, 0, b.length)) != -1) {
          outputStream.write(b, 0, l);
        }
      }
      catch (IOException e) {
        throw new Exception(e.getMessage());
      }

      outputStream
          .write("\nDigest Input starts after the new line behind ref[idx]\n"
              .getBytes());

      int idx = 0;
      List refs = si.getReferences();
      for (Iterator iter = refs.iterator(); iter.hasNext();) {
        // Indices are zero-based and follow reference order. For example, two references are
        // labelled ref[0] and ref[1].
        outputStream.write(("\nref[" + idx++ + "]\n").getBytes());
        Reference ref = (Reference) iter.next();
        serializeDigestInput(ref, outputStream);
      }
    }
    catch (IOException e) {
      throw new Exception(e.getMessage());
    }

  }

  /**
   * Rethrows the given exception. On a JDK prior to 1.4 the stack traces of
   * the exception and of its causes (<code>getCause()</code>), if any, are
   * printed to standard error first.
   * @param thr the throwable
   * @throws Exception
   */
  static public void reportCausesPriorJdk14OrThrow(Exception thr)
      throws Exception {
    String jdkVersion = System.getProperty("java.version");
    // This is a lexicographic string comparison. "1.3.1" sorts before "1.4", so causes are
    // printed. "1.8.0" and "11.0.2" both sort at or after it ('1' is greater than '.'), so thr is
    // rethrown directly.
    if (jdkVersion.compareTo("1.4") >= 0) {
      // no need to be backward compatible
      throw thr;
    }
    else {
      thr.printStackTrace();

      // print causing exceptions
      try {
        // getCause() is looked up by reflection so the code still runs where the method is
        // missing. Any reflection failure just ends the cause printing.
        Throwable cause = (Throwable) thr.getClass().getMethod("getCause",
            (Class[]) null).invoke(thr, (Object[]) null);
        while (cause != null) {
          cause.printStackTrace();

          // fetch the next
          cause = (Throwable) cause.getClass().getMethod("getCause",
              (Class[]) null).invoke(cause, (Object[]) null);
        }
      }
      catch (Exception separated) {
        // ignore, getCause() is not available
      }

      // Both branches end by rethrowing the same exception, so callers always see thr propagate.
      throw thr;
    }
  }
}

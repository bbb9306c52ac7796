package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a stream between a dummy start tag, carrying the namespace
 * declarations in scope at a given node, and the matching end tag.
 */
public class WrapInputStream extends InputStream {
  /**
   * Start tag, wrapped stream and end tag, read in that order.
   */
  private InputStream stream;


  /**
   * Constructor for the WrapInputStream object
   * 
   * @param wrappedStream the stream to wrap
   * @param parentNode the node whose in-scope namespace declarations are
   *        put on the dummy start tag
   */
  public WrapInputStream(InputStream wrappedStream, Node parentNode) {
    // The dummy element gives the wrapped fragment a single root. It carries the namespace
    // declarations in scope at parentNode, so prefixes in the fragment resolve as they would
    // there.
    StringBuffer sb = new StringBuffer();

    // the start tag
    sb.append("<Dummy");

    // first the namespace declarations
    if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
      // Only an element parent contributes declarations. Otherwise the start tag is a bare
      // "<Dummy>".
      Map nsdecls = DOMUtils.getInScopeNSDecls((Element)parentNode);
      Iterator nsdit = nsdecls.entrySet().iterator();
      while(nsdit.hasNext()) {
        Map.Entry nsdecl = (Map.Entry)nsdit.next();
        String prefix = (String)nsdecl.getKey();
        String namespace = (String)nsdecl.getValue();
        // The empty prefix stands for the default namespace. For example, "" mapped to "urn:a"
        // gives xmlns="urn:a", and "p" mapped to it gives xmlns:p="urn:a".
        sb.append("".equals(prefix) ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
        sb.append(namespace);
        sb.append("\"");
      }
    }
    sb.append('>');

    Vector list = new Vector(3);

    try {
      // The tags are UTF-8 bytes. The wrapped stream has to be encoded compatibly for the combined
      // bytes to parse as one document.
      list.add(new ByteArrayInputStream(sb.toString().getBytes("UTF8")));
      list.add(wrappedStream);
      list.add(new ByteArrayInputStream("</Dummy>".getBytes("UTF8")));
    } catch (UnsupportedEncodingException e) {
      // should never happen: UTF-8 is mandatory
      throw new RuntimeException(e.getMessage());
    }

    // The parts are read in turn, so the wrapped stream is not touched until the start tag has
    // been consumed.
    stream = new SequenceInputStream(list.elements());
  }


  /**
   * See the general contract of the <code>read</code> method of
   * <code>InputStream</code>.
   * 
   * @return the next byte of data, or <code>-1</code> if the end of the stream is
   *         reached.
   * @exception IOException if an I/O error occurs.
   * @see InputStream#read(byte[])
   * @see InputStream#read(byte[], int, int)
   */
  public int read() throws IOException {
    return stream.read();
  }


  /**
   * Returns the number of bytes that can be read (or skipped over) from this
   * input stream by a method of the underlying stream without blocking.
   * 
   * @return the number of bytes that can be read from the underlying stream.
   * @exception IOException if the underlying stream is closed or an I/O error
   *      occurred while inquiring the underlying stream.
   * @see InputStream#available()
   */
  public int available() throws IOException {
    // SequenceInputStream reports only what the current part has available. This can therefore be
    // 0 before the end of the whole stream.
    return stream.available();
  }


  /**
   * Closes the underlying stream.
   * 
   * @see InputStream#close()
   */
  public void close() throws IOException {
    // Closing also closes the parts not yet exhausted, including the wrapped stream.
    stream.close();
  }


  /**
   * Marks the current position in this input source. A subsequent call to the
   * <code>reset</code> method repositions this
   * stream at the last marked position so that subsequent reads re-read the same
   * bytes.
   * 
   * @see InputStream#mark(int)
   */
  public synchronized void mark(int readlimit) {
    // SequenceInputStream does not support marking: markSupported is false, mark has no effect,
    // and reset throws IOException.
    stream.mark(readlimit);
  }


  /**
   * @see InputStream#markSupported()
   */
  public boolean markSupported() {
    return stream.markSupported();
  }


  /**
   * @see InputStream#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    // A single read does not cross a part boundary, so it may return fewer bytes than requested
    // before the end.
    return stream.read(b, off, len);
  }


  /**
   * @see InputStream#read(byte[])
   */
  public int read(byte[] b) throws IOException {
    return stream.read(b);
  }


  /**
   * Repositions this stream to the position at the time the <code>mark</code> 
   * method was last called on this input stream.
   * 
   * @see InputStream#mark(int)
   */
  public synchronized void reset() throws IOException {
    stream.reset();
  }


  /**
   * @see InputStream#skip(long)
   */
  public long skip(long n) throws IOException {
    return stream.skip(n);
  }

}

/*
 * Lets JAXP transformation code resolve URIs through a javax.xml.crypto URIDereferencer. Each href
 * is wrapped in a URIReference and dereferenced with the stored crypto context, and the resulting
 * Data is converted to a Source. A node set becomes a DOMSource of its first node and an octet
 * stream becomes a StreamSource carrying the stream and its URI. Any other Data type is rejected
 * with a TransformerException.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class URIResolverImpl implements URIResolver {

  private URIDereferencer dereferencer;

  private XMLCryptoContext cryptoContext;

  private Document document;





  /**
   * Only the dereferencer is required; the context and document are stored as given and passed on
   * without checks.
   */
  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext cryptoContext, Document document) {
    if (dereferencer == null) {
      throw new NullPointerException("Argument 'dereferencer' can not be null");
    }
    this.dereferencer = dereferencer;
    this.cryptoContext = cryptoContext;
    this.document = document;
  }





  public Source resolve(String href, String base) throws TransformerException {
    // The base argument is not used; the reference carries no type and uses the stored document as
    // its here node.
    URIReferenceImpl ref = new URIReferenceImpl(href, null, this.document);
    Data data;

    try {
      data = this.dereferencer.dereference(ref, this.cryptoContext);
    }
    catch (URIReferenceException e) {
      // Dereferencing failures surface as a TransformerException with the original exception as
      // its cause.
      throw new TransformerException(e);
    }

    // wrap the Data object as a Source
    if (data instanceof DOMNodeSetData) {
      Iterator nodeSetIt = ((DOMNodeSetData) data).iterator();
      if (nodeSetIt.hasNext()) {
        Node node = (Node) nodeSetIt.next();
        return new DOMSource(node);
      }
      // An empty node set gives a DOMSource with no node.
      return new DOMSource();
    }
    else if (data instanceof OctetStreamData) {
      InputStream stream = ((OctetStreamData) data).getOctetStream();
      String uri = ((OctetStreamData) data).getURI();
      return new StreamSource(stream, uri);
    }
    throw new TransformerException("URIDereferencer " + this.dereferencer +
      " returned unsupported type " + data + ".");
  }





  /**
   * DOM implementation of URIReference for use with URIDereferencer.dereference().
   */
  public class URIReferenceImpl implements DOMURIReference {

    private String uri;
    private String type;
    private Node here;





    public URIReferenceImpl(String uri, String type, Node here) {
      this.uri = uri;
      this.type = type;
      this.here = here;
    }





    public String getURI() {
      return this.uri;
    }





    public String getType() {
      return this.type;
    }





    public Node getHere() {
      return here;
    }
  }
}

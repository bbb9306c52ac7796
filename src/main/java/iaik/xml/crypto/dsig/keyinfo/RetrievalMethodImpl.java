/*
 * A dsig RetrievalMethod that reuses ReferenceType for its URI, Type and transform handling.
 * dereference wraps the superclass result. For a same-document URI on an element that was parsed,
 * it first spreads namespace declarations from the document element with DOMUtils. If the result
 * is an octet stream, the bytes are buffered and the declarations withdrawn. If it is a node set,
 * only its first element node is returned.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class RetrievalMethodImpl.
 *
 */
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod {

  /**
   * Type URI for a RetrievalMethod that points at a raw X.509 certificate.
   */
  public static final String TYPE_RAW_X509_CERTIFICATE =
      "http://www.w3.org/2000/09/xmldsig#rawX509Certificate"; //$NON-NLS-1$

  /**
   * Type URI for a RetrievalMethod that points at an xmlenc EncryptedKey.
   */
  public static final String TYPE_ENCRYPTEDKEY_ = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";

  /**
   * Create a RetrievalMethod from a DOM element.
   *
   * @param context The DOM crypto context.
   * @param node The DOM element.
   * @throws MarshalException If failed to parse element
   */
  public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    this.unmarshal(context);
    // uri_ still null after unmarshalling means the element had no URI.
    if (this.uri_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Create RetrievalMethodImpl from uri.
   *
   * @param uri The URI.
   * @param type The type.
   * @param transforms The transforms.
   */
  public RetrievalMethodImpl(String uri, String type, List transforms) {
    // Java runs the super call first, so the null check on uri comes only after ReferenceType has
    // already been built.
    super(uri, transforms, type, null);

    if (uri == null) {
      throw new NullPointerException("The argument 'uri' must not be null.");
    }
  }

  @Override
  public String getLocalName() {
    return "RetrievalMethod";
  }

  @Override
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  @Override
  public Data dereference(XMLCryptoContext xmlCryptoContext) throws URIReferenceException {

    List nsdecls = null;
    Element root = null;
    // Only an empty URI or a same-document reference on an object backed by a node takes this
    // path. Other URIs skip the namespace handling entirely.
    if ((this.uri_.isEmpty() || this.uri_.isReference()) && this.getNode() != null) {
      root = this.getNode().getOwnerDocument().getDocumentElement();
      // The returned list is what later lets the same declarations be withdrawn from the root.
      nsdecls = DOMUtils.distributeNSDeclarations(root);
    }

    Data data = null;
    try {
      data = super.dereference(xmlCryptoContext);
    } catch (TransformException ex) {
      // A transform failure is rethrown as a URIReferenceException, keeping its message and cause.
      throw new URIReferenceException(ex.getMessage(), ex);
    }

    if (nsdecls != null) {
      // extract node
      if (data instanceof OctetStreamData) {
        OctetStreamData streamData = (OctetStreamData) data;
        try {
          InputStream inS = streamData.getOctetStream();
          ByteArrayOutputStream outS = new ByteArrayOutputStream();

          // write stream contents to output stream
          byte[] buffer = new byte[1024];

          // The stream is read to its end in 1024-byte chunks before the declarations are
          // withdrawn. The caller then gets bytes that were produced while the declarations were
          // still in place.
          for (int len; (len = inS.read(buffer)) != -1; ) {
            outS.write(buffer, 0, len);
          }

          // withdraw ns decls
          DOMUtils.withdrawDistributedNSDeclarations(root, nsdecls);

          // The new stream reads from the buffered bytes and keeps the original URI and MIME type.
          return new OctetStreamData(
              new ByteArrayInputStream(outS.toByteArray()),
              streamData.getURI(),
              streamData.getMimeType());
        } catch (IOException ioex) {
          // On a read error the declarations are withdrawn before the exception is thrown.
          DOMUtils.withdrawDistributedNSDeclarations(root, nsdecls);
          throw new URIReferenceException(ioex.getMessage(), ioex);
        }
      } else {
        // Any result that is not an octet stream is cast to DOMNodeSetData.
        DOMNodeSetData nodeData = (DOMNodeSetData) data;
        Node candidate = null;
        find_candidate:
        for (Iterator iterator = nodeData.iterator(); iterator.hasNext() && candidate == null; ) {
          Node node = (Node) iterator.next();
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            candidate = node;
            break find_candidate;
          }
        }
        if (candidate != null) {
          // The result is a node set holding just that element.
          return new DOMNodeSetData(Collections.nCopies(1, candidate).iterator());
        }
        // Reached when the node set contains no element node at all.
        throw new URIReferenceException(
            "Failed to dereferencing an XML element from this RetrievalMethod.");
      }
    }

    // Results from URIs that skipped the namespace step come back unchanged.
    return data;
  }
}

package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.DataReference;

import org.w3c.dom.Node;

/**
 * <p>
 * Class to marshal a <code>DataReference</code> element of an
 * <code>EncryptedKeyType</code> with a dataReference attribute (optional).<br>
 * </p>
 * 
 * <p>
 * <a href="http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-DataReference"
 * target="_blank">
 * http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-DataReference</a>
 * </p>
 */
public class DataReferenceImpl extends ReferenceTypeImpl implements DataReference {

  /**
   * Creates a <code>DataReference</code> from an <code>Element</code>.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param dom an <code>Element</code> 
   * @throws MarshalException if the element is not an xenc:DataReference or if it is incompletely formed or if a <code>MarshalException</code>
   *             occurs while unmarshalling the element
   */
  public DataReferenceImpl(DOMCryptoContext context, Node dom) throws MarshalException {

    // The superclass takes the node before the context is checked.
    super(dom);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    // The URI is read while unmarshalling.
    unmarshal(context);

    // The URI is required; an element without one is rejected as incomplete.
    if ((uri_ == null)) {
      throw new MarshalException("The content of element '" + dom + "' is not complete.");
    }
  }

  /**
   * Creates an <code>DataReference</code> from the specified values.
   *
   * @param uri
   *          the URI of the referenced <code>EncryptedData</code> or
   *          <code>EncryptedKey</code>
   * @param type
   *          the type expected for this <code>Reference</code>
   * @param transforms
   *          an ordered <List> of <code>Transform</code>s
   *          to apply to the data
   */
  public DataReferenceImpl(String uri, String type, List transforms) {
    // URI, type and transforms are handled entirely by the superclass.
    super(uri, type, transforms);
  }

  @Override
  public String getLocalName() {
    return "DataReference";
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.XMLStructure#getNamespace()
   */
  @Override
  public String getNamespace() {
    // This element belongs to the XML Encryption namespace.
    return "http://www.w3.org/2001/04/xmlenc#";
  }
}

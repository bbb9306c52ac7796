package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>CarriedKeyName</code> element is simply text used to label the
 * KeyName (see [<a href="http://www.w3.org/TR/xmlenc-core/#XMLDSIG"
 * target="_blank">
 * XMLDSIG</a>]) of an <code>EncryptedKey[<a href=
 * "http://www.w3.org/TR/xmlenc-core/#rfc-2314" target= "_blank"
 * >RFC2314</a>] </code>
 * </p>
 *
 *
 * <p>
 * <a href="http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CarriedKeyName"
 * target="_blank">
 * http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CarriedKeyName</a>
 * </p>
 */
public class CarriedKeyNameImpl extends XencDOMStructure {

  /**
   * All the text from the children within the CarriedKeyName element.
   */
  protected String carriedKeyName_;

  /**
   * Creates a <code>CarriedKeyName</code> from an <code>Element</code>.
   *
   * @param context the <code>DOMCryptoContext</code>
   * @param dom an <code>Element</code> 
   * @throws MarshalException if the element is not an xenc:CarriedKeyName or if it is incompletely formed or if a <code>MarshalException</code>
   *             occurs while unmarshalling the element
   */
  public CarriedKeyNameImpl(DOMCryptoContext context, Node dom) throws MarshalException {

    // The superclass takes the node before the context is checked; unmarshal below needs a
    // non-null context.
    super(dom);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Unmarshalling reaches unmarshalElement, which is the only place this constructor sets the
    // name.
    unmarshal(context);

    // The element is rejected if unmarshalling left the name unset.
    if (carriedKeyName_ == null) {
      throw new MarshalException("The content of element '" + dom + "' is not complete.");
    }

  }

  /**
   * Creates a new <code>CarriedKeyName</code> with the provided name.
   *
   * @param carriedKeyName
   *          a string containing the name that is to be set to this
   *          <code>CarriedKeyName</code> object
   */
  public CarriedKeyNameImpl(String carriedKeyName) {
    // The name is never null here, so marshalElement always has text to write.
    if (carriedKeyName == null) {
      throw new NullPointerException("Argument 'carriedKeyName' must not be null.");
    }

    carriedKeyName_ = carriedKeyName;
  }

  public String getName() {
    return carriedKeyName_;
  }

  @Override
  public String getLocalName() {
    return "CarriedKeyName";
  }

  @Override
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // marshal and append the innerText info children
    Element mElem = super.marshalElement(context, parent, nextSibling);

    // The text goes into the element the superclass has just created, after its attributes are
    // written.
    DOMUtils.addTextToElement(mElem, carriedKeyName_);

    return mElem;
  }

  /**
   * Unmarshals the element and reads its text content as the name.
   */
  @Override
  protected void unmarshalElement(DOMCryptoContext context, Element elem) throws MarshalException {
    // unmarshal attributes
    super.unmarshalElement(context, elem);

    // get and append all text from children
    carriedKeyName_ = DOMUtils.getAllTextFromChildren(elem);
  } 
}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Class KeyNameImpl. */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

  /** The name of the key. */
  protected String name_;

  /**
   * Create a KeyName from a DOM element.
   *
   * @param context The context.
   * @param node The DOM element.
   * @throws MarshalException Failed to parse element
   */
  public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    this.unmarshal(context);
    // A name that is still null after parsing marks the element as incomplete.
    if (this.name_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a KeyName from a string.
   *
   * @param name The name
   */
  public KeyNameImpl(String name) {
    super();

    // Rejecting null here guarantees that marshalElement always has text to write.
    if (name == null) {
      throw new NullPointerException("Argument 'name' must not be null.");
    }
    this.name_ = name;
  }

  @Override
  public String getLocalName() {
    return "KeyName";
  }

  @Override
  public String getName() {
    return this.name_;
  }

  @Override
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    Element el = super.marshalElement(context, parent, nextSibling);
    DOMUtils.addTextToElement(el, this.name_);
    return el;
  }

  @Override
  protected void unmarshalElement(DOMCryptoContext context, Element localRoot)
      throws MarshalException {
    super.unmarshalElement(context, localRoot);
    // The name is taken from the text of the element's children.
    this.name_ = DOMUtils.getAllTextFromChildren(localRoot);
  }
}

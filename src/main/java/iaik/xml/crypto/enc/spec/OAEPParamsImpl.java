/*
 * Builds the OAEPparams element from bytes or parses it from a node. marshalElement writes params_
 * as the element's content through addBytesToElement, and unmarshalElement reads them back with
 * getBytesFromElement.
 */
package iaik.xml.crypto.enc.spec;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM based implementation of the xenc:OAEPparams element, whose content is
 * the base64 encoded OAEP encoding parameters.
 */
public class OAEPParamsImpl extends XencDOMStructure {

  /**
   * The OAEP parameters.
   */
  protected byte[] params_;

  /**
   * Parsing constructor.
   */
  public OAEPParamsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Runs only after the context check, so a null context fails before the node is read.
    unmarshal(context);
  }

  /**
   * Creates a new instance with the given parameters.
   */
  public OAEPParamsImpl(byte[] params) {
    if (params == null) {
      throw new NullPointerException("Argument 'params' must not be null.");
    }
    // The array is stored, not copied, so changes the caller makes later show up in what getParams
    // returns and in marshalled output.
    params_ = params;
  }

  public String getLocalName() {
    return "OAEPparams";
  }

  /**
   * Returns the OAEP parameters.
   */
  public byte[] getParams() {
    return params_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(element, params_, context);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    params_ = getBytesFromElement(element);
  }
}

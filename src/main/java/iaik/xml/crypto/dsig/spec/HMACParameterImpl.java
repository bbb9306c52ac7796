package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of <code>javax.xml.crypto.dsig.spec.HMACParameterSpec</code>
 */
public class HMACParameterImpl extends AlgorithmParameterImpl {

  /**
   * The output length property value.
   */
  protected Integer outputLength_;

  /**
   * initialises parameters from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public HMACParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);

    // A parsed instance always holds a length; content that left outputLength_ unset is rejected
    // here rather than surfacing later in getOutputLength.
    if(outputLength_ == null)
      throw new MarshalException("The content of element '"+ element + "' is not complete.");

  }

  /**
   * Creates a new HMACParameter.
   * @param length Integer
   */
  public HMACParameterImpl(int length) {
    // The value is stored as given; zero or negative lengths are not rejected here.
    outputLength_ = new Integer(length);
  }

  /**
   * The local name of the element to be marshalled.
   * @return Returns the local name of the element to be marshalled.
   */
  public String getLocalName() {
    return "HMACOutputLength";
  }

  /**
   * The namespace URI of the element to be marshalled.
   * @return Returns the namespace URI of the element to be marshalled.
   */
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Returns the output length.
   * @return Returns the output length.
   */
  public int getOutputLength() {
    // Both constructors either set the field or throw, so it is never null here.
    return outputLength_.intValue();
  }

  /**
   * Marshals the parameters-Element.
   * @param context DOMCryptoContext The Context specific for this marshalling.
   * @param parent the parent Node the element will be appended to
   * @param nextSibling the next sibling Node
   * @throws MarshalException if marshalling fails
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);

    // The length goes out as decimal text content, e.g. 160 becomes "160".
    DOMUtils.addTextToElement(element, outputLength_.toString());

    return element;
  }

  /**
   * Unmarshals the element content from the given Element
   * @param context DOMCryptoContext The Context specific for this unmarshalling.
   * @param element the Element
   * @throws MarshalException if unmarshalling fails
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.unmarshalElement(context, element);

    String outputLengthValueStr = DOMUtils.getAllTextFromChildren(element);

    try {
      // Only an optional sign followed by decimal digits parses; any other text, including
      // surrounding whitespace, becomes a MarshalException carrying the value.
      outputLength_ = new Integer(outputLengthValueStr);
    } catch(NumberFormatException nfe) {
      throw new MarshalException("Failed to parse HMACOutputLength value '" + outputLengthValueStr + "'.",
                                  nfe);
    }
  }
}

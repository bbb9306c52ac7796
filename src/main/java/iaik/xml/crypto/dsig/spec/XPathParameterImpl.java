package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of <code>javax.xml.crypto.dsig.spec.XPathFilterParameterSpec</code>.
 */
public class XPathParameterImpl extends AlgorithmParameterImpl {

  /**
   * The XPath expression string of the parameters Element.
   * @see javax.xml.crypto.dsig.spec.XPathFilterParameterSpec#getXPath()
   */
  protected String xpath_;

  /**
   * The map of namespace declarations.
   *
   */
  protected Map namespaceMap_;


  /**
   * initialises this XPath-Parameter from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public XPathParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Created before unmarshal because unmarshalAttributes adds the parsed declarations to it.
    namespaceMap_ = new HashMap();
    unmarshal(context);

    // The expression text is required; namespace declarations are optional.
    if(xpath_ == null)
      throw new MarshalException("The content of element '"+ element + "' is not complete.");
  }

  /**
   * Create a new XPathParameterSpec from the given Xpath and Namespaces.
   * @param xpath the XPath expression.
   * @param namespaceMap the map of namespace declarations.
   */
  public XPathParameterImpl(String xpath, Map namespaceMap) {
    if(xpath==null)
      throw new NullPointerException("Argument 'xpath' must not be null.");

    this.xpath_ = xpath;
    // A null map becomes an empty one so marshalAttributes can test isEmpty without a null check.
    if(namespaceMap != null)
      this.namespaceMap_ = namespaceMap;
      else
        this.namespaceMap_ = new HashMap();
  }

  /**
   * The local name of the element to be marshalled.
   * @return Returns the local name of the element to be marshalled.
   */
  public String getLocalName() {
    return "XPath";
  }

  /**
   * The namespace URI of the element to be marshalled.
   * @return Returns the namespace URI of the element to be marshalled.
   */
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Returns the XPath expression string of the parameters Element.
   * @return Returns the XPath expression string of the parameters Element.
   */
  public String getXpath() {
    return xpath_;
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

    if(xpath_ != null) {
      DOMUtils.addTextToElement(element, xpath_);
    }

    return element;
  }

  /**
   * Marshal XPath-Attributes.
   * @param context DOMCryptoContext
   * @param element the XPath-Element
   * @throws MarshalException
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.marshalAttributes(context, element);

    // Namespaces
    if(!namespaceMap_.isEmpty()) {

      Document ownerDoc = DOMUtils.getOwnerDocument(element);

      for (Iterator it = namespaceMap_.entrySet().iterator(); it.hasNext(); ) {

        Map.Entry entry = (Map.Entry) it.next();

        String prefix = (String) entry.getKey();
        String namespace = (String) entry.getValue();

        // Each prefix is written as an xmlns:prefix declaration, e.g. "ds" mapped to "urn:x" gives
        // xmlns:ds="urn:x".
        Attr namespaceAttr = ownerDoc.createAttributeNS(DOMUtils.NamespaceSpecNS,
                                                        "xmlns:" + prefix);
        namespaceAttr.setValue(namespace);

        element.setAttributeNodeNS(namespaceAttr);
      }

    }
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

    xpath_ = DOMUtils.getAllTextFromChildren(element);
  }

  /**
   * Unmarshals external attributes of this XPath-Parameter from the given NamedNodeMap.
   * @param attribs the given attributes NamedNodeMap.
   * @param context DOMCryptoContext
   * @throws MarshalException
   */
  protected void unmarshalAttributes(NamedNodeMap attribs, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(attribs, context);

    // Unmarshal Namespace prefixes
    for(int i=0; i<attribs.getLength(); i++) {
      Attr attr = (Attr) attribs.item(i);

      // Only attributes in the namespace of namespace declarations whose name starts with "xmlns:"
      // are taken. A default xmlns declaration has no prefix and is skipped.
      if(DOMUtils.NamespaceSpecNS.equals(attr.getNamespaceURI())) {
        if(attr.getName().startsWith("xmlns:")) {
          // The local name is the prefix, e.g. xmlns:ds yields key "ds". The map is keyed by
          // prefix, so a repeated prefix keeps the last value.
          namespaceMap_.put(attr.getLocalName(), attr.getValue());
        }
      }
    }

  }
}

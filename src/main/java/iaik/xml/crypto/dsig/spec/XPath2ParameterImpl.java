package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of Java-XML Signature API interface <code>XPath2ParameterSpec</code>.
 *
 */
public class XPath2ParameterImpl extends AlgorithmParameterImpl {

  /**
   * The value of the Filter attribute of the XPath2 Filter Transform Parameter Element.
   * @see javax.xml.crypto.dsig.spec.XPath2ParameterSpec#getFilter()
   **/
  protected String filter_;

  /**
   * The XPath expression string of the parameters Element.
   * @see javax.xml.crypto.dsig.spec.XPath2ParameterSpec#getXPath()
   */
  protected String xpath_;

  /**
   * The map of namespace declarations.
   *
   */
  protected Map namespaceMap_;

  /**
   * The XPathType that this XPath2ParameterSpec represents.
   */
  protected XPathType xPathType_;


  /**
   * initialises the XPath2 Filter Transform parameters from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public XPath2ParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Created before unmarshal so marshalAttributes can call isEmpty on parsed instances.
    namespaceMap_ = new HashMap();
    unmarshal(context);

    // Both the Filter keyword and the expression text must have been read; unmarshalAttributes
    // already throws on a missing or unknown Filter value.
    if(filter_ == null || xpath_ == null)
      throw new MarshalException("The content of element '"+ element + "' is not complete.");

  }

  /**
   * initialises this XPath2ParameterSpec with the given XPathType.
   */
  public XPath2ParameterImpl(XPathType type) {
    if(type == null)
      throw new NullPointerException("Argument 'xPathType' must not be null");

    this.xPathType_ = type;

    // Only INTERSECT and SUBTRACT are tested; every other filter value is written as "union".
    if(type.getFilter().equals(XPathType.Filter.INTERSECT))
      filter_ = "intersect";
    else if(type.getFilter().equals(XPathType.Filter.SUBTRACT))
      filter_ = "subtract";
    else
      filter_ = "union";

    xpath_ = type.getExpression();
    // Entries of this map are written as xmlns declarations on the XPath element.
    namespaceMap_ = type.getNamespaceMap();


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
    return "http://www.w3.org/2002/06/xmldsig-filter2";
  }

  /**
   * Marshals external attributes of this element to the XPath Element.
   * @param context DOMCryptoContext
   * @param element the AlgorithmParameters-Element to marshal the attributes to.
   * @throws MarshalException
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.marshalAttributes(context, element);

    Document ownerDoc = DOMUtils.getOwnerDocument(element);

    // The Filter attribute is always written, without a namespace. Its value is one of intersect,
    // subtract or union, by construction or by the parse check.
    Attr filterAttr = ownerDoc.createAttributeNS("", "Filter");
    filterAttr.setValue(filter_);
    element.setAttributeNode(filterAttr);

    // Add Namespace declarations
    if(!namespaceMap_.isEmpty()) {

      String prefix;
      String namespace;

      for(Iterator iterator = namespaceMap_.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iterator.next();

        prefix = (String) entry.getKey();
        namespace = (String) entry.getValue();

        // Each entry becomes a declaration in the namespace of namespace declarations, e.g. prefix
        // "a" mapped to "urn:x" gives xmlns:a="urn:x".
        Attr namespaceAttr = ownerDoc.createAttributeNS(DOMUtils.NamespaceSpecNS,
                                                        "xmlns:" + prefix);
        namespaceAttr.setValue(namespace);

        element.setAttributeNodeNS(namespaceAttr);
      }
    }

  }

  /**
   * Marshals this XPath2ParameterSpec to the XPath2 Filter Transform Parameter Element.
   * @param context DOMCryptoContext The Context specific for this marshalling.
   * @param parent the parent Node the element will be appended to
   * @param nextSibling the next sibling Node
   * @throws MarshalException if marshalling fails
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);

    // Null only when the XPathType returned a null expression; the element then has no text.
    if(xpath_ != null) {
      DOMUtils.addTextToElement(element, xpath_);
    }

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

    // The text of all children, taken together, forms the expression.
    xpath_ = DOMUtils.getAllTextFromChildren(element);

  }

  /**
   * Unmarshals external attributes of this XPath2 Filter Transform Parameter from the given NamedNodeMap.
   * @param attribs the given attributes NamedNodeMap.
   * @param context DOMCryptoContext
   * @throws MarshalException
   */
  protected void unmarshalAttributes(NamedNodeMap attribs, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(attribs, context);

    Attr filterAttr = (Attr) attribs.getNamedItemNS(null,
                                                    "Filter");

    String filter = filterAttr != null ? filterAttr.getValue() : null;

    // Matching is exact and case-sensitive, so "Union" fails just as a missing attribute does.
    if(filter != null && (filter.equals("intersect") || filter.equals("subtract") || filter.equals("union")) ) {
    filter_ = filter;
    } else
      throw new MarshalException("XPath 'Filter'-Attribute value must be one of: 'intersect', " +
                                  "'subtract', 'union'");


  }

  /**
   * Returns the value of the Filter attribute of the XPath2 Filter Transform Parameter Element.
   * @return Returns the value of the Filter attribute of the XPath2 Filter Transform Parameter Element.
   */
  public String getFilter() {
    return filter_;
  }

  /**
   * Returns the XPath expression string of the parameters Element.
   * @return Returns the XPath expression string of the parameters Element.
   */
  public String getXpath() {
    return xpath_;
  }

}

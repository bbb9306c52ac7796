package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of Java-XML-Signature API interface <code>ExcC14NParameterSpec</code>
 */
public class ExcC14NParameterImpl extends AlgorithmParameterImpl {

  /**
   * List of namespace prefixes.
   */
  protected List prefixList_;

  /**
   * initialises this Exclusive XML Canonicalisation parameters from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public ExcC14NParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    // A null context is rejected before unmarshal runs, after the node has already been stored.
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Created before unmarshal runs; unmarshalAttributes then replaces it with a fresh list of the
    // parsed prefixes.
    prefixList_ = new ArrayList();
    unmarshal(context);

  }


  /**
   * initialises this ExcC14NParameterSpec with provided prefixList.
   * @param prefixList List of namespace prefixes
   */
  public ExcC14NParameterImpl(List prefixList) {
    this.prefixList_ = Utils.copyList(prefixList, String.class, "prefixList", true, true);
  }


  /**
   * Returns the List of namespace prefixes.
   * @see javax.xml.crypto.dsig.spec.ExcC14NParameterSpec#getPrefixList()
   */
  public List getPrefixList() {
    // This is the field itself, so changes made through the returned list show up in later
    // marshalling.
    return prefixList_;
  }

  /**
   * The local name of the element to be marshalled.
   * @return Returns the local name of the element to be marshalled.
   */
  public String getLocalName() {
    return "InclusiveNamespaces";
  }

  /**
   * The namespace URI of the element to be marshalled.
   * @return Returns the namespace URI of the element to be marshalled.
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/10/xml-exc-c14n#";
  }

  /**
   * Marshals external attributes of this element to an AlgorithmParameters-Element.
   * @param context DOMCryptoContext
   * @param element the AlgorithmParameters-Element to marshal the attributes to.
   * @throws MarshalException
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    super.marshalAttributes(context, element);

    // Get a String representation of prefixList_.
    String prefixListStr = new String();
    // Prefixes are joined with single spaces, e.g. ["ds", "xsi"] gives "ds xsi".
    Iterator it = prefixList_.iterator();
    if (it.hasNext()) {
      prefixListStr = (String) it.next();
      while (it.hasNext()) {
        String prefix = (String) it.next();
        prefixListStr += " " + prefix;
      }
    }

    // An empty prefix list writes no PrefixList attribute at all.
    if (prefixListStr.length() > 0) {
      Attr prefixList = DOMUtils.getOwnerDocument(element).createAttributeNS("",
                                                                             "PrefixList");
      prefixList.setNodeValue(prefixListStr);

      element.setAttributeNodeNS(prefixList);
    }

  }

  /**
   * Unmarshals external attributes of this ExcC14NParameter from the given NamedNodeMap.
   * @param attribs the given attributes NamedNodeMap.
   * @param context DOMCryptoContext
   * @throws MarshalException
   */
  protected void unmarshalAttributes(NamedNodeMap attribs, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(attribs, context);

    Attr prefListAttr = (Attr) attribs.getNamedItemNS(null, "PrefixList");

    String prefixListStr = (prefListAttr != null) ? prefListAttr.getValue() : "";
    // StringTokenizer splits on spaces, tabs and line breaks and drops empty tokens, so "ds
    // xsi\n" gives ["ds", "xsi"].
    StringTokenizer st = new StringTokenizer(prefixListStr);

    prefixList_ = new ArrayList();
    while (st.hasMoreTokens())
      prefixList_.add(st.nextToken());
  }

}

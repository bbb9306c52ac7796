package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the <code>SignatureProperty</code> interface.
 */
public class SignaturePropertyImpl extends XmldsigDOMStructure implements
SignatureProperty
{

  /**
   * The content structures of this <code>SignatureProperty</code>.
   */
  protected List              content_;

  protected String            id_;

  protected String            target_;

  /**
   * Creates a <code>SignatureProperty</code> from an element.
   * 
   * @param context
   *          the context from which to unmarshal the
   *          <code>SignatureProperty</code>
   * @param node
   *          the <code>SignatureProperty</code> node
   */
  public SignaturePropertyImpl (DOMCryptoContext context,
      Node node) throws MarshalException
  {
    super (node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    // The list must exist before unmarshal, because putChildStructure fills it. A parsed element
    // needs both content and a Target attribute.
    content_ = new ArrayList();
    unmarshal(context);
    if (content_.isEmpty() || target_ == null)
      throw new MarshalException("The content of element '" + node +
      "' is not complete.");
  }

  /**
   * Creates a <code>SignatureProperty</code> from a list of
   * <code>content</code> objects, a target URI and an <code>Id</code>.
   * 
   * @param content
   *          a list of {@link javax.xml.crypto.XMLStructure}s
   *          representing the content of the
   *          <code>SignatureProperty</code>. The list is defensively copied
   *          to protect against subsequent modification.
   * 
   * @param id
   *          the <code>Id</code> (can be <code>null</code>)
   * 
   * @param target
   *          an absolute URI reference indicating the target of the
   *          <code>SignatureProperty</code> (cannot be <code>null</code>)
   */
  public SignaturePropertyImpl (List content, String id, String target)
  {
    // Content is copied and typed as XMLStructure. An empty list is accepted here, but a null
    // target is rejected.
    this.content_ = Utils.copyList (content, XMLStructure.class,
        "content", false, false);
    this.id_ = id;
    if (target == null)
      throw new NullPointerException("Argument 'target' must not be null.");
    this.target_ = target;
  }

  @Override
  public String getLocalName ()
  {
    return "SignatureProperty";
  }

  @Override
  @SuppressWarnings("unchecked")
  public List getContent ()
  {
    return Collections.unmodifiableList (this.content_);
  }

  @Override
  public String getTarget ()
  {
    return this.target_;
  }

  @Override
  public String getId ()
  {
    return this.id_;
  }

  /**
   * Marshal target as attribute "Target", and not in element
   * <code>SignatureProperty</code>.
   */
  @Override
  protected void marshalAttributes (DOMCryptoContext context,
      Element signaturePropertyE) throws MarshalException
  {
    super.marshalAttributes(context, signaturePropertyE);
    Document doc = DOMUtils.getOwnerDocument(signaturePropertyE);
    if (target_ != null)
    {
      // Target is written without a namespace, matching the lookup in unmarshalAttributes.
      Attr targetATTR = doc.createAttributeNS(
          "", "Target");
      targetATTR.setValue(target_);
      signaturePropertyE.setAttributeNodeNS(targetATTR);
    }
  }

  /**
   * Marshal Id as attribute "Id", and not in element <code>SignatureProperty</code>.
   */
  @Override
  protected Attr marshalIDAttribute (DOMCryptoContext context,
      Element signaturePropertyE)
  {
    super.marshalIDAttribute(context, signaturePropertyE);
    if (id_ != null)
    {
      Attr id = 
        signaturePropertyE.getOwnerDocument().createAttributeNS(
            "", "Id");
      id.setValue(id_);
      return id;
    }
    else
      return null;
  }

  @Override
  protected void unmarshalAttributes (
      NamedNodeMap elementAttrs, DOMCryptoContext context)
  throws MarshalException
  {
    super.unmarshalAttributes(elementAttrs, context);

    id_ = unmarshalIDAttribute(elementAttrs, context, "Id");

    // The null namespace URI finds only an unprefixed Target attribute. If it is missing, target_
    // stays null and the constructor rejects the element.
    Attr a = (Attr) elementAttrs.getNamedItemNS(
        null, "Target");
    if (a != null)
      target_ = a.getValue();
  }

  @Override
  protected void putChildStructure (DOMStructure child)
  throws MarshalException
  {
    super.putChildStructure (child);
    // Unlike SignatureProperties, every child is kept as content, including wrapped unknown
    // elements.
    content_.add(child);
  }

  @Override
  protected List getChildStructures()
  {
    // This relies on the base class returning a new list that accepts additions. Base children
    // come before the content.
    List<XMLStructure> children = super.getChildStructures();
    children.addAll(content_);
    return children;
  }

  /**
   * Unmarshals all child elements; elements without a known structure type
   * are wrapped.
   */
  @Override
  protected void unmarshalStructures (
      NodeList nl, DOMCryptoContext context) throws MarshalException
  {
    // A null node list leaves the content empty, which the parsing constructor then rejects.
    if (nl == null)
      return;
    int length = nl.getLength();
    for (int i = 0; i < length; i++)
    {
      Node n = nl.item(i);

      // Only element nodes count; text and comments between them are skipped.
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        // Elements with no known structure type are wrapped, so they are kept as content and count
        // toward the non-empty check.
        DOMStructure child = getInstance(n, context);
        if (child != null)
          putChildStructure(child);
        else
          putChildStructure(wrapNode(n));
      }
    }
  }
}

package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Instances of this class represent the <code>SignatureProperties</code> element
 * defined in the W3C Recommendation for XML-Signature Syntax and Processing.
 */
public class SignaturePropertiesImpl extends XmldsigDOMStructure implements
SignatureProperties
{

  /**
   * The contained <code>SignatureProperty</code> structures.
   */
  protected List signatureProperties_;

  protected String        id_;

  /**
   * Creates a <code>SignatureProperties</code> from an element.
   * 
   * @param context
   *          the context from which to unmarshal the
   *          <code>SignatureProperties</code>
   * @param node
   *          the <code>SignatureProperties</code> node
   */
  public SignaturePropertiesImpl (DOMCryptoContext context,
      Node node) throws MarshalException
  {
    super (node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null.");
    // The list must exist before unmarshal, because putChildStructure adds to it. A parsed element
    // needs at least one SignatureProperty.
    signatureProperties_ = new ArrayList();
    unmarshal(context);
    if (signatureProperties_.isEmpty())
      throw new MarshalException("The content of element '" + node +
      "' is not complete.");
  }

  /**
   * Creates a <code>SignatureProperties</code> from a list of
   * <code>SignatureProperty</code>s and an <code>Id</code>.
   * @param properties a list of zero or more <code>SignatureProperty</code>s
   *          that are <em>immutable</em> (cannot be <code>null</code>)
   * @param id the <code>Id</code> (can be <code>null</code>)
   * @throws ClassCastException if any of the <code>properties</code> are not
   *   of type <code>SignatureProperty</code>
   */
  public SignaturePropertiesImpl (List properties, String id)
  {
    // Elements are checked against SignaturePropertyImpl. Unlike parsing, this constructor accepts
    // an empty list.
    signatureProperties_ = Utils.copyList (properties,
        SignaturePropertyImpl.class, "signatureProperties", false, false);
    id_ = id;
  }

  @Override
  public String getLocalName ()
  {
    return "SignatureProperties";
  }

  @Override
  public String getId ()
  {
    return id_;
  }

  @Override
  @SuppressWarnings("unchecked")
  public List getProperties ()
  {
    // This is a read-only view of the internal list, not a copy.
    return Collections.unmodifiableList (signatureProperties_);
  }

  @Override
  protected List getChildStructures ()
  {
    // A fresh list is returned on each call, so callers may change it without affecting this
    // object.
    List children =
      new ArrayList();
    if (!signatureProperties_.isEmpty())
      children.addAll(signatureProperties_);
    return children;
  }

  @Override
  protected void putChildStructure (DOMStructure child)
  throws MarshalException
  {
    super.putChildStructure (child);
    // Only SignatureProperty children are collected. Other children still reach the base class.
    if (child instanceof SignatureProperty)
      signatureProperties_.add(child);
  }

  /**
   * Marshal Id as attribute "Id", and not in element <code>SignatureProperties</code>.
   */
  @Override
  protected Attr marshalIDAttribute (DOMCryptoContext context,
      Element signaturePropertiesE)
  {
    super.marshalIDAttribute(context, signaturePropertiesE);
    if (id_ != null)
    {
      // The attribute has no namespace and is returned, not set on the element here.
      Attr id = signaturePropertiesE.getOwnerDocument().createAttributeNS(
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
    // Id is read after the base class has handled its attributes.
    id_ = unmarshalIDAttribute(elementAttrs, context, "Id");
  }

}

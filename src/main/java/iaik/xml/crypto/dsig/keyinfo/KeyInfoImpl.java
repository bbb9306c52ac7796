package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** KeyInfo class. */
public class KeyInfoImpl extends DOMStructure implements KeyInfo {

  /** Local name of this element. */
  protected String localname = "KeyInfo";

  /** The XMLDSIG namespace */
  protected String namsepace = "http://www.w3.org/2000/09/xmldsig#";

  /** KeyInfo content. */
  protected List content_;

  /** ID. */
  protected String id_;

  protected KeyInfoImpl() {
    // NOTHING
  }

  protected KeyInfoImpl(Node node) throws MarshalException {
    super(node);
  }

  /**
   * Creates a KeyInfoImpl from an element.
   *
   * @param context The dom crypto context.
   * @param node The element.
   * @throws MarshalException If failed to parse keyInfo elements.
   */
  public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The list must exist before unmarshalling, because putChildStructure appends to it while
    // children are parsed.
    this.content_ = new ArrayList();
    this.unmarshal(context);
    // A KeyInfo element with no element children is rejected.
    if (this.content_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>KeyInfo</code> with a <code>List</code> of <code>XMLStructure</code>s, and an
   * optional <code>id</code> <code>String</code>.
   *
   * @param content KeyInfo content
   * @param id Id value
   */
  public KeyInfoImpl(List content, String id) {
    this.content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
    this.id_ = id;
  }

  @Override
  public String getLocalName() {
    return localname;
  }

  /**
   * Sets the local name of this element.
   *
   * @param localname local name
   */
  public void setLocalname(String localname) {
    this.localname = localname;
  }

  @Override
  public String getNamespace() {
    return this.namsepace;
  }

  /**
   * Sets the namespace of this element.
   *
   * @param namsepace namespace
   */
  public void setNamsepace(String namsepace) {
    this.namsepace = namsepace;
  }

  @Override
  public List getContent() {
    // The view is read-only for callers, but children added later through putChildStructure still
    // show up in it.
    return Collections.unmodifiableList(content_);
  }

  @Override
  public String getId() {
    return this.id_;
  }

  @Override
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
    super.marshalAttributes(context, element);
  }

  @Override
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    // Create the ID attribute
    if (this.id_ != null) {
      // The Id attribute is unqualified (empty namespace) and is created only when an id is set. A
      // null return means no attribute is written.
      Attr attr = element.getOwnerDocument().createAttributeNS("", "Id"); // $NON-NLS-1$ //$NON-NLS-2$
      attr.setValue(this.id_);
      return attr;
    }
    return null;
  }

  /**
   * Unmarshals the attributes from the specified <code>NamedNodeMap</code>.
   *
   * @param nm the <code>NamedNodeMap</code> containing the attribute nodes
   * @param context contains information about the structures parent XML document
   * @throws MarshalException if the structure cannot be unmarshalled
   */
  @Override
  protected void unmarshalAttributes(NamedNodeMap nm, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalAttributes(nm, context);
    // The Id is read after the base attributes have been processed.
    this.id_ = unmarshalIDAttribute(nm, context, "Id");
  }

  @Override
  protected void putChildStructure(DOMStructure childAdopted) throws MarshalException {
    super.putChildStructure(childAdopted);

    // Every adopted child, whether known or wrapped, is added to content in document order.
    this.content_.add(childAdopted);
  }

  @Override
  protected List getChildStructures() {
    List children = super.getChildStructures();

    // add our element content
    children.addAll(this.content_);

    return children;
  }

  @Override
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {

    if (children == null) {
      return;
    }

    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      // Text, comment and whitespace nodes between children are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Element kinds without a known structure class yield null here. They are wrapped below so
      // they are kept in content and written back on marshal.
      DOMStructure child = DOMStructure.getInstance(node, context);
      if (child != null) {
        // known structure type
        this.putChildStructure(child);
      } else {
        // wrap and add it anyway.
        this.putChildStructure(this.wrapNode(node));
      }
    }
  }

  @Override
  protected void unmarshalElement(DOMCryptoContext context, Element localRoot)
      throws MarshalException {
    super.unmarshalElement(context, localRoot);

    // remember our local name
    this.localname = localRoot.getLocalName();
    this.namsepace = localRoot.getNamespaceURI();
  }

  @Override
  public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    if (parent == null) {
      throw new NullPointerException("Argument 'parent' must not be null.");
    }
    // The parent must be a javax DOMStructure; the cast throws ClassCastException for any other
    // XMLStructure.
    Node node = ((javax.xml.crypto.dom.DOMStructure) parent).getNode();

    if (parent instanceof DOMStructure) {
      this.setParentStructure((DOMStructure) parent);
    }
    // With a null nextSibling, the element is appended at the end of the parent.
    marshal((DOMCryptoContext) context, node, null); // $NON-NLS-1$
  }

  @Override
  public DOMStructure getParentStructure() {
    return super.getParentStructure();
  }
}

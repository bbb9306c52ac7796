/*
 * Maps XML Signature elements, keyed by namespace URI and local name, to implementation class
 * names, and builds instances of those classes reflectively from DOM elements. Each structure
 * holds a DOM node, one parent structure and a lifecycle state. unmarshal reads namespace
 * declarations and attributes from the node, then builds a child structure for each registered
 * child element. marshal creates or reuses the element under a given parent, adds a namespace
 * declaration and ID attribute where needed, and marshals each child into it, linking the child to
 * its parent. clearMarshalling detaches a whole subtree so it can be marshaled again, and a nested
 * wrapper lets an existing DOM node act as a child by importing or cloning it.
 */
package iaik.xml.crypto.dom;

import iaik.utils.Base64Exception;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Abstract base class for the XML Signature implementation.
 * 
 * The DOMStructure class provides a basic XML Signature DOM tree structure.
 * To add support for your own XMLStructure you would create your
 * own implementation of the XMLStructure and extend the DOMStructure class.
 * If additionally you want to add support for your own element you have to extend
 * this class by subclassing and use the <tt>putImplClass(String ns, String tag, String implClass);</tt>
 * method to put the according mappings into implMap_.
 *
 */
public abstract class DOMStructure extends javax.xml.crypto.dom.DOMStructure
  implements XMLStructure
{

  /**
   * Static registry shared by every subclass, from the key "namespace localName" (joined by one
   * space) to a fully qualified class name. For example, ns "urn:a" and tag "B" give the key
   * "urn:a B", and a null namespace gives "null B" through string concatenation.
   */
  protected static final Map implMap_ = new HashMap();
  public static final int STATE_UNINITIALIZED = -1;
  public static final int STATE_CREATED = 0;
  public static final int STATE_MARSHALED = 1;
  public static final int STATE_UNMARSHALED = 3;
  /**
   * The state constants are ordered, and marshal and unmarshal compare with "<". An unmarshaled
   * structure (3) therefore counts as already marshaled (1), and only a structure in STATE_CREATED
   * (0) gets a new element built unconditionally.
   */
  protected int state_;

  /**
   * Wraps an ID attribute value so it can be a key in the crypto context's map. Equality and hash
   * use only the value, and a plain String with the same text is never equal to it, so these keys
   * cannot collide with string keys.
   */
  static final class LookupId {
    final String value;
    protected LookupId(String v) {
      value = v;
    }
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj instanceof LookupId){
        return value.equals(((LookupId)obj).value);
      } else {
        return false;
      }
    }
    public int hashCode() {
      return value.hashCode();
    }
    public String toString() {
      return value.toString();
    }
  }

  protected static LookupId newIDforLookUp(String name) {
    return new LookupId(name);
  }


  /**
   * A second call with the same namespace and tag replaces the earlier mapping.
   */
  protected static final void putImplClass(String ns, String tag, String implClass) {
    implMap_.put(ns + " " + tag, implClass);
  }

  /**
   * Returns null when nothing is registered, which makes getInstance return null.
   */
  protected static final String getImplClass(String ns, String tag) {
    return (String)implMap_.get(ns + " " + tag);
  }

  /**
   * Rejects null and non-element nodes, then resolves the class from the node's own namespace URI
   * and local name. An unregistered element yields null rather than an exception, and
   * unmarshalStructures relies on this to skip unknown children.
   */
  public static DOMStructure getInstance(Node node, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null");
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new IllegalArgumentException("Given node '" + node + "' must be of type '" + Element.class.getName() + "'.");
    }
    String tag = node.getLocalName();
    String ns = node.getNamespaceURI();
    String implClass = getImplClass(ns, tag);
    return getInstance(node, context, implClass);
  }

  /**
   * The class must be a DOMStructure subclass with a public constructor taking (DOMCryptoContext,
   * Node), in that order. A null implClass returns null.
   */
  protected static DOMStructure getInstance(Node node, javax.xml.crypto.dom.DOMCryptoContext context, String implClass)
    throws MarshalException {
    if (implClass != null) {
      // The loader is null when this class was loaded by the bootstrap loader, so Class.forName is
      // used in that case instead.
      ClassLoader loader = DOMStructure.class.getClassLoader();
      Class c;
      if (loader != null) {
        try {
          c = loader.loadClass(implClass);
        } catch (ClassNotFoundException e) {
          throw new MarshalException("Implementation class '" + implClass + "' of element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "' not found. " + e.getMessage());
        }
      } else {
        try {
          c = Class.forName(implClass);
        } catch (ClassNotFoundException e) {
          throw new MarshalException("Implementation class '" + implClass + "' of element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "' not found. " + e.getMessage());
        }
      }
      Class[] params = new Class[]{javax.xml.crypto.dom.DOMCryptoContext.class, Node.class};
      try {
        java.lang.reflect.Constructor constructor = c.getConstructor(params);
        return (DOMStructure)constructor.newInstance(new Object[]{context, node});
      } catch (InvocationTargetException e) {
        Throwable ex = e.getTargetException();
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else if (ex instanceof MarshalException) {
          throw (MarshalException)ex;
        } else {
          throw new MarshalException("Invocation failed when creating an instance of class '" + implClass + "' for element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "'. " + e.getMessage(), e);
        }
      } catch (Exception e) {
        throw new MarshalException("Failed to create instance of class '" + implClass + "' for element '" + node.getNamespaceURI() + ":" + node.getLocalName() + "'. " + e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Returns true if the specified feature is supported; false otherwise.
   * This class does not support any features. An appropriate override of this
   * method is necessary to support one or more features.
   *
   * @param feature the feature name (as an absolute URI)
   * @return true if the specified feature is supported; false otherwise
   */
  public boolean isFeatureSupported(String feature) {
    return false;
  }

  /**
   * Creates a DOMStructure.
   */
  protected DOMStructure() {
    // The superclass constructor rejects a null node, so a StubNode is passed as a placeholder.
    // The private node field is what every method here uses, and it stays null until setNode or
    // marshal fills it.
    super(new StubNode());
    state_ = STATE_CREATED;
  }
  /**
   * Creates a DOMStructure from a <code>Node</code>.
   *
   * @param node the <code>Node</code>
   * @throws NullPointerException if node is null
   */
  protected DOMStructure(Node node) {
    super(new StubNode());
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null");
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new IllegalArgumentException("Given node '" + node + "' must be of type '" + Element.class.getName() + "'.");
    }
    // Sets the private field, not the superclass's node, which stays the stub.
    this.node = node;
    state_ = STATE_CREATED;
  }

  /**
   * Returns the <code>Node</code> of this structure.
   *
   * @return the <code>Node</code> of this structure
   */
  public final Node getNode() {
    return node;
  }

  /**
   * When an existing node is replaced while a parent structure is set, the new node's DOM parent
   * must be the parent structure's node, or a MarshalException is thrown. The check is skipped
   * when there is no current node, the new node is null, or there is no parent structure.
   */
  protected final void setNode(Node node) throws MarshalException {
    if (this.node != null && node != null && ((getParentStructure() != null) && (getParentStructure().getNode() != node.getParentNode()))) {
      throw new MarshalException("Inconsistent Data Structure, please contact Examplesoft");
    }
    this.node = node;
  }

  public abstract String getLocalName();

  public abstract String getNamespace();

  /**
   * For example, prefix "ds" and localName "Signature" give "ds:Signature", while a null or empty
   * prefix gives just "Signature".
   */
  public static String getQualifiedName(String prefix, String localName) {
    return (prefix != null && prefix.length() > 0) ? prefix + ":" + localName : localName;
  }

  /**
   * Reads the line-break setting from the context property "iaik.xml.crypto.base64.linebreak". A
   * property value that is not a byte[] (or null) fails the cast with ClassCastException before
   * anything is written. An IOException is wrapped in a MarshalException.
   */
  protected static void addBytesToElement(Element element, byte[] bytes, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    try {
      DOMUtils.addBytesToElement(element, bytes, (byte[])context.getProperty("iaik.xml.crypto.base64.linebreak"));
    } catch (IOException ex) {
      throw new MarshalException("Failed to marshal property", ex);
    }
  }

  protected static void addBytesToElement(Element element, InputStream is, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    try {
      DOMUtils.addBytesToElement(element, is, (byte[])context.getProperty("iaik.xml.crypto.base64.linebreak"));
    } catch (IOException ex) {
      throw new MarshalException(ex);
    }
  }

  /**
   * Stream variant of getBytesFromElement; an IOException is wrapped in a MarshalException.
   */
  protected static InputStream getBytesFromElementStream(Element element) throws MarshalException {
    try {
      return DOMUtils.getBytesFromElementChildrensStream(element);
    } catch (IOException ex) {
      throw new MarshalException(ex);
    }
  }

  /**
   * Both decoding and I/O failures are wrapped with the same message.
   */
  protected static byte[] getBytesFromElement(Element element) throws MarshalException {
    try {
      return DOMUtils.getBytesFromElementChildrens(element);
    } catch (Base64Exception ex) {
      throw new MarshalException("Unmarshaling failed", ex);
    } catch (IOException ex) {
      throw new MarshalException("Unmarshaling failed", ex);
    }
  }

  public String getQualifiedName(String prefix) {
    return getQualifiedName(prefix, getLocalName());
  }

  /**
   * Marshal must receive the parent structure's node as parent when a parent structure is set.
   * Building the element happens once per state, but children are marshaled on every call,
   * appended at the end of this element.
   */
  public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    if ((getParentStructure()!=null) && (parent!=getParentStructure().getNode())) {
      throw new MarshalException("Inconsistent Data Structure, please contact Examplesoft");
    }
    // The element is rebuilt when the structure is still in STATE_CREATED, has no node, or when
    // the target parent lives in a different document. Otherwise the existing element is kept and
    // only the children are processed below.
    if (state_ < STATE_MARSHALED || getNode() == null || parent.getOwnerDocument() != getNode().getOwnerDocument()) {
      // marshalElement has already inserted the new element under parent, so setNode's consistency
      // check sees the expected DOM parent.
      setNode((Element)marshalElement(context, parent, nextSibling));
      marshalAttributes(context, (Element)getNode());

      if (getNode().getNodeType() == Node.ELEMENT_NODE) {
        // A subclass may supply an ID attribute. It is set on the element and registered with the
        // context as an ID attribute under its local name, with no namespace.
        Attr attribute = marshalIDAttribute(context, (Element)getNode());
        if (attribute != null) {
          ((Element)getNode()).setAttributeNodeNS(attribute);
          context.setIdAttributeNS((Element)node, null, attribute.getLocalName());
        }
      }
      state_ = STATE_MARSHALED;
    }

    // The default getChildStructures returns an empty list, so only subclasses that override it
    // marshal children here.
    List childStructures = getChildStructures();

    if (childStructures != null && (!childStructures.isEmpty())) {
      Iterator iterator = childStructures.iterator();
      XMLStructure childStructure = null;
      while (iterator.hasNext()) {
        childStructure = (XMLStructure)iterator.next();

        if (childStructure instanceof DOMStructure) {
          DOMStructure domData = (DOMStructure)childStructure;
          // Skips relinking when the child already points here, because setParentStructure throws
          // on being set twice to the same value. A child already owned by a different structure
          // makes it throw instead.
          if (domData.getParentStructure() != this) {
            domData.setParentStructure(this);
          }
          domData.marshal(context, getNode(), null);
        } else if (childStructure instanceof javax.xml.crypto.dom.DOMStructure) {
          Node toSign = ((javax.xml.crypto.dom.DOMStructure)childStructure).getNode();
          Node curNode = getNode();
          if (toSign.getOwnerDocument() != curNode.getOwnerDocument()) {
            toSign = curNode.getOwnerDocument().importNode(toSign, true);
          }
          curNode.appendChild(toSign);
        } else {
          // Any other XMLStructure kind is rejected.
          throw new MarshalException(getClass().getName() + " supports the DOM marshaling mechanism only");
        }
      }
    }
    return getNode();
  }

  /**
   * The prefix is looked up for this structure's namespace, falling back to the context's default
   * prefix. Passing a null nextSibling to insertBefore appends the new element as the last child.
   */
  protected Element marshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling)
    throws MarshalException {
    Document doc = DOMUtils.getOwnerDocument(parent);
    String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
    String qn = getQualifiedName(prefix);
    return (Element)parent.insertBefore(doc.createElementNS(getNamespace(), qn), nextSibling);
  }

  /**
   * Root structures always get a namespace declaration. A child gets one only when its prefix is
   * not already bound to the same namespace at the parent structure's node.
   */
  protected void marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext context, Element element) throws MarshalException {
    String namespace = getNamespace();
    String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
    DOMStructure parentStructure = getParentStructure();
    if ((parentStructure == null)
      || (!parentStructure.isNSDeclInScope(prefix, namespace))) {
      DOMUtils.createNSDeclAttribute(context, element, getNamespace());
    }
  }

  /**
   * An empty or null prefix asks whether the namespace is the default one, and any other prefix
   * compares the namespace bound to it. The DOM Level 3 methods are invoked reflectively when the
   * static initializer found them. Without them, the attribute walk in hasNSDeclAttrInScope is
   * used, and any failure, including one thrown by an invoked method, is wrapped in a
   * MarshalException.
   */
  protected boolean isNSDeclInScope(String prefix, String namespace) throws MarshalException {
    boolean decl = false;
    try {
      Node here = getNode();
      if ((prefix == null || prefix.equals(""))
        && (isDefaultNamespaceMethod != null) ) {
          Boolean res = (Boolean)isDefaultNamespaceMethod.invoke(here, (Object[])new String[]{namespace});
          decl = res.equals(Boolean.TRUE);
      } else if (lookupNamespaceURIMethod != null) {
        String res = (String)lookupNamespaceURIMethod.invoke(here, (Object[])new String[]{prefix});
        decl = namespace.equals(res);
      } else if ((isDefaultNamespaceMethod != null) || (lookupNamespaceURIMethod != null)) {
        throw new MarshalException("Either both isDefaultNamespace and lookupNamespaceURI or none MUST be available" + here.getClass());
      } else {
        decl = hasNSDeclAttrInScope(prefix, namespace);
      }
    } catch (Throwable ex) {
      throw new MarshalException(ex);
    }
    return decl;
  }

  /**
   * Walks from this node up through its ancestors until reaching the document node, checking each
   * one's attributes. The first matching declaration decides, so an inner redeclaration shadows
   * outer ones: a default declaration matches on local name equal to
   * DOMUtils.NamespaceSpecNSPrefix, and a prefixed one on attribute prefix equal to that constant
   * and local name equal to prefix. It returns false when no declaration is found.
   */
  protected boolean hasNSDeclAttrInScope(String prefix, String namespace) {
    Node here = getNode();
    
    while (here != null && here.getNodeType() != Node.DOCUMENT_NODE) {
      NamedNodeMap attributes = here.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Node attribute = attributes.item(i);
        String attributePrefix = attribute.getPrefix();
        String name = attribute.getLocalName();
        String value = attribute.getNodeValue();
        if ((prefix == null || prefix.equals(""))
          && DOMUtils.NamespaceSpecNSPrefix.equals(name)) {
          return value.equals(namespace);
        } else if (DOMUtils.NamespaceSpecNSPrefix.equals(attributePrefix) && name.equals(prefix)) {
          return value.equals(namespace);
        }
      }
      here = here.getParentNode();
    }
    return false;
  }

  /**
   * Returning null means marshal adds no ID attribute.
   */
  protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context, Element nodeToSign) {
    return null; //default, subclasses should override
  }

  /**
   * Element-level data and attributes are read only on the first call, while child nodes are
   * scanned again on every call.
   */
  public void unmarshal(javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    if (state_ < STATE_UNMARSHALED) {
      unmarshalElement(context, (Element)getNode());
      NamedNodeMap attributes = getNode().getAttributes();
      // unmarshalAttributes is called only when the element actually has attributes.
      if (attributes != null && attributes.getLength() > 0) {
        unmarshalAttributes(attributes, context);
      }
      state_ = STATE_UNMARSHALED;
    }

    NodeList childList = getNode().getChildNodes();
    if (childList != null && childList.getLength() > 0) {
      unmarshalStructures(childList, context);
    }
  }

  /**
   * Records each prefixed namespace declaration on the element in the context, unless that URI
   * already has a prefix. Parents are unmarshaled before their children, so the outermost prefix
   * seen for a URI is the one kept. A prefixed declaration with an empty URI is rejected.
   */
  protected void unmarshalElement(javax.xml.crypto.dom.DOMCryptoContext context, Element element) throws MarshalException {
    NamedNodeMap namedNodeMap = element.getAttributes();
    for (int i = 0; i < namedNodeMap.getLength(); i++) {
      Node node = namedNodeMap.item(i);
      if (DOMUtils.NamespaceSpecNSPrefix.equals(node.getPrefix())) {
        String uri = node.getNodeValue();
        if (context.getNamespacePrefix(uri, null) == null) {
          if (uri == null || uri.equals("")) {
            throw new MarshalException("Invalid Namespace Declaration");
          } else {
            context.putNamespacePrefix(uri, node.getLocalName());
          }
        }
      }
    }
    // The element's own prefix is also recorded when its namespace has no prefix yet. Unprefixed
    // elements add nothing here.
    if ((element.getNamespaceURI() != null) &&
      (context.getNamespacePrefix(element.getNamespaceURI(), null) == null) && (element.getPrefix() != null)) {
      context.putNamespacePrefix(element.getNamespaceURI(), element.getPrefix());
    }
  }

  /**
   * Hook for subclasses; the default ignores all attributes.
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {}

  /**
   * Looks up an unqualified attribute named name and registers this structure in the context under
   * a LookupId of its value. For contexts that are not this package's DOMCryptoContext, the
   * attribute is also marked as an ID on the element. It returns the interned value, or null when
   * the attribute is absent.
   */
  protected String unmarshalIDAttribute(NamedNodeMap attributes, javax.xml.crypto.dom.DOMCryptoContext context, String name) throws MarshalException {
    Attr attribute = (Attr)attributes.getNamedItemNS(null, name);
    if (attribute != null) {
      lastLookupId = new LookupId(attribute.getValue());
      DOMStructure duplicate = null;
      if (context instanceof DOMCryptoContext) {
        duplicate = (DOMStructure)context.put(lastLookupId, this);
      } else { // for pure XMLCryptoContext implementations
        String localName = attribute.getLocalName();
        String namespace = attribute.getNamespaceURI();
        context.setIdAttributeNS((Element)getNode(), namespace, localName);
        duplicate = (DOMStructure)context.put(lastLookupId, this);
      }
      // context.put returns the previous entry, so a non-null result means another structure
      // already used this ID. The map then already holds this structure, and the exception carries
      // both structures.
      if (duplicate != null) {
        throw new DuplicateIdException(duplicate, this);
      }
      return attribute.getValue().intern();
    }
    return null;
  }

  /**
   * Only element children are considered. Text and comments are ignored, and elements without a
   * registered class are skipped silently.
   */
  protected void unmarshalStructures(NodeList nodes, javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException {
    if (nodes == null) {
      return;
    }
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = getInstance(node, context);
        if (structure != null) {
          putChildStructure(structure);
        }
      }
    }
  }
  /**
   * Subclasses with children override this together with putChildStructure, so that marshal and
   * clearMarshalling see the same children that unmarshal added.
   */
  protected List getChildStructures() {
    //need to override if there are child structures
    return new ArrayList();
  }
  /**
   * The default only links the parent. It throws if the child already belongs to a different
   * structure.
   */
  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    //need to override if there are child structures
    if (structure != null) {
      structure.setParentStructure(this);
    }
  }

  /**
   * Placeholder node handed to the superclass constructor. Every method throws
   * IllegalStateException, so any code that reaches the superclass's node fails immediately
   * instead of acting on an empty node.
   */
  private static class StubNode implements Node {

    public Node getParentNode() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node appendChild(Node newChild) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node cloneNode(boolean deep) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public NamedNodeMap getAttributes() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public NodeList getChildNodes() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node getFirstChild() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node getLastChild() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getLocalName() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getNamespaceURI() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node getNextSibling() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getNodeName() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public short getNodeType() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getNodeValue() throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Document getOwnerDocument() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getPrefix() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node getPreviousSibling() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean hasAttributes() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean hasChildNodes() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node insertBefore(Node newChild, Node refChild) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean isSupported(String feature, String version) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public void normalize() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node removeChild(Node oldChild) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public void setNodeValue(String nodeValue) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public void setPrefix(String prefix) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }

    // dom level 3 specific
    public String getBaseURI() { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public short compareDocumentPosition(Node other) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String getTextContent() throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public void setTextContent(String textContent) throws DOMException { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean isSameNode(Node other) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String lookupPrefix(String namespaceURI) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean isDefaultNamespace(String namespaceURI) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public String lookupNamespaceURI(String prefix) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public boolean isEqualNode(Node arg) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Object getFeature(String feature, String version) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }
    public Object getUserData(String key) { throw new IllegalStateException("Internal Error, please contact Examplesoft"); }

  }

  /**
   * Lets an existing DOM node stand in as a structure. Because the node is still null when the
   * constructor calls setNode, the consistency check there is skipped.
   */
  protected static final class NodeWrapper extends DOMStructure {
    protected NodeWrapper(Node node) {
      super();
      try {
        setNode(node);
      } catch (MarshalException ex) {
        ex.printStackTrace();
        throw new RuntimeException(ex.getMessage());
      }
    }

    public String getLocalName() {
      return getNode().getLocalName();
    }

    public String getNamespace() {
      return getNode().getNamespaceURI();
    }

    /**
     * Unlike the base version, this keeps the wrapped node in the DOM and leaves the state alone;
     * it only clears the children and the parent link. Setting the parent to null cannot fail, so
     * the empty catch is never reached.
     */
    protected void clearMarshalling() {
      List childStructures = getChildStructures();

      if (childStructures != null && (!childStructures.isEmpty())) {
        Iterator iterator = childStructures.iterator();
        DOMStructure childStructure = null;
        while (iterator.hasNext()) {
          childStructure = (DOMStructure)iterator.next();
          childStructure.clearMarshalling();
        }
      }
      try {
        setParentStructure(null);
      } catch (MarshalException ex) {
      }
    }
    /**
     * A node from another document is deep-imported and appended, and a node in the same document
     * under a different parent is deep-cloned and appended. The wrapper then holds that copy, so a
     * later marshal copies the copy. No state change, namespace declaration or child marshaling
     * happens here, and marshaling into the node's current parent throws.
     */
    public Node marshal(javax.xml.crypto.dom.DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
      Document parentDoc = parent.getOwnerDocument();
      Node here = getNode();
      if (here.getOwnerDocument() != parentDoc) {
        // must be imported
        setNode(parent.appendChild(parentDoc.importNode(getNode(), true)));
      } else if (parent != here.getParentNode()){
        // must be cloned
        setNode(parent.appendChild(here.cloneNode(true)));
      } else {
        throw new MarshalException("A wrapped Node either has to be in another document so it can be imported, but it should not be marhalled twice into the same parent.");
      }
      return getNode();
    }
  }

  /**
   * Element.lookupNamespaceURI and Element.isDefaultNamespace, resolved once in the static
   * initializer, or null when Element lacks them.
   */
  static final Method lookupNamespaceURIMethod;
  static final Method isDefaultNamespaceMethod;

  /**
   * At most one parent, enforced by setParentStructure; it is reset to null by clearMarshalling.
   */
  private DOMStructure parentStructure;
  private Node node;

  /**
   * Global for all instances. When false, the default, getHere returns the element's URI attribute
   * instead of the element itself.
   */
  private static boolean compatibilityPrior1_14;

  /**
   * The LookupId most recently registered by unmarshalIDAttribute.
   */
  private LookupId lastLookupId;

  static {
    // If the first lookup throws, the second is never attempted and both fields stay null.
    Method here = null;
    Method there = null;
    try {
      here = Element.class.getMethod("lookupNamespaceURI", new Class[]{String.class});
      there = Element.class.getMethod("isDefaultNamespace", new Class[]{String.class});
    } catch (Throwable ex) {
    }
    lookupNamespaceURIMethod = here;
    isDefaultNamespaceMethod = there;
    compatibilityPrior1_14 = false;
  }

  /**
   * Sets the parent <code>DOMStructure</code> of this structure.
   *
   * @param parent the parent structure, or null to clear it
   * @throws MarshalException if a parent is already set
   */
  protected void setParentStructure(DOMStructure parent) throws MarshalException {
    // A null argument is always accepted, which detaches the structure. A non-null parent is
    // accepted only when none is set, and re-setting the current parent gets its own message.
    if (parentStructure != null && parentStructure == parent) {
      throw new MarshalException("ParentStructure of " + getLocalName() + " cannot be set twice to the same value " + parentStructure.getLocalName());
    }
    if (parentStructure != null && parent != null) {
      throw new MarshalException("ParentStructure of " + getLocalName() + " cannot be set twice." +
      		"  Currently value " + parentStructure.getLocalName() + " cannot be set to " + parent.getLocalName());
    }
    parentStructure = parent;
  }
  /**
   * Returns the parent of the given <code>DOMStructure</code>.
   *
   * @param otherXMLStructure
   * @return that <code>DOMStructure</code>'s parent
   */
  protected static DOMStructure getParentStructureOf(DOMStructure otherXMLStructure) {
    return otherXMLStructure.getParentStructure();
  }
  protected DOMStructure getParentStructure() {
    return this.parentStructure;
  }

  public static DOMStructure wrapNode(Node nodeToWrap) {
    return new NodeWrapper(nodeToWrap);
  }
  protected static void clearMarshalling(DOMStructure dom) {
    dom.clearMarshalling();
  }

  /**
   * Children are cleared first, then this element is removed from its DOM parent. The node, parent
   * link and state are reset to STATE_CREATED so the next marshal builds a fresh element. Every
   * child list entry must be a DOMStructure, or the cast throws ClassCastException.
   */
  protected void clearMarshalling() {
    List childStructures = getChildStructures();

    if (childStructures != null && (!childStructures.isEmpty())) {
      Iterator iterator = childStructures.iterator();
      DOMStructure childStructure = null;
      while (iterator.hasNext()) {
        childStructure = (DOMStructure)iterator.next();
        childStructure.clearMarshalling();
      }
    }
    if (node != null) {
      Node parent = getNode().getParentNode();
      if (parent != null) {
        parent.removeChild(node);
      }
    }
    node = null;
    parentStructure = null;
    state_ = STATE_CREATED;
  }

  /**
   * Changes a static flag, which affects every structure in the class loader at once.
   */
  public static void setBackToCompatibilityPrior1_14(boolean backToCompatibilityPrior1_14) {
    DOMStructure.compatibilityPrior1_14 = backToCompatibilityPrior1_14;
  }
  /**
   * For example, an element carrying an unqualified URI="#x" attribute yields that Attr node,
   * unless the compatibility flag is set. Without such an attribute, or with no node, it yields
   * the node itself.
   */
  protected Node getHere() {
    Node here = getNode();
    if (here != null && !compatibilityPrior1_14) {
      NamedNodeMap attrs = here.getAttributes();
      if (attrs != null) {
        Node uriAttr = attrs.getNamedItemNS(null, "URI");
        if (uriAttr != null) {
          here = uriAttr;
        }
      }
    }
    return here;
  }

  /**
   * Returns the empty string by default.
   */
  protected String getChildStructureVersion() {
    return "";
  }
  /**
   * Produces, for example, "pkg.Cls(STATE_CREATED)", or "pkg.Cls(STATE_UNKNOWN 2)" for an unlisted
   * state. The node's text is appended only when a real node is held.
   */
  public String toString() {
    String desc = getClass().getName() +"(";
    switch (state_) {
      case STATE_UNINITIALIZED:
        desc += "STATE_UNINITIALIZED";
        break;
      case STATE_CREATED:
        desc += "STATE_CREATED";
        break;
      case STATE_MARSHALED:
        desc += "STATE_MARSHALED";
        break;
      case STATE_UNMARSHALED:
        desc += "STATE_UNMARSHALED";
        break;
      default:
        desc += "STATE_UNKNOWN " + state_;
        break;
    }
    desc += ")";
    if (node != null && !(node instanceof StubNode)) {
      desc += " : " + DOMUtils.nodeToString(node);
    }
    return desc;
  }
}

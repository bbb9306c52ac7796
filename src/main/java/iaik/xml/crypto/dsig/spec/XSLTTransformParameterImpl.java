package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of Java-XML-Signature API interface <code>XSLTTransformParameterSpec</code>
 */
public class XSLTTransformParameterImpl extends AlgorithmParameterImpl {

  /**
   * The 'original' stylesheet Node.
   *
   */
  protected Node stylesheetCpy_;

  /**
   * The stylesheet Node.
   * @see javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec#getStylesheet()
   */
  protected Node stylesheet_;

  /**
   * initialises an XSLT transform parameters from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public XSLTTransformParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);

    // A parsed instance must hold a stylesheet node.
    if(stylesheet_ == null)
      throw new MarshalException("The content of element '"+element + "' is not complete.");

  }

  /**
   * Creates a new XSLTransform Parameter with the given style sheet.
   * @param node the style sheet Node.
   */
  public XSLTTransformParameterImpl(Node node) {
    if(node==null)
      throw new NullPointerException("Argument 'node' must not be null");

    // Marshalling uses this node; getStylesheet returns the separate copy made next.
    this.stylesheet_ = node;

    // Keep a copy of the stylesheet in a separate document.
    copyStylesheet();
  }


  /**
   * The local name of the element to be marshalled.
   * @return Returns the local name of the element to be marshalled.
   */
  public String getLocalName() {
    return "stylesheet";
  }

  /**
   * The namespace URI of the element to be marshalled.
   * @return Returns the namespace URI of the element to be marshalled.
   */
  public String getNamespace() {
    return "http://www.w3.org/1999/XSL/Transform";
  }

  /**
   * Marshals the stylesheet Node as Element to the given parent Node.
   * @param context DOMCryptoContext
   * @param parent Node
   * @param nextSibling Node
   * @return Element
   * @throws MarshalException
   */
  public Element marshalElement(DOMCryptoContext context,Node parent, Node nextSibling) throws MarshalException {

    Document ownerDoc = DOMUtils.getOwnerDocument(parent);
    Node nd = null;

    // A node already in the target document is inserted itself, which moves it from any current
    // position. A node from another document is deep-imported first.
    if(ownerDoc == DOMUtils.getOwnerDocument(stylesheet_)) {
      nd = stylesheet_;
    } else {
      // import node
      nd = ownerDoc.importNode(stylesheet_, true);
    }

    // The stylesheet must be an Element, or this cast throws ClassCastException.
    return (Element) parent.insertBefore(nd, nextSibling);
  }

  /**
   * Unmarshals the Element content.
   * @param context DOMCryptoContext Unmarshalling context.
   * @throws MarshalException
   **/
  public void unmarshal(DOMCryptoContext context) throws MarshalException {

    // The whole node held by this structure is the stylesheet; its content is not parsed further.
    this.stylesheet_ = getNode();

    copyStylesheet();

  }

  /**
   * Creates a copy of the provided stylesheet Node
   */
  private void copyStylesheet() {

    // A fresh factory and document are used for each copy. A configuration failure surfaces as an
    // unchecked RuntimeException.
    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

    DocumentBuilder dBuilder;
    try {
      dBuilder = dbfactory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException("Failed to initialize DocumentBuilder."+e);
    }

    Document ownerDoc = dBuilder.newDocument();

    // Copy the node
    stylesheetCpy_ = ownerDoc.importNode(stylesheet_, true);

    // The deep copy becomes the only document element, so getStylesheet does not reflect later
    // changes to stylesheet_ or its document.
    ownerDoc.appendChild(stylesheetCpy_);
  }

  /**
   * Returns the 'original' (copied) stylesheet Node.
   * @return the 'original' (copied) stylesheet Node.
   */
  public Node getStylesheet() {
    return stylesheetCpy_;
  }

  /**
   * Checks the namespace declaration of the stylesheet.
   * @param element the stylesheet Element.
   * @param context DOMCryptoContext
   * @throws MarshalException
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {

    // Nothing is written here; the stylesheet keeps its own attributes, and only the declaration
    // for its prefix is checked.
    String prefix = element.getPrefix();

    if(!isNSDeclInScope(prefix, element.getNamespaceURI())) {
      throw new MarshalException("Namespace declaration for prefix \""+prefix + "\" not in scope. Please fix stylesheet.");
    }

  }

}

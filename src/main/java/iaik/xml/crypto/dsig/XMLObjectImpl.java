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
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object element of a signature. content_ holds the child structures in document order. id_,
 * mimeType_ and encoding_ are optional and stay null when absent.
 */
public class XMLObjectImpl extends XmldsigDOMStructure 
	implements XMLObject {

  protected List content_; 
  protected String id_;
  protected String mimeType_;
  protected String encoding_;
  
  
  public XMLObjectImpl(
  		DOMCryptoContext context,
  		Node node) throws MarshalException
  {
  	super(node);
  	if (context == null) {
  		throw new NullPointerException(
  				"Argument 'context' must not be null.");
  	}
  	// Must exist before unmarshal runs, because unmarshal fills it through putChildStructure;
  	// otherwise the first child would throw a NullPointerException.
  	content_ = new ArrayList();
  	unmarshal(context);
  }
  
	/**
	 * Creates an <code>XMLObject</code> from the specified parameters.
	 *
	 * @param content a list of <code>XMLStructure</code> objects. The list
	 *    is defensively copied to protect against subsequent modification.
	 *    May be <code>null</code>.
	 * @param id the Id (or <code>null</code> if not specified)
	 * @param mimeType the mime type (or <code>null</code> if not specified)
	 * @param encoding the encoding (or <code>null</code> if not specified)
	 * @throws ClassCastException if any of the <code>content</code> entries
	 *    are not of type <code>XMLStructure</code>
	 */
	public XMLObjectImpl(
  		List content,
  		String id,
  		String mimeType,
  		String encoding)
  {
  	content_ = Utils.copyList(content, XMLStructure.class, 
  			"content", true, true);
  	id_ = id;
  	mimeType_ = mimeType;
  	encoding_ = encoding;
  }
  
	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		return "Object";
	}
  
  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.XMLObject#getContent()
   */
  public List getContent() {
    // This is a read-only view, not a copy, so children added later through putChildStructure
    // still show up in it.
    return Collections.unmodifiableList(content_); 
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.XMLObject#getId()
   */
  public String getId() {
    return id_;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.XMLObject#getMimeType()
   */
  public String getMimeType() {
    return mimeType_;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.XMLObject#getEncoding()
   */
  public String getEncoding() {
    return encoding_;
  }
  
	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(
	 *     javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
	 */
	protected void marshalAttributes(
			DOMCryptoContext context,
			Element elem) throws MarshalException
	{
		super.marshalAttributes(context, elem);
		
		Document doc = DOMUtils.getOwnerDocument(elem);
		
		// A null value writes no attribute, so omitted attributes stay omitted on a round trip.
		if (mimeType_ != null) {
			Attr a = doc.createAttributeNS("", "MimeType");
			a.setValue(mimeType_);
			elem.setAttributeNodeNS(a);
		}
		if (encoding_ != null) {
			Attr a= doc.createAttributeNS("", "Encoding");
			a.setValue(encoding_);
			elem.setAttributeNodeNS(a);
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(
	 *     javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
	 */
	protected Attr marshalIDAttribute(
			DOMCryptoContext context,
			Element elem) 
	{
		// The Id attribute is returned rather than set on the element; null means no Id is
		// produced.
		super.marshalIDAttribute(context, elem);
		if (id_ != null) {
			Document doc = elem.getOwnerDocument(); 
			Attr a = doc.createAttributeNS("", "Id");
			a.setValue(id_);
			return a;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(
	 *     org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalAttributes(
			NamedNodeMap attrs,
			DOMCryptoContext context) throws MarshalException
	{
		super.unmarshalAttributes(attrs, context);
		id_ = unmarshalIDAttribute(attrs, context, "Id");
		// Looked up without a namespace, matching the unqualified attributes written in
		// marshalAttributes. A missing attribute leaves the field unchanged.
		Attr a = (Attr) attrs.getNamedItemNS(null, "MimeType");
		if (a != null) {
			mimeType_ = a.getValue();
		}
		a = (Attr) attrs.getNamedItemNS(null, "Encoding");
		if (a != null) {
			encoding_ = a.getValue();
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(
	 *     org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalStructures(
			NodeList contentNodes,
			DOMCryptoContext context) throws MarshalException
	{
		if (contentNodes == null) {
			return;
		}
		// Only element children become content; text, comment and processing-instruction nodes
		// between them are skipped.
		for (int i = 0; i < contentNodes.getLength(); i++) {
			Node n = contentNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				DOMStructure struct = DOMStructure.getInstance(n, context);
				if (struct != null) {
					putChildStructure(struct);	
				}
				else {
					// Elements with no dedicated structure type are kept as wrapped nodes, so no
					// element child is lost from content.
					putChildStructure(DOMStructure.wrapNode(n));
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(
	 *     iaik.xml.crypto.dom.DOMStructure)
	 */
	public void putChildStructure(DOMStructure dom) throws MarshalException
	{
		// Registers with the base class first, then records the child in content_, so both hold
		// children in the same order.
		super.putChildStructure(dom);
		content_.add(dom);
	}

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
	 */
	protected List getChildStructures() {
		List children = super.getChildStructures();
		// Appends to the list the base class returned, so the base children come before the
		// content entries.
		children.addAll(content_);
		return children;
	}

}

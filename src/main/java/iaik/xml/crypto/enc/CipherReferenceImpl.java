package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.enc.CipherReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>
 * Class to marshal a <code>CipherReference</code> element of an
 * <code>CipherDataType</code>.<br>
 * A <code>CipherReference</code> contains a <code>URI</code> pointing to a
 * source of cipher data and zero or more <code>Transform</code> elements to
 * apply to the source. The <code>Transform</code> algorithms retrieve and
 * transform the cipher data to an octet stream (base64- decoded if
 * &quot;http://www.w3.org/2000/09/xmldsig#base64&quot; is the last
 * <code>Transform</code>, otherwise the raw octets).
 * </p>
 * 
 * <p>
 * A <code>CipherReference</code> contains a
 * <code>http://www.w3.org/2001/04/xmlenc#
 * CipherReference</code> element:
 * </p>
 * <p>
 * 
 * <pre>
 * &lt;element name=&quot;CipherReference&quot;
 *   type=&quot;xenc:CipherReferenceType&quot;&gt;
 * &lt;complexType name=&quot;
 *   CipherReferenceType&quot;&gt;
 *       &lt;element name=&quot;Transforms&quot; type=&quot;xenc:TransformsType&quot;
 * 	minOccurs=&quot;0&quot; /&gt;
 *       &lt;xsd:anyAttribute namespace=&quot;##other&quot; processContents=&quot;lax&quot;/&gt;
 *     &lt;/complexType&gt;
 *     
 * CipherReferenceType ::= ( Transforms )
 * Attribute Definitions:
 * URI
 *   CDATA #REQUIRED -- may be relative --
 * Note: similar to the Reference element in the XML Signature
 *   (see [&lt;a href=
 * &quot;http://www.w3.org/TR/xmlenc-core/#XMLDSIG&quot;
 *   target=&quot;_blank&quot;&gt;XMLDSIG&lt;/a&gt;]).
 * 
 * Semantics:
 * 
 * URI A URI reference which points to cipher text data. This URI may be
 *   a URI for which there is a registered URI scheme and may be absolute
 *   or relative.
 * 
 * Transform element The transform element is defined in the XML
 *   Signature Recommendation (see [&lt;a href=
 * &quot;http://www.w3.org/TR/xmlenc-core/#XMLDSIG&quot; target=&quot;_blank&quot;
 *   &gt;XMLDSIG&lt;/a&gt;]). The transforms contained in this element specify
 *   how to arrive at the cipher text from the data pointed to by the URI.
 *   For example, the transforms may indicate Base64 decoding such that the
 *   cipher text may be conveyed in XML into a binary form while a URI
 *   reference may directly point to binary form of any media type. Note
 *   that every 8bit value is valid binary data, so this element is optional
 *   and, if omitted, no transforms are applied to data (and it is therefore
 *   expected that the resource pointed to is the binary data to be
 *   decrypted. Please note- the XML Signature Transforms Element has a
 *   Signature-context content model in which 'Transforms' is optional. The
 *   context for this Transforms element, in contrast, requires one or more
 *   Transform elements. Adding an extra INCLUDE declaration to the DTD
 *   (INCLUDE '(Transforms)' or INCLUDE '(Transforms?)' in ReferenceType)
 *   is needed to indicate that this difference is allowed.
 * </pre>
 * 
 * </p>
 * <p>
 * <a href="http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherReference"
 * target="_blank">
 * http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherReference</a>
 * </p>
 * 
 * @see CipherReference
 */
public class CipherReferenceImpl  extends ReferenceType implements DOMURIReference,  CipherReference
{
	/**
   * Creates an <code>CipherReferenceImpl</code> from an <code>Element</code>.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param node an <code>Element</code> 
   * @throws MarshalException if the element is not an xenc:CipherReference or if it is incompletely formed or if a <code>MarshalException</code>
   *          occurs while unmarshalling the element
	 */
	public CipherReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException
	{

		// The superclass takes the node before the context is checked.
		super(node);

		if (context == null) {
			throw new NullPointerException(
				"Argument 'context' must not be null.");
		}

		// The URI is read from the attributes while unmarshalling.
		unmarshal(context);
		
		// The URI attribute is required; unmarshalAttributes leaves it unset when the attribute is
		// absent.
		if ((uri_ == null)) {
			throw new MarshalException(
				"The content of element '"+node+"' is not complete.");
		}
	}
	
	/**
	 * Creates a new <code>CipherReferenceImpl</code> with the specified
	 * URI, transforms, type and id.
	 *
	 * @param uri the URI of the cipher data
	 * @param transforms the transforms to apply; may be <code>null</code>
	 *                   or empty
	 * @param type the type, may be <code>null</code>
	 * @param id the id, may be <code>null</code>
	 */
	public CipherReferenceImpl(String uri, List transforms, String type, String id)
	{
		// This constructor does not check uri for null itself; only the two-argument constructor
		// does.
		super(uri, type);
		
		// transforms are optional
		if(transforms != null && !transforms.isEmpty()){
			// An empty list is treated like null, so no Transforms element is created. A
			// Transforms element here must hold one or more Transform elements.
			transforms_ = new TransformsImpl(transforms);
		}
		
		id_ = id;
	}
	
	public CipherReferenceImpl(String uri, List transforms)
	{
		// Java requires this(...) to come first. The null check therefore runs only after the full
		// constructor has already been called with the null uri.
		this(uri, transforms, null, null);
	  
		if (uri == null) {
			throw new NullPointerException(
				"The argument 'uri' must not be null.");
		}

	}


	/* (non-Javadoc)
	 * @see javax.xml.crypto.enc.CipherReference#getTransforms()
	 */
	@Override
	public List getTransforms() {
		// Without transforms, the shared immutable empty list is returned, so callers cannot add
		// to it.
		return (transforms_ != null) ? transforms_.getTransforms() : Collections.EMPTY_LIST;
	}


	/* (non-Javadoc)
	 * @see javax.xml.crypto.enc.CipherReference#getURI()
	 */
	@Override
	public String getURI() {
		return uri_.toString();
	}

	@Override
	public String getType() {
		return type_;
	}
	
	@Override
	public String getLocalName() {
		return "CipherReference";
	}
	
	@Override
	public String getNamespace() {
		// This element belongs to the XML Encryption namespace.
		return "http://www.w3.org/2001/04/xmlenc#";
	}
	
	/**
	 * Puts (unmarshals) children of the <CipherReference> element.
	 */
	@Override
	protected void putChildStructure(DOMStructure child) throws MarshalException {
		super.putChildStructure(child);
		
		// A Transforms child replaces any one set before.
		if (child instanceof TransformsImpl) {
			transforms_ = (TransformsImpl)child;
		}
	}
	
	@Override
	protected void marshalAttributes(DOMCryptoContext context, Element mElem)
		throws MarshalException 
	{
		super.marshalAttributes(context, mElem);
		
		// The attribute is created through the element's owner document so it can be attached to
		// that element.
		Document doc = DOMUtils.getOwnerDocument(mElem);
		
		// add URI attribute to the referenceType
		if (uri_ != null) {
			Attr uriAttr = doc.createAttributeNS("", "URI");
			uriAttr.setValue(uri_.toString());
			mElem.setAttributeNodeNS(uriAttr);
		}
	}
		
	@Override
	protected void unmarshalAttributes(NamedNodeMap elementAttrs, DOMCryptoContext context) throws MarshalException {
		super.unmarshalAttributes(elementAttrs, context);
		
		// unmarshal attribute URI
		Attr attr = (Attr)elementAttrs.getNamedItemNS(null, "URI");
		// A missing attribute leaves the URI unset, and the unmarshalling constructor then rejects
		// the element.
		if (attr != null) {
			String uri = attr.getValue();
			try {
				// A URI that does not parse is reported as a MarshalException carrying the
				// offending text.
				uri_ = new URI(uri);
			}
			catch (URIException uriex) {
				throw new MarshalException("The URI '"+uri+"' is not RFC 2396 compliant. "+uriex.getMessage());
			}
		}
	}
}

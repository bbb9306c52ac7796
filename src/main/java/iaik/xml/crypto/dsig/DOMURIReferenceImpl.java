/*
 * Keeps an optional URI and an optional type for a reference-like structure, and checks the URI
 * against RFC 2396 whenever it is set. Values come either from the component constructor or from
 * unmarshalAttributes, which reads the unqualified "URI" and "Type" attributes. They leave through
 * the getters and through marshalAttributes, which writes back only the attributes that are set.
 * Both attribute hooks call the superclass first, so base-level attributes are handled before
 * these two.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base class for DOM structures that reference data by an URI and an
 * optional type.
 */
public abstract class DOMURIReferenceImpl extends DOMStructure
    implements DOMURIReference
{

    /**
     * Parsed form of the URI attribute. It is null when absent, in which case getURI returns null
     * and no URI attribute is written.
     */
    protected URI uri_;
    
    /**
     * Stored as given, with no validation. Null means no Type attribute is written.
     */
    protected String type_;
      
    /**
     * Construct from a <code>ds:Reference</code> element.
     * 
     * @param baseNode  the <code>ds:Reference</code> element.
     */
    protected DOMURIReferenceImpl (Node baseNode)
    {
        super (baseNode);
    }
    
    /**
     * Construct this object from its components.
     * 
     * @param uri  the URI.
     * @param type  the type.
     * 
     * @throws IllegalArgumentException if <code>uri</code> parameter is
     *   of wrong format.
     */
    protected DOMURIReferenceImpl (String uri, String type)
    {
        // A null uri is allowed and leaves uri_ null, so the structure carries no URI at all.
        if (uri != null)
        {
            try
            {
                uri_ = new URI (uri);
            }
            catch (URIException ex)
            {
                // Turns the checked URIException into an unchecked IllegalArgumentException and
                // keeps the parser's message.
                throw new IllegalArgumentException ("URI '" + uri + "' is "
                        + "not RFC 2396 compliant. " + ex.getMessage());
            }
        }
        
        type_ = type;
    }

    /*
     * @see javax.xml.crypto.URIReference#getURI()
     */
    public String getURI ()
    {
        return uri_ != null ? uri_.toString() : null;

    }

    /*
     * @see javax.xml.crypto.URIReference#getType()
     */
    public String getType ()
    {
        return type_;
    }

    /*
     * @see javax.xml.crypto.dom.DOMURIReference#getHere()
     */
    public Node getHere ()
    {
        return super.getHere();
    }
    
    /*
     * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected void marshalAttributes (DOMCryptoContext context, Element element)
            throws MarshalException
    {
        super.marshalAttributes (context, element);
        
        Document doc = DOMUtils.getOwnerDocument (element);
        Attr attr;
        
        if (uri_ != null)
        {
            // The empty namespace makes the attribute unqualified, and setAttributeNodeNS replaces
            // any URI attribute already on the element.
            attr = doc.createAttributeNS ("", "URI");
            attr.setValue (uri_.toString());
            element.setAttributeNodeNS (attr);        
        }
        
        if (type_ != null)
        {
            attr = doc.createAttributeNS ("", "Type");
            attr.setValue (type_);
            element.setAttributeNodeNS (attr);
        }
    }

    /*
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes (NamedNodeMap attributeNodes,
            DOMCryptoContext context) throws MarshalException
    {
        super.unmarshalAttributes (attributeNodes, context);
        
        // Looked up with a null namespace to match the unqualified attribute written by
        // marshalAttributes. A missing attribute leaves uri_ unchanged.
        Attr attr = (Attr)attributeNodes.getNamedItemNS (null, "URI");
        
        if (attr != null)
        {
            String valueStr = attr.getValue();
            
            try
            {
                uri_ = new URI (valueStr);
            }
            catch (URIException ex)
            {
                // Invalid URI text fails unmarshalling with a MarshalException that carries the
                // parse error as its cause.
                throw new MarshalException ("URI '" + valueStr + "' is not " +
                        "RFC 2396 compliant.", ex);
            }
        }
        
        attr = (Attr)attributeNodes.getNamedItemNS (null, "Type");
        
        // Type text is taken verbatim, with no format check.
        if (attr != null)
            type_ = attr.getValue();
    }

}

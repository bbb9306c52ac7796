package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a <code>ds:DigestValue</code> element.
 */
public class DigestValueImpl extends XmldsigDOMStructure
{
    
    /**
     * The enclosed digest value.
     */
    protected byte[] value_;

    /**
     * Constructs a new <code>DigestValueImpl</code> representing a not-yet-
     * known digest value.
     * 
     * @see #appendValue(DOMCryptoContext, byte[])
     */
    public DigestValueImpl ()
    {
        super();
        
    }

    /**
     * Constructs a new <code>DigestValueImpl</code>.
     * 
     * @param value  the digest value.
     */
    public DigestValueImpl (byte[] value)
    {
        // The array is copied so that later changes by the caller do not alter the value. A null
        // value throws NullPointerException at value.length.
        value_ = new byte[value.length];
        
        System.arraycopy (value, 0, value_, 0, value.length);
    }

    /**
     * Constructs from a previously marshaled <code>ds:DigestValue</code> 
     * element.
     * 
     * @param context  the context of this unmarshalling.
     * @param domElement  the <code>ds:DigestValue</code> element.
     * 
     * @throws MarshalException  
     *   if invalid information is contained in the <code>domElement</code>.
     */
    public DigestValueImpl (DOMCryptoContext context, Node domElement)
            throws MarshalException
    {
        super (domElement);
        
        if (context == null)
            throw new NullPointerException ("Argument 'context' must " +
                    "not be null"); //$NON-NLS-1$

        unmarshal (context);
    }
    
    /**
     * Returns the digest value.
     * 
     * @return the digest value.
     */	
    public byte[] getDigestValue ()
    {
        // A clone is returned, so callers cannot modify value_.
        return value_ != null ? (byte[])value_.clone() : null;
    }

    /* 
	 * (non-Javadoc)
	 * @see iaik.xml.crypto.dom.XmldsigDOMStructure#getLocalName()
	 */
	public String getLocalName ()
	{
		return "DigestValue";
	}

	/**
     * Marshals the DigestValue element and adds the digest value to it,
     * if already known.
     * 
     * @param context  the marshalling context.
     * @param parent  the parent node.
     * @param nextSibling  the node to insert the element before.
     * 
     * @return the marshaled element.
     * 
     * @throws MarshalException if marshalling fails.
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent,
            Node nextSibling) throws MarshalException
    {
        Element element = super.marshalElement (context, parent, nextSibling);
        
        // If the value is not yet known, the element stays empty until appendValue adds it.
        if (value_ != null)
            addBytesToElement (element, value_, context);
        
        return element;
    }

    /**
     * Appends the value in binary form to the marshaled
     * DigestValue node.
     * 
     * @param context  the marshalling context.
     * @param value  the digest value to append.
     * 
     * @throws MarshalException if the structure is not marshaled or a
     *   value has already been appended.
     */
    public void appendValue(DOMCryptoContext context, byte[] value)
            throws MarshalException
    {
        // state 1 and above: the element has been marshaled
        if (state_ < 1)
            throw new MarshalException ("Element hasn't been marshaled yet."); //$NON-NLS-1$

        // Both marshalElement and appendValue write the bytes, so a value can be set only once.
        if (value_ != null)
            throw new MarshalException ("Digest value has already been appended."); //$NON-NLS-1$
        
        // Unlike the byte-array constructor, this stores the caller's array without copying.
        value_ = value;
        
        // getNode is the element created by the earlier marshalling.
        addBytesToElement ((Element)getNode(), value, context);
    }
    
    /**
     * Unmarshal data from the <code>ds:DigestValue</code> element.
     * 
     * @param context  the marshalling context.
     * @param domElement  the <code>ds:DigestValue</code> element.
     * 
     * @throws MarshalException  if the marshalling operation failed.
     */
    protected void unmarshalElement (DOMCryptoContext context,
            Element domElement) throws MarshalException 
    {
        super.unmarshalElement (context, domElement);

        // The value is read from the element's content.
        value_ = getBytesFromElement (domElement);
    }

}

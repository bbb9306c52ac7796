package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * Abstract base class for elements of type
 * <pre>
 *   &lt;xs:complexType name="DigestAlgAndValueType">
 *        &lt;xs:sequence>
 *            &lt;xs:element ref="ds:DigestMethod"/> 
 *            &lt;xs:element ref="ds:DigestValue"/> 		
 *        &lt;/xs:sequence> 		
 *   &lt;/xs:complexType>
 * </pre>
 */
public abstract class DigestAlgAndValueType extends DOMStructure 
{
	/**
	 * The DigestMethod child of this type.
	 */
	protected DigestMethodImpl digestMethod_;

	/**
	 * The DigestValue child of this type.
	 */
	protected DigestValueImpl digestValue_;

	/** 
     * Constructs a new <code>DigestAlgAndValueType</code> from a
     * marshaled element.
     * 
     * @param baseNode  the element of this type.
     * 
     * @throws MarshalException if this <code>baseNode</code> contains 
     * invalid information.
     */
	protected DigestAlgAndValueType (Node baseNode) throws MarshalException 
	{
		super (baseNode);
	}

	/**
	 * Construct this type from a digest method.
	 * 
	 * @param digestMethod  the DigestMethod child. The 
	 * <code>DigestValue</code> child is attached automatically.
	 * 
	 * @throws NullPointerException  if <code>digestMethod</code> is 
	 * <code>null</code>.
	 */
	protected DigestAlgAndValueType (DigestMethodImpl digestMethod) 
	{
		if (digestMethod == null)
			throw new NullPointerException ("Argument 'digestMethod' must " +
			"not be null"); //$NON-NLS-1$
        
		digestMethod_ = digestMethod;
		// The DigestValue starts without a value. calculateAndAppendDigestValue fills it after
		// marshalling.
		digestValue_ = new DigestValueImpl();
	}
    
	/**
	 * Construct this object from its mandatory elements.
	 * 
	 * @param digestMethod  the DigestMethod child.
	 * 
	 * @param digestValue  the digest value child.
	 * 
	 * @throws NullPointerException  if <code>digestMethod</code> or
	 * <code>digestValue</code> is <code>null</code>.
	 */
	protected DigestAlgAndValueType (DigestMethodImpl digestMethod, byte[] digestValue) 
	{
		if (digestMethod == null)
			throw new NullPointerException ("Argument 'digestMethod' must " +
			"not be null"); //$NON-NLS-1$
        
		digestMethod_ = digestMethod;
		
		// DigestValueImpl copies the array, so later changes to the caller's array do not affect
		// the stored value.
		if (digestValue == null)
			throw new NullPointerException ("Argument 'digestValue' must " +
			"not be null"); //$NON-NLS-1$
		
		digestValue_ = new DigestValueImpl(digestValue);		
	}

	
	/**
	 * Returns the DigestMethod child.
	 */
	public DigestMethod getDigestMethod ()
	{
		return digestMethod_;
	}

	/**
	 * Returns a copy of the digest value, or <code>null</code> if none is set.
	 */
	public byte[] getDigestValue ()
	{
		// DigestValueImpl returns a clone, so callers cannot modify the stored value.
		return digestValue_ != null ? digestValue_.getDigestValue() : null;
	}

    /*
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures()
    {
        // DigestMethod is added before DigestValue, matching the schema sequence. A child that is
        // still null is skipped.
        List ret = super.getChildStructures();
        
        if (digestMethod_ != null)
            ret.add (digestMethod_);
        
        if (digestValue_ != null)
            ret.add (digestValue_);
        
        return ret;
    }
	
    /*
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure childStructure)
            throws MarshalException
    {
        super.putChildStructure(childStructure);
        
        // Matched by interface but stored as DigestMethodImpl, so a DigestMethod child must be a
        // DigestMethodImpl. Other child types are ignored here.
        if (childStructure instanceof DigestMethod)
            digestMethod_ = (DigestMethodImpl)childStructure;
        else if (childStructure instanceof DigestValueImpl)
            digestValue_ = (DigestValueImpl)childStructure;
    }

    /**
	 * Calculates the digest value.
	 * 
	 * @param digestInput  the data to compute the digest over.
	 * @param xmlCryptoContext  the processing context.
	 * 
	 * @return the computed digest value.
	 *
	 * @throws XMLSignatureException if the digest cannot be calculated.
	 * @throws IOException  if an error occurs wile accessing the
	 * <code>digestInput</code>.
	 */	
	public byte[] calculateDigestValue(InputStream digestInput, 
			final XMLCryptoContext xmlCryptoContext) 
	throws XMLSignatureException, IOException
	{
	    // A null stream resets the digest and returns null instead of computing a value.
	    return digestMethod_.calculateDigestValue (digestInput);
	}
	
	   /**
     * Computes the digest value over the data from <code>input</code>
     * and appends it to stored <code>DigestValue</code> element (if not
     * already appended).
     * 
     * @param context  the processing context.
     * @param input  the data to compute the digest over.
     * 
     * @throws MarshalException if the <code>DigestValue</code> element
     *   hasn't been marshaled yet.
     * @throws XMLSignatureException if the digest cannot be calculated.
     * @throws IOException  if an error occurs when accessing the 
     * <code>input</code>.
     */
    public void calculateAndAppendDigestValue (DOMCryptoContext context, InputStream input)
            throws MarshalException, XMLSignatureException, IOException
    {
        // The digest is computed and appended only while no value is stored. A repeated call
        // therefore neither recomputes nor appends a second value. digestValue_ must be non-null,
        // and appendValue throws if the element has not been marshaled.
        if (digestValue_.getDigestValue() == null)
        {
            byte[] digest = calculateDigestValue (input, context);
            
            digestValue_.appendValue (context, digest);
        }        
    }	
    
    /*
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append ("  " + getLocalName() + ":\n");
        buf.append ("    DigestMethod : " + getDigestMethod().getAlgorithm() + "\n");
        buf.append ("    DigestValue : ");
        
        // Encoding errors are written into the text instead of being propagated, so toString does
        // not throw IOException.
        try 
        {
            buf.append (DOMUtils.bytesToBase64String (getDigestValue(), new byte[0]) + "\n");
        }
        catch  (IOException e) 
        {
            e.printStackTrace();
            
            buf.append (e);
        }

        return buf.toString();
    }
    

}

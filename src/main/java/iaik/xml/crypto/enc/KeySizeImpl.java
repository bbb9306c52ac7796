package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the <code>KeySize</code>
 * element of XML Encryption.
 *
 */
public class KeySizeImpl extends XencDOMStructure
{
    /**
     * This holds the bit length. It stays 0 until it is set by the constructor or by
     * unmarshalling.
     */
    protected int keySize_;

    /**
     * Creates an <code>KeySize</code> through unmarshalling.
     *
     * @param context the unmarshalling context.
     * @param item the DOM node specifies the element from which the
     * unmarshalling is intended.
     */
    public KeySizeImpl(DOMCryptoContext context, Node item) throws MarshalException
    {
        // super(item) must run before the context check.
        super(item);

        if (context == null)
        {
            throw new NullPointerException("Argument 'context' must not be null.");
        }

        unmarshal(context);
    }

    /**
     * Creates an <code>KeySize</code> through prepared data.
     *
     * @param value the intended bit length.
     */
    public KeySizeImpl(int value)
    {
        // The value is stored unchecked, so zero and negative sizes are accepted.
        keySize_ = value;
    }

    /**
     * The XML (local) name of this element.
     * @return String the element name.
     */
    public String getLocalName()
    {
        return "KeySize";
    }

    /**
     * Returns the key size.
     * @return the key size in bits.
     */
    public int getKeySize()
    {
        return keySize_;
    }

    protected Element marshalElement(DOMCryptoContext context,
	Node parent, Node nextSibling)
    throws MarshalException
    {
	//create the KeySize node
	Element keySizeElem =
		super.marshalElement(context, parent,
		nextSibling);
		
	//create and append the bit length
	DOMUtils.addTextToElement(keySizeElem, keySize_ + "");
	// The int is written as decimal text, so 256 becomes "256".
	return keySizeElem;
    }

    protected void unmarshalElement(DOMCryptoContext context,
	Element element) throws MarshalException
    {
        super.unmarshalElement(context, element);
	
	String text = DOMUtils.getAllTextFromChildren(element);
	try
	{
	    // The text is parsed as a decimal int, so "128" gives 128. Null, empty, non-numeric or
	    // out-of-range text throws NumberFormatException.
	    keySize_ = (new Integer(text)).intValue();
	}
	catch(NumberFormatException ex)
	{
            // The parse failure is turned into a MarshalException with the cause kept, so callers
            // only handle the checked exception.
            throw new MarshalException("Failed to parse KeySize value '" + text + "'.", ex);
	}
    }

}

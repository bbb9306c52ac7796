package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.KeyReference;

import org.w3c.dom.Node;

/**
 * Implementation of <code>KeyReference</code>
 * interface of XML Encryption.
 *
 */
public class KeyReferenceImpl extends ReferenceTypeImpl
    implements KeyReference {

    /**
     * Creates an <code>KeyReference</code> through unmarshalling.
     *
     * @param context the unmarshalling context.
     * @param item the DOM node specifies the element from which the
     * unmarshalling is intended.
     */
    public KeyReferenceImpl(DOMCryptoContext context, Node item) throws
	MarshalException
    {
        // super(item) must come first, so the context check follows it.
        super(item);

        if (context == null)
        {
            throw new NullPointerException("Argument 'context' must not be null");
        }

        // uri_ is expected to be set during unmarshal() from the element's URI attribute.
        unmarshal(context);

        if (uri_ == null)
        {	//the URI is mandatory but it can be of any length (even a zero-length)
            throw new MarshalException("The content of element '" + item + "' is not complete.");
        }
    }

    /**
     * Creates an <code>KeyReference</code> through prepared data.
     *
     * @param uri the URI that points to the location of the 
     * referenced key.
     * @param id the ID(Id) for element identification and dereferencing.
     * @param content the content of the element.
     * @exception NullPointerException if provided parameter 'uri'
     * is null.
     * @exception IllegalArgumentException if content parameter is not composed solely 
     * of XMLEncryption's content objects.
     */
    public KeyReferenceImpl(String uri, String id, List content)
    {
        // A null uri is rejected with NullPointerException by ReferenceTypeImpl.
        super(uri, id, content);
    }

    /**
     * The XML (local) name of this element.
     * @return String the element name.
     */
    public String getLocalName()
    {
        return "KeyReference";
    }

    public String getNamespace()
    { 
        // The namespace is fixed to xmlenc, so this element is always written as
        // xenc:KeyReference.
        return "http://www.w3.org/2001/04/xmlenc#";
    }    
}

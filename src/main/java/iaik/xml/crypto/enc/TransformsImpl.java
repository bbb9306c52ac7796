package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.TransformsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class implements <code>Transforms</code> of XMLEncryption
 * and so it fixes its namespace.
 */
public class TransformsImpl extends TransformsType
{
    /**
     * Creates a <code>Transforms</code> instance through unmarshalling.
     *
     * @param context the marshalling context.
     * @param item the item specifies the element from which the
     * unmarshalling is intended.
     * @exception MarshalException if child structures can not be unmarshalled.
     */
    public TransformsImpl(DOMCryptoContext context, Node item) throws
	MarshalException
    {
        super(item);

        if (context == null)
            throw new NullPointerException("Argument 'context' must not be null");

        // The list must exist before unmarshal(), because the child callbacks add Transform
        // entries to it.
        transforms_ = new ArrayList();

        unmarshal(context);

        if (transforms_ == null)
            throw new MarshalException("The content of element '" + item + "' is not complete.");
    }

    /**
     * Creates an <code>TransformsImpl</code> through prepared data.
     *
     * @param transforms list of xenc:Transform objects
     */
    public TransformsImpl(List /*Transform*/ transforms)
    {
        // The prepared list is handled entirely by TransformsType. This class only fixes the
        // namespace.
        super(transforms);
    }

    /**
     * Returns the URI identifying the namespace of this element: "http://www.w3.org/2001/04/xmlenc#"
     * @return the URI identifying the namespace
     */
    public String getNamespace(){ return "http://www.w3.org/2001/04/xmlenc#"; }
}

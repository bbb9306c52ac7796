package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents a <code>ds:Manifest</code> element.
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest
{

    /**
     * The ID of this manifest.
     */
    protected String id_;
    
    /**
     * The list of {@link ReferenceImpl}s of this node.
     */
    protected List references_;
    
    
    /**
     * Create from unmarshalled <code>ds:Manifest</code> element.
     * 
     * @param context  the unmarshalling context.
     * @param baseNode the <code>Manifest</code> element.
     * @throws MarshalException if the element contains invalid information
     *   or no references.
     */
    public ManifestImpl (DOMCryptoContext context, Node baseNode)
            throws MarshalException
    {
        super (baseNode);

        if (context == null)
            throw new NullPointerException ("Argument 'context' must " +
                    "not be null"); //$NON-NLS-1$
        
        // Created before unmarshal because putChildStructure adds each Reference child to this
        // list during unmarshalling.
        references_ = new ArrayList();
        
        unmarshal (context);
        
        // A manifest must hold at least one Reference.
        if (references_.isEmpty())
            throw new MarshalException ("The content of element '" +
                    baseNode + "' is not complete");
    }

    /**
     * Construct manifest from references and ID.
     * 
     * @param references  the List of {@link Reference}s.
     * @param id  the optional ID.
     */
    public ManifestImpl (List references, String id) 
    {
        // generateReferences casts every entry to ReferenceImpl.
        references_ = Utils.copyList (references, ReferenceImpl.class, 
        	"references", false, false);
		
        id_ = id;
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.crypto.XMLStructure#getLocalName()
     */
    public String getLocalName ()
    {
        return "Manifest";
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.crypto.dsig.Manifest#getId()
     */
    public String getId ()
    {
        return id_;
    }

    /*
     * (non-Javadoc)
     * @see javax.xml.crypto.dsig.Manifest#getReferences()
     */
    public List getReferences ()
    {
        // A read-only view of the live list.
        return Collections.unmodifiableList (references_);
    }

    /**
     * Calculates all the references of this manifest.
     * 
     * @param context  processing context.
     * 
     * @throws MarshalException if the signature structure contains invalid
     *   information.
     */
    public void generateReferences (DOMCryptoContext context)
    	throws XMLSignatureException, MarshalException
    {
    	// References are generated in list order, which is their document order after
    	// unmarshalling.
    	Iterator iter = references_.iterator();
    	while (iter.hasNext())
    	{
    		ReferenceImpl ref = (ReferenceImpl)iter.next();
    		ref.generateReference (context);
    	}
    }

    
    /*
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures()
    {
        List ret = super.getChildStructures();
        
        // References follow the superclass children, in list order.
        if (!references_.isEmpty())
            ret.addAll (references_);
        
        return ret;
    }
    
    /*
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure (DOMStructure childStructure)
    throws MarshalException
    {
        super.putChildStructure (childStructure);
        
        // Children that are not References are ignored.
        if (childStructure instanceof Reference)
        {
            references_.add (childStructure);
            
            return;
        }    
    }

    /*
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element)
    {
        super.marshalIDAttribute (context, element);
        
        // The Id attribute is returned for the caller to attach. The result of the superclass call
        // is not used, and null means no Id.
        if (id_ != null)
        {
            Attr attr = element.getOwnerDocument().createAttributeNS ("", "Id");
            attr.setValue (id_);
            return attr;
        }
        
        return null;
    }

    /*
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attributeNodes,
            DOMCryptoContext context) throws MarshalException
    {
        super.unmarshalAttributes (attributeNodes, context);
         
        // The manifest ID is read from the "Id" attribute.
        id_ = unmarshalIDAttribute (attributeNodes, context, "Id");
    }

}

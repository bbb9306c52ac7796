package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;

/**
 * Implementation of the <code>ReferenceList</code>
 * element of XML Encryption.
 *
 */
public class ReferenceListImpl extends XencDOMStructure {

    /**
     * This holds only ReferenceType children, in document order.
     */
    protected List references_;

    /**
     * Creates an <code>ReferenceList</code> through unmarshalling.
     *
     * @param context the unmarshalling context.
     * @param item the DOM node specifies the element from which the
     * unmarshalling is intended.
     */
    public ReferenceListImpl(DOMCryptoContext context, Node item) throws
        MarshalException {

        super(item);

        if (context == null)
            throw new NullPointerException("Argument 'context' must not be null");

        // The list must exist before unmarshal(), because putChildStructure adds to it.
        references_ = new ArrayList();

        unmarshal(context);

        // An element with no DataReference or KeyReference children is rejected. Children of other
        // types do not count toward this check.
        if (references_.isEmpty())
            throw new MarshalException("The content of element '" + item + "' is not complete.");
    }

    /**
     * Creates an <code>ReferenceList</code> through prepared data.
     *
     * @param references the content of the element.
     */
    public ReferenceListImpl(List references) {
        // Only DataReferenceImpl and KeyReferenceImpl instances are accepted. Any other element
        // type is rejected by the copy.
        references_ = Utils.copyList(references,
                new Class[]{DataReferenceImpl.class, KeyReferenceImpl.class}, "references", false, false);
    }

    /**
     * Returns an unmodifiable list of xenc:KeyReference or xenc:DataReference
     * @return an unmodifiable list of xenc:KeyReference or xenc:DataReference
     */
    public List /*<ReferenceType>*/ getReferences() {
        return Collections.unmodifiableList(references_);
    }

    /**
     * The XML (local) name of this element.
     * @return String the element name.
     */
    public String getLocalName() {
        return "ReferenceList";
    }

    protected List getChildStructures() {
        List childStructures = super.getChildStructures();

        // References are marshalled after any children the base class supplies, in list order.
        childStructures.addAll(references_);

        return childStructures;
    }

    protected void putChildStructure(DOMStructure structure)
        throws MarshalException {

        super.putChildStructure(structure);
	
	// Children that are not a ReferenceType still reach the base class but are not kept in
	// references_.
	if(structure instanceof ReferenceType)
            references_.add((ReferenceType)structure);
    }
}

/*
 * Holds the shared state of key and data reference elements: the URI from the URI reference base,
 * plus an ordered list of child content structures. The node constructor starts with an empty
 * list, which unmarshalling fills through unmarshalStructures and putChildStructure. The data
 * constructor checks the URI and copies a caller's list instead. getChildStructures returns the
 * base children followed by this content, for marshalling.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of <code>ReferenceType</code>
 * interface of XML Encryption.
 *
 */
public abstract class ReferenceTypeImpl extends DOMURIReferenceImpl
    implements ReferenceType
{
    /**
     * Filled either by the copying constructor or, during unmarshalling, by putChildStructure in
     * document order.
     */
    protected List content_;	//List<XMLStructure>

    protected ReferenceTypeImpl(Node node)
    {
	super(node);
	content_ = new ArrayList();
    }

    protected ReferenceTypeImpl(String uri, String id, List content)
    {
	super(uri, id);
	// The null check runs after the base constructor, so a null URI is still passed to super
	// before this throws.
	if(uri == null)
	   throw new NullPointerException("The argument 'uri' must not be null.");
	content_ = Utils.copyList(content, XMLStructure.class, "content", true, true);
    }

    /**
     * Returns a read-only <code>List</code> object that contains the
     * content structures of this element.
     * @return an unmodifiable list of the content of this element.
     */
    public List /*<XMLStructure>*/ getContent()
    {
        return Collections.unmodifiableList(content_);
    }

    protected List getChildStructures() {
        List childStructures = super.getChildStructures();

        childStructures.addAll(content_);

        return childStructures;
    }
    
    protected void putChildStructure(DOMStructure structure)
        throws MarshalException {

        super.putChildStructure(structure);

        content_.add(structure);
    }

    /**
     * Only element children become content; text and comments between them are skipped. An element
     * that getInstance cannot map to a known structure is kept as a wrapped DOM node, so
     * unrecognised content is not lost.
     */
    protected void unmarshalStructures(NodeList items, DOMCryptoContext context)
            throws MarshalException {

        if (items == null) {
            return;
        }

        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);

            if (item.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure newStructure =
                    (DOMStructure) getInstance(item, context);

                if (newStructure != null)
                    putChildStructure(newStructure);
                else
                    putChildStructure(DOMStructure.wrapNode(item));
            }
        }
    }
}

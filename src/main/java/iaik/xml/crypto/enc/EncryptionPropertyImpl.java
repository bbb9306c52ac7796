package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of <code>EncryptionProperty</code>
 * interface of XML Encryption framework.
 *
 */
public class EncryptionPropertyImpl extends XencDOMStructure
    implements EncryptionProperty {

    protected List /* XMLStructure */ content_;
    protected String id_;
    protected String target_;
    
    protected /*String,Attr*/ Map attributes_;

    /**
     * Creates an <code>EncryptionProperty</code> through unmarshalling.
     *
     * @param context the unmarshalling context.
     * @param item the DOM node specifies the element from which the
     * unmarshalling is intended.
     */
    public EncryptionPropertyImpl(DOMCryptoContext context, Node item)
            throws MarshalException {
        super(item);

        // super(item) has to run first, so the null check on context can only follow it.
        if (context == null) {
            throw new NullPointerException(
                "Argument 'context' must not be null");
        }

        // Both collections must exist before unmarshal(), which calls back into putChildStructure
        // and unmarshalAttributes and fills them.
        content_ = new ArrayList();
        attributes_ = new HashMap();

        unmarshal(context);

        // Checked only after unmarshal() because content_ is filled only by the child callbacks.
        // An element with no child elements ends up here, because text and comments are never
        // stored.
        if (content_.isEmpty()) {
	    // at least one content structure must be there
            throw new MarshalException("The content of element '"
                + item + "' is not complete.");
        }
    }

    /**
     * Creates an <code>EncryptionProperty</code> through prepared data.
     *
     * @param content the content of the element.
     * @param target the identifier of the EncryptedType which is
     * described by this element.
     * @param id the ID(Id) for element identification and dereferencing.
     * @param attributes the additional attributes from XML namespace.
     * @exception NullPointerException if provided parameter 'content'
     * is null or an empty set.
     * @exception IllegalArgumentException if content parameter is not composed solely
     * of XMLEncryptions' content objects.
     */
    public EncryptionPropertyImpl(List content, String target, String id,
        Map attributes) {

        // The caller's list is copied, so later changes to it do not reach this object. The flags
        // are passed exactly as given, and they differ from those in ReferenceTypeImpl.
        content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
        id_ = id;
        target_ = target;
	
        // This is a new map, so the caller's map can change afterwards without effect. The Attr
        // values themselves are stored as the same objects.
        attributes_ = new HashMap();
        if (attributes != null)
        {
            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // Every value must be an Attr, or the cast throws ClassCastException. Keys are
                // stored as given and are not matched against the attribute names.
                Attr attribute = (Attr)entry.getValue();

                // An attribute with no namespace (null URI) fails this test too. One bad entry
                // aborts the whole constructor.
                if (!"http://www.w3.org/XML/1998/namespace".equals(attribute.getNamespaceURI()) )
                {
                    // allow only namespace=XML in attributes
                    throw new IllegalArgumentException("Attributes in Map 'attributes' must be from XML namespace.");
                }

                // A duplicate key cannot occur here because the source is itself a map.
                attributes_.put(entry.getKey(), attribute);
            }
        }
    }

    /**
     * The XML (local) name of this element.
     * @return String the element name.
     */
    public String getLocalName(){ return "EncryptionProperty"; }

    /**
     * Returns the additional attributes from XML namespace of the
     * <code>EncryptionProperty</code> element.
     * These are an <code>Unmodifiable Map</code> of
     * <code>java.lang.String</code> and <code>org.w3c.dom.Attr</code>
     * objects, keyed by their respective names.
     * @return the additional attributes from XML namespace of this element.
     */
    public Map /*<String,Attr>*/ getAttributes(){
        // This is a read-only view, so it reflects later additions made by unmarshalAttributes.
        return Collections.unmodifiableMap(attributes_);
    }

    /**
     * Returns an unmodifiable list of XML content objects that are the
     * properties of this element.
     * @return the content of this element as an unmodifiable <code>List</code> of <code>XMLStructure</code>s.
     */
    public List /*<XMLStructure>*/ getContent(){
        // This is a read-only view over the live list, not a snapshot.
        return Collections.unmodifiableList(content_);
    }

    /**
     * Returns the value of the Target attribute.
     * @return the value of the Target attribute.
     */
    public String getTarget(){ return target_; }

    /**
     * Returns the value of the Id attribute. Null if not available.
     * @return the value of the Id attribute. Null if not available.
     */
    public String getId(){ return id_; }

    /**
     * Marshals the optional <code>Target</code> attribute and the additional
     * attributes from XML namespace.
     * @param context a <code>DOMCryptoContext</code> for associated cryptography related information.
     * @param element the <code>Element</code> to which attributes must be
     * appended.
     * @exception MarshalException if marshalling of attributes is failed.
     */
    protected void marshalAttributes(DOMCryptoContext context,
        Element element) throws MarshalException {

        // The base class attributes are written before Target and the xml: attributes.
        super.marshalAttributes(context, element);

        Document doc = DOMUtils.getOwnerDocument(element);

        // Target is optional, so a null target leaves no attribute at all.
        if (target_ != null)
        {
            // Marshal the Target attribute value
            Attr targetAttr = doc.createAttributeNS(
                "", "Target");
            targetAttr.setValue(target_);

            element.setAttributeNodeNS(targetAttr);
        }

        // Marshal the additional attributes from XML namespace
        for (Iterator iter = attributes_.values().iterator(); iter.hasNext();)
        {
            Attr attribute = (Attr) doc.importNode((Attr) iter.next(), true);
            // A copy of the stored Attr owned by the target document is attached, so the stored
            // Attr itself is never moved.
            element.setAttributeNodeNS(attribute);
        }
    }

    /**
     * Creates the <code>Id</code> attribute of the element if an Id is set.
     * @param context a <code>DOMCryptoContext</code> for associated cryptography related information.
     * @param element the <code>Element</code> the attribute is created for.
     * @return the newly created <code>Attr</code>, or <code>null</code> if no Id is set.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context,
        Element element) {

        // The Id Attr is only created and returned here. It is not set on element in this method.
        super.marshalIDAttribute(context, element);

        if (id_ != null) {
            Document doc = element.getOwnerDocument();
            Attr attr = doc.createAttributeNS("",
                "Id");
            attr.setValue(id_);
            return attr;
        }

        return null;
    }

    /**
     * Unmarshals the additional attributes from XML namespace 
     * of the <code>EncryptionProperty</code> element and handles the ID attribute.
     * @param sourceAttrs the <code>NamedNodeMap</code> of attributes that
     * are unmarshalled.
     * @param context the unmarshalling context.
     * @exception MarshalException if unmarshalling of attributes is failed.
     */
    protected void unmarshalAttributes(NamedNodeMap sourceAttrs,
        DOMCryptoContext context) throws MarshalException {

        super.unmarshalAttributes(sourceAttrs, context);

        // Id and Target are taken out of sourceAttrs before the loop below, so they are never
        // treated as extra attributes.
        id_ = unmarshalIDAttribute(sourceAttrs, context, "Id");

        // Removal happens only when a value was read, because DOM's removeNamedItemNS throws
        // NOT_FOUND_ERR for an item that is not there.
        if (id_ != null)
            sourceAttrs.removeNamedItemNS(null, "Id");

        // target is an optional attribute
        Attr targetAttr = (Attr)sourceAttrs.getNamedItemNS(
            null, "Target");

        // The same guard as for Id applies. Target stays null when the attribute is absent.
        if (targetAttr != null) {
            target_ = targetAttr.getValue();
            sourceAttrs.removeNamedItemNS(null, "Target");
        }

        // handle the additional attributes from XML namespace
        for (int i=0, n = sourceAttrs.getLength(); i<n ; i++)
        {
            // getLength() is read once, after the removals above, so the indexes match the reduced
            // map.
            Attr attribute = (Attr) sourceAttrs.item(i);

            if (!"http://www.w3.org/XML/1998/namespace".equals(attribute.getNamespaceURI()))
            {
                // attributes from other namespaces are ignored
                continue;
	    }

            // Entries are keyed by local name, so xml:lang is stored under "lang". A later
            // attribute with the same local name replaces an earlier one.
            attributes_.put(attribute.getLocalName(), attribute);
        }
    }

    /**
     * Children are marshalled in this order: whatever the base class supplies, then content_ in
     * its list order.
     */
    protected List getChildStructures() {
        List childStructures = super.getChildStructures();

        childStructures.addAll(content_);

        return childStructures;
    }

    /**
     * Every child is stored with no type filter, unlike ReferenceListImpl.
     */
    protected void putChildStructure(DOMStructure structure)
        throws MarshalException {

        super.putChildStructure(structure);

        content_.add(structure);
    }

    /**
     * A null NodeList adds nothing, and the constructor then rejects the empty content.
     */
    protected void unmarshalStructures(NodeList items,
        DOMCryptoContext context) throws MarshalException {

        if (items == null) {
            return;
        }

        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);

            // Only element nodes become content. Text, comments and processing instructions are
            // dropped.
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure newStructure = (DOMStructure)
                    getInstance(item, context);

                // An element with no matching structure class is wrapped instead of being skipped,
                // so unknown property content is kept.
                if (newStructure != null)
                    putChildStructure(newStructure);
                else
                    putChildStructure(DOMStructure.wrapNode(item));
            }
        }
    }
}

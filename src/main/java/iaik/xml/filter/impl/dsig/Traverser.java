/*
 * Walks the DOM subtree under a root node in document order. It yields each element, then that
 * element's attributes, then its children, and drops the node types that isSkipped rejects. The
 * field current always holds the next node to return, so the constructor and next both call
 * advance until they reach a node that is not skipped or run out. Attribute traversal keeps its
 * own position in attributes and attributeIndex. With coalesceText, a run of adjacent siblings
 * that are all text, or all CDATA, yields only its first node.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator {

    private Node root;

    private Node current;

    private boolean withComments;

    private NamedNodeMap attributes;

    private int attributeIndex;

    private boolean coalesceText;


    public Traverser(Node root, boolean withComments, boolean coalesceText) {
	this.root = root;
	current = root;
	this.withComments = withComments;
	attributes = null;
	attributeIndex = 0;
	this.coalesceText = coalesceText;
	// The root itself may be a skipped type, such as a Document node, so the first acceptable node
	// is searched for here; if none exists, hasNext is false from the start.
	while (current != null && isSkipped(current))
	    current = advance();
    }

    public boolean hasNext() {
	return (current != null);
    }

    public Object next() {
	if (current == null)
	    throw new NoSuchElementException();
	Node result = current;

	// advance to next acceptable node
	do {
	    current = advance();
	} while (current != null && isSkipped(current));

	return result;
    }

    public void remove() {
	throw new UnsupportedOperationException();
    }

    private boolean isSkipped(Node n) {
	switch (n.getNodeType()) {

	    case Node.ATTRIBUTE_NODE:
	    case Node.CDATA_SECTION_NODE:
	    case Node.ELEMENT_NODE:
	    case Node.PROCESSING_INSTRUCTION_NODE:
	    case Node.TEXT_NODE:
		    return false;

	    case Node.COMMENT_NODE:
		    return !withComments;	// skip comments unless requested

	    case Node.DOCUMENT_TYPE_NODE:
	    case Node.DOCUMENT_FRAGMENT_NODE:
	    case Node.DOCUMENT_NODE:
	    case Node.ENTITY_REFERENCE_NODE:
	    case Node.ENTITY_NODE:
	    case Node.NOTATION_NODE:
		    return true;

	    case 13:	// XPath namespace node
		    return !coalesceText;
	    default:
		    return true;
	}

    }

    /**
     * Example for root <a x="1"><b/>t</a>: starting at a, successive calls return x, then b, then
     * t, then null, because attributes are visited before children and the walk stops when it
     * would leave the root.
     */
    private Node advance() {

	// first, descend from element to first attribute
	if (current.getNodeType() == Node.ELEMENT_NODE) {
	    NamedNodeMap attrs = ((Element) current).getAttributes();
	    if (attrs.getLength() > 0) {
		attributes = attrs;
		attributeIndex = 0;
	    }
	}

	if (attributes != null) {
	    if (attributeIndex < attributes.getLength()) {
		return attributes.item(attributeIndex++);
	    } else {
		attributes = null;
		attributeIndex = 0;
		// Once the attribute list is used up, current is the last attribute, so its owner element
		// is where traversal resumes: with that element's first child, or else with its next
		// sibling or an ancestor's.
		Element parent = ((Attr) current).getOwnerElement();

		if (parent.getFirstChild() != null)
		    return parent.getFirstChild();
		if (parent == root)
		    return null;
		if (parent.getNextSibling() != null)
		    return parent.getNextSibling();

		return nextAfter(parent);
	    }
	}

	// skip down
	if (current.getFirstChild() != null)
	    return current.getFirstChild();

	// skip over and up
	if (current == root)
	    return null;

	// for a text node with valid siblings, we must skip over adjacent
	// text nodes before returning (should coalesce)
	if (current.getNextSibling() != null) {
	    if (coalesceText
		&& (current.getNodeType() == Node.TEXT_NODE
		    || current.getNodeType() == Node.CDATA_SECTION_NODE)) {

		Node nextsib = current.getNextSibling();
		// Only siblings of exactly the same node type are passed over, so a text node followed by
		// a CDATA section still yields both.
		while (nextsib != null
			&& nextsib.getNodeType() == current.getNodeType())
		    nextsib = nextsib.getNextSibling();

		if (nextsib != null)
		    return nextsib;
		return nextAfter(current);
	    } else
		return current.getNextSibling();
	}
	return nextAfter(current);
    }

    /**
     * Climbs until an ancestor has a next sibling; reaching the root or the top of the tree ends
     * the walk with null, so nodes outside the root's subtree are never returned.
     */
    private Node nextAfter(Node node) {
	Node parent = node;
	do {
	    parent = parent.getParentNode();
	    if (parent == null) return null;

	    if (parent == root) return null;
	} while (parent.getNextSibling() == null);
	return parent.getNextSibling();
    }
}

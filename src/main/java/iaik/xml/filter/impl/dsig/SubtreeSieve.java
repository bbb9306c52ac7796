package iaik.xml.filter.impl.dsig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SubtreeSieve extends FilterIterator {

    /**
     * The stack of ancestors of the last-generated node.
     */
    private Stack ancestors = new Stack();

    /**
     * Temporary stack of nodes
     */
    private Stack pending = new Stack();

    /**
     * Set containing the nodes in the stack <code>ancestors</code>.  This is used
     * to make membership tests faster.
     */
    private Set inSubtree = new HashSet();

    /**
     * The root node of the subtree to be traversed
     */
    private Node root;

    /**
     * Variable used to keep our state.
     * -1 = before first node
     *  0 = traversing subtree
     *  1 = finished traversing subtree
     */
    private short state = -1;


    public SubtreeSieve(Iterator it, Node root) {
	super(it);
	this.root = root;
    }

    /**
     * Returns true while obj is root itself, a descendant of root, or an attribute of either.
     * After the subtree has been left, every later node gets false.
     */
    public boolean skip(Object obj) {
	// if we're past the end, then everything from here on is skipped
	if (state == 1) return false;

	pending.push(obj); // initial condition;

	// Walk up from obj until reaching a node already on the ancestors stack. The nodes passed on
	// the way are collected in pending, from obj upward.
	Element doc = parentElement((Node) obj);
	while((doc != null) && !inSubtree.contains(doc)) {
	    pending.push(doc);
	    doc = parentElement(doc);
	}
	// Pop the ancestors that are not on obj's path, so the stack again ends at the common ancestor
	// doc.
	while (!ancestors.isEmpty() && ancestors.peek() != doc)
	    inSubtree.remove(ancestors.pop());

	// Popping pending pushes the path top-down, which keeps ancestors ordered from outermost to
	// obj and inSubtree equal to its contents.
	while (!pending.isEmpty()) {
	    Node n = (Node) pending.pop();
	    ancestors.push(n);
	    inSubtree.add(n);
	}

	if (inSubtree.contains(root)) {
	    state = 0;
	    return true;
	}
	else {
	    // Input is expected in document order, so once the subtree has been left no later node can
	    // lie inside it.
	    if (state == 0) state = 1;
	    return false;
	}
    }

    /**
     * A convenience fn for DOM's sillier model which says that
     * an attribute has no parent.
     */
    private Element parentElement(Node n) {
	if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
	    return ((Attr) n).getOwnerElement();
	} else {
	    Node par = n.getParentNode();
	    if (par == null)
		return null;
	    else
		return (par.getNodeType() == Node.ELEMENT_NODE)
		    ? (Element) par : null;
	}
    }

}

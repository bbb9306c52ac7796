package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * FilterIterator implementation for Transform Algorithm "XPath Filter 2.0".
 */
public class XPathFilter2Sieve extends FilterIterator
{
	/**
	 * One XPath Filter 2.0 step: its filter type and the node set its expression selects. A null
	 * evaluator stands for the document node alone.
	 */
	private class FilterRule
	{
		XPathType.Filter filter;
		Set nodes = new HashSet ();
		XPathEvaluator evaluator;

		FilterRule(XPathType.Filter filter, XPathEvaluator eval) {
			if (filter == null)
				throw new NullPointerException ();
			this.filter = filter;
			evaluator = eval;
		}

		/**
		 * Runs the expression once against the document. The resulting set is then reused for
		 * every node checked.
		 */
		void collectNodes (Node doc) throws XPathException {
			if (evaluator != null) {
				Iterator it = evaluator.evaluate (doc);
				while (it.hasNext ())
					nodes.add(it.next ());
			}
			else
				nodes.add (doc);
		}
	}

	private List rules;

	private boolean initialized = false;

	/**
	 * Filter result for one node on the current path. A new state starts from its parent's flags
	 * and matched rules.
	 */
	private static class NodeState {
		Node node;
		boolean unioned = false;
		boolean included = true;
		Set matchedRules = new HashSet ();
		public NodeState(Node node) {
			this.node = node;
        }
	}
	
	/**
	 * Holds the states of the nodes from the top of the tree down to the last node checked, with
	 * each parent below its child.
	 */
	private Stack stateStack = new Stack (); 
	private Stack pendingNodes = new Stack ();
	// key is the Node of a NodeState, value is not used
	private Map stateMap = new HashMap ();
	
	public XPathFilter2Sieve(Iterator iterator, List dereferencedXPathTypeList, List xpathTypeOwnerList, DOMCryptoContext cryptoContext) throws XPathException {
		super(iterator);
		// The two lists are paired by position, so each XPathType is evaluated in the context of
		// its owner node.
		if(dereferencedXPathTypeList==null || xpathTypeOwnerList==null || dereferencedXPathTypeList.size()!=xpathTypeOwnerList.size())
			throw new IllegalArgumentException("List xpathList and onwerList can not be null and must be of same size");
		rules = new ArrayList (dereferencedXPathTypeList.size());
		// Its node set is just the document node. The document therefore starts unioned, and
		// descendants inherit that unless a later subtract rule clears it.
		rules.add(new FilterRule (XPathType.Filter.UNION, null)); // fake rule to influence default behaviour.
		Iterator xpathIt = dereferencedXPathTypeList.iterator();
		Iterator ownerIt = xpathTypeOwnerList.iterator();
		try {
			while(xpathIt.hasNext()) {
				XPathType xpathType = (XPathType) xpathIt.next();
				Node xpathTypeOwner = (Node) ownerIt.next();
				XPathEvaluator xpathEvaluator = XPathEvaluator.newXPathEvaluator(xpathType.getExpression(), xpathTypeOwner, xpathType.getNamespaceMap(), cryptoContext);
				rules.add(new FilterRule (xpathType.getFilter(), xpathEvaluator));
			}
        } catch (XPathException e) {
	        throw e;
        }
	}
	
	/**
	 * Returns the parent of the current node (in the node hierarchy) or the owner element (if node is an attribute).
	 * 
	 * @param node a Node
	 * @return the parent or the owner element
	 */
	private Node getParentOrOwner(Node node) {
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			return ((Attr)node).getOwnerElement();
		}
		else
			return node.getParentNode();
	}
	
	/**
	 * @see iaik.xml.filter.impl.dsig.FilterIterator#skip(java.lang.Object)
	 */
	@Override
    protected boolean skip(Object nodeO) {
		// Node sets are computed lazily on the first call, from the owner document of that node.
		// initialized is set only after every rule succeeds, so a failure is retried on the next
		// call.
		if (!initialized) {
			try {
				Document doc = (nodeO instanceof Document) ? (Document)nodeO : ((Node)nodeO).getOwnerDocument();
				Iterator it = rules.iterator ();
				while (it.hasNext ()) {
					((FilterRule)it.next ()).collectNodes (doc);
				}
				initialized = true;
			} catch (XPathException e) {
				throw new SkipException (e);
			}
		}

		pendingNodes.push (nodeO); // check node itself against node set first.
		Node parent = getParentOrOwner((Node)nodeO);
		// check all parent hierarchy nodes up to (excluding) the first node found in stateMap
		while (parent != null && !stateMap.containsKey(parent)) {
			pendingNodes.push (parent);
			parent = getParentOrOwner(parent);
		}
		// drop the states of nodes above the first node found in stateMap
		while(!stateStack.isEmpty() && ((NodeState)stateStack.peek()).node != parent) { 
			stateMap.remove(((NodeState)stateStack.pop()).node);
		}

		// Collect state of pending nodes
		while (!pendingNodes.isEmpty()) {
			// Inheriting the parent's matched rules lets a union, subtract or intersect match on an
			// ancestor cover its whole subtree.
			NodeState nodeState = new NodeState ((Node)pendingNodes.pop());
			if (!stateStack.isEmpty()) {
				nodeState.matchedRules.addAll ( ((NodeState)stateStack.peek()).matchedRules );
				nodeState.unioned = ((NodeState)stateStack.peek()).unioned;
				nodeState.included = ((NodeState)stateStack.peek()).included;
			}

			// find last union rule whose nodes contain the current node or an ancestor. (union effect is limited to subtree of that rule)
			ListIterator rit = rules.listIterator (rules.size ());
			while (rit.hasPrevious()) {
				FilterRule yt = (FilterRule)rit.previous ();
				if (yt.filter == XPathType.Filter.UNION && (yt.nodes.contains(nodeState.node) || nodeState.matchedRules.contains (yt)))
					break;
			}

			// Now check forward for all subsequent rules.
			while (rit.hasNext ()) {
				FilterRule yt = (FilterRule)rit.next ();
				if (yt.nodes.contains (nodeState.node))
					nodeState.matchedRules.add (yt);
				if (yt.filter == XPathType.Filter.UNION) {
					// This union restarts the node's state; earlier rules no longer count.
					if (nodeState.matchedRules.contains (yt))
						nodeState.unioned = nodeState.included = true;
				} else if (yt.filter == XPathType.Filter.INTERSECT) {
					if (!nodeState.matchedRules.contains (yt)) {
						nodeState.included = false;
					}
				} else if (yt.filter == XPathType.Filter.SUBTRACT && nodeState.matchedRules.contains (yt)) {
					// A subtract match cancels any earlier union for this node and, through
					// inheritance, for its subtree.
					nodeState.unioned = false;
				}
			}

			// mark this node as processed
			stateStack.push (nodeState);
			stateMap.put (nodeState.node, null);
		}
		
		NodeState currentNode = (NodeState)stateStack.peek ();
		// A node passes only when it is both unioned and included. Returning true drops it.
		return stateStack.isEmpty() || !currentNode.unioned || !currentNode.included;
	}
	
}

/*
 * Filters an iterator's nodes by an XPath expression. Each node is passed to the evaluator as the
 * context node and is kept only when the expression's boolean value is true.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class XPathSieve extends FilterIterator
{
	
	
	protected XPathEvaluator evaluator_;
	
	public XPathSieve(Iterator iterator_, String xpath, Node contextNode, Map namespaceMap, DOMCryptoContext cryptoContext) throws XPathException {
		super(iterator_);
		this.iterator_ = iterator_;
		// newXPathEvaluator builds the evaluator once for all nodes; any XPathException it throws
		// leaves the constructor.
		evaluator_ = XPathEvaluator.newXPathEvaluator(xpath, contextNode, namespaceMap, cryptoContext);
	}
	
	/**
	 * 
	 * @see iaik.xml.filter.impl.dsig.FilterIterator#skip(java.lang.Object)
	 */
	@Override
	public boolean skip(Object o) throws SkipException {
		try {
	        // Returning true means drop, so the boolean is negated: a true expression keeps the
	        // node.
	        return !evaluator_.evaluateBoolean((Node)o);
        } catch (XPathException e) {
        	e.printStackTrace();
        	throw new SkipException(e);
        }
	}
}

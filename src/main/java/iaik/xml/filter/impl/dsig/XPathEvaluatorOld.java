/*
 * Compiles an XPath expression once with the Xalan XPath API and evaluates it against context
 * nodes, returning either a node iterator or a boolean. Before compiling, calls to here() and id(
 * are passed through prefixExtFunc. The compiled expression resolves prefixes through
 * PrefixResolver, which looks in the extra prefix map before the context node's declarations.
 * XPathContextOwner is the extensions provider of the single XPathContext that every evaluation
 * shares. It answers the here and id functions of the library's extension namespace, reading the
 * current context node from that shared context.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.Nodes;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class XPathEvaluatorOld extends XPathEvaluator {
	private PrefixResolver prefixResolver;
	private XPathContextOwner contextOwner;
	private XPathContext xpathContext;
	private XPath xpath;
	
	public class PrefixResolver extends PrefixResolverDefault {
		Map prefixMap;
		PrefixResolver(Node contextNode,Map prefixMap) {
			super(contextNode);
			this.prefixMap = prefixMap;
        }

        /**
         * @see org.apache.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String)
         */
        @Override
		public String getNamespaceForPrefix(String prefix)
        {
	        String namespace;
			// A prefix present in the map wins even when it maps to null. Only absent prefixes
			// fall back to the declarations in scope at the node given to the constructor.
			if(prefixMap.containsKey(prefix))
	        	namespace = (String)prefixMap.get(prefix);
	        else
	        	namespace = super.getNamespaceForPrefix(prefix);
	        return namespace;
        }
	}
	
	
	public class XPathContextOwner implements ExtensionsProvider {
		
		private Node getContextNode2() {
			// Reads the node the shared XPathContext is currently evaluating at, so the result
			// depends on the execute call in progress.
			return xpathContext.getExpressionContext().getContextNode();
		}
		
		private Element findElementById(Node node, String id) {
			// A Document has no owner document, so it is searched directly; any other node is
			// searched through its owner document.
			Document doc = node.getNodeType()==Node.DOCUMENT_NODE?(Document)node:node.getOwnerDocument();
			return doc.getElementById(id);
		}
		
		/**
		 * @see org.apache.xpath.ExtensionsProvider#functionAvailable(java.lang.String, java.lang.String)
		 */
		public boolean functionAvailable(String namespaceUri, String lName)
		        throws TransformerException {
			// Only here and id in the extension namespace are reported as available;
			// elementAvailable reports no elements at all.
			return "http://www.iaik.at/#iaik-xpath-ext".equals (namespaceUri) && ("here".equals(lName) || "id".equals(lName));
		}

		/**
		 * @see org.apache.xpath.ExtensionsProvider#elementAvailable(java.lang.String, java.lang.String)
		 */
		public boolean elementAvailable(String arg0, String arg1)
		        throws TransformerException {
			return false;
		}

		/**
		 * Calls the extension function selected by namespace and local name.
		 */
		public Object extFunction(
		    String namespaceUri, String lName, Vector args, Object methodKey)
		        throws TransformerException {
			if ("http://www.iaik.at/#iaik-xpath-ext".equals(namespaceUri)) {
				// here returns the inherited hereResult_ as it stands and ignores any arguments.
				if ("here".equals (lName))
					return hereResult_;
				else if ("id".equals (lName)) {
					Element result = null;
					// id needs exactly one string argument; any other shape of call falls through
					// to the exception below.
					if (args.size () == 1 && args.get(0) instanceof XString) {
						String idValue = ((XString)args.get(0)).str();
						Node contextNode = getContextNode2();
			            // The document of the current context node is searched first. The crypto
			            // context is the fallback when there is no context node or the first
			            // lookup finds nothing, and the result may still be null.
			            if (contextNode != null)
			            	result = findElementById(contextNode, idValue);
			            if (result == null && cryptoContext_ != null)
			            	result = cryptoContext_.getElementById(idValue);
			            return result;
					}
				}
			}
            
            throw new TransformerException("Function " + namespaceUri + ":" + lName +
                " not available.");
		}

		/**
		 * @see org.apache.xpath.ExtensionsProvider#extFunction(org.apache.xpath.functions.FuncExtFunction, java.util.Vector)
		 */
		public Object extFunction(FuncExtFunction extFunction, Vector args) throws TransformerException {
			return extFunction(extFunction.getNamespace(), extFunction.getFunctionName(), args, extFunction.getMethodKey());
		}
			
	}
	
	public XPathEvaluatorOld(String xpath, Node contextNode, Map prefixMap, DOMCryptoContext cryptoContext) throws XPathException {
		super(xpath, contextNode, prefixMap, cryptoContext);
		// The parameter shadows the field, so these lines reassign the local string; the compiled
		// expression is stored in this.xpath below.
		xpath = prefixExtFunc(xpath, "here()");
		xpath = prefixExtFunc(xpath, "id(");
		
		contextOwner = new XPathContextOwner();
		xpathContext = new XPathContext(contextOwner);
		// Prefixes resolve through additionalNSPrefixes_ from the base class, not through the
		// prefixMap argument directly.
		prefixResolver = new PrefixResolver(contextNode,additionalNSPrefixes_);
		try {
			this.xpath = new XPath(xpath, null, prefixResolver, XPath.SELECT, null);
		} catch (TransformerException e) {
			throw new XPathException(e);
		}
	}
	
	
	
	/**
	 * @see iaik.xml.filter.impl.dsig.XPathEvaluator#evaluate(org.w3c.dom.Node)
	 */
	@Override
	public Iterator evaluate(Node contextNode) throws XPathException
	{
		try {
	        // Each evaluation reuses the one XPathContext created in the constructor, which is
	        // also the context getContextNode2 reads from.
	        Object obj = xpath.execute(xpathContext,contextNode,prefixResolver);
	        NodeIterator nl = ((XObject)obj).nodeset();
	        return Nodes.iterator(nl);
        } catch (TransformerException e) {
        	throw new XPathException(e);
        }
    }

	/**
	 * @see iaik.xml.filter.impl.dsig.XPathEvaluator#evaluateBoolean(org.w3c.dom.Node)
	 */
	@Override
	public boolean evaluateBoolean(Node contextNode) throws XPathException
	{
		try {
	        Object obj = xpath.execute(xpathContext,contextNode,prefixResolver);
	        // bool() applies XPath boolean conversion, so an empty node set or an empty string
	        // gives false.
	        return ((XObject)obj).bool();
        } catch (TransformerException e) {
        	e.printStackTrace();
        	throw new XPathException(e);
        }
    }
}

/*
 * Compiles and evaluates an XPath expression with the javax.xml.xpath API and adds the here() and
 * id() extension functions. The constructor rewrites here() and id( calls to use the extension
 * prefix. It then installs a namespace context that binds that prefix and a function resolver that
 * recognises the extension namespace, and compiles the expression once. Each evaluate or
 * evaluateBoolean call first records the context node in the resolver, so id() searches that
 * node's document before falling back to the crypto context. XPath errors and resolver errors are
 * rethrown as XPathException.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath evaluator based on the javax.xml.xpath API.
 */
public class XPathApiXPathEvaluator extends XPathEvaluator {





  /**
   * Unchecked error raised during function resolution or namespace lookup; evaluate and
   * evaluateBoolean convert it to XPathException.
   */
  public static class XPathApiXPathEvaluatorRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 4324721112317751837L;





    public XPathApiXPathEvaluatorRuntimeException(String msg) {
      super(msg);
    }
  }





  /**
   * XPathFunctionResolver that provides the <code>here()</code> and <code>id()</code>
   * extension functions and delegates all other functions.
   */
  private class ExtensionFunctionResolver implements XPathFunctionResolver {

    /**
     * @see #ExtensionFunctionResolver(XPathFunctionResolver)
     */
    private XPathFunctionResolver delegate;

    /**
     * The context node of the current evaluation, used to find the document
     * for the <code>id()</code> function.
     */
    private Node hereNode;





    /**
     * This constructor accepts the <code>XPathFunctionResolver</code> obtained from
     * the {@link javax.xml.crypto.dom.DOMCryptoContext#getProperty(Object)} method
     * and delegates the resolution of functions that are not defined
     * by this class to it.
     *
     */
    public ExtensionFunctionResolver(XPathFunctionResolver delegate) {
      this.delegate = delegate;
    }





    /**
     * Names in the extension namespace are served here: here() with no arguments and id() with
     * one. Names in all other namespaces go to the delegate, which the outer constructor always
     * supplies.
     */
    public XPathFunction resolveFunction(QName name, int args) {
      String ln = name.getLocalPart();
      if (XPATH_EXT_FUNC_NS_URI.equals(name.getNamespaceURI())) {
        if ("here".equals(ln) && args == 0) {
          return new HereFunction();
        }
        else if ("id".equals(ln) && args == 1) {
          // The id function captures whatever node the resolver holds at the moment of resolution,
          // so the document it searches depends on when the XPath engine resolves functions.
          return new IdFunction(this.hereNode);
        }
      }
      else {
        if (this.delegate != null) {
          return this.delegate.resolveFunction(name, args);
        }
      }
      // Any other extension name, or a foreign name when there is no delegate, still resolves, but
      // to a function that throws as soon as it is evaluated.
      return new XPathFunction() {

        public Object evaluate(List arg0) throws XPathFunctionException {
          throw new XPathFunctionException("Xalan's Extensions are insecure: {" + name.getNamespaceURI() + "}" + name.getLocalPart());
        }
      };
    }





    private class HereFunction implements XPathFunction {

      public Object evaluate(List l) throws XPathFunctionException {

        if (l != null && l.size() != 0) {
          throw new XPathFunctionException(this.getClass() + " takes no arguments");
        }

        // Returns the single-node list that the base constructor built from the here node, not the
        // context node of the evaluation.
        return hereResult_;
      }
    }





    private class IdFunction implements XPathFunction {

      private Document document;





      IdFunction(Node context) {
        this.document = (context.getNodeType() == Node.DOCUMENT_NODE)
          ? (Document) context : context.getOwnerDocument();

      }





      public Object evaluate(List l) throws XPathFunctionException {

        if (l.size() != 1) {
          throw new XPathFunctionException(this.getClass() + " takes only one argument");
        }

        Element ret = null;
        // Only the string form of the single argument is looked up, first in the document and then
        // among the elements registered with the crypto context.
        String id = l.get(0).toString();

        if (this.document != null) {
          ret = this.document.getElementById(id);
        }

        if (ret == null && cryptoContext_ != null) {
          ret = cryptoContext_.getElementById(id);
        }

        return Nodes.singletonNodeList(ret);
      }
    }





    private void setHereNode(Node n) {
      this.hereNode = n;
    }
  }





  /**
   * A NamespaceContext that can be configured with additional
   * namespaces known before compiling the XPath expression.
   */
  private class PrefixNamespaceContext implements NamespaceContext {

    private NamespaceContext delegate;

    private Map extraPrefixes;

    private Map reverseMap;





    /**
     * The here parameter is not used; lookups fall back to the outer hereNode_. extraPrefixes
     * stays null when the given map is empty, leaving only the delegate and the here node to
     * resolve prefixes.
     */
    public PrefixNamespaceContext(NamespaceContext delegate, Map extraPrefixes, Node here) {
      this.delegate = delegate;
      if (extraPrefixes != null && extraPrefixes.size() != 0) {
        this.extraPrefixes = new HashMap() {

          public Object put(Object arg0, Object arg1) {
            return super.put((String) arg0, (String) arg1);
          }
        };
        this.extraPrefixes.putAll(extraPrefixes);
        // Binding the extension prefix again after putAll keeps it pointing at the extension
        // namespace, whatever the caller's map holds.
        this.extraPrefixes.put("iaik-xpath-ext", "http://www.iaik.at/#iaik-xpath-ext");
      }
    }





    /**
     * Lookup order is extra prefixes, then the delegate, then the namespace declarations in scope
     * at the here node. An unbound prefix yields the empty string, which is the NamespaceContext
     * answer for no namespace.
     */
    public String getNamespaceURI(String p) {
      String ret = null;

      if (this.extraPrefixes != null) {
        ret = (String) this.extraPrefixes.get(p);
      }

      if (ret == null && this.delegate != null) {
        ret = this.delegate.getNamespaceURI(p);
      }

      if (ret == null && hereNode_ != null) {
        ret = hereNode_.lookupNamespaceURI(p);
      }

      return ret == null ? "" : ret;
    }





    /**
     * Builds the namespace-to-prefix map lazily on first use by inverting extraPrefixes, then
     * answers from it through the recursive call. A URI bound to two prefixes maps to a List: with
     * a→U and b→U, the second put returns "a", so U ends up mapped to [a, b] in map iteration
     * order. Returns null when there are no extra prefixes.
     */
    private Object lookupReverse(String ns) {
      if (this.reverseMap != null) {
        return this.reverseMap.get(ns);
      }
      else if (this.extraPrefixes != null) {
        this.reverseMap = new HashMap();
        Iterator it = this.extraPrefixes.entrySet().iterator();

        while (it.hasNext()) {
          Map.Entry e = (Map.Entry) it.next();
          Object l = this.reverseMap.put(e.getValue(), e.getKey());
          if (l != null) {
            if (l instanceof List) {
              ((List) l).add(this.reverseMap.put(e.getValue(), l));
            }
            else {
              List ll = new ArrayList();
              ll.add(l);
              ll.add(e.getKey());
              this.reverseMap.put(e.getValue(), ll);
            }
          }
        }
        return lookupReverse(ns);
      }
      return null;

    }





    /**
     * A URI known from the extra prefixes is answered first, taking the first of several prefixes;
     * otherwise the delegate decides.
     */
    public String getPrefix(String ns) {
      Object l = lookupReverse(ns);
      if (l == null) {
        return this.delegate.getPrefix(ns);
      }
      else if (l instanceof Collection) {
        return (String) ((Collection) l).iterator().next();
      }
      else {
        return (String) l;
      }

    }





    /**
     * The extra prefixes come first, followed by whatever the delegate lists for the same URI,
     * behind an unmodifiable view.
     */
    public Iterator getPrefixes(String ns) {
      Object l = lookupReverse(ns);
      Iterator it = this.delegate.getPrefixes(ns);
      if (l == null) {
        return this.delegate.getPrefixes(ns);
      }
      else if (l instanceof Collection) {
        Collection c = (Collection) l;
        while (it.hasNext()) {
          c.add(it.next());
        }
        return Collections.unmodifiableCollection(c).iterator();
      }
      else if (l instanceof String) {
        List ll = new ArrayList();
        ll.add(l);
        while (it.hasNext()) {
          ll.add(it.next());
        }
        return Collections.unmodifiableCollection(ll).iterator();
      }

      throw new XPathApiXPathEvaluatorRuntimeException(this.getClass().getName() + ": " + "Unexpected Error Occurred");

    }

  }

  private ExtensionFunctionResolver functionResolver;

  private XPathExpression compiledExpr;





  public XPathApiXPathEvaluator(String xpathExpr, Node here, Map extraNSMap, DOMCryptoContext context) throws XPathException {
    super(xpathExpr, here, extraNSMap, context);

    // Example: "here()" becomes "iaik-xpath-ext:here()" and "id('a')" becomes
    // "iaik-xpath-ext:id('a')". The namespace context then binds that prefix, and the function
    // resolver matches the namespace it stands for.
    xpathExpr = prefixExtFunc(prefixExtFunc(xpathExpr, "here()"), "id(");


    // JAXP looks up the DOM XPathFactory through a system property named after the factory class
    // and the DOM object model URI. It is set only when absent, and then points at the package
    // that XSecProvider reports for org.apache.xpath.
    String jpk = "javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom";
    if (XSecProvider.getSysProperty(jpk) == null) {
      XSecProvider.setSysProperty(jpk, XSecProvider.getPackageName("org.apache.xpath") + ".jaxp.XPathFactoryImpl");
    }

    // first, create the XPath factory
    XPathFactory factory = XPathFactory.newInstance();

    // then, get a new XPath object
    Object p = context.getProperty(XPathFunctionResolver.class.getName());

    XPath xpath = factory.newXPath();
    XPathFunctionResolver fr;
    if (p == null) {
      fr = new XPathFunctionResolver() {

        public XPathFunction resolveFunction(QName f, int args) {
          throw new XPathApiXPathEvaluatorRuntimeException("Xalan's extensions are insecure");
        }
      };
    }
    else {
      fr = (javax.xml.xpath.XPathFunctionResolver) p;
    }


    this.functionResolver = new ExtensionFunctionResolver(fr);

    xpath.setXPathFunctionResolver(this.functionResolver);
    // additionalNSPrefixes_ was filled by the base constructor, so it already holds the caller's
    // prefixes plus the extension prefix.
    xpath.setNamespaceContext(new PrefixNamespaceContext(xpath.getNamespaceContext(), additionalNSPrefixes_, here));
    // compile the XPath expression
    try {
      this.compiledExpr = xpath.compile(xpathExpr);
    }
    catch (XPathExpressionException e) {
      throw new XPathException(e);
    }
  }





  public Iterator evaluate(Node context) throws XPathException {
    // This must come before evaluation because id() reads the resolver's node; the field belongs
    // to this instance, so each call overwrites it.
    this.functionResolver.setHereNode(context);
    try {
      return Nodes.iterator((NodeList) this.compiledExpr.evaluate(context, XPathConstants.NODESET));
    }
    catch (XPathExpressionException e) {
      throw new XPathException(e);
    }
    catch (XPathApiXPathEvaluatorRuntimeException e) {
      throw new XPathException(e);
    }
  }





  public boolean evaluateBoolean(Node context) throws XPathException {
    this.functionResolver.setHereNode(context);
    try {
      return ((Boolean) this.compiledExpr.evaluate(context, XPathConstants.BOOLEAN)).booleanValue();
    }
    catch (XPathExpressionException e) {
      throw new XPathException(e);
    }
    catch (XPathApiXPathEvaluatorRuntimeException e) {
      throw new XPathException(e);
    }
  }
}

/*
 * Abstract base and factory for XPath evaluators. Class loading picks a default implementation
 * once and caches its four-argument constructor: XPathEvaluatorOld when it can be loaded,
 * otherwise XPathApiXPathEvaluator when all javax.xml.xpath classes are present. newXPathEvaluator
 * instantiates that class, or one named in the crypto context, by reflection. The base constructor
 * then stores the namespace prefixes, here node and context that subclasses use to compile and
 * evaluate. A second newXPathEvaluator overload obtains a DOM Level 3 XPath evaluator from a
 * DOMImplementation instead.
 */
package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Nodes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathEvaluator {

  protected static long timesum = 0;

  private static final Constructor implConstructor;

  protected final static String XPATH_EXT_FUNC_NS_PREFIX = "iaik-xpath-ext";

  protected final static String XPATH_EXT_FUNC_NS_URI = "http://www.iaik.at/#iaik-xpath-ext";

  static {
    Class impl = null;
    try {
      // Any failure while loading this class is ignored, so the JAXP-based implementation is tried
      // next.
      impl = XSecProvider.classForName("iaik.xml.filter.impl.dsig.XPathEvaluatorOld");
    }
    catch (Throwable t) {
    }

    if (impl == null) {
      try {
        // Each required JAXP XPath class is checked first; a missing one throws
        // ClassNotFoundException and leaves impl null.
        loadClass("javax.xml.XMLConstants");
        loadClass("javax.xml.namespace.NamespaceContext");
        loadClass("javax.xml.namespace.QName");
        loadClass("javax.xml.xpath.XPath");
        loadClass("javax.xml.xpath.XPathConstants");
        loadClass("javax.xml.xpath.XPathExpression");
        loadClass("javax.xml.xpath.XPathExpressionException");
        loadClass("javax.xml.xpath.XPathFactory");
        loadClass("javax.xml.xpath.XPathFunction");
        loadClass("javax.xml.xpath.XPathFunctionException");
        loadClass("javax.xml.xpath.XPathFunctionResolver");
        impl = loadClass("iaik.xml.filter.impl.dsig.XPathApiXPathEvaluator");
      }
      catch (ClassNotFoundException e1) {
        impl = null;
      }
    }
    implConstructor = findConstructor(impl);

  }





  /**
   * Returns the constructor (String, Node, Map, DOMCryptoContext) of the given class.
   */
  private static Constructor findConstructor(final Class impl) {
    try {
      return impl.getConstructor(new Class[] { String.class, Node.class, Map.class, DOMCryptoContext.class });
    }
    catch (final SecurityException ex) {
      // Reflection failures are rethrown unchecked, with getCause returning the original
      // exception.
      throw new RuntimeException() {

        public Throwable getCause() {
          return ex;
        }
      };
    }
    catch (final NoSuchMethodException e) {
      throw new RuntimeException() {

        public Throwable getCause() {
          return e;
        }
      };
    }

  }





  /**
   * Loads the named class, throwing if it is not available.
   */
  private static Class loadClass(String cn) throws ClassNotFoundException {
    // A null result from XSecProvider.classForName is turned into ClassNotFoundException.
    Class impl = XSecProvider.classForName(cn);
    if (impl == null) {
      throw new ClassNotFoundException("Class not Found:  " + cn);
    }
    return impl;
  }





  public static XPathEvaluator newXPathEvaluator(String xpathExpr, Node here, Map extraNSMap, DOMCryptoContext context)
    throws IllegalArgumentException, XPathException {
    Map additionalNSPrefixes;

    additionalNSPrefixes = new HashMap();
    /*
     * Add extra NS mappings provided by the client
     */
    if (extraNSMap != null) {
      additionalNSPrefixes.putAll(extraNSMap);
    }


    /*
     * Don't let our prefix be overridden
     */
    additionalNSPrefixes.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);


    try {
      // A Class stored in the crypto context under this name overrides the default implementation;
      // it must have a public (String, Node, Map, DOMCryptoContext) constructor. The caller's
      // extraNSMap is passed on unchanged, and the base constructor adds the extension prefix
      // itself.
      Class evaluatorClass = (Class) context.getProperty("iaik.xml.filter.impl.dsig.XPathEvaluator");
      if (evaluatorClass != null) {
        return (XPathEvaluator) findConstructor(evaluatorClass).newInstance(new Object[] { xpathExpr, here, extraNSMap, context });
      }
      return (XPathEvaluator) implConstructor.newInstance(new Object[] { xpathExpr, here, extraNSMap, context });
    }
    catch (InstantiationException e) {
      throw new XPathException("Error instantiating XPathEvaluator", e);
    }
    catch (IllegalAccessException e) {
      throw new XPathException("Error instantiating XPathEvaluator", e);
    }
    catch (InvocationTargetException e) {
      throw new XPathException("Error instantiating XPathEvaluator", e);
    }
    catch (NullPointerException e) {
      // A NullPointerException, for example from a null context, is reported as an XPathException.
      throw new XPathException("XPathEvaluator cannot be used, maybe xerces and xalan are not availiable in the class path", e);
    }
  }

  /**
   * The node returned by the <code>here()</code> function.
   */
  protected Node hereNode_;

  /**
   * A map of additional namespace prefixes that must be used when evaluating
   * the xpath expression.
   */
  protected HashMap additionalNSPrefixes_;

  /**
   * Crypto context, also used to look up elements by id.
   */
  protected DOMCryptoContext cryptoContext_;

  /**
   * A node list to hold just the here node passed in the
   * constructor. Used in evaluation of the xpath expression.
   */
  protected NodeList hereResult_;





  /**
   * Only xpathExpr is checked for null here.
   */
  public XPathEvaluator(String xpathExpr, Node hereNode, Map extraNSMap, DOMCryptoContext context)
    throws XPathException {
    if (xpathExpr == null) {
      throw new NullPointerException("Argument 'xpathExpr' can not be null");
    }

    /*
     * Keep a map of extra namespace prefixes
     */
    this.additionalNSPrefixes_ = new HashMap();

    /*
     * Add extra NS mappings provided by the client
     */
    if (extraNSMap != null) {
      this.additionalNSPrefixes_.putAll(extraNSMap);
    }

    /*
     * Don't let our prefix be overridden
     */
    this.additionalNSPrefixes_.put(XPATH_EXT_FUNC_NS_PREFIX, XPATH_EXT_FUNC_NS_URI);

    this.hereNode_ = hereNode;
    // The here node is wrapped once, so every here() call returns the same list.
    this.hereResult_ = Nodes.singletonNodeList(hereNode_);
    this.cryptoContext_ = context;
  }





  /**
   * Inserts the extension prefix and a colon before every occurrence of func, copying the text
   * between matches. Trace for expr "here()": the first match is at 0, so "" and "iaik-xpath-ext:"
   * are appended and i stays 0. The next search, starting at 1, finds nothing, and appending the
   * tail from 0 adds "here()", giving "iaik-xpath-ext:here()".
   */
  protected String prefixExtFunc(String expr, String func) {
    int i = 0, h = -1;
    StringBuffer buf = new StringBuffer();
    while ((h = expr.indexOf(func, h + 1)) != -1) {
      buf.append(expr.substring(i, h));
      buf.append(XPATH_EXT_FUNC_NS_PREFIX + ":");
      i = h;
    }
    buf.append(expr.substring(i, expr.length()));
    return buf.toString();
  }





  public abstract Iterator evaluate(Node context) throws XPathException;





  public abstract boolean evaluateBoolean(Node context) throws XPathException;


  /**
   * Returns a DOM Level 3 XPath evaluator when the implementation reports the XPath 3.0 feature,
   * with or without the + prefix. getFeature is found and called by reflection. If its result does
   * not implement the DOM XPathEvaluator interface, the domapi XPathEvaluatorImpl from the package
   * that XSecProvider reports for org.apache.xpath is instantiated instead, provided it implements
   * that interface by name. Returns null if the feature is absent, getFeature is missing or no
   * evaluator is found.
   */
  public static org.w3c.dom.xpath.XPathEvaluator newXPathEvaluator(DOMImplementation impl) throws XPathException {
    boolean f = impl.hasFeature("+XPath", "3.0");
    f = f || impl.hasFeature("XPath", "3.0");
    if (f) {
      Class inter = null;
      Method m = null;
      try {
        m = impl.getClass().getMethod("getFeature", new Class[] { String.class, String.class });
      }
      catch (NoSuchMethodException e) {
        m = null;
      }

      if (m != null) {
        Object xpe = null;

        try {
          xpe = m.invoke(impl, (Object[]) new String[] { "XPath", "3.0" });
        }
        catch (IllegalArgumentException e) {
          throw new XPathException(e);
        }
        catch (IllegalAccessException e) {
          throw new XPathException(e);
        }
        catch (InvocationTargetException e) {
          throw new XPathException(e);
        }

        if (xpe instanceof org.w3c.dom.xpath.XPathEvaluator) {
          return (org.w3c.dom.xpath.XPathEvaluator) xpe;
        }
        else {
          try {
            Class clazz = XSecProvider.classForName(XSecProvider.getPackageName("org.apache.xpath") + ".domapi.XPathEvaluatorImpl");
            Class[] interfaces = clazz.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
              if (interfaces[i].getName().equals("org.w3c.dom.xpath.XPathEvaluator")) {
                return (org.w3c.dom.xpath.XPathEvaluator) clazz.newInstance();
              }
            }
          }
          catch (Exception e) {
            // Any failure while loading or instantiating the fallback class ends in a null result
            // rather than an exception.
            inter = null;
          }

        }

      }

    }
    return null;
  }

}

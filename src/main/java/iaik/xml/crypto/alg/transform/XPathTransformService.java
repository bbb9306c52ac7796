/*
 * Implements the XPath Filtering transform. The input, parsed first if it is an octet stream, is
 * filtered by an XPathSieve using one XPath expression and its namespace map. When the parameter
 * came from a Transform element, that element's DOM node is passed to the sieve as well. Exactly
 * one parameter is required: init(TransformParameterSpec) needs a non-null
 * XPathFilterParameterSpec, and init(XMLStructure, ...) needs exactly one XPathParameterImpl
 * child. getAlgorithmParameters builds the XPathParameterImpl from the spec on first use and
 * reuses it afterwards.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPathParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

/**
 * This transform service implementation implements
 * the <code>XPath Filtering</code> transform.
 * 
 * @see iaik.xml.filter.impl.dsig.XPathSieve
 */
public class XPathTransformService extends TransformServiceImpl {

  /**
   * Supplies the expression and namespace map to the sieve.
   */
  XPathFilterParameterSpec filterSpec;
  /**
   * Set from the child element on the list path, or created lazily from filterSpec.
   */
  XPathParameterImpl parameterImpl;

  /**
   * It is required, that parameters are set, i.e. the parameter spec is non-null.
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec algParams) throws InvalidAlgorithmParameterException {
    // Unlike the other transforms, a null spec is an error because an expression is mandatory.
    if (algParams == null) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() +" requires parameters.");
    }
    
    // Other spec types throw ClassCastException, which the base init converts.
    filterSpec = (XPathFilterParameterSpec) algParams;
  }

  /**
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
   */
  protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {
    // Exactly one child structure of the expected type is accepted.
    if (list.size() == 1 && list.get(0) instanceof XPathParameterImpl) {
      parameterImpl = (XPathParameterImpl) list.get(0);
      // The spec built here carries only the expression, and transform passes the parameter's node
      // alongside it.
      filterSpec = new XPathFilterParameterSpec(parameterImpl.getXpath());
    }
    else if (list.size() != 0) {
      // Reached with two or more children, or with one child of another type.
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
      		"Transform " + getAlgorithm() + ".");
    }
    else {
      // Reached when the Transform element has no child elements.
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm() + " requires parameters.");
    }
  }
  
  /**
   * The returned list contains the XPathParameterImpl of this transform.
   * @return Returns the list of algorithm parameters.
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()
   */
  public List getAlgorithmParameters() {
    if (parameterImpl == null) {
      // Only reached on the spec path; the impl is cached, so later calls and transform use the
      // same object.
      parameterImpl = new XPathParameterImpl(filterSpec.getXPath(), filterSpec.getNamespaceMap());
    }
    // Each call returns a new single-element list around the shared impl.
    List result = new ArrayList(1);
    result.add(parameterImpl);
    return result;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return filterSpec;
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data input, XMLCryptoContext context) throws TransformException {
    Iterator it;
    if (input instanceof OctetStreamData) {
      it = parse((OctetStreamData) input, context);
    }
    else if (input instanceof NodeSetData) {
       it = ((NodeSetData) input).iterator();
    }
    else {
      throw new ClassCastException("The data type is not compatible with this " + 
          getClass().getName() + ".");
    }

    // Stays null on the spec path until getAlgorithmParameters, for example through marshalParams,
    // has created parameterImpl.
    Node namespaceNode = null;
    if (parameterImpl != null) {
      namespaceNode = parameterImpl.getNode();
    }

    XPathSieve sieve; 
    try {
      // The context is cast to DOMCryptoContext; a context of another type throws
      // ClassCastException.
      sieve = new XPathSieve(it, filterSpec.getXPath(), namespaceNode, filterSpec.getNamespaceMap(), (DOMCryptoContext) context);
    }
    catch (XPathException xpe) {
      // Expression errors are rethrown as TransformException.
      throw new TransformException(xpe);
    }
    // The sieve filters the input iterator lazily, and its result is wrapped as a node set.
    return new DOMNodeSetData(sieve);
  }  
}

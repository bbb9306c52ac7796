/*
 * Implements the XPath Filter 2.0 transform by passing the input node set to an XPathFilter2Sieve
 * together with a list of XPathType filters and the DOM nodes of the parameter elements. The
 * filters come from one of two sources. One is an XPathFilter2ParameterSpec given to
 * init(TransformParameterSpec). The other is a set of XPath2ParameterImpl structures built from
 * the Transform's child elements, each turned into an XPathType with intersect, subtract or union.
 * The list path sets filterSpec and parameters together. The spec path sets only filterSpec, and
 * getAlgorithmParameters derives parameters from it while parameters is null.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPath2ParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathFilter2Sieve;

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
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

/**
 * This transform service implements the XPath Filter 2.0 transform of 
 * the XML-Signature standard.
 * 
 * @see iaik.xml.filter.impl.dsig.XPathFilter2Sieve
 */
public class XPath2FilterTransformService extends TransformServiceImpl {

  /**
   * The filter list that transform hands to the sieve.
   */
  private XPathFilter2ParameterSpec filterSpec;
  /**
   * Parameter structures in the same order as filterSpec's XPath list; transform takes their nodes
   * as namespace context.
   */
  private List parameters;

  /**
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec algParams) {
    // A spec of any other type throws ClassCastException, which the base init turns into
    // InvalidAlgorithmParameterException.
    filterSpec = (XPathFilter2ParameterSpec) algParams;
  }

  /**
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
   */
  protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {
    // One XPathType is built per list entry, in list order.
    List xpathList = new ArrayList();
    for (Iterator listIt = list.iterator(); listIt.hasNext();) {
      XPath2ParameterImpl param;
      try {
        // Entries that are not XPath2ParameterImpl, such as other child elements, are rejected
        // here.
        param = (XPath2ParameterImpl) listIt.next();
      }
      catch (ClassCastException cce) {
        throw new InvalidAlgorithmParameterException("Invalid AlgorithmParameter supplied for " +
            getClass().getName() + ".");
      }
      String expr = param.getXpath();
      String filterString = param.getFilter();
      XPathType.Filter filter;
      // The match is exact and case-sensitive, so "Union" is rejected.
      if ("intersect".equals(filterString)) {
        filter = XPathType.Filter.INTERSECT;
      }
      else if ("subtract".equals(filterString)) {
        filter = XPathType.Filter.SUBTRACT;
      }
      else if ("union".equals(filterString)) {
        filter = XPathType.Filter.UNION;
      }
      else {
        throw new InvalidAlgorithmParameterException("Invalid AlgorithmParameter supplied for " +
            getAlgorithm() + ". Filter must be one of 'intersect', 'subtract', 'union'"); 
      }
      XPathType xpath = new XPathType(expr, filter);
      xpathList.add(xpath);
    }
    // Both fields are assigned only after every entry passes, so a failure part way through leaves
    // the previous state as it was.
    filterSpec = new XPathFilter2ParameterSpec(xpathList);
    // The original structures are kept, so their DOM nodes are available to transform.
    parameters = list;
  }
  
  /**
   * @return The list of AlgorithmParameters configured currently.
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()
   */
  public List getAlgorithmParameters() {
    // Only the spec path reaches this point; each XPathType is wrapped in a new
    // XPath2ParameterImpl.
    if (parameters == null) {
      List typeList = filterSpec.getXPathList();
      XPathType type;
      Iterator it = typeList.iterator();
      parameters = new ArrayList(typeList.size());
      while (it.hasNext()) {
        type = (XPathType) it.next();
        parameters.add(new XPath2ParameterImpl(type));
      } 
    }
    // The same stored list object is returned on every call.
    return parameters;
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return filterSpec;
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data,
   *          javax.xml.crypto.XMLCryptoContext)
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
    List namespaceNodes = new ArrayList();
    // Collects one node per parameter, aligned index by index with filterSpec.getXPathList().
    for (Iterator listIt = getAlgorithmParameters().iterator(); listIt.hasNext();) {
      XPath2ParameterImpl param = (XPath2ParameterImpl) listIt.next();
      namespaceNodes.add(param.getNode());
    }
    
    XPathFilter2Sieve sieve; 
    try {
      // The context is cast to DOMCryptoContext; a null context passes through as null, while a
      // context of another type throws ClassCastException.
      sieve = new XPathFilter2Sieve(it, filterSpec.getXPathList(), namespaceNodes, (DOMCryptoContext) context);
    }
    catch (XPathException xpe) {
      // Errors in compiling or evaluating an expression surface as TransformException.
      throw new TransformException(xpe);
    }
    // The result is a lazily filtered node set, not a parsed copy.
    return new DOMNodeSetData(sieve);
  }  
}

/*
 * Wraps one XML Signature Transform element around a TransformService that is looked up by the
 * element's algorithm URI; the transform calls, getParameterSpec and parameter marshalling are all
 * passed to that service. There are three ways to build one. With an algorithm and a parameter
 * spec, the service is initialized at once. With an algorithm and caller-supplied parameter nodes,
 * initialization is deferred to marshal, after those nodes are attached. From an existing DOM
 * node, the attributes are read first and then the service is resolved and initialized from this
 * element. setTransformService reads algorithm_, so it may only run after the URI has been set.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * &lt;complexType name="TransformType" mixed="true">
 *   &lt;sequence>
 *     &lt;any namespace="##other" minOccurs="0" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 *   &lt;attribute name="Algorithm" type="anyURI" use="required"/>
 * &lt;/complexType>
 *
 * &lt;element name="Transform" type="ds:TransformType"/>
 *
 * </pre>
 *
 */
public class TransformImpl extends DOMStructure implements Transform {

  /**
   * Parsed algorithm URI; it is written out as the Algorithm attribute and is the key for the
   * service lookup.
   */
  protected URI algorithm_;

  /**
   * Caller-supplied parameter nodes; when non-null, marshal moves or imports them under this
   * element instead of letting the service write its parameters.
   */
  protected javax.xml.crypto.dom.DOMStructure params_;

  /**
   * Target of every delegated call; it is null until setTransformService runs.
   */
  protected TransformService service_;

  /**
   * Leaves all fields null, so a subclass must set algorithm_ and service_ before any delegated
   * method is used.
   */
  protected TransformImpl() {
  }

  protected TransformImpl(Node node) {
    super(node);
  }

  public TransformImpl(String algorithm, TransformParameterSpec params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      // A malformed URI is reported as NoSuchAlgorithmException rather than URIException.
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }
    setTransformService();
    // The spec, even if null, is handed to the service unchanged.
    service_.init(params);
  }

  public TransformImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    try {
      algorithm_ = new URI(algorithm);
    } catch (URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }
    // The service is resolved here but not initialized; init happens in marshal, once the
    // parameter nodes are children of this element.
    setTransformService();

    params_ = params;
  }

  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Reading the attributes sets algorithm_, which the service lookup below depends on; child
    // elements are not parsed here (see unmarshalStructures).
    unmarshal(context);

    try {
      setTransformService();
      // Passing this element lets the service parse its parameters from this element's children.
      service_.init(this, context);
    } catch (NoSuchAlgorithmException e) {
      // Checked lookup and parameter failures are rewrapped, because the constructor only declares
      // MarshalException.
      throw new MarshalException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    }
  }

  /**
   * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
   */
  @Override
  public String getLocalName() {
    return "Transform";
  }

  /**
   * @see javax.xml.crypto.dom.DOMStructure#getNamespace()
   */
  @Override
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#getParameterSpec()
   */
  @Override
  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  @Override
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext) throws TransformException {

    return service_.transform(data, xmlCryptoContext);
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext,
   *      java.io.OutputStream)
   */
  @Override
  public Data transform(Data data, XMLCryptoContext xmlCryptoContext, OutputStream os) throws TransformException {
    return service_.transform(data, xmlCryptoContext, os);
  }

  /**
   * @see javax.xml.crypto.AlgorithmMethod#getAlgorithm()
   */
  @Override
  public String getAlgorithm() {
    return algorithm_.toString();
  }

  public TransformService getTransformService() {
    return service_;
  }

  @Override
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);

    // Created with an empty namespace URI, so the Algorithm attribute is unqualified.
    Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Algorithm");
    attribute.setValue(algorithm_.toString());
    element.setAttributeNodeNS(attribute);
  }

  @Override
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // look up the Algorithm attribute
    Attr algorithmAttr = (Attr) attrs.getNamedItemNS(null, "Algorithm");
    // A missing Algorithm attribute leaves algorithm_ unchanged.
    if (algorithmAttr != null) {
      String algorithm = algorithmAttr.getValue();
      try {
        algorithm_ = new URI(algorithm);
      } catch (URIException e) {
        throw new MarshalException("The algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
      }
    }
  }

  @Override
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    super.marshal(context, parent, nextSibling);

    // With no caller-given nodes, the service writes its own parameter elements under this node.
    if (params_ == null) {
      service_.marshalParams(this, context);
    } else {
      // params_ gives the first node of a sibling chain; the loop below walks the whole chain
      // through getNextSibling.
      Node paramsNode = params_.getNode();
      Document ownerDoc = DOMUtils.getOwnerDocument(parent);
      Node nextParamsNode;
      do {
        // The next sibling must be read before appending, because appendChild moves the node and
        // its sibling links then point into this element; for a chain A, B, C, reading A's sibling
        // first keeps B reachable.
        nextParamsNode = paramsNode.getNextSibling();
        // nodes of another document are imported before being appended
        if (paramsNode.getOwnerDocument() == ownerDoc) {
          getNode().appendChild(paramsNode);
        } else {
          // importNode copies the subtree into the target document; the source node stays in its
          // own document.
          getNode().appendChild(ownerDoc.importNode(paramsNode, true));
        }
      } while ((paramsNode = nextParamsNode) != null);

      try {
        // Initialization waits until here so that the service can parse the parameters now
        // attached under this element.
        service_.init(this, context);
      } catch (InvalidAlgorithmParameterException e) {
        throw new MarshalException(e);
      }
    }
    return getNode();
  }

  /**
   * Children are left unparsed here, because only the algorithm-specific service knows their
   * structure; it reads them in service_.init.
   */
  @Override
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    // cannot be handled at this point
    // This has to be handled by the Transform method, the we actually know
    // the type of the Transform

  }

  @Override
  protected void clearMarshalling() {

    // Each parameter structure held by the service has its marshalling cleared before this
    // element's own. The cast throws ClassCastException for any other service class.
    for (Iterator iterator = ((TransformServiceImpl) service_).getAlgorithmParameters().iterator(); iterator.hasNext();) {
      clearMarshalling((DOMStructure) iterator.next());
    }
    super.clearMarshalling();
  }

  @Override
  public String toString() {
    // Reads the provider and class from service_, so it needs a resolved service.
    return "TransformService: " + service_.getAlgorithm() + "\nMechanismType: " + service_.getMechanismType()
        + " Provider: " + service_.getProvider().getName() + "\n" + service_.getClass().getName();
  }

  /**
   * Sets a TransformService if a delegation provider is specified and has a TransformService service installed.
   * Otherwise tries to find a service installed by the list of available static providers.
   *
   * @throws NoSuchAlgorithmException
   *           if a delegation provider does not have a TransformService of the specified algorithm installed or the
   *           specified algorithm is not supported by any of the available providers
   */
  protected void setTransformService() throws NoSuchAlgorithmException {
    // The provider is looked up under the key "TransformService." followed by the algorithm URI.
    String algorithmURI = algorithm_.toString();

    // user can even select a delegation provider for a specific transform algorithm
    Provider delegationProvider = XSecProvider.getDelegationProvider("TransformService." + algorithmURI, null);

    // Once a delegation provider is configured, the service must come from it; other providers are
    // not tried.
    if (delegationProvider != null) {
      try {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM", delegationProvider);
      } catch (NoSuchMethodError noSuchMethodErr) {
        try {
          service_ = TransformService.getInstance(algorithm_.toString(), "DOM",
              delegationProvider.getName());
        } catch (NoSuchProviderException providerException) {
          // A NoSuchProviderException is reported as a NoSuchAlgorithmException whose getCause
          // returns it, matching the declared exception type.
          throw new NoSuchAlgorithmException() {
            @Override
            public Throwable getCause() {
              return providerException;
            }
          };
        }
      }
    }
    // otherwise ask all providers including static providers
    else {
      // Searches the installed providers for a DOM service; it throws NoSuchAlgorithmException if
      // none supports the URI.
      service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }
  }
}

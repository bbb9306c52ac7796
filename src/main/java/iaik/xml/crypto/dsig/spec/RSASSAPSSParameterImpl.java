package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of Java-XML-Signature API interface <code>RSASSAPSSParameterSpec</code>
 */
public class RSASSAPSSParameterImpl extends AlgorithmParameterImpl
    implements SignatureMethodParameterSpec {

  /**
   * The digest method of the parameters Element.
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getDigestMethod()
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * The salt length property.
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getSaltLength()
   */
  protected Integer saltLength_;

  /**
   * The trailer field property.
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getTrailerField()
   */
  protected Integer trailerField_;

  /**
   * The digest method of the MaskGenerationFunction Element.
   * Will be <code>null</code> if the element is not present in the given parameters Element.
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getMGFDigestMethod()
   */
  protected DigestMethodImpl mgfDigestMethod_;

  /**
   * The algorithm attribute of MaskGenerationFunction Element.
   * Will be <code>null</code> if the element is not present in the given parameters Element.
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getMGF()
   */
  protected String mgf_;


  /**
   * initialises this RSASSA-PSS-SignatureMethod-Parameters from the given Element.
   * @param context DOMCryptoContext
   * @param element the parameters Element
   * @throws MarshalException
   */
  public RSASSAPSSParameterImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Elements absent from the parameters leave their fields null; none of them is required.
    unmarshal(context);
  }

  /**
   * Creates a new RSASSA-PSS-signature-method parameter. All arguments may be <code>null</code>.
   * @param digestMethod the DigestMethod that should be used.
   * @param saltLength the salt length.
   * @param trailerField the trailer field.
   * @param mgfDigestMethod the DigestMethod that should be used by the mask generation function.
   * @param mgf the URI identifying the mask generation function.
   * @throws NoSuchAlgorithmException
   * @throws InvalidAlgorithmParameterException
   */
  public RSASSAPSSParameterImpl(DigestMethod digestMethod, Integer saltLength,
                                Integer trailerField, DigestMethod mgfDigestMethod,
                                String mgf)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // A DigestMethod from another implementation is rebuilt as a DigestMethodImpl from its
    // algorithm and parameters so it can be marshalled. Its parameter spec must be null or a
    // DigestMethodParameterSpec, otherwise the cast throws ClassCastException.
    this.digestMethod_ = digestMethod == null || digestMethod instanceof DigestMethodImpl ?
                         (DigestMethodImpl) digestMethod : new DigestMethodImpl(digestMethod.getAlgorithm(),
                                             (DigestMethodParameterSpec) digestMethod.getParameterSpec());
    this.saltLength_ = saltLength;
    this.trailerField_ = trailerField;
    // Same conversion and the same cast rule as for the main digest method.
    this.mgfDigestMethod_ = mgfDigestMethod == null || mgfDigestMethod instanceof DigestMethodImpl ?
                         (DigestMethodImpl) mgfDigestMethod : new DigestMethodImpl(mgfDigestMethod.getAlgorithm(),
                                             (DigestMethodParameterSpec) mgfDigestMethod.getParameterSpec());
    this.mgf_ = mgf;
  }


  /**
   * The local name of the element to be marshalled.
   * @return Returns the local name of the element to be marshalled.
   */
  public String getLocalName() {
    return "RSAPSSParams";
  }

  /**
   * The namespace URI of the element to be marshalled.
   * @return Returns the namespace URI of the element to be marshalled.
   */
  public String getNamespace() {
    return "http://www.w3.org/2007/05/xmldsig-more#";
  }

  /**
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getDigestMethod()
   */
  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  /**
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getMGF()
   */
  public String getMGF() {
    return mgf_;
  }

  /**
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getMGFDigestMethod()
   */
  public DigestMethod getMGFDigestMethod() {
    return mgfDigestMethod_;
  }

  /**
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getSaltLength()
   */
  public Integer getSaltLength() {
    return saltLength_;
  }

  /**
   * @see javax.xml.crypto.dsig.spec.RSASSAPSSParameterSpec#getTrailerField()
   */
  public Integer getTrailerField() {
    return trailerField_;
  }

  /**
   * Marshals the parameters-Element.
   * @param context DOMCryptoContext The Context specific for this marshalling.
   * @param parent the parent Node the element will be appended to
   * @param nextSibling the next sibling Node
   * @throws MarshalException if marshalling fails
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // Children are appended in the order DigestMethod, MaskGenerationFunction, SaltLength,
    // TrailerField, each only when its field is set. Parsing the last three does not depend on
    // their order.
    Element element = super.marshalElement(context, parent, nextSibling);

    // DigestMethod
    if (digestMethod_ != null)
      digestMethod_.marshal(context, element, null);

    Document ownerDoc = DOMUtils.getOwnerDocument(parent);

    // Child elements take the prefix the context maps to this namespace, falling back to the
    // context default prefix.
    String prefix = context.getNamespacePrefix(getNamespace(),
                                               context.getDefaultNamespacePrefix());

    // MaskGenerationFunction
    if (mgf_ != null || mgfDigestMethod_ != null) {
      Element mgfElement = ownerDoc.createElementNS(getNamespace(),
                                                  getQualifiedName(prefix, "MaskGenerationFunction"));
      element.appendChild(mgfElement);

      if(mgf_ != null) {
        // The Algorithm attribute carries no namespace, matching the unqualified lookup in
        // unmarshalStructures.
        Attr algorithm = ownerDoc.createAttributeNS("", "Algorithm");
        algorithm.setValue(mgf_);
        mgfElement.setAttributeNode(algorithm);
      }

      // MGF DigestMethod
      if(mgfDigestMethod_ != null)
        mgfDigestMethod_.marshal(context, mgfElement, null);

    }

    // SaltLength
    if (saltLength_ != null) {
      Element saltLength = ownerDoc.createElementNS(getNamespace(),
                                                  getQualifiedName(prefix, "SaltLength"));
      DOMUtils.addTextToElement(saltLength, saltLength_.toString());
      element.appendChild(saltLength);
    }

    // TrailerField
    if (trailerField_ != null) {
      Element trailerField = ownerDoc.createElementNS(getNamespace(),
                                                    getQualifiedName(prefix, "TrailerField"));
      DOMUtils.addTextToElement(trailerField, trailerField_.toString());
      element.appendChild(trailerField);
    }

    return element;
  }

  /**
   * initialises child members from given DOMStructure.
   * @param structure the DOMStructure to take the content from
   * @throws MarshalException if the given DOMStructure is invalid
   */
  protected void putChildStructure(DOMStructure structure)
      throws MarshalException {

    super.putChildStructure(structure);

    // Any DigestMethodImpl child structure becomes the main digest method; a later one replaces an
    // earlier one.
    if (structure instanceof DigestMethodImpl) {
      digestMethod_ = (DigestMethodImpl) structure;
    }
  }

  /**
   * Unmarshals child structures from the given NodeList.
   * @param nl NodeList
   * @param context DOMCryptoContext
   * @throws MarshalException
   */
  protected void unmarshalStructures(NodeList nl, DOMCryptoContext context)
      throws MarshalException {

    super.unmarshalStructures(nl, context);

    // A null list leaves every field as the superclass unmarshalling left it.
    if (nl == null)
      return;

    // Iterate the child Elements of this element
    for (int index = 0; index < nl.getLength(); index++) {
      Node nd = nl.item(index);

      // Only elements in this class's namespace are handled here; DigestMethod children are in the
      // xmldsig namespace and are skipped.
      if (nd.getNodeType() != Node.ELEMENT_NODE
          || !this.getNamespace().equals(nd.getNamespaceURI())) {
        continue;
      }

      if ("MaskGenerationFunction".equals(nd.getLocalName())) {
        NamedNodeMap attributes = nd.getAttributes();

        if(attributes != null) {
          Node algorithmAttr = attributes.getNamedItemNS(null,
                                                         "Algorithm");
          // Without an Algorithm attribute mgf_ stays null.
          if(algorithmAttr != null)
            mgf_ = algorithmAttr.getNodeValue();
        }

        // getElementsByTagNameNS searches all descendants, so a DigestMethod nested anywhere below
        // MaskGenerationFunction counts toward the limit of one.
        NodeList digestMethods = ((Element) nd).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                       "DigestMethod");

        if (digestMethods.getLength() > 1) {
          throw new MarshalException("Only one Digest Method allowed in MaskGenerationFunction");
        }

        // With no DigestMethod present, mgfDigestMethod_ keeps its previous value.
        if (digestMethods.getLength() > 0) {
          Node dm = digestMethods.item(0);

          mgfDigestMethod_ = new DigestMethodImpl(context,
                                                  dm);
        }

      } else if ("SaltLength".equals(nd.getLocalName())) {
        // Repeated SaltLength or TrailerField elements overwrite each other, so the last one wins.
        this.saltLength_ = new Integer(
                                   DOMUtils.getAllTextFromChildren(
                                       (Element) nd));
      } else if ("TrailerField".equals(nd.getLocalName())) {
        this.trailerField_ = new Integer(
                                    DOMUtils.getAllTextFromChildren(
                                        (Element) nd));
      }
    }
  }

}

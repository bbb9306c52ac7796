package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <pre>
 * &lt;element name="SignedInfo" type="ds:SignedInfoType"/>
 * &lt;complexType name="SignedInfoType">
 *   &lt;sequence>
 *     &lt;element ref="ds:CanonicalizationMethod"/>
 *     &lt;element ref="ds:SignatureMethod"/>
 *     &lt;element ref="ds:Reference" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 *   &lt;attribute name="Id" type="ID" use="optional"/>
 *&lt;/complexType>
 * </pre>
 */
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

  protected String id_;

  protected CanonicalizationMethod canonicalizationMethod_;

  protected AbstractSignatureMethodImpl signatureMethod_;

  protected List references_;

  protected CachedInputStream cachedCanonicalizedData_;

  /**
   * Parses an existing SignedInfo element. The context is required, and the element must yield a
   * canonicalization method, a signature method and at least one reference.
   */
  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // Must exist before unmarshal, because putChildStructure appends each parsed Reference to this
    // list.
    references_ = new ArrayList();

    unmarshal(context);

    // Checked only after all children are parsed, so an element missing any required child fails
    // here rather than later during signing or validation.
    if ((canonicalizationMethod_ == null) || (signatureMethod_ == null) || (references_.isEmpty()))
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Neither method may be null. The id may be null, in which case no Id attribute is produced.
   */
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod,
      AbstractSignatureMethodImpl signatureMethod, List references, String id) {

    if (canonicalizationMethod == null) {
      throw new NullPointerException("Argument 'canonicalizationMethod' must not be null.");
    }
    canonicalizationMethod_ = canonicalizationMethod;

    if (signatureMethod == null) {
      throw new NullPointerException("Argument 'signatureMethod' must not be null.");
    }
    signatureMethod_ = signatureMethod;

    references_ = Utils.copyList(references, ReferenceImpl.class, "references", false,
        false);

    id_ = id;
  }

  @Override
  public String getLocalName() {
    return "SignedInfo";
  }

  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizationMethod()
   */
  @Override
  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getSignatureMethod()
   */
  @Override
  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getReferences()
   */
  @Override
  public List getReferences() {
    return Collections.unmodifiableList(references_);
  }

  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getId()
   */
  @Override
  public String getId() {
    return id_;
  }

  /**
   * @see javax.xml.crypto.dsig.SignedInfo#getCanonicalizedData()
   */
  @Override
  public InputStream getCanonicalizedData() {
    // Returns null until canonicalize has run. Each call returns a new stream over the cached
    // bytes, so callers do not share a read position.
    return (cachedCanonicalizedData_ == null) ? null : new ByteArrayInputStream(
        cachedCanonicalizedData_.getCachedBytes());
  }

  @Override
  protected List getChildStructures() {
    // Children follow the schema sequence: canonicalization method, signature method, then
    // references in list order.
    List childStructures = super.getChildStructures();

    if (canonicalizationMethod_ != null)
      childStructures.add(canonicalizationMethod_);

    if (signatureMethod_ != null)
      childStructures.add(signatureMethod_);

    if (!references_.isEmpty())
      childStructures.addAll(references_);

    return childStructures;
  }

  @Override
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // Children of any other type are ignored here once the superclass has seen them.
    super.putChildStructure(child);
    if (child instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) child;
      return;
    }
    if (child instanceof AbstractSignatureMethodImpl) {
      signatureMethod_ = (AbstractSignatureMethodImpl) child;
      return;
    }
    if (child instanceof Reference) {
      references_.add(child);
      return;
    }
  }

  @Override
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id_ != null) {
      Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }

  @Override
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attrs, context);
    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  /**
   * Validates multiple references of a signature.
   *
   * @return <code>true</code> if validation succeeds, otherwise <code>false</code>
   */
  public boolean validateReferences(XMLValidateContext validateContext)
      throws XMLSignatureException {
    // Uses &= instead of a short-circuit, so every reference is validated even after one fails. An
    // empty list yields true.
    boolean isValid = true;
    ReferenceImpl reference;
    for (Iterator iterator = references_.iterator(); iterator.hasNext();) {
      reference = (ReferenceImpl) iterator.next();
      isValid &= reference.validateReference(validateContext);
    }
    return isValid;
  }

  /**
   * Generates multiple references of a signature.
   */
  public void generateReferences(DOMCryptoContext signContext) throws XMLSignatureException,
      MarshalException {
    ReferenceImpl reference;
    for (Iterator it = references_.iterator(); it.hasNext();) {
      reference = (ReferenceImpl) it.next();
      reference.generateReference(signContext);
    }
  }

  /**
   * Canonicalizes the SignedInfo and caches the resulting canonical representation.
   */
  protected InputStream canonicalize(XMLCryptoContext context) throws XMLSignatureException {

    // Works on the DOM node this structure is bound to, so the SignedInfo must already be
    // marshalled or unmarshalled.
    DOMNodeSetData nodeSetData = new DOMNodeSetData(new Traverser(getNode(), true, true));

    try {
      // The result is cast to OctetStreamData, so the canonicalization method must produce octets.
      // Each call replaces the cached stream.
      Data canonicalizedData = canonicalizationMethod_.transform(nodeSetData, context);
      cachedCanonicalizedData_ = new CachedInputStream(((OctetStreamData) canonicalizedData)
          .getOctetStream());
      return cachedCanonicalizedData_;
    } catch (TransformException e) {
      throw new XMLSignatureException("Canonicalizing SignedInfo failed.", e);
    }
  }

  /**
   * Calculates the signature value over the canonical representation of this SignedInfo element.
   *
   * @param xmlSignatureContext
   *          the <code>XMLCryptoContext</code> to be used in creation of the signature value
   * @param key
   *          the <code>Key</code> to be used in creation of the signature value
   * @return the byte array containing the signature value
   * @throws XMLSignatureException
   *           if a problem occurs
   */
  public byte[] calculateSignatureValue(XMLCryptoContext xmlSignatureContext, Key key)
      throws XMLSignatureException {

    // Canonicalizes afresh on every call, so getCanonicalizedData afterwards reflects exactly the
    // data that was signed.
    InputStream signedInfoIn = canonicalize(xmlSignatureContext);

    try {
      return signatureMethod_.calculateSignatureValue(xmlSignatureContext, key, signedInfoIn);
    } catch (IOException e) {
      throw new XMLSignatureException(e);
    }
  }

  /**
   * Validates the given signature value over the canonical representation of this SignedInfo element.
   *
   * @param xmlSignatureContext
   *          the <code>XMLCryptoContext</code> to be used in validation of the signature value
   * @param signatureValue
   *          the actual given signature value as byte array
   * @param key
   *          the <code>Key</code> to be used in validation of the signature value
   */
  public boolean validateSignatureValue(XMLCryptoContext xmlSignatureContext, byte[] signatureValue,
      Key key) throws XMLSignatureException {

    // As with signing, the canonical form is recomputed and cached before the signature method
    // checks the value.
    InputStream signedInfoIn = canonicalize(xmlSignatureContext);

    try {
      return signatureMethod_.validateSignatureValue(xmlSignatureContext, key, signatureValue,
          signedInfoIn);
    } catch (IOException e) {
      throw new XMLSignatureException(e);
    }
  }
}

/*
 * Converts an EC public key on a named curve to and from an ECDSAKeyValue element. marshal adds
 * DomainParameters/NamedCurve with a urn:oid: URN and PublicKey with decimal X and Y values under
 * the element the superclass creates. When reading, unmarshalStructures rebuilds the key through
 * the "EC" AlgorithmParameters and an "ECDSA" KeyFactory and stores it in the inherited
 * publicKey_. The parsing constructor depends on the inherited unmarshal to fill that field.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ECDSAKeyValue (RFC 4050) of an EC public key on a named curve:
 * <code>DomainParameters/NamedCurve/@URN</code> and <code>PublicKey/X/@Value</code>,
 * <code>PublicKey/Y/@Value</code> as decimal numbers.
 */
public class EccelerateDSAKeyValueImpl extends ECDSAKeyValueTypeImpl {

  /**
   * The namespace of the ECDSAKeyValue element.
   */
  protected static final String NAMESPACE = "http://www.w3.org/2001/04/xmldsig-more#";

  /**
   * Creates an ECDSAKeyValue from an EC public key on a named curve.
   * 
   * @param publicKey
   *          the EC public key.
   */
  public EccelerateDSAKeyValueImpl(PublicKey publicKey) {
    // The key type is not checked here. marshal casts it to ECPublicKey, so a key of another type
    // fails only when it is written.
    super(publicKey);
  }

  /**
   * Creates an ECDSAKeyValue from an ECDSAKeyValue element of an existing KeyInfo.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          ECDSAKeyValue XML element.
   * 
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>.
   * @throws MarshalException
   *           if unmarshalling fails or the element does not yield a public key.
   */
  public EccelerateDSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The null check comes after super(node) because Java requires the superclass constructor call
    // first.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // publicKey_ stays null when NamedCurve, X or Y is missing, because unmarshalStructures then
    // returns without an error; this check turns that case into a MarshalException.
    if (publicKey_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "ECDSAKeyValue";
  }

  public String getNamespace() {
    return NAMESPACE;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node result = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(parent);
    String prefix = context.getNamespacePrefix(NAMESPACE, context.getDefaultNamespacePrefix());
    ECPublicKey ecKey = (ECPublicKey) publicKey_;
    String oid;
    try {
      // The key's curve parameters are converted back to a curve name through the provider. Curves
      // the provider cannot name throw a GeneralSecurityException, which is reported as
      // unsupported.
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(ecKey.getParams());
      oid = params.getParameterSpec(ECGenParameterSpec.class).getName();
    } catch (GeneralSecurityException ex) {
      throw new MarshalException("Only EC keys on a named curve are supported.", ex);
    }
    Element domainParameters = document.createElementNS(NAMESPACE, getQualifiedName(prefix, "DomainParameters"));
    Element namedCurve = document.createElementNS(NAMESPACE, getQualifiedName(prefix, "NamedCurve"));
    // The name is written after urn:oid:, and the reading side strips exactly that prefix before
    // passing the rest to ECGenParameterSpec.
    namedCurve.setAttributeNS(null, "URN", "urn:oid:" + oid);
    domainParameters.appendChild(namedCurve);
    result.appendChild(domainParameters);

    Element publicKey = document.createElementNS(NAMESPACE, getQualifiedName(prefix, "PublicKey"));
    Element x = document.createElementNS(NAMESPACE, getQualifiedName(prefix, "X"));
    // BigInteger.toString gives base-10 digits, which is what the reading side's BigInteger
    // constructor expects.
    x.setAttributeNS(null, "Value", ecKey.getW().getAffineX().toString());
    Element y = document.createElementNS(NAMESPACE, getQualifiedName(prefix, "Y"));
    y.setAttributeNS(null, "Value", ecKey.getW().getAffineY().toString());
    publicKey.appendChild(x);
    publicKey.appendChild(y);
    result.appendChild(publicKey);
    return result;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    Element root = (Element) getNode();
    // getElementsByTagNameNS searches all descendants and takes the first match in document order,
    // so the elements are found even when they are not nested under DomainParameters or PublicKey.
    Element namedCurve = (Element) root.getElementsByTagNameNS(NAMESPACE, "NamedCurve").item(0);
    Element x = (Element) root.getElementsByTagNameNS(NAMESPACE, "X").item(0);
    Element y = (Element) root.getElementsByTagNameNS(NAMESPACE, "Y").item(0);
    if (namedCurve == null || x == null || y == null) {
      return;
    }
    String urn = namedCurve.getAttributeNS(null, "URN");
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      // "urn:oid:" is 8 characters long, so "urn:oid:1.2.3" becomes "1.2.3". A URN without the
      // prefix is passed on unchanged.
      params.init(new ECGenParameterSpec(urn.startsWith("urn:oid:") ? urn.substring(8) : urn));
      // A missing Value attribute yields an empty string, and that or any non-decimal text throws
      // NumberFormatException, which is caught below.
      ECPoint w = new ECPoint(new BigInteger(x.getAttributeNS(null, "Value")),
          new BigInteger(y.getAttributeNS(null, "Value")));
      // A missing "ECDSA" KeyFactory or an unknown curve name throws a GeneralSecurityException,
      // which also becomes a MarshalException.
      publicKey_ = KeyFactory.getInstance("ECDSA").generatePublic(
          new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class)));
    } catch (GeneralSecurityException ex) {
      throw new MarshalException("Failed to create EC key.", ex);
    } catch (NumberFormatException ex) {
      throw new MarshalException("Failed to create EC key.", ex);
    }
  }
}

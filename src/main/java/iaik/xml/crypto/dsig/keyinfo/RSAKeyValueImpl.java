/*
 * Stores an RSA public key as a dsig RSAKeyValue element. marshal lets the superclass create the
 * element, then adds Modulus and Exponent children made from the key's BigIntegers. During
 * parsing, unmarshalStructures collects those two values from xmldsig-namespace children and
 * rebuilds the key with the JCA RSA KeyFactory. The element constructor then checks that a key
 * came out of this.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class RSAKeyValueImpl.
 *
 */
public class RSAKeyValueImpl extends KeyValueType {

  /**
   * Create a RSAKeyValue from a DOM element.
   *
   * @param context The context.
   * @param node The DOM element
   * @throws MarshalException If failed to parse element
   */
  public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    this.unmarshal(context);
    // publicKey_ is only set when unmarshalStructures finishes without error.
    if (this.publicKey_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Create a RSAKeyValue from a RSA public key.
   *
   * @param rsaPublicKey The RSA public key
   */
  public RSAKeyValueImpl(RSAPublicKey rsaPublicKey) {
    super(rsaPublicKey);
  }

  @Override
  public String getLocalName() {
    return "RSAKeyValue";
  }

  @Override
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    Node parentNode = super.marshal(context, parent, nextSibling);
    Document ownerDocument = DOMUtils.getOwnerDocument(parent);

    // If no prefix is registered for the xmldsig namespace, the context's default prefix is used.
    String dsPrefix =
        context.getNamespacePrefix(
            "http://www.w3.org/2000/09/xmldsig#", context.getDefaultNamespacePrefix());

    // Create and append the Modulus and Exponent elements.
    RSAPublicKey rsaKey = (RSAPublicKey) this.publicKey_;
    BigInteger modulus = rsaKey.getModulus();
    BigInteger exponent = rsaKey.getPublicExponent();
    Element modulusElement =
        ownerDocument.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#", getQualifiedName(dsPrefix, "Modulus")); //$NON-NLS-1$
    Element exponentElement =
        ownerDocument.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#", getQualifiedName(dsPrefix, "Exponent")); // $NON-NLS-1$

    // Each value is turned into bytes and written into its element by addBytesToElement, using the
    // context.
    this.addBytesToElement(modulusElement, DOMUtils.bigInteger2byteArray(modulus), context);
    this.addBytesToElement(exponentElement, DOMUtils.bigInteger2byteArray(exponent), context);

    // The child order, Modulus before Exponent, follows the dsig schema sequence for RSAKeyValue.
    parentNode.appendChild(modulusElement);
    parentNode.appendChild(exponentElement);

    return parentNode;
  }

  @Override
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {

    if (children == null) {
      return;
    }

    BigInteger modulus = null;
    BigInteger exponent = null;

    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      // Whitespace text and comments between the children are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Children in other namespaces, or with other local names, are ignored rather than rejected.
      if ("http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())) {
        // If Modulus appears more than once, the last occurrence wins. The same holds for
        // Exponent.
        if (node.getLocalName().equals("Modulus")) {
          // Signum 1 reads the bytes as unsigned. A single byte 0x80 gives 128, not -128, so a
          // modulus whose top bit is set stays positive.
          modulus = new BigInteger(1, this.getBytesFromElement((Element) node));
        } else if (node.getLocalName().equals("Exponent")) {
          exponent = new BigInteger(1, this.getBytesFromElement((Element) node));
        }
      }
    }
    // A missing Modulus or Exponent fails here, before any key is built.
    if (modulus == null || exponent == null) {
      throw new MarshalException("The content of element 'RSAKeyValue' is not complete.");
    }
    // generate key now
    RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

    try {
      // Both a missing RSA KeyFactory and a rejected spec end up as the same MarshalException.
      this.publicKey_ = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    } catch (NoSuchAlgorithmException nsax) {
      throw new MarshalException("Failed to create RSA key.");
    } catch (InvalidKeySpecException ikse) {
      throw new MarshalException("Failed to create RSA key.");
    }
  }
}

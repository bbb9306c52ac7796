package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a DSAKeyValue as defined in the W3C Recommendation XML-Signature Syntax and Processing. In
 * contrast to RSAKeyValue, only one type of DSA key values are supported: the public key value is represented by the Y
 * value. All other parameter values (p,q and g) are optional.
 */
public class DSAKeyValueImpl extends KeyValueType {

  /**
   * Creates a DSAKeyValue from a <code>DSAPublicKey</code>.
   * 
   * @param dsaPublicKey
   *          the <code>DSAPublicKey</code>.
   */
  public DSAKeyValueImpl(DSAPublicKey dsaPublicKey) {
    super(dsaPublicKey);
  }

  /**
   * Creates a new DSAKeyValue from a KeyValue element of an existing XML Signature structure.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          DSAKeyValue XML element.
   * 
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>.
   * @throws MarshalException
   *           if unmarshalling fails or the element does not yield a public key.
   */
  public DSAKeyValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);

    // Java requires the super call to come first, so the null check on context can only follow
    // parsing of the element.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);

    // The key stays null when unmarshalling produced no key, so an incomplete element is rejected
    // here rather than leaving an object without a key.
    if (publicKey_ == null) {
      throw new MarshalException("The content of element '" + element + "' is not complete.");
    }
  }

  /**
   * Get the localName. This implementation returns "DSAKeyValue".
   * 
   * @return the localName.
   */
  public String getLocalName() {
    return "DSAKeyValue";
  }

  /**
   * Marshals this <code>KeyValue</code> to the specified parent node, using the specified <code>DOMCryptoContext</code>
   * , and returns the root node of the marshaled <code>XMLStructure</code>.
   * 
   * @param context
   *          The marshal context.
   * @param parent
   *          The parent node.
   * @param refChild
   *          The child node that shall follow the KeyValue node. May be <code>null</code>.
   * @return The marshaled node.
   * @throws MarshalException
   *           If the marshaling fails.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node refChild) throws MarshalException {
    // The P, Q, G and Y children are appended to the node returned by the superclass, in the order
    // the XML Signature schema requires: (P, Q)?, G?, Y.
    Node result = super.marshal(context, parent, refChild);

    Document document = DOMUtils.getOwnerDocument(parent);

    // The prefix bound to the XML Signature namespace is used; otherwise it falls back to the
    // context's default prefix.
    String defaultNSPrefix =
        context.getNamespacePrefix(XMLSignature.XMLNS, context.getDefaultNamespacePrefix());


    // now write the public key
    DSAPublicKey dpk = (DSAPublicKey) publicKey_;

    //
    // write the parameters p, q and g if present
    //
    DSAParams params = dpk.getParams();

    // Without parameters, only Y is written.
    if (params != null) {

      BigInteger p = params.getP();
      BigInteger q = params.getQ();
      // The schema allows P and Q only as a pair, so neither is written unless both are present.
      if (p != null && q != null) {
        Element pElement =
            document.createElementNS(XMLSignature.XMLNS, getQualifiedName(defaultNSPrefix, "P"));
        Element qElement =
            document.createElementNS(XMLSignature.XMLNS, getQualifiedName(defaultNSPrefix, "Q"));
        addBytesToElement(pElement, DOMUtils.bigInteger2byteArray(p), context);
        addBytesToElement(qElement, DOMUtils.bigInteger2byteArray(q), context);

        result.appendChild(pElement);
        result.appendChild(qElement);
      }

      BigInteger g = params.getG();
      if (g != null) {
        Element gElement =
            document.createElementNS(XMLSignature.XMLNS, getQualifiedName(defaultNSPrefix, "G"));

        addBytesToElement(gElement, DOMUtils.bigInteger2byteArray(g), context);
        result.appendChild(gElement);
      }
    }

    BigInteger y = dpk.getY();
    Element yElement =
        document.createElementNS(XMLSignature.XMLNS, getQualifiedName(defaultNSPrefix, "Y"));

    addBytesToElement(yElement, DOMUtils.bigInteger2byteArray(y), context);
    result.appendChild(yElement);

    return result;
  }

  /**
   * Unmarshals the content of the indicated DSAKeyValue element.
   * 
   * @param elements
   *          the child elements of the DSAKeyValue element.
   * @param context
   *          the unmarshalling context.
   * 
   * @throws MarshalException
   *           if the DSA key cannot be created from the values.
   */
  protected void unmarshalStructures(NodeList elements, DOMCryptoContext context) throws MarshalException {
    if (elements == null) {
      return;
    }

    BigInteger p = null;
    BigInteger q = null;
    BigInteger g = null;
    BigInteger y = null;

    // Only element children in the XML Signature namespace count. A repeated P, Q, G or Y
    // overwrites the earlier value, and other children are skipped.
    for (int i = 0; i < elements.getLength(); i++) {

      Node childNode = elements.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE
          && XMLSignature.XMLNS.equals(childNode.getNamespaceURI())) {

        if (childNode.getLocalName().equals("P")) {
          // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0xFF yields
          // 255 rather than -1.
          p = new BigInteger(1, getBytesFromElement((Element) childNode));
        } else if (childNode.getLocalName().equals("Q")) {
          q = new BigInteger(1, getBytesFromElement((Element) childNode));
        } else if (childNode.getLocalName().equals("G")) {
          g = new BigInteger(1, getBytesFromElement((Element) childNode));
        } else if (childNode.getLocalName().equals("Y")) {
          y = new BigInteger(1, getBytesFromElement((Element) childNode));
        }
      }
    }

    // Any value missing from the element is passed as null, and the key factory decides whether
    // the spec is usable.
    DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(y, p, q, g);

    try {
      KeyFactory keyFactory = KeyFactory.getInstance("DSA");
      publicKey_ = (DSAPublicKey) keyFactory.generatePublic(publicKeySpec);

    } catch (NoSuchAlgorithmException exc) {
      throw new MarshalException("Failed to create DSA key.");
    } catch (InvalidKeySpecException exc) {
      throw new MarshalException("Failed to create DSA key.");
    }

  }
}

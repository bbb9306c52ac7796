/*
 * Holds one key value element, which carries the public key of a KeyInfo KeyValue. The holder is
 * built in one of two ways: from a PublicKey by testing its type, or by unmarshalling the element,
 * where putChildStructure keeps the parsed KeyValueType child. getChildStructures gives back that
 * single holder for marshalling, and getPublicKey forwards to it.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.dh.ESDHPublicKey;
import iaik.security.ec.common.ECPublicKey;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/** Class KeyValueImpl. */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

  /** DSA, RSA, EC, ESDH key value holder. */
  protected KeyValueType keyValue_;

  /**
   * Construct a KeyValueImpl from a DOM element.
   *
   * @param context The dom crypto context
   * @param node The keyvalue element.
   * @throws MarshalException Failed to parse keyvalue.
   */
  public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    this.unmarshal(context);
    // After unmarshalling, keyValue_ is still null when no child element became a KeyValueType,
    // for example for an unrecognised key element.
    if (this.keyValue_ == null) {
      throw new MarshalException(
          "The content of element '"
              + node
              + "' is not complete "
              + "or key type is not supported.");
    }
  }

  /**
   * Construct a KeyValueImpl from a public key.
   *
   * @param publicKey the public key.
   * @throws KeyException The provided key type is not supported.
   */
  public KeyValueImpl(PublicKey publicKey) throws KeyException {
    super();

    if (publicKey == null) {
      throw new NullPointerException("Argument 'publicKey' must not be null");
    }

    // The checks run in this order, and the first type that matches decides the holder.
    if (publicKey instanceof DSAPublicKey) {
      this.keyValue_ = new DSAKeyValueImpl((DSAPublicKey) publicKey);
    } else if (publicKey instanceof RSAPublicKey) {
      this.keyValue_ = new RSAKeyValueImpl((RSAPublicKey) publicKey);
    } else if (publicKey instanceof ESDHPublicKey) {
      // ESDH keys are cast to the standard DHPublicKey interface and stored as a DH key value from
      // the encryption package.
      this.keyValue_ = new DHKeyValueImpl((DHPublicKey) publicKey);
    } else if (publicKey instanceof ECPublicKey) {
      this.keyValue_ = new EccelerateDSAKeyValueImpl(publicKey);
    } else {
      // Any other key type is rejected, and the message names the key's runtime class.
      throw new KeyException("Key type '" + publicKey.getClass().getName() + "' is not supported.");
    }
  }

  @Override
  public String getLocalName() {
    return "KeyValue"; // $NON-NLS-1$
  }

  @Override
  public PublicKey getPublicKey() throws KeyException {
    // Both constructors guarantee a non-null keyValue_, so this needs no null check.
    return keyValue_.getPublicKey();
  }

  @Override
  protected List getChildStructures() {
    List children = new ArrayList();
    // The list always holds exactly this one holder.
    children.add(keyValue_);
    return children;
  }

  @Override
  protected void putChildStructure(DOMStructure childAdopted) throws MarshalException {
    super.putChildStructure(childAdopted);
    // Other children are still passed to super but are not kept here. If a second KeyValueType
    // child appears, it replaces the first.
    if (childAdopted instanceof KeyValueType) {
      keyValue_ = (KeyValueType) childAdopted;
    }
  }
}

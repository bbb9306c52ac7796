/*
 * Holds the public key shared by all key value subclasses. The key-based constructor sets it at
 * once. The node-based one leaves it null until the subclass unmarshals, so getPublicKey can
 * return null on an element that is incomplete.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base class of the key value types (RSA, DSA, EC and DH key values) held by a
 * <code>KeyValue</code>. Subclasses in another namespace override getNamespace.
 */
public abstract class KeyValueType extends XmldsigDOMStructure {

  /**
   * The public key; set by the constructor or when the element is unmarshaled.
   */
  protected PublicKey publicKey_;

  /**
   * Creates a key value for the given public key.
   */
  protected KeyValueType(PublicKey publicKey) {
    super();
    publicKey_ = publicKey;
  }

  /**
   * Creates a key value from its DOM element; the subclass unmarshals it.
   */
  protected KeyValueType(Node node) throws MarshalException {
    super(node);
  }

  /**
   * Returns the public key of this key value.
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }
}

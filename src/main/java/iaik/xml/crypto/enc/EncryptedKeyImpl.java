/*
 * Represents an XML Encryption EncryptedKey element, which carries a key encrypted under another
 * key. It is either unmarshaled from a DOM node or built from a key to be encrypted plus optional
 * ReferenceList, CarriedKeyName and Recipient. Marshalling and unmarshalling extend the superclass
 * hooks with these extra children and the attribute. decryptKey and encrypt choose between key
 * wrapping and plain symmetric encryption of the raw key bytes, based on the encryption algorithm
 * URI.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

  /**
   * Kept null when no references were given, so no empty ReferenceList element is marshaled.
   */
  protected ReferenceListImpl referenceList_;
  
  protected CarriedKeyNameImpl carriedKeyName_;
  
  protected String recipient_;

  /**
   * Algorithm name for the recovered key, taken from the caller on each decryptKey call.
   */
  protected String keyAlgorithm_;

  /**
   * Unmarshals from the node; the element is rejected if it has no CipherData child.
   */
  public EncryptedKeyImpl(DOMCryptoContext context, Node node)
    throws MarshalException {
    
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }

  /**
   * An empty reference list is treated like null, so getReferenceList returns the shared empty
   * list in both cases.
   */
  public EncryptedKeyImpl(ToBeEncryptedKey tbe, EncryptionMethodImpl encryptionMethod,
      KeyInfoImpl keyInfo, EncryptionProperties encryptionProperties,
      List referenceList, String id, String carriedName, String recipient,
      CipherReferenceImpl cipherReference) {
  
    super(tbe, encryptionMethod, keyInfo, encryptionProperties, id, cipherReference);
    if (referenceList != null && !referenceList.isEmpty()) {
      referenceList_ = new ReferenceListImpl(referenceList);
    }
    if (carriedName != null) {
      carriedKeyName_ = new CarriedKeyNameImpl(carriedName);
    }
    recipient_ = recipient;
  }
  
  public String getLocalName() {
    
    return "EncryptedKey";
  }
  
  public List getReferenceList() {
    
    return (referenceList_ != null) ? referenceList_.getReferences() :
      Collections.EMPTY_LIST;
  }
  
  public String getCarriedKeyName() {
    
    return (carriedKeyName_ != null) ? carriedKeyName_.getName() : null;
  }

  public String getRecipient() {
    
    return recipient_;
  }

  /**
   * Appended after the superclass children, with ReferenceList before CarriedKeyName, which sets
   * the order they are marshaled in.
   */
  protected List getChildStructures() {
  
    List list = super.getChildStructures();
    if (referenceList_ != null) {
      list.add(referenceList_);
    }
    if (carriedKeyName_ != null) {
      list.add(carriedKeyName_);
    }
    return list;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element node)
    throws MarshalException {
    
    super.marshalAttributes(context, node);
    Document document = DOMUtils.getOwnerDocument(node);
    
    if (recipient_ != null) {
      // The empty namespace URI makes Recipient an unqualified attribute, matching the
      // null-namespace lookup in unmarshalAttributes.
      Attr attr = document.createAttributeNS("", "Recipient");
      attr.setValue(recipient_);
      node.setAttributeNodeNS(attr);
    }
  }

  /**
   * The superclass sees every child first; the two EncryptedKey-specific children are then
   * remembered here as well.
   */
  protected void putChildStructure(DOMStructure structure)
    throws MarshalException {

    super.putChildStructure(structure);
    if (structure instanceof ReferenceListImpl) {
      referenceList_ = (ReferenceListImpl) structure;
      return;
    } else if (structure instanceof CarriedKeyNameImpl) {
      carriedKeyName_ = (CarriedKeyNameImpl) structure;
      return;
    } 
  }

  protected void unmarshalAttributes(NamedNodeMap attributes,
    DOMCryptoContext context) throws MarshalException {

    super.unmarshalAttributes(attributes, context);
    Attr attr = (Attr) attributes.getNamedItemNS(null,
      "Recipient");
    if (attr != null) {
      recipient_ = attr.getValue();
    }
  }

  public Key decryptKey(XMLDecryptContext decryptContext,
      AlgorithmMethod algorithm) throws XMLEncryptionException {
    
    // The unwrapped or decrypted bytes carry no algorithm, so the caller's algorithm names the
    // resulting key.
    keyAlgorithm_ = algorithm.getAlgorithm();
    
    Key key = selectKey(decryptContext, false);
    
    InputStream cipherText = cipherData_.getCipherData(decryptContext);
    
    SecretKeySpec keySpec = null;
    Key resultKey = null;
    
    // asymetric or symmetric key wrapping is used
    if ((encryptionMethod_.getAlgorithm().indexOf("kw-") != -1) ||
        (encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1)) {
      
      //  read encrypted key
      int n;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      
      try {
        while ((n = cipherText.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
        out.flush();
      } catch (IOException ex) {
        throw new XMLEncryptionException("Failed to decrypt. " +
            ex.getMessage(), ex);
      }
      
      resultKey = encryptionMethod_.unwrapKey(key, out.toByteArray(), keyAlgorithm_,
          Cipher.SECRET_KEY);
    } else {
      // use default symetric algorithm decryption
      InputStream in = encryptionMethod_.decrypt(key, cipherText);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        int n;
        byte[] buffer = new byte[1024];
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
        out.flush();
      } catch (IOException ex) {
        throw new XMLEncryptionException("Failed to decrypt. " +
            ex.getMessage(), ex);
      }
      
      keySpec = new SecretKeySpec(out.toByteArray(), keyAlgorithm_);
      resultKey = keySpec;
    }
    
    return resultKey;
    
  }

  public void encrypt(XMLEncryptContext encryptContext)
  throws XMLEncryptionException, MarshalException {

    if (!(encryptContext instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is " +
          "supported only.");
    }
    DOMEncryptContext context = (DOMEncryptContext) encryptContext;

    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled " +
      "EncryptedKey.");
    } else if (!(tbe_ instanceof ToBeEncryptedKey)) {
      
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type " +
          "'" + tbe_ + "' is not supported by EncryptedKey.");
    }
    // true selects the key-encryption key for encrypting; the key to protect comes from the
    // to-be-encrypted object.
    Key key = selectKey(encryptContext, true);
    
    Key aKey = ((ToBeEncryptedKey)tbe_).getKey();
    
    byte[] cipherText = null;
    
    // asymetric or symmetric key wrapping is used
    if ((encryptionMethod_.getAlgorithm().indexOf("kw-") != -1) ||
        (encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1)) {
      
      // Mirrors decryptKey: wrapping for "kw-" or "rsa-" identifiers, otherwise the key's encoded
      // bytes are run through ordinary encryption.
      cipherText = encryptionMethod_.wrapKey(key, aKey);
      
    } else {
      // use default symetric algorithm encryption
      InputStream in = new ByteArrayInputStream(aKey.getEncoded());
      in = encryptionMethod_.encrypt(key, in);
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        int n;
        byte[] buffer = new byte[256];
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
        out.flush();
      } catch (IOException ex) {
        throw new XMLEncryptionException("Failed to encrypt. " +
            ex.getMessage(), ex);
      }
      cipherText = out.toByteArray();
    }
    cipherData_.setCipherText(cipherText);
    
    // Without a parent in the context, only the cipher text is stored and nothing is added to the
    // DOM.
    if (context.getParent() != null) {
      marshal(context, context.getParent(), context.getNextSibling());
    }
  }

}

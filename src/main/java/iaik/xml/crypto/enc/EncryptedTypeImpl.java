package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
 * The Implementation for element type "EncryptedType" of the XML Encryption schema.
 * <p>
 * EncryptedType is the base type, from which <code>EncryptedData</code> and <code>EncryptedKey</code>
 * are derived.
 *
 * <p>Schema Definition:</p>
 * <pre><code>
 * &lt;complexType name='EncryptedType' abstract='true'>
 *   &lt;sequence>
 *     &lt;element name='EncryptionMethod' type='xenc:EncryptionMethodType' minOccurs='0'/>
 *     &lt;element ref='ds:KeyInfo' minOccurs='0'/>
 *     &lt;element ref='xenc:CipherData'/>
 *     &lt;element ref='xenc:EncryptionProperties' minOccurs='0'/>
 *   &lt;/sequence>
 *   &lt;attribute name='Id' type='ID' use='optional'/>
 *   &lt;attribute name='Type' type='anyURI' use='optional'/>
 *   &lt;attribute name='MimeType' type='string' use='optional'/>
 *   &lt;attribute name='Encoding' type='anyURI' use='optional'/>
 * &lt;/complexType>
 * </code></pre>
 */
public abstract class EncryptedTypeImpl extends XencDOMStructure implements EncryptedType {

  /**
   * The provider.
   */
  protected Provider provider_;
  
  /**
   * The encryption method.
   */
  protected EncryptionMethodImpl encryptionMethod_;
  
  /**
   * The key info.
   */
  protected KeyInfo keyInfo_;
  
  /**
   * The cipher data. 
   */
  protected CipherDataImpl cipherData_;
  
  /**
   * The encryption properties.
   */
  protected EncryptionProperties encryptionProperties_;
  
  /**
   * The id.
   */
  protected String id_;
  
  /**
   * The type.
   */
  protected String type_;
  
  /**
   * The mime type.
   */
  protected String mimeType_;
  
  /**
   * The encoding.
   */
  protected String encoding_;

  /**
   * The key selector result.
   */
  protected KeySelectorResult keySelectorResult_;
  
  /**
   * To be encrypted data.
   */
  protected ToBeEncrypted tbe_;

  /**
   * Protected default constructor.
   */
  protected EncryptedTypeImpl() {
    // Leaves every field null. The node constructor and unmarshalling are the paths that fill
    // them.
    super();
  }
 
  /**
   * Constructs a structure from the given node.
   * 
   * @param encryptedTypeElement The node.
   * 
   * @throws MarshalException If the given node does not represent
   * a valid "EncryptedData" or "EncryptedKey" element.
   */
  protected EncryptedTypeImpl(Node encryptedTypeElement) throws MarshalException {
    // The base constructor is given the node. The fields are set later through unmarshalAttributes
    // and putChildStructure, so getToBeEncrypted returns null for such an instance.
    super(encryptedTypeElement);
  }
  
  /**
   * Constructs the structure from given data.
   * 
   * @param tbe The to be encrypted data.
   * @param encryptionMethod The encryption method.
   * @param keyInfo The key info.
   * @param encryptionProperties The encryption properties.
   * @param id The id.
   * @param cipherReference The cipher reference.
   */
  protected EncryptedTypeImpl(ToBeEncrypted tbe, EncryptionMethodImpl encryptionMethod, KeyInfo keyInfo, 
      EncryptionProperties encryptionProperties, String id, CipherReferenceImpl cipherReference) {
    
    super();
    
    // The to-be-encrypted data is required because Type, MimeType and Encoding are read from it
    // below.
    if (tbe == null) {
      throw new NullPointerException("The argument 'toBeEncrypted' must not be null.");
    }
    
    tbe_ = tbe;
    
    encryptionMethod_ = encryptionMethod;
    
    keyInfo_ = keyInfo;
    
    encryptionProperties_ = encryptionProperties;
    
    id_ = id;
    
    // A given CipherReference becomes the content of CipherData. Otherwise a CipherValueImpl
    // created with no arguments is used.
    if (cipherReference != null) {
      cipherData_ = new CipherDataImpl(cipherReference);
    } else {
      cipherData_ = new CipherDataImpl(new CipherValueImpl());
    }
    
    // Type, MimeType and Encoding are copied once, here. Later changes to tbe are not reflected in
    // this structure.
    type_ = tbe_.getType();
    
    mimeType_ = tbe_.getMimeType();
    
    encoding_ = tbe_.getEncoding();
  }
  

  /**
   * See interface definition.
   */
  @Override
  public CipherData getCipherData() {
    return cipherData_.getCipherData();
  }
  
  /**
   * This convenience method returns the raw cipher text of the contained
   * <code>CipherData</code> element.
   *
   * @return a <code>InputStream</code> containing the cipher text.
   * 
   * @throws IllegalStateException If the cipher text is not available.
   * 
   * @see #decrypt(javax.xml.crypto.enc.XMLDecryptContext)
   */
  @Override
  public InputStream getCipherText() throws IllegalStateException {
    return cipherData_.getCipherText();
  }

  /**
   * The string that corresponds to "Encoding" in the structure of
   * EncryptedType is returned here.
   */
  @Override
  public String getEncoding() {
    return encoding_;
  }

  /**
   * See interface definition.
   */
  @Override
  public EncryptionMethod getEncryptionMethod() {
    return encryptionMethod_;
  }

  /**
   * See interface definition.
   */
  @Override
  public EncryptionProperties getEncryptionProperties() {
    return encryptionProperties_;
  }

  /**
   * See interface definition.
   */
  @Override
  public String getId() {
    return id_;
  }

  /**
   * See interface definition.
   */
  @Override
  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  /**
   * See interface definition.
   */
  @Override
  public String getMimeType() {
    return mimeType_;
  }

  /**
   * Returns the value of the will be encrypted value. May return <code>null</code>,
   * if the structure has been constructed by {@link #EncryptedTypeImpl(Node)}.
   * 
   * @return The value of the will be encrypted value, or <code>null</code>,
   * if the structure has been constructed by {@link #EncryptedTypeImpl(Node)}
   */
  @Override
  public ToBeEncrypted getToBeEncrypted() {
    return tbe_;
  }

  /**
   * See interface definition.
   */
  @Override
  public String getType() {
    return type_;
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @Override
  protected List getChildStructures() {
    // Optional children that are null are left out. The order EncryptionMethod, KeyInfo,
    // CipherData, EncryptionProperties follows the schema sequence and comes after the children of
    // the superclass.
    List children = super.getChildStructures();
    
    if (encryptionMethod_ != null) {
      children.add(encryptionMethod_);
    }
    if (keyInfo_ != null) {
      children.add(keyInfo_);
    }
    if (cipherData_ != null) {
      children.add(cipherData_);
    }
    if (encryptionProperties_ != null) {
      children.add(encryptionProperties_);
    }
    
    return children;
  }
  
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  @Override
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    
    Document document = DOMUtils.getOwnerDocument(element);
    
    // Only non-null values are written. The empty namespace makes the attributes unqualified, as
    // the schema declares them.
    if (type_ != null) {
      Attr typeAttr = document.createAttributeNS("", "Type");
      typeAttr.setValue(type_);
      element.setAttributeNodeNS(typeAttr);
    }
    
    if (mimeType_ != null) {
      Attr mimeTypeAttr = document.createAttributeNS("", "MimeType");
      mimeTypeAttr.setValue(mimeType_);
      element.setAttributeNodeNS(mimeTypeAttr);
    }
    
    if (encoding_ != null) {
      Attr encodingAttr = document.createAttributeNS("", "Encoding");
      encodingAttr.setValue(encoding_);
      element.setAttributeNodeNS(encodingAttr);
    }
  }
  
  /**
   * Marshals the id attribute. 
   *
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  @Override
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element ownerElement) {
    // The result of the superclass is not used. The Id attribute is built and returned here but
    // not attached to ownerElement. With no id, null is returned.
    super.marshalIDAttribute(context, ownerElement);
    
    if (id_ != null) {
      Document document = ownerElement.getOwnerDocument();
      Attr idAttr = document.createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  @Override
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    
    // The checks are independent, so a child matching several types sets each matching field. If
    // an element repeats, the last one wins.
    if (child instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl)child;
    }
    if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo)child;
    }
    if (child instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl)child;
    }
    if (child instanceof EncryptionProperties) {
      encryptionProperties_ = (EncryptionProperties)child;
    }
  }
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);

    id_ = unmarshalIDAttribute(attributes, context, "Id");
    
    // A null namespace matches unqualified attributes only. When an attribute is absent, the field
    // keeps its current value.
    Attr typeAttr = (Attr)attributes.getNamedItemNS(null, "Type");
    if (typeAttr != null) {
      type_ = typeAttr.getValue();
    }
    
    Attr mimeTypeAttr = (Attr)attributes.getNamedItemNS(null, "MimeType");
    if (mimeTypeAttr != null) {
      mimeType_ = mimeTypeAttr.getValue();
    }
    
    Attr encodingAttr = (Attr)attributes.getNamedItemNS(null, "Encoding");
    if (encodingAttr != null) {
      encoding_ = encodingAttr.getValue();
    }
  }  
  
  /**
   * See interface definition.
   */
  @Override
  public InputStream decrypt(XMLDecryptContext decryptContext) throws XMLEncryptionException {
    
    // The key is selected before the cipher data is read, so a missing KeySelector or key fails
    // without touching the cipher data. encryptionMethod_ must be set, because it is dereferenced
    // without a check.
    Key key = selectKey(decryptContext, false);
    InputStream cipherData = cipherData_.getCipherData(decryptContext);
    
    return encryptionMethod_.decrypt(key, cipherData);
  }
  
  /**
   * Selects the key by help of the key selector of the context.
   * 
   * @param context The XMLCryptoContext. This has to contain an instance of 
   * <code>KeySelector</code>.
   * @param isDecrypting If <code>true</code>, the key selector is asked with purpose
   * <code>ENCRYPT</code>, else with purpose <code>DECRYPT</code>.
   * 
   * @throws XMLEncryptionException If no key could be selected.
   */
  protected Key selectKey(XMLCryptoContext context, boolean isDecrypting) throws XMLEncryptionException {
      KeySelector keySelector = context.getKeySelector();
      if (keySelector == null) {
          throw new XMLEncryptionException("Failed to select key. "
                  + "No KeySelector provided in XMLCryptoContext.");
      }
      try {
          // The result is stored on the instance and replaced on every call.
          keySelectorResult_ = 
              keySelector.select(keyInfo_, 
                                 isDecrypting ? KeySelector.Purpose.ENCRYPT : KeySelector.Purpose.DECRYPT, 
                                 encryptionMethod_, 
                                 context);
      } catch (KeySelectorException e) {
          throw new XMLEncryptionException("Failed to select key. " + e.getMessage(), e);
      }
      
      // A null result and a result with a null key are both reported as XMLEncryptionException, so
      // callers only ever get a non-null key back.
      if (keySelectorResult_ == null) {
          throw new XMLEncryptionException("Failed to select key. "
                  + "KeySelector returned 'null'.");
      }
      
      Key key = keySelectorResult_.getKey();
      if (key == null) {
          throw new XMLEncryptionException("Failed to select key. "
                  + "KeySelector returned no valid key.");
      }
      return key;
  }
  
}

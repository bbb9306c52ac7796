package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.KeyReference;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Element;

/**
 * Factory class for XML Encryption structures.
 */
public class XMLEncryptionFactory extends javax.xml.crypto.enc.XMLEncryptionFactory
{

  /**
   * Creates an <code>EncryptedData</code> by using the specified parameters.
   * @param encrypted the <code>ToBeEncrypted</code> to be encrypted
   * @param method the algorithm used for encryption.
   * @param keyInfo the <code>KeyInfo</code> that information about the 
   * key used to encrypt the data.
   * @param encProperties additional information concerning encryption.
   * @param id the <code>ID(Id)</code> attribute of the element. 
   * Can be <code>null</code>.
   * @return an <code>EncryptedData</code>.
   * @exception IllegalArgumentException if provided properties do not match
   * the corresponding properties.
   * @see EncryptedType
   * @see EncryptionMethod
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfo
   * @see EncryptionProperties
   */
  public EncryptedData newEncryptedData(ToBeEncrypted encrypted, EncryptionMethod method,
      KeyInfo keyInfo, EncryptionProperties encProperties, String id) throws IllegalArgumentException
  {
      // Only this package's EncryptionMethodImpl is accepted; any other EncryptionMethod fails the
      // cast with ClassCastException. This overload always passes a null cipherRef.
      return new EncryptedDataImpl(encrypted, (EncryptionMethodImpl)method,
          keyInfo, encProperties, id, null);
  }

  /**
   * Creates an <code>EncryptedData</code> by using the specified parameters.
   * @param encrypted the <code>ToBeEncrypted</code> to be encrypted
   * @param method the algorithm used for encryption.
   * @param keyInfo the <code>KeyInfo</code> that information about the 
   * key used to encrypt the data.
   * @param encProperties additional information concerning encryption.
   * @param id the <code>ID(Id)</code> attribute of the element. 
   * Can be <code>null</code>.
   * @param cipherRef the reference to hold another XML data.
   * @return an <code>EncryptedData</code>.
   * @exception IllegalArgumentException if provided properties do not match
   * the corresponding properties.
   * @see EncryptedType
   * @see EncryptionMethod
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfo
   * @see EncryptionProperties
   * @see CipherReference
   */
  public EncryptedData newEncryptedData(ToBeEncrypted encrypted, EncryptionMethod method, 
      KeyInfo keyInfo, 
      EncryptionProperties encProperties, String id, CipherReference cipherRef)
  throws IllegalArgumentException
  {
      // This overload requires a cipherRef. Use the one without it to build EncryptedData with no
      // CipherReference.
      if(cipherRef == null)
          throw new NullPointerException("Argument 'cipherRef' must not be null.");
      
      // Both method and cipherRef must be this package's implementations, or the cast throws
      // ClassCastException.
      return new EncryptedDataImpl(encrypted, (EncryptionMethodImpl)method, 
	  keyInfo, encProperties, id, (CipherReferenceImpl)cipherRef);
  }

  /**
   * Creates an <code>EncryptedKey</code> by using the specified parameters.
   * @param encrypted the <code>ToBeEncrypted</code> to be encrypted
   * @param method the algorithm used for encryption.
   * @param info the <code>KeyInfo</code> that information about the 
   * key used to encrypt the data.
   * @param properties additional information concerning encryption.
   * @param referenceList a list of <code>Reference</code> to the data
   * encrypted with this key. Can be <code>null</code>.
   * @param carriedKeyName an arbitrary string used to refer to a particular
   * <code>EncryptedKey</code>. Can be <code>null</code>.
   * @param id the <code>ID(Id)</code> attribute of the element. 
   * Can be <code>null</code>.
   * @param recipient the intended recipient of the this EncryptedKey
   * @return an <code>EncryptedKey</code>.
   * @see EncryptedType
   * @see EncryptionMethod
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfo
   * @see EncryptionProperties
   */
  public EncryptedKey newEncryptedKey(ToBeEncryptedKey encrypted, EncryptionMethod method,
      KeyInfo info, EncryptionProperties properties,
      List referenceList, String carriedKeyName, String recipient, String id)
  {
      // info must be a KeyInfoImpl and method an EncryptionMethodImpl, or the cast throws
      // ClassCastException. A null info passes the cast unchanged. The trailing null means no
      // CipherReference.
      return new EncryptedKeyImpl( encrypted, 
          (EncryptionMethodImpl)method, 
          (KeyInfoImpl)info, 
          properties,
          referenceList,
          id,
          carriedKeyName,
          recipient,
	  null);
  }  

  /**
   * Creates an <code>EncryptedKey</code> by using the specified parameters.
   * @param encrypted the <code>ToBeEncrypted</code> to be encrypted
   * @param method the algorithm used for encryption.
   * @param info the <code>KeyInfo</code> that information about the 
   * key used to encrypt the data.
   * @param properties additional information concerning encryption.
   * @param referenceList a list of <code>Reference</code> to the data
   * encrypted with this key. Can be <code>null</code>.
   * @param carriedKeyName an arbitrary string used to refer to a particular
   * <code>EncryptedKey</code>. Can be <code>null</code>.
   * @param id the <code>ID(Id)</code> attribute of the element. 
   * Can be <code>null</code>.
   * @param recipient the intended recipient of the this EncryptedKey
   * @param cipherRef the reference to hold another XML data.
   * @return an <code>EncryptedKey</code>.
   * @exception NullPointerException if <code>cipherRef</code> is <code>null</code>.
   * @see EncryptedType
   * @see EncryptionMethod
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfo
   * @see EncryptionProperties
   */
  public EncryptedKey newEncryptedKey(ToBeEncryptedKey encrypted, EncryptionMethod method, 
      KeyInfo info, EncryptionProperties properties, 
      List referenceList, String carriedKeyName, String recipient, String id, 
      CipherReference cipherRef)
  {
      // This overload requires a cipherRef. The other one builds an EncryptedKey without it.
      if(cipherRef == null)
          throw new NullPointerException("Argument 'cipherRef' must not be null.");
      
      // The same casts apply as in the other overload, and cipherRef must also be a
      // CipherReferenceImpl.
      return new EncryptedKeyImpl( encrypted, 
          (EncryptionMethodImpl)method, 
          (KeyInfoImpl)info, 
          properties,
          referenceList,
          id,
          carriedKeyName,
          recipient,
	  (CipherReferenceImpl)cipherRef);  
  }

  /**
   * Creates an <code>EncryptionMethod</code> by using the specified parameters.
   * @param algorithm the URI identifying the encryption algorithm.
   * @param keySize the key size in bits.
   * @param spec the algorithm-specific encryption <code>EncryptionMethodParameterSpec</code>.
   * Can be <code>null</code>.
   * @return an <code>EncryptionMethod</code>.
   * @exception NoSuchAlgorithmException if the algorithm required by this
   * method is not available.
   * @exception InvalidAlgorithmParameterException if provided parameters do not match
   * those required by the encryption algorithm
   */
  public EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize, 
      EncryptionMethodParameterSpec spec)
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
      // Algorithm support and parameter checks are done by EncryptionMethodImpl, which raises the
      // declared exceptions.
      return new EncryptionMethodImpl(algorithm, keySize, spec);
  }
  
  /**
   * Creates an <code>AgreementMethod</code> by using the specified parameters.
   * @param algorithm the URI identifying the agreement algorithm.
   * @param kaNonce the nonce randomly generated by KA initiator.
   * @param originatorKeyInfo the <code>XMLStructure</code> that contains information about the 
   * originator's static key pair.
   * @param recipientKeyInfo the <code>XMLStructure</code> that contains information about the 
   * recipient's static key pair.
   * @return an <code>AgreementMethod</code>.
   * @exception NoSuchAlgorithmException if the algorithm required by this
   * factory is not available.
   * @exception InvalidAlgorithmParameterException if provided parameters do not match
   * those required by the agreement algorithm
   */  
  public AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce, 
      XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo, 
      AgreementMethodParameterSpec spec)
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
      // Both key infos must be KeyInfoImpl instances, or the cast throws ClassCastException. Null
      // values pass the cast unchanged.
      return new AgreementMethodImpl(algorithm, kaNonce, 
	  (KeyInfoImpl)originatorKeyInfo, (KeyInfoImpl)recipientKeyInfo, spec);
  }  
  
    /**
     * Creates a <code>CanonicalizationMethod</code> by using the specified algorithm
     * and parameter specification.
     *
     * @param algorithm the URI identifying the c14n algorithm.
     * @param params the C14N parameters.
     * @return canonicalization method of the specified algorithm URI and parameters (if any).
     * @exception NoSuchAlgorithmException if the specified c14n algorithm URI is not supported.
     * @exception InvalidAlgorithmParameterException if the parameters are not valid.
     */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
      // The canonicalization method is shared with the signature package, so it is not specific to
      // xmlenc.
      return new CanonicalizationMethodImpl(algorithm, params);
  }

  /**
   * Creates a <code>CipherReference</code> by using the specified parameters.
   * @param uri the URI of this element.
   * @param transforms the list of xenc:Transform elements.
   * @return a <code>CipherReference</code>.
   */
  public CipherReference newCipherReference(String uri, List transforms)
  {
      // The URI and transforms are passed on unchanged. Any validation is done by
      // CipherReferenceImpl.
      return new CipherReferenceImpl(uri, transforms);
  }
  
  /**
   * Creates a <code>DataReference</code> by using the specified parameters.
   * @param uri the URI of this element.
   * @param transforms the list of xenc:Transform elements.
   * @return a <code>DataReference</code>.
   */
  public DataReference newDataReference(String uri, List transforms)
  {
      // A DataReference built here never has an Id.
      return new DataReferenceImpl(uri, null, transforms);
  }
  
  /**
   * Creates a <code>KeyReference</code> by using the specified parameters.
   * @param uri the URI of this element. Cannot be <code>null</code>.
   * @param transforms the list of xenc:Transform elements.
   * @return a <code>KeyReference</code>.
   * @exception NullPointerException if <code>uri</code> is <code>null</code>
   */
  public KeyReference newKeyReference(String uri, List transforms)
  {
      // A KeyReference built here never has an Id. A null uri throws NullPointerException from
      // ReferenceTypeImpl.
      return new KeyReferenceImpl(uri, null, transforms);
  }
  
  /**
   * Creates an <code>EncryptionProperties</code> by using the specified parameters.
   * @param encProperties the list of <code>EncryptionProperty</code>s
   * that contain additional information concerning the generation of the 
   * <code>EncryptedType</code>.
   * @param id the <code>ID(Id)</code> attribute of the element. Can be <code>null</code>.
   * @return an <code>EncryptionProperties</code>.
   */
  public EncryptionProperties newEncryptionProperties(List encProperties, String id)
  {
      // The list is passed on unchanged. Its checks are done by EncryptionPropertiesImpl.
      return new EncryptionPropertiesImpl(encProperties, id);
  }

  /**
   * Creates an <code>EncryptionProperty</code> by using the specified parameters.
   * @param content the content of the element.
   * @param target the identifier of the EncryptedType which is
   * described by this element. Can be <code>null</code>.
   * @param id the ID(Id) for element identification and dereferencing. Can be <code>null</code>.
   * @param attributes the additional attributes from XML namespace. 
   * Can be <code>null</code>.
   * @return an <code>EncryptionProperty</code>.
   * @exception IllegalArgumentException if an attribute in <code>attributes</code>
   * is not from the XML namespace.
   */
  public EncryptionProperty newEncryptionProperty(List content, 
      String target, String id, Map /*<String,Attr>*/ attributes)
  {
      // A null or empty content list, or an attribute outside the XML namespace, makes the
      // constructor throw.
      return new EncryptionPropertyImpl(content, target, id, attributes);
  }

  /**
   * Unmarshals an <code>EncryptedType</code> instance of type specified
   * with the context element.
   * @param context the unmarshalling context.
   * @return <code>EncryptedData</code> or <code>EncryptedKey</code>
   */
  public EncryptedType unmarshalEncryptedType(XMLDecryptContext context) throws MarshalException
  {
      // Only DOM-based contexts can be unmarshalled. Any other context fails before the element is
      // touched.
      if (!(context instanceof DOMDecryptContext))
      {
	  throw new MarshalException("The DOM XML representation mechanism is supported only.");
      }
      else
      {
	  javax.xml.crypto.enc.dom.DOMDecryptContext domDecryptContext = (javax.xml.crypto.enc.dom.DOMDecryptContext)context;
	  // Despite its name, this element may be either an EncryptedData or an EncryptedKey.
	  Element element = domDecryptContext.getEncryptedData();
	  EncryptedType encryptedType;
	  try
	  {
	      // getInstance picks the structure class from the element. Any result that is not an
	      // EncryptedTypeImpl fails the cast.
	      encryptedType = (EncryptedTypeImpl)DOMStructure.getInstance(element, (DOMDecryptContext)context);
	  }
	  catch(ClassCastException ex)
	  {
	      // The cast failure is reported as MarshalException, so callers see only the declared
	      // checked exception.
	      throw new MarshalException("The element specified in context is not a valid EncryptedData or EncryptedKey element");
	  }
	  
	  return encryptedType;
      }
  }


  /**
   * Returns whether the specified feature or property is supported.
   * No feature is supported by this factory.
   * @param feature the feature name.
   * @return false
   */    
  public boolean isFeatureSupported(String feature)
  {
      // This returns false for every feature name, including null.
      return false;
  }
}

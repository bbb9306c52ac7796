/*
 * Represents an XML Encryption EncryptionMethod element and turns its algorithm URI into a
 * javax.crypto Cipher. It is built either from an algorithm, an optional key size and a parameter
 * spec, or by unmarshalling a DOM node. The Cipher is resolved in the constructor, or, when late
 * algorithm instantiation is on, on first use. wrapKey, unwrapKey, decrypt and both encrypt
 * methods load cipher_ if it is still null, then re-initialise that one shared instance with spec_
 * in the mode they need. A stream returned by an earlier call keeps using the same cipher_, so
 * finish with it before making another call on this object.
 */
package iaik.xml.crypto.enc;

import iaik.utils.CipherInputStream;
import iaik.utils.CipherOutputStream;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.utils.Nodes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Implementation of element type "EncryptionMethod" of the XML Encryption schema.
 *
 * <p>Schema Definition:</p>
 * <pre><code>
 * &lt;element name='EncryptionMethod' type='xenc:EncryptionMethodType'/>
 *   &lt;complexType name='EncryptionMethodType' mixed='true'>
 *     &lt;sequence>
 *       &lt;element name='KeySize' minOccurs='0' type='xenc:KeySizeType'/>
 *       &lt;element name='OAEPparams' minOccurs='0' type='base64Binary'/>
 *       &lt;any namespace='##other' minOccurs='0' maxOccurs='unbounded'/>
 *     &lt;/sequence>
 *     &lt;attribute name='Algorithm' type='anyURI' use='required'/>
 *   &lt;/complexType>
 * </code></pre>
 */
public class EncryptionMethodImpl extends AlgorithmMethodImpl implements EncryptionMethod {
  
  /**
   * The Cipher.
   */
  protected Cipher cipher_; 
  
  /**
   * The key size.
   */
  protected KeySizeImpl keySize_;
  
  
  
  /**
   * Creates a new EncryptionMethod with the specified properties.
   *
   * @param algorithm The algorithm.
   * @param keySize The key size. Needed if the algorithm may
   * encrypt with different key sizes. May be <code>null</code>.
   * @param encryptionMethodParameterSpec The initialisation parameters of the 
   * algorithm. May be <code>null</code>.
   * @throws InvalidAlgorithmParameterException If the specified algorithm 
   * parameters are inappropriate for this method.
   * @throws NoSuchAlgorithmException If the algorithm is not supported.
   */
  public EncryptionMethodImpl(String algorithm, Integer keySize, EncryptionMethodParameterSpec encryptionMethodParameterSpec) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    
    super(algorithm, encryptionMethodParameterSpec);
    
    // The key size is stored only when one is given; otherwise getKeySize returns null.
    if (keySize != null) {
      keySize_ = new KeySizeImpl(keySize.intValue());
    }
    
    // With late instantiation off, the cipher is resolved here with a null purpose, so an
    // unsupported algorithm fails in the constructor rather than at first use.
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      getAlgorithmInstanceUncaught(null);
    }
  }

  /**
   * Creates an <code>EncryptionMethod</code> from an element.
   *
   * @param context The XMLCryptoContext containing additional context.
   * @param em An element containing an EncryptionMethod value.
   * @throws MarshalException In case of unmarshalling errors.
   */
  public EncryptionMethodImpl(DOMCryptoContext context, Node em) throws MarshalException {
    
    super(em);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    // Unmarshalling reads the Algorithm attribute and the child nodes; KeySize children go through
    // unmarshalStructures below.
    unmarshal(context);
    
    // Algorithm is required by the schema, so an element without it is rejected.
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + em.getLocalName() + "' is not complete.");
    }
    
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      try {
        getAlgorithmInstanceUncaught(null);
      } catch (NoSuchAlgorithmException e) {
        // Callers that unmarshal receive only MarshalException, with the lookup failure as its
        // cause.
        throw new MarshalException(e);
      }
    }
  }
  
  
  
  
  /**
   * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getAlgorithmInstanceUncaught(iaik.xml.crypto.XSecProvider.Purpose)
   */
  @Override
  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    // The URL-encoded algorithm URI is the name used both for the delegation-provider lookup key
    // and for Cipher.getInstance.
    String uc = URLEncoder.encode(algorithm_.toString());
    
    Provider provider = XSecProvider.getDelegationProvider("Cipher." + uc, purpose);
    
    try {
      if (provider != null) {
        try {
          // The Provider overload of Cipher.getInstance is tried first; a NoSuchMethodError means
          // the runtime lacks it, so the lookup is repeated by provider name.
          cipher_ = Cipher.getInstance(uc, provider);
        } catch (NoSuchMethodError error) {
          try {
            cipher_ = Cipher.getInstance(uc, provider.getName());
          } catch (NoSuchProviderException e) {
            // The provider was found by the delegation lookup but is no longer registered under
            // its name, and this is reported as a missing algorithm.
            throw new NoSuchAlgorithmWithCauseException("Delegation provider not registered, any more.", e);
          } 
        }
      }
      
      if (cipher_ == null) {
        // With no delegation provider, the normal JCA provider search chooses the cipher.
        cipher_ = Cipher.getInstance(uc);
      }  
    } catch (NoSuchPaddingException e) {
      // A missing padding is reported as a missing algorithm, so callers handle a single exception
      // type.
      throw new NoSuchAlgorithmWithCauseException("No such padding.", e);
    }
    
    super.getParamInstanceUncaught(purpose);
    
    /* Recreate the spec.
     */
    if (params_ != null) {
      try {
        // Algorithm parameters, when present, are converted back into an
        // EncryptionMethodParameterSpec, which replaces spec_ and is passed to every later
        // Cipher.init.
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      } catch (InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmWithCauseException("Invalid parameter spec.", e);
      }
    }
  }
  
  
  /**
   * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getLocalName()
   */
  @Override
  public String getLocalName() {
    return "EncryptionMethod";
  }
  
  
  /**
   * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getNamespace()
   */
  @Override
  public String getNamespace() {
    // This namespace is also the one matched for KeySize children in unmarshalStructures.
    return "http://www.w3.org/2001/04/xmlenc#";
  }
  
  
  @Override
  public Integer getKeySize() {
    // A new Integer is built on each call, and null means no KeySize was given or parsed.
    return keySize_ == null ? null : new Integer(keySize_.getKeySize()); 
  }
  


  /**
   * This is for unmarshalling the keysize. 
   */
    @Override
    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    // Only element nodes named KeySize in the xenc namespace are unmarshalled here. Every other
    // node keeps its order and goes to the superclass; for children [KeySize, OAEPparams], KeySize
    // is handled here and a one-node list is passed on.
    List nonKeysize = new ArrayList();
    
    // Split childs into KeySize and the rest.
    // KeySize has to be unmarshalled, while the others will be delegated to the super class.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE 
          && "KeySize".equals(node.getLocalName()) 
          && "http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI())) {
        
        DOMStructure structure = getInstance(node, context);
        // A null structure from getInstance is skipped, leaving keySize_ unchanged.
        if (structure != null) {
          putChildStructure(structure);
        }        
      } else {
        nonKeysize.add(node);
      }
    }
    
    super.unmarshalStructures(Nodes.nodeList(nonKeysize), context);
  }
    
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @Override
  protected List getChildStructures() {
    // KeySize is listed first, ahead of the superclass children, to match the schema, where
    // KeySize precedes OAEPparams and other content.
    List children = new ArrayList();
    
    if (keySize_ != null) {
      children.add(keySize_);
    }
    
    children.addAll(super.getChildStructures());
    
    return children;
  }
    
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  @Override
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    
    if (child instanceof KeySizeImpl) {
      // If more than one KeySize is put, the last one wins.
      keySize_ = (KeySizeImpl)child;
    }
  }
  
  
  /* =============================
   * Implementation specific methods. 
   * =============================
   */
  /**
   * Wraps the given key with the given wrapping key.
   */
  public byte[] wrapKey(Key wrappingKey, Key key) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        // Lazy resolution, with the ENCRYPT purpose, used when the constructor did not create the
        // cipher.
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }

    try {
      // The cipher is re-initialised in wrap mode on every call, with spec_, which may be null
      // when no parameters were given.
      cipher_.init(Cipher.WRAP_MODE, wrappingKey, spec_);
      return cipher_.wrap(key);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalBlockSizeException e) {
      throw new XMLEncryptionException(e);
    }
  }
  
  
  /**
   * kenKeyAlgorithm and kenKeyType are passed unchanged to Cipher.unwrap, which builds a key of
   * that algorithm and of that Cipher key type, such as Cipher.SECRET_KEY.
   */
  public Key unwrapKey(Key unwrappingKey, byte[] wrappedKey, String kenKeyAlgorithm, int kenKeyType) 
  throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }
    
    try {
      cipher_.init(Cipher.UNWRAP_MODE, unwrappingKey, spec_);
      return cipher_.unwrap(wrappedKey, kenKeyAlgorithm, kenKeyType);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);
    } catch (NoSuchAlgorithmException e) {
      // Raised by Cipher.unwrap when no provider can build a key for kenKeyAlgorithm.
      throw new XMLEncryptionException(e);
    }
  } 
  
  
  
  public InputStream decrypt(Key decryptingKey, InputStream toBeDecryptedStream) 
  throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }
    
    try {
      // Key or parameter problems surface here, before any cipher text is read.
      cipher_.init(Cipher.DECRYPT_MODE, decryptingKey, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    // No data is read at this point; the cipher is applied as the caller reads the returned
    // stream.
    return new CipherInputStream(toBeDecryptedStream, cipher_);
  }
  
  
  
  public InputStream encrypt(Key encryptingKey, InputStream toBeEncryptedStream) 
  throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }
    
    try {
      cipher_.init(Cipher.ENCRYPT_MODE, encryptingKey, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    // Reading the returned stream yields cipher text computed from toBeEncryptedStream.
    return new CipherInputStream(toBeEncryptedStream, cipher_);
  }
  
  
  public OutputStream encrypt(Key encryptingKey, OutputStream encryptedResultStream) 
  throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }
    
    try {
      cipher_.init(Cipher.ENCRYPT_MODE, encryptingKey, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    // Plain text written to the returned stream is encrypted and forwarded to
    // encryptedResultStream.
    return new CipherOutputStream(encryptedResultStream, cipher_);
  }

  
  /**
   * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getParameterSpecClass()
   */
  @Override
  protected Class getParameterSpecClass() {
    // This spec class is the target of the params_ conversion in getAlgorithmInstanceUncaught.
    return EncryptionMethodParameterSpec.class;
  }
}

/*
 * Selects the key for an XML signature or encryption operation from the hints in a KeyInfo. The
 * public select first flattens the KeyInfo into a KeyInfoHints object, resolving RetrievalMethod
 * references into more hints. It then calls one protected select overload per kind of hint in a
 * fixed order and collects every non-null result. If no hint yields anything, a context-only
 * overload is tried, and a final overload picks one result from the collected array, by default
 * the first. The X509Data overload records why it rejected a certificate in failReason_, which is
 * per-instance state that getFailReason exposes.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A parent class for custom KeySelector implementations. This
 * IndependentKeySelectorImpl class provides default implementations for the
 * selection methods of its parent.
 */

public class IndependentKeySelectorImpl extends KeySelector {

  /**
   * KeySelectorResult implementation for an arbitrary key.
   */
  public static class KeySelectorResultImpl implements KeySelectorResult {

    /**
     * Held key; with the no-argument constructor it stays null until setKey is called.
     */
    protected Key key_;

    public KeySelectorResultImpl() {
    }

    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }

    public Key getKey() {
      return key_;
    }

    public void setKey(Key key) {
      key_ = key;
    }
  }

  /**
   * KeySelectorResult implementation for a X509Certificate.
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {

    /**
     * Key plus the certificate and CRL lists it was selected from; the lists are stored as passed
     * and only wrapped when read.
     */
    protected Key key_;
    protected List certificates_;
    protected List crls_;

    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_ = key;
      certificates_ = certificates;
      crls_ = crls;
    }

    public List getCertificates() {
      // A null list reads as an empty list; otherwise callers get a read-only view, so later
      // changes to the stored list still show through.
      return (certificates_ == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(certificates_);
    }

    public List getCRLs() {
      return (crls_ == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
    }

    public Key getKey() {
      return key_;
    }
  }

  /**
   * KeyInfo implementation for easier handling of KeyInfos.
   */
  public static class KeyInfoHints implements KeyInfo {

    /**
     * Single-valued hints: if the KeyInfo holds several of one kind, collectKeyInfo keeps the last
     * one met. x509Data_ instead gathers every X509Data, and rawCert_ is filled only by a
     * dereferenced RetrievalMethod of raw certificate type.
     */
    protected EncryptedKey encryptedKey_;
    protected AgreementMethod agreementMethod_;
    protected KeyValue keyValue_;
    protected KeyName keyName_;
    protected List x509Data_;
    protected X509Certificate rawCert_;

    /**
     * Wrapped KeyInfo that the KeyInfo methods below delegate to; it stays unset when the
     * constructor receives null.
     */
    private KeyInfo keyInfo;

    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext cryptoContext) throws KeySelectorException {
      // All hints start empty, so a null KeyInfo yields hints with nothing set and an empty
      // x509Data_ list, which the outer select treats as having no hints at all.
      encryptedKey_ = null;
      agreementMethod_ = null;
      keyValue_ = null;
      keyName_ = null;
      x509Data_ = new ArrayList();
      rawCert_ = null;
      
      if (keyInfo == null) {
        return;
      }
      
      this.keyInfo = keyInfo;
      
      // iterate the content of the key info.
      Object[] keyInfoData = getContent().toArray();
      // Content is copied to an array first; each item is sorted into a hint field, and
      // RetrievalMethod items may add further hints by dereferencing.
      for (int i = 0; i < keyInfoData.length; i++) {
        XMLStructure data = (XMLStructure) keyInfoData[i];
        collectKeyInfo(data, cryptoContext);
      }
    }

    protected KeyName getKeyName() {
      return keyName_;
    }

    /**
     * Helper method for processing nested key infos inside the retrieval method.
     */
    protected void collectKeyInfo(XMLStructure structure, XMLCryptoContext cryptoContext) throws KeySelectorException {
      // Dispatches on the runtime type; content of any other kind is ignored. It is called from
      // the constructor and again from dereferenceRetrievalMethod, so a RetrievalMethod that
      // points at another RetrievalMethod is followed recursively.
      if (structure instanceof EncryptedKey) {
        encryptedKey_ = (EncryptedKey) structure;
      } else if (structure instanceof AgreementMethod) {
        agreementMethod_ = (AgreementMethod) structure;
      } else if (structure instanceof KeyValue) {
        keyValue_ = (KeyValue) structure;
      } else if (structure instanceof KeyName) {
        keyName_ = (KeyName) structure;
      } else if (structure instanceof X509Data) {
        x509Data_.add(structure);
      } else if (structure instanceof RetrievalMethod) {
        // dereference.
        dereferenceRetrievalMethod((RetrievalMethod) structure, cryptoContext);
      }
    }

    /**
     * Raw certificate type: the target must dereference to octets that parse as one X.509
     * certificate, which is stored in rawCert_. Any other type: the target is wrapped in a new
     * dsig KeyInfo element and unmarshalled, and its first child is fed back into collectKeyInfo.
     */
    protected void dereferenceRetrievalMethod(RetrievalMethod rmeth, XMLCryptoContext cryptoContext) throws KeySelectorException {
      // Retrieve the data from the RetrievalMethod.
      if (X509Data.RAW_X509_CERTIFICATE_TYPE.equals(rmeth.getType())) {
        // In this case, the Retrieval method just contains the certificate.
        Data resultData;
        // Dereference failures, and results that are not octet streams, both become
        // KeySelectorException, so a bad reference aborts the whole selection rather than being
        // skipped.
        try {
          resultData = rmeth.dereference(cryptoContext);
        } catch (URIReferenceException urie) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, " + urie.getMessage(), urie);
        }

        if (!(resultData instanceof OctetStreamData)) {
          throw new KeySelectorException("The RetrievalMethod is of Type='" + X509Data.RAW_X509_CERTIFICATE_TYPE + "'. Therefore, the dereferenced data must be a valid certificate.");
        }

        InputStream is = ((OctetStreamData) resultData).getOctetStream();
        try {
          // A second raw certificate reference in the same KeyInfo overwrites rawCert_, because
          // only one raw certificate is kept.
          rawCert_ = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        } catch (CertificateException ce) {
          throw new KeySelectorException("The RetrievalMethod is of Type='" + X509Data.RAW_X509_CERTIFICATE_TYPE + "'. Therefore, the dereferenced data must be a valid certificate. " + ce.getMessage(), ce);
        }
      // Any other type. Get element.
      } else {
        Data resultData;
        try {
          resultData = rmeth.dereference(cryptoContext);
        } catch (URIReferenceException urie) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod." + urie.getMessage(), urie);
        }

        // Element: Should always be an KeyInfo element. We have to build a wrapping KeyInfo element.
        // If we have a NodeSetData, we can get the Node directly.
        // If we have an OctetStreamData, we have to parse it.

        Document document = null;
        // A node set is copied into a fresh document, and an octet stream is parsed into one.
        // Either way the document element ends up as a KeyInfo element with the referenced element
        // as its only child.
        if (resultData instanceof NodeSetData) {
          // data comes as a NodeSetData. Get the node directly.
          // Get root of NodeSet.
          Element root = null;
          // Takes the first element node in iteration order as the root; non-element nodes before
          // it are skipped, and later elements are not used.
          Iterator nodeSetIt = ((NodeSetData) resultData).iterator();
          while (nodeSetIt.hasNext() && (root == null)) {
            Node node = (Node) nodeSetIt.next();
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              root = (Element) node;
            }
          }

          if (root == null) {
            throw new KeySelectorException("Dereferencing RetrievalMethod did not return an XML element.");
          }

          // Build a KeyInfo element containing the just dereferenced key.
          try {
            document = DOMUtils.newDocument(true, null, null);
          } catch (ParserConfigurationException pce) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + pce.getMessage(), pce);
          }

          // The dsig namespace on the wrapper lets the DOM KeyInfoFactory below unmarshal it as a
          // KeyInfo.
          Element keyInfoTag = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
          document.appendChild(keyInfoTag);

          // importNode with deep set to true copies the referenced element and its whole subtree
          // into the new document; a node owned by another document cannot be appended directly.
          Node importedNodes = document.importNode(root, true);
          keyInfoTag.appendChild(importedNodes);
        } else {
          // we have an OctetStreamData. We first have to parse the stream.
          try {
            // Any Data that is not a NodeSetData is handled as an OctetStreamData here. Each kind
            // of parse failure is wrapped in KeySelectorException, with the cause kept.
            OctetStreamData data = (OctetStreamData) resultData;
            document = DOMUtils.parse(data.getOctetStream(), data.getURI(), (String) null, cryptoContext);
          } catch (SAXException se) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + se.getMessage(), se);
          } catch (IOException ioe) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + ioe.getMessage(), ioe);
          } catch (ParserConfigurationException pce) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + pce.getMessage(), pce);
          }

          // We have to build a KeyInfo wrapping the parsed data.
          Element keyInfoTag = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

          // A document allows only one element child, so the parsed root is first swapped out for
          // the wrapper and then re-attached beneath it; appending the wrapper next to the root
          // would not work.
          Element rootElem = document.getDocumentElement();
          document.replaceChild(keyInfoTag, rootElem);
          keyInfoTag.appendChild(rootElem);
        }

        // Now unmarshal the KeyInfo element.
        KeyInfoFactory factory = KeyInfoFactory.getInstance("DOM");
        KeyInfo keyInfo2;
        try {
          // Unmarshalling the wrapper turns the referenced element into typed content, for example
          // a KeyValue or X509Data object, which collectKeyInfo can then sort.
          keyInfo2 = factory.unmarshalKeyInfo(new DOMStructure(document.getDocumentElement()));
        } catch (MarshalException me) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod." + me.getMessage(), me);
        }
        List content = keyInfo2.getContent();
        
        // An empty KeyInfo is an error. Otherwise only the first content item is processed, and if
        // it is itself a RetrievalMethod the dereferencing repeats through collectKeyInfo.
        if (content.isEmpty()) {
          throw new KeySelectorException("Dereferencing RetrievalMethod did not return an KeyInfo element.");
        }
        
        collectKeyInfo((XMLStructure) content.get(0), cryptoContext);
      }
    }
    
    // KeyInfo part.
    
    public List getContent() {
      // These four methods pass straight through to the wrapped KeyInfo, so they need the
      // constructor to have received a non-null one.
      return keyInfo.getContent();
    }
    
    public String getId() {
      return keyInfo.getId();
    }
    
    public boolean isFeatureSupported(String feature) {
      return keyInfo.isFeatureSupported(feature);
    }
    
    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
      keyInfo.marshal(parent, context);
    }
    
  }

  //////////////////////////////////////////////////////////////////////////////
  // Flag holding the reason why the key could not be selected. Is filled under certain conditions.
  protected String failReason_;

  /**
   * Reflection handles for the iaik.x509.X509Certificate class and its byte-array constructor,
   * resolved once when the class loads. Both become null if any step fails, and
   * convertCertificateChain then falls back to casting plain JDK certificates.
   */
  private static Class certificateClass;
  private static Constructor certificateConstructor;

  static {
    try {
      certificateClass = XSecProvider.classForName("iaik.x509.X509Certificate");
      // The class name "[B" denotes byte[], so the constructor looked up takes the encoded
      // certificate bytes.
      Class[] argClasses = { Class.forName("[B") };
      certificateConstructor = certificateClass.getConstructor(argClasses);
    } catch (Throwable ex) {
      certificateClass = null;
      certificateConstructor = null;
    }
  }

  /**
   * Finds a {@link java.security.Key Key} object based on the specified parameters. If no <code>Key</code> can be found, <code>null</code> is returned.
   * If possible, the following children elements of <code>KeyInfo</code> are selected:
   * <ul>
   * <li><code>EncryptedKey</code></li>
   * <li><code>AgreementMethod</code></li>
   * <li><code>KeyValue</code></li>
   * <li><code>X509Data</code></li>
   * </ul>
   * For each of the previous children elements, the matching select method is called.
   * If none of these calls yields a result, 
   * {@link #select(Purpose, AlgorithmMethod, XMLCryptoContext)} is called in order to select a key.
   * All the resulting <code>KeySelectorResult</code>
   * objects are processed by calling {@link #select(KeyInfoHints, KeySelectorResult[])}.
   *  
   * @param keyInfo
   *            a <code>KeyInfo</code> containing the hints for key selection (may be <code>null</code>)
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param method
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception KeySelectorException
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>
   */
  public final KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext  cryptoContext) throws KeySelectorException {
    // Results are collected in the order the hints are tried: the KeyInfoHints overload,
    // EncryptedKey, AgreementMethod, KeyValue, X509Data, then raw certificate. Only when all of
    // these give nothing is the context-only fallback tried. With the default final overload the
    // first entry wins, so this order is the priority.
    List keySelectorResults = new ArrayList();
    KeySelectorResult keySelectorResult; 

    // Get instance of KeyInfoHints.
    KeyInfoHints keyInfoHints = newKeyInfoHints(keyInfo, cryptoContext);
    
    // Now the KeySelector is called (or the family of selects) for the different content obtained from the KeyInfo.
    // Result is collected inside a list to choose the right one in the end again.
    
    // Some of the select methods just return null. A special sub-class is expected to modify this behavior by overriding the particular 
    // method. To keep it flexible here, we always call the methods and add their result inside the list if its not null. 
    // This means, some checks are done twice, but in total, its easier to add a special behavior without dealing with the special adaption
    // to each of the single select methods for the special purpose. Maybe, this should be adapted to the different purpose values (e.g. select
    // encrypted key if we have purpose encrypt). 
    
    keySelectorResult = select(keyInfoHints, purpose, method, cryptoContext);
    if (keySelectorResult != null) {
      keySelectorResults.add(keySelectorResult);
    }
    
    // If the algorithm type is not equal to some key type, then the following is not allowed.
    boolean aKey = false;
    // aKey becomes true when a KeyFactory exists for the method's algorithm name. In that case the
    // EncryptedKey and AgreementMethod hints are skipped below. With a null method, a null
    // algorithm, or a name unknown to the installed providers, both hints are tried.
    KeyFactory keyFactory = null;
    if (method != null) {
      String algo = method.getAlgorithm();
      if (algo != null) {
        try {
          // If this throws an exception, then algo does not contain a valid key type. But does it really follow that it is not a key?
          keyFactory = KeyFactory.getInstance(algo);
          aKey = true;
        } catch (NoSuchAlgorithmException nsae) {
          aKey = false;
        }
      }
    }

    // Check the EncryptedKey element only if the algorithm does not contain a valid key value.
    if (!aKey) {
      // An EncryptedKey result holds the decrypted key. Under the default AgreementMethod
      // overload, the call that follows never adds anything.
      if (keyInfoHints.encryptedKey_ != null) {
        keySelectorResult = select(keyInfoHints.encryptedKey_, purpose, method, cryptoContext);
        if (keySelectorResult != null) {
          keySelectorResults.add(keySelectorResult);
        }
      }
      
      if (keyInfoHints.agreementMethod_ != null) {
        keySelectorResult = select(keyInfoHints.agreementMethod_, purpose, method, cryptoContext);
        if (keySelectorResult != null) {
          keySelectorResults.add(keySelectorResult);
        }
      }
    }

    // Next is the KeyValue. 
    if (keyInfoHints.keyValue_ != null) {
      // KeyValue is tried before X509Data, so with the default final choice an embedded public key
      // takes precedence over a certificate.
      keySelectorResult = select(keyInfoHints.keyValue_, purpose, method, cryptoContext);
      if (keySelectorResult != null) {
        keySelectorResults.add(keySelectorResult);
      }
    }

    // Next is the X509Data.
    if (!keyInfoHints.x509Data_.isEmpty()) {
      // Stops at the first X509Data that yields a result, so at most one X509Data result is added.
      // Each X509Data that is rejected overwrites failReason_.
      keySelectorResult = null;
      Iterator x509It = keyInfoHints.x509Data_.iterator();
      while (x509It.hasNext() && keySelectorResult == null) {
        keySelectorResult = select((X509Data) x509It.next(), purpose, method, cryptoContext);
        if (keySelectorResult != null) {
          keySelectorResults.add(keySelectorResult);
        }
      }
    }

    // And finally the RawCertificate.
    if (keyInfoHints.rawCert_ != null) {
      keySelectorResult = select(keyInfoHints.rawCert_, purpose, method, cryptoContext);
      if (keySelectorResult != null) {
        keySelectorResults.add(keySelectorResult);
      }
    }

    // Now if the list is empty, try the additional KeySelector.
    if (keySelectorResults.isEmpty()) {
      // The fallback runs only when no hint produced a result, including when the KeyInfo was
      // null.
      keySelectorResult = select(purpose, method, cryptoContext);
      if (keySelectorResult != null) {
        keySelectorResults.add(keySelectorResult);
      }
    }

    // The final choice may get an empty array; the default then returns null, and that null is
    // what this public method returns.
    keySelectorResult = select(keyInfoHints, (KeySelectorResult[]) keySelectorResults.toArray(new KeySelectorResult[keySelectorResults.size()]));

    return keySelectorResult;
  }

  /**
   * <p>
   * Returns a new instance of {@link KeyInfoHints KeyInfoHints} for storing the simplified <code>KeyInfo</code> object.
   * </p>
   * <p>
   * This method is only useful for subclasses of {@link IndependentKeySelectorImpl IndependentKeySelectorImpl}, 
   * for example if these provide their own implementation of {@link KeyInfoHints KeyInfoHints} with some specific hints.
   * </p>
   * @param keyInfo
   *            a <code>KeyInfo</code> containing the hints for key selection (may be <code>null</code>)
   * @param context
   *            an <code>XMLCryptoContext</code>
   * @return a simplified representation of the passed <code>keyInfo</code> object.
   * @exception KeySelectorException
   *            if an illegal or inappropriate argument is detected
   */
  protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
    // The outer select always gets its hints through this method, so a subclass that returns a
    // KeyInfoHints subtype can carry extra hints into its overridden overloads.
    return new KeyInfoHints(keyInfo, context);
  }
  
  /**
   * This method is only useful for subclasses of {@link IndependentKeySelectorImpl IndependentKeySelectorImpl}.
   * The default behaviour is to do nothing. This implies, if a subclass overrides this method,
   * the method has to set {@link #select(KeyInfoHints, KeySelectorResult[]) KeySelectorResult[]} based on all the hints,
   * no matter if some hints are missing. 
   * @param keyInfoHints
   *            an object containing the extracted hints
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception KeySelectorException
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>, by default <code>null</code>
   */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // Called before any hint-specific overload, so a non-null result from an override is placed
    // ahead of all others.
    return null;
  }
  
  /**
   * For <code>EncryptedKey</code>, the wrapped key is decrypted and the
   * result returned as a <code>KeySelectorResult</code>.
   * 
   * If overridden in a subclass, it has to set {@link #select(KeyInfoHints, KeySelectorResult[]) select(KeyInfoHints, KeySelectorResult[])} based on all the hints, 
   * no matter if some hints are missing. 
   * @param encryptedKey
   *            the <code>EncryptedKey</code>
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception <code>KeySelectorException</code>
   *            if an illegal or inappropriate argument is detected or decrypting the encrypted key fails.
   * @return the <code>KeySelectorResult</code> holding the decrypted key
   */
  protected KeySelectorResult select(EncryptedKey encryptedKey, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // The decrypt context is rooted at the EncryptedKey element and reuses the context's key
    // selector, which may be this instance, so finding the key-encryption key can recurse into
    // select. The cast requires the EncryptedKey object to also be a DOMStructure.
    KeySelector keySelector = cryptoContext.getKeySelector();
    Element root = (Element) ((DOMStructure) encryptedKey).getNode();
    DOMDecryptContext decryptContext = new DOMDecryptContext(keySelector, root);
    
    Key key;
    try {
      // The passed method is handed over as the algorithm of the unwrapped key. Decryption
      // failures are wrapped and thrown, so a bad EncryptedKey aborts selection instead of letting
      // later hints be tried.
      key = encryptedKey.decryptKey(decryptContext, algorithm);
    } catch (XMLEncryptionException xmlee) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " + xmlee.getMessage(), xmlee);
    }
    return new KeySelectorResultImpl(key);
  }
  
  /**
   * The default behaviour is to do nothing. This implies, if a subclass overrides this method, the method has to set {@link #select(KeyInfoHints, KeySelectorResult[]) KeySelectorResult[]} 
   * based on all the hints, no matter if some hints are missing. 
   * @param agreementMethod
   *            the <code>AgreementMethod</code>
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception <code>KeySelectorException</code>
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>, by default <code>null</code>
   */
  protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // Returning null means AgreementMethod hints contribute nothing unless a subclass overrides
    // this.
    return null;
  }

  /**
   * If the <code>KeyInfo</code> contains any <code>X509Data</code>, eg. a certificate or a CRL, the PublicKey of the first X509Certificate found 
   * inside the first X509Data is converted to a matching Key (according to the specified AlgorithmMethod) and returned as a KeySelectorResult.
   * The Key is not converted but only translated, that is a KeyFactory is acquired and {@link KeyFactory#translateKey(Key) KeyFactory.translateKey(Key)} called with the PublicKey of the certificate.
   * 
   * If overridden in a subclass, it has to set {@link #select(KeyInfoHints, KeySelectorResult[]) select(KeyInfoHints, KeySelectorResult[])} based on all the hints, 
   * no matter if some hints are missing. 
   * @param x509Data
   *            the <code>X509Data</code>
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception <code>KeySelectorException</code>
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>, or <code>null</code> if no matching key was found
   */
  protected KeySelectorResult select(X509Data x509Data, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // A null purpose passes this check, while SIGN or DECRYPT are rejected. Every early exit
    // records its reason in failReason_ before returning null.
    if (purpose != null && purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT) {
      failReason_ = "This KeySelector only supports " + Purpose.VERIFY + " and " + Purpose.ENCRYPT + ".";
      return null;
    }
    if (x509Data == null) {
      failReason_ = "No X509Data included in KeyInfo.";
      return null;
    }
    
    // Get the Certificate(s) and SubjectName(s) (if any).
    List certs = new ArrayList();
    // Content items are sorted by Java type: certificates, CRLs, a String taken as the subject
    // name, a byte array taken as the subject key identifier, and an issuer-serial pair. For the
    // single-valued kinds the last occurrence wins; other content is ignored.
    List crls = new ArrayList();
    String keyName = null;
    byte[] subjectKeyID = null;
    X509IssuerSerial is = null;
    
    Object keyObj;
    List content = x509Data.getContent();
    Iterator x509DataIt = content.iterator();
    while (x509DataIt.hasNext()) {
      keyObj = x509DataIt.next();
      
      if (keyObj instanceof X509Certificate) {
        certs.add((X509Certificate) keyObj);
      } else if (keyObj instanceof X509CRL) {
        crls.add(keyObj);
      } else if (keyObj instanceof String) {
        keyName = (String) keyObj;
      } else if (keyObj instanceof byte[]) {
        subjectKeyID = (byte[]) keyObj;
      } else if (keyObj instanceof X509IssuerSerial) {
        is = (X509IssuerSerial) keyObj;
      }
    }

    // No certificate present.
    if (certs.isEmpty()) {
      // CRLs or names alone cannot supply a key, so an X509Data without a certificate yields null.
      failReason_ = "No certificate included in X509Data.";
      return null;
    }
    
    // Convert elements of X509Certificate type to X509Certificate
    X509Certificate[] certificateChain = new X509Certificate[certs.size()];
    // The list is emptied and refilled with the converted chain, so the checks and the returned
    // result see the converted objects in the same order. An exception whose class name contains
    // CertificateException only records a reason; any other exception is wrapped and thrown.
    certs.toArray(certificateChain);
    certs.clear();
    try {
      certs.addAll(Arrays.asList(convertCertificateChain(certificateChain)));
    } catch (Exception e) {
      if (e.getClass().getName().indexOf("CertificateException") != -1) {
        failReason_ = "Error parsing certificate(s) in KeyInfo.";
      } else {
        throw new KeySelectorException(e);
      }
    }
    
    // algorithm must be non-null here, because getAlgorithm is called on it without a check.
    boolean ok;
    String algo = algorithm.getAlgorithm();
    PublicKey publicKey = null;
    PublicKey certificatePublicKey;
    X509Certificate certificate;

    // Loop through all certificates in X509Data. If it is a certificate-chain, all Names like the X509IssuerSerial must match the first certificate (to proof that the first belongs to the chain),
    // adjacent certificates must be valid (this check is done by the provider later during signature verification), but the public key of the other certificates has not to match with the 
    // public key of the first element inside the certificate chain.
    // If the certificates is not a certificate-chain (i.e. the Names equal), then all public keys must be equal.  
    for (Iterator certsIter = certs.iterator(); certsIter.hasNext();) {
      // Each pass resets ok and clears failReason_ to an empty string, so a reason set inside the
      // loop describes the certificate that failed. Certificates are checked in list order, and
      // the first one that passes every check returns the result.
      ok = true;
      certificate = (X509Certificate) certsIter.next();
      certificatePublicKey = certificate.getPublicKey();
      failReason_ = "";

      // Check if the public key of the certificate matches the specified algorithm.
      try {
        // translateKey serves only as a compatibility test: its result is discarded. An algorithm
        // with no KeyFactory, or a key the factory rejects, ends the whole method with null rather
        // than moving on to the next certificate.
        Key translatedKey = KeyFactory.getInstance(algo).translateKey(certificatePublicKey);
      } catch (NoSuchAlgorithmException nsae) { 
        failReason_ = "Public key in certificate does not match signature method \"" + algo + "\".";
        return null;
      } catch (InvalidKeyException ike) { 
        failReason_ = "Invalid key for signature method \"" + algo + "\".";
        return null;
      }
      
      // If first key -> equals (equals public key of first certificate). 
      if (publicKey == null) {
        // The first certificate sets the reference key, and every later certificate must carry an
        // equal public key. For example, a second certificate with a different key makes the
        // method return null on the second pass.
        publicKey = certificatePublicKey;
      } else if (!certificatePublicKey.equals(publicKey)) {
        failReason_ = "Two different certificates in KeyInfo neither belong to the same chain, nor contain the same public key.";
        return null;
      }

      // When a subject name is given, it must match every certificate the loop reaches.
      // Name-parser exceptions are recognised by their class name and only record a reason; any
      // other exception is wrapped and thrown.
      if (keyName != null) {
        try {
          ok &= matchSubjectDN(certificate, keyName);
          if (!ok) {
            failReason_ = "KeyInfo X509SubjectName does not match SubjectDN of KeyInfo X509Certificate.";
            return null;
          }
        } catch (Exception e) {
          if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
            failReason_ = "Error parsing SubjectDN of certificate in KeyInfo.";
          } else {
            throw new KeySelectorException(e);
          }
        }
      }
      
      if (subjectKeyID != null) {
        // The extension value is an OCTET STRING around the DER OCTET STRING of the key identifier (04 len 04 len id,
        // short lengths), while X509SKI holds the bare key identifier.
        byte[] extension = certificate.getExtensionValue("2.5.29.14");
        // Example: a 20-byte identifier arrives as 04 16 04 14 followed by the 20 bytes, 24 bytes
        // in all; copyOfRange(4, 24) leaves the 20 bytes that are compared with X509SKI. A
        // certificate without the extension fails this check.
        ok &= extension != null && Arrays.equals(subjectKeyID, Arrays.copyOfRange(extension, 4, extension.length));
        if (!ok) {
          failReason_ = "X509SKI does not match SubjectKeyIdentifier of KeyInfo X509Certificate.";
          return null;
        }
      }
      
      // Issuer name and serial number are both checked before failing. An issuer mismatch sets the
      // first text, and a serial mismatch appends the second and returns. An issuer mismatch with
      // a matching serial returns at the !ok test with only the first text.
      if (is != null) {
        try {
          boolean issuerMatches = matchIssuerDN(certificate, is);
          if (!issuerMatches) {
            failReason_ = "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
          }
          ok &= issuerMatches;
          if (!matchIssuerSN(certificate, is)) {
            failReason_ += "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate.";
            return null;
          }
          if (!ok) {
            return null;
          }
        } catch (Exception e) {
          if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
            failReason_ = "Error parsing IssuerDN of certificate in KeyInfo.";
          } else {
            throw new KeySelectorException(e);
          }
        }
      }

      // Just select the first certificate/chain for now. Could be completed by using crlData + CRL-checking (i.e. is revoked(cert)...or even PKIX).
      if (ok) {
        // On success failReason_ is cleared to null. The result carries the whole converted
        // certificate list and the CRLs, and its key is the certificate's own public key, not the
        // translated one.
        failReason_ = null;
        return new X509KeySelectorResultImpl(certificatePublicKey, certs, crls);
      }
    }
    // Reached when no certificate produced a result, for example when conversion failed and left
    // the list empty.
    return null;
  }

  /**
   * Simple utility method which converts an array of java.security.cert.Certificates.
   * 
   * @param certificateChain: The X509-Certificate-Chain (i.e. array of java.security.cert.Certificates) to be converted.
   * @return The converted certificate chain (= x509 certificate array).
   */
  public static X509Certificate[] convertCertificateChain(Certificate[] certificateChain) throws KeySelectorException {
    // For each entry: an object already of the reflected class is cast; otherwise, if the
    // constructor was found, a new object is built from getEncoded(); otherwise a JDK
    // X509Certificate is cast as is. An entry that matches none of these stays null in the result,
    // and a null input array gives null.
    if (certificateChain == null) {
      return null;
    } else {
      X509Certificate[] result = new X509Certificate[certificateChain.length];
      for (int i = 0; i < certificateChain.length; i++) {
        if (certificateClass != null && certificateClass.isInstance(certificateChain[i])) {
          result[i] = (X509Certificate) certificateChain[i];
        } else if (certificateConstructor != null) {
          try {
            // Any failure while encoding or constructing is wrapped in KeySelectorException, with
            // the original kept as its cause.
            result[i] = (X509Certificate) certificateConstructor.newInstance(new Object[] { certificateChain[i].getEncoded() });
          } catch (Exception ex) {
            throw new KeySelectorException(ex);
          }
        } else if (certificateChain[i] instanceof X509Certificate) {
          result[i] = (X509Certificate) certificateChain[i];
        }
      }
      return result;
    }
  }

  /**
   * Checks if the X509SerialNumber element
   * matches the serial number put in the certificate.
   * 
   * @param certificate The Certificate to compare the ISSUERSERIAL.
   * @param X509_issuerSerial The X509IssuerSerial which has to be compared.
   * @returns True, if the matched, false otherwise.
   */
  protected boolean matchIssuerSN(X509Certificate certificate, X509IssuerSerial X509_issuerSerial) {
    // Compares the two BigInteger serial numbers by value; the serial from the X509IssuerSerial
    // must be non-null.
    return X509_issuerSerial.getSerialNumber().equals(certificate.getSerialNumber());
  }
  
  /**
   * Matches the SubjectDN of a certificate against a DN that is usually read from an XML document containing an X509SubjectName.  
   * 
   * @param certificate The certificate whose SubjectDN is matched.
   * @param dnXML The DN to be matched (without needing to be canonical representation of a DN).
   * @return If Subject is the same (regardless the representation and order of RDNs).
   * @throws RFC2253NameParserException If the RFC2253 name parser fails.
   */
  protected static boolean matchSubjectDN(X509Certificate certificate, String dnXML) {
    // Both DN checks delegate to MatchDistinguishedName, passing the certificate's Principal and
    // the name string taken from the XML.
    Principal certDN = certificate.getSubjectDN();
    return MatchDistinguishedName.equals(certDN, dnXML);
  }

  /**
   * Matches the IssuerDN of a certificate against the issuer name of an X509IssuerSerial (usually read from XML).  
   * 
   * @param certificate The certificate whose IssuerDN is matched.
   * @param X509_issuerSerial The X509IssuerSerial holding the issuer name to be matched.
   * @returns If Issuer is the same, else false.
   * @throws RFC2253NameParserException If the RFC2253 name parser fails
   */
  protected static boolean matchIssuerDN(X509Certificate certificate, X509IssuerSerial X509_issuerSerial) throws KeySelectorException {
    // Same comparison as matchSubjectDN, but against the certificate's issuer and the issuer name
    // of the X509IssuerSerial.
    Principal certDN = certificate.getIssuerDN();
    String dn = X509_issuerSerial.getIssuerName();
    return MatchDistinguishedName.equals(certDN, dn);
  }

  /**
   * <p>
   * If the <code>KeyInfo</code> contains a <code>KeyValue</code> and its public key algorithm is that of
   * <code>AlgorithmMethod</code>, the public key is converted into a key of that algorithm type.
   * </p>
   * <p>
   * The java implementation of the public key is not converted but only translated. This means the <code>KeyFactory</code> for the
   * <code>AlgorithmMethod</code> is acquired and then a new key of this factory created by using the specification of the original public key.
   * </p>
   * <p>
   * If overridden in a subclass, it has to set {@link #select(KeyInfoHints, KeySelectorResult[]) KeySelectorResult[]} based on all the
   * hints, no matter if some hints are missing.
   * </p>
   * 
   * @param keyValue
   *            the <code>KeyValue</code>
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param method
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception KeySelectorException
   *                if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>
   */
  protected KeySelectorResult select(KeyValue keyValue, Purpose purpose, AlgorithmMethod method, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // Unlike the X509Data overload, this one rejects a null purpose, and it never records a reason
    // in failReason_.
    if (keyValue == null) {
      return null;
    }
    if (purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT) {
      return null;
    }
    
    PublicKey publicKey;
    try {
      // A KeyValue that cannot produce a public key aborts selection with an exception. An
      // algorithm mismatch below only returns null, so later hints are still tried.
      publicKey = keyValue.getPublicKey();
    } catch (KeyException ke) {
      throw new KeySelectorException("Failed to get public key from KeyValue. " + ke.getMessage(), ke);
    }
    
    try {
      // The translated key is returned, so the caller gets a key object from the provider that
      // KeyFactory picks for the method's algorithm name.
      Key key = KeyFactory.getInstance(method.getAlgorithm()).translateKey(publicKey);
      return new KeySelectorResultImpl(key);
    } catch (InvalidKeyException ike) {
      return null;
    } catch (NoSuchAlgorithmException nsae) {
      return null;
    }
  }

  /**
   * <p>
   * If the <code>KeyInfo</code> contains a <code>RawX509Certificate</code> and its public key algorithm is that of <code>AlgorithmMethod</code>, converts 
   * the public key of the certificate into a key of that algorithm type.
   * </p>
   * <p>
   * The java implementation of the public key is not converted but only translated. This means the <code>KeyFactory</code> for the
   * <code>AlgorithmMethod</code> is acquired and then a new key of this factory created by using the specification of the original public key.
   * </p>
   * <p>
   * If overridden in a subclass, it has to set {@link #select(KeyInfoHints, KeySelectorResult[]) KeySelectorResult[]} based on all
   * the hints, no matter if some hints are missing.
   * </p>
   * 
   * @param rawCert
   *            the <code>X509Certificate</code>
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception KeySelectorException
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code> holding the translated public key of the certificate, or <code>null</code>
   */
  protected KeySelectorResult select(X509Certificate rawCert, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // Only VERIFY and ENCRYPT are served; a null purpose falls to the else branch and returns
    // null.
    if ((purpose == Purpose.VERIFY) || (purpose == Purpose.ENCRYPT)) {
      // define the public key and port this to the requested algorithm.
      if (rawCert == null) {
        return null;
      }
      PublicKey publicKey;
      
      // Now get the public key from the certificate
      try {
        // Here the translated key becomes the result's key, unlike the X509Data overload, which
        // returns the certificate's own key.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm.getAlgorithm());
        publicKey = (PublicKey) keyFactory.translateKey(rawCert.getPublicKey());
      } catch (InvalidKeyException ike) { 
        return null; 
      } catch (NoSuchAlgorithmException nsae) { 
        return null;
      }

      // nCopies(1, rawCert) gives a one-element immutable list, and the null CRL list reads back
      // as an empty list through getCRLs.
      return new X509KeySelectorResultImpl(publicKey, Collections.nCopies(1, rawCert), null);
    } else {
      return null;
    }    
  }
  
  /**
   * Method that is invoked after all hint-specific select methods have been called. By default this method just returns the first result.   
   * @param keyInfoHints
   *            an object containing the extracted hints
   * @param keySelectorResults
   *            a list of <code>KeySelectorResult</code>s
   * @return the <code>KeySelectorResult</code>
   */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints, KeySelectorResult[] keySelectorResults) {
    // The default pick is index 0: the highest-priority hint that produced a result, in the order
    // the outer select tries them. An empty array gives null.
    return keySelectorResults.length == 0 ? null : keySelectorResults[0];
  }

  /**
   * Method that tries to retrieve a key even if the provided <code>KeyInfo</code> object is <code>null</code> or none of the other select
   * methods returned a result.
   * 
   * @param purpose
   *            the required <code>Key</code> purpose
   * @param algorithm
   *            the required <code>Key</code> algorithm
   * @param cryptoContext
   *            an <code>XMLCryptoContext</code>
   * @exception <code>KeySelectorException</code>
   *            if an illegal or inappropriate argument is detected
   * @return the <code>KeySelectorResult</code>, by default <code>null</code>
   */
  protected KeySelectorResult select(Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext cryptoContext) throws KeySelectorException {
    // Because the default returns null, a KeyInfo that yields no key makes the public select
    // return null rather than throw.
    return null;
  }
  

  /**
   * Returns a simple String describing the reason for a failure of methods
   * 
   * @return The failReason.
   */
  public String getFailReason() {
    // Holds the reason from the most recent X509Data check on this instance: null after a success
    // there, possibly an empty string, and untouched by the other overloads, so it can still hold
    // an earlier reason after a selection that succeeded through another hint.
    return failReason_;
  }

}

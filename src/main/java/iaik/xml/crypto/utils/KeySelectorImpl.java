package iaik.xml.crypto.utils;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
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
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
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
 * A KeySelector that selects keys from the hints found in a KeyInfo
 * (EncryptedKey, AgreementMethod, KeyValue, X509Data and RetrievalMethod).
 * <br><br>
 * Subclasses may override the protected select methods.
 */
public class KeySelectorImpl extends KeySelector { 
  /**
   * Messages from every failed attempt are appended here and kept across calls, so the text can
   * describe several selections. A successful X509Data match sets it to null.
   */
  protected String failReason_ = "";

  /**
   * A generic KeySelectorResult implementation.
   *
   */
  public static class KeySelectorResultImpl implements KeySelectorResult{

    protected Key key_;

    /**
     * Constructor.
     */
    public KeySelectorResultImpl() {}
    
    /**
     * Constructor with the Key to be returned
     * @param key the Key to be returned. 
     */
    public KeySelectorResultImpl(Key key) {
      key_ = key;
    }

    /**
     * Get the Key after successfully selecting a key.
     * @return the Key after successfully selecting a key.
     */
    public Key getKey() {
      return key_;
    }

    /**
     * Set the Key
     * @param key the Key to be returned.
     */
    public void setKey(Key key) {
      key_ = key;
    }
  }

  /**
   * Simple X509KeySelectorResult implementation holding a certificate chain 
   * and the public key of the selected certificate.
   * Besides that, also a CRL list might be present as returned by {@link javax.xml.crypto.dsig.keyinfo.X509Data#getContent()}.
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {

    protected Key key_;
    protected List certificates_;
    protected List crls_;

    /**
     * Simple constructor holding the given parameters
     * @param key the public key associated to the given certificate chain
     * @param certificates the certificate chain.
     * @param crls a list containing X509CRLs contained by the {@link javax.xml.crypto.dsig.keyinfo.X509Data} or null
     */
    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_          = key; 
      certificates_ = certificates;
      crls_         = crls;
    }

    /**
     * @see X509KeySelectorResult#getCertificates()
     */
    public List getCertificates() {
      // Null becomes an empty list. Otherwise this is a read-only view, so later changes to the
      // list passed to the constructor remain visible.
      return certificates_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(certificates_);
    }

    /**
     * @see X509KeySelectorResult#getCRLs()
     */
    public List getCRLs() {
      return crls_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
    }

    /**
     * @see KeySelectorResult#getKey()
     */
    public Key getKey() {
      return key_;
    }
  }


  /**
   * A default KeyInfo implementation as hints for the KeySelector implementation.
   */
  public static class KeyInfoHints implements KeyInfo{
    /**
     * The EncryptedKey if present in the KeyInfo.
     */
    protected EncryptedKey encryptedKey_ = null;

    /**
     * The AgreementMethodType if present in the KeyInfo.
     */
    protected AgreementMethod agreementMethod_ = null;

    /**
     * The KeyValue if present in the KeyInfo.
     */
    protected KeyValue keyValue_ = null;

    /**
     * The KeyName if present in the KeyInfo.
     */
    protected KeyName keyName_ = null;

    /**
     * The X509Data elements if present in the KeyInfo.
     */
    protected List x509Data_ = new ArrayList();

    /**
     * A certificate in the raw X.509 format used for retrieval methods.
     */
    protected X509Certificate rawCert_ = null;

    /**
     * The wrapped KeyInfo.
     */
    private KeyInfo wrappedKeyInfo;

    /**
     * Holds every RetrievalMethod URI dereferenced while building these hints, including URIs
     * reached through nested RetrievalMethods. It lives as long as this hints object, so a URI may
     * be dereferenced only once per KeyInfo.
     */
    private List visitedUris = new ArrayList();

    /**
     * Creates a new KeyInfo wrapper.
     * @param keyInfo the KeyInfo to be wrapped.
     */
    public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext xmlCtx) throws KeySelectorException {
      // With a null KeyInfo nothing is collected and all hints stay empty. The delegating KeyInfo
      // methods must not be called on such an instance.
      if( keyInfo == null ) {
        return;
      }
      wrappedKeyInfo = keyInfo;
      init(xmlCtx);
    }

    /**
     * Collects the hints from the content of the wrapped KeyInfo.
     * @param xmlCtx the current context.
     */
    protected void init(XMLCryptoContext xmlCtx) throws KeySelectorException{
      // collect hints
      List content = getContent();
      Iterator i = content.iterator();
      while (i.hasNext()) {
        collectKeyInfo((XMLStructure)i.next(), xmlCtx);
      }
    }

    protected KeyName getKeyName() {
      return keyName_;
    }

    /**
     * Adds the hint defined by the XMLStructure.
     * @param xmlStructure
     * @param xmlCtx
     * @throws KeySelectorException error occurs
     */
    protected void collectKeyInfo(XMLStructure xmlStructure, XMLCryptoContext xmlCtx) throws KeySelectorException {
      // A later EncryptedKey, AgreementMethod, KeyValue or KeyName replaces an earlier one of the
      // same kind. X509Data elements accumulate in document order. Any other content is ignored.
      if( xmlStructure instanceof EncryptedKey ) {
        encryptedKey_ = (EncryptedKey)xmlStructure;
      } else if( xmlStructure instanceof AgreementMethod ) {
        agreementMethod_ = (AgreementMethod)xmlStructure;
      } else if( xmlStructure instanceof KeyValue ) {
        keyValue_ = (KeyValue)xmlStructure;
      } else if( xmlStructure instanceof KeyName ) {
        keyName_ = (KeyName)xmlStructure;
      } else if( xmlStructure instanceof X509Data ) {
        x509Data_.add(xmlStructure);
      } else if( xmlStructure instanceof RetrievalMethod ) {
        dereferenceRetrievalMethod((RetrievalMethod)xmlStructure, xmlCtx);
      }        
    }

    protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
      String uri  = retrievalMethod.getURI();

      // The URI is checked and recorded before anything is fetched. A chain of RetrievalMethods
      // that points back to an earlier URI therefore fails here instead of recursing without end.
      checkDereferencedURIsForDosPrevention(uri, xmlCtx);

      String type = retrievalMethod.getType();

      // This type means the URI dereferences to a binary certificate rather than XML, so it is
      // parsed with a CertificateFactory and not unmarshalled as a KeyInfo.
      if( "http://www.w3.org/2000/09/xmldsig#rawX509Certificate".equals(type) ) {
        Data data;
        try {
          data = retrievalMethod.dereference(xmlCtx);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to get certificate from RetrievalMethod, " + e.getMessage(), e);
        }
        if( !(data instanceof OctetStreamData) ) {
          throw new KeySelectorException("The RetrievalMethod is of Type='http://www.w3.org/2000/09/xmldsig#rawX509Certificate'. Therefore, the dereferenced data must be a valid certificate.");
        }
        InputStream dataStream = ((OctetStreamData)data).getOctetStream();
        String X509 = "X.509";
        try {
          CertificateFactory certificateFactory = null;
          // A registered delegation provider takes precedence over the default provider lookup. On
          // runtimes lacking getInstance(String, Provider), the provider is looked up by name,
          // which works only while it is registered.
          Provider provider = XSecProvider.getDelegationProvider("CertificateFactory."+X509, null);
          if( provider!=null ) {
            try {
              certificateFactory = CertificateFactory.getInstance(X509, provider);
            } catch( NoSuchMethodError noSuchMethod ) {
              try {
                certificateFactory = CertificateFactory.getInstance(X509, provider.getName());
              } catch( final NoSuchProviderException noSuchProvider ) {
                // The exception is built with a message only, so getCause is overridden to carry
                // the NoSuchProviderException.
                throw new NoSuchAlgorithmException("Delegation provider not registered, any more."){
                  /**
                   * @see java.lang.Throwable#getCause()
                   */
                  public Throwable getCause() {
                    return noSuchProvider;
                  }
                };
              }
            }
          }
          // The default provider lookup is used when no delegation provider is registered for
          // X.509 certificate factories.
          if( certificateFactory==null ) {
            certificateFactory = CertificateFactory.getInstance(X509);
          }
          rawCert_ = (X509Certificate)certificateFactory.generateCertificate(dataStream);
        } catch (CertificateException ce) {
          throw new KeySelectorException("The RetrievalMethod is of Type='http://www.w3.org/2000/09/xmldsig#rawX509Certificate'. Therefore, the dereferenced data must be a valid certificate. " + ce.getMessage(), ce);
        } catch (NoSuchAlgorithmException nsae) {
          throw new KeySelectorException("No provider found for '"+X509+"'. " + nsae.getMessage(), nsae);
        }
      } else { // not a raw certificate
        // dereference and parse KeyInfo Element type
        Data data;
        try {
          data = retrievalMethod.dereference(xmlCtx);
        } catch (URIReferenceException e) {
          throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
        }
        Document document;
        // in case the URI is an XPointer pointing to one single XML Element,
        // we might have a NodeSet as result, not a document.
        if( data instanceof NodeSetData ) {
          // find the first node of type Element
          Element dereferencedElement = null;
          Iterator iterator = ((NodeSetData) data).iterator();
          while (iterator.hasNext() && dereferencedElement == null ) {
            Node node = (Node)iterator.next();
            if( node.getNodeType() == Node.ELEMENT_NODE ) {
              dereferencedElement = (Element)node;
            }
          }
          if( dereferencedElement==null ) {
            throw new KeySelectorException("Dereferencing RetrievalMethod did not return an XML element.");
          }

          // create a document with a KeyInfo element containing
          // the dereferenced Node.
          try {
            document = DOMUtils.newDocument(new Boolean(true), null, null);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
          }
          // The element is wrapped in a ds:KeyInfo element so it can be unmarshalled as a KeyInfo,
          // just like the parsed-document branch.
          Node keyInfoElement = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
          document.appendChild(keyInfoElement);
          keyInfoElement.appendChild(document.importNode(dereferencedElement, true));
        } else {
          // we have a Document as result, create a new one with
          // a KeyInfo as DocumentElement and import the KeyInfo
          // from the dereferenced document.
          try {
            // Dereferenced data that is not a node set is expected to be an octet stream holding a
            // whole XML document.
            OctetStreamData octetStreamData = (OctetStreamData)data;
            document = DOMUtils.parse(octetStreamData.getOctetStream(), octetStreamData.getURI(), (String) null, xmlCtx);
          } catch (SAXException e) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (IOException e) {
            throw new KeySelectorException("Failed to parse Document dereferenced from RetrievalMethod." + e.getMessage(), e);
          } catch (ParserConfigurationException e) {
            throw new KeySelectorException("Failed to dereference RetrievalMethod." + e.getMessage(), e);
          }
          
          // create a dom document with a KeyInfo element containing the Document element
          // and replace the Document element by the KeyInfo element.
          Element keyInfoElement = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
          Element docElement = document.getDocumentElement();
          document.replaceChild(keyInfoElement, docElement);
          keyInfoElement.appendChild(docElement);
        }

        // unmarshal a KeyInfo item from the KeyInfo element.
        KeyInfo keyInfo;
        try {
          // The ClassCastException handler covers both a context that is not a DOMCryptoContext
          // and an unmarshalled structure that is not a KeyInfo.
          keyInfo = (KeyInfo)iaik.xml.crypto.dom.DOMStructure.getInstance(document.getDocumentElement(), (DOMCryptoContext)xmlCtx);
        } catch (MarshalException e) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod." + e.getMessage(), e);
        } catch (ClassCastException e) {
          throw new KeySelectorException("Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod." + e.getMessage(), e);
        }

        // get the first item in KeyInfo
        List content = keyInfo.getContent();
        // Only the first item of the referenced KeyInfo becomes a hint. If that item is itself a
        // RetrievalMethod, it recurses through collectKeyInfo under the same cycle check.
        if( content.isEmpty() ) {
          throw new KeySelectorException("Dereferencing RetrievalMethod did not return an KeyInfo element.");
        }

        // and collect the KeyInfo hint from that item.
        collectKeyInfo((XMLStructure)content.get(0), xmlCtx);
      }
    }

    /**
     * A second occurrence of the same URI, including a repeated null, is treated as a cycle and
     * throws. The message lists the visited URIs followed by the repeated one, e.g. visited [a, b]
     * and uri a gives "a, b, a".
     */
    protected void checkDereferencedURIsForDosPrevention(String uri, XMLCryptoContext xmlCtx) throws KeySelectorException {
      if( visitedUris.contains(uri) ) {
        Iterator i = visitedUris.iterator();
        String allUris = "";
        while( i.hasNext() ) {
          allUris += i.next()+", ";
        }
        allUris += uri;

        throw new KeySelectorException("The URIs \""+allUris+"\" are suspected to introduce cyclic dereferencing of Retrieval methods");
      } else {
        visitedUris.add(uri);
      }
    }

    /**
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getContent()
     */
    public List getContent() {
      return wrappedKeyInfo.getContent();
    }

    /**
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#getId()
     */
    public String getId() {
      return wrappedKeyInfo.getId();
    }

    /**
     * @see javax.xml.crypto.XMLStructure#isFeatureSupported(java.lang.String)
     */
    public boolean isFeatureSupported(String feature) {
      return wrappedKeyInfo.isFeatureSupported(feature);
    }

    /**
     * @see javax.xml.crypto.dsig.keyinfo.KeyInfo#marshal(javax.xml.crypto.XMLStructure, javax.xml.crypto.XMLCryptoContext)
     */
    public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
      wrappedKeyInfo.marshal(parent, context);
    }
  }

  /**
   * @see javax.xml.crypto.KeySelector#select(javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.KeySelector.Purpose, javax.xml.crypto.AlgorithmMethod, javax.xml.crypto.XMLCryptoContext)
   * @inheritDoc
   */
  public final KeySelectorResult select(KeyInfo keyInfo,
                                        Purpose  purpose,
                                        AlgorithmMethod algorithmMethod,
                                        XMLCryptoContext xmlCtx) throws KeySelectorException {

    // Results are collected in a fixed order: subclass hint selection first, then EncryptedKey,
    // AgreementMethod, KeyValue, the first matching X509Data, and finally the raw certificate. The
    // default final select returns the first entry, so this order decides precedence.
    List keySelectorResults = new ArrayList();
    KeyInfoHints keyInfoHints = newKeyInfoHints(keyInfo, xmlCtx);
    // try to find the Key with KeyInfo-Hints.

    // first, let subclasses select from the hints
    KeySelectorResult result = select(keyInfoHints, purpose, algorithmMethod, xmlCtx);
    if( result!=null ) {
      keySelectorResults.add(result);
    }

    // look for a KeyFactory for the algorithm and purpose
    KeyFactory keyFactory = null;
    try {
      // A purpose that is not VERIFY, ENCRYPT, SIGN or DECRYPT, including null, throws here. The
      // subclass hook above has already run by then.
      keyFactory = getKeyFactoryInstance(algorithmMethod, keySelectorPurpose2DelegationPurpose(purpose));
    } catch (NoSuchAlgorithmException noKeyFactory) {}
    // EncryptedKey and AgreementMethod hints are tried only when no KeyFactory is found for the
    // algorithm. That covers a null method, a null algorithm, or a lookup that threw
    // NoSuchAlgorithmException.
    if( keyFactory==null ) {
      // EncryptedKey and AgreementMethod are only used if no KeyFactory is available.
      if( keyInfoHints.encryptedKey_ != null ) {
        result = select(keyInfoHints.encryptedKey_, purpose, algorithmMethod, xmlCtx);
        if( result!=null ) {
          keySelectorResults.add(result);
        }
      }
      if( keyInfoHints.agreementMethod_ != null ) {
        result = select(keyInfoHints.agreementMethod_, purpose, algorithmMethod, xmlCtx);
        if( result!=null ) {
          keySelectorResults.add(result);
        }
      }
    }

    if( keyInfoHints.keyValue_ != null ) {
      result = select(keyInfoHints.keyValue_, purpose, algorithmMethod, xmlCtx);
      if( result!=null ) {
        keySelectorResults.add(result);
      }
    }
    if( !keyInfoHints.x509Data_.isEmpty() ) {
      result = null;
      Iterator i = keyInfoHints.x509Data_.iterator();
      // Only the first X509Data that yields a result contributes. Later X509Data elements are not
      // examined.
      while( i.hasNext() && result==null ) {
        result = select((X509Data)i.next(), purpose, algorithmMethod, xmlCtx);
        if( result!=null ) {
          keySelectorResults.add(result);
        }
      }
    }

    if( keyInfoHints.rawCert_ != null ) {
      result = select(keyInfoHints.rawCert_, purpose, algorithmMethod, xmlCtx);
      if( result!=null ) {
        keySelectorResults.add(result);
      }
    }

    // The hint-free fallback runs only when no hint produced a result.
    if( keySelectorResults.isEmpty() ) {
      // no KeySelectorResults from KeyInfo hints
      result = select(purpose, algorithmMethod, xmlCtx);
      if( result!=null ) {
        keySelectorResults.add(result);
      }
    }
    
    // The hints are passed along with the results so an overriding final select can choose among
    // several candidates.
    return select(keyInfoHints, (KeySelectorResult[])keySelectorResults.toArray(new KeySelectorResult[keySelectorResults.size()]));
  }

  /**
   * Public-key purposes map to PUBLIC and private-key purposes to PRIVATE, so the delegation
   * provider is looked up for the right key kind.
   */
  protected XSecProvider.Purpose keySelectorPurpose2DelegationPurpose(Purpose purpose) throws KeySelectorException {
    if(    purpose == KeySelector.Purpose.VERIFY
        || purpose == KeySelector.Purpose.ENCRYPT ) {
      return XSecProvider.Purpose.KeyFactoryPurpose.PUBLIC;
    }
    if(    purpose == KeySelector.Purpose.SIGN
        || purpose == KeySelector.Purpose.DECRYPT ) {
      return XSecProvider.Purpose.KeyFactoryPurpose.PRIVATE;
    }
    throw new KeySelectorException("Unknown Purpose:"+purpose);
  }

  protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo, XMLCryptoContext xmlCtx) throws KeySelectorException{
    return new KeyInfoHints(keyInfo, xmlCtx);
  }

  protected KeySelectorResult select(KeyInfoHints keyInfoHints, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    return null;
  }

  /**
   * The EncryptedKey is decrypted with the context's own KeySelector. It must be a DOM-based
   * structure, or the cast to DOMStructure fails. The purpose is not consulted.
   */
  protected KeySelectorResult select(EncryptedKey encryptedKey, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    KeySelector keySelector = xmlCtx.getKeySelector();
    Element parentElement = (Element)((DOMStructure)encryptedKey).getNode();
    DOMDecryptContext decryptContext = new DOMDecryptContext(keySelector, parentElement);
    Key key;
    try {
      key = encryptedKey.decryptKey(decryptContext, algorithmMethod);
    } catch (XMLEncryptionException e) {
      throw new KeySelectorException("Failed to decrypt EncryptedKey. " + e.getMessage(), e);
    }
    return new KeySelectorResultImpl(key);
  }

  protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    return null;
  }

  /**
   * Validates the X509Data, looks for the correct certificate, 
   * extracts the public key from the given 
   * 
   * @param x509Data the data
   * @param purpose whether the key is used for verify
   * @param algorithmMethod the algorithm method.
   * @param xmlCtx the Crypto Context.
   * @return the result or <code>null</code>
   * @throws KeySelectorException if the operation cannot be performed.
   */
  protected KeySelectorResult select(X509Data x509Data, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    // check purpose, we only allow Purpose.VERIFY and Purpose.ENCRYPT
    if(    purpose != null
        && purpose != KeySelector.Purpose.VERIFY
        && purpose != KeySelector.Purpose.ENCRYPT ) {
      failReason_ += "This KeySelector only supports "+KeySelector.Purpose.VERIFY+" and "+KeySelector.Purpose.ENCRYPT+". ";
      return null;
    }

    if( x509Data==null ) {
      failReason_ += "No X509Data included in KeyInfo. ";
      return null;
    }

    String subjectDN;
    byte[] subjectKeyIdentifier;
    // parse the X509Data structure
    List crls = new ArrayList(); // X509CRLs
    List certList = new ArrayList(); // X509Certificates
    Object x509SKI = null;
    X509IssuerSerial x509IssuerSerial = null;
    String x509Certificate = null;
    List x509SubjectNameList = new ArrayList();
    List x509IssuerSerialList = new ArrayList();
    List x509SKIList = new ArrayList();
    Iterator i = x509Data.getContent().iterator();
    while( i.hasNext() ) {
      Object obj = i.next();
      if( obj instanceof X509Certificate ) {
        certList.add((X509Certificate)obj);
      } else if( obj instanceof X509CRL ) {
        crls.add(obj);
      } else if( obj instanceof String ) {
        // X509SubjectName
        x509SubjectNameList.add(obj);
      } else if( obj instanceof byte[] ) {
        // X509SKI
        x509SKIList.add(obj);
      } else if( obj instanceof X509IssuerSerial ) {
        x509IssuerSerialList.add(obj);
      }
    }

    // transform to arrays
    String[] x509SubjectNames = new String[x509SubjectNameList.size()];
    x509SubjectNameList.toArray(x509SubjectNames);
    X509IssuerSerial[] x509IssuerSerials = new X509IssuerSerial[x509IssuerSerialList.size()];
    x509IssuerSerialList.toArray(x509IssuerSerials);
    Object[] x509SKIs = new Object[x509SKIList.size()];

    // compare cert(s)

    // If there is at least one certificate, ...
    if( !certList.isEmpty() ) {
      PublicKey previousPublicKey = null;

      X509Certificate[] sunX509Certificates = new X509Certificate[certList.size()];
      certList.toArray(sunX509Certificates);
      // The source list is emptied here because it is reassigned below to the converted
      // certificates.
      certList.clear();
      Iterator iaikCertificatesIterator = null; 
      try {
        // Certificates are converted to IAIK certificates and arranged into a chain. If
        // arrangement succeeds, only element 0 of the arranged chain is a candidate and the whole
        // arranged chain is returned. If it fails, every certificate is a candidate and the
        // unarranged list is returned.
        iaik.x509.X509Certificate[] iaikX509Certificates = Util.convertCertificateChain(sunX509Certificates);
        // arrange and iterate over different certificate chains
        iaik.x509.X509Certificate[] arrangedCertificateChain = Util.arrangeCertificateChain(iaikX509Certificates, false);
        if( arrangedCertificateChain == null ) {
          // cannot arrange certificates into chain
          certList = Arrays.asList(iaikX509Certificates);
          iaikCertificatesIterator = certList.iterator();
        } else {
          // A single-element iterator, so only the first arranged certificate is tested.
          iaikCertificatesIterator = Collections.nCopies(1, arrangedCertificateChain[0]).iterator();
          certList = Arrays.asList(arrangedCertificateChain);
        }
      } catch (CertificateException ce) {
        failReason_ += "Error parsing certificate(s) in KeyInfo. ";
        return null;
      }

      // check the candidate certificate(s)
      while( iaikCertificatesIterator.hasNext() ) {
        iaik.x509.X509Certificate iaikCert = (iaik.x509.X509Certificate)iaikCertificatesIterator.next();
        subjectDN = null;
        x509SKI = null;
        x509IssuerSerial = null;
        subjectKeyIdentifier = null;

        // get publicKey
        PublicKey publicKey = iaikCert.getPublicKey();
        // check that the public key fits the algorithm
        Key transformedPublicKey = null;
        KeyFactory keyFactory;
        try {
          keyFactory = getKeyFactoryInstance(algorithmMethod, keySelectorPurpose2DelegationPurpose(purpose));
        } catch (NoSuchAlgorithmException na) {
          failReason_ += "Could not find KeyFactory for \"" + algorithmMethod.getAlgorithm() + "\". ";
          return null;
        }

        boolean matchMade;
        try {
          // translateKey throws InvalidKeyException when the certificate key does not suit the
          // algorithm, and the whole X509Data is rejected.
          transformedPublicKey = keyFactory.translateKey(publicKey);
          matchMade = true;
          // Unchained certificates are accepted only if they all carry the same public key.
          // Because the method returns at the first matching candidate, this comparison is reached
          // only after an earlier candidate failed name or serial matching.
          if( previousPublicKey != null && !publicKey.equals(previousPublicKey) ) {
            failReason_ += "Two different certificates in KeyInfo neither belong to the same chain, nor contain the same public key. ";
            return null;
          }
        } catch (InvalidKeyException invalidKey) {
          failReason_ += "Public key in certificate does not match signature method. ";
          failReason_ += "Invalid key for signature method \"" + algorithmMethod.getAlgorithm() + "\". ";
          return null;
        }
        previousPublicKey = publicKey;

        // get subject names
        if( x509SubjectNames != null && x509SubjectNames.length > 0 ) {
          try {
            for( int j=0; j < x509SubjectNames.length; j++ ) {
              String x509SubjectName = x509SubjectNames[j];
  
              // compare subject dn
              matchMade &= matchSubjectDN(iaikCert, x509SubjectName);
              if( !matchMade ) {
                failReason_ += "KeyInfo X509SubjectName ("+x509SubjectName+") does not match SubjectDN ("+getSubjectDN(iaikCert)+") of KeyInfo X509Certificate. ";
                failReason_ += "Any X509IssuerSerial, X509SKI, and X509SubjectName elements that appear MUST refer to the certificate or certificates containing the validation key.";
              }
            }
          } catch (RFC2253NameParserException n) {
            failReason_ += "Error parsing SubjectDN of certificate in KeyInfo. ";
          }
        }


        if( x509IssuerSerials != null && x509IssuerSerials.length > 0 ) {
          try {
            // Once an issuer name fails to match, issuerMatchMade stays false for the remaining
            // entries. A serial-number mismatch stops the loop.
            boolean issuerMatchMade = true;
            // compare issuerDN, serialNumber
            for( int j=0; j < x509IssuerSerials.length; j++ ) {
              X509IssuerSerial x509IssuerSerial2Match = x509IssuerSerials[j];
              // compare issuer dn
              issuerMatchMade &= matchIssuerDN(iaikCert, x509IssuerSerial2Match);
              if( !issuerMatchMade ) {
                failReason_ += "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
              }
              matchMade &= issuerMatchMade;

              // compare serial number
              if( !matchIssuerSN(iaikCert, x509IssuerSerial2Match) ) {
                failReason_ += "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate. ";
                matchMade = false;
                break;
              }
            }
          } catch (RFC2253NameParserException n) {
            failReason_ += "Error parsing IssuerDN of certificate in KeyInfo. ";
          }
        }
        

        // A candidate matches only if its key suits the algorithm and all X509SubjectName and
        // X509IssuerSerial entries agree with it. With no such entries, the first candidate with a
        // suitable key is taken.
        if( matchMade ) {
          failReason_ = null;
          // return found Key
          return new X509KeySelectorResultImpl(publicKey, certList, crls);
        }
      }
    } else {
      failReason_ += "No certificate included in X509Data. ";
    }

    return null;
  }

  protected boolean matchIssuerSN(X509Certificate certificate, X509IssuerSerial x509IssuerSerial) {
    // Serial numbers are compared by value as BigIntegers.
    boolean matchMade = x509IssuerSerial.getSerialNumber().equals(certificate.getSerialNumber());
    return matchMade;
  }

  protected static String getSubjectDN(X509Certificate certificate) throws RFC2253NameParserException {
    // The subject DN must be an iaik Name. Other principal types raise ClassCastException.
    return ((Name)certificate.getSubjectDN()).getRFC2253String();
  }

  protected static boolean matchSubjectDN(X509Certificate certificate, String subjectDnString) throws RFC2253NameParserException {
    // This is exact string equality against the RFC 2253 form of the certificate name. Differently
    // spaced or ordered spellings of the same name do not match.
    return subjectDnString.equals( getSubjectDN(certificate) );
  }

  protected boolean matchIssuerDN(iaik.x509.X509Certificate iaikCert, X509IssuerSerial x509IssuerSerial) throws RFC2253NameParserException {
    String issuerDNName = x509IssuerSerial.getIssuerName();
    Name iaikPrincipal = (Name)iaikCert.getIssuerDN();

    // Like the subject name, the issuer name is compared as an exact string with the RFC 2253
    // form.
    boolean matchMade = issuerDNName.equals(iaikPrincipal.getRFC2253String());

    return matchMade;
  }

  /**
   * @param keyValue the KeyValue
   * @param purpose the purpose
   * @param algorithmMethod the algorithm method
   * @param xmlCtx the xmlCtx
   * @return the new KeySelectorResult or <code>null</code>
   * @throws KeySelectorException if the operaton cannot be performed.
   */
  protected KeySelectorResult select(KeyValue keyValue, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    // check purpose, we only allow Purpose.VERIFY and Purpose.ENCRYPT

    if(    keyValue == null
        || (    purpose != KeySelector.Purpose.VERIFY
             && purpose != KeySelector.Purpose.ENCRYPT ) ) {
      return null;
    }

    PublicKey publicKey;
    try {
      publicKey = keyValue.getPublicKey();
    } catch (KeyException e) {
      throw new KeySelectorException("Failed to get public key from KeyValue. " + e.getMessage(), e);
    }
    
    KeyFactory keyFactory;
    Key key;
    try {
      keyFactory = getKeyFactoryInstance(algorithmMethod, keySelectorPurpose2DelegationPurpose(purpose));
      key = keyFactory.translateKey(publicKey);
    } catch( InvalidKeyException invalidKeyEx ) {
      return null;
    } catch (NoSuchAlgorithmException e) {
      return null;
    }

    return new KeySelectorResultImpl(key);
  }

  /**
   * @param x509Certificate the certificate
   * @param purpose the purpose
   * @param algorithmMethod the algorithm method
   * @param xmlCtx the xmlCtx
   * @return the new KeySelectorResult or <code>null</code>
   * @throws KeySelectorException if the operaton cannot be performed.
   */
  protected KeySelectorResult select(X509Certificate x509Certificate, Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    // check purpose, we only allow Purpose.VERIFY and Purpose.ENCRYPT
    if(    purpose != KeySelector.Purpose.VERIFY
        && purpose != KeySelector.Purpose.ENCRYPT ) {
      return null;
    }

    if( x509Certificate==null ) {
      return null;
    }

    KeyFactory keyFactory;
    Key key;

    try {
      keyFactory = getKeyFactoryInstance(algorithmMethod, keySelectorPurpose2DelegationPurpose(purpose));
      key = keyFactory.translateKey(x509Certificate.getPublicKey());
    } catch( InvalidKeyException invalidKeyEx ) {
      return null;
    } catch (NoSuchAlgorithmException e) {
      return null;
    }

    // The result carries just this one certificate as its chain and no CRLs.
    return new X509KeySelectorResultImpl((PublicKey)key, Collections.nCopies(1, x509Certificate), null);
  }

  /**
   * By default the first result wins, and null is returned when there is none. Subclasses can
   * override this to choose differently.
   */
  protected KeySelectorResult select(KeyInfoHints keyInfoHints, KeySelectorResult[] keySelectorResults) {
    if( keySelectorResults.length==0 ) {
      return null;
    } else {
      return keySelectorResults[0];
    }
  }

  protected KeySelectorResult select(Purpose purpose, AlgorithmMethod algorithmMethod, XMLCryptoContext xmlCtx) throws KeySelectorException {
    return null;
  }

  /**
   * Returns a String describing the reason, why no KeySelectorResult could be found.
   * This is useful, if e.g. verifying a signature failed due to the fact, that 
   * no appropiate KeySelectorResult could be found.
   * @return a String describing the reason why no KeySelectorResult could be found or <code>null</code>.
   */
  public String getFailReason() {
    return failReason_;
  }

  /**
   * Returns a KeyFactory for the algorithm of the given method, taking into account 
   * delegation providers.
   * 
   * @param algorithmMethod the algorithm method
   * @param keyPurpose the delegation purpose
   * @return the KeyFactory or <code>null</code> if no algorithm is given
   * @throws NoSuchAlgorithmException if no KeyFactory is available
   */
  protected KeyFactory getKeyFactoryInstance(AlgorithmMethod algorithmMethod, XSecProvider.Purpose keyPurpose) throws NoSuchAlgorithmException {
    // Returns null when the method or its algorithm is null. Otherwise a delegation provider
    // registered for "KeyFactory." plus the algorithm and this purpose takes precedence over the
    // default lookup.
    KeyFactory keyFactory = null;
    if( algorithmMethod != null ) {
      String algorithm = algorithmMethod.getAlgorithm();
      if( algorithm != null ) {
        Provider provider = XSecProvider.getDelegationProvider("KeyFactory."+algorithm, keyPurpose);
        if( provider!=null ) {
              try {
                keyFactory = KeyFactory.getInstance(algorithm, provider);
              } catch( NoSuchMethodError noSuchMethod ) {
                try {
                  keyFactory = KeyFactory.getInstance(algorithm, provider.getName());
                } catch( final NoSuchProviderException noSuchProvider ) {
                  // On runtimes without getInstance(String, Provider), the delegation provider
                  // must be registered under its name. getCause is overridden to keep the original
                  // failure.
                  throw new NoSuchAlgorithmException("Delegation for \""+algorithm+"\" for Provider \""+provider.getName()+"\" in jdk 1.3 or earlier invalid. Provider has to be registered "+ noSuchProvider.getMessage()){
                    /**
                     * @see java.lang.Throwable#getCause()
                     */
                    public Throwable getCause() {
                      return noSuchProvider;
                    }
                  };
                }
              }
        } else {
          if( keyFactory == null ) {
            keyFactory = KeyFactory.getInstance(algorithm);
          }
        }
      }
    }
    return keyFactory;
  }
}

/*
 * Checks KeyInfo content and key selection for RSA-signed XML, using in-memory test certificates
 * for a CA and a signer. setUp creates the key pairs and the two certificates, and the tests wrap
 * them in KeyName, KeyValue, X509Data and RetrievalMethod items. sign places an enveloped,
 * exclusively canonicalized Signature with the given KeyInfo and returns a fresh parse, so every
 * check works on unmarshalled objects. assertValidates serializes once, then validates a fresh
 * parse with KeySelectorImpl and IndependentKeySelectorImpl and expects an edited copy to fail
 * with each. The last test uses the same KeyInfo classes for an EncryptedKey, and decrypts with a
 * KeySelectorImpl subclass.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static iaik.xml.crypto.RoundTripTest.keyPair;
import static iaik.xml.crypto.RoundTripTest.parse;
import static iaik.xml.crypto.RoundTripTest.serialize;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * KeyInfo content (KeyName, KeyValue, X509Data, RetrievalMethod) and key selection with
 * KeySelectorImpl and IndependentKeySelectorImpl, through the provider as a user reaches it.
 */
public class KeyInfoTest {

  /**
   * Holds the only occurrence of Widget, which assertValidates swaps for Gadget to change the
   * signed content.
   */
  static final String XML = "<Order xmlns=\"urn:example:order\"><Item sku=\"A-1\">Widget</Item></Order>";

  static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  /**
   * These names serve as certificate subject and issuer DNs and also as X509SubjectName and
   * X509IssuerSerial hints, so the hints match the certificates.
   */
  static final String CA = "CN=Test CA,O=Example", SIGNER = "CN=Signer,O=Example";

  static XMLSignatureFactory fac;
  static KeyInfoFactory kif;
  static KeyPair rsa, caRsa;
  /** The signer's certificate (serial 2, with SKI) and its issuer's certificate (serial 1). */
  static X509Certificate signerCert, caCert;

  @TempDir
  static Path dir;

  /**
   * caCert is self-signed with serial 1; signerCert carries the signer key, is issued by the CA
   * with serial 2 and is signed with the CA key.
   */
  @BeforeAll
  static void setUp() throws Exception {
    XSecProvider.addAsProvider(false);
    fac = XMLSignatureFactory.getInstance("DOM");
    kif = fac.getKeyInfoFactory();
    rsa = keyPair("RSA", 2048);
    caRsa = keyPair("RSA", 2048);
    caCert = certificate(CA, caRsa.getPublic(), CA, caRsa.getPrivate(), 1);
    signerCert = certificate(SIGNER, rsa.getPublic(), CA, caRsa.getPrivate(), 2);
  }

  /** A small X.509 v3 certificate with a subject key identifier, signed with SHA256withRSA. */
  static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long serial)
      throws Exception {
    // The same identifier goes into the TBS part and the outer certificate, which X.509 requires
    // to agree.
    AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    tbs.setSerialNumber(new ASN1Integer(serial));
    tbs.setSignature(sha256Rsa);
    tbs.setIssuer(X500Name.getInstance(new X500Principal(issuer).getEncoded()));
    tbs.setSubject(X500Name.getInstance(new X500Principal(subject).getEncoded()));
    // Valid from a minute before now until an hour after, enough for a test run while tolerating
    // small clock differences.
    tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
    tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3600000)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    // The extension value is the DER OCTET STRING of ski(key), so it equals the bytes later given
    // as X509SKI.
    tbs.setExtensions(new Extensions(new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(ski(key)).getEncoded())));
    TBSCertificate tbsCert = tbs.generateTBSCertificate();
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(issuerKey);
    // The issuer signs the DER encoding of the TBS certificate; its key therefore decides which
    // key verifies the certificate.
    signature.update(tbsCert.getEncoded());
    ASN1EncodableVector cert = new ASN1EncodableVector();
    cert.add(tbsCert);
    cert.add(sha256Rsa);
    cert.add(new DERBitString(signature.sign()));
    // Certificate is the SEQUENCE of TBS, algorithm and signature bits, parsed back into a JDK
    // X509Certificate.
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
  }

  static byte[] ski(PublicKey key) throws Exception {
    // SHA-1 over the full encoded public key; since the extension and the X509SKI hint both call
    // this, they always agree.
    return MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
  }

  /** Signs XML (enveloped, exclusive c14n) with the given KeyInfo; returns the re-parsed document. */
  static Document sign(Document doc, KeyInfo keyInfo, PrivateKey key, String signatureMethod) throws Exception {
    // The empty URI with the enveloped transform digests the whole document without the Signature,
    // so any change to Widget breaks the digest.
    Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(signatureMethod, null), Collections.singletonList(ref));
    // The Signature becomes the last child of the document element, after the content being
    // signed.
    fac.newXMLSignature(si, keyInfo).sign(new DOMSignContext(key, doc.getDocumentElement()));
    // The round trip through text makes validation use unmarshalled KeyInfo rather than the
    // objects built here.
    return parse(serialize(doc));
  }

  static DOMValidateContext context(Document doc, KeySelector selector) {
    // Uses the first Signature element; each document here holds exactly one.
    return new DOMValidateContext(selector, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
  }

  static boolean validate(Document doc, KeySelector selector) throws Exception {
    DOMValidateContext ctx = context(doc, selector);
    return fac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  /** Validates with both key selectors; the document, changed after signing, must then fail. */
  static void assertValidates(Document doc) throws Exception {
    String xml = serialize(doc);
    for (KeySelector selector : new KeySelector[] { new KeySelectorImpl(), new IndependentKeySelectorImpl() }) {
      // Each selector gets its own fresh parse, so one validation cannot leave state behind for
      // the next.
      assertTrue(validate(parse(xml), selector), selector.getClass().getName());
      assertFalse(validate(parse(xml.replace("Widget", "Gadget")), selector), selector.getClass().getName());
    }
  }

  @Test
  void keyNameAndKeyValuesOfRsaDsaEcAndDhKeysComeBackAfterUnmarshal() throws Exception {
    KeyPair dh = keyPair("DH", 2048);
    javax.crypto.spec.DHParameterSpec dhParams = ((DHPublicKey) dh.getPublic()).getParams();
    byte[] seed = { 1, 2, 3, 4, 5, 6, 7, 8 };
    // The ESDH key reuses the DH key's y, p and g, with q set to p shifted right one bit, plus a
    // seed and counter, so those extra values can be checked after the round trip.
    PublicKey esdh = KeyFactory.getInstance("ESDH").generatePublic(new ESDHPublicKeySpec(
        ((DHPublicKey) dh.getPublic()).getY(), dhParams.getP(), dhParams.getP().shiftRight(1), dhParams.getG(), seed, 300));
    PublicKey ec = (PublicKey) KeyFactory.getInstance("ECDSA").translateKey(keyPair("EC", 256).getPublic());
    // The signature is always RSA and is validated with a fixed RSA key; the KeyValue only tests
    // that each key type marshals and unmarshals.
    for (PublicKey key : new PublicKey[] { rsa.getPublic(), keyPair("DSA", 1024).getPublic(), ec, esdh }) {
      Document doc = sign(parse(XML), kif.newKeyInfo(Arrays.asList(kif.newKeyName("key-1"), kif.newKeyValue(key))),
          rsa.getPrivate(), RSA_SHA256);
      DOMValidateContext ctx = context(doc, KeySelector.singletonKeySelector(rsa.getPublic()));
      XMLSignature signature = fac.unmarshalXMLSignature(ctx);
      assertTrue(signature.validate(ctx));
      List content = signature.getKeyInfo().getContent();
      assertEquals("key-1", ((KeyName) content.get(0)).getName());
      PublicKey back = ((KeyValue) content.get(1)).getPublicKey();
      // Equal encodings show the key, including domain parameters, survived marshalling.
      assertArrayEquals(key.getEncoded(), back.getEncoded(), key.getAlgorithm());
      if (key == esdh) {
        ESDHParameterSpec params = (ESDHParameterSpec) ((DHPublicKey) back).getParams();
        assertEquals(dhParams.getP().shiftRight(1), params.getQ());
        assertArrayEquals(seed, params.getSeed());
        assertEquals(300, params.getPGenCounter());
      }
      // a KeyInfo unmarshalled on its own marshals again, into another document
      Document copy = parse("<Copy/>");
      // The KeyInfo is unmarshalled from the signed document and marshalled under Copy, a
      // different document.
      kif.unmarshalKeyInfo(new DOMStructure(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0)))
          .marshal(new DOMStructure(copy.getDocumentElement()), new DOMSignContext(rsa.getPrivate(), copy));
      assertEquals("key-1", copy.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyName").item(0).getTextContent());
    }
  }

  @Test
  void x509DataWithCertificateSubjectNameIssuerSerialAndSkiComesBackAndValidates() throws Exception {
    // Issuer CA with serial 2 names the signer certificate, not the CA certificate.
    X509IssuerSerial issuerSerial = kif.newX509IssuerSerial(CA, BigInteger.valueOf(2));
    // A certificate, a subject name, an issuer serial and an SKI byte array in one X509Data; the
    // asserts below expect them back in this order.
    X509Data x509Data = kif.newX509Data(Arrays.asList(signerCert, SIGNER, issuerSerial, ski(rsa.getPublic())));
    Document doc = sign(parse(XML), kif.newKeyInfo(Collections.singletonList(x509Data)), rsa.getPrivate(), RSA_SHA256);
    assertValidates(doc);

    DOMValidateContext ctx = context(doc, new KeySelectorImpl());
    List content = ((X509Data) fac.unmarshalXMLSignature(ctx).getKeyInfo().getContent().get(0)).getContent();
    assertEquals(signerCert, content.get(0));
    assertEquals(SIGNER, content.get(1));
    assertEquals(CA, ((X509IssuerSerial) content.get(2)).getIssuerName());
    assertEquals(BigInteger.valueOf(2), ((X509IssuerSerial) content.get(2)).getSerialNumber());
    assertArrayEquals(ski(rsa.getPublic()), (byte[]) content.get(3));
  }

  @Test
  void retrievalMethodsToKeyValueAndX509DataInTheDocumentAndToFilesGiveTheKey() throws Exception {
    Path rawCert = Files.write(dir.resolve("signer.cer"), signerCert.getEncoded());
    // The same certificate is written once as raw DER and once inside an X509Data element, for the
    // two external RetrievalMethod types.
    Path x509File = Files.writeString(dir.resolve("x509data.xml"), "<X509Data xmlns=\"" + XMLSignature.XMLNS
        + "\"><X509Certificate>" + Base64.getEncoder().encodeToString(signerCert.getEncoded()) + "</X509Certificate></X509Data>");
    // same-document targets by XPointer (brackets escaped in the URI), and files
    RetrievalMethod[] methods = {
        kif.newRetrievalMethod("#xpointer(//*%5B@Id='keys'%5D/*%5B1%5D)", KeyValue.RSA_TYPE, null),
        kif.newRetrievalMethod("#xpointer(//*%5B@Id='keys'%5D/*%5B2%5D)", X509Data.TYPE, null),
        kif.newRetrievalMethod(rawCert.toUri().toString(), X509Data.RAW_X509_CERTIFICATE_TYPE, null),
        kif.newRetrievalMethod(x509File.toUri().toString(), X509Data.TYPE, null) };
    // Each RetrievalMethod is tried in its own document, so one target cannot satisfy another
    // method.
    for (RetrievalMethod method : methods) {
      Document doc = parse(XML);
      // the keys the same-document RetrievalMethods point to
      kif.newKeyInfo(Arrays.asList(kif.newKeyValue(rsa.getPublic()), kif.newX509Data(Collections.singletonList(signerCert))),
          "keys").marshal(new DOMStructure(doc.getDocumentElement()), new DOMSignContext(rsa.getPrivate(), doc));
      // The keys element lies outside the Signature, so it is also covered by the enveloped
      // digest.
      assertValidates(sign(doc, kif.newKeyInfo(Collections.singletonList(method)), rsa.getPrivate(), RSA_SHA256));
    }
  }

  @Test
  void keySelectorsFindTheKeyInKeyValuesAndInSignerFirstChainsMatchedByNameOrIssuerSerial() throws Exception {
    KeyPair dsa = keyPair("DSA", 1024), ec = keyPair("EC", 256);
    // Each key type signs with its matching signature method, and each KeyValue holds the matching
    // public key.
    assertValidates(sign(parse(XML), kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))),
        rsa.getPrivate(), RSA_SHA256));
    assertValidates(sign(parse(XML), kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(dsa.getPublic()))),
        dsa.getPrivate(), "http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
    assertValidates(sign(parse(XML), kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(
        (PublicKey) KeyFactory.getInstance("ECDSA").translateKey(ec.getPublic())))),
        ec.getPrivate(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"));

    // the signer's certificate comes first; only KeySelectorImpl arranges a chain that has the CA certificate first;
    // a KeyValue unfit for the signature method is passed over
    Object[] hints = { SIGNER, kif.newX509IssuerSerial(CA, BigInteger.valueOf(2)) };
    // The DSA KeyValue comes first yet cannot verify RSA-SHA256, so the selectors must take the
    // RSA key from the signer certificate.
    for (Object hint : hints) {
      X509Data chain = kif.newX509Data(Arrays.asList(signerCert, hint, caCert));
      assertValidates(sign(parse(XML), kif.newKeyInfo(Arrays.asList(kif.newKeyValue(dsa.getPublic()), chain)),
          rsa.getPrivate(), RSA_SHA256));
    }
    X509Data caFirst = kif.newX509Data(Arrays.asList(caCert, kif.newX509IssuerSerial(CA, BigInteger.valueOf(2)), signerCert));
    // Only KeySelectorImpl is checked for this order, so assertValidates is not used here.
    assertTrue(validate(sign(parse(XML), kif.newKeyInfo(Collections.singletonList(caFirst)), rsa.getPrivate(), RSA_SHA256),
        new KeySelectorImpl()));
  }

  @Test
  void certificateNotMatchingTheSubjectNameIsReportedInFailReason() throws Exception {
    // The subject name differs from the signer certificate's subject DN, so key selection must
    // reject the X509Data.
    X509Data x509Data = kif.newX509Data(Arrays.asList(signerCert, "CN=Someone Else,O=Example"));
    Document doc = sign(parse(XML), kif.newKeyInfo(Collections.singletonList(x509Data)), rsa.getPrivate(), RSA_SHA256);
    KeySelectorImpl selector = new KeySelectorImpl();
    // With no key selected, validation throws instead of returning false, and the reason is kept
    // on the selector.
    assertThrows(XMLSignatureException.class, () -> validate(doc, selector));
    assertTrue(selector.getFailReason().contains("X509SubjectName (CN=Someone Else,O=Example) does not match SubjectDN"),
        selector.getFailReason());
    // The subclass checks that when the only candidate is rejected, the results array given to
    // select is empty.
    IndependentKeySelectorImpl independent = new IndependentKeySelectorImpl() {
      protected KeySelectorResult select(KeyInfoHints hints, KeySelectorResult[] results) {
        assertEquals(0, results.length); // no null result is handed on
        return super.select(hints, results);
      }
    };
    assertThrows(XMLSignatureException.class, () -> validate(doc, independent));
    // IndependentKeySelectorImpl reports a fixed message without naming the subject.
    assertEquals("KeyInfo X509SubjectName does not match SubjectDN of KeyInfo X509Certificate.", independent.getFailReason());
  }

  @Test
  void encryptedDataDecryptsWithKeySelectorImplThroughItsEncryptedKey() throws Exception {
    Document doc = parse(XML);
    XMLEncryptionFactory enc = XMLEncryptionFactory.getInstance("DOM");
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(128);
    // A fresh AES-128 key encrypts the content; the EncryptedKey wraps it for the RSA key pair
    // with RSA-OAEP.
    SecretKey contentKey = kg.generateKey();
    EncryptedKey encKey = enc.newEncryptedKey(new ToBeEncryptedKey(contentKey),
        enc.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null, null),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyName("recipient"))), null, null, null, null, null);
    encKey.encrypt(new DOMEncryptContext(rsa.getPublic()));
    // Encrypts the document element with the content key and replaces it with EncryptedData whose
    // KeyInfo holds the EncryptedKey.
    enc.newEncryptedData(new DOMToBeEncryptedXML(doc.getDocumentElement(), null),
        enc.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc", null, null),
        kif.newKeyInfo(Collections.singletonList(encKey)), null, null).encrypt(new DOMEncryptContext(contentKey));

    // the recipient's private key, found by the KeyName in the EncryptedKey's KeyInfo
    KeySelectorImpl selector = new KeySelectorImpl() {
      protected KeySelectorResult select(KeyInfoHints hints, Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
        // Any other hints or purpose give null, so the private key is only handed out for the
        // wrapped key's KeyName.
        boolean recipient = purpose == Purpose.DECRYPT && hints.getContent().get(0) instanceof KeyName
            && "recipient".equals(((KeyName) hints.getContent().get(0)).getName());
        return recipient ? new KeySelectorResultImpl(rsa.getPrivate()) : null;
      }
    };
    Document parsed = parse(serialize(doc));
    // The serialized ciphertext must not hold the plaintext.
    assertFalse(serialize(parsed).contains("Widget"));
    DOMDecryptContext ctx = new DOMDecryptContext(selector, parsed.getDocumentElement());
    ((EncryptedData) enc.unmarshalEncryptedType(ctx)).decryptAndReplace(ctx);
    // Serializing both documents compares them as text, so the decrypted element must match the
    // original exactly.
    assertEquals(serialize(parse(XML)), serialize(parsed));
  }
}

/*
 * Tests XML Encryption with key agreement, where an originator and a recipient derive the same
 * secret from their own private key and the other's public key. encrypt builds an AgreementMethod
 * holding both public keys, sets the originator's private key, derives the key and either encrypts
 * the document with it or wraps a fresh AES content key in an EncryptedKey. decrypt parses the
 * result again and uses a selector that sets the recipient's private key on the unmarshalled
 * AgreementMethod and derives from the originator key read back from it. The factories and the two
 * DH key pairs are static and made once in setUp, and every test shares them.
 */
package iaik.xml.crypto.enc.keyinfo;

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
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Key agreement (xenc AgreementMethod): both parties derive one key, which encrypts and decrypts.
 */
public class KeyAgreementTest {

  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  static final String XML = "<Order xmlns=\"urn:example:order\"><Item sku=\"A-1\">Widget</Item></Order>";

  /** RFC 7919 ffdhe2048, an X9.42 group with q. */
  static final DHParameters GROUP = DHStandardGroups.rfc7919_ffdhe2048;

  static XMLEncryptionFactory fac;

  static KeyInfoFactory kif;

  static KeyPair originator, recipient;

  @BeforeAll
  static void setUp() throws Exception {
    // Registers the provider before the factories are looked up, since those lookups go through
    // the registered providers.
    XSecProvider.addAsProvider(false);
    fac = XMLEncryptionFactory.getInstance("DOM");
    kif = KeyInfoFactory.getInstance("DOM");
    // Every test reuses these two pairs; the first test makes a third pair to show that a
    // stranger's key fails.
    originator = dhKeyPair();
    recipient = dhKeyPair();
  }

  /** A JDK DH key pair of the group; its public key made an ESDHPublicKey (with q) by KeyFactory ESDH. */
  static KeyPair dhKeyPair() throws Exception {
    // The JDK generates the pair from the group's p, g and l, which leaves out the group's q.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
    kpg.initialize(new DHParameterSpec(GROUP.getP(), GROUP.getG(), GROUP.getL()));
    KeyPair kp = kpg.generateKeyPair();
    // Rebuilds the public value y through the ESDH key factory, this time with q; the test at 510
    // reads q back from the marshalled key.
    PublicKey pub = KeyFactory.getInstance("ESDH", "IAIK").generatePublic(new ESDHPublicKeySpec(
        ((DHPublicKey) kp.getPublic()).getY(), GROUP.getP(), GROUP.getQ(), GROUP.getG(), null, 0));
    // The private key stays the JDK's own, so the pair mixes two providers' key classes.
    return new KeyPair(pub, kp.getPrivate());
  }

  /** A new DigestMethod each time: a structure marshals under one parent only. */
  static DigestMethod digest(String uri) throws Exception {
    return XMLSignatureFactory.getInstance("DOM").newDigestMethod(uri, null);
  }

  /**
   * A PublicKey is wrapped in a KeyValue; anything else is taken as an XMLStructure as it stands
   * (an AgreementMethod or an EncryptedKey here), and other types fail the cast.
   */
  static KeyInfo keyInfo(Object content) throws Exception {
    return kif.newKeyInfo(Collections.singletonList(
        (content instanceof PublicKey) ? kif.newKeyValue((PublicKey) content) : (XMLStructure) content));
  }

  /**
   * The originator derives the key for uri and encrypts XML with it (uri a key wrap: wraps the
   * AES content key of the EncryptedData in an EncryptedKey); returns the serialized document.
   */
  static String encrypt(String uri, byte[] nonce, DigestMethod dm, KeyPair orig, KeyPair recip) throws Exception {
    // The cast gives access to setPrivateKey and generateSecretKey, which this test calls on the
    // implementation class. A null dm leaves the parameter spec null, so no DigestMethod is
    // written.
    AgreementMethodImpl am = (AgreementMethodImpl) fac.newAgreementMethod(AgreementMethod.DH, nonce,
        keyInfo(orig.getPublic()), keyInfo(recip.getPublic()), (dm == null) ? null : new DHKeyAgreementParameterSpec(dm));
    am.setPrivateKey(orig.getPrivate());
    EncryptionMethod method = fac.newEncryptionMethod(uri, null, null);
    // Derived from the originator's private key and the recipient's public key; its length follows
    // the method URI, and 549 shows that a URI with no known key size is refused.
    SecretKey agreed = am.generateSecretKey(method, recip.getPublic());
    Document doc = parse(XML);
    EncryptedData data;
    // With a key-wrap URI, the agreed key wraps a new AES content key. The EncryptedKey carries
    // the AgreementMethod, and the EncryptedData, under aes128-cbc, carries that EncryptedKey in
    // its KeyInfo.
    if (uri.contains("#kw-")) {
      SecretKey contentKey = KeyGenerator.getInstance("AES").generateKey();
      EncryptedKey encKey = fac.newEncryptedKey(new ToBeEncryptedKey(contentKey), method, keyInfo(am),
          null, null, null, null, null);
      encKey.encrypt(new DOMEncryptContext(agreed));
      // The whole document element is encrypted, so the EncryptedData becomes the root; decrypt
      // relies on this by handing the document element to the context.
      data = fac.newEncryptedData(new DOMToBeEncryptedXML(doc.getDocumentElement(), null),
          fac.newEncryptionMethod(XENC + "aes128-cbc", null, null), keyInfo(encKey), null, null);
      data.encrypt(new DOMEncryptContext(contentKey));
    } else {
      // Otherwise the agreed key encrypts the document itself, and the AgreementMethod sits
      // directly in the EncryptedData's KeyInfo.
      data = fac.newEncryptedData(new DOMToBeEncryptedXML(doc.getDocumentElement(), null), method,
          keyInfo(am), null, null);
      data.encrypt(new DOMEncryptContext(agreed));
    }
    return serialize(doc);
  }

  /** The recipient's selector: derives the key from the parsed AgreementMethod and the originator's key in it. */
  static KeySelectorImpl recipientSelector(final KeyPair recip) {
    return new KeySelectorImpl() {
      // This hook receives the AgreementMethod as unmarshalled from the document, so the
      // recipient's private key is set on that parsed instance. In the key-wrap case, method is
      // the EncryptedKey's kw method, so the derived key matches the wrap size.
      protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose,
          AlgorithmMethod method, XMLCryptoContext ctx) throws KeySelectorException {
        try {
          AgreementMethodImpl am = (AgreementMethodImpl) agreementMethod;
          am.setPrivateKey(recip.getPrivate());
          return new KeySelectorResultImpl(am.generateSecretKey((EncryptionMethod) method, originatorKey(am)));
        } catch (Exception e) {
          // Any failure in the cast, the lookup of the originator key or the derivation reaches
          // the caller as a KeySelectorException.
          throw new KeySelectorException(e);
        }
      }
    };
  }

  static PublicKey originatorKey(AgreementMethod am) throws Exception {
    // Expects the originator KeyInfo's first entry to be a KeyValue, as keyInfo(PublicKey) writes
    // it; any other entry fails the cast.
    return ((KeyValue) ((KeyInfo) am.getOriginatorKeyInfo()).getContent().get(0)).getPublicKey();
  }

  /** Decrypts the document (freshly parsed) with the recipient's selector; returns it serialized. */
  static String decrypt(String encrypted, KeyPair recip) throws Exception {
    Document parsed = parse(encrypted);
    DOMDecryptContext ctx = new DOMDecryptContext(recipientSelector(recip), parsed.getDocumentElement());
    ((EncryptedData) fac.unmarshalEncryptedType(ctx)).decryptAndReplace(ctx);
    return serialize(parsed);
  }

  @Test
  void dhAgreedKeyDecryptsForEachCipherAndKeyWrapWithAndWithoutNonceAndDigest() throws Exception {
    String[] uris = { "aes128-cbc", "aes256-cbc", "tripledes-cbc", "kw-aes128" };
    // Four URIs, each run with and without a nonce and digest, give eight round trips.
    for (int i = 0; i < uris.length; i++) {
      for (int withNonceAndDigest = 0; withNonceAndDigest < 2; withNonceAndDigest++) {
        String encrypted = (withNonceAndDigest == 0) ? encrypt(XENC + uris[i], null, null, originator, recipient)
            : encrypt(XENC + uris[i], "nonce-1".getBytes("UTF-8"), digest(DigestMethod.SHA256), originator, recipient);
        assertFalse(encrypted.contains("Widget"), uris[i]);
        assertEquals(serialize(parse(XML)), decrypt(encrypted, recipient), uris[i] + " " + withNonceAndDigest);
      }
    }
    // a third party's key derives another key
    final String encrypted = encrypt(XENC + "aes128-cbc", null, null, originator, recipient);
    final KeyPair other = dhKeyPair();
    // A third pair yields a different agreed key, so decryption must fail; any exception type is
    // accepted.
    assertThrows(Exception.class, () -> decrypt(encrypted, other));
  }

  @Test
  void agreementMethodWithDigestMethodMarshalsAndUnmarshals() throws Exception {
    Document parsed = parse(encrypt(XENC + "aes128-cbc", "nonce-1".getBytes("UTF-8"), digest(DigestMethod.SHA256), originator, recipient));
    Element amElement = (Element) parsed.getElementsByTagNameNS(XENC, "AgreementMethod").item(0);
    // The marshalled children must appear in exactly this order. childNames skips non-element
    // nodes, so whitespace or comments do not count.
    assertEquals("KA-Nonce DigestMethod OriginatorKeyInfo RecipientKeyInfo", childNames(amElement));

    // A plain KeySelectorImpl is enough here because the test only unmarshals the data and never
    // decrypts it.
    DOMDecryptContext ctx = new DOMDecryptContext(new KeySelectorImpl(), parsed.getDocumentElement());
    EncryptedData data = (EncryptedData) fac.unmarshalEncryptedType(ctx);
    // The AgreementMethod is the first KeyInfo entry because aes128-cbc is not a key wrap, so
    // encrypt placed it directly.
    AgreementMethod am = (AgreementMethod) data.getKeyInfo().getContent().get(0);
    assertEquals(AgreementMethod.DH, am.getAlgorithm());
    assertArrayEquals("nonce-1".getBytes("UTF-8"), am.getKANonce());
    assertEquals(DigestMethod.SHA256,
        ((DHKeyAgreementParameterSpec) am.getParameterSpec()).getDigestMethod().getAlgorithm());
    // The cast to ESDHParameterSpec and the matching p, q and g show that the group parameters,
    // including q, survived marshalling.
    ESDHParameterSpec group = (ESDHParameterSpec) ((DHPublicKey) originatorKey(am)).getParams();
    assertEquals(GROUP.getP(), group.getP());
    assertEquals(GROUP.getQ(), group.getQ());
    assertEquals(GROUP.getG(), group.getG());
    assertArrayEquals(originator.getPublic().getEncoded(), originatorKey(am).getEncoded());
  }

  static String childNames(Element e) {
    StringBuilder names = new StringBuilder();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        // Writes a space only between names, so children A and B give "A B".
        names.append((names.length() == 0) ? "" : " ").append(n.getLocalName());
      }
    }
    return names.toString();
  }

  @Test
  void ecdhAgreedKeyDecrypts() throws Exception {
    KeyFactory ecdsa = KeyFactory.getInstance("ECDSA", "IAIK");
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec("secp256r1"));
    // Index 0 is the originator and index 1 the recipient, matching the order of the arguments to
    // encrypt and decrypt below.
    KeyPair[] pairs = new KeyPair[2];
    for (int i = 0; i < 2; i++) {
      KeyPair kp = kpg.generateKeyPair();
      // the recipient keeps the JDK's private key
      pairs[i] = new KeyPair((PublicKey) ecdsa.translateKey(kp.getPublic()),
          (i == 0) ? (PrivateKey) ecdsa.translateKey(kp.getPrivate()) : kp.getPrivate());
    }
    String encrypted = encrypt(XENC + "aes128-cbc", "nonce-1".getBytes("UTF-8"), digest(DigestMethod.SHA256), pairs[0], pairs[1]);
    assertEquals(serialize(parse(XML)), decrypt(encrypted, pairs[1]));
  }

  @Test
  void derivationRefusesMissingPrivateKeyUnknownKeySizeAndUnknownDigest() throws Exception {
    EncryptionMethod aes = fac.newEncryptionMethod(XENC + "aes128-cbc", null, null);
    // No nonce, KeyInfos or parameters are given; with no private key set, derivation must be
    // refused first.
    AgreementMethodImpl am = (AgreementMethodImpl) fac.newAgreementMethod(AgreementMethod.DH, null, null, null, null);
    assertRefused("without private key", am, aes);
    am.setPrivateKey(originator.getPrivate());
    // With the private key now set, this camellia URI is refused because no key size is known for
    // it.
    assertRefused("No keySize", am, fac.newEncryptionMethod("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc", null, null));

    // A DigestMethod with an unknown URI must make derivation fail, with a message that names the
    // URI.
    AgreementMethodImpl unknownDigest = (AgreementMethodImpl) fac.newAgreementMethod(AgreementMethod.DH, null, null, null,
        new DHKeyAgreementParameterSpec(digest("urn:example:no-such-digest")));
    unknownDigest.setPrivateKey(originator.getPrivate());
    assertRefused("no-such-digest", unknownDigest, aes);
  }

  static void assertRefused(String message, AgreementMethodImpl am, EncryptionMethod method) {
    // Always derives against the shared recipient public key. The test passes only when the thrown
    // message contains the expected text, and a failure shows the actual message.
    String got = assertThrows(XMLEncryptionException.class, () -> am.generateSecretKey(method, recipient.getPublic())).getMessage();
    assertTrue(got.contains(message), got);
  }
}

/*
 * Checks each signature, MAC and digest URI the provider offers, and its key-factory URIs. sign
 * builds an enveloped signature over XML for a URI, a parameter spec, a digest and a key;
 * assertValidates parses the result afresh and requires the original to validate and a copy with
 * Widget replaced by Gadget to fail, returning the valid XMLSignature. assertFamily runs both over
 * a list of URIs, with the key found through a KeyValue. Several tests then compare signature
 * values, MAC lengths and reference digests with what the JDK's own Signature and MessageDigest
 * give.
 */
package iaik.xml.crypto.alg;

import static iaik.xml.crypto.RoundTripTest.keyPair;
import static iaik.xml.crypto.RoundTripTest.parse;
import static iaik.xml.crypto.RoundTripTest.serialize;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every signature, MAC, digest and key-factory URI of the provider: sign, validate after a fresh
 * parse, and a changed document fails.
 */
public class AlgorithmsTest {

  /**
   * Already in exclusive canonical form, which the digest test relies on when it digests these
   * exact bytes.
   */
  static final String XML = "<Order xmlns=\"urn:example:order\"><Item sku=\"A-1\">Widget</Item></Order>";

  /**
   * Prefixes of the algorithm URIs under the three xmldsig-more namespaces the tests use.
   */
  static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";

  static final String MORE07 = "http://www.w3.org/2007/05/xmldsig-more#";

  static final String MORE21 = "http://www.w3.org/2021/04/xmldsig-more#";

  /**
   * Obtained after addAsProvider has put the provider ahead of XMLDSig, so the unqualified lookup
   * returns its factory; shared by every test.
   */
  static XMLSignatureFactory fac;

  static KeyPair rsa;

  @BeforeAll
  static void setUp() throws Exception {
    XSecProvider.addAsProvider(false);
    fac = XMLSignatureFactory.getInstance("DOM");
    rsa = keyPair("RSA", 2048);
  }

  /** Signs XML enveloped; a KeyValue of keyValue is added unless it is null. */
  static String sign(String uri, SignatureMethodParameterSpec spec, String digest, Key key, PublicKey keyValue)
      throws Exception {
    Document doc = parse(XML);
    Reference ref = fac.newReference("", fac.newDigestMethod(digest, null),
        List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(uri, spec), List.of(ref));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    // With keyValue null the signature has no KeyInfo; MAC and EdDSA tests pass null and give the
    // key through a singleton selector instead.
    fac.newXMLSignature(si, keyValue == null ? null : kif.newKeyInfo(List.of(kif.newKeyValue(keyValue))))
        .sign(new DOMSignContext(key, doc.getDocumentElement()));
    return serialize(doc);
  }

  /** Validates a fresh parse of signed and of a changed copy, which must fail; returns the former. */
  static XMLSignature assertValidates(String signed, KeySelector selector) throws Exception {
    XMLSignature sig = null;
    // The changed copy is validated first, so when the loop ends sig holds the valid signature
    // that is returned.
    for (String xml : List.of(signed.replace("Widget", "Gadget"), signed)) {
      DOMValidateContext ctx = new DOMValidateContext(selector,
          parse(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
      sig = fac.unmarshalXMLSignature(ctx);
      // Compares references: the changed copy is a different string object, so only the original
      // must validate. The XML text is the failure message.
      assertEquals(xml == signed, sig.validate(ctx), xml);
    }
    return sig;
  }

  static void assertFamily(List<String> uris, KeyPair kp) throws Exception {
    for (String uri : uris) {
      // Every member of a family uses a SHA-256 reference digest and a KeyValue holding the public
      // key.
      assertValidates(sign(uri, null, DigestMethod.SHA256, kp.getPrivate(), kp.getPublic()), new KeySelectorImpl());
    }
  }

  @Test
  void rsaSignaturesValidateThroughKeyValue() throws Exception {
    assertFamily(List.of("http://www.w3.org/2000/09/xmldsig#rsa-sha1", MORE + "rsa-sha224", MORE + "rsa-sha256",
        MORE + "rsa-sha384", MORE + "rsa-sha512", MORE + "rsa-md5", MORE + "rsa-ripemd160"), rsa);
  }

  @Test
  void dsaAndEcdsaSignaturesValidateThroughKeyValue() throws Exception {
    assertFamily(List.of("http://www.w3.org/2000/09/xmldsig#dsa-sha1"), keyPair("DSA", 1024));
    KeyPair ec = keyPair("EC", 256);
    // The EC public key is translated through the key factory registered under the URI and is then
    // used as KeyValue and for verifying.
    PublicKey ecPublic = (PublicKey) KeyFactory.getInstance(MORE + "ecdsa-sha256").translateKey(ec.getPublic());
    // The RIPEMD-160 variant is taken from the 2007 namespace, the rest from the 2001 one.
    assertFamily(List.of(MORE + "ecdsa-sha1", MORE + "ecdsa-sha224", MORE + "ecdsa-sha256", MORE + "ecdsa-sha384",
        MORE + "ecdsa-sha512", MORE07 + "ecdsa-ripemd160"), new KeyPair(ecPublic, ec.getPrivate()));

    // signing into a buffer and verifying from one give and take the XML form r || s too
    Signature ecdsa = Signature.getInstance(MORE + "ecdsa-sha256");
    ecdsa.initSign(ec.getPrivate());
    ecdsa.update(XML.getBytes());
    // The buffer leaves room around the output: sign starts at offset 8 and may use up to 72
    // bytes.
    byte[] buffer = new byte[80];
    // On a 256-bit curve r and s take 32 bytes each, so the XML form r || s is 2 × 32 = 64 bytes.
    assertEquals(64, ecdsa.sign(buffer, 8, 72));
    ecdsa.initVerify(ecPublic);
    ecdsa.update(XML.getBytes());
    // Verification reads exactly those 64 bytes back from offset 8.
    assertTrue(ecdsa.verify(buffer, 8, 64));
  }

  @Test
  void rsaPssSignaturesValidateWithTheirParameters() throws Exception {
    List<String> mgf1 = new ArrayList<String>();
    // Fourteen digests, each giving a URI such as MORE07 + "sha256-rsa-MGF1".
    for (String digest : List.of("md2", "md5", "sha1", "sha224", "sha256", "sha384", "sha512", "sha3-224",
        "sha3-256", "sha3-384", "sha3-512", "ripemd128", "ripemd160", "whirlpool")) {
      mgf1.add(MORE07 + digest + "-rsa-MGF1");
    }
    assertFamily(mgf1, rsa);
    // rsa-pss without parameters means SHA-256, MGF1 with SHA-256, salt length 32; no TrailerField means 1
    RSASSAPSSParameterImpl[] specs = { null, new RSASSAPSSParameterImpl(fac.newDigestMethod(DigestMethod.SHA512, null),
        20, null, fac.newDigestMethod(MORE + "sha384", null), MORE07 + "MGF1") };
    // Paired by index with specs: each is the PSSParameterSpec that SunRsaSign must be given to
    // verify the same signature value.
    PSSParameterSpec[] jdkSpecs = { new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1),
        new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA384, 20, 1) };
    for (int i = 0; i < specs.length; i++) {
      XMLSignature sig = assertValidates(sign(MORE07 + "rsa-pss", specs[i], DigestMethod.SHA256, rsa.getPrivate(),
          rsa.getPublic()), new KeySelectorImpl());
      Signature pss = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
      pss.setParameter(jdkSpecs[i]);
      pss.initVerify(rsa.getPublic());
      // Checks the XML signature value on its own, over the canonical SignedInfo bytes, so that
      // the parameters written into the XML match those used to sign.
      pss.update(sig.getSignedInfo().getCanonicalizedData().readAllBytes());
      assertTrue(pss.verify(sig.getSignatureValue().getValue()), jdkSpecs[i].getDigestAlgorithm());
    }
  }

  @Test
  void eddsaSignaturesValidateWithKeysOfTheirKeyFactory() throws Exception {
    // Size 0 keeps each curve's own key size.
    KeyPair ed25519 = keyPair("Ed25519", 0);
    KeyPair ed448 = keyPair("Ed448", 0);
    for (String variant : List.of("ed25519", "ed25519ph", "ed25519ctx", "ed448", "ed448ph")) {
      // The ed448 and ed448ph variants take the Ed448 pair, all others the Ed25519 pair.
      KeyPair kp = variant.startsWith("ed448") ? ed448 : ed25519;
      String uri = MORE21 + "eddsa-" + variant;
      // The verifying key comes from the key factory registered under the same URI, while signing
      // uses the JDK's private key.
      Key key = KeyFactory.getInstance(uri).translateKey(kp.getPublic());
      assertValidates(sign(uri, null, DigestMethod.SHA256, kp.getPrivate(), null),
          KeySelector.singletonKeySelector(key));
    }
  }

  @Test
  void hmacsValidateTruncatedAndRefuseTooShortOutput() throws Exception {
    // A 32-byte key, as its text spells out.
    SecretKeySpec key = new SecretKeySpec("a shared secret of thirty-two b.".getBytes("UTF-8"), "HMAC");
    // Full MAC output in bits for each URI.
    Map<String, Integer> bits = Map.of("http://www.w3.org/2000/09/xmldsig#hmac-sha1", 160, MORE + "hmac-sha224", 224,
        MORE + "hmac-sha256", 256, MORE + "hmac-sha384", 384, MORE + "hmac-sha512", 512, MORE + "hmac-md5", 128,
        MORE + "hmac-ripemd160", 160);
    for (Map.Entry<String, Integer> e : bits.entrySet()) {
      // Half the output, but at least 80 bits: hmac-sha256 gives 128, while hmac-sha1 gives 80 and
      // hmac-md5 gives 80 too, not 64.
      int truncated = Math.max(80, e.getValue() / 2);
      for (HMACParameterSpec spec : new HMACParameterSpec[] { null, new HMACParameterSpec(truncated) }) {
        XMLSignature sig = assertValidates(sign(e.getKey(), spec, DigestMethod.SHA256, key, null),
            KeySelector.singletonKeySelector(key));
        // Without a spec the full output is kept, for example 256 / 8 = 32 bytes for hmac-sha256;
        // truncated to 80 bits it is 10 bytes.
        assertEquals((spec == null ? e.getValue() : truncated) / 8, sig.getSignatureValue().getValue().length);
      }
    }
    // For hmac-sha256, 120 bits is refused even though 128 passed in the loop above, where
    // hmac-sha1 and hmac-md5 also passed at 80 bits.
    XMLSignatureException refused = assertThrows(XMLSignatureException.class,
        () -> sign(MORE + "hmac-sha256", new HMACParameterSpec(120), DigestMethod.SHA256, key, null));
    assertTrue(refused.getMessage().contains("HMACOutputLength cannot be < 128"), refused.getMessage());
  }

  @Test
  void digestMethodsGiveTheDigestOfTheReferencedOctets() throws Exception {
    // Pairs of a digest method URI and the JDK's name for that algorithm, read two at a time.
    String[] uriAndName = { DigestMethod.SHA1, "SHA-1", MORE + "sha224", "SHA-224", DigestMethod.SHA256, "SHA-256",
        MORE + "sha384", "SHA-384", DigestMethod.SHA512, "SHA-512", DigestMethod.RIPEMD160, "RIPEMD160", MORE + "md5",
        "MD5", MORE07 + "sha3-224", "SHA3-224", MORE07 + "sha3-256", "SHA3-256", MORE07 + "sha3-384", "SHA3-384",
        MORE07 + "sha3-512", "SHA3-512" };
    // The MAC method and key stay the same throughout; only the reference's digest method varies.
    SecretKeySpec key = new SecretKeySpec(new byte[20], "HMAC");
    for (int i = 0; i < uriAndName.length; i += 2) {
      XMLSignature sig = assertValidates(sign("http://www.w3.org/2000/09/xmldsig#hmac-sha1", null, uriAndName[i], key,
          null), KeySelector.singletonKeySelector(key));
      // exclusive c14n of the document without its enveloped signature gives XML back
      byte[] expected = MessageDigest.getInstance(uriAndName[i + 1]).digest(XML.getBytes("UTF-8"));
      assertArrayEquals(expected, ((Reference) sig.getSignedInfo().getReferences().get(0)).getDigestValue(),
          uriAndName[i]);
    }
  }

  @Test
  void referenceOverSuppliedNodeSetWithdrawsItsNamespaceDeclarations() throws Exception {
    Document doc = parse(XML);
    // A supplied node set holding only the document element, so the reference does not dereference
    // its URI.
    NodeSetData result = () -> List.of(doc.getDocumentElement()).iterator();
    // No transforms were applied before the supplied result, and exclusive canonicalization is the
    // one transform declared.
    Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), null, result,
        List.of(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.HMAC_SHA1, null), List.of(ref));
    SecretKeySpec key = new SecretKeySpec(new byte[20], "HMAC");
    fac.newXMLSignature(si, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
    Element item = (Element) doc.getDocumentElement().getFirstChild();
    // After signing, the first child Item carries a namespace declaration besides sku, as the
    // message states.
    assertEquals(2, item.getAttributes().getLength(), "sku and the distributed xmlns");
    // Validating the reference alone, from a context at the last child of the root, which after
    // enveloped signing is the Signature element.
    ref.validate(new DOMValidateContext(key, doc.getDocumentElement().getLastChild()));
    // After validation only sku remains, so the declaration has been taken off the item again.
    assertEquals(1, item.getAttributes().getLength(), serialize(doc));
  }
}

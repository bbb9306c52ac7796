/*
 * Signs an order document enveloped under RSA-SHA256, and encrypts its document element under a
 * fresh AES key that is wrapped with RSA-OAEP. Each result is checked after serializing and
 * parsing again. The static helpers keyPair, parse, serialize and validate and the XML constant
 * are also used by ProviderTest and AlgorithmsTest. setUp registers the provider ahead of XMLDSig
 * and makes the RSA pair before any test.
 */
package iaik.xml.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The README example's two jobs, through the provider as a user reaches it.
 */
public class RoundTripTest {

  /**
   * Has a default namespace and an attribute, so canonicalization must render both. Replacing
   * Widget with Gadget changes only the item text.
   */
  static final String XML = "<Order xmlns=\"urn:example:order\"><Item sku=\"A-1\">Widget</Item></Order>";

  /**
   * Made once in setUp; used to sign here, and its public key wraps the AES key in the encryption
   * test.
   */
  static KeyPair rsa;

  @BeforeAll
  static void setUp() throws Exception {
    XSecProvider.addAsProvider(false);
    rsa = keyPair("RSA", 2048);
  }

  /** A new key pair; size 0 keeps the generator's default. */
  public static KeyPair keyPair(String algorithm, int size) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
    // Size 0 is for Ed25519 and Ed448 in AlgorithmsTest, whose generators come with a fixed curve.
    if (size > 0) {
      kpg.initialize(size);
    }
    return kpg.generateKeyPair();
  }

  public static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Without namespace awareness elements have no namespace URI, so getElementsByTagNameNS would
    // find no Signature and canonicalization would see no namespaces.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  public static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A transformer made without a stylesheet copies the tree to bytes as it stands after signing
    // or encryption.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toString("UTF-8");
  }

  @Test
  void signedDocumentValidatesAfterFreshParseAndFailsWhenChanged() throws Exception {
    Document doc = parse(XML);
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // URI "" with the ENVELOPED transform signs the whole document except the Signature element
    // that is inserted into it.
    Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    SignedInfo si = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
        Collections.singletonList(ref));
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))))
        .sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    String signed = serialize(doc);

    // Validating a fresh parse shows that the serialized form, not just the signing DOM, carries a
    // valid signature.
    assertTrue(validate(fac, parse(signed)));
    // Changing only the item text must make the reference digest, and so validation, fail.
    assertFalse(validate(fac, parse(signed.replace("Widget", "Gadget"))));
  }

  static boolean validate(XMLSignatureFactory fac, Document doc) throws Exception {
    // Takes the first Signature element in the XMLDSig namespace; the signed documents here hold
    // exactly one.
    Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), sig);
    return fac.unmarshalXMLSignature(ctx).validate(ctx);
  }

  @Test
  void encryptedDocumentElementDecryptsThroughEncryptedKey() throws Exception {
    Document doc = parse(XML);
    XMLEncryptionFactory fac = XMLEncryptionFactory.getInstance("DOM");
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    // 128 bits matches the aes128-cbc method used for the content below.
    kg.init(128);
    SecretKey contentKey = kg.generateKey();
    // The AES key is wrapped with the RSA public key under RSA-OAEP and encrypted before it goes
    // into the KeyInfo of the EncryptedData.
    EncryptedKey encKey = fac.newEncryptedKey(new ToBeEncryptedKey(contentKey),
        fac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null, null),
        null, null, null, null, null, null);
    encKey.encrypt(new DOMEncryptContext(rsa.getPublic()));
    KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
    // The whole document element is to be encrypted, so after encryption the EncryptedData takes
    // its place.
    EncryptedData encData = fac.newEncryptedData(new DOMToBeEncryptedXML(doc.getDocumentElement(), null),
        fac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc", null, null),
        kif.newKeyInfo(Collections.singletonList(encKey)), null, null);
    encData.encrypt(new DOMEncryptContext(contentKey));
    String encrypted = serialize(doc);
    // The plaintext item text must no longer appear anywhere in the output.
    assertFalse(encrypted.contains("Widget"));

    Document parsed = parse(encrypted);
    // The selector ignores purpose and method and always answers with the RSA private key, which
    // unwraps the EncryptedKey; the recovered AES key then decrypts the content.
    KeySelectorImpl selector = new KeySelectorImpl() {
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
        return new KeySelectorResultImpl(rsa.getPrivate());
      }
    };
    // The context starts at the document element, which after parsing is the EncryptedData.
    DOMDecryptContext ctx = new DOMDecryptContext(selector, parsed.getDocumentElement());
    ((EncryptedData) fac.unmarshalEncryptedType(ctx)).decryptAndReplace(ctx);
    // Both sides go through the same parse and serialize path, so the comparison only checks
    // whether the content came back.
    assertEquals(serialize(parse(XML)), serialize(parsed));
  }
}

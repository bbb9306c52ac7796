package iaik.xml.crypto.enc;

import static iaik.xml.crypto.RoundTripTest.keyPair;
import static iaik.xml.crypto.RoundTripTest.parse;
import static iaik.xml.crypto.RoundTripTest.serialize;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML Encryption jobs, through the provider as a user reaches it.
 */
public class EncryptionTest {

  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  static final String XENC11 = "http://www.w3.org/2009/xmlenc11#";
  static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";
  static final String XML = "<Order><Item sku=\"A-1\">Widget</Item><Note>n</Note></Order>";
  static final byte[] OCTETS = "octets \u0000\u0001\u00ff to encrypt".getBytes();

  static XMLEncryptionFactory fac;
  static KeyInfoFactory kif;
  static KeyPair rsa;

  @BeforeAll
  static void setUp() throws Exception {
    XSecProvider.addAsProvider(false);
    fac = XMLEncryptionFactory.getInstance("DOM");
    kif = KeyInfoFactory.getInstance("DOM");
    rsa = keyPair("RSA", 2048);
  }

  static SecretKey key(String alg, int bits) throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance(alg);
    kg.init(bits);
    return kg.generateKey();
  }

  /** A selector that hands in the key through the hint-free hook, and only for decryption. */
  static KeySelector selector(final Key key) {
    return new KeySelectorImpl() {
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
        return (purpose == Purpose.DECRYPT) ? new KeySelectorResultImpl(key) : null;
      }
    };
  }

  static Element first(Document doc, String ns, String name) {
    return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
  }

  static String read(InputStream in) throws Exception {
    return new String(in.readAllBytes(), "ISO-8859-1");
  }

  @Test
  void blockCiphersEncryptElementAndContent() throws Exception {
    String[][] ciphers = { { XENC + "aes128-cbc", "AES", "128" }, { XENC + "aes192-cbc", "AES", "192" },
        { XENC + "aes256-cbc", "AES", "256" }, { XENC11 + "aes128-gcm", "AES", "128" },
        { XENC11 + "aes192-gcm", "AES", "192" }, { XENC11 + "aes256-gcm", "AES", "256" },
        { XENC + "tripledes-cbc", "DESede", "168" }, { MORE + "camellia128-cbc", "Camellia", "128" },
        { MORE + "camellia192-cbc", "Camellia", "192" }, { MORE + "camellia256-cbc", "Camellia", "256" },
        { MORE + "arcfour", "ARCFOUR", "128" } };
    for (String[] c : ciphers) {
      SecretKey k = key(c[1], Integer.parseInt(c[2]));
      for (boolean content : new boolean[] { false, true }) {
        Document doc = parse(XML);
        Element item = first(doc, null, "Item");
        fac.newEncryptedData(content ? new DOMToBeEncryptedXML(item.getChildNodes(), null)
            : new DOMToBeEncryptedXML(item, null), fac.newEncryptionMethod(c[0], null, null), null, null, null)
            .encrypt(new DOMEncryptContext(k));
        String encrypted = serialize(doc);
        assertFalse(encrypted.contains("Widget"), c[0]);
        assertEquals(content ? "Item" : "Order", first(doc, XENC, "EncryptedData").getParentNode().getLocalName());

        Document parsed = parse(encrypted);
        DOMDecryptContext ctx = new DOMDecryptContext(selector(k), first(parsed, XENC, "EncryptedData"));
        EncryptedData data = (EncryptedData) fac.unmarshalEncryptedType(ctx);
        // decrypt, then decryptAndReplace with the same EncryptionMethod
        assertTrue(read(data.decrypt(ctx)).contains("Widget"), c[0]);
        data.decryptAndReplace(ctx);
        assertEquals(serialize(parse(XML)), serialize(parsed), c[0]);
      }
    }
  }

  @Test
  void octetsEncryptUnderTheGivenParent() throws Exception {
    SecretKey k = key("AES", 256);
    Document doc = parse("<Store><Last/></Store>");
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS), null,
        "application/octet-stream", null), fac.newEncryptionMethod(XENC11 + "aes256-gcm", null, null), null, null,
        "ed").encrypt(new DOMEncryptContext(k, doc.getDocumentElement(), doc.getDocumentElement().getFirstChild()));

    Element ed = first(parse(serialize(doc)), XENC, "EncryptedData");
    assertEquals("Store", ed.getParentNode().getLocalName());
    assertEquals("Last", ed.getNextSibling().getLocalName());
    assertEquals("application/octet-stream", ed.getAttribute("MimeType"));
    DOMDecryptContext ctx = new DOMDecryptContext(k, ed);
    assertArrayEquals(OCTETS, fac.unmarshalEncryptedType(ctx).decrypt(ctx).readAllBytes());
  }

  /**
   * Encrypts the Item element with dataUri under contentKey, which is carried in an EncryptedKey
   * (keyUri, under kek) inside the EncryptedData's KeyInfo; returns the document parsed again.
   */
  static Document encryptWithCarriedKey(String keyUri, EncryptionMethodParameterSpec spec, Key kek,
      String dataUri, SecretKey contentKey) throws Exception {
    Document doc = parse(XML);
    EncryptedKey ek = fac.newEncryptedKey(new ToBeEncryptedKey(contentKey), fac.newEncryptionMethod(keyUri, null, spec),
        null, null, Arrays.asList(fac.newDataReference("#ed", null), fac.newKeyReference("#other", null)),
        "carried", "bob", "ek");
    ek.encrypt(new DOMEncryptContext(kek));
    fac.newEncryptedData(new DOMToBeEncryptedXML(first(doc, null, "Item"), null),
        fac.newEncryptionMethod(dataUri, null, null), kif.newKeyInfo(Collections.singletonList(ek)), null, "ed")
        .encrypt(new DOMEncryptContext(contentKey));
    String encrypted = serialize(doc);
    assertFalse(encrypted.contains("Widget"), keyUri);
    return parse(encrypted);
  }

  @Test
  void keyTransportsCarryTheKeyFoundByKeySelectorImpl() throws Exception {
    XMLSignatureFactory sf = XMLSignatureFactory.getInstance("DOM");
    byte[] label = { 1, 2, 3, 4 };
    RSAOAEPParameterSpec oaep = new RSAOAEPParameterSpec(sf.newDigestMethod(DigestMethod.SHA256, null), label);
    Object[][] transports = { { XENC + "rsa-1_5", null }, { XENC + "rsa-oaep-mgf1p", null },
        { XENC + "rsa-oaep-mgf1p", oaep } };
    for (Object[] t : transports) {
      SecretKey contentKey = key("AES", 128);
      Document parsed = encryptWithCarriedKey((String) t[0], (EncryptionMethodParameterSpec) t[1], rsa.getPublic(),
          XENC + "aes128-cbc", contentKey);
      if (t[1] != null) {
        // DigestMethod and OAEPparams are written, and used: a plain JCA OAEP cipher with them unwraps the key
        assertEquals(DigestMethod.SHA256, first(parsed, XMLSignature.XMLNS, "DigestMethod").getAttribute("Algorithm"));
        assertEquals("AQIDBA==", first(parsed, XENC, "OAEPparams").getTextContent().trim());
        Cipher jca = Cipher.getInstance("RSA/ECB/OAEPPadding", "BC");
        jca.init(Cipher.DECRYPT_MODE, rsa.getPrivate(),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        byte[] wrapped = Base64.getMimeDecoder().decode(first(parsed, XENC, "CipherValue").getTextContent());
        assertArrayEquals(contentKey.getEncoded(), jca.doFinal(wrapped));
      }
      DOMDecryptContext ctx = new DOMDecryptContext(selector(rsa.getPrivate()), first(parsed, XENC, "EncryptedData"));
      ((EncryptedData) fac.unmarshalEncryptedType(ctx)).decryptAndReplace(ctx);
      assertEquals(serialize(parse(XML)), serialize(parsed), (String) t[0]);
    }
    // a failed doFinal, with or without an output buffer, leaves nothing behind for the next one
    Cipher v15 = Cipher.getInstance("RSAProxy", XSecProvider.getInstance());
    v15.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    byte[] wrapped = v15.doFinal(OCTETS);
    for (boolean toOutput : new boolean[] { false, true }) {
      v15.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
      v15.update(new byte[wrapped.length]);
      assertThrows(GeneralSecurityException.class,
          () -> { if (toOutput) v15.doFinal(new byte[wrapped.length], 0); else v15.doFinal(); });
      v15.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
      v15.update(wrapped);
      assertArrayEquals(OCTETS, v15.doFinal(), "" + toOutput);
    }
    AlgorithmParameters params = AlgorithmParameters.getInstance(XENC + "rsa-oaep-mgf1p");
    params.init(oaep);
    assertArrayEquals(label, params.getParameterSpec(RSAOAEPParameterSpec.class).getOAEPParams());
  }

  @Test
  void keyWrapsCarryTheKeyForDecryptKey() throws Exception {
    String[][] wraps = { { XENC + "kw-aes128", "AES", "128", XENC + "aes128-cbc" },
        { XENC + "kw-aes192", "AES", "192", XENC + "aes192-cbc" },
        { XENC + "kw-aes256", "AES", "256", XENC + "aes256-cbc" },
        { XENC + "kw-tripledes", "DESede", "168", XENC + "tripledes-cbc" },
        { MORE + "kw-camellia128", "Camellia", "128", MORE + "camellia128-cbc" },
        { MORE + "kw-camellia192", "Camellia", "192", MORE + "camellia192-cbc" },
        { MORE + "kw-camellia256", "Camellia", "256", MORE + "camellia256-cbc" } };
    for (String[] w : wraps) {
      SecretKey kek = key(w[1], Integer.parseInt(w[2]));
      SecretKey contentKey = key(w[1], Integer.parseInt(w[2]));
      Document parsed = encryptWithCarriedKey(w[0], null, kek, w[3], contentKey);
      Element ekElement = first(parsed, XENC, "EncryptedKey");
      assertEquals("ek", ekElement.getAttribute("Id"));
      assertEquals("bob", ekElement.getAttribute("Recipient"));
      assertEquals("carried", first(parsed, XENC, "CarriedKeyName").getTextContent());
      assertEquals("#ed", ((Element) first(parsed, XENC, "ReferenceList").getFirstChild()).getAttribute("URI"));

      Element edElement = first(parsed, XENC, "EncryptedData");
      EncryptedData data = (EncryptedData) fac.unmarshalEncryptedType(new DOMDecryptContext(kek, edElement));
      DOMDecryptContext ekCtx = new DOMDecryptContext(kek, ekElement);
      EncryptedKey ek = (EncryptedKey) fac.unmarshalEncryptedType(ekCtx);
      assertEquals(2, ek.getReferenceList().size());
      Key unwrapped = ek.decryptKey(ekCtx, data.getEncryptionMethod());
      assertArrayEquals(contentKey.getEncoded(), unwrapped.getEncoded(), w[0]);
      data.decryptAndReplace(new DOMDecryptContext(unwrapped, edElement));
      assertEquals(serialize(parse(XML)), serialize(parsed), w[0]);

      // the wrap cipher also takes its input in parts, through update and then doFinal
      Cipher kw = Cipher.getInstance(w[1] + "KW", XSecProvider.getInstance());
      kw.init(Cipher.ENCRYPT_MODE, kek);
      // after a wrong length fails, nothing of it is left for the next operation
      kw.update(new byte[5]);
      assertThrows(IllegalBlockSizeException.class, () -> kw.doFinal(), w[0]);
      kw.init(Cipher.ENCRYPT_MODE, kek);
      kw.update(contentKey.getEncoded());
      byte[] wrapped = kw.doFinal();
      kw.init(Cipher.DECRYPT_MODE, kek);
      kw.update(wrapped, 0, 8);
      assertArrayEquals(contentKey.getEncoded(), kw.doFinal(wrapped, 8, wrapped.length - 8), w[0]);
    }
  }

  @Test
  void encryptionPropertiesAreWrittenAndReadBack() throws Exception {
    SecretKey k = key("AES", 128);
    Document doc = parse("<Store/>");
    Element stamp = doc.createElementNS("urn:example:props", "p:Stamp");
    stamp.setTextContent("2026-12-15");
    // the xml: attribute may come from another document
    Attr lang = parse("<Other/>").createAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang");
    lang.setValue("en");
    EncryptionProperty property = fac.newEncryptionProperty(Collections.singletonList(new DOMStructure(stamp)), "#ed",
        "prop", Collections.singletonMap("xml:lang", lang));
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS), null, null, null),
        fac.newEncryptionMethod(XENC + "aes128-cbc", null, null), null,
        fac.newEncryptionProperties(Collections.singletonList(property), "props"), "ed")
        .encrypt(new DOMEncryptContext(k, doc.getDocumentElement()));

    Document parsed = parse(serialize(doc));
    DOMDecryptContext ctx = new DOMDecryptContext(k, first(parsed, XENC, "EncryptedData"));
    EncryptedType data = fac.unmarshalEncryptedType(ctx);
    assertEquals("props", data.getEncryptionProperties().getId());
    EncryptionProperty read = (EncryptionProperty) data.getEncryptionProperties().getProperties().get(0);
    assertEquals("#ed", read.getTarget());
    assertEquals("prop", read.getId());
    assertEquals("en", first(parsed, XENC, "EncryptionProperty").getAttribute("xml:lang"));
    Element content = (Element) ((DOMStructure) read.getContent().get(0)).getNode();
    assertEquals("2026-12-15", content.getTextContent());
    assertArrayEquals(OCTETS, data.decrypt(ctx).readAllBytes());
  }

  /** Encrypts the octets with a CipherReference to uri under parent and returns the cipher text. */
  static byte[] encryptToReference(Key k, Element parent, String uri, Transform transform) throws Exception {
    EncryptedData data = fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS)),
        fac.newEncryptionMethod(XENC + "aes128-cbc", null, null), null, null, null,
        fac.newCipherReference(uri, (transform == null) ? null : Collections.singletonList(transform)));
    data.encrypt(new DOMEncryptContext(k, parent));
    return data.getCipherText().readAllBytes();
  }

  @Test
  void cipherReferenceIsDereferencedOnDecryption() throws Exception {
    SecretKey k = key("AES", 128);
    File file = File.createTempFile("cipher", ".bin");
    file.deleteOnExit();
    Document doc = parse("<Store><Value Id=\"cv\"/></Store>");
    Files.write(file.toPath(), encryptToReference(k, doc.getDocumentElement(), file.toURI().toString(), null));
    Transform base64 = XMLSignatureFactory.getInstance("DOM").newTransform(Transform.BASE64,
        (TransformParameterSpec) null);
    first(doc, null, "Value").setTextContent(
        Base64.getEncoder().encodeToString(encryptToReference(k, doc.getDocumentElement(), "#cv", base64)));

    Document parsed = parse(serialize(doc));
    for (int i = 0; i < 2; i++) {
      DOMDecryptContext ctx = new DOMDecryptContext(k,
          (Element) parsed.getElementsByTagNameNS(XENC, "EncryptedData").item(i));
      ctx.setIdAttributeNS(first(parsed, null, "Value"), null, "Id");
      assertArrayEquals(OCTETS, fac.unmarshalEncryptedType(ctx).decrypt(ctx).readAllBytes());
    }
  }

  @Test
  void decryptionWithoutKeyOrKeySelectorFails() throws Exception {
    SecretKey k = key("AES", 128);
    Document doc = parse("<Store/>");
    fac.newEncryptedData(new ToBeEncryptedOctetStream(new ByteArrayInputStream(OCTETS)),
        fac.newEncryptionMethod(XENC + "aes128-cbc", null, null), null, null, null)
        .encrypt(new DOMEncryptContext(k, doc.getDocumentElement()));
    Element ed = first(doc, XENC, "EncryptedData");
    DOMDecryptContext ctx = new DOMDecryptContext(k, ed);
    EncryptedType data = fac.unmarshalEncryptedType(ctx);
    ctx.setKeySelector(null);
    assertThrows(XMLEncryptionException.class, () -> data.decrypt(ctx));
  }
}

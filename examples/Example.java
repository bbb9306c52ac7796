/*
 * Parses the XML file named by the first argument into a namespace-aware DOM and makes one
 * 2048-bit RSA key pair that serves every later step. The private key signs the document with a
 * signature placed inside the document element, and a KeySelectorImpl finds the key to check it.
 * The public key then wraps a fresh AES key, and the document element is encrypted with that AES
 * key. A selector that hands out the private key undoes both layers. Each step works on the DOM
 * the step before it left, so their order cannot change.
 */
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.File;
import java.io.StringWriter;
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
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs the XML file named on the command line (enveloped, RSA-SHA256, exclusive c14n),
 * validates the signature, then encrypts the document element (AES-128-CBC, the content key
 * carried in an EncryptedKey under RSA-OAEP) and decrypts it again.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // The factories below are looked up by the mechanism name "DOM" after this call, so the
    // provider must be registered before them.
    XSecProvider.addAsProvider(false);

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Without namespace awareness the nodes carry no namespace URI, and the getElementsByTagNameNS
    // lookup of the Signature element below would find nothing.
    dbf.setNamespaceAware(true);
    // With no argument this throws ArrayIndexOutOfBoundsException before any key is made.
    Document doc = dbf.newDocumentBuilder().parse(new File(args[0]));

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair keyPair = kpg.generateKeyPair();

    // sign
    XMLSignatureFactory sfac = XMLSignatureFactory.getInstance("DOM");
    // The empty URI selects the whole document. The enveloped transform leaves the Signature
    // element out of the digested data, so appending it afterwards does not change the digest.
    Reference ref = sfac.newReference("", sfac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(sfac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
        null, null);
    SignedInfo si = sfac.newSignedInfo(
        sfac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        sfac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
        Collections.singletonList(ref));
    KeyInfoFactory kif = sfac.getKeyInfoFactory();
    KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keyPair.getPublic())));
    // The document element is the sign context's parent, so the Signature becomes its last child
    // and is therefore inside the data that is encrypted later.
    sfac.newXMLSignature(si, ki).sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));
    System.out.println("Signed document:\n" + toString(doc));

    // validate
    Element sigElem = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext vctx = new DOMValidateContext(new KeySelectorImpl(), sigElem);
    XMLSignature signature = sfac.unmarshalXMLSignature(vctx);
    // A mismatch makes validate return false and prints that value rather than throwing.
    System.out.println("Signature valid: " + signature.validate(vctx));

    // encrypt
    XMLEncryptionFactory efac = XMLEncryptionFactory.getInstance("DOM");
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    // 128 bits matches the aes128-cbc method chosen for the data.
    kg.init(128);
    SecretKey contentKey = kg.generateKey();
    EncryptionMethod keyTransport = efac.newEncryptionMethod(
        "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", null, null);
    EncryptedKey encKey = efac.newEncryptedKey(new ToBeEncryptedKey(contentKey), keyTransport,
        null, null, null, null, null, null);
    // The content key is wrapped with the public key first, because the EncryptedKey must be
    // complete before it is placed in the KeyInfo of the EncryptedData.
    encKey.encrypt(new DOMEncryptContext(keyPair.getPublic()));
    KeyInfo encKeyInfo = kif.newKeyInfo(Collections.singletonList(encKey));
    // Encrypting the document element, signature included, leaves an EncryptedData element as the
    // new document element.
    EncryptedData encData = efac.newEncryptedData(new DOMToBeEncryptedXML(doc.getDocumentElement(), null),
        efac.newEncryptionMethod("http://www.w3.org/2001/04/xmlenc#aes128-cbc", null, null),
        encKeyInfo, null, null);
    encData.encrypt(new DOMEncryptContext(contentKey));
    System.out.println("Encrypted document:\n" + toString(doc));

    // decrypt: the content key is found through the EncryptedKey in the KeyInfo
    final java.security.PrivateKey privateKey = keyPair.getPrivate();
    // The override ignores the purpose and algorithm and always returns the private key, which is
    // the key needed to unwrap the EncryptedKey.
    KeySelectorImpl selector = new KeySelectorImpl() {
      // the hook for keys the selector cannot find itself: the private key for the EncryptedKey
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
        return new KeySelectorResultImpl(privateKey);
      }
    };
    // After encryption the document element is the EncryptedData itself, which is why the cast on
    // the unmarshaled result holds.
    Element encElem = doc.getDocumentElement();
    DOMDecryptContext dctx = new DOMDecryptContext(selector, encElem);
    EncryptedData parsed = (EncryptedData) efac.unmarshalEncryptedType(dctx);
    // The plain element takes the EncryptedData's place again, so the last print shows the signed
    // document.
    parsed.decryptAndReplace(dctx);
    System.out.println("Decrypted document:\n" + toString(doc));
  }

  private static String toString(Document doc) throws Exception {
    StringWriter writer = new StringWriter();
    // An identity transformer with default settings writes the whole document, XML declaration
    // included.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
    return writer.toString();
  }
}

/*
 * Builds the package's DOM-backed KeyInfo objects for the standard KeyInfoFactory API. Each
 * factory method passes its arguments straight to one implementation constructor, and the shorter
 * overloads fill the missing arguments with null before calling the full overload. Parsing goes
 * through unmarshalKeyInfo, which accepts only DOM input, creates a new crypto context, and lets
 * the generic DOMStructure factory pick the class from the node.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

  @Override
  public KeyInfo newKeyInfo(List content) {
    // A null id means KeyInfoImpl writes no Id attribute when marshalling.
    return this.newKeyInfo(content, null);
  }

  @Override
  public KeyInfo newKeyInfo(List content, String id) {
    // The constructor copies the list through Utils.copyList, with XMLStructure as the element
    // type.
    return new KeyInfoImpl(content, id);
  }

  @Override
  public KeyName newKeyName(String name) {
    return new KeyNameImpl(name);
  }

  @Override
  public KeyValue newKeyValue(PublicKey key) throws KeyException {
    // KeyValueImpl throws the KeyException for key types it does not map.
    return new KeyValueImpl(key);
  }

  @Override
  public PGPData newPGPData(byte[] keyId) {
    return this.newPGPData(keyId, null, null);
  }

  @Override
  public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
    // Both shorter PGPData overloads end here, so every PGPData request throws, whatever the
    // arguments.
    throw new RuntimeException("PGPData is not supported.");
  }

  @Override
  public PGPData newPGPData(byte[] keyPacket, List other) {
    return this.newPGPData(null, keyPacket, other);
  }

  @Override
  public RetrievalMethod newRetrievalMethod(String uri) {
    // A null uri is rejected by the RetrievalMethodImpl constructor with a NullPointerException.
    return this.newRetrievalMethod(uri, null, null);
  }

  @Override
  public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
    return new RetrievalMethodImpl(uri, type, transforms);
  }

  @Override
  public X509Data newX509Data(List content) {
    return new X509DataImpl(content);
  }

  @Override
  public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
    return new X509IssuerSerialImpl(issuerName, serialNumber);
  }

  @Override
  public boolean isFeatureSupported(String feature) {
    // Returns false for every feature string, null included.
    return false;
  }

  @Override
  public URIDereferencer getURIDereferencer() {
    // Throws ClassCastException if the provider is not the library's own provider class.
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

  @Override
  public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
    if (!(xmlStructure instanceof DOMStructure)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }

    Node node = ((DOMStructure) xmlStructure).getNode();
    // Each call gets a fresh context, so nothing from the caller's setup reaches the parse.
    DOMCryptoContext context = new DOMCryptoContext();

    KeyInfoImpl keyinfo = null;
    try {
      // The factory picks the class from the element. A different known element, such as KeyName,
      // fails the cast and is reported as a MarshalException.
      keyinfo = (KeyInfoImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, context);
    } catch (ClassCastException cce) {
      throw new MarshalException("Node specified in context is not a valid KeyInfo element.");
    }
    return keyinfo;
  }
}

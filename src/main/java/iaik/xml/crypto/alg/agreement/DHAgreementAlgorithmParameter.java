/*
 * A Java security parameter class for the Diffie-Hellman agreement method whose whole state is the
 * key-derivation digest method. It can be filled from a DHKeyAgreementParameterSpec or parsed from
 * XML bytes, and it returns its state as such a spec. Its encoding is always empty, so a
 * getEncoded/init round trip does not carry the digest method.
 */
package iaik.xml.crypto.alg.agreement;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parameters for the XML Encryption Diffie-Hellman AgreementMethod: the digest method of the key
 * derivation, null until an engineInit call sets it. AgreementMethodImpl writes the DigestMethod
 * element itself (before OriginatorKeyInfo), so the XML encoding of these parameters is empty.
 */
public class DHAgreementAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * Stays null until an engineInit call succeeds; a spec that holds a null digest method also
   * leaves it null.
   */
  protected DigestMethodImpl digestMethod_;

  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {

    // A null spec also fails this test and is rejected. A digest method that is not a
    // DigestMethodImpl throws ClassCastException here.
    if (paramSpec instanceof DHKeyAgreementParameterSpec) {
      digestMethod_ = (DigestMethodImpl) ((DHKeyAgreementParameterSpec) paramSpec).getDigestMethod();
    }
    else {
      throw new InvalidParameterSpecException(DHKeyAgreementParameterSpec.class.getName() +
          " expected.");
    }
  }

  /**
   * Parses the bytes as XML; the digest method is set from a ds:DigestMethod among the top-level
   * elements (one inside the key infos does not count).
   */
  protected void engineInit(byte[] params) throws IOException {
    WrapInputStream is = new WrapInputStream(new ByteArrayInputStream(params), null);
    try {
      Document document = DOMUtils.parse(is, (String) null, (String) null, (XMLCryptoContext) null);
      NodeList nodes = document.getDocumentElement().getChildNodes();
      // Only direct children of the document element are looked at; if several match, the last one
      // wins.
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        if (XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "DigestMethod".equals(node.getLocalName())) {
          // A node that does not yield a DigestMethodImpl throws ClassCastException, which the
          // general catch below turns into an IOException.
          digestMethod_ = (DigestMethodImpl) DOMStructure.getInstance(node, new DOMCryptoContext());
        }
      }
    } catch (MarshalException e) {
      // Only the message is passed on, so the original exception is not attached as the cause.
      throw new IOException("Failed to unmarshal DH agreement parameters. " + e.getMessage());
    } catch (Exception e) {
      throw new IOException("Failed to parse DH agreement parameters. " + e.getMessage());
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    // "XML", in any letter case, is the only format accepted, both here and in
    // engineGetEncoded(String).
    if ("XML".equalsIgnoreCase(format)) {
      engineInit(params);
    }
    else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException {

    // This test passes for any supertype of DHKeyAgreementParameterSpec, for example
    // AlgorithmParameterSpec or Object. Each call returns a new spec, whose digest method may be
    // null.
    if (paramSpec.isAssignableFrom(DHKeyAgreementParameterSpec.class)) {
      return new DHKeyAgreementParameterSpec(digestMethod_);
    }
    throw new InvalidParameterSpecException(AgreementMethodParameterSpec.class.getName() +
        " expected.");
  }

  protected byte[] engineGetEncoded() throws IOException {
    return new byte[0];
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    if ("XML".equalsIgnoreCase(format)) {
      return engineGetEncoded();
    }
    else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  protected String engineToString() {
    return super.toString();
  }

}

/* Stand-in for the vendor's ESDHPublicKey: a javax.crypto.interfaces.DHPublicKey, X.509-encoded with BouncyCastle's ASN.1 classes. */
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An X9.42 (RFC 2631) Diffie-Hellman public key; the JDK's and BouncyCastle's "DH" KeyAgreement
 * take it as DHPublicKey.
 */
public class ESDHPublicKey implements DHPublicKey {

  private final BigInteger y_;

  private final ESDHParameterSpec params_;

  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    y_ = y;
    params_ = params;
  }

  public BigInteger getY() {
    return y_;
  }

  /**
   * @return the parameters, an {@link ESDHParameterSpec}
   */
  public DHParameterSpec getParams() {
    return params_;
  }

  public String getAlgorithm() {
    return "DH";
  }

  public String getFormat() {
    return "X.509";
  }

  /**
   * @return the SubjectPublicKeyInfo: with q as X9.42 dhpublicnumber (with seed and pgenCounter
   *         if a seed is present), without q as PKCS#3 dhKeyAgreement; null without p or g
   */
  public byte[] getEncoded() {
    BigInteger p = params_.getP();
    BigInteger g = params_.getG();
    if (y_ == null || p == null || g == null) {
      return null;
    }
    AlgorithmIdentifier algId;
    if (params_.getQ() != null) {
      byte[] seed = params_.getSeed();
      ValidationParams validation = (seed == null) ? null : new ValidationParams(seed, params_.getPGenCounter());
      algId = new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber,
          new DomainParameters(p, g, params_.getQ(), null, validation));
    } else {
      algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement, new DHParameter(p, g, 0));
    }
    try {
      return new SubjectPublicKeyInfo(algId, new ASN1Integer(y_)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      return null;
    }
  }
}

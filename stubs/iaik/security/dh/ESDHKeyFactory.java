/* Stand-in KeyFactory "ESDH" of the stand-in provider iaik.security.provider.IAIK: builds ESDHPublicKey from specs (X.509 decoded with BouncyCastle); private keys go to the JCA "DH" KeyFactory. */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * KeyFactory "ESDH": public keys become {@link ESDHPublicKey}.
 */
public class ESDHKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec instanceof ESDHPublicKeySpec) {
      ESDHPublicKeySpec spec = (ESDHPublicKeySpec) keySpec;
      return new ESDHPublicKey(spec.getY(), spec.getParams());
    }
    if (keySpec instanceof DHPublicKeySpec) {
      DHPublicKeySpec spec = (DHPublicKeySpec) keySpec;
      return new ESDHPublicKey(spec.getY(), new ESDHParameterSpec(spec.getP(), null, spec.getG(), null, 0));
    }
    if (keySpec instanceof X509EncodedKeySpec) {
      return decode(((X509EncodedKeySpec) keySpec).getEncoded());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + keySpec + ".");
  }

  /**
   * Decodes an X9.42 (dhpublicnumber) or PKCS#3 (dhKeyAgreement) SubjectPublicKeyInfo.
   */
  private static ESDHPublicKey decode(byte[] encoded) throws InvalidKeySpecException {
    try {
      SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
      BigInteger y = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
      if (X9ObjectIdentifiers.dhpublicnumber.equals(info.getAlgorithm().getAlgorithm())) {
        DomainParameters dp = DomainParameters.getInstance(info.getAlgorithm().getParameters());
        ValidationParams vp = dp.getValidationParams();
        return new ESDHPublicKey(y, new ESDHParameterSpec(dp.getP(), dp.getQ(), dp.getG(),
            (vp == null) ? null : vp.getSeed(), (vp == null) ? 0 : vp.getPgenCounter().intValue()));
      }
      DHParameter dp = DHParameter.getInstance(info.getAlgorithm().getParameters());
      return new ESDHPublicKey(y, new ESDHParameterSpec(dp.getP(), null, dp.getG(), null, 0));
    } catch (Exception ex) {
      throw new InvalidKeySpecException("Invalid DH public key encoding: " + ex.getMessage());
    }
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      return KeyFactory.getInstance("DH").generatePrivate(keySpec);
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    }
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (key instanceof DHPublicKey && keySpec.isAssignableFrom(DHPublicKeySpec.class)) {
      DHPublicKey dh = (DHPublicKey) key;
      return new DHPublicKeySpec(dh.getY(), dh.getParams().getP(), dh.getParams().getG());
    }
    if (key instanceof PublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
      return new X509EncodedKeySpec(key.getEncoded());
    }
    try {
      return KeyFactory.getInstance("DH").getKeySpec(key, keySpec);
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    }
  }

  /**
   * A DHPublicKey becomes an ESDHPublicKey (keeping ESDHParameterSpec values); a DHPrivateKey is
   * returned as it is.
   */
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ESDHPublicKey || key instanceof DHPrivateKey) {
      return key;
    }
    if (key instanceof DHPublicKey) {
      DHPublicKey dh = (DHPublicKey) key;
      DHParameterSpec p = dh.getParams();
      return new ESDHPublicKey(dh.getY(), (p instanceof ESDHParameterSpec) ? (ESDHParameterSpec) p
          : new ESDHParameterSpec(p.getP(), null, p.getG(), null, 0));
    }
    throw new InvalidKeyException("Not a DH key: " + key + ".");
  }
}

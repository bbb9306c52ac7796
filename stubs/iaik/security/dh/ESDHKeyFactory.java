/* Stand-in KeyFactory "ESDH" of the stand-in provider iaik.security.provider.IAIK: builds ESDHPublicKey from ESDHPublicKeySpec; other work goes to the JCA "DH" KeyFactory. */
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * KeyFactory "ESDH": public keys become {@link ESDHPublicKey}.
 */
public class ESDHKeyFactory extends KeyFactorySpi {

  /**
   * Only an ESDHPublicKeySpec is taken here. Any other spec, including an X509EncodedKeySpec or a
   * plain DHPublicKeySpec, gets an InvalidKeySpecException.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec instanceof ESDHPublicKeySpec) {
      ESDHPublicKeySpec spec = (ESDHPublicKeySpec) keySpec;
      return new ESDHPublicKey(spec.getY(), spec.getParams());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + keySpec + ".");
  }

  /**
   * Private keys come back as whatever the JCA "DH" KeyFactory builds, with only p and g in their
   * parameters, not as an ESDH key carrying q, seed and pgenCounter.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      return KeyFactory.getInstance("DH").generatePrivate(keySpec);
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidKeySpecException(ex.getMessage());
    }
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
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

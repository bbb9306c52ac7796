/* Stand-in KeyFactory "ECDSA" of the stand-in provider iaik.security.provider.IAIK: hands the work to the JCA "EC" KeyFactory and wraps its keys as ECPublicKey / ECPrivateKey. */
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory "ECDSA": EC keys become {@link ECPublicKey} / {@link ECPrivateKey}.
 */
public class ECDSAKeyFactory extends KeyFactorySpi {

  private final KeyFactory ec_;

  public ECDSAKeyFactory() throws NoSuchAlgorithmException {
    ec_ = KeyFactory.getInstance("EC");
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return new ECPublicKey((java.security.interfaces.ECPublicKey) ec_.generatePublic(keySpec));
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return new ECPrivateKey((java.security.interfaces.ECPrivateKey) ec_.generatePrivate(keySpec));
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    return ec_.getKeySpec(key, keySpec);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof ECPublicKey || key instanceof ECPrivateKey) {
      return key;
    }
    Key translated = ec_.translateKey(key);
    if (translated instanceof java.security.interfaces.ECPublicKey) {
      return new ECPublicKey((java.security.interfaces.ECPublicKey) translated);
    }
    return new ECPrivateKey((java.security.interfaces.ECPrivateKey) translated);
  }
}

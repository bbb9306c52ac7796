/* Stand-in for the vendor's KeyFactory "EdDSA25519": hands the work to the JDK's "EdDSA" KeyFactory, which takes Ed25519 and Ed448 keys. */
package iaik.security.provider;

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
 * KeyFactory for EdDSA keys of both curves.
 */
public class EdDSAKeyFactory extends KeyFactorySpi {

  private final KeyFactory keyFactory_;

  public EdDSAKeyFactory() throws NoSuchAlgorithmException {
    keyFactory_ = KeyFactory.getInstance("EdDSA");
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return keyFactory_.generatePublic(keySpec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    return keyFactory_.generatePrivate(keySpec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    return keyFactory_.getKeySpec(key, keySpec);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    return keyFactory_.translateKey(key);
  }
}

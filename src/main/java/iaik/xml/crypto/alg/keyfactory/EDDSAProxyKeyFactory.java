/*
 * Names "EdDSA25519" for the key factory proxy, used verbatim both in the key
 * "KeyFactory.EdDSA25519" and in KeyFactory.getInstance, so providers have to accept that name.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class EDDSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates the instance.
   */
  public EDDSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  @Override
  protected String getKeyFactoryName() {
    return "EdDSA25519";
  }

}

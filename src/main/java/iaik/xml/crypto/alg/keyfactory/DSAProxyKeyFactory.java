/*
 * Names "DSA" for the shared key factory proxy, which resolves a KeyFactory under that name and
 * forwards key generation, key spec extraction and translation to it.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class DSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates the instance.
   */
  public DSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  @Override
  protected String getKeyFactoryName() {
    return "DSA";
  }

}

/*
 * Names "RSA" for the key factory proxy; with late instantiation, a failed lookup appears on first
 * use as a RuntimeException whose cause is the original exception.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates the RSA key factory.
   */
  public RSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  @Override
  protected String getKeyFactoryName() {
    return "RSA";
  }

}

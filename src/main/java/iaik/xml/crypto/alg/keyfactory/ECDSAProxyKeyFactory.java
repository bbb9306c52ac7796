/*
 * Names "ECDSA" for the key factory proxy; it first looks up a delegation provider under
 * "KeyFactory.ECDSA" and otherwise falls back to the default KeyFactory lookup.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class ECDSAProxyKeyFactory extends ProxyKeyFactory {

  /**
   * Creates the instance.
   */
  public ECDSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.keyfactory.ProxyKeyFactory#getKeyFactoryName()
   */
  @Override
  protected String getKeyFactoryName() {
    return "ECDSA";
  }

}

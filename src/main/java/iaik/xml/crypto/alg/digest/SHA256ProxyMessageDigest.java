/*
 * Selects "SHA256" for the digest proxy; with late instantiation enabled, the lookup waits until
 * the first update, digest, reset or length call.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA256ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public SHA256ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  @Override
  protected String getMessageDigestName() {
    return "SHA256";
  }

}

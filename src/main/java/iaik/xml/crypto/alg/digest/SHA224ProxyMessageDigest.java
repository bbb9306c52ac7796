/*
 * Selects "SHA224" for the digest proxy; unless late instantiation is enabled, the constructor
 * resolves it at once and throws NoSuchAlgorithmException if it is unavailable.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA224ProxyMessageDigest extends ProxyMessageDigest {

   /**
   * Creates the instance.
   */
  public SHA224ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  @Override
  protected String getMessageDigestName() {
    return "SHA224";
  }

}

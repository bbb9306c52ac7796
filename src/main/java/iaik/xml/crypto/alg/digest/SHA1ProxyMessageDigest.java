/*
 * Ties the digest proxy to "SHA1", the exact string handed to MessageDigest.getInstance, so
 * whichever provider is used has to recognize that name.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA1ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public SHA1ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.digest.ProxyMessageDigest#getMessageDigestName()
   */
  @Override
  protected String getMessageDigestName() {
    return "SHA1";
  }

}

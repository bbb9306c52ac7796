/*
 * Gives the shared digest proxy the algorithm name "MD5", so hashing is forwarded to a
 * MessageDigest of that name.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class MD5ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public MD5ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  @Override
  protected String getMessageDigestName() {
    return "MD5";
  }

}

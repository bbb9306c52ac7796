/*
 * Gives the digest proxy the name "RIPEMD160"; the proxy first asks for a delegation provider
 * under "MessageDigest.RIPEMD160" and otherwise uses the default MessageDigest lookup.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public RipeMD160ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  /**
   * @see iaik.xml.crypto.alg.digest.ProxyMessageDigest#getMessageDigestName()
   */
  @Override
  protected String getMessageDigestName() {
    return "RIPEMD160";
  }

}

/*
 * Selects "SHA512" for the digest proxy; the name is called for from the superclass constructor,
 * so it returns a constant rather than subclass state.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA512ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public SHA512ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }
  
  @Override
  protected String getMessageDigestName() {
    return "SHA512";
  }

}

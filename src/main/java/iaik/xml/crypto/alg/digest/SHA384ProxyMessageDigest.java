/*
 * Maps the digest proxy to "SHA384"; a lookup failure deferred by late instantiation shows up as
 * NoSuchAlgorithmRuntimeException on first use.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA384ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Creates the instance.
   */
  public SHA384ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }

  @Override
  protected String getMessageDigestName() {
    return "SHA384";
  }

}

/*
 * Proxies the plain "RSA" cipher transformation, with its input buffering inherited from
 * RSAProxyCipher.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class RSAv15ProxyCipher extends RSAProxyCipher {

  public RSAv15ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
  }
  
  protected String getCipherName() {
    return "RSA";
  }
  
}

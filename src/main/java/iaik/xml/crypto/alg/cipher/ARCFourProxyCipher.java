/*
 * Supplies an ARCFOUR transformation string with no mode or padding, plus a key-size rule, to the
 * inherited ProxyCipher behaviour.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Proxy cipher for ARCFour cipher (RC4).
 */
public class ARCFourProxyCipher extends ProxyCipher
{

  /**
   * Creates a new ARCFourProxyCipher object.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public ARCFourProxyCipher () throws NoSuchAlgorithmException,
    NoSuchProviderException, NoSuchPaddingException
  {
    super();
  }

  protected String getCipherName ()
  {
    return "ARCFOUR/ECB/NoPadding";
  }

  protected int engineGetKeySize (Key key)
    throws InvalidKeyException
  {
    if (key instanceof SecretKey) {
      // Key size in bits is the encoded key length times eight, done as a shift by three, so a
      // 16-byte key gives 128. Any SecretKey is accepted whatever its algorithm.
      return key.getEncoded().length << 3;
    }
    throw new InvalidKeyException("Not a AES key.");
  }

}

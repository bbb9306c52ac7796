/*
 * Reuses the key-wrap behaviour inherited from AESKWProxyCipher but names a Camellia cipher in ECB
 * mode without padding as the underlying transformation, and sizes keys by their encoded length.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Proxy cipher for Camellia keywrapping. Just a Camellia cipher in ECB mode.
 */
public class CamelliaKWProxyCipher extends AESKWProxyCipher
{

  /**
   * Creates a new CamelliaKWProxyCipher object.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public CamelliaKWProxyCipher () throws NoSuchAlgorithmException,
    NoSuchProviderException, NoSuchPaddingException
  {
    super();
  }

  protected String getCipherName ()
  {
    return "Camellia/ECB/NoPadding";
  }

  protected int engineGetKeySize (Key key)
    throws InvalidKeyException
  {
    if (key instanceof SecretKey) {
      // Bits are the encoded bytes shifted left by three, so a 24-byte key yields 192. Only the
      // SecretKey type is checked, not the algorithm.
      return key.getEncoded().length << 3;
    }
    throw new InvalidKeyException("Not a Camellia key.");
  }

}

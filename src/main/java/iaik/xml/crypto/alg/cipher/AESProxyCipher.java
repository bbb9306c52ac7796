package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Proxy cipher for AES.
 */
public class AESProxyCipher extends BlockCipherProxyCipher {

  /**
   * Creates a new AESProxyCipher
   * according to JCE specification.
   *
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public AESProxyCipher() throws NoSuchAlgorithmException,
      NoSuchProviderException, NoSuchPaddingException {
    super();
  }

  /**
   * Get the name of the JCE transformation.
   */
  protected String getCipherName() {
    // CBC with ISO 10126 padding: the padding bytes are random, and only the last byte, the
    // padding length, carries meaning.
    return "AES/CBC/ISO10126Padding";
  }

  /**
   * Get the size of the given key in number of bits.
   *
   * @throws InvalidKeyException if key is not a valid secret key.
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException {
    if (key instanceof SecretKey) {
      int length = key.getEncoded().length;
      // Converts the key length from bytes to bits: a 32-byte key gives 256. Keys that are not
      // SecretKey instances are rejected below.
      return (length << 3);
    } else {
      throw new InvalidKeyException("Not a AES key.");
    }
  }

}

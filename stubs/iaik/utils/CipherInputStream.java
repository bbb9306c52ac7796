/* Stand-in for the vendor's CipherInputStream: hands the work to javax.crypto.CipherInputStream. */
package iaik.utils;

import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Reads the input through an initialized Cipher.
 */
public class CipherInputStream extends javax.crypto.CipherInputStream {

  public CipherInputStream(InputStream is, Cipher cipher) {
    super(is, cipher);
  }
}

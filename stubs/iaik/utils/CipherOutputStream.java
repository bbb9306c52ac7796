/* Stand-in for the vendor's CipherOutputStream: hands the work to javax.crypto.CipherOutputStream. */
package iaik.utils;

import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Writes the output through an initialized Cipher; close() finishes the cipher.
 */
public class CipherOutputStream extends javax.crypto.CipherOutputStream {

  public CipherOutputStream(OutputStream os, Cipher cipher) {
    super(os, cipher);
  }
}

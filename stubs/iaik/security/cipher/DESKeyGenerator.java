/* Stand-in for the vendor's DESKeyGenerator: DES parity checks; adjusting is handed to BouncyCastle's DESParameters.setOddParity. */
package iaik.security.cipher;

import org.bouncycastle.crypto.params.DESParameters;

/**
 * Parity helpers for DES keys (8 bytes, the lowest bit of each byte the parity bit).
 */
public final class DESKeyGenerator {

  private DESKeyGenerator() {
  }

  /**
   * @param key the key bytes
   * @param offset where the 8 DES key bytes start
   * @param oddParity true to test for odd parity, false for even parity
   * @return true if each of the 8 bytes has the parity asked for
   */
  public static boolean checkParity(byte[] key, int offset, boolean oddParity) {
    for (int i = offset; i < offset + 8; i++) {
      if (((Integer.bitCount(key[i] & 0xff) & 1) == 1) != oddParity) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets the 8 DES key bytes from offset to odd parity.
   */
  public static void adjustParity(byte[] key, int offset) {
    byte[] des = new byte[8];
    System.arraycopy(key, offset, des, 0, 8);
    DESParameters.setOddParity(des);
    System.arraycopy(des, 0, key, offset, 8);
  }
}

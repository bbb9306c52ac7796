/* Stand-in for the vendor's CryptoUtils: block helpers handed to java.util.Arrays and java.nio.ByteBuffer. */
package iaik.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Byte block helpers used by the key wrap ciphers.
 */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /**
   * Compares len bytes of a (from aOff) with b (from bOff).
   *
   * @return the index (relative to the offsets) of the first differing byte, or -1 if the blocks
   *         are equal
   */
  public static int compareBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    return Arrays.mismatch(a, aOff, aOff + len, b, bOff, bOff + len);
  }

  /**
   * Compares two whole arrays.
   *
   * @return the index of the first differing byte (the shorter length if one is a prefix of the
   *         other), or -1 if the arrays are equal
   */
  public static int compareBlock(byte[] a, byte[] b) {
    return Arrays.mismatch(a, b);
  }

  /**
   * @return true if len bytes of a (from aOff) equal those of b (from bOff)
   */
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
  }

  /**
   * Writes intLen ints of in (from inOff) to out (from outOff), each big-endian in 4 bytes.
   */
  public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
    ByteBuffer.wrap(out, outOff, intLen * 4).asIntBuffer().put(in, inOff, intLen);
  }

  /**
   * Sets out[i] = a[i] ^ b[i] for every index of a.
   */
  public static void xorBlock(byte[] a, byte[] b, byte[] out) {
    for (int i = 0; i < a.length; i++) {
      out[i] = (byte) (a[i] ^ b[i]);
    }
  }

  /**
   * Reverses len bytes of the array from off in place.
   */
  public static void reverseArray(byte[] data, int off, int len) {
    for (int i = off, j = off + len - 1; i < j; i++, j--) {
      byte t = data[i];
      data[i] = data[j];
      data[j] = t;
    }
  }
}

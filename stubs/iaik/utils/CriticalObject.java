/* Stand-in for the vendor's CriticalObject: wipes sensitive arrays with java.util.Arrays.fill. */
package iaik.utils;

import java.util.Arrays;

/**
 * Helper for clearing sensitive data.
 */
public final class CriticalObject {

  private CriticalObject() {
  }

  /**
   * Overwrites the array with zeros; null is ignored.
   */
  public static void destroy(byte[] data) {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    }
  }
}

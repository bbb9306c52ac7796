/* Stand-in for the vendor's SecRandom: hands out the JDK's default java.security.SecureRandom. */
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Access to the default random number generator.
 */
public final class SecRandom {

  private static SecureRandom default_;

  private SecRandom() {
  }

  /**
   * @return the shared default SecureRandom
   */
  public static synchronized SecureRandom getDefault() {
    if (default_ == null) {
      default_ = new SecureRandom();
    }
    return default_;
  }
}

/* Stand-in for the vendor's Base64Exception: an IOException raised for malformed Base64 input. */
package iaik.utils;

import java.io.IOException;

/**
 * Signals Base64 input that cannot be decoded.
 */
public class Base64Exception extends IOException {

  public Base64Exception(String message) {
    super(message);
  }
}

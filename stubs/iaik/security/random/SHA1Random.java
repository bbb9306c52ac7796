/* Stand-in for the vendor's SHA1Random: hands the work to the JDK's "SHA1PRNG" SecureRandom. */
package iaik.security.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SHA-1 based pseudo random number generator.
 */
public class SHA1Random extends SecureRandom {

  public SHA1Random() {
    super(new Spi(), null);
  }

  /** Passes every call to a "SHA1PRNG" SecureRandom. */
  private static final class Spi extends SecureRandomSpi {
    private final SecureRandom prng_;

    Spi() {
      try {
        prng_ = SecureRandom.getInstance("SHA1PRNG");
      } catch (NoSuchAlgorithmException ex) {
        // every JDK has SHA1PRNG
        throw new IllegalStateException(ex);
      }
    }

    protected void engineSetSeed(byte[] seed) {
      prng_.setSeed(seed);
    }

    protected void engineNextBytes(byte[] bytes) {
      prng_.nextBytes(bytes);
    }

    protected byte[] engineGenerateSeed(int numBytes) {
      return prng_.generateSeed(numBytes);
    }
  }
}

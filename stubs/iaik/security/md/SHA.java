/* Stand-in for the vendor's SHA: a MessageDigest that hands SHA-1 to the JDK's "SHA-1" MessageDigest. */
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 message digest.
 */
public class SHA extends MessageDigest {

  private final MessageDigest sha1_;

  public SHA() {
    super("SHA-1");
    try {
      sha1_ = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException ex) {
      // every JDK has SHA-1
      throw new IllegalStateException(ex);
    }
  }

  protected void engineUpdate(byte input) {
    sha1_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    sha1_.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return sha1_.digest();
  }

  protected void engineReset() {
    sha1_.reset();
  }

  protected int engineGetDigestLength() {
    return sha1_.getDigestLength();
  }
}

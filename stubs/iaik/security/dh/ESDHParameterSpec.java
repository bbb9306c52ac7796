/* Stand-in for the vendor's ESDHParameterSpec: a javax.crypto.spec.DHParameterSpec with the X9.42 values q, seed and pgenCounter. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 Diffie-Hellman domain parameters (RFC 2631): p, q, g and the validation values seed
 * and pgenCounter. Any value but the counter may be null.
 */
public class ESDHParameterSpec extends DHParameterSpec {

  private final BigInteger q_;

  private final byte[] seed_;

  private final int pgenCounter_;

  public ESDHParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int pgenCounter) {
    super(p, g);
    q_ = q;
    seed_ = (seed == null) ? null : (byte[]) seed.clone();
    pgenCounter_ = pgenCounter;
  }

  public BigInteger getQ() {
    return q_;
  }

  public byte[] getSeed() {
    return (seed_ == null) ? null : (byte[]) seed_.clone();
  }

  public int getPGenCounter() {
    return pgenCounter_;
  }
}

/* Stand-in for the vendor's ESDHPublicKeySpec: a javax.crypto.spec.DHPublicKeySpec with the X9.42 values q, seed and pgenCounter. */
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Key spec of an X9.42 Diffie-Hellman public key; the "ESDH" KeyFactory of the stand-in provider iaik.security.provider.IAIK
 * turns it into an {@link ESDHPublicKey}.
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec {

  private final ESDHParameterSpec params_;

  public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, byte[] seed,
      int pgenCounter) {
    super(y, p, g);
    params_ = new ESDHParameterSpec(p, q, g, seed, pgenCounter);
  }

  /**
   * @return p, q, g, seed and pgenCounter
   */
  public ESDHParameterSpec getParams() {
    return params_;
  }
}

/* Stand-in for the vendor's ECPublicKey: wraps a JDK java.security.interfaces.ECPublicKey and hands it every call. */
package iaik.security.ec.common;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An elliptic curve public key; the "ECDSA" KeyFactory of the stand-in provider iaik.security.provider.IAIK hands these out.
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

  private final java.security.interfaces.ECPublicKey key_;

  public ECPublicKey(java.security.interfaces.ECPublicKey key) {
    key_ = key;
  }

  public ECPoint getW() {
    return key_.getW();
  }

  public ECParameterSpec getParams() {
    return key_.getParams();
  }

  public String getAlgorithm() {
    return key_.getAlgorithm();
  }

  public String getFormat() {
    return key_.getFormat();
  }

  public byte[] getEncoded() {
    return key_.getEncoded();
  }
}

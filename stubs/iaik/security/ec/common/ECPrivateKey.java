/* Stand-in for the vendor's ECPrivateKey: wraps a JDK java.security.interfaces.ECPrivateKey and hands it every call. */
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * An elliptic curve private key; the "ECDSA" KeyFactory of the stand-in provider iaik.security.provider.IAIK hands these out.
 */
public class ECPrivateKey implements java.security.interfaces.ECPrivateKey {

  private final java.security.interfaces.ECPrivateKey key_;

  public ECPrivateKey(java.security.interfaces.ECPrivateKey key) {
    key_ = key;
  }

  public BigInteger getS() {
    return key_.getS();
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

/* Stand-in for the vendor's Mac "HMAC/SHA": hands the work to the JDK's HmacSHA1. */
package iaik.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * HMAC with SHA-1.
 */
public class HmacSha1 extends MacSpi {

  private final Mac mac_;

  public HmacSha1() throws NoSuchAlgorithmException {
    mac_ = Mac.getInstance("HmacSHA1");
  }

  protected int engineGetMacLength() {
    return mac_.getMacLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    mac_.init(key, params);
  }

  protected void engineUpdate(byte input) {
    mac_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    mac_.update(input, offset, len);
  }

  protected byte[] engineDoFinal() {
    return mac_.doFinal();
  }

  protected void engineReset() {
    mac_.reset();
  }
}

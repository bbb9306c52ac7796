/* Stand-in for the vendor's MaskGenerationAlgorithm: names the mask generation function; the JCA spec carries its parameters. */
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A mask generation function (MGF1); the RSA engine that gets the PSS/OAEP parameter spec does
 * the masking.
 */
public class MaskGenerationAlgorithm {

  public MaskGenerationAlgorithm(String name) {
  }

  /**
   * Sets the parameters of the mask generation function.
   */
  public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    // nothing to keep: the RSAPssParameterSpec carries the MGF1 digest by name
  }
}

/* Stand-in for the vendor's MaskGenerationAlgorithm: names the mask generation function and holds its java.security.spec.MGF1ParameterSpec. */
package iaik.pkcs.pkcs1;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A mask generation function (MGF1) with its parameters; the RSA engine that gets the PSS/OAEP
 * parameter spec does the masking.
 */
public class MaskGenerationAlgorithm {

  private final String name_;

  private AlgorithmParameterSpec params_;

  public MaskGenerationAlgorithm(String name) {
    name_ = name;
  }

  /**
   * @throws InvalidAlgorithmParameterException if params is no MGF1ParameterSpec
   */
  public void setParameters(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (!(params instanceof java.security.spec.MGF1ParameterSpec)) {
      throw new InvalidAlgorithmParameterException(name_ + " needs an MGF1ParameterSpec.");
    }
    params_ = params;
  }
}

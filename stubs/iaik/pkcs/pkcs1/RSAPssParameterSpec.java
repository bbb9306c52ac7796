/* Stand-in for the vendor's RSAPssParameterSpec: a java.security.spec.PSSParameterSpec built from AlgorithmIDs. */
package iaik.pkcs.pkcs1;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.spec.PSSParameterSpec;

/**
 * RSASSA-PSS parameters (trailer field 1); any JCA RSASSA-PSS Signature takes them as
 * PSSParameterSpec.
 */
public class RSAPssParameterSpec extends PSSParameterSpec {

  /**
   * @param hashAlgorithm the message digest
   * @param maskGenAlgorithm MGF1, its parameter the AlgorithmID of the MGF digest (SHA-1 if none)
   * @param saltLength the salt length in bytes
   */
  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
    super(hashAlgorithm.getJcaName(), "MGF1", mgf1Spec(maskGenAlgorithm), saltLength, TRAILER_FIELD_BC);
  }

  /**
   * @return the MGF1 parameters that the AlgorithmID of an MGF1 carries
   */
  static java.security.spec.MGF1ParameterSpec mgf1Spec(AlgorithmID maskGenAlgorithm) {
    if (!"MGF1".equals(maskGenAlgorithm.getJcaName())) {
      throw new IllegalArgumentException("Mask generation algorithm must be MGF1.");
    }
    if (maskGenAlgorithm.getParameter() == null) {
      return java.security.spec.MGF1ParameterSpec.SHA1;
    }
    try {
      return new java.security.spec.MGF1ParameterSpec(new AlgorithmID(maskGenAlgorithm.getParameter()).getJcaName());
    } catch (CodingException ex) {
      throw new IllegalArgumentException("Invalid MGF1 digest: " + ex.getMessage());
    }
  }

  /**
   * Sets the digest instance for the message hash.
   */
  public void setHashEngine(MessageDigest hashEngine) {
    // nothing to keep: the digest is carried by name, and the RSA engine creates its own instance
  }

  /**
   * Sets the mask generation function instance.
   */
  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    // nothing to keep: the MGF1 parameters given to the constructor carry its digest by name
  }
}

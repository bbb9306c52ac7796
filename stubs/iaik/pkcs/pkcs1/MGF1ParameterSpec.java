/* Stand-in for the vendor's MGF1ParameterSpec: a java.security.spec.MGF1ParameterSpec named by an AlgorithmID. */
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;

/**
 * MGF1 parameters: the digest algorithm of the mask generation function.
 */
public class MGF1ParameterSpec extends java.security.spec.MGF1ParameterSpec {

  public MGF1ParameterSpec(AlgorithmID hashAlgorithm) {
    super(hashAlgorithm.getJcaName());
  }

  /**
   * Sets the digest instance to use for the mask generation.
   */
  public void setHashEngine(MessageDigest hashEngine) {
    // nothing to keep: the digest is carried by name, and the RSA engine creates its own instance
  }
}

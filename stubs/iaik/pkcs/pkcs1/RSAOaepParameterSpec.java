/* Stand-in for the vendor's RSAOaepParameterSpec: a javax.crypto.spec.OAEPParameterSpec built from AlgorithmIDs. */
package iaik.pkcs.pkcs1;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSAES-OAEP parameters; any JCA OAEP Cipher takes them as OAEPParameterSpec.
 */
public class RSAOaepParameterSpec extends OAEPParameterSpec {

  /** MGF1 with SHA-1. */
  public static final AlgorithmID DEFAULT_MASK_GEN_ALGORITHM;

  static {
    DEFAULT_MASK_GEN_ALGORITHM = (AlgorithmID) AlgorithmID.mgf1.clone();
    DEFAULT_MASK_GEN_ALGORITHM.setParameter(AlgorithmID.sha1.toASN1Object());
  }

  /**
   * @param hashAlgorithm the digest
   * @param maskGenAlgorithm MGF1, its parameter the AlgorithmID of the MGF digest (SHA-1 if none)
   * @param pSourceAlgorithm pSpecified, its parameter an OCTET_STRING with the label (empty if
   *        none)
   */
  public RSAOaepParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
      AlgorithmID pSourceAlgorithm) {
    super(hashAlgorithm.getJcaName(), "MGF1", RSAPssParameterSpec.mgf1Spec(maskGenAlgorithm),
        pSource(pSourceAlgorithm));
  }

  private static PSource pSource(AlgorithmID pSourceAlgorithm) {
    if (!"pSpecified".equals(pSourceAlgorithm.getJcaName())) {
      throw new IllegalArgumentException("Source algorithm must be pSpecified.");
    }
    OCTET_STRING label = (OCTET_STRING) pSourceAlgorithm.getParameter();
    return (label == null) ? PSource.PSpecified.DEFAULT : new PSource.PSpecified((byte[]) label.getValue());
  }
}

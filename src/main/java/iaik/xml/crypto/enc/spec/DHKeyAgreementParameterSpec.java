/*
 * Carries the key-derivation digest method between callers and DHAgreementAlgorithmParameter,
 * which builds this spec from its state and reads the digest method back from it.
 */
package iaik.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

/**
 * Parameters of the Diffie-Hellman AgreementMethod: the DigestMethod that the
 * key derivation uses (SHA-1 when <code>null</code>).
 */
public class DHKeyAgreementParameterSpec implements AgreementMethodParameterSpec {

  /**
   * May be null; the constructor accepts it without checks.
   */
  protected DigestMethod digestMethod_;

  /**
   * @param digestMethod the digest method of the key derivation, or <code>null</code>
   */
  public DHKeyAgreementParameterSpec(DigestMethod digestMethod) {
    digestMethod_ = digestMethod;
  }

  /**
   * Returns the digest method of the key derivation, or <code>null</code>.
   */
  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }
}

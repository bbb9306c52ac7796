package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

/**
 * A <code>KeySelectorResult</code> that also gives the X.509 certificate chain
 * and the CRLs that the selected key came with.
 */
public interface X509KeySelectorResult extends KeySelectorResult {

  /**
   * Returns the certificate chain of the selected key, the signer's certificate first.
   */
  List getCertificates();

  /**
   * Returns the CRLs found beside the certificates.
   */
  List getCRLs();
}

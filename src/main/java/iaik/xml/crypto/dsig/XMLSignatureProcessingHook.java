package iaik.xml.crypto.dsig;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A hook that is called with the signature and its context before or after
 * signing or verifying (see <code>XSecProvider.setPreSignHook</code> and the
 * other setters).
 */
public interface XMLSignatureProcessingHook {

  /**
   * Processes the given signature.
   *
   * @param signature the signature being signed or verified
   * @param context the sign or validate context
   * @throws XMLSignatureException to stop the processing
   */
  void process(XMLSignatureImpl signature, XMLCryptoContext context) throws XMLSignatureException;
}

package javax.xml.crypto.enc.keyinfo;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/**
 * A representation of the XML <code>AgreementMethod</code> KeyInfo type.
 *
 */
public interface AgreementMethod extends AlgorithmMethod, XMLStructure
{
	/**
	 * Diffie-Hellman algorithm type.
	 */
	String DH = "http://www.w3.org/2001/04/xmlenc#dh";

	/**
	 * Nonce, parameters and both parties' key information that make up this key agreement.
	 */
	byte[] getKANonce();

	AlgorithmParameterSpec getParameterSpec();

	XMLStructure getOriginatorKeyInfo();

	XMLStructure getRecipientKeyInfo();
}

package javax.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * XML-specific parameters for the RSA OAEP EncryptionMethod algorithm.
 *
 *
 */
public final class RSAOAEPParameterSpec implements EncryptionMethodParameterSpec
{
	protected DigestMethod digestMethod_;
	/**
	 * Null when built with the one-argument constructor. The two-argument constructor keeps the
	 * caller's array itself, so later changes to it show through.
	 */
	protected byte[] oaepParams_;

	/**
	 * Creates a RSAOAEPParameterSpec instance with the specified {@link DigestMethod}.
	 *
	 * @param digestMethod The {@link DigestMethod} which identifies the algorithm applied to the
	 * {@code RSAOAEPParameterSpec.oaepParams} to yield the digest value.
	 */
	public RSAOAEPParameterSpec(DigestMethod digestMethod) {
		if (digestMethod == null) {
			throw new NullPointerException("Argument 'digestMethod' must not be null.");
		}

		digestMethod_ = digestMethod;
	}

	/**
	 * Creates a RSAOAEPParameterSpec instance with the specified {@link DigestMethod}, and bytes.
	 *
	 * @param digestMethod The {@link DigestMethod} which identifies the algorithm applied to the
	 * {@code RSAOAEPParameterSpec.oaepParams} to yield the digest value.
	 * @param oaepParams The bytes of the source to be used as the "Padding Source (P)" in the XML
	 * Block Encryption Specification; must not be null.
	 */
	public RSAOAEPParameterSpec(DigestMethod digestMethod, byte[] oaepParams) {
		if (digestMethod == null) {
			throw new NullPointerException("Argument 'digestMethod' must not be null.");
		}

		digestMethod_ = digestMethod;

		// The digest method is checked first, so it is the one reported when both arguments are
		// null.
		if (oaepParams == null) {
			throw new NullPointerException("Argument 'oaepParams' must not be null.");
		}

		oaepParams_ = oaepParams;
	}

	/**
	 * Obtain the {@link DigestMethod}.
	 *
	 * @return return the specified {@link DigestMethod}
	 */
	public DigestMethod getDigestMethod() {
		return digestMethod_;
	}

	/**
	 * Obtain the bytes of the source to be used as the "Padding Source (P)" in the XML Block
	 * Encryption Specification.
	 *
	 * @return a copy of the bytes of the source to be used as the "Padding Source (P)" in the XML
	 * Block Encryption Specification, or null if none were specified.
	 */
	public byte[] getOAEPParams() {
		// Returns a copy so callers cannot alter the stored bytes; a null field stays null.
		return oaepParams_ == null ? null : (byte[]) oaepParams_.clone();
	}

}

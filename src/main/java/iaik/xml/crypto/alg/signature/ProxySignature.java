package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * XML signature proxy class for SignatureSpi. All operations are delegated to
 * an underlying Signature object, chosen by the name returned from
 * getSignatureName(). It may come from a delegation provider or from any
 * other registered provider.
 */
public abstract class ProxySignature extends SignatureSpi {
	/**
	 * The wrapped Signature for the concrete XML Signature algorithm.
	 */
	protected Signature signature_;

	/**
   * The public constructor. Unless late algorithm proxy instantiation is
   * enabled in {@link XSecProvider}, the underlying Signature object is
   * created right away.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  public ProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException
  {
    super();
    // The eager lookup has no purpose, so a missing algorithm fails the constructor. With late
    // instantiation, the lookup waits for the first init call.
    if (!XSecProvider.lateAlgorithmProxyInstantiation())
    {
      getInstanceUncaught(null);
    }
  }
  
  /**
   * Lookup order is the delegation provider for "Signature." plus the name and purpose, then any
   * registered provider. This throws if neither offers the algorithm.
   */
  protected void getInstanceUncaught(final XSecProvider.Purpose purpose) throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    String signatureName = getSignatureName();
    Provider delegationProvider = XSecProvider.getDelegationProvider(
      "Signature." + signatureName, purpose);
    if (delegationProvider != null)
    {
      // Passing the Provider object does not require it to be registered. Runtimes lacking that
      // overload raise NoSuchMethodError, and the fallback looks the provider up by name, which
      // then must be registered.
      try
      {
        signature_ = Signature.getInstance(signatureName, delegationProvider);
      } catch (NoSuchMethodError ignored)
      {
        // fall back to the lookup by provider name
        signature_ = Signature.getInstance(signatureName, delegationProvider.getName());
      }
    }
    // This is also taken when no delegation provider applies; then the first registered provider
    // offering the name is used.
    if (signature_ == null)
    {
      signature_ = Signature.getInstance(signatureName); 
    }
  }

  /**
   * Creates the underlying Signature object for the stored signature name, if
   * it does not exist yet. Failures are rethrown as RuntimeException.
   * @param purpose The purpose of the signature
   */
  protected void getInstance(final XSecProvider.Purpose purpose)
  {
    // An existing instance is kept whatever the purpose, so the purpose only matters for the first
    // lookup.
    if (signature_ != null)
    {
      return;
    }

    try
    {
      getInstanceUncaught(purpose);
    } catch (final NoSuchProviderException ex)
    {
      // Checked lookup failures become unchecked so the init methods keep their declared
      // exceptions, and getCause returns the original. A by-name lookup of an unregistered
      // delegation provider ends here.
      throw new RuntimeException("Delegation provider not registered, any more."){

        public Throwable getCause() {
          return ex;
        }

      };
    } catch (final NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex.getMessage()){

        public Throwable getCause() {
          return ex;
        }

      };
    }
  }

	/**
	 * The method has to returns the name of the underlying Signature object.
	 * 
	 * @return the name of the underlying Signature.
	 */
	protected abstract String getSignatureName();

	/**
	 * Initializes this signature object with the specified private key for
	 * signing operations.
	 * 
	 * @param privateKey
	 *          the private key of the identity whose signature is going to be
	 *          generated.
	 * @throws InvalidKeyException
	 *           if the key is improperly encoded, parameters are missing, and so
	 *           on.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
    // Only the init methods create the instance, with purpose SIGN here. All other engine methods
    // throw IllegalStateException until an init method has run.
    if (signature_ == null)
    {
      getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    }
		signature_.initSign(privateKey);
	}

	/**
	 * Initializes this signature object with the specified private key and
	 * source of randomness for signing operations.
	 * 
	 * @param privateKey
	 *          the private key of the identity whose signature is going to be
	 *          generated.
	 * @param random
	 *          the source of randomness.
	 * @throws InvalidKeyException
	 *           if the key is improperly encoded, parameters are missing, and so
	 *           on.
	 */
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
			throws InvalidKeyException
	{
    if (signature_ == null)
    {
      getInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
    }
		signature_.initSign(privateKey, random);
	}

	/**
	 * Finishes the signing operation.
	 * 
	 * @return the signature bytes.
	 * @throws SignatureException
	 *           if this signature object is not initialized properly or if the
	 *           signature cannot be produced for some other reason.
	 */
	protected byte[] engineSign() throws SignatureException {
		// The field is null only in late-instantiation mode before any init. The unchecked
		// exception is thrown instead of the declared SignatureException.
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		return signature_.sign();
	}

	/**
	 * Finishes the signing operation and stores the signature bytes in the
	 * given buffer.
	 * 
	 * @param outbuf
	 *          the buffer to hold the signature bytes.
	 * @param offset
	 *          the offset within <code>outbuf</code> where the signature will
	 *          start.
	 * @param len
	 *          the maximum number of bytes tp put into <code>outbuf</code>.
	 * @return the actual number of bytes wwritten into <code>outbuf</code>.
	 */
	protected int engineSign(byte[] outbuf, int offset, int len)
			throws SignatureException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		byte[] sig = engineSign();
		if (sig.length > len) {
			throw new SignatureException("Buffer too short for signature");
		}
		System.arraycopy(sig, 0, outbuf, offset, sig.length);
		return sig.length;
	}

	/**
	 * Updates the data to be signed or verified using the specified byte.
	 * 
	 * @param b
	 *          the byte to use for the update.
	 * @throws SignatureException
	 *           if this signature object is not initialized properly.
	 */
	protected void engineUpdate(byte b) throws SignatureException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		signature_.update(b);
	}

	/**
	 * Updates the data to be signed or verified using the specified ByteBuffer.
	 * 
	 * @param input
	 *          the ByteBuffer of data to for the update.
	 */
	protected void engineUpdate(ByteBuffer input)
	{
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		try
    {
      // SignatureSpi declares no checked exception for the ByteBuffer update, so a failure is
      // rethrown as ProviderException.
      signature_.update(input);
    } catch (SignatureException e)
    {
      throw new ProviderException("update() failed", e);
    }
	}

	/**
	 * Updates the data to be signed or verified, using the specified array of
	 * bytes, starting at the specified offset.
	 * 
	 * @param b
	 *          the array of bytes.
	 * @param off
	 *          the offset to start from in the array of bytes.
	 * @param len
	 *          the number of bytes to use, starting at offset.
	 * @throws SignatureException
	 *           if this signature object is not initialized properly.
	 */
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		signature_.update(b, off, len);
	}

	/**
	 * Initializes this object for verification.
	 * 
	 * @param publicKey
	 *          the public key of the identity whose signature is going to be
	 *          verified.
	 * @throws InvalidKeyException
	 *           if the key is improperly encoded, parameters are missing, and so
	 *           on.
	 */
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		if (signature_ == null) {
			// Purpose VERIFY may select a different delegation provider than SIGN does.
			getInstance(XSecProvider.Purpose.SignaturePurpose.VERIFY);
		}
		signature_.initVerify(publicKey);
	}

	/**
	 * Verifies the passed-in signature.
	 * 
	 * @param sigBytes
	 *          the signature bytes to be verified.
	 * @return true if the signature was verified, false if not.
	 * @throws SignatureException
	 *           if this signature object is not initialized properly or if the
	 *           passed-in signature is improperly encoded or of the wrong type,
	 *           if this signature algorithm is unable to process the input data
	 *           provided, etc.
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		// The bytes go to the wrapped Signature unchanged; subclasses convert the XML form before
		// calling this.
		return signature_.verify(sigBytes);
	}

	/**
	 * Verifies the passed-in signature in the specified array of bytes,
	 * starting at the specified offset.
	 * 
	 * @param sigBytes
	 * @param offset
	 * @param length
	 * @return true if the signature was verified, false if not.
	 * @throws SignatureException
	 */
	protected boolean engineVerify(byte[] sigBytes, int offset, int length)
			throws SignatureException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		byte[] sig = new byte[length];
		System.arraycopy(sigBytes, offset, sig, 0, length);
		return engineVerify(sig);
	}

	/**
	 * Returns the parameters used by the underlying Signature object.
	 * 
	 * @return the parameters of the underlying Signature.
	 */
	protected java.security.AlgorithmParameters engineGetParameters() {
		// Like every non-init method, this needs an instance, so in late-instantiation mode an
		// init call must come first.
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		return signature_.getParameters();
	}

	/**
	 * Returns the value of the specified parameter of the underlying Signature.
	 * 
	 * @param param
	 * @return the value of the parameter.
	 * @throws InvalidParameterException
	 */
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		return signature_.getParameter(param);
	}

	/**
	 * Sets the specified parameter of the underlying Signature to the given value.
	 * 
	 * @param param
	 * @param value
	 * @throws InvalidParameterException
	 */
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		if (signature_ == null) {
			throw new IllegalStateException("Signature not initialized");
		}
		signature_.setParameter(param, value);
	}

  /**
   * Initializes the underlying Signature with the given parameter set.
   * @throws InvalidAlgorithmParameterException 
   */
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if (signature_ == null) {
      throw new IllegalStateException("Signature not initialized");
    }
    // In late-instantiation mode, parameters can be set only after an init call, because nothing
    // else creates the instance.
    signature_.setParameter(params);
  }
}

package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * MacSpi that forwards every call to a Mac found by getMacName(), preferring a delegation provider
 * from XSecProvider.
 */
public abstract class ProxyMac extends MacSpi {

	/**
	 * This stays null until a lookup succeeds; with late instantiation that lookup happens in
	 * engineInit.
	 */
	Mac mac;
	
	/**
	 * Default constructor.
	 * 
	 * @throws NoSuchAlgorithmException
	 *            if the algorithm can not initialized
	 * @throws NoSuchProviderException
	 *            if late algorithm proxy instantiation was not requested at
	 *            registering XSecProvider and no XSecProvider was registered at
	 *            Java Security
	 */
	protected ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
			// Without late instantiation the lookup happens here, so a missing algorithm fails at
			// construction.
			if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
				getInstanceUncaught(null);
			}
	}
	
	protected void getInstanceUncaught(final XSecProvider.Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException {
		final String macName = getMacName(); 
		// look at delegation providers first.
		final Provider provider = XSecProvider.getDelegationProvider("Mac." + macName, purpose); 
		// A null provider skips straight to the default lookup.
		if (provider != null) {
			try {
				this.mac = Mac.getInstance(macName, provider);
			} catch (NoSuchMethodError e) {
				// fall back to lookup by provider name where
				// Mac.getInstance(String, Provider) is missing
				this.mac = Mac.getInstance(macName, provider.getName());
			}
		}
		// at last use default behavior.
		if (this.mac == null) {
			// Default lookup across installed providers, used only when no delegation provider
			// gave a Mac.
			this.mac = Mac.getInstance(macName);
		}
	}
	
	protected void getInstance(final XSecProvider.Purpose purpose) {
		// An already resolved Mac is kept, so the purpose only matters for the first lookup.
		if (this.mac != null) {
			return;
		}
		// else [this.mac == null]
		try {
			getInstanceUncaught(purpose);
		} catch (final NoSuchProviderException e) {
			// Checked lookup failures become unchecked because callers such as engineInit cannot
			// declare them; getCause returns the original exception.
			throw new RuntimeException("Delegation provider not registered, any more.") {
				public Throwable getCause() {
					return e;
				}
			};
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage()) {
				public Throwable getCause() {
					return e;
				}
			};
		}
	}
	
	protected abstract String getMacName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineInit(java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Lazy lookup with no purpose, for the case where late instantiation postponed it.
		if (this.mac == null) {
			getInstance(null);
		}
		mac.init(key, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineGetMacLength()
	 */
	protected int engineGetMacLength() {
		// Reaching this or the checks below before a Mac exists means late instantiation with no
		// engineInit call yet.
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		return mac.getMacLength();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineUpdate(byte)
	 */
	protected void engineUpdate(byte b) {
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		mac.update(b);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
	 */
	protected void engineUpdate(byte[] input, int offset, int len) {
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		mac.update(input, offset, len);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineUpdate(ByteBuffer)
	 */
	protected void engineUpdate(ByteBuffer buffer) {
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		mac.update(buffer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineDoFinal()
	 */
	protected byte[] engineDoFinal() {
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		return mac.doFinal();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineReset()
	 */
	protected void engineReset() {
		if (mac == null) {
			throw new IllegalStateException("Mac not initialized");
		}
		mac.reset();
	}


}

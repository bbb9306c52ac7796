/*
 * Forwards each CipherSpi call to one javax.crypto.Cipher, cipher_, whose transformation comes
 * from the subclass's getCipherName. The constructor fetches the delegate unless late proxy
 * instantiation is enabled; otherwise the first engineInit fetches it, choosing the lookup purpose
 * from the operation mode. The lookup prefers the provider that XSecProvider names for that
 * transformation and purpose and falls back to the default JCA lookup. Every other engine method,
 * except engineSetMode and engineSetPadding, throws IllegalStateException while no delegate
 * exists. The init variants pass secret keys whose algorithm name contains ':' on under the
 * delegate's JCA algorithm name.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>ProxyCipher</code> is an extension of an arbitrary existing
 *  <code>CipherSpi</code> implementation and delegates to this
 *  implementation. This is used for the late registration (lazy loading)
 *  of algorithms.
 */
public abstract class ProxyCipher extends CipherSpi {

  /**
   * Eager lookup uses a null purpose, and its checked exceptions escape the constructor.
   */
  public ProxyCipher() throws NoSuchAlgorithmException,
              NoSuchProviderException,
              NoSuchPaddingException {
      if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
        this.getAlgorithmInstanceUncaught(null);
      }
  }

  /**
   * If a provider is found but has no such transformation, that exception propagates and the
   * default lookup is not tried. NoSuchMethodError covers a Cipher class without
   * getInstance(String, Provider), in which case the provider is requested by its name.
   */
  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose)
        throws NoSuchAlgorithmException,
                  NoSuchProviderException,
                  NoSuchPaddingException {
    String algorithmFullname= this.getCipherName();

    Provider provider=
          XSecProvider.getDelegationProvider("Cipher." + algorithmFullname, purpose);
    if (provider != null) {
      try {
        this.cipher_= Cipher.getInstance(algorithmFullname, provider);
      } catch (NoSuchMethodError ex) {
        this.cipher_= Cipher.getInstance(algorithmFullname, provider.getName());
      }
    }
    if (this.cipher_ == null) {
      // Late registered algorithms as fallback.
      this.cipher_= Cipher.getInstance(algorithmFullname);
    }
  }

  /**
   * Does nothing once cipher_ is set. Otherwise each checked lookup failure becomes a
   * RuntimeException whose getCause returns the original, since engineInit cannot declare these
   * exceptions; for a missing provider the message is replaced by a fixed text.
   */
  protected void getAlgorithmInstance(XSecProvider.Purpose purpose) {
    if (this.cipher_ != null)
      return;

    try {
      this.getAlgorithmInstanceUncaught(purpose);
    } catch (final NoSuchProviderException ex) {
      throw new RuntimeException("Delegation provider not registered, any more.") {
        @Override
        public Throwable getCause() {
          return ex;
        }
      };
    } catch (final NoSuchPaddingException ex) {
      throw new RuntimeException(ex.getMessage()) {
        @Override
        public Throwable getCause() {
          return ex;
        }
      };
    } catch (final NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex.getMessage()) {
        @Override
        public Throwable getCause() {
          return ex;
        }
      };
    }
  }

  /**
   * ENCRYPT and WRAP select the encrypt purpose, DECRYPT and UNWRAP the decrypt purpose; other
   * modes fetch nothing.
   */
  protected void getInstance(int mode) {
    switch (mode) {
    case Cipher.ENCRYPT_MODE:
    case Cipher.WRAP_MODE:
      this.getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      break;
    case Cipher.DECRYPT_MODE:
    case Cipher.UNWRAP_MODE:
      this.getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      break;
    }
  }

  /**
   * The algorithm name, for which a delegating <code>Cipher</code>
   * is to be found.
   *
   * @return the algorithm name, for which a delegating <code>Cipher</code>
   * is to be found.
   */
  protected abstract String getCipherName();

  /**
   * Mode and padding requests are ignored because the transformation from getCipherName fixes
   * both.
   */
  protected void engineSetMode(String arg0) throws NoSuchAlgorithmException {
  }

  protected void engineSetPadding(String arg0) throws NoSuchPaddingException {
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetBlockSize()
   */
  protected int engineGetBlockSize() {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.getBlockSize();
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
   */
  protected int engineGetOutputSize(int inputLen) {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.getOutputSize(inputLen);
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetIV()
   */
  protected byte[] engineGetIV() {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.getIV();
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetParameters()
   */
  protected AlgorithmParameters engineGetParameters() {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.getParameters();
  }

  /**
   * A secret key named by an algorithm URI (a content key decrypted from an EncryptedKey) is
   * handed on under the delegate's algorithm name, which the JCA providers check.
   */
  protected Key jcaKey(Key key) {
    // The new key's algorithm is the part of getCipherName before the first '/', e.g. "DESede" for
    // "DESede/CBC/ISO10126Padding", or the whole name without a '/'; any other key passes through
    // unchanged.
    if (key instanceof SecretKey && key.getAlgorithm().indexOf(':') != -1) {
      String name = getCipherName();
      int slash = name.indexOf('/');
      return new SecretKeySpec(key.getEncoded(), (slash == -1) ? name : name.substring(0, slash));
    }
    return key;
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException {

    // The lookup purpose follows the mode of the first init only; later inits reuse the same
    // delegate whatever their mode.
    if (this.cipher_ == null)
      this.getInstance(opmode);

    this.cipher_.init(opmode, jcaKey(key), random);
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {

    if (this.cipher_ == null)
      this.getInstance(opmode);

    this.cipher_.init(opmode, jcaKey(key), params, random);
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  protected void engineInit(int opmode, Key key,
      AlgorithmParameters params, SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {

    if (this.cipher_ == null)
      this.getInstance(opmode);

    this.cipher_.init(opmode, jcaKey(key), params, random);
  }

  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.update(input, inputOffset, inputLen);
  }

  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] input, int inputOffset,
      int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.update(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    // A null input finishes only what earlier update calls left inside the delegate.
    if (input == null) {
      return this.cipher_.doFinal();
    } else {
      return this.cipher_.doFinal(input, inputOffset, inputLen);
    }
  }

  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException,
      IllegalBlockSizeException, BadPaddingException {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    // With null input the delegate writes only its remaining buffered result at outputOffset.
    if (input == null) {
      return this.cipher_.doFinal(output, outputOffset);
    } else {
      return this.cipher_.doFinal(input, inputOffset, inputLen, output,
          outputOffset);
    }
  }

  /**
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    // Unwrap and wrap go straight to the delegate, without the key renaming done at init.
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm,
        wrappedKeyType);
  }

  /**
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
      InvalidKeyException {
    if (this.cipher_ == null)
      throw new IllegalStateException("Cipher not initialized");

    return this.cipher_.wrap(key);
  }

  /**
   * Null until fetched by the constructor or the first engineInit; once set, it is never replaced.
   */
  protected Cipher cipher_;

}

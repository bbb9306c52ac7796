package iaik.xml.crypto.alg.cipher;

import iaik.security.random.SecRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Proxy cipher for AES in GCM mode.
 */
public class AESGCMProxyCipher extends AESProxyCipher {
  
  static Class gcmSpecClass;
  static {
    try {
      // Loaded by name so this class still loads where GCMParameterSpec is absent. gcmSpecClass
      // then stays null, and every GCM spec method below throws
      // InvalidAlgorithmParameterException.
      gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
    } catch (Exception ex) {
      // ignore
    }
  }

  /**
   * Creates a new instance of GCMParameterSpec.
   * 
   * @param tLen
   *          The length (in bits) of the message authentication code (MAC)
   *          to produce during encryption, or to match against during
   *          decryption.
   * 
   * @param iv
   *          The initialization vector.
   * 
   * @return The new GCMParameterSpec instance.
   * 
   * @throws InvalidAlgorithmParameterException
   */
  static AlgorithmParameterSpec newGcmParameterSpec(int tLen, byte[] iv)
    throws InvalidAlgorithmParameterException
  {
    if (gcmSpecClass == null) {
      throw new InvalidAlgorithmParameterException("javax.crypto.spec.GCMParameterSpec not available!");
    }
    
    AlgorithmParameterSpec gcmSpec = null;

    try {
      // Reflective call of the (int, byte[]) constructor; the tag length is boxed to match the
      // Integer.TYPE parameter.
      gcmSpec = (AlgorithmParameterSpec)(gcmSpecClass.getConstructor(new Class[] {
          Integer.TYPE,
          new byte[0].getClass() }
          )
          .newInstance(new Object[] { new Integer(tLen), iv }));
    }
    catch (Throwable t) {
      // Any failure, including one thrown inside the constructor, surfaces as
      // InvalidAlgorithmParameterException carrying only the message text.
      throw new InvalidAlgorithmParameterException(t.getMessage());
    }

    return gcmSpec;
  }
  
  /**
   * Create a new AESGCMProxyCipher 
   * according to JCE specification.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public AESGCMProxyCipher() throws NoSuchAlgorithmException,
      NoSuchProviderException, NoSuchPaddingException {
    super();
    // GCM takes a 12-byte (96-bit) IV, replacing the value set by super().
    this.ivLength_ = 12;

  }

  /**
   * Get the name of the JCE transformation.
   */
  protected String getCipherName() {
    return "AES/GCM/NoPadding";
  }

  /**
   * Initializes the Cipher with a key, operation mode, and
   * a source of randomness. 
   * 
   * @param opmode The operation mode of this cipher (this is one
   * of the following:
   * {@link javax.crypto.Cipher#ENCRYPT_MODE},
   * {@link javax.crypto.Cipher#DECRYPT_MODE},
   * {@link javax.crypto.Cipher#WRAP_MODE},
   * {@link javax.crypto.Cipher#UNWRAP_MODE})
   * @param key The encryption key
   * @param random the source of randomness
   * @throws InvalidKeyException if the given key is inappropriate for initializing this
   * cipher, or requires algorithm parameters that cannot be
   * determined from the given key.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {
    opmode_ = opmode;
    key_ = key;
    random_ = random;
    
    if (opmode_ == Cipher.ENCRYPT_MODE || opmode_ == Cipher.WRAP_MODE) {
      // generate new IV
      if (random == null) {
        // Falls back to the default SecRandom generator so an IV can still be drawn when the
        // caller passes no randomness source.
        random = SecRandom.getDefault();
      }
      // A fresh random IV is drawn on every encrypt or wrap init, since GCM must not reuse an IV
      // under the same key.
      iv_ = new byte[12];
      random.nextBytes(iv_);
      ivLength_ = iv_.length;
      ivPos_ = -1; // IV is not necessarily at end of cipherinput buffer
      
      try {
        // Tag length is 128 bits, i.e. a 16-byte authentication tag.
        AlgorithmParameterSpec aps = newGcmParameterSpec(128, iv_);
        super.engineInit(opmode, key, aps, random);
      } catch (InvalidAlgorithmParameterException e) {
        // This overload may only throw InvalidKeyException, so a missing or rejected GCM spec is
        // reported as one.
        throw new InvalidKeyException(e.toString());
      }
    } 
    else {
      // Decrypt and unwrap generate no IV here.
      super.engineInit(opmode, key, random);
    }
  }

  /**
   * Returns the <code>AlgorithmParameterSpec</code> for the IV
   * to be passed to {@link javax.crypto.CipherSpi#engineInit(int,Key,AlgorithmParameterSpec,SecureRandom)}.
   * 
   * @param iv the IV to be used.
   * @return the IV encapsulated into a GCMParameterSpec.
   * @throws InvalidAlgorithmParameterException
   */
  AlgorithmParameterSpec makeIvSpec(byte[] iv)
  throws InvalidAlgorithmParameterException {
    // Uses the same 128-bit tag length as engineInit, so tags produced on encryption verify on
    // decryption.
    return newGcmParameterSpec(128, iv);
  }
  
  /**
   * Extracts the <code>AlgorithmParameterSpec</code> of the IV
   * from the given algorithm parameter set of the cipher. 
   *  
   * @param params the supplied parameters.
   * @return the IV given in a GCMParameterSpec instance.
   * @throws InvalidAlgorithmParameterException
   */
  AlgorithmParameterSpec extractIvSpec(AlgorithmParameters params)
  throws InvalidAlgorithmParameterException {
    if (gcmSpecClass == null) {
      throw new InvalidAlgorithmParameterException("javax.crypto.spec.GCMParameterSpec not available!");
    }
    try {
      // Throws InvalidParameterSpecException when params cannot yield a GCMParameterSpec; that
      // exception is mapped below.
      return (AlgorithmParameterSpec) params.getParameterSpec(gcmSpecClass);
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameters " + params.getClass().getName() + " not supported.");
    }
  }

  /**
   * @see iaik.xml.crypto.alg.cipher.BlockCipherProxyCipher#extractIV(java.security.spec.AlgorithmParameterSpec)
   */
  byte[] extractIV(AlgorithmParameterSpec params)
  throws InvalidAlgorithmParameterException {
    if (gcmSpecClass == null) {
      throw new InvalidAlgorithmParameterException("javax.crypto.spec.GCMParameterSpec not available!");
    }
    byte[] iv = null;
    // Requires an exact class match, so subclasses of GCMParameterSpec and other spec types are
    // rejected.
    if (gcmSpecClass.equals(params.getClass())) {
      try {
      iv = (byte[]) params.getClass().getDeclaredMethod("getIV", new Class[] {}).invoke(
          params, new Object[] {});
      }
      catch (Throwable e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    } else {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameterSpec " + params.getClass().getName() + 
          " not supported. Need javax.crypto.spec.GCMParameterSpec!");
    }
    return iv;
  }

}

/*
 * Wraps and unwraps keys in two TripleDES CBC passes built on two delegate ciphers. Wrapping
 * appends an 8-byte SHA-1 checksum to the key and encrypts the result with cipher1_ under a random
 * IV. It then puts that IV in front, reverses the whole array and encrypts it again with cipher2_
 * under the fixed CMS_KEY_WRAP_IV. Unwrapping runs the same steps backwards: cipher1_ uses the
 * fixed IV, and cipher2_ is re-initialized on each call with the recovered IV. The engineInit
 * variants set up the delegates and store opmode_ and key_, update calls only fill buffer_, and
 * engineDoFinal, which wrap and unwrap also go through, does all the cryptographic work at once.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.security.random.SHA1Random;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.ByteArrayOutputStream;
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
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>CipherSpi</code> implementation for the TripleDES CMS key wrapping algorithm.
 */
public class DESedeKWProxyCipher extends CipherSpi {

    /**
     * Unless late proxy instantiation is enabled, both delegates are fetched here with no purpose;
     * otherwise the first engineInit fetches them, with a purpose taken from its mode.
     */
    public DESedeKWProxyCipher() throws NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        super();

        if (!XSecProvider.lateAlgorithmProxyInstantiation())
            this.getInstanceUncaught(null);
        // SHA1Random is the fallback generator for the random first-pass IV when engineInit gets
        // no SecureRandom.
        this.secureRandom_= new SHA1Random();
        this.buffer_= new ByteArrayOutputStream();
    }

    /**
     * Fetches two separate "DESede/CBC/NoPadding" instances because each pass is initialized with
     * its own IV; checked lookup exceptions propagate to the caller.
     */
    protected void getInstanceUncaught(XSecProvider.Purpose purpose)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException {
        String algorithmFullname = "DESede/CBC/NoPadding";
        // The delegation provider is chosen by transformation and purpose; a null result leaves
        // both fields null, so the default lookup below fills them.
        Provider provider = XSecProvider.getDelegationProvider("Cipher." + algorithmFullname, purpose);
        if (provider != null) {
            try {
                this.cipher1_ = Cipher.getInstance(algorithmFullname, provider);
                this.cipher2_ = Cipher.getInstance(algorithmFullname, provider);
            } catch (NoSuchMethodError ex) {
                this.cipher1_ = Cipher.getInstance(algorithmFullname, provider.getName());
                this.cipher2_ = Cipher.getInstance(algorithmFullname, provider.getName());
            }
        }
        if (this.cipher1_ == null) {
          // Late registered algorithms as fallback.
            this.cipher1_ = Cipher.getInstance(algorithmFullname);
        }
        if (this.cipher2_ == null) {
          // Late registered algorithms as fallback.
            this.cipher2_ = Cipher.getInstance(algorithmFullname);
        }
    }

    /**
     * Fetches the delegates only while at least one is missing. Each checked lookup failure is
     * rethrown as NoSuchAlgorithmRuntimeException with the original as cause, since the engineInit
     * callers cannot declare them.
     */
    protected void getInstance(XSecProvider.Purpose purpose) {
        if (this.cipher1_ != null
                && this.cipher2_ != null)
            return;

        try {
            this.getInstanceUncaught(purpose);
        } catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmRuntimeException(
                "Delegation provider not registered, any more.", ex);
        } catch (NoSuchPaddingException ex) {
            throw new NoSuchAlgorithmRuntimeException(
                    "No such padding.", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new NoSuchAlgorithmRuntimeException(
                    "No such algorithm.", ex);
        }
    }

    /**
     * ENCRYPT and WRAP use the encrypt purpose, DECRYPT and UNWRAP the decrypt purpose; any other
     * mode fetches nothing.
     */
    private void ensureCipherForMode(int opMode) {
      switch (opMode) {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
          this.getInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
          break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
          this.getInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
          break;
      }
    }

    /**
     * Accepts no AlgorithmParameters at all, so when encrypting the first-pass IV always comes
     * from random, or from secureRandom_ if random is null.
     */
    protected void engineInit(int opMode, Key key,
            AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Ensure cipher delegates.
        if (this.cipher1_ == null || this.cipher2_ == null)
            this.ensureCipherForMode(opMode);
        // The unmapped mode is kept so engineDoFinal can tell wrapping from unwrapping; key_ is
        // needed there to re-initialize cipher2_ for the second unwrap pass.
        this.opmode_= opMode;
        this.key_= key;

        if (params != null)
          throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass()
                + "' not supported.");

        // WRAP and UNWRAP are folded into ENCRYPT and DECRYPT because the delegates are plain CBC
        // ciphers driven only through doFinal, never through wrap or unwrap.
        switch (opMode) {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE :
            opMode= Cipher.ENCRYPT_MODE;
            break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE :
            opMode= Cipher.DECRYPT_MODE;
            break;
        }

        if (opMode == Cipher.ENCRYPT_MODE) {
          if (random == null)
            random= this.secureRandom_;
          // A fresh 8-byte IV, one DESede block, on each init; it is carried inside the wrapped
          // value and recovered from there on unwrap.
          final byte[] IV= new byte[8];
          random.nextBytes(IV);

          this.cipher1_.init(opMode, key, new IvParameterSpec(IV));
          this.cipher2_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        } else {
          // When decrypting, only cipher1_ is set up here, because the IV for cipher2_ is known
          // only after the first pass in engineDoFinal.
          this.cipher1_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        }
    }

    /**
     * Unlike the AlgorithmParameters variant, this one accepts an IvParameterSpec when encrypting,
     * and it then replaces the random first-pass IV; any other spec, or any spec when decrypting,
     * is rejected.
     */
    protected void engineInit(int opMode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Ensure cipher delegates.
        if (this.cipher1_ == null || this.cipher2_ == null)
            this.ensureCipherForMode(opMode);
        this.opmode_= opMode;
        this.key_= key;

        switch (opMode) {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE :
            opMode= Cipher.ENCRYPT_MODE;
            break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE :
            opMode= Cipher.DECRYPT_MODE;
            break;
        }

        if (opMode == Cipher.ENCRYPT_MODE) {
          if (params != null) {
            if (params instanceof IvParameterSpec) {
              this.cipher1_.init(opMode, key, params);
            } else {
              throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass()
                  + "' not supported.");
            }
          } else {
            if (random == null)
              random= this.secureRandom_;
            final byte[] IV= new byte[8];
            random.nextBytes(IV);

            this.cipher1_.init(opMode, key, new IvParameterSpec(IV));
          }
          // The outer wrap pass always uses the fixed IV, whatever spec was given.
          this.cipher2_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        } else {
          if (params != null)
            throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + params.getClass()
                    + "' not supported.");

          this.cipher1_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        }
    }

    /**
     * Same setup as above without parameters; because this signature cannot throw
     * InvalidAlgorithmParameterException, that exception becomes a RuntimeException whose getCause
     * returns the original.
     */
    protected void engineInit(int opMode, Key key, SecureRandom random)
            throws InvalidKeyException {
      // Ensure cipher delegates.
      if (this.cipher1_ == null || this.cipher2_ == null)
        this.ensureCipherForMode(opMode);
      this.opmode_= opMode;
      this.key_= key;

      switch (opMode) {
      case Cipher.ENCRYPT_MODE:
      case Cipher.WRAP_MODE :
          opMode= Cipher.ENCRYPT_MODE;
          break;
      case Cipher.DECRYPT_MODE:
      case Cipher.UNWRAP_MODE :
          opMode= Cipher.DECRYPT_MODE;
          break;
      }

      try {
        if (opMode == Cipher.ENCRYPT_MODE) {
          if (random == null)
            random= this.secureRandom_;
          final byte[] IV= new byte[8];
          random.nextBytes(IV);

          this.cipher1_.init(opMode, key, new IvParameterSpec(IV));
          this.cipher2_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        } else {
          this.cipher1_.init(opMode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
        }
      } catch (final InvalidAlgorithmParameterException ex) {
        throw new RuntimeException(ex.getMessage()) {
          @Override
          public Throwable getCause() {
            return ex;
          }
        };
      }
    }

    /**
     * Decrypts through engineDoFinal, so the cipher must be initialized for unwrapping or
     * decrypting; the two checked doFinal exceptions become InvalidKeyException carrying the
     * original as cause.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // A 40-byte input, for example, yields a 24-byte key: 40 bytes minus the 8-byte IV block
        // minus the 8-byte checksum.
        if (wrappedKey == null || wrappedKey.length % 8 != 0)
          throw new InvalidKeyException("The wrapped key length must be a "
                + "multiple of 8.");

        byte[] transportedKeyBytes= null;
        try {
          transportedKeyBytes= this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (final IllegalBlockSizeException ex) {
          throw new InvalidKeyException(ex.getMessage()) {
            @Override
            public Throwable getCause() {
              return ex;
            }
          };
        } catch (final BadPaddingException ex) {
          throw new InvalidKeyException(ex.getMessage()) {
            @Override
            public Throwable getCause() {
              return ex;
            }
          };
        }

        // For TripleDES, named by the JCA name or the XML Encryption algorithm URI, the unwrapped
        // bytes must be exactly three 8-byte DES keys, each with odd parity.
        if ("DESede".equals(wrappedKeyAlgorithm) ||
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(wrappedKeyAlgorithm)) {
          if (transportedKeyBytes.length != 24)
            throw new InvalidKeyException("Invalid TripleDESKey; wrong length.");
          for (int i=0; i < 3; i++) {
            if (!DESKeyGenerator.checkParity(transportedKeyBytes, 8 * i, true))
              throw new InvalidKeyException("TripleDESKey not (odd) parity adjusted.");
          }
        }

        // Util.decodeKey builds a key of the requested type and algorithm from the raw bytes.
        return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, transportedKeyBytes);
    }

    /**
     * Wraps through engineDoFinal, so the cipher must be initialized for wrapping or encrypting,
     * and any bytes already passed to update are wrapped in front of the key.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] tripleDesKeyBytes= key.getEncoded();
        if (tripleDesKeyBytes == null || tripleDesKeyBytes.length == 0)
          throw new InvalidKeyException("Failed to encode key.");
        if (tripleDesKeyBytes.length % 8 != 0)
          throw new InvalidKeyException("The key length must be a "
                + "multiple of 8.");

        // TripleDES keys are first normalized to 24 parity-adjusted bytes. Other keys are wrapped
        // as encoded: a 16-byte key gives 16+8 checksum bytes, plus the 8-byte IV, so 32 wrapped
        // bytes.
        if ("DESede".equals(key.getAlgorithm()) ||
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(key.getAlgorithm())) {
          tripleDesKeyBytes= toTripleDesKey(key);
        }

        try {
          // Both doFinal failures become InvalidKeyException carrying only the message.
          return this.engineDoFinal(tripleDesKeyBytes, 0, tripleDesKeyBytes.length);
        } catch (final IllegalBlockSizeException ex) {
          throw new InvalidKeyException(ex.getMessage());
        } catch (final BadPaddingException ex) {
          throw new InvalidKeyException(ex.getMessage());
        }
    }

    /**
     * Mode and padding are fixed by the delegate transformation, so any request to change them
     * fails.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Mode " + mode
                + " not supported.");
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("Padding " + padding
                + " not supported.");
    }


    /**
     * Reports 0 here and for the output size; the output variant of engineDoFinal checks the
     * buffer against the actual result length instead.
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        return 0;
    }

    /**
     * After an encrypt init this is the random first-pass IV; after a decrypt init it is the fixed
     * IV.
     */
    protected byte[] engineGetIV() {
      if (this.cipher1_ == null || this.cipher2_ == null)
        throw new IllegalStateException("Cipher not initialized");
        return this.cipher1_.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }


    /**
     * Update only buffers and produces nothing; engineDoFinal consumes the buffer and resets it.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        this.buffer_.write(input, inputOffset, inputLen);
        return null;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
      this.buffer_.write(input, inputOffset, inputLen);
      return 0;
    }

    /**
     * Joins the buffered and new input, then takes the wrap path for ENCRYPT or WRAP and the
     * unwrap path for every other opmode_. A null input counts as empty, so only buffered data is
     * processed.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        if (input == null) {
          input= new byte[0];
          inputOffset= 0;
          inputLen= 0;
        }
        // A wrong length also discards the buffered data, which the next operation must not get.
        if ((this.buffer_.size() + inputLen) % 8 != 0) {
          // For example, 16 buffered bytes plus 4 new ones give 20, so all 20 are dropped.
          this.buffer_.reset();
          throw new IllegalBlockSizeException();
        }

        if (this.opmode_ == Cipher.ENCRYPT_MODE ||
            this.opmode_ == Cipher.WRAP_MODE) {
          final byte[] keyBytes;
          // With an empty buffer the caller's array is used as is when it is exactly the input;
          // the cleanup below skips it because it belongs to the caller.
          if (this.buffer_.size() == 0) {
            if (inputOffset == 0 && inputLen == input.length)
              keyBytes= input;
            else {
              keyBytes= new byte[inputLen];
              System.arraycopy(input, inputOffset, keyBytes, 0, inputLen);
            }
          } else {
            this.buffer_.write(input, inputOffset, inputLen);
            keyBytes= this.buffer_.toByteArray();
            this.buffer_.reset();
          }

          // Layout is key followed by the first CKS_LENGTH bytes of its SHA-1 digest; a 24-byte
          // key gives 32 bytes.
          final byte[] sha1KeyBytes= new byte[keyBytes.length + CKS_LENGTH];
          System.arraycopy(keyBytes, 0, sha1KeyBytes, 0, keyBytes.length);
          this.computeSha1Checksum(keyBytes, sha1KeyBytes, keyBytes.length, CKS_LENGTH);

          // NoPadding suffices because the key length was checked to be a multiple of 8 and the
          // checksum adds 8.
          final byte[] encryptionResult1= this.cipher1_.doFinal(sha1KeyBytes);
          // The IV goes in front of the first-pass ciphertext, and then the whole array is
          // reversed byte by byte; for a 24-byte key this is 40 bytes.
          final byte[] initialVector= this.cipher1_.getIV();
          final byte[] encryptionResult2= new byte[encryptionResult1.length + initialVector.length];
          System.arraycopy(initialVector, 0, encryptionResult2, 0, initialVector.length);
          System.arraycopy(encryptionResult1, 0, encryptionResult2, initialVector.length, encryptionResult1.length);
          CryptoUtils.reverseArray(encryptionResult2, 0, encryptionResult2.length);

          // The second pass under the fixed IV gives the wrapped key, as long as its input.
          final byte[] result= this.cipher2_.doFinal(encryptionResult2);

          // Clean up temp. bytes.
          if (keyBytes != input)
            CriticalObject.destroy(keyBytes);
          CriticalObject.destroy(sha1KeyBytes);
          CriticalObject.destroy(encryptionResult1);

          return result;
        }

        // Unwrap path: the whole wrapped value is decrypted by cipher1_ under the fixed IV and
        // then reversed, undoing the last two wrap steps.
        this.buffer_.write(input, inputOffset, inputLen);
        final byte[] wrappedBytes= this.buffer_.toByteArray();
        this.buffer_.reset();
        final byte[] encryptionResult1= this.cipher1_.doFinal(wrappedBytes);
        CryptoUtils.reverseArray(encryptionResult1, 0, encryptionResult1.length);

        // After the reversal the first 8 bytes are the first-pass IV and the rest is the inner
        // ciphertext; 40 bytes split into 8 and 32.
        final byte[] initialVector= new byte[8];
        final byte[] encryptionResult2= new byte[encryptionResult1.length - initialVector.length];
        System.arraycopy(encryptionResult1, 0, initialVector, 0, initialVector.length);
        System.arraycopy(encryptionResult1, initialVector.length, encryptionResult2, 0, encryptionResult2.length);

        try {
          // cipher2_ is re-initialized on every unwrap with the recovered IV and the key stored by
          // engineInit; failures become a RuntimeException with only the message.
          this.cipher2_.init(Cipher.DECRYPT_MODE, this.key_, new IvParameterSpec(initialVector));
        } catch (InvalidAlgorithmParameterException ex) {
          throw new RuntimeException(ex.getMessage());
        } catch (InvalidKeyException ex) {
          throw new RuntimeException(ex.getMessage());
        }
        final byte[] encryptionResult= this.cipher2_.doFinal(encryptionResult2);

        // The last CKS_LENGTH plaintext bytes are the checksum and the rest is the key, so 32
        // bytes give 24.
        final byte[] result= new byte[encryptionResult.length - this.CKS_LENGTH];
        System.arraycopy(encryptionResult, 0, result, 0, result.length);

        // Check CMS checksum.
        this.computeSha1Checksum(result, encryptionResult2, 0, this.CKS_LENGTH);
        // The recovered key's checksum is written over the start of the no longer needed
        // encryptionResult2 and compared with the trailing bytes; a mismatch, as from a wrong key
        // or altered input, throws BadPaddingException.
        if (!CryptoUtils.equalsBlock(encryptionResult2, 0, encryptionResult, result.length, this.CKS_LENGTH))
          throw new BadPaddingException("Could not unwrap key: CMS checksum error!");

        // Clean up temp. bytes.
        CriticalObject.destroy(initialVector);
        CriticalObject.destroy(encryptionResult2);
        CriticalObject.destroy(encryptionResult);

        return result;
    }

    /**
     * The array-returning engineDoFinal runs before the room in output is checked, so on
     * ShortBufferException the buffered input is already consumed.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
      byte[] result= this.engineDoFinal(input, inputOffset, inputLen);
      if (result == null)
        return 0;
      if (result.length > output.length - outputOffset)
        throw new ShortBufferException();
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }

    /**
     * Needs RAW encoding. A 16-byte key K1,K2 becomes K1,K2,K1 by repeating its first 8 bytes, and
     * a 24-byte key is copied as is; then each 8-byte block is parity adjusted.
     */
    private byte[] toTripleDesKey(Key key) throws InvalidKeyException {
      final byte[] originalRawKeyBytes= key.getEncoded();
      if (!key.getFormat().equals("RAW"))
        throw new InvalidKeyException(
                "Content encryption key format must be RAW");

      final byte[] tripleDesKeyBytes= new byte[24];
      if (originalRawKeyBytes.length == 16) {
        System.arraycopy(originalRawKeyBytes, 0, tripleDesKeyBytes, 0, 16);
        System.arraycopy(originalRawKeyBytes, 0, tripleDesKeyBytes, 16, 8);
      } else if (originalRawKeyBytes.length == 24) {
        System.arraycopy(originalRawKeyBytes, 0, tripleDesKeyBytes, 0, 24);
      } else
        throw new InvalidKeyException(
            "Triple-DES content encryption key must be 16 or 24 bytes long!");

      DESKeyGenerator.adjustParity(tripleDesKeyBytes, 0);
      DESKeyGenerator.adjustParity(tripleDesKeyBytes, 8);
      DESKeyGenerator.adjustParity(tripleDesKeyBytes, 16);
      return tripleDesKeyBytes;
    }

    /**
     * Copies the first length bytes of the input's SHA-1 digest into outputBuffer at outputOffset;
     * a negative length means 8, and more than 20 is refused because SHA-1 yields only 20 bytes.
     */
    private void computeSha1Checksum(byte[] input, byte[] outputBuffer, int outputOffset, int length) {
      if (length < 0)
        length= 8;
      if (length > 20)
        throw new IndexOutOfBoundsException("Only 20 bytes available from SHA-1!");
      System.arraycopy(new SHA().digest(input), 0, outputBuffer, outputOffset, length);
    }

    /**
     * Reports 168 bits, three 56-bit DES keys, for any key.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return 168;
    }


    /**
     * Key from the last engineInit, used by engineDoFinal to initialize cipher2_ for the second
     * unwrap pass.
     */
    protected Key key_;

    /**
     * A secure random number generator, e.g. used for vectors.
     */
    protected SecureRandom secureRandom_;

    /**
     * The buffer for this <code>Cipher</code>, e.g. used for
     * <code>update</code> calls.
     */
    protected ByteArrayOutputStream buffer_;

    /**
     * cipher1_ encrypts under the random IV when wrapping and decrypts under the fixed IV when
     * unwrapping; cipher2_ encrypts under the fixed IV when wrapping and decrypts under the
     * recovered IV when unwrapping.
     */
    protected Cipher cipher1_;
    protected Cipher cipher2_;

    /**
     * Holds the mode as passed to engineInit, including WRAP_MODE or UNWRAP_MODE.
     */
    protected int opmode_;

    /**
     * Fixed 8-byte IV, used by cipher2_ when wrapping and by cipher1_ when unwrapping.
     */
    public static final byte[] CMS_KEY_WRAP_IV= {(byte) 0x4A,
                                                 (byte) 0xDD,
                                                 (byte) 0xA2,
                                                 (byte) 0x2C,
                                                 (byte) 0x79,
                                                 (byte) 0xE8,
                                                 (byte) 0x21,
                                                 (byte) 0x05};

    /**
     * Number of SHA-1 bytes appended as checksum; it must stay at most 20, which
     * computeSha1Checksum enforces.
     */
    public final int CKS_LENGTH= 8;

}

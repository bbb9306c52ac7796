package iaik.xml.crypto.alg.cipher;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Proxy cipher for AES in Key Wrap mode
 * according to RFC 3394. No padding is applied; the data length
 * has to be a multiple of 8 bytes.
 */
public class AESKWProxyCipher extends ProxyCipher {

  /** Initial Value as defined in RFC 3394 section 2.2.3.1, [A6,A6,A6,A6,A6,A6,A6,A6]. */
  public static final byte[] NIST_KEY_WRAP_IV =
    { (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6 };

  /* Methods for primitive cipher operations
   * -------------------------------------------------------------------------
   */

  /**
   * Creates a new AESKWProxyCipher
   * according to JCE specification.
   *
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public AESKWProxyCipher() throws NoSuchAlgorithmException,
      NoSuchProviderException, NoSuchPaddingException {
    super();
  }

  /**
   * Get the name of the JCE transformation.
   */
  protected String getCipherName() {
    // we use aes in ECB mode with no padding
    return "AES/ECB/NoPadding";
  }

  /* implementation of methods for primitive cipher operations
   * ----------------------------------------------------------------------------
   */

  protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();
  /**
   * Holds the mode after WRAP/UNWRAP have been mapped, so the engineInit methods here only set
   * ENCRYPT_MODE or DECRYPT_MODE. engineDoFinal reads it to choose wrapping or unwrapping.
   */
  protected int opmode_;
  
  /**
   * Initializes the Cipher with a key,
   * a set of algorithm parameters, and
   * a source of randomness. 
   * 
   * @param opmode The operation mode of this cipher (this is one
   * of the following:
   * {@link javax.crypto.Cipher#ENCRYPT_MODE},
   * {@link javax.crypto.Cipher#DECRYPT_MODE},
   * {@link javax.crypto.Cipher#WRAP_MODE},
   * {@link javax.crypto.Cipher#UNWRAP_MODE})
   * @param key The encryption key
   * @param params The algorithm parameters
   * @param random The source of randomness
   * @throws InvalidKeyException if the given key is inappropriate for initializing this
   * cipher, or requires algorithm parameters that cannot be
   * determined from the given key.
   * @throws InvalidAlgorithmParameterException
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {

    // The inner AES/ECB cipher only encrypts or decrypts single 16-byte blocks, while the wrap
    // algorithm itself runs in engineDoFinal. The inner cipher therefore gets the matching raw
    // mode.
    if (opmode == Cipher.WRAP_MODE) {
      opmode = Cipher.ENCRYPT_MODE;
    }
    if (opmode == Cipher.UNWRAP_MODE) {
        opmode = Cipher.DECRYPT_MODE;
    }
    opmode_ = opmode;
    super.engineInit(opmode, key, params, random);
  }
  
  /**
   * Initializes the Cipher with a key,
   * a set of algorithm parameters, and
   * a source of randomness. 
   * 
   * @param opmode The operation mode of this cipher (this is one
   * of the following:
   * {@link javax.crypto.Cipher#ENCRYPT_MODE},
   * {@link javax.crypto.Cipher#DECRYPT_MODE},
   * {@link javax.crypto.Cipher#WRAP_MODE},
   * {@link javax.crypto.Cipher#UNWRAP_MODE})
   * @param key The encryption key
   * @param params The algorithm parameters
   * @param random The source of randomness
   * @throws InvalidKeyException if the given key is inappropriate for initializing this
   * cipher, or requires algorithm parameters that cannot be
   * determined from the given key.
   * @throws InvalidAlgorithmParameterException
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {

    // Same mode mapping as in the AlgorithmParameters overload.
    if (opmode == Cipher.WRAP_MODE) {
      opmode = Cipher.ENCRYPT_MODE;
    }
    if (opmode == Cipher.UNWRAP_MODE) {
        opmode = Cipher.DECRYPT_MODE;
    }
    opmode_ = opmode;
    super.engineInit(opmode, key, params, random);
  }

  /**
   * Initializes the Cipher with a key,
   * a source of randomness,
   * and an operation mode (i.e., whether
   * the cipher should encrypt or decrypt). 
   * 
   * @param opmode The operation mode of this cipher (this is one
   * of the following:
   * {@link javax.crypto.Cipher#ENCRYPT_MODE},
   * {@link javax.crypto.Cipher#DECRYPT_MODE},
   * {@link javax.crypto.Cipher#WRAP_MODE},
   * {@link javax.crypto.Cipher#UNWRAP_MODE})
   * @param key The encryption key
   * @param random The source of randomness
   * @throws InvalidKeyException if the given key is inappropriate for initializing this
   * cipher, or requires algorithm parameters that cannot be
   * determined from the given key.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
  throws InvalidKeyException {

    // Same mode mapping as in the other engineInit overloads.
    if (opmode == Cipher.WRAP_MODE) {
      opmode = Cipher.ENCRYPT_MODE;
    }
    if (opmode == Cipher.UNWRAP_MODE) {
        opmode = Cipher.DECRYPT_MODE;
    }
    opmode_ = opmode;
    super.engineInit(opmode, key, random);
  }

  /**
   * Buffers another data part; the output is produced only by
   * <code>engineDoFinal</code>.
   *
   * @param input - the input buffer
   * @param inputOffset - the offset in <code>input</code> where the input starts
   * @param inputLen - the input length
   * @param outBuffer - the buffer for the result (not used)
   * @param outOffset - the offset in <code>output</code> where the result is stored (not used)
   *
   * @return always zero
   *
   * @throws ShortBufferException
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] outBuffer, int outOffset)
    throws ShortBufferException {
    // Nothing is output before engineDoFinal, because wrapping needs all blocks at once; 0 bytes
    // are reported as written.
    buffer_.write(input, inputOffset, inputLen);
    return 0;
  }


  /**
   * Buffers another data part; the output is produced only by
   * <code>engineDoFinal</code>.
   *
   * @param input - a new portion of the data to be ciphered.
   *
   * @return always <code>null</code>.
   *
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Same buffering as above; null signals that no output is produced yet.
    buffer_.write(input, inputOffset, inputLen);
    return null;
	}


  /**
   * Wraps or unwraps the buffered data together with the given input,
   * depending on how this cipher was initialized.
   *
   * @param input - the input buffer
   *
   * @param inputOffset - the offset in <code>input</code> where the input starts
   *
   * @param inputLen - the input length
   *
   * @return the result stored in a new buffer
   *
   * @throws IllegalBlockSizeException if the data length is not a multiple of 8
   * @throws BadPaddingException if the integrity check fails on unwrapping
   *
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {

    byte[] data;
    // doFinal() without arguments passes no input, and only the buffered data is processed.
    if (input == null && buffer_.size() > 0) {
      input = new byte[0];
    }
    // With nothing buffered, the input is used directly and is copied only when it is a slice of a
    // larger array.
    if (buffer_.size() == 0) {
      if (inputOffset == 0 && inputLen == input.length) {
        data = input;
      } else {
        data = new byte[inputLen];
        System.arraycopy(input, inputOffset, data, 0, inputLen);
      }
    } else {
      buffer_.write(input, inputOffset, inputLen);
      data = buffer_.toByteArray();
      // The buffer is reset before the length check, so buffered data is discarded even when
      // IllegalBlockSizeException follows.
      buffer_.reset();
    }
    
    // Both plain and wrapped data must be whole 8-byte blocks; any other length, e.g. 20 bytes,
    // ends in IllegalBlockSizeException.
    if ((input != null) && ((data.length % 8) == 0)) {

      if (opmode_ != Cipher.ENCRYPT_MODE && opmode_ != Cipher.WRAP_MODE) {
        // =====================================================================
        /*
         * Decryption, i.e. unwrapping, see RFC 3394 Section 2.2.2 Unwrap
         */
        byte[] a = new byte[8];
        byte[] b = new byte[16];
        // The first 8 bytes hold the integrity value A, so N counts only data blocks: 24 bytes in
        // gives N = 2 and 16 bytes out.
        int N = (data.length / 8) - 1;
        byte[][] R = new byte[N][8];

        byte[] out = new byte[N * 8];
        // A 16-byte input is one data block wrapped by a single AES operation on IV | P, so it is
        // undone by one decryption instead of 6 * N rounds.
        if (data.length == 16) {
          // + 2.a output of AES Decrypt( IV | C[1] )
          byte[] result = cipher_.doFinal(data);
          // + 2.b compare IV with 8 most significant bytes
          if (CryptoUtils.compareBlock(result, 0, NIST_KEY_WRAP_IV, 0, 8) >= 0) {
            throw new BadPaddingException();
          }
          // + 2.c most significant half of 2.a
          System.arraycopy(result, 8, out, 0, 8);

        } else {
          /*
           * + rename R to Cprime[1..n] + 1. set A = Cprime[0], i.e. the most
           * significant part of data for (i = 1; i <= n; i++) set R[i] =
           * Cprime[i], i.e. the i-th part of data for (j = 5; j >= 0; j--) {
           * for (i = n; i > 0; i--) {
           */
          System.arraycopy(data, 0, a, 0, a.length);
          // Copies C[1..N] into R; R is zero-based, so R[i - 1] holds block i.
          for (int i = 0; i < N; i++) {
            System.arraycopy(data, (1 + i) * 8, R[i], 0, 8);
          }
          // Runs the rounds in reverse of wrapping, j from 5 down to 0 and i from N down to 1, so
          // t falls from 6 * N to 1.
          for (int j = 5; j >= 0; j--) {
            for (int i = N; i > 0; i--) {
              // + 2.a with t being index converted to 64 bit
              int[] t = { 0, (i + ((j * N))) };
              byte[] tbytes = new byte[8];
              CryptoUtils.spreadIntsToBytes(t, 0, tbytes, 0, 2);
              // + 2.a A <- XOR(A , t)
              byte[] aXORtb = new byte[8];
              // A is XORed with t before decryption, reversing the XOR applied after encryption in
              // the wrap path.
              CryptoUtils.xorBlock(tbytes, a, aXORtb);
              // + 2.b Decrypt input = AES D_K(A ^ t | R[i])
              byte[] input2 = new byte[16];
              System.arraycopy(aXORtb, 0, input2, 0, 8);
              System.arraycopy(R[i - 1], 0, input2, 8, 8);
              byte[] decryptionResult = cipher_.doFinal(input2);
              System.arraycopy(decryptionResult, 0, a, 0, 8);
              System.arraycopy(decryptionResult, 8, R[i - 1], 0, 8);
            }
          }

          // + 3. Check if A is an appropriate initial value
          if (CryptoUtils.compareBlock(a, NIST_KEY_WRAP_IV) >= 0) {
            throw new BadPaddingException();
          }
          // + 4. output the results
          for (int i = 0; i < N; i++) {
            // Only R is returned; A serves just for the check above.
            System.arraycopy(R[i], 0, out, i * 8, 8);
          }
        }
    
        return out;
        
      } else {
        // =====================================================================

        /*
         * Encryption, i.e. wrapping, see RFC 3394 Section 2.2.1 Wrap Note,
         * throughout, we use n synonymously with the number of 64 bit data
         * blocks in the key data
         */

        byte[] a = new byte[8];
        byte[] b = new byte[16];
        // Here all bytes are data, so 16 bytes in gives N = 2 and 8 * (N + 1) = 24 bytes out.
        int N = data.length / 8;
        int t = 6 * N;
        byte[][] R = new byte[N][8];

        byte[] result;
        // A single 8-byte block is wrapped by one AES encryption of IV | P, which yields the
        // 16-byte output directly.
        if (data.length == 8) {
          // + 1) b = input = AES E_K(IV, key_1)
          System.arraycopy(NIST_KEY_WRAP_IV, 0, b, 0, NIST_KEY_WRAP_IV.length);
          System.arraycopy(data, 0, b, NIST_KEY_WRAP_IV.length, data.length);
          // + 2) output = C[0] = first 64 bits of b and C[1] = b[0..63]
          result = cipher_.doFinal(b);
        } else {

          /*
           * + 1) a = IV = A6A6A6A6 A6A6A6A6 + 2) for (i = 1; i <= n; i++) //
           * initalize input R[i] = key[i]
           */
          System.arraycopy(NIST_KEY_WRAP_IV, 0, a, 0, NIST_KEY_WRAP_IV.length);
          for (int i = 0; i < N; i++) {
            System.arraycopy(data, i * 8, R[i], 0, 8);
          }
          // Six passes over all N blocks make 6 * N AES encryptions; t runs from 1 to 6 * N, e.g.
          // 1 to 12 for N = 2.
          for (int j = 0; j < 6; j++) {
            for (int i = 1; i <= N; i++) {
              // + 4.1.a with t being index converted to 64 bit
              int[] helpInt = { 0, (i + (j * N)) };
              byte[] t1 = new byte[8];
              CryptoUtils.spreadIntsToBytes(helpInt, 0, t1, 0, 2);
              // + 4.1.a b = input = AES E_K(a | R[i])
              byte[] input2 = new byte[16];
              System.arraycopy(a, 0, input2, 0, a.length);
              System.arraycopy(R[i - 1], 0, input2, a.length, R[i - 1].length);
              byte[] b2 = cipher_.doFinal(input2);
              // + 4.1.b a <- MSB_64(b) ^ t (the most significant 64 bits of b ^ t)
              byte[] aX = new byte[8];
              byte[] bX = new byte[8];
              System.arraycopy(b2, 0, aX, 0, 8);
              CryptoUtils.xorBlock(t1, aX, a);
              // + 4.1.b R[i] = LSB_64(b)
              System.arraycopy(b2, 8, R[i - 1], 0, 8);
            }
          }
          // + 5) output the results
          result = new byte[8 * (N + 1)];
          // The output is A followed by R[1..N], 8 bytes each.
          System.arraycopy(a, 0, result, 0, 8);
          for (int i = 0; i < N; i++) {
            System.arraycopy(R[i], 0, result, 8 * (i + 1), 8);
          }
        }
        return result;
      }
    } else {
      throw new IllegalBlockSizeException();
    }
  }


  /**
   * Wraps or unwraps the buffered data together with the given input
   * and stores the result in the given output buffer.
   *
   * @param input - the input buffer
   * @param inputOffset - the offset in <code>input</code> where the input starts
   * @param inputLen - the input length
   * @param outBuffer - the buffer for the result
   * @param outOffset - the offset in <code>output</code> where the result is stored
   *
   * @return the number of bytes stored in <code>output</code>
   *
   * @throws ShortBufferException if <code>outBuffer</code> is too small for the result
   *
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] outBuffer, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

    byte[] helper = engineDoFinal(input, inputOffset, inputLen);
    if (helper == null) {
      return 0;
    }
    // The size is checked before copying, so outBuffer is left unchanged on ShortBufferException.
    if (helper.length > (outBuffer.length - outOffset)) {
      throw new ShortBufferException();
    }
    System.arraycopy(helper, 0, outBuffer, outOffset, helper.length);
    return helper.length;
  }

  /**
   * Get the size of the given key in number of bits.
   *
   * @throws InvalidKeyException if key is not a valid secret key.
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException {
    if (key instanceof SecretKey) {
      int length = key.getEncoded().length;
      // Converts bytes to bits: a 16-byte key gives 128.
      return (length << 3);
    } else {
      throw new InvalidKeyException("Not a AES key.");
    }
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                          int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] encoded;
    try {
      // Unwrap failures become InvalidKeyException, so a wrong key or corrupted data shows up as a
      // key error to the caller.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    // Rebuilds the unwrapped bytes into a Key of the requested type and algorithm.
    return Util.decodeKey(wrappedKeyType,
        wrappedKeyAlgorithm, encoded);
  }

  protected byte[] engineWrap(Key key)
      throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encoded = key.getEncoded();
    try {
      // Key encodings that are not a multiple of 8 bytes are reported as InvalidKeyException, not
      // IllegalBlockSizeException.
      return engineDoFinal(encoded, 0, encoded.length);
    }
    catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }


}

/*
 * Wraps a block cipher so that encryption emits the IV in front of the ciphertext and decryption
 * takes the IV from the first bytes of its input. The engineInit overloads record mode, key and
 * random, and set up the IV state held in iv_, ivLength_ and ivPos_. The update and doFinal
 * methods then test ivPos_ < ivLength_ to decide whether IV bytes must still be written to the
 * output or read from the input before delegating to the superclass. Decryption starts with a
 * placeholder IV, and readIV re-initialises cipher_ once the full IV has arrived. Wrap and unwrap
 * bypass all of this.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Proxy cipher for CBC mode with embedded IV.
 */
public abstract class BlockCipherProxyCipher extends ProxyCipher
{

  /**
   * Every update and doFinal reads this to choose between the write-IV path (any mode but decrypt
   * or unwrap) and the read-IV path.
   */
  protected int opmode_;

  /**
   * Kept so readIV can re-initialise cipher_ once the embedded IV is complete.
   */
  protected Key key_;

  protected SecureRandom random_;

  /**
   * Length of IV in bytes.
   */
  protected int ivLength_;

  /**
   * write/read position for IV.
   */
  protected int ivPos_;

  /**
   * Buffer for IV.
   */
  protected byte[] iv_;

  /**
   * Default constructor.
   * 
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  public BlockCipherProxyCipher () throws NoSuchAlgorithmException,
    NoSuchProviderException, NoSuchPaddingException
  {
    super();
  }

  protected void engineInit (int opmode,
                             Key key,
                             AlgorithmParameters params,
                             SecureRandom random)
    throws InvalidKeyException,
      InvalidAlgorithmParameterException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = random;
    // With explicit parameters the IV is treated as already known: ivPos_ equals its length, so no
    // IV bytes are written to or read from the data.
    if (params != null) {
      iv_ = extractIV(extractIvSpec(params));
      ivLength_ = iv_.length;
      ivPos_ = iv_.length;
      super.engineInit(opmode, key, params, random);
    } else {
      // Without parameters, fall back to the three-argument init, which either generates the IV or
      // prepares to read it.
      engineInit(opmode, key, random);
    }
  }

  protected void engineInit (int opmode,
                             Key key,
                             AlgorithmParameterSpec params,
                             SecureRandom random)
    throws InvalidKeyException,
      InvalidAlgorithmParameterException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = random;
    if (params != null) {
      iv_ = extractIV(params);
      ivLength_ = iv_.length;
      // An ivPos_ of -1 is reset to 0, so the supplied IV is still embedded in the output. Any
      // other value marks the IV as known and not embedded.
      if (ivPos_ == -1) {
        ivPos_ = 0;
      } else {
        ivPos_ = iv_.length;
      }
      super.engineInit(opmode, key, params, random);
    } else {
      engineInit(opmode, key, random);
    }
  }

  protected void engineInit (int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    opmode_ = opmode;
    key_ = key;
    random_ = random;
    // Encrypt and wrap: the underlying cipher generates its own IV, and ivPos_ 0 marks all of it
    // as still to be written.
    if ((opmode_ != Cipher.DECRYPT_MODE) && (opmode_ != Cipher.UNWRAP_MODE)) {
      super.engineInit(opmode, key, random);
      iv_ = cipher_.getIV();
      // A cipher that reports no IV gives length 0, which switches embedding off.
      ivLength_ = (iv_ != null) ? iv_.length : 0;
      ivPos_ = 0;
    } else {
      // Before any earlier init, cipher_ is obtained through getInstance so that its block size
      // can be read.
      if (cipher_ == null) {
        super.getInstance(opmode);
      }
      // An IV length left from an earlier init is reused; otherwise it defaults to the block size,
      // for example 16 for a 128-bit block cipher.
      if (ivLength_ == 0) {
        ivLength_ = cipher_.getBlockSize();
      }
      iv_ = new byte[ivLength_];
      ivPos_ = 0;
      try {
        // The cipher is initialised with the unfilled buffer only so that it is usable; readIV
        // fills iv_ and initialises it again.
        super.engineInit(opmode, key, makeIvSpec(iv_), random);
      } catch (InvalidAlgorithmParameterException e) {
        super.engineInit(opmode, key, random);
        ivPos_ = ivLength_ = 0;
      }
    }
  }

  protected int engineUpdate (byte[] buffer,
                              int pos,
                              int len,
                              byte[] sink,
                              int sinkPos)
    throws ShortBufferException
  {
    if ((opmode_ != Cipher.DECRYPT_MODE) && (opmode_ != Cipher.UNWRAP_MODE)) {
      if (ivPos_ < ivLength_) {
        // The pending IV goes to the sink first and the ciphertext follows it, so the returned
        // count covers both.
        int bytesWritten = writeIV(sink, sinkPos);
        return bytesWritten
          + super.engineUpdate(buffer, pos, len, sink, sinkPos + bytesWritten);
      } else {
        return super.engineUpdate(buffer, pos, len, sink, sinkPos);
      }
    } else {
      if (ivPos_ < ivLength_) {
        // Example: with a 16-byte IV and a first call of 10 bytes, all 10 go to the IV. A
        // following 20-byte call takes 6 more, and the remaining 14 are decrypted.
        int ivSize = readIV(buffer, pos, len);
        if (ivSize < len) {
          return super.engineUpdate(buffer, pos + ivSize, len - ivSize,
            sink, sinkPos);
        } else {
          // The whole input was IV, so no plaintext is produced yet.
          return 0;
        }
      } else {
        return super.engineUpdate(buffer, pos, len, sink, sinkPos);
      }
    }
  }

  AlgorithmParameterSpec makeIvSpec (byte[] iv)
    throws InvalidAlgorithmParameterException
  {
    // The spec is always built from the iv_ field, the same buffer that readIV fills.
    return new IvParameterSpec(iv_);
  }

  AlgorithmParameterSpec extractIvSpec (AlgorithmParameters params)
    throws InvalidAlgorithmParameterException
  {
    try {
      // Only parameters convertible to IvParameterSpec are accepted; any other kind surfaces as
      // InvalidAlgorithmParameterException.
      return params.getParameterSpec(IvParameterSpec.class);
    } catch (InvalidParameterSpecException ipse) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters "
        + params.getClass().getName() + " not supported.");
    }
  }

  byte[] extractIV (AlgorithmParameterSpec spec)
    throws InvalidAlgorithmParameterException
  {
    byte[] iv = null;
    if (spec instanceof IvParameterSpec) {
      iv = ((IvParameterSpec) spec).getIV();
    } else {
      throw new InvalidAlgorithmParameterException(
        "AlgorithmParameterSpec " + spec.getClass().getName()
          + " not supported. Need javax.crypto.spec.IvParameterSpec!");
    }
    return iv;
  }

  protected byte[] engineUpdate (byte[] buffer, int pos, int len)
  {
    if ((opmode_ != Cipher.DECRYPT_MODE) && (opmode_ != Cipher.UNWRAP_MODE)) {
      if (ivPos_ < ivLength_) {
        // concatenate yields null when neither the IV nor the ciphertext has bytes.
        return concatenate(writeIV(), super.engineUpdate(buffer, pos, len));
      } else {
        return super.engineUpdate(buffer, pos, len);
      }
    } else {
      if (ivPos_ < ivLength_) {
        int ivSize = readIV(buffer, pos, len);
        if (ivSize < len) {
          return super.engineUpdate(buffer, pos + ivSize, len - ivSize);
        } else {
          // Null means no output, because the input held only IV bytes.
          return null;
        }
      } else {
        return super.engineUpdate(buffer, pos, len);
      }
    }
  }

  protected int engineDoFinal (byte[] buffer,
                               int pos,
                               int len,
                               byte[] sink,
                               int sinkPos)
    throws ShortBufferException,
      IllegalBlockSizeException,
      BadPaddingException
  {
    if ((opmode_ != Cipher.DECRYPT_MODE) && (opmode_ != Cipher.UNWRAP_MODE)) {
      if (ivPos_ < ivLength_) {
        int bytesWritten = writeIV(sink, sinkPos);
        return bytesWritten
          + super.engineDoFinal(buffer, pos, len, sink, sinkPos + bytesWritten);
      } else {
        return super.engineDoFinal(buffer, pos, len, sink, sinkPos);
      }
    } else {
      if (ivPos_ < ivLength_) {
        int ivSize = readIV(buffer, pos, len);
        if (ivSize < len) {
          return super.engineDoFinal(buffer, pos + ivSize, len - ivSize,
            sink, sinkPos);
        } else {
          // At the final step there must be data beyond the rest of the IV; input made only of IV
          // bytes, with no ciphertext, fails here.
          throw new IllegalBlockSizeException();
        }
      } else {
        return super.engineDoFinal(buffer, pos, len, sink, sinkPos);
      }
    }
  }

  protected byte[] engineDoFinal (byte[] buffer, int pos, int len)
    throws IllegalBlockSizeException,
      BadPaddingException
  {
    if ((opmode_ != Cipher.DECRYPT_MODE) && (opmode_ != Cipher.UNWRAP_MODE)) {
      if (ivPos_ < ivLength_) {
        return concatenate(writeIV(), super.engineDoFinal(buffer, pos, len));
      } else {
        return super.engineDoFinal(buffer, pos, len);
      }
    } else {
      if (ivPos_ < ivLength_) {
        int ivSize = readIV(buffer, pos, len);
        if (ivSize < len) {
          return super.engineDoFinal(buffer, pos + ivSize, len - ivSize);
        } else {
          throw new IllegalBlockSizeException();
        }
      } else {
        return super.engineDoFinal(buffer, pos, len);
      }
    }
  }

  protected byte[] engineWrap (Key key)
    throws IllegalBlockSizeException,
      InvalidKeyException
  {
    // Wrapping and unwrapping use cipher_ directly, so no IV is written or read for them.
    return cipher_.wrap(key);
  }

  protected Key engineUnwrap (byte[] buffer, String algo, int pos)
    throws InvalidKeyException,
      NoSuchAlgorithmException
  {
    return cipher_.unwrap(buffer, algo, pos);
  }

  protected byte[] concatenate (byte[] a1, byte[] a2)
  {
    int len1 = (a1 != null) ? a1.length : 0;
    int len2 = (a2 != null) ? a2.length : 0;
    // Null rather than an empty array is returned when both parts are null or empty.
    if (len1 + len2 > 0) {
      byte[] result = new byte[len1 + len2];
      if (len1 > 0) {
        System.arraycopy(a1, 0, result, 0, len1);
      }
      if (len2 > 0) {
        System.arraycopy(a2, 0, result, len1, len2);
      }
      return result;
    }
    return null;
  }

  protected int readIV (byte[] buffer, int pos, int len)
  {
    if (ivPos_ < ivLength_) {
      // Takes only what the IV still needs: with 16 expected, 12 already read and len 10, it
      // copies 4 and returns 4.
      int ivSize = Math.min(ivLength_ - ivPos_, len);
      if ((ivSize > 0) && (buffer != null)) {
        System.arraycopy(buffer, pos, iv_, ivPos_, ivSize);
      }
      ivPos_ += ivSize;
      if (ivPos_ >= ivLength_) {
        try {
          AlgorithmParameterSpec spec = makeIvSpec(iv_);
          // Once the IV is complete, the cipher is initialised again with it and with the stored
          // key passed through jcaKey, replacing the placeholder IV.
          cipher_.init(opmode_, jcaKey(key_), spec, random_);
        } catch (InvalidKeyException ike) {
          final InvalidKeyException ex = ike;
          // engineUpdate and engineDoFinal cannot throw these checked exceptions, so each is
          // rethrown unchecked, with getCause returning the original.
          throw new RuntimeException(ike.getMessage())
          {
            public Throwable getCause ()
            {
              return ex;
            }
          };
        } catch (InvalidAlgorithmParameterException iape) {
          final InvalidAlgorithmParameterException e = iape;
          throw new RuntimeException(iape.getMessage())
          {
            public Throwable getCause ()
            {
              return e;
            }
          };
        }
      }
      return ivSize;
    }
    return 0;
  }

  protected byte[] writeIV ()
  {
    if (ivPos_ < ivLength_) {
      // All remaining IV bytes are emitted at once, so afterwards ivPos_ equals ivLength_ and
      // later calls return null.
      int ivSize = ivLength_ - ivPos_;
      byte[] result = new byte[ivSize];
      System.arraycopy(iv_, ivPos_, result, 0, ivSize);
      ivPos_ += ivSize;
      return result;
    } else {
      return null;
    }
  }

  protected int writeIV (byte[] buffer, int pos)
    throws ShortBufferException
  {
    if (ivPos_ < ivLength_) {
      int ivSize = ivLength_ - ivPos_;
      // Example: a 16-byte IV at pos 0 into a 10-byte sink throws before anything is copied or
      // ivPos_ changes.
      if (pos + ivSize > buffer.length) {
        throw new ShortBufferException();
      }
      System.arraycopy(iv_, ivPos_, buffer, pos, ivSize);
      ivPos_ += ivSize;
      return ivSize;
    } else {
      return 0;
    }
  }
}

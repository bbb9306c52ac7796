package iaik.xml.crypto.alg.cipher;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Base for RSA proxy ciphers. Update calls only collect input, and all data is processed as one
 * block in doFinal.
 */
public abstract class RSAProxyCipher extends ProxyCipher 
{

  // collects the input passed to update until doFinal is called
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  public RSAProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
  {
    super();
  }
  
  /**
   * Buffers the input; no bytes returned.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException {
      // The output array is never written, so 0 bytes are reported.
      buffer.write(input, inputOffset, inputLen);
      return 0;
  }
   
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    buffer.write(input, inputOffset, inputLen);
    // Returns null rather than an empty array.
    return null;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int len, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    // Buffered input and the final input are processed together. The buffer is reset after the
    // call; only a too short output buffer leaves the data, so that the call can be repeated.
    if (buffer.size() > 0) {
      if (len != 0) {
        buffer.write(input, inputOffset, len);
      }
      try {
        int ret = super.engineDoFinal(buffer.toByteArray(), 0, buffer.size(), output, outputOffset);
        buffer.reset();
        return ret;
      } catch (IllegalBlockSizeException | BadPaddingException ex) {
        buffer.reset();
        throw ex;
      }
    }
    
    // nothing received yet
    return super.engineDoFinal(input, inputOffset, len, output, outputOffset);
  }  
 
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int len)
      throws IllegalBlockSizeException, BadPaddingException
  {
    if (buffer.size() > 0) {
      // A zero-length final input adds nothing to the buffer.
      if (len != 0) {
        buffer.write(input, inputOffset, len);
      }
      try {
        return super.engineDoFinal(buffer.toByteArray(), 0, buffer.size());
      } finally {
        buffer.reset();
      }
    }
    
    // nothing received yet
    return super.engineDoFinal(input, inputOffset, len);
  }
  
  /**
   * The key size is the modulus bit length; a 2048-bit modulus gives 2048. Keys that are not RSA
   * keys are rejected.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof RSAPublicKey) {
      return ((RSAPublicKey)key).getModulus().bitLength();
    }
    else if (key instanceof RSAPrivateKey) {
      return ((RSAPrivateKey)key).getModulus().bitLength();
    }
    
    throw new InvalidKeyException("Not a RSA key!");
  }
}

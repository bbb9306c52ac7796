/* Stand-in for the vendor's RSA-OAEP cipher "RSA/ECB/OAEP": hands the work to BouncyCastle's RSA/NONE/OAEPPadding. */
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSAES-OAEP; the parameters (SHA-1 and MGF1 with SHA-1 by default) come as an
 * OAEPParameterSpec such as iaik.pkcs.pkcs1.RSAOaepParameterSpec.
 */
public class OaepCipher extends CipherSpi {

  private static final BouncyCastleProvider bc_ = new BouncyCastleProvider();

  private final Cipher cipher_;

  public OaepCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    cipher_ = Cipher.getInstance("RSA/NONE/OAEPPadding", bc_);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!"ECB".equalsIgnoreCase(mode)) {
      throw new NoSuchAlgorithmException("Mode " + mode + " not supported.");
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    // Any padding name starting with OAEP passes this check but changes nothing. The cipher stays
    // BouncyCastle's OAEPPadding with SHA-1 and MGF1-SHA-1 unless an OAEPParameterSpec is given,
    // so "OAEPWithSHA-256AndMGF1Padding" still uses SHA-1, unlike a JCA cipher asked for that
    // name.
    if (!padding.toUpperCase().startsWith("OAEP")) {
      throw new NoSuchPaddingException("Padding " + padding + " not supported.");
    }
  }

  protected int engineGetBlockSize() {
    return cipher_.getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher_.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return null;
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher_.getParameters();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    cipher_.init(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher_.init(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher_.init(opmode, key, params, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher_.update(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException {
    return cipher_.update(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    return cipher_.wrap(key);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    try {
      return ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
    } catch (ClassCastException ex) {
      throw new InvalidKeyException("RSA key expected.");
    }
  }
}

/* Stand-in for the vendor's RSASSA-PSS signatures "MD2withRSAandMGF1", "MD5withRSAandMGF1", "RIPEMD128withRSAandMGF1", "RIPEMD160withRSAandMGF1" and "WHIRLPOOLwithRSAandMGF1": hands the work to BouncyCastle's PSSSigner and digests. */
package iaik.security.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * RSASSA-PSS with MGF1 over the message digest, the salt as long as the digest, trailer field 1.
 * The nested classes name the digest.
 */
public class PssSignature extends SignatureSpi {

  private final PSSSigner signer_;

  protected PssSignature(Digest digest) {
    signer_ = new PSSSigner(new RSABlindedEngine(), digest, digest.getDigestSize());
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    engineInitSign(privateKey, new SecureRandom());
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    try {
      signer_.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(privateKey.getEncoded()), random));
    } catch (IOException ex) {
      throw new InvalidKeyException("RSA private key expected: " + ex.getMessage(), ex);
    }
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    CipherParameters key;
    try {
      key = PublicKeyFactory.createKey(publicKey.getEncoded());
    } catch (IOException ex) {
      throw new InvalidKeyException("RSA public key expected: " + ex.getMessage(), ex);
    }
    signer_.init(false, key);
  }

  protected void engineUpdate(byte b) {
    signer_.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    signer_.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    try {
      return signer_.generateSignature();
    } catch (CryptoException ex) {
      throw new SignatureException(ex.getMessage(), ex);
    }
  }

  protected boolean engineVerify(byte[] sigBytes) {
    return signer_.verifySignature(sigBytes);
  }

  /** @deprecated as in SignatureSpi; these signatures have no parameters to set. */
  protected void engineSetParameter(String param, Object value) {
    // The nested class fixes the parameters. engineSetParameter(AlgorithmParameterSpec) is not
    // overridden, so Signature.setParameter with an RSAPssParameterSpec also ends in
    // SignatureSpi's UnsupportedOperationException, and the salt length and MGF1 digest cannot be
    // changed.
    throw new UnsupportedOperationException("No parameters.");
  }

  /** @deprecated as in SignatureSpi; these signatures have no parameters. */
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException("No parameters.");
  }

  public static final class MD2 extends PssSignature {
    public MD2() {
      super(new MD2Digest());
    }
  }

  public static final class MD5 extends PssSignature {
    public MD5() {
      super(new MD5Digest());
    }
  }

  public static final class RIPEMD128 extends PssSignature {
    public RIPEMD128() {
      super(new RIPEMD128Digest());
    }
  }

  public static final class RIPEMD160 extends PssSignature {
    public RIPEMD160() {
      super(new RIPEMD160Digest());
    }
  }

  public static final class WHIRLPOOL extends PssSignature {
    public WHIRLPOOL() {
      super(new WhirlpoolDigest());
    }
  }
}

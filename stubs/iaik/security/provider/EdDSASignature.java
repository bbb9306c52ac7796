/* Stand-in for the vendor's EdDSA signatures "EdDSA25519", "EdDSA25519ph", "EdDSA25519ctx", "EdDSA448" and "EdDSA448ph": hands the work to the JDK's Ed25519 / Ed448 with an EdDSAParameterSpec. */
package iaik.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.EdDSAParameterSpec;

/**
 * EdDSA on one curve with fixed prehash and context settings (the ctx variant has the empty
 * context); the nested classes name the variant.
 */
public class EdDSASignature extends SignatureSpi {

  private final Signature signature_;

  private final EdDSAParameterSpec spec_;

  protected EdDSASignature(String curve, EdDSAParameterSpec spec) throws NoSuchAlgorithmException {
    signature_ = Signature.getInstance(curve);
    spec_ = spec;
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    signature_.initSign(privateKey);
    setSpec();
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    signature_.initSign(privateKey, random);
    setSpec();
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    signature_.initVerify(publicKey);
    setSpec();
  }

  private void setSpec() throws InvalidKeyException {
    try {
      signature_.setParameter(spec_);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
  }

  protected void engineUpdate(byte b) throws SignatureException {
    signature_.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    signature_.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    return signature_.sign();
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return signature_.verify(sigBytes);
  }

  /** @deprecated as in SignatureSpi; the variant fixes the parameters. */
  protected void engineSetParameter(String param, Object value) {
    throw new UnsupportedOperationException("No parameters.");
  }

  /** @deprecated as in SignatureSpi; the variant fixes the parameters. */
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException("No parameters.");
  }

  public static final class Ed25519 extends EdDSASignature {
    public Ed25519() throws NoSuchAlgorithmException {
      super("Ed25519", new EdDSAParameterSpec(false));
    }
  }

  public static final class Ed25519ph extends EdDSASignature {
    public Ed25519ph() throws NoSuchAlgorithmException {
      super("Ed25519", new EdDSAParameterSpec(true));
    }
  }

  public static final class Ed25519ctx extends EdDSASignature {
    public Ed25519ctx() throws NoSuchAlgorithmException {
      super("Ed25519", new EdDSAParameterSpec(false, new byte[0]));
    }
  }

  public static final class Ed448 extends EdDSASignature {
    public Ed448() throws NoSuchAlgorithmException {
      super("Ed448", new EdDSAParameterSpec(false));
    }
  }

  public static final class Ed448ph extends EdDSASignature {
    public Ed448ph() throws NoSuchAlgorithmException {
      super("Ed448", new EdDSAParameterSpec(true));
    }
  }
}

package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * The DSA signature algorithm for XML signatures, using 40 byte signature
 * values consisting of r and s.
 */
public class DSASHA1ProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  public DSASHA1ProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    super();
  }

  protected String getSignatureName()
  {
    // The wrapped "DSA" Signature works on DER-encoded r and s; this class converts to and from
    // the fixed 40-byte form.
    return "DSA";
  }
	
	/**
   * Verify a DSA signature. The given signature bytes consisting of the padded
   * signature value r and s are converted to an ASN.1 DER object consisting of
   * two INTEGER values r and s, which is then passed to the wrapped DSA
   * Signature object. Padding means in this context the signature values r and
   * s have to be exactly 20 bytes each.
   * 
   * @param signature
   *          The signature bytes.
   */
  protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
  {
    // The value must be exactly two 20-byte halves, r then s; any other length is rejected before
    // parsing.
    if (signature.length != 40)
    {
      throw new java.security.SignatureException(
        "Specified signature does not consist of exactly 40 bytes.");
    }

    // One extra leading zero keeps BigInteger(byte[]) from reading a half as negative, for example
    // when its first byte is 0x80.
    byte[] r_bytes = new byte[21];
    byte[] s_bytes = new byte[21];

    /* prepend a zero signum byte */
    System.arraycopy(signature, 0, r_bytes, 1, 20);
    System.arraycopy(signature, 20, s_bytes, 1, 20);

    BigInteger r = new BigInteger(r_bytes);
    BigInteger s = new BigInteger(s_bytes);

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(r));
    sequence.addComponent(new INTEGER(s));

    byte[] result = null;
    try
    {
      result = new ASN1(sequence).toByteArray();
    } catch (CodingException e)
    {
      throw new java.security.SignatureException(e.getMessage());
    }

    return super.engineVerify(result);
  }

  /**
   * Create a DSA signature. The values r and s of the resulting ASN.1 DER
   * object are padded to be exactly 20 bytes.
   * 
   * @return the padded signature
   */
  protected byte[] engineSign() throws java.security.SignatureException
  {
    byte[] signature = super.engineSign();

    INTEGER r = null;
    INTEGER s = null;
    try
    {
      ASN1 asn_obj = new ASN1(signature);
      r = (INTEGER) asn_obj.getComponentAt(0);
      s = (INTEGER) asn_obj.getComponentAt(1);
    } catch (CodingException e)
    {
      throw new java.security.SignatureException(e.getMessage());
    }

    // toByteArray gives two's complement, so a value may carry a sign byte (21 bytes) or be
    // shorter than 20 bytes.
    byte[] r_bytes = ((BigInteger) r.getValue()).toByteArray();
    byte[] s_bytes = ((BigInteger) s.getValue()).toByteArray();

    r_bytes = removeSignumAndAlign20(r_bytes);
    s_bytes = removeSignumAndAlign20(s_bytes);

    signature = new byte[40];
    System.arraycopy(r_bytes, 0, signature, 0, 20);
    System.arraycopy(s_bytes, 0, signature, 20, 20);

    return signature;
  }
  
	/**
   * Removes a single leading zero byte and pads an array to 20 bytes size.
   * 
   * @param in
   *          The value to normalize.
   * @return The normalized array.
   */
  protected byte[] removeSignumAndAlign20(byte[] in)
  {
	// Example: a 21-byte input loses its first byte, whatever it is; an 18-byte input is copied at
	// offset 2 behind two zeros. Input longer than 21 bytes gives a negative offset, and arraycopy
	// throws.
	byte[] out = new byte[20];
	Arrays.fill(out, (byte) 0x00);
	if (in.length == 21) {
		System.arraycopy(in, 1, out, 0, 20);
	}
	else {
		int offset = 20 - in.length;
		System.arraycopy(in, 0, out, offset, in.length);
	}
	return out;
  }
}

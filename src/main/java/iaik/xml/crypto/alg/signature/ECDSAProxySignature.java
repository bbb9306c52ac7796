package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The ECDSA signature algorithm for XML signatures, using signature values
 * consisting of the concatenation r || s.
 */
public class ECDSAProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public ECDSAProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    super();
  }
	
	protected String getSignatureName()
	{
	  return "ECDSA";
	}

  /**
   * Create a ECDSA signature. The values r and s of the resulting ASN.1 DER
   * object are extracted, converted to byte arrays and concatenated.
   * 
   * @return the padded signature
   */
  protected byte[] engineSign() throws java.security.SignatureException
  {
    // The wrapped Signature returns a DER SEQUENCE whose first two components are read as r and s.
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
    BigInteger r_bigint = (BigInteger) r.getValue();
    BigInteger s_bigint = (BigInteger) s.getValue();

    // Removing the sign byte leaves each value at its minimal unsigned length.
    byte[] r_bytes = unsignedBigIntergerToByteArray(r_bigint);
    byte[] s_bytes = unsignedBigIntergerToByteArray(s_bigint);

    /* pad both arrays to the same size */
    int max_len = Math.max(r_bytes.length, s_bytes.length);
    // The width comes only from the longer value: an r of 32 bytes and an s of 31 bytes give 64
    // bytes, with s placed behind one zero byte.
    signature = new byte[2 * max_len];
    System.arraycopy(r_bytes, 0, signature, max_len - r_bytes.length, r_bytes.length);
    System.arraycopy(s_bytes, 0, signature, 2 * max_len - s_bytes.length, s_bytes.length);

    return signature;
  }

  /**
   * The result of this function is equivalent to {@link BigInteger#toByteArray()}
   * but removes also optional leading 0 byte (removing the optional sign on non
   * negative BigIntegers).
   * 
   * @param bigint
   *          the value to convert
   * @return the BigInteger as a byte array
   */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger bigint)
  {
    if (bigint == null)
    {
      return null;
    }
    // if sign is present, remove it
    byte[] bigIntBytes = bigint.toByteArray();
    // Only one leading zero is removed. Zero becomes an empty array, because its toByteArray is a
    // single zero byte; negative values keep their bytes.
    if (bigIntBytes.length > 0 && bigIntBytes[0] == 0)
    {
      byte[] output = new byte[bigIntBytes.length - 1];
      System.arraycopy(bigIntBytes, 1, output, 0, output.length);
      return output;
    } else
    {
      return bigIntBytes;
    }
  }

  /**
   * Verify a ECDSA signature. The given signature bytes consisting of the values
   * r and s are converted to an ASN.1 DER object consisting of two INTEGER
   * values r and s, which is then passed to the wrapped ECDSA Signature object.
   * 
   * @param signature
   *          The signature bytes.
   */
  protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
  {

    BigInteger r = null;
    BigInteger s = null;

    // An odd length cannot be split into r and s. An empty signature passes this check and yields
    // r = s = 0.
    int byteLenght = signature.length/2;
    if (signature.length % 2 != 0)
    {
      throw new java.security.SignatureException(
        "Specified ECDSA signature (r || s) does not consist of an even number of bytes,"+
        " wich is necessary to seperate r and s."
      );
    }

    byte[] r_bytes = new byte[byteLenght];
    byte[] s_bytes = new byte[byteLenght];

    System.arraycopy(signature, 0, r_bytes, 0, r_bytes.length);
    System.arraycopy(signature, byteLenght, s_bytes, 0, s_bytes.length);

    // Signum 1 reads each half as unsigned, so no leading zero has to be added.
    r = new BigInteger(1, r_bytes);
    s = new BigInteger(1, s_bytes);

    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(r));
    sequence.addComponent(new INTEGER(s));

    byte[] result = null;
    try
    {
      // The values are re-encoded as a DER SEQUENCE of two INTEGERs, the form the wrapped
      // Signature verifies.
      result = new ASN1(sequence).toByteArray();
    } catch (CodingException e)
    {
      throw new java.security.SignatureException(e.getMessage());
    }

    return super.engineVerify(result);
  }
}

package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * The ds:X509IssuerSerial element; name parsing, marshalling and storage come from
 * X509IssuerSerialType.
 */
public class X509IssuerSerialImpl extends X509IssuerSerialType implements X509IssuerSerial {

  /**
   * Reads the issuer name and serial number from the given element; the context is required
   * because the trim property is read from it.
   */
  public X509IssuerSerialImpl(DOMCryptoContext context, Node referencedNode)
      throws MarshalException {
    super(referencedNode);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // Both children must be present after unmarshalling; missing either X509IssuerName or
    // X509SerialNumber makes the element incomplete.
    if (issuerName_ == null || serialNumber_ == null) {
      throw new MarshalException("The content of element '" + referencedNode
          + "' is not complete.");
    }
  }

  /**
   * Creates an instance of this <code>X509IssuerSerial</code> from the specified names and serial
   * number. Note that the serial number may be specified as an arbitrary precision integer.
   * Moreover, applications should use a serial number generator that creates serial numbers that
   * are very unlikely to ever collide.
   * 
   * @param issuerName
   *          the issuer X.500 distinguished name as an RFC 2253 formatted <code>String</code>. The
   *          specified parameter must be compliant to RFC 2253. To be compatible with previous
   *          releases of the specification, implementations must support parsing the full set of
   *          attribute types in Section 2 of RFC 2253 (which includes those in the more restrictive
   *          Section 3) from the input value but only generate the restricted set from Section 3.
   * @param serialNumber
   *          the serial number
   * @throws NullPointerException
   *           if <code>issuerName</code> or <code>serialNumber</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if the specified <code>issuerName</code> is not RFC 2253 compliant.
   */
  public X509IssuerSerialImpl(final String issuerName, final BigInteger serialNumber) {
    // Null arguments and names that are not RFC 2253 compliant are rejected by the superclass
    // constructor.
    super(issuerName, serialNumber);
  }

  //
  // methods of javax.xml.crypto.XMLStructure
  //

  /**
   * {@inheritDoc}
   */
  public String getLocalName() {
    return "X509IssuerSerial";
  }

  /**
   * {@inheritDoc}
   */
  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

}

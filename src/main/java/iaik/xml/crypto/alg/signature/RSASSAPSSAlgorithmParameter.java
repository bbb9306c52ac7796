/*
 * Holds RSASSA-PSS parameters for the JCA AlgorithmParameters framework and converts them to and
 * from an XML RSAPSSParams element. The spec-based engineInit stores an RSASSAPSSParameterImpl
 * directly. The byte-based engineInit parses XML and builds the spec from the single RSAPSSParams
 * element it finds. engineGetEncoded marshals the stored spec into a new document, serializes it
 * and cuts off the XML declaration, and engineToString turns that encoding into text. One of the
 * init methods must run first, because the get and encode methods read the stored spec.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the algorithm parameter used by RSASSA-PSS algorithm.
 * The parameters are encoded as an XML RSAPSSParams element.
 */

public class RSASSAPSSAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * The RSASSA-PSS parameters.
   */
  private RSASSAPSSParameterImpl paramSpec;

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec
   * .AlgorithmParameterSpec)
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {

    // Only the concrete RSASSAPSSParameterImpl type is accepted; any other spec, and null (for
    // which instanceof is false), raises InvalidParameterSpecException with no message.
    if (paramSpec instanceof RSASSAPSSParameterImpl) {
      this.paramSpec = (RSASSAPSSParameterImpl) paramSpec;
    } else {
      throw new InvalidParameterSpecException();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
   */
  protected void engineInit(byte[] params) throws IOException {

    WrapInputStream input = new WrapInputStream(
        new ByteArrayInputStream(params), null);
    Document doc = null;
    try {
      // Every parse failure is rethrown as IOException with the parser's message appended, because
      // the overridden method may only throw IOException.
      doc = DOMUtils.parse(input, (String) null, (String) null, (XMLCryptoContext) null);
    } catch (ParserConfigurationException e) {
      throw new IOException("Failed to parse RSASSAPSSParams parameter. "
          + e.getMessage());
    } catch (SAXException e) {
      throw new IOException("Failed to parse RSASSAPSSParams parameter. "
          + e.getMessage());
    } catch (IOException e) {
      throw new IOException("Failed to parse RSASSAPSSParams parameter. "
          + e.getMessage());
    }

    // Matching uses the namespace and local name anywhere in the tree, so the element may be the
    // document root or sit deeper inside it.
    NodeList nl = doc.getElementsByTagNameNS(
        "http://www.w3.org/2007/05/xmldsig-more#", "RSAPSSParams");
    // Exactly one match is required; zero or several RSAPSSParams elements both end in the plain
    // IOException below.
    if (nl.getLength() == 1) {
      try {
        // A fresh context is used for this parse only and is not kept.
        DOMCryptoContext context = new DOMCryptoContext();
        this.paramSpec = new RSASSAPSSParameterImpl(context, nl.item(0));
      } catch (NumberFormatException e) {
        // This anonymous IOException subclass overrides getCause, so callers can still reach the
        // original exception while the method keeps its IOException-only signature.
        throw new IOException("Failed to parse RSAPSSParams parameter. "
            + e.getMessage()) {
          public Throwable getCause() {
            return e;
          }
        };
      } catch (MarshalException e) {
        throw new IOException("Failed to parse RSAPSSParams parameter. "
            + e.getMessage()) {
          public Throwable getCause() {
            return e;
          }
        };
      }
    } else {
      throw new IOException("Failed to parse RSAPSSParams parameter.");
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineInit(byte[],
   * java.lang.String)
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    // equalsIgnoreCase(null) is false, so a null format is rejected the same way as any name other
    // than "XML" in any case.
    if ("XML".equalsIgnoreCase(format)) {
      engineInit(params);
    } else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class
   * )
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class parameterSpec)
      throws InvalidParameterSpecException {
    // isAssignableFrom lets a request for RSASSAPSSParameterImpl or any supertype, such as
    // AlgorithmParameterSpec, return the stored spec, which is null if no init ran.
    if (parameterSpec.isAssignableFrom(RSASSAPSSParameterImpl.class)) {
      return paramSpec;
    } else {
      throw new InvalidParameterSpecException();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
   */
  protected byte[] engineGetEncoded() throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The stored spec is marshalled into a new empty document, and the whole document is then
      // serialized into baos.
      Document doc = DOMUtils.newDocument(Boolean.TRUE, null, null);
      DOMCryptoContext context = new DOMCryptoContext();
      paramSpec.marshal(context, doc, null);
      DOMUtils.serialize(doc, baos);
    } catch (ParserConfigurationException e) {
      // Each checked failure becomes an IOException whose getCause returns the original exception.
      throw new IOException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (MarshalException e) {
      throw new IOException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    } catch (TransformerException e) {
      throw new IOException(e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }

    // Remove the head of the xml-document and only return the membercomponent
    byte[] encodedData = baos.toByteArray();

    // Scans for the first "?>" byte pair, which ends the XML declaration, and keeps only the bytes
    // after it; for "<?xml version="1.0"?><RSAPSSParams/>" the result is "<RSAPSSParams/>".
    // Starting at 1 keeps i - 1 in range. If no "?>" is found, including for arrays shorter than
    // two bytes, the full serialization is returned.
    for (int i = 1; i < encodedData.length; i++) {
      // search the document tag
      if ((encodedData[i - 1] == '?') && (encodedData[i] == '>')) {
        // create a new array that starts behind the document tag
        byte[] newEncodedData = new byte[encodedData.length - (i + 1)];
        System.arraycopy(encodedData, i + 1, newEncodedData, 0,
            newEncodedData.length);

        encodedData = newEncodedData;
        break;
      }
    }

    return encodedData;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String)
   */
  protected byte[] engineGetEncoded(String format) throws IOException {
    // Only "XML" is accepted, in any case; a null format fails just as it does in the
    // format-taking engineInit.
    if ("XML".equalsIgnoreCase(format)) {
      return engineGetEncoded();
    } else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.AlgorithmParametersSpi#engineToString()
   */
  protected String engineToString() {
    try {
      // The bytes are decoded with the platform default charset.
      return new String(engineGetEncoded());
    } catch (IOException e) {
      // engineToString cannot throw checked exceptions, so the IOException is wrapped in a
      // RuntimeException whose getCause still returns it.
      throw new RuntimeException(
          "Problem encoding RSAPSSParams, this should never happen."
              + e.getMessage()) {
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

}

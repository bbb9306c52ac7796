/*
 * Provides RSA-OAEP key transport parameters as an AlgorithmParametersSpi, holding an optional
 * digest method and an optional OAEPparams value. They are set either from an RSAOAEPParameterSpec
 * or by parsing XML bytes that carry DigestMethod and OAEPparams elements. They are read back
 * either as an RSAOAEPParameterSpec, with SHA-1 filled in when no digest is set, or as XML bytes.
 * The two fields are the only state. A value missing from a later engineInit input keeps what an
 * earlier call left.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.OAEPParamsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RSAOAEPAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * Null means no digest was given: engineGetParameterSpec then reports SHA-1 and engineGetEncoded
   * writes no DigestMethod element.
   */
  protected DigestMethodImpl digestMethod_;
  
  /**
   * Null means no OAEPparams; the spec is then built without them and the encoding has no
   * OAEPparams element.
   */
  protected OAEPParamsImpl oaepParams_;
  
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {
    
    // The digest method is cast to DigestMethodImpl, so a spec built with another DigestMethod
    // implementation ends in a ClassCastException. A null OAEPparams value leaves oaepParams_ as
    // it was.
    if (paramSpec instanceof RSAOAEPParameterSpec) {
      digestMethod_ = (DigestMethodImpl)((RSAOAEPParameterSpec) paramSpec).getDigestMethod();
      byte[] oaepParams = ((RSAOAEPParameterSpec) paramSpec).getOAEPParams();
      if (oaepParams != null) {
        oaepParams_ = new OAEPParamsImpl(oaepParams);
      }
    }
    else {
      throw new InvalidParameterSpecException(RSAOAEPParameterSpec.class.getName() +
          " expected.");
    }
   
  }

  protected void engineInit(byte[] params) throws IOException {
    // Parser failures of all three kinds are rethrown as IOException, keeping only the message
    // text.
    WrapInputStream is = new WrapInputStream(new ByteArrayInputStream(params), null);
    Document document = null;
    try {
      document = DOMUtils.parse(is, (String) null, (String) null, (XMLCryptoContext) null);
    } catch (ParserConfigurationException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    } catch (SAXException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    } catch (IOException e) {
      throw new IOException("Failed to parse RSAOAEP parameter. " + e.getMessage());
    }
    
    try {
      DOMCryptoContext context = new DOMCryptoContext();
      // The whole document is searched by namespace and local name, and a field is set only on
      // exactly one match. Zero or several matches leave the field unchanged.
      NodeList nodes = document.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod");
      if (nodes.getLength() == 1) {
        digestMethod_ = (DigestMethodImpl) DOMStructure.getInstance(nodes.item(0), context);
      }
      
      nodes = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
      if (nodes.getLength() == 1) {
        oaepParams_ = (OAEPParamsImpl) DOMStructure.getInstance(nodes.item(0), context);
      }
    } catch (MarshalException e) {
      throw new IOException("Failed to unmarshal RSAOAEP parameters. " + e.getMessage());
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    // The format name is matched case-insensitively, so "xml" and "Xml" are accepted as well.
    if ("XML".equalsIgnoreCase(format)) {
      engineInit(params);
    }
    else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException {
    
    // Any requested class to which RSAOAEPParameterSpec is assignable is answered with an
    // RSAOAEPParameterSpec.
    if (paramSpec.isAssignableFrom(RSAOAEPParameterSpec.class)) {
      
      RSAOAEPParameterSpec spec = null;
      DigestMethodImpl digestMethod = null;
      
      // SHA-1 is used if no digest method was set
      try {
        // Since the default is only built here, the fallback SHA-1 never reaches engineGetEncoded.
        digestMethod = (digestMethod_ != null ) ? 
            digestMethod_ : new DigestMethodImpl(DigestMethod.SHA1, null);
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidParameterSpecException(e.getMessage());
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidParameterSpecException(e.getMessage());
      }
      
      // Without OAEPparams the one-argument constructor is used rather than passing null.
      if (oaepParams_ == null) {
        spec = new RSAOAEPParameterSpec(digestMethod);
      }
      else {
        spec = new RSAOAEPParameterSpec(digestMethod, oaepParams_.getParams());
      }
      return spec;
    }

    // Requests for unrelated spec classes fail with no message.
    throw new InvalidParameterSpecException();
    
  }

  protected byte[] engineGetEncoded() throws IOException {

    if (digestMethod_ == null && oaepParams_ == null) {
      // Nothing set gives a null encoding, not an empty array.
      return null;
    }
    
    try {
      // marshal the created data
      Document document = DOMUtils.newDocument(Boolean.TRUE, null, null);
      DOMCryptoContext context = new DOMCryptoContext();
      
      // The Dummy element only serves as the parent for marshalling; it is not serialized, because
      // the transformer receives the marshalled children.
      Element rootElement = document.createElementNS("", "Dummy");
      
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      TransformerFactory impl = TransformerFactory.newInstance();
      Transformer transformer = impl.newTransformer();
      // With the declaration omitted, both fragments can be appended to the same byte stream.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      
      Node firstRsaOaepParam = null;
      Node firstDigestMethod = null;
      
      // OAEPparams is written first and DigestMethod second, so the bytes hold up to two sibling
      // elements with no shared root.
      if (oaepParams_ != null) {
        firstRsaOaepParam = oaepParams_.marshal(context, rootElement, null);
        transformer.transform((new DOMSource(firstRsaOaepParam)), new StreamResult(bos));
      }
      if (digestMethod_ != null) {
        firstDigestMethod = digestMethod_.marshal(context, rootElement, null);
        transformer.transform((new DOMSource(firstDigestMethod)), new StreamResult(bos));
      }
      
      byte[] marshalled = bos.toByteArray();

      return marshalled;
    }
    catch (Exception e) {
      // Any failure while building, marshalling or serializing is wrapped in an IOException.
      throw new IOException("Failed to marshal RSAOAEP parameters." + e.getMessage());
    }
    
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    if ("XML".equalsIgnoreCase(format)) {
      return engineGetEncoded();
    }
    else {
      throw new IOException("Encoding format '" + format + "' is not supported.");
    }
  }

  protected String engineToString() {
    // The inherited Object string is returned, with no parameter values in it.
    return super.toString();
  }

}

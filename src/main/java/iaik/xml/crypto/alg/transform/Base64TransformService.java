/*
 * Implements the base64 transform by wrapping the input bytes in a Base64InputStream. Octet-stream
 * input is wrapped directly and keeps its URI and MIME type. Node-set input first has the values
 * of its text nodes joined, as ASCII bytes, into one stream. Parameters are refused: a non-null
 * spec or a non-empty parameter list raises InvalidAlgorithmParameterException, and both getters
 * report no parameters.
 */
package iaik.xml.crypto.alg.transform;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * This transform service implementation implements the base64 transform.
 * It accepts no parameters.
 */
public class Base64TransformService extends TransformServiceImpl {

  /**
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    // Null is the only accepted spec, meaning the transform is used without parameters.
    if (spec != null) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" + spec.getClass().getName() + 
        "' not supported by " + getClass().getName() + ".");
    }

  }
  
  /**
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
   */
  protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {
    // The list holds one structure per child element of the Transform element, so any child
    // element is rejected.
    if (list.size() != 0) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" + list.getClass().getName() + 
      "' not supported by " + getClass().getName() + ".");
    }     
  }
  
  /**
   * @return Returns an empty list.
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()
   */
  public List getAlgorithmParameters() {
    // A new empty list is returned on each call, so marshalParams writes no child elements.
    return new ArrayList();
  }

  /**
   * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  /**
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data input, XMLCryptoContext context) throws TransformException {
    if (input instanceof OctetStreamData) {
      OctetStreamData octetInput = (OctetStreamData) input; 
      return new OctetStreamData(new Base64InputStream(octetInput.getOctetStream(), true), 
          octetInput.getURI(), octetInput.getMimeType());
    }
 
    // Any input that is not OctetStreamData is cast to NodeSetData, so other Data types throw
    // ClassCastException here.
    Iterator it = ((NodeSetData) input).iterator();
  	
    // Only the values of text nodes are decoded.
    Vector inputV = new Vector();
    try {
    	while (it.hasNext()) {
    		Node node = (Node)it.next();
    		if (node.getNodeType() == Node.TEXT_NODE) {
    			String val = node.getNodeValue();
    			if (val == null) {
    				continue;
    			}
    			// Each text node becomes its own stream, kept in the node-set iteration order.
    			inputV.add(new ByteArrayInputStream(val.getBytes("ASCII")));
    		}
    	}
    }
    catch (UnsupportedEncodingException uee) {
    	throw new TransformException(uee);
    }

    // The streams are read one after another, so text nodes "ab" and "cd" are read as "abcd"; an
    // empty node set gives a stream that ends at once.
    SequenceInputStream sis = new SequenceInputStream(inputV.elements());
    Base64InputStream base64Input = new Base64InputStream(sis, true); 
  	// Unlike the octet branch, the result carries no URI or MIME type.
  	return new OctetStreamData(base64Input);
  }
}

/*
 * Holds an HMAC output length as a JCA parameter object and converts it between an
 * HMACParameterSpec and an XML encoding. The value comes in through engineInit, either from a spec
 * or from bytes parsed for one HMACOutputLength element in the XML Signature namespace. It is
 * stored in a single int field. engineGetParameterSpec and engineGetEncoded read that field back
 * out, and it stays 0 if no init has run. Byte-based calls accept only the format name "XML", in
 * any case.
 */
package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the parameter used by the HMAC algorithm.
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

	/**
	 * The output length of the HMAC.
	 */
	private int outputLength;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		// A null or any other spec type fails the instanceof check and is rejected.
		if (paramSpec instanceof HMACParameterSpec) {
			outputLength = ((HMACParameterSpec) paramSpec).getOutputLength();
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

		WrapInputStream in = new WrapInputStream(new ByteArrayInputStream(params), null);

		Document doc;
		try {
			// All three parse failures are rethrown as IOException with the cause's message, so
			// callers handle a single exception type.
			doc = DOMUtils.parse(in, (String) null, (String) null, (XMLCryptoContext) null);
		} catch (ParserConfigurationException pce) {
			throw new IOException("Failed to parse HMAC parameter. "
					+ pce.getMessage());
		} catch (SAXException se) {
			throw new IOException("Failed to parse HMAC parameter. "
					+ se.getMessage());
		} catch (IOException se) {
			throw new IOException("Failed to parse HMAC parameter. "
					+ se.getMessage());
		}

		NodeList nl = doc.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");

		// Exactly one matching element is required; zero or several matches are rejected.
		if (nl.getLength() == 1) {
			String textValue = DOMUtils.getAllTextFromChildren((Element) nl
					.item(0));
			try {
				// The text is parsed as a decimal int without trimming, so " 128" throws. No range
				// check is made, so a negative value would be stored.
				outputLength = new Integer(textValue).intValue();
			} catch (NumberFormatException nfe) {
				throw new IOException("Failed to parse HMAC parameter. "
						+ nfe.getMessage());
			}
		} else {
			throw new IOException("Failed to parse HMAC parameter.");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[],
	 *      java.lang.String)
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		// A null format fails equalsIgnoreCase and reaches the exception.
		if ("XML".equalsIgnoreCase(format)) {
			engineInit(params);
		} else {
			throw new IOException("Encoding format '" + format
					+ "' is not supported.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class)
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		// isAssignableFrom accepts HMACParameterSpec or any supertype, such as
		// AlgorithmParameterSpec.class. A fresh spec is built on each call.
		if (paramSpec.isAssignableFrom(HMACParameterSpec.class)) {
			return new HMACParameterSpec(outputLength);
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
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(stream, "UTF8");
		
		// No XML declaration is written. A length of 160 yields the element with text 160, which
		// engineInit(byte[]) reads back.
		writer.write("<HMACOutputLength xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + outputLength + "</HMACOutputLength>");
		// Flushing pushes the writer's buffered characters into the stream; without it toByteArray
		// could return too few bytes.
		writer.flush();
		return stream.toByteArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String)
	 */
	protected byte[] engineGetEncoded(String format) throws IOException {
		if ("XML".equalsIgnoreCase(format)) {
			return engineGetEncoded();
		} else {
			throw new IOException("Encoding format '" + format
					+ "' is not supported.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineToString()
	 */
	protected String engineToString() {
		return super.toString() + "OutputLength=" + outputLength;
	}

}

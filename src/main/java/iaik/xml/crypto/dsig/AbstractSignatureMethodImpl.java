/*
 * Base for XML Signature SignatureMethod elements, built either from an algorithm URI and optional
 * parameter spec, which AlgorithmMethodImpl parses and may turn into parameters, or by
 * unmarshalling an existing node with a crypto context. The element name and namespace are fixed
 * here; subclasses supply signing and checking over a data stream.
 */
package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

public abstract class AbstractSignatureMethodImpl extends
        AlgorithmMethodImpl implements SignatureMethod {

    public AbstractSignatureMethodImpl(String algorithm,
            SignatureMethodParameterSpec spec) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        super(algorithm, spec);
    }
    
    /**
     * The null check runs after the node is stored but before unmarshal(context), so a null
     * context fails at once with NullPointerException rather than inside unmarshalling.
     */
    public AbstractSignatureMethodImpl(
            DOMCryptoContext context, Node node) throws MarshalException {
        super(node);

        if (context == null) {
            throw new NullPointerException(
                   "Argument 'context' must not be null.");
        }

        // unmarshal
        unmarshal(context);
    }

    @Override
    public String getLocalName() {
        return "SignatureMethod";
    }

    @Override
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }
    
    /**
     * Subclasses decide from key and the bytes read from is whether signatureValue is accepted;
     * read failures surface as IOException.
     */
    public abstract boolean validateSignatureValue(XMLCryptoContext context,
            Key key, byte[] signatureValue, InputStream is)
            throws XMLSignatureException, IOException;
    
    public abstract byte[] calculateSignatureValue(XMLCryptoContext context,
            Key key, InputStream is) throws XMLSignatureException, IOException;
}

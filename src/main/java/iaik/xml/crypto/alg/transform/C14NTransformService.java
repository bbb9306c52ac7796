package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/**
 * This is the canonicalization method implementation, which supports
 * algorithms <code>http://www.w3.org/2006/12/xml-c14n11</code>,
 * <code>http://www.w3.org/2006/12/xml-c14n11#WithComments</code>,
 * <code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</code>,
 * <code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments</code>,
 * <code>http://www.w3.org/2001/10/xml-exc-c14n#</code> and
 * <code>http://www.w3.org/2001/10/xml-exc-c14n#WithComments</code>.
 * 
 * @see iaik.xml.filter.impl.dsig.CanonInputStream
 * @see iaik.xml.filter.impl.dsig.Canonicalizer
 */
public class C14NTransformService extends TransformServiceImpl implements CanonicalizationMethod {
	/**
	 * These three flags are set only by applyAlgorithmUri. While all are false the mode is
	 * inclusive C14N 1.0 without comments.
	 */
	private boolean isC14n11;
	private boolean isExclusive;
	private boolean withComments;
	private ExcC14NParameterSpec excParameterSpec;
	private ExcC14NParameterImpl excParameterImpl;
	private boolean modeApplied = false;
	
	/**
	 * Configures the current mode according to the given algorithm.
	 * This configuration is done, when one of the <code>setParameterSpec</code>
	 * methods is called, or by {@link #transform(Data, XMLCryptoContext)}
	 * if it has not been done before.
	 * 
	 * @param algorithmUri The algorithm URI of the canonicalization method.
	 */
	private void applyAlgorithmUri(String algorithmUri) {
		if ("http://www.w3.org/2006/12/xml-c14n11".equals(algorithmUri)) {
			isC14n11 = true;
			isExclusive = false;
			withComments = false;
		}
		else if ("http://www.w3.org/2006/12/xml-c14n11#WithComments".equals(algorithmUri)) {
			isC14n11 = true;
			isExclusive = false;
			withComments = true;
		}
		else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(algorithmUri)) {
			isC14n11 = false;
			isExclusive = false;
			withComments = false;
		}
		else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments".equals(algorithmUri)) {
			isC14n11 = false;
			isExclusive = false;
			withComments = true;
		}
		else if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(algorithmUri)) {
			isC14n11 = false;
			isExclusive = true;
			withComments = false;
		}
		else if ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(algorithmUri)) {
			isC14n11 = false;
			isExclusive = true;
			withComments = true;
		}
		// This is set even for an unrecognised URI. In that case the flags keep their previous
		// values.
		modeApplied = true;
	}

	/**
	 * For exclusive canonicalization methods, ExcC14NParameterSpec
	 * parameters may be passed.
	 * 
	 * @param spec The algorithm parameter.
	 * @see javax.xml.crypto.dsig.TransformService#init(TransformParameterSpec)
	 * @throws InvalidAlgorithmParameterException
	 */
	protected void setParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		// The mode must be known first, because only exclusive methods accept a parameter spec.
		applyAlgorithmUri(getAlgorithm());
		// The check is on C14NMethodParameterSpec but the cast is to ExcC14NParameterSpec. Any
		// other subtype throws ClassCastException, which init(TransformParameterSpec) turns into
		// InvalidAlgorithmParameterException.
		if (isExclusive && spec instanceof C14NMethodParameterSpec) {
			excParameterSpec = (ExcC14NParameterSpec) spec;
		}
		else if (spec != null) {
			throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '"
					+ spec.getClass().getName() + "' not supported by CanonicalizationMethod " + getAlgorithm() + ".");
		}
	}

	/**
	 * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
	 */
	protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {
		applyAlgorithmUri(getAlgorithm());
		// Exactly one ExcC14NParameterImpl child is accepted, and only in exclusive mode. It is
		// kept so getAlgorithmParameters returns the same object for marshalling.
		if (isExclusive && list.size() == 1 && list.get(0) instanceof ExcC14NParameterImpl) {
			excParameterImpl = (ExcC14NParameterImpl) list.get(0);
			excParameterSpec = new ExcC14NParameterSpec(excParameterImpl.getPrefixList());
		}
		else if (list.size() != 0) {
			throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by CanonicalizationMethod " + 
					getAlgorithm() + ".");             
		}
	}

	/**
	 * If an ExcC14NParameterSpec is configured, a list containing the corresponding 
	 * ExcC14NParameterImpl is returned. Else an empty list is returned.
	 * The created ExcC14NParameterImpl is kept for later calls.
	 * 
	 * @return The list containing the ExcC14NParameterImpl.
	 * @see javax.xml.crypto.dsig.CanonicalizationMethod#getAlgorithmParameters()
	 */
	public List getAlgorithmParameters() {
		if (excParameterSpec != null) {
			List result = new ArrayList(1);
			// The parameter object is created once and cached, so repeated calls and marshalling
			// share one instance.
			if (excParameterImpl == null) {
				excParameterImpl = new ExcC14NParameterImpl(excParameterSpec.getPrefixList());
			}
			result.add(excParameterImpl);
			return result;
		}
		// This list is immutable; callers must not add to it.
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * @return The ExcC14NParameterSpec or <code>null</code>.
	 * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
	 */
	public AlgorithmParameterSpec getParameterSpec() {
		return excParameterSpec;
	}

	/**
	 * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
	 */
	public Data transform(Data input, XMLCryptoContext context) throws TransformException {
		// transform may run without any setParameterSpec call, so the mode is derived from the
		// algorithm URI here if needed.
		if (!modeApplied) {
			applyAlgorithmUri(getAlgorithm());
		}
		Iterator it;
		String oUri = null;
		String oMime = null;
			
		if (input instanceof OctetStreamData) {
			OctetStreamData octetInput = (OctetStreamData) input; 
			oUri = octetInput.getURI();
			oMime = octetInput.getMimeType();		
			// Octet input is parsed into a node set. Its URI and MIME type are passed on to the
			// output.
			it = parse((OctetStreamData) input, context);
		}
		else if (input instanceof NodeSetData) {
			it = ((NodeSetData) input).iterator();
		}
		else {
			throw new ClassCastException("The data type " + input.getClass().getName() + " is not compatible with this " +
					getClass().getName() + ".");
		}
		List prefixList = null;
		// The inclusive prefix list applies only in exclusive mode.
		if (isExclusive && excParameterSpec != null) {
			prefixList = excParameterSpec.getPrefixList();
		}

		Canonicalizer c14n = new Canonicalizer(it, withComments, isExclusive, isC14n11, prefixList);
		// Canonical bytes are produced lazily as the stream is read.
		CanonInputStream cis = new CanonInputStream(c14n);
		// When the input has no MIME type, as with node-set input, the output is labelled
		// application/xml.
		String mime = oMime == null ? "application/xml" : oMime;
			
		return new OctetStreamData(cis, oUri, mime);
	}

}

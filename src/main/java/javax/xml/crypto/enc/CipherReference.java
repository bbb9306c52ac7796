package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;

/**
 * A representation of the XML <code>CipherReference</code> element.
 */
public interface CipherReference extends CipherData, URIReference
{
	/**
	 * Returns the transforms applied to the dereferenced data.
	 */
	List getTransforms();
}

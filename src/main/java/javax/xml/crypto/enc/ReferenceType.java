package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * A representation of the XML <code>ReferenceType</code>.
 */
public interface ReferenceType extends URIReference, XMLStructure
{
	/**
	 * Returns the content, a list of {@link XMLStructure}s.
	 */
	List getContent();
}

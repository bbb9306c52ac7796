/*
 * Groups EncryptionProperty entries under an optional Id.
 */
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of the XML <code>EncryptionProperties</code> element.
 */
public interface EncryptionProperties extends XMLStructure
{
	String getId();

	/**
	 * Returns the list of {@link EncryptionProperty}s.
	 */
	List getProperties();
}

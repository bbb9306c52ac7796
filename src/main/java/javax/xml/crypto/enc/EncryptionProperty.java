/*
 * A single property, with attributes keyed by name, content as XML structures, and Target and Id
 * values.
 */
package javax.xml.crypto.enc;

import java.util.List;
import java.util.Map;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of the XML <code>EncryptionProperty</code> element.
 */
public interface EncryptionProperty extends XMLStructure
{
	/**
	 * Returns the attributes of this property, by name.
	 */
	Map getAttributes();

	/**
	 * Returns the content, a list of {@link XMLStructure}s.
	 */
	List getContent();

	String getTarget();

	String getId();
}

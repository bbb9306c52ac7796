package javax.xml.crypto.enc;

/**
 * A representation of the XML <code>KeyReference</code> element.
 */
public interface KeyReference extends ReferenceType
{
}

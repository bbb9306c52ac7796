package javax.xml.crypto.enc;

/**
 * A representation of the XML <code>DataReference</code> element.
 */
public interface DataReference extends ReferenceType
{
}

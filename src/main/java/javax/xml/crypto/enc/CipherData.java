package javax.xml.crypto.enc;

/**
 * A representation of the XML <code>CipherData</code> element: either a
 * {@link CipherValue} or a {@link CipherReference}.
 */
public interface CipherData
{
}

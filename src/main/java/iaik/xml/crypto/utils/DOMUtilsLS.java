/*
 * Supplies the resolvers that keep parsing from loading any external resource. Each provider is a
 * single shared instance, and each call makes a new resolver. That resolver ignores the entity
 * setting, the resolver state object and any resolver already installed, and answers every request
 * with empty content, so an external DTD or entity parses as if it were empty.
 */
package iaik.xml.crypto.utils;

import java.io.StringReader;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Gives the resolvers that {@link DOMUtils#parse} installs on the parser. External
 * resources stay switched off: every external entity or DTD resolves to empty content.
 */
public class DOMUtilsLS {

  /**
   * Gives the resource resolver for an LSParser.
   */
  public interface LSResourceResolverProvider {
    /**
     * @param expandEntityRefs the entity setting of the parse
     * @param resourceResolver the resource resolver state object (the context) given to the parse
     * @param current the resolver the parser has now
     * @return the resolver to install
     */
    LSResourceResolver getLSResourceResolver(Boolean expandEntityRefs, Object resourceResolver,
        LSResourceResolver current);
  }

  /**
   * Gives the entity resolver for a DocumentBuilder.
   */
  public interface EntityResolverProvider {
    /**
     * @param expandEntityRefs the entity setting of the parse
     * @param resourceResolver the resource resolver state object (the context) given to the parse
     * @return the resolver to install, or <code>null</code> to keep the default
     */
    EntityResolver getEntityResolver(Boolean expandEntityRefs, Object resourceResolver);
  }

  /**
   * The current resolver is not consulted, so whatever resolver the parser had before is replaced,
   * not wrapped.
   */
  private static final LSResourceResolverProvider lsResourceResolverProvider_ =
    new LSResourceResolverProvider() {
      public LSResourceResolver getLSResourceResolver(Boolean expandEntityRefs,
          Object resourceResolver, LSResourceResolver current) {
        return new LSResourceResolver() {
          public LSInput resolveResource(String type, String namespaceURI, String publicId,
              String systemId, String baseURI) {
            // The returned input has empty string data but carries the requested public and system
            // IDs.
            LSInput input = DOMUtils.getDOMImplementationLS().createLSInput();
            input.setStringData("");
            input.setPublicId(publicId);
            input.setSystemId(systemId);
            return input;
          }
        };
      }
    };

  private static final EntityResolverProvider entityResolverProvider_ =
    new EntityResolverProvider() {
      public EntityResolver getEntityResolver(Boolean expandEntityRefs, Object resourceResolver) {
        return new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) {
            // Every entity request, the external DTD subset included, is answered with an empty
            // reader; the requested IDs are not set on the InputSource.
            return new InputSource(new StringReader(""));
          }
        };
      }
    };

  /**
   * Returns the provider of the LSParser's resource resolver.
   */
  public static LSResourceResolverProvider getLSResourceResolverProvider() {
    return lsResourceResolverProvider_;
  }

  /**
   * Returns the provider of the DocumentBuilder's entity resolver.
   */
  public static EntityResolverProvider getEntityResolverProvider() {
    return entityResolverProvider_;
  }
}

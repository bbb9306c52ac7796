package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * Utility for checking the equality of distinguished names (DNs). The DN
 * classes of IAIK-JCE and J2SE are looked up dynamically, so that this class
 * works with whatever is available at runtime.
 * 
 */
public final class MatchDistinguishedName {

  // class not instantiable
  private MatchDistinguishedName() {
  }

  /**
   * Check the equality of a Principal object with a given DN as String.
   * <p>Known types of principal objects are e.g.
   * <code>iaik.asn1.structures.Name</code> and <code>X500Principal</code>.
   * Since the DN parsers of IAIK-JCE and/or J2SE may not be available, the
   * according classes are detected dynamically and used for the comparison
   * with the given DN string (if known types are not available, then falls
   * back to compare string representations).</p>
   * 
   * @param principal
   *        check against reference DN
   * @param dn
   *        reference DN, must be in RFC2253 as of its looks and feels
   * @return true if the given principal equals the DN
   */
  public static boolean equals(final Principal principal, final String dn) {
    boolean result = false;
    // e.g. iaik.asn1.structures.Name
    try {
      // Invoking getRFC2253String on a principal that is not an iaik.asn1.structures.Name throws,
      // and the catch turns that into "no match", so this step only ever matches that one type.
      if (rfc2253Method != null && rfc2253Method.invoke(principal, (Object[]) null).equals(dn))
        result |= true;
    } catch (Throwable t1) {
    }

    if (result)
      return true;

    Object result1 = null;
    // parse the DN string with the IAIK RFC2253 name parser
    try {
      Object parser = parserConstructor.newInstance(dn);
      result1 = parseMethod.invoke(parser, (Object[]) null);
      result |= rfc2253Method.invoke(result1, (Object[]) null).equals(principal);
    } catch (Throwable e) {
      // Any failure while parsing or comparing discards the parsed name, so the equality test
      // below is skipped. This includes the parser not being available.
      result1 = null;
    }

    // test equality of the parsed name and the Principal argument
    if (!result && result1 != null)
      result |= result1.equals(principal);

    // e.g. javax.security.auth.x500.X500Principal
    try {
      if (!result && x500PrincipalConstructor != null) {
        // Both sides are normalised through X500Principal before comparing. A null principal or an
        // unparsable DN throws here and simply leaves result false.
        result |= x500PrincipalConstructor.newInstance(dn)
            .equals(x500PrincipalConstructor.newInstance(principal.getName()));
      }
    } catch (Throwable t3) {
    }
    // else use simple string comparison as fallback
    if (!result && principal != null) {
      // This is the last resort: a plain, exact string comparison with no DN normalisation.
      result |= principal.toString().equals(dn);
    }
    return result;
  }

  private static Class nameClass;

  static Method rfc2253Method;

  private static Class parserClass;

  private static Class x500PrincipalClass;

  static Constructor x500PrincipalConstructor;

  private static Constructor parserConstructor;

  private static Method parseMethod;

  static {

    // Name (...getRFC2253String()
    try {
      // Each lookup is independent. A missing class leaves only its own fields null, and equals()
      // skips the matching step.
      nameClass = XSecProvider.classForName("iaik.asn1.structures.Name");
      rfc2253Method = nameClass.getMethod("getRFC2253String", (Class[]) null);
    } catch (Throwable t) {
      nameClass = null;
      // Both fields are cleared together so that a class found without its method never counts as
      // usable.
      rfc2253Method = null;
    }
    try {
      parserClass = XSecProvider.classForName("iaik.utils.RFC2253NameParser");
      Class[] construcorParams = new Class[]{String.class};
      parserConstructor = parserClass.getConstructor(construcorParams);
      parseMethod = parserClass.getMethod("parse", (Class[]) null);
    } catch (Throwable t) {
      parserClass = null;
      parserConstructor = null;
      parseMethod = null;
    }
    try {
      x500PrincipalClass = XSecProvider.classForName("javax.security.auth.x500.X500Principal");
      Class[] construcorParams = new Class[]{String.class};
      x500PrincipalConstructor = x500PrincipalClass.getConstructor(construcorParams);
    } catch (Throwable t) {
      x500PrincipalClass = null;
      x500PrincipalConstructor = null;
    }
  }
}

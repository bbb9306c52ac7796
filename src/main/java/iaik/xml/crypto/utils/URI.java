package iaik.xml.crypto.utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Holds a URI split into scheme, authority, path, query and reference, each kept in escaped form.
 * A null field means the component is absent. The string constructor always sets path_, possibly
 * to "".
 */
public class URI
{
  /**
   * The hex digits and letters are part of this set, so once parseComponent adds '%', an escape
   * such as "%2F" is consumed as part of a component.
   */
  protected static final String UNRESERVED_ =
    "abcdefghijklmnopqrstuvwxyz" +
    "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
    "1234567890" +
    "-_.!~*'()" ;

  protected static final String RESERVED_ = ";/?:@&=+$,";

  protected static final String SCHEME_CHARS_ =
    UNRESERVED_ + "+-.";

  protected static final String AUTHORITY_CHARS_ =
    UNRESERVED_ + ";:@&=+$,";

  protected static final String PATH_CHARS_ =
    UNRESERVED_ + ";/:@&=+$,";

  protected static final String QUERY_CHARS_ =
    UNRESERVED_ + RESERVED_;

  protected static final String REFERENCE_CHARS_ =
    UNRESERVED_ + RESERVED_;

  /**
   * Static and shared: a change applies to every URI parsed or built afterwards, and it only
   * widens the reference set.
   */
  protected static String ADDITIONAL_REFERENCE_CHARS_ = "";

  protected String scheme_ = null;
  protected String authority_ = null;
  protected String path_ = null;
  protected String query_ = null;
  protected String reference_ = null;

  /**
   * Calculates the canonical absolute URI from <code>base</code> and
   * <code>candidate</code>.
   *
   * @param base    the base URI
   *
   * @param candidate the new or relative URI
   *
   * @return The canonical absolute URI.
   */
  public static URI absolutizeURI(URI base, URI candidate)
    throws URIException
  {
    if (base == null) {
      throw new NullPointerException("Argument 'base' can not be null");
    }
    if (candidate == null) {
      throw new NullPointerException("Argument 'candidate' can not be null");
    }

    // Re-parsing the escaped string gives a separate copy, so changing result's fields below
    // leaves candidate untouched.
    URI result = new URI(candidate.toString());
    boolean authorityPresent = false;

    // The string constructor always sets path_, so only a candidate built with the component
    // constructor and a null path takes this branch.
    if ((candidate.scheme_ == null) &&
        (candidate.authority_ == null) &&
        (candidate.path_ == null) &&
        (candidate.query_ == null)) {
      // candidate is a local URI reference -> keep the reference
      return new URI(null, null, null, null, result.reference_);
    }
    if (candidate.scheme_ != null) {
      // candidate is a FQ identifier -> no absolutization
      return result;
    }

    // From here the candidate has no scheme. Its query and reference are always kept, and the base
    // query is never used.
    result.scheme_ = base.scheme_;

    if (candidate.authority_ != null) {
      authorityPresent = true;
    } else {
      result.authority_ = base.authority_;
    }

    // a relative path of candidate is resolved against the base path
    if (!authorityPresent && (candidate.path_ != null) && 
        !candidate.path_.startsWith("/")) {
      // A candidate with its own authority, or with a path starting with "/", keeps its path
      // unchanged and no dot segments are removed. A base with a null path makes absolutizePath
      // throw NullPointerException.
      result.path_ = (candidate.path_.length() == 0) ? base.path_ :
        absolutizePath(base.path_, candidate.path_, '/');
    }
 
    return result;
  }

  /**
   * Extracts the base path from <code>basePath</code> and appends
   * <code>candidatePath</code> to it. Then, the resulting path is canonicalized.
   * If <code>candidatePath</code> is an absolute file path it is returned
   * as is.
   *
   * @param basePath the absolute base path.
   *
   * @param candidatePath the (relative) path.
   *
   * @param candidateSeparator the separator char used in 
   * <code>candidatePath</code>.
   *
   * @return String the canonicalized absolute path.
   */
  public static String absolutizePath(String basePath,
                                      String candidatePath, 
                                      char candidateSeparator)
    throws URIException
  {
    if (basePath == null) {
      throw new NullPointerException("Argument 'basePath' can not be null");
    }
    if (candidatePath == null) {
      throw new NullPointerException("Argument 'candidatePath' can not be null");
    }

    // some shortcuts
    File candidateFile = new File(candidatePath);
    // File.isAbsolute follows the running platform's rules, so the same candidate can be absolute
    // on one system and relative on another.
    if (candidateFile.isAbsolute()) {
      return candidatePath;
    }

    // derive the absolute path
    StringBuffer path = new StringBuffer();
    // Keeps everything up to and including the last separator: "a/b/c.xml" gives "a/b/". With no
    // separator the index is 0 and nothing is appended.
    int index = basePath.lastIndexOf(candidateSeparator) + 1;
    if (index != -1) {
      // use the <code>base</code> directory
      path.append(basePath.substring(0, index));    
    }

    // append the <code>candidate</code> path
    path.append(candidatePath);
    String pathString = path.toString();

    // strip out the dot expressions of <code>pathString</code>
    String currentString = "." + new Character(candidateSeparator).toString();
    // First pass removes "./" segments, for example "a/./b" becomes "a/b".
    int currentIndex = 0;
    int inIndex = 0;
    while ((inIndex = pathString.indexOf(currentString, currentIndex)) != -1) {
      // The "./" inside "../" is left for the second pass.
      if ((inIndex != 0) && (pathString.charAt(inIndex - 1) == '.')) {
        // found a ".." -> ignore it
        currentIndex = inIndex + currentString.length();
        continue;
      }

      // A "./" glued to a name, as in "a./b", is not a segment of its own and makes the method
      // throw.
      if ((inIndex != 0) &&
          (pathString.charAt(inIndex - 1) != candidateSeparator)) {
        // we can not handle the error correctly
        throw new URIException("Further canonicalization of path '" +
          pathString + "' failed.");
      }

      // strip out the found expression 
      path.delete(inIndex, inIndex + currentString.length());
      // The index is not advanced, because the text now at inIndex follows the removed "./".
      // Rescanning from there also catches "././".
      currentIndex = inIndex;
      pathString = path.toString();
    }

    // Second pass folds "../" into its parent segment. Example: "a/b/../d.xml" finds "../" at 4,
    // deletes 2..7 and leaves "a/d.xml". A "../" in the first two characters has no parent and
    // throws.
    currentString = "." + currentString;
    currentIndex = 0;
    while ((inIndex = pathString.indexOf(currentString, currentIndex)) != -1) {
      int nextIndex = inIndex + currentString.length();
 
      // we must have at least <code>candidateSeparator</code>.<code>inIndex </code>
      if ((inIndex < 2) || 
          (pathString.charAt(inIndex - 1) != candidateSeparator)) {
        // we can not handle the error correctly
        throw new URIException("Further canonicalization of path '" +
          pathString + "' failed.");
      }          

      // eliminate <code>candidateSeparator</code>. before <code>inIndex</code>
      inIndex--;

      // look backward for the candidateSeparator
      String subString = pathString.substring(0, inIndex);
      int delStart = subString.lastIndexOf(candidateSeparator) + 1;

      if (delStart == -1) {
        // candidateSeparator not found
        delStart = 0;
      }
      
      // strip out the found expression
      path.delete(delStart, nextIndex);
      pathString = path.toString();
    }

    // Third pass handles a trailing "/..". Example: "a/b/.." deletes from 1 to the end, giving "a"
    // with no trailing separator. A path of just "/.." throws.
    currentString = new Character(candidateSeparator).toString() + "..";
    if (pathString.endsWith(currentString)) {
      int pathLength = pathString.length();
      inIndex = pathLength - currentString.length();

      // we must have more than just the <code>currentString</code>
      if (inIndex == 0) {
        throw new URIException("Further canonicalization of path '" +
          pathString + "' failed.");
      }

      // look backward for the candidateSeparator
      String subString = pathString.substring(0, inIndex);
      int delStart = subString.lastIndexOf(candidateSeparator);

      if (delStart == -1) {
        // candidateSeparator not found
        delStart = 0;
      }
 
      // strip out the found expression
      path.delete(delStart, pathLength);
      pathString = path.toString();
    }

    return pathString;
  }

  /**
   * Sets characters that are additionally allowed unescaped in the
   * reference part; <code>null</code> clears them.
   */
  public static void setAdditionalFragmentChars(String additionalFragmentChars)
  {
    // null is stored as "" so the concatenations with REFERENCE_CHARS_ never see null.
    ADDITIONAL_REFERENCE_CHARS_ = (additionalFragmentChars == null) ? 
      "" : additionalFragmentChars;
  }

  /**
   * Each non-null argument is escaped against its component's set. '%' is in none of the sets, so
   * an argument that is already escaped gets escaped a second time.
   */
  public URI(String scheme,
             String authority,
             String path,
             String query, 
             String reference)
  {
    if (scheme != null) {
      this.scheme_ = escape(scheme, SCHEME_CHARS_);
    }
    if (authority != null) {
      this.authority_ = escape(authority, AUTHORITY_CHARS_);
    }
    if (path != null) {
      this.path_ = escape(path, PATH_CHARS_);
    }
    if (query != null) {
      this.query_ = escape(query, QUERY_CHARS_);
    }
    if (reference != null) {
      this.reference_ = escape(reference, REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
    }
  }

  /**
   * Parses in the fixed order scheme, authority, path, query, reference. Every character must be
   * consumed by some component or a URIException is thrown.
   */
  public URI(String uriReference)
    throws URIException
  {
    if (uriReference == null) {
      throw new NullPointerException("Argument 'uri' can not be null");
    }

    // the URI may contain spaces ... replace them by '%20'.
    StringBuffer buff = new StringBuffer((int)(uriReference.length() * 1.2));
    for (int i = 0; i < uriReference.length(); i++)
    {
      char get = uriReference.charAt(i);
      // Spaces become "%20", printable ASCII is kept, and other characters go through the
      // one-argument URLEncoder.encode, which uses the platform default encoding.
      if (get == ' ') {
        buff.append("%20");
      } else {
        // keep printable ASCII characters.
        if (get > 0x1f && get < 0x7f) {
          buff.append(get);
        } else {
          // encode all other characters.
          buff.append(URLEncoder.encode("" + get)); 
        }
      }
    }
    String uri = buff.toString();

    // parse uri
    int index = 0;

    // Step 1: match scheme
    this.scheme_ = parseComponent(uri, index, SCHEME_CHARS_);
    // An empty scheme followed by ':', as in ":x", is rejected.
    index += scheme_.length();
    if (this.scheme_.length() == 0) {
      if ((index < uri.length()) && (uri.charAt(index) == ':')) {
        throw new URIException("URI '" + uri + "' can not " +
          "be parsed successfully.");
      }
      this.scheme_ = null;
    } else {
      if ((index != uri.length()) && (uri.charAt(index) == ':')) {
        index++;
      } else {
        // The scan found no ':', so the text was not a scheme. Parsing restarts at 0, so "foo/bar"
        // is read as a path.
        this.scheme_ = null;
        index = 0;
      }
    }

    // Step 2: match authority if present
    if ((index <= uri.length() - 2) &&
        (uri.substring(index, index + 2).equals("//"))) {
      index += 2;
      // AUTHORITY_CHARS_ is passed by identity here, which lets parseComponent accept a bracketed
      // IPv6 literal.
      this.authority_ = parseComponent(uri, index,
        AUTHORITY_CHARS_);
      index += this.authority_.length();
    }

    // Step 3: match path
    this.path_ = parseComponent(uri, index, PATH_CHARS_);
    // path_ is never null after this line, though it may be "".
    index += this.path_.length();

    // Step 4: match query if present
    if ((index <= uri.length() - 1) &&
        (uri.substring(index, index + 1).equals("?"))) {
      index += 1;
      this.query_ = parseComponent(uri, index, QUERY_CHARS_);
      index += this.query_.length();
    }

    // Step 5: match reference if present
    if ((index <= uri.length() - 1) &&
        (uri.substring(index, index + 1).equals("#"))) {
      index += 1;
      this.reference_ = parseComponent(uri, index,
        REFERENCE_CHARS_ + ADDITIONAL_REFERENCE_CHARS_);
      index += this.reference_.length();
    }

    // A character outside every set, such as '<' or an unmatched '[', stops all components and
    // ends up here.
    if (index < uri.length()) {
      throw new URIException("URI '" + uri + "' can not " +
        "be parsed successfully.");
    }
  }

  /**
   * Same as toString without the "#reference" part. Components are emitted in escaped form with
   * their delimiters added back.
   */
  public String getURIWithoutReference()
  {
    StringBuffer result = new StringBuffer();
    if (this.scheme_ != null) {
      result.append(this.scheme_ + ":");
    }
    if (this.authority_ != null) {
      result.append("//" + this.authority_);
    }
    if (this.path_ != null) {
      result.append(this.path_);
    }
    if (this.query_ != null) {
      result.append("?" + this.query_);
    }
    return result.toString();
  }

  /**
   * @see Object#toString()
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    if (this.scheme_ != null) {
      result.append(this.scheme_ + ":");
    }
    if (this.authority_ != null) {
      result.append("//" + this.authority_);
    }
    if (this.path_ != null) {
      result.append(this.path_);
    }
    if (this.query_ != null) {
      result.append("?" + this.query_);
    }
    if (this.reference_ != null) {
      result.append("#" + this.reference_);
    }
    return result.toString();
  }

  /**
   * Returns the string form of this URI with all escapes decoded.
   */
  public String toUnescapedString()
  {
    return unescape(this.toString());
  }

  public boolean isEmpty()
  {
    // Requires path_ to be "" rather than null, so a URI built with a null path is never empty.
    // isReference follows the same rule.
    return (this.scheme_ == null) &&
      (this.authority_ == null) &&
      ("".equals(this.path_)) &&
      (this.query_ == null) &&
      (this.reference_ == null);
  }

  public boolean isReference()
  {
    return (this.scheme_ == null) &&
      (this.authority_ == null) &&
      ("".equals(this.path_)) &&
      (this.query_ == null) &&
      (this.reference_ != null);
  }

  public boolean isSameDocument()
  {
    return isReference() || isEmpty();
  }

  public String getScheme()
  {
    return scheme_;
  }

  public String getSchemeUnescaped()
  {
    return (this.scheme_ == null) ? null : unescape(this.scheme_);
  }

  public String getAuthority()
  {
    return authority_;
  }

  public String getAuthorityUnescaped()
  {
    return (this.authority_ == null) ? null : unescape(this.authority_);
  }

  public String getPath()
  {
    return path_;
  }

  public String getPathUnescaped()
  {
    return (this.path_ == null) ? null : unescape(this.path_);
  }

  public String getQuery()
  {
    return query_;
  }

  public String getQueryUnescaped()
  {
    return (this.query_ == null) ? null : unescape(this.query_);
  }

  public String getReference()
  {
    return reference_;
  }

  public String getReferenceUnescaped()
  {
    return (this.reference_ == null) ? null : unescape(this.reference_);
  }

  public boolean isAbsolute()
  {
    // Only the scheme decides this. An authority alone does not make the URI absolute.
    return this.scheme_ != null;
  }

  /**
   * @param original The String to escape.
   * @param schemeSpecificChars The characters that are kept unescaped.
   */
  protected String escape(String original, String schemeSpecificChars)
  {
    // Works on UTF-8 bytes. Every byte of 128 or more is escaped in lowercase hex, so 'é' becomes
    // "%c3%a9" and a newline (0x0a) becomes "%0a".
    if (original == null) {
      throw new NullPointerException("Argument 'original' can not be null");
    }
    if (schemeSpecificChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null");
    }

    StringBuffer result = new StringBuffer();

    byte[] escapeMe;
    try{
      escapeMe = original.getBytes("UTF8");
    } catch(Exception e) {
      throw new RuntimeException(e.getMessage());
    }

    for (int i = 0; i < escapeMe.length; i++) {
      int intEscapeMe = escapeMe[i] & 0xff;
      if ((intEscapeMe < 128) &&
          (schemeSpecificChars.indexOf((char) intEscapeMe) != -1)) {
        // character can be PCHAR
        result.append((char) intEscapeMe);
      } else {
        // character can not be PCHAR - escape it with two hex digits
        result.append('%');
        // Pads to two digits: 0x0a gives "0a" and not "a".
        if (intEscapeMe < 16) {
          result.append('0');
        }
        result.append(Integer.toHexString(intEscapeMe));
      }
    }

    return result.toString();
  }

  /**
   * @param escaped The String to unescape.
   */
  protected String unescape(String escaped)
  {
    // Decodes "%XX" runs as UTF-8 into a single char. A truncated or non-hex escape throws
    // StringIndexOutOfBoundsException or NumberFormatException.
    if (escaped == null) {
      throw new NullPointerException("Argument 'escpaed' can not be null");
    }

    StringBuffer result = new StringBuffer(escaped.length());
     
    for (int i = 0; i < escaped.length(); i++) {
      char c = escaped.charAt(i);
      if (c != '%') {
        result.append(c);
        continue;
      }

      int[] utf8Bytes = new int[3];
      utf8Bytes[0] = Integer.parseInt(escaped.substring(i+1, i+3), 16);
      if ((utf8Bytes[0] & 0xe0) == 0xe0)
      {
        // 3 bytes
        utf8Bytes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
        utf8Bytes[2] = Integer.parseInt(escaped.substring(i+7, i+9), 16);
        // Example: "%e2%82%ac" gives (2<<12) + (2<<6) + 0x2c = 0x20ac.
        int utf16 = ((utf8Bytes[0] & 0xf) << 12) +
          ((utf8Bytes[1] & 0x3f) << 6) +
          (utf8Bytes[2] & 0x3f);
        result.append((char) utf16);
        // Together with the loop's i++ this skips all nine characters of the three escapes. The
        // 2-byte and 1-byte branches skip six and three.
        i += 8;
      }
      else if ((utf8Bytes[0] & 0xc0) == 0xc0)
      {
        // 2 bytes
        utf8Bytes[1] = Integer.parseInt(escaped.substring(i+4, i+6), 16);
        // Example: "%c3%a9" gives (3<<6) + 0x29 = 233.
        int utf16 = ((utf8Bytes[0] & 0x1f) << 6) +
          (utf8Bytes[1] & 0x3f);
        result.append((char) utf16);
        i += 5;
      }
      else if ((utf8Bytes[0] & 0x80) != 0)
      {
        // A lead byte of the form 10xxxxxx is a continuation byte and cannot start a character.
        throw new RuntimeException();
      }
      else
      {
        // 1 byte ASCII
        result.append((char) utf8Bytes[0]);
        i += 2;
      }
    }

    return result.toString();
  }

  /**
   * Tries to match, starting with <code>startIndex</code> of <code>original</code>,
   * characters from <code>schemeSpecificChars</code>. In the authority part,
   * a bracketed ipv6 literal address is accepted as a whole.
   */
  protected String parseComponent(String original, int startIndex,
    String schemeSpecificChars)
    throws URIException
  {
    // Returns the longest run starting at startIndex that uses allowed characters. The result may
    // be empty and is never null.
    if (original == null) {
      throw new NullPointerException("Argument 'uri' can not be null");
    }
    if ((startIndex < 0) || (startIndex > original.length())) {
      throw new IllegalArgumentException("Argument 'fromIndex' must me be " +
        "in [0, uri.legnth()]");
    }
    if (schemeSpecificChars == null) {
      throw new NullPointerException("Argument 'allowedChars' can not be null");
    }


    // ipv6 literal address in brackets
    if (AUTHORITY_CHARS_ == schemeSpecificChars) {
      // parsing the host field of an authority field
      int endIndex;
      // The identity test means only callers passing the AUTHORITY_CHARS_ constant itself get the
      // IPv6 branch. An equal string built elsewhere does not.
      String component;
      if ((startIndex < original.length()) && 
          original.charAt(startIndex) == '[') { 
        endIndex = original.indexOf(']', startIndex + 1);
        if (endIndex != -1) {
          // checking ipv6 token
          component = original.substring(startIndex, endIndex+1);
          // The returned component ends at ']', and anything after it is left for the following
          // steps. Without a closing ']' the scan below stops at '[', since '[' is in no set.
          return validateIpv6Address(component);
        }
      }
    }

    // add the escape character
    schemeSpecificChars += "%";

    // try to consume as many characters as possible
    int endIndex = startIndex;
    // '%' is added to the scanning set only, so escapes are accepted while parsing but never kept
    // unescaped by escape.
    while ((endIndex < original.length()) &&
           (schemeSpecificChars.indexOf(original.charAt(endIndex)) != -1)) {
      endIndex++;
    }
    return original.substring(startIndex, endIndex);
  }

  // checks an ipv6 literal address enclosed in brackets
  private static String validateIpv6Address(String ipv6LiteralAdress)
    throws URIException {
    // Delimiters are returned as tokens, so a value always sits between two of "[", ":", "." and
    // "]".
    StringTokenizer tokenizer =
      new StringTokenizer(ipv6LiteralAdress, "[.:]", true);

    // start with max possible 8 ipv6 address token
    int ipv6expectedTokens = 8;
    // start with 0 tokens if following "::" allowed
    int ipv4expectedTokens = 0;
    boolean ipv6shortenFormFound = false;
    boolean afterLeadingSingleColon = false;

    // initially, nothing is alright
    String lastToken = tokenizer.nextToken();
    String token = lastToken;

    // the address must start with a "["
    if (!lastToken.equals("[")) {
      throw new URIException("ipv6 has top start in URI with '[' " +
        ipv6LiteralAdress);
    }

    // An address may start with ':' only as part of "::".
    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();

      // leading single colon found, starting alternative ipv6 form
      if (lastToken.equals("[") && token.equals(":")) {
        afterLeadingSingleColon = true;
        lastToken = token;
        continue;
      }

      if (afterLeadingSingleColon) {
        if (!token.equals(":")) {
          throw new URIException("ipv6 leading single ':' not allowed, has " +
            "to be \"::\" " + ipv6LiteralAdress);
        } else {
          // reset for further processing
          afterLeadingSingleColon = false;
        }
      }

      // "::" may appear once. It allows fewer than eight groups in total.
      if (lastToken.equals(":") && token.equals(":")) {
        if (ipv6shortenFormFound) {
          throw new URIException("ipv6 only one appearance of \"::\" " +
            "allowed " + ipv6LiteralAdress);
        }
        ipv6shortenFormFound = true;
      } else 
        if (lastToken.equals(":") && token.equals(".")) {
          throw new URIException("\":.\" not allowed " + ipv6LiteralAdress);
        } else 
          if (lastToken.equals(":") && token.equals("]")) {
            // A ':' directly before ']' is accepted only as the ending "::]".
            if (!ipv6LiteralAdress.endsWith("::]")) {
              throw new URIException("not allowed ipv6 ending " +
                ipv6LiteralAdress); 
            }
          } else 
            if (token.equals(":") || token.equals(".") || token.equals("]")) {
              // the last token must have consumed 1 ipv6 hextet
              String hextet = lastToken;
 
              // switch to ipv6and4 mixed mode
              if (token.equals(".") && (ipv4expectedTokens == 0)) {
                // consume 2 hextets for Ipv4
                ipv6expectedTokens -= 2;

                // expect 4 ipv4 byte parts
                ipv4expectedTokens += 4;
              }

              // In mixed mode the value before each "." and before the final "]" is read as a
              // decimal octet.
              if ((ipv4expectedTokens > 0) &&
                  (token.equals(".") || token.equals("]"))) {
                // expect a dec-octett.
                int dec;
                try {
                  dec = Integer.parseInt(hextet);
                } catch (Exception e) {
                  throw new URIException(" ! (0 >= dec-octet > 255) " +
                    "irregular ipv4 ipv6 mixed address" +
                    ipv6LiteralAdress, e);
                }
                // check 255 max
                if (!((0 < dec) && (dec <= 255))) {
                  throw new URIException(" ! (0 >= dec-octet > 255) " +
                    "irregular ipv4 ipv6 mixed address" +
                    ipv6LiteralAdress);
                }
                ipv4expectedTokens--;
              } else {
                // else try to parse a hexadecimal address block
                try {
                  // Each group must be hex with at most four digits.
                  Integer.parseInt(hextet, 16);
                } catch (Exception e) {
                  throw new URIException(" irregular ipv6 address" + 
                    ipv6LiteralAdress, e);
                }

                // and to check this
                if (hextet.length() > 4) {
                  throw new URIException("irregular ipv6 address" + 
                    ipv6LiteralAdress);
                }
                ipv6expectedTokens--;
              }
            }
      // any other token is a hextet element
      lastToken = token;
    }
    // here, we must have an ']' as last token
    if (!token.equals("]")) {
      throw new URIException("ipv6 has to stop in URI with ']' " +
      ipv6LiteralAdress);
    } else {
      // Leftover octet counts show that mixed mode did not end with exactly four octets.
      if (ipv4expectedTokens < 0) {
        throw new URIException("irregular ipv4 address part, too many ipv4 " +
          "bytes " + ipv6LiteralAdress);
      }
      if (ipv4expectedTokens > 0) {
        throw new URIException("irregular ipv4 address part, 4 ipv4 bytes " +
          "needed " + ipv6LiteralAdress);
      }
      // reduce input tokens for ipv6 address part
      if (ipv6expectedTokens < 0) {
        throw new URIException("irregular ipv6 address, too many " + 
          "ipv6 double bytes " + ipv6LiteralAdress);
      }
      // check available tokens if not a shortened form
      if (!ipv6shortenFormFound && (ipv6expectedTokens > 0)) {
        // Without "::", all eight groups (or six plus four octets) must be present.
        throw new 
          URIException("irregular ipv6 address part, more ipv6 double bytes " +
          "needed " + ipv6LiteralAdress);
      }
    }
    return ipv6LiteralAdress;
  }

  public boolean equals(Object obj)
  {
    // URIs compare case-insensitively on their unescaped forms, so "%41" and "a" are equal. Any
    // other object is compared through its toString.
    if (super.equals(obj)) {
      return true;
    }

    if (obj instanceof URI) {
      URI objURI = (URI) obj;
      return this.toUnescapedString().equalsIgnoreCase(objURI.toUnescapedString());
    }

    return this.toString().equalsIgnoreCase(obj.toString()) ||
      this.toUnescapedString().equalsIgnoreCase(obj.toString());
  }

  public int hashCode()
  {
    // Lower-casing the unescaped form keeps the hash in step with the case-insensitive comparison
    // in equals.
    return this.toUnescapedString().toLowerCase().hashCode();
  }

  /**
   * Removes any dot segments (".." and ".") from <code>path</code>.
   *
   * @param path The path
   * @return The canonical path
   */
  private static String removeDotSegments(String path)
  {
    // Step 1: The input buffer is initialized with the now-appended
    // path components and the output buffer is initialized to the empty string.

    if ((path == null) || (path.length() == 0)) {
      // no further sanity checks
      return path;
    }

    // Doubled slashes are collapsed first, so "a//b" is treated as "a/b". Leading ".." segments
    // that cannot be resolved are kept, so a result can start with "../".
    StringBuffer input = new StringBuffer(path);
    // remove empty segments for this implementation
    int i = 0;
    while (i < input.length()) {
      if (((i+1) < input.length()) && (input.charAt(i) == '/') &&
        (input.charAt(i+1) == '/')) {
        input.deleteCharAt(i);
      } else {
        i++;
      }
    }
   
    StringBuffer output = new StringBuffer(path.length());
    // The root slash is moved to output up front, so "/../a" drops the ".." and yields "/a".
    if (input.charAt(0) == '/') {
      // preserve '/' on first char
      input.deleteCharAt(0);
      output.append('/');
    }
    
    // Loop: As long as the input buffer is not empty, loop through these steps.
    while (input.length() != 0) { 

      // 2A: If the input buffer begins with a prefix of ./, then remove
      // that prefix from the input buffer; otherwise,
      if ((input.length() >= 2) && 
           (input.charAt(0) == '.') &&
           (input.charAt(1) == '/')) {
        input.delete(0, 2);
        continue;
      }

      // 2B: if the input buffer begins with a prefix of ../, then remove
      // that prefix from the input buffer; otherwise,
      if ((input.length() >= 3) &&
          (input.charAt(0) == '.') &&
          (input.charAt(1) == '.') &&
          (input.charAt(2) == '/')) { 

        input.delete(0, 3);
        // input leads to the root directory
        if ((output.length() == 1) && (output.charAt(0) == '/')) {
          // do nothing
          continue;
        }
        output.append("../");
        continue;
      }

      // 2C: if the input buffer begins with a prefix of /./ or /., where 
      // "." is a complete path segment, then replace that prefix with 
      // / in the input buffer; otherwise,
      if ((input.length() >= 2) &&
          (input.charAt(0) == '/') &&
          (input.charAt(1) == '.') && 
          ((input.length() < 3) || (input.charAt(2) == '/'))) {
        input.delete(1, (input.length() < 3) ? 2 : 3);
        continue;
      }

      // 2D:if the input buffer begins with a prefix of /../ or /.., where 
      // ".." is a complete path segment, then replace that prefix with / 
      // in the input buffer and remove the last segment and its preceding 
      // "/" (if any) from the output buffer; otherwise,
      if ((input.length() >= 3) &&
          (input.charAt(0) == '/') &&
          (input.charAt(1) == '.') &&
          (input.charAt(2) == '.') &&
          ((input.length() < 4) || (input.charAt(3) == '/'))) {

        String preserve = input.substring(1, 3);
        input.delete(1, (input.length() < 4) ? 3 : 4);

        
        int length = output.length();
        // Nothing to remove yet, so the ".." is kept as a leading segment.
        if (length == 0) {
          // just insert '..',
          // allowed for URIs like ../../
          output.append(preserve);
          continue;
        }
        // Output already ends in a "../" segment, so another ".." is kept and not folded.
        if ((length >= 3) &&
            ((length < 4) || (output.charAt(length - 4) == '/')) &&
            (output.charAt(length - 3) == '.') &&
            (output.charAt(length - 2) == '.') &&
            (output.charAt(length - 1) == '/')) { 
          // just insert '..',
          // allowed for URIs like ../../
          output.append(preserve);
          continue;
        }
        if ((length >= 2) &&
            ((length < 3) || (output.charAt(length - 3) == '/')) &&
            (output.charAt(length - 2) == '.') &&
            (output.charAt(length - 1) == '.')) { 
          // just insert '/..',
          // allowed for URIs like ../../
          output.append("/" + preserve);
          continue;
        }

        // get last segment
        int j = length - 1;
        if (j < 0) {
          // do nothing
          continue;
        }

        // Skip one trailing '/', then delete back to and including the previous '/'. Example:
        // output "/a/b" with "/.." becomes "/a".
        if (output.charAt(j) == '/') {
          j--;
        }
        for (; j >= 0; j--) {
          if (output.charAt(j) == '/') {
            output.deleteCharAt(j);
            break;
          }
          output.deleteCharAt(j);
        }
        // input leads to the root directory
        if ((j < 0) && (input.length() >= 1) && (input.charAt(0) == '/')) {
          // With output emptied down to nothing, the leftover '/' would make the result look
          // rooted.
          input.deleteCharAt(0);
        }
        continue;
      }

      // 2E: if the input buffer consists only of ".", then remove
      // that from the input buffer; otherwise,
      if ((input.length() == 1) && (input.charAt(0) == '.')) {
        input.deleteCharAt(0);
        continue;
      }
      // also handle an input buffer consisting only of ".."
      if ((input.length() == 2) && (input.charAt(0) == '.') && 
          (input.charAt(1) == '.')) {
        // StringBuffer.delete clamps an end beyond the length, so this clears the two characters.
        input.delete(0, 3);
        if ((output.length() == 1) && (output.charAt(0) == '/')) {
          // do nothing
          continue;
        }
        output.append("..");
        continue;
      }

      // 2F: move the first path segment in the input buffer to
      // the end of the output buffer, including the initial "/"
      // character (if any) and any subsequent characters up to,
      // but not including, the next "/" character or the end
      // of the input buffer.
      int k = 0;
      // Copies one segment, keeping its leading '/' if it has one.
      while (k < input.length()) {
        char ch = input.charAt(k);
        if ((k > 0) && (ch == '/')) {
          break;
        }
        output.append(ch);
        k++;
      }
      input.delete(0, k);
      continue;
    } 
    
    // remove final .. (if any)
    int length = output.length();
    // A trailing ".." segment gets a '/', for example "../.." becomes "../../".
    if ((length >= 2) &&
        ((length < 3) || (output.charAt(length - 3) == '/')) &&
        (output.charAt(length - 2) == '.') &&
        (output.charAt(length - 1) == '.')) { 
      // just insert '/',
      // allowed for URIs like aa/bb/..
      output.append('/');
      return output.toString();
    }

    return output.toString();
  }

  /**
   * Merge the path of this URI with a relative path.
   *
   * @param relPath The relative path
   * @return The merged path
   */
  private String mergePath(String relPath)
  {
    // case 1
    if (this.path_ == null) {
      // Merging keeps the base path up to its last '/' and appends relPath. Example: "a/b.xml"
      // with "c" gives "a/c".
      return relPath;
    }

    // cases 2/3
    int index1 = this.path_.lastIndexOf('/');
    int index1a = this.path_.lastIndexOf("..");
    if ((relPath == null) || (relPath.length() == 0)) {
      return this.path_;
    } else if (relPath.startsWith("/")) {
      return relPath;
    } else {
      // treat "../../xyz/.." like "../"
      if ((index1a + 2 == this.path_.length()) &&
          ((index1 == - 1) || (index1 + 3 == this.path_.length()))) { 
        return this.path_.substring(0, index1a + 2) + "/" + relPath;
      }
      return this.path_.substring(0, index1 + 1) + relPath;
    }
  }

  /**
   * <p>
   * Joins this URI with the URI reference <var>relUriRef</var>.
   * </p>
   *
   * <p>
   * Relative paths at the top of the result like <code>../../../</code>
   * are kept; they have to be checked later on by the caller, e.g. 
   * while dereferencing the URI to a resource. 
   * </p>
   *
   * @param relUriRef the URI reference to join with this URI
   * @return URI the merged URI, without a reference part
   */
  public URI joinUriReference(URI relUriRef)
  {
    // The result never has a reference part. A relUriRef with a non-empty scheme is taken as it
    // is, without dot removal.
    if ((relUriRef.scheme_ != null) && (relUriRef.scheme_.length() != 0))
    {
      String scheme = relUriRef.scheme_;
      String authority = relUriRef.authority_;
      String path = relUriRef.path_;
      String query = relUriRef.query_;
      return fromEscaped(scheme, authority, path, query);
    } 
    if ((relUriRef.authority_ != null) && (relUriRef.authority_.length() != 0))
    {
      String scheme = this.scheme_;
      String authority = relUriRef.authority_;
      String path = removeDotSegments(relUriRef.path_);
      String query = relUriRef.query_;
      return fromEscaped(scheme, authority, path, query);
    }
    else if ((relUriRef.path_ == null) || (relUriRef.path_.length() == 0)) 
    {
      String scheme = this.scheme_;
      String authority = this.authority_;
      String path = this.path_;
      // With an empty relative path the base path is kept, and the base query too unless relUriRef
      // has a non-empty one.
      String query = ((relUriRef.query_ == null) || (relUriRef.query_.length() == 0)) ?
        this.query_ : relUriRef.query_;
      return fromEscaped(scheme, authority, path, query);
    }
    else if (relUriRef.path_.charAt(0) == '/')
    {
      String scheme = this.scheme_;
      String authority = this.authority_;
      String path = removeDotSegments(relUriRef.path_);
      String query = relUriRef.query_;
      return fromEscaped(scheme, authority, path, query);
    }
    else 
    {
      String scheme = this.scheme_;
      String authority = this.authority_;
      // Only a non-empty path that does not start with "/" reaches mergePath, so its null and
      // empty cases are not used from here.
      String path = removeDotSegments(mergePath(relUriRef.path_));
      String query = relUriRef.query_;
      return fromEscaped(scheme, authority, path, query);
    }
  }

  // builds a URI from components that are already in escaped form
  private static URI fromEscaped(String scheme, String authority,
                                 String path, String query)
  {
    URI uri = new URI(null, null, null, null, null);
    uri.scheme_ = scheme;
    uri.authority_ = authority;
    uri.path_ = path;
    uri.query_ = query;
    return uri;
  }
}

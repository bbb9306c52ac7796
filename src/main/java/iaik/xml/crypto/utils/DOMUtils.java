package iaik.xml.crypto.utils;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOMUtils is a static class that offers some often used utilities for the DOM
 * handling in the DOM content model datatype classes of this jar.
 */
public class DOMUtils
{
  /**
   * Namespace declaration URI
   */
  public final static String NamespaceSpecNS = "http://www.w3.org/2000/xmlns/".intern();

  /**
   * Used as the JAXP schema language and as the result of getSchemaNamespace for non-DTD
   * locations.
   */
  public final static String NS_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema".intern();

  /**
   * Returned by getSchemaNamespace for locations ending in ".dtd".
   */
  public final static String NS_DTD = "http://www.w3.org/TR/REC-xml".intern();

  /**
   * Namespace declaration prefix
   */
  public final static String NamespaceSpecNSPrefix = "xmlns".intern();

  /**
   * length of Namespace declaration prefix including the colon
   */
  public final static int NamespaceSpecNSPrefixLength = 6;

  /**
   * Date field delimiter
   */
  protected static final String  DATE_DELIMITER              = "-";

  /**
   * Time field delimiter
   */
  protected static final String  TIME_DELIMITER              = ":";

  /**
   * DateTime field delimiter
   */
  protected static final String  DATE_TIME_DELIMITER         = "T";

  /**
   * Possible time-zones prefix characters
   */
  protected static final String  TIME_ZONE_PREFIX            = "+-Z";

  /**
   * Possible whitespace characters
   */
  protected static final String  WHITESPACE_DELIMITER        = " \t\r\n";

  /**
   * "No" delimiter
   */
  protected static final String  NO_DELIMITER                = "";

  /**
   * System property naming the class that reports the Xerces version
   */
  public static final String XERCES_VERSION_CLASS_PROPERTY = "iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS";

  /**
   * System property holding the minimum Xerces version for DOM Level 3 use
   */
  public static final String DOM_LVL3_XERCES_MIN_VERSION_PROPERTY = "iaik.xml.crypto.utils.DOMUtils.DOM_LVL3_XERCES_MIN_VERSION";

  /**
   * Parse an ISO formatted date.
   * 
   * @param date
   *          the date to parse
   * 
   * @return Date of parsed String
   */
  protected static Date parseDateTime( String date )
  {
    // Fields are read in fixed order: year, month, day, hour, minute, seconds, then an optional
    // zone. A missing field throws NoSuchElementException and a non-numeric one
    // NumberFormatException; getDateTimeFromElementChildren maps both to ParseException.
    StringTokenizer dateTokenizer = new StringTokenizer( date );

    // The delimiter set is swapped on every call and stays in force for the next one, so each
    // field is cut by the characters that may end it. For "1999-05-31T13:20:00.000-05:00" the
    // calls yield "1999", "05", "31", "13", "20" and "00.000"; whitespace before the year is
    // skipped.
    String year = dateTokenizer.nextToken( WHITESPACE_DELIMITER + DATE_DELIMITER );
    String month = dateTokenizer.nextToken( DATE_DELIMITER );
    String day = dateTokenizer.nextToken( DATE_DELIMITER + DATE_TIME_DELIMITER );

    String hour = dateTokenizer.nextToken( DATE_TIME_DELIMITER + TIME_DELIMITER );
    String minute = dateTokenizer.nextToken( TIME_DELIMITER );
    // The seconds token stops at a zone sign or "Z", so any fraction stays attached and is split
    // off below; "+", "-" and "Z" are left for the zone check.
    String second = dateTokenizer.nextToken( TIME_DELIMITER + TIME_ZONE_PREFIX + WHITESPACE_DELIMITER );

    int sign = 0;
    String TimeZoneHour = null;
    String TimeZoneMinute = null;
    // hasMoreTokens still uses the seconds delimiters, so a bare trailing "Z" or trailing
    // whitespace counts as no token and the offset is set to 0 further down; a signed offset such
    // as "-05:00" enters this block.
    if( dateTokenizer.hasMoreTokens() ) {
      // An empty delimiter set makes nextToken return the whole rest of the string from the
      // current position, e.g. "-05:00", sign included, although hasMoreTokens had skipped that
      // sign as a delimiter.
      String TimeZone = dateTokenizer.nextToken( NO_DELIMITER );

      char zonePrefix = TimeZone.charAt( 0 );
      // sign stays 0 for "-", and 0 means the offset is negated below; "+" sets it to 1.
      if( zonePrefix != 'Z' ) {
        if( zonePrefix == '+' ) {
          sign = 1;
        }
        dateTokenizer = new StringTokenizer( TimeZone );
        // The new tokenizer skips the leading sign as a delimiter, so "-05:00" gives hour "05" and
        // minute "00".
        TimeZoneHour = dateTokenizer.nextToken( TIME_ZONE_PREFIX + TIME_DELIMITER );
        TimeZoneMinute = dateTokenizer.nextToken( TIME_DELIMITER + WHITESPACE_DELIMITER );
      } // else TimeZone = "UTC"
      else {
        sign = 1;
      }
    }

    String milliSecond = null;
    // Fraction split: "00.000" gives second "00" and milliSecond "000".
    int posDot = second.indexOf( '.' );
    if( posDot >= 0 ) {
      milliSecond = second.substring( posDot + 1, second.length() );
      // Digits beyond milliseconds are cut off, not rounded: ".123456" keeps "123".
      if( milliSecond.length() > 3 ) {
        milliSecond = milliSecond.substring( 0, 3 );
      }
      second = second.substring( 0, posDot );
    }

    // A fresh calendar holds the current time in the default zone; every field that matters,
    // MILLISECOND included, is set explicitly so nothing of the current time leaks into the
    // result.
    java.util.GregorianCalendar aGregorianCalendar = new java.util.GregorianCalendar();
    // Note: GregorianCalendar months range from 0 to 11, we subtract 1 to
    // convert it to the right range
    int iYear = Integer.parseInt( year );
    int iMonth = Integer.parseInt( month );
    int iDay = Integer.parseInt( day );

    int iHour = Integer.parseInt( hour );
    int iMinute = Integer.parseInt( minute );
    int iSecond = Integer.parseInt( second );
    aGregorianCalendar.set( iYear,
                            iMonth - 1,
                            iDay,
                            iHour,
                            iMinute,
                            iSecond );
    if( milliSecond != null ) {
      aGregorianCalendar.set( GregorianCalendar.MILLISECOND,
                              Integer.parseInt( milliSecond ) );
    }
    else {
      aGregorianCalendar.set( GregorianCalendar.MILLISECOND,
                              0 );
    }
    if( TimeZoneHour != null && TimeZoneMinute != null ) {
      // Offset in milliseconds: "-05:00" gives 5 * 3600000 + 0 * 60000 = 18000000, stored as
      // -18000000.
      int offset = Integer.parseInt( TimeZoneHour ) * 3600000 + Integer.parseInt( TimeZoneMinute ) * 60000;
      if( sign != 0 ) {
        aGregorianCalendar.set( GregorianCalendar.ZONE_OFFSET, offset );
      }
      else {
        aGregorianCalendar.set( GregorianCalendar.ZONE_OFFSET, -offset );
      }
    }
    else {
      // No offset given, or a trailing "Z": the fields are taken as UTC.
      aGregorianCalendar.set( GregorianCalendar.ZONE_OFFSET, 0 );
    }
    // With DST_OFFSET forced to 0 and ZONE_OFFSET set, the fields are read as wall time at the
    // parsed offset, and the default zone's daylight saving cannot shift the instant.
    aGregorianCalendar.set( GregorianCalendar.DST_OFFSET, 0 );
    Date theDateTime = aGregorianCalendar.getTime();
    return theDateTime;
  }

  /**
   * Translates a BigInteger to a Java byte array
   * 
   * @param bigPositiveInt
   *          the BigInteger to translate
   * 
   * @return the corresponding signed byte array
   */
  public static byte[] bigInteger2byteArray( BigInteger bigPositiveInt )
  {
    if( bigPositiveInt == null ) {
      throw new NullPointerException( "Argument 'bigPositiveInt' must not be null" );
    }
    // signum() != 1 rejects zero as well as negative values, so a leading zero byte can only be
    // the sign byte.
    if( bigPositiveInt.signum() != 1 ) {
      throw new IllegalArgumentException( "Argument 'bigPositiveInt' must not be negative" );
    }

    byte[] result = bigPositiveInt.toByteArray();
    // toByteArray gives two's complement and adds a leading 0x00 when the top bit of the magnitude
    // is set; that sign byte is dropped to give the unsigned big-endian form. 128 gives {0x00,
    // 0x80} and becomes {0x80}; 127 stays {0x7F}.
    if( result[0] == 0 ) {
      byte[] helpBytes = result;
      result = new byte[ helpBytes.length - 1 ];
      System.arraycopy( helpBytes,
                        1,
                        result,
                        0,
                        helpBytes.length - 1 );
    }
    return result;
  }

  /**
   * Get all the concatenated text from the children of an Element within a DOM
   * tree
   * 
   * @param theElement
   *          the Element whose text children shall be evaluated
   * 
   * @return the text string which was concatenated from the children
   */
  public static String getAllTextFromChildren( Element theElement )
  {
    // Only direct children of type TEXT_NODE count; CDATA sections, entity references and text
    // inside child elements are left out, and nothing is trimmed.
    NodeList theChildren = theElement.getChildNodes();
    int numChildren = theChildren.getLength();
    // No children gives an empty string, never null.
    if( numChildren < 1 ) {
      return "";
    }
    // A lone text child is returned directly without going through a buffer.
    if( ( numChildren == 1 ) && ( theChildren.item( 0 ).getNodeType() == Node.TEXT_NODE ) ) {
      Text theText = (Text) theChildren.item( 0 );
      return theText.getData();
    }

    StringBuffer allTheText = new StringBuffer();
    for( int i = 0; i < numChildren; i++ ) {
      Node currentChild = theChildren.item( i );
      if( currentChild.getNodeType() == Node.TEXT_NODE ) {
        Text currentText = (Text) currentChild;
        allTheText.append( currentText.getData() );
      }
    }

    return allTheText.toString();
  }

  /**
   * Get the Base64 decoded binary data which is stored within the text
   * children of an Element within a DOM tree.
   * 
   * @param theElement
   *          the Element whose binary children shall be evaluated
   * @throws IOException
   */
  public static byte[] getBytesFromElementChildrens( Element theElement ) throws IOException
  {
    String sValue = getAllTextFromChildren( theElement );

    // Base64 text is plain ASCII, so each character maps onto one byte.
    ByteArrayInputStream stringStream = new ByteArrayInputStream( sValue.getBytes( "ASCII" ) );
    Base64InputStream b64Stream = new Base64InputStream( stringStream, true );

    ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();

    byte[] buffer = new byte[ 1024 ];
    int read = -1;
    while( ( read = b64Stream.read( buffer ) ) != -1 ) {
      bytesStream.write( buffer,
                         0,
                         read );
    }
    bytesStream.flush();
    b64Stream.close();

    return bytesStream.toByteArray();
  }

  /**
   * Get the Base64 decoded binary data which is stored within the text
   * children of an Element within a DOM tree as a stream.
   * 
   * @param theElement
   *          the Element whose binary children shall be evaluated
   * @return An InputStream from which the bytes can be read
   * @throws IOException
   */
  public static InputStream getBytesFromElementChildrensStream( Element theElement ) throws IOException
  {
    String sValue = getAllTextFromChildren( theElement );

    ByteArrayInputStream stringStream = new ByteArrayInputStream( sValue.getBytes( "ASCII" ) );

    // decoding stream that supports neither mark nor reset
    return new iaik.utils.Base64InputStream( stringStream,
                                             true ) {

      public boolean markSupported()
      {
        return false;
      }

      // Reporting 0 means callers must read until -1 instead of sizing buffers from available().
      public int available()
      {
        return 0;
      }

      public synchronized void mark( int readlimit )
      {

      }

      public synchronized void reset() throws IOException
      {
        throw new IOException( "cannot reset" );
      }

    };
  }

  /**
   * Get text sourced dateTime value from children Text of an Element.
   * 
   * @param theElement
   *          the text source of the dateTime value
   * 
   * @return Date for parsed dateTime
   */
  public static Date getDateTimeFromElementChildren( Element theElement ) throws ParseException
  {
    String aElementText = getAllTextFromChildren( theElement );
    aElementText.trim();
    try {
      // Whitespace before the year and after the seconds or zone is absorbed by the tokenizer
      // delimiters, so line breaks around the element text do not stop parsing.
      Date aDateTime = parseDateTime( aElementText );
      return aDateTime;
    }
    catch( Exception ex ) {
      // Any failure, missing field or non-numeric field alike, is reported as a ParseException at
      // offset 0 without the original exception.
      throw new ParseException( "xsd:DateTime format error", 0 );
    }
  }

  /**
   * Get text sourced biginteger value from children Text of an element.
   * 
   * @param theElement
   *          the text source of the BigInteger value
   * 
   * @return the BigInteger value parsed
   */
  public static BigInteger getBigIntegerFromElementChildrens( Element theElement ) throws NumberFormatException
  {
    String contentValue = getAllTextFromChildren( theElement );
    // BigInteger(String) accepts no surrounding whitespace, so indented or line-broken element
    // text throws NumberFormatException, as does an empty element.
    return new BigInteger( contentValue );
  }

  /**
   * Add a return character to an Element
   * 
   * @param theElement
   *          the target element
   */
  public static void addReturnToElement( Element theElement )
  {
    String theReturn = "\n";

    // Appends a separate text node; adjacent text nodes are not merged here, and
    // getAllTextFromChildren joins them again when reading.
    theElement.appendChild( theElement.getOwnerDocument()
                                      .createTextNode( theReturn ) );
  }

  /**
   * Add a text string to an Element
   * 
   * @param theElement
   *          the target element
   * @param theText
   *          the text to add to the content of the element
   */
  public static void addTextToElement( Element theElement,
                                       String theText )
  {
    theElement.appendChild( theElement.getOwnerDocument().
                            createTextNode( theText ) );
  }

  /**
   * Add a dateTime to an Element
   * <p>
   * NOTE: an DateTime has the format
   * YYYY-MM-DDThh:mm:ss[.sss][(+|-)hh:mm|Z] Examples 1999-05-31T13:20:00.000-05:00
   * 
   * @param theElement
   *          the target element
   * @param theDateTime
   *          the Date to add
   */
  public static void addDateTimeToElement( Element theElement,
                                           Date theDateTime )
  {
    // YYYY-MM-DDThh:mm:ss[.sss][(+|-)hh:mm|Z]
    StringBuffer dateTime = new StringBuffer();
    Calendar calendar = Calendar.getInstance();
    Date theDate = theDateTime;
    // A null date stands for the current time.
    if( theDate == null ) {
      theDate = new Date();
    }
    calendar.setTime( theDate );

    // SimpleDateFormat and Calendar.getInstance both use the default time zone, so the wall time
    // written here matches the offset appended below. Milliseconds are not written.
    SimpleDateFormat theDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

    String dateString = theDateFormat.format( calendar.getTime() );
    dateTime.append( dateString );

    // Total offset at that instant, daylight saving included. UTC+05:30 gives 19800000 ms, written
    // "+05:30"; UTC itself is written "+00:00", never "Z".
    int zoneOffset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );
    if( zoneOffset < 0 ) {
      dateTime.append( "-" );
      zoneOffset = -zoneOffset;
    }
    else {
      dateTime.append( "+" );
    }
    NumberFormat numberFormatter = NumberFormat.getInstance();
    numberFormatter.setGroupingUsed( false );
    if( numberFormatter instanceof DecimalFormat ) {
      ( (DecimalFormat) numberFormatter ).setDecimalSeparatorAlwaysShown( false );
    }
    numberFormatter.setMinimumFractionDigits( 0 );
    numberFormatter.setMaximumFractionDigits( 0 );
    // Exactly two digits: the minimum pads 5 to "05", and offset hours never need more than two.
    numberFormatter.setMinimumIntegerDigits( 2 );
    numberFormatter.setMaximumIntegerDigits( 2 );
    // Integer division: 19800000 / 3600000 = 5 hours, and (19800000 % 3600000) / 60000 = 30
    // minutes.
    dateTime.append( numberFormatter.format( zoneOffset / 3600000 ) );
    dateTime.append( ":" );
    dateTime.append( numberFormatter.format( ( zoneOffset % 3600000 ) / 60000 ) );
    addTextToElement( theElement,
                      dateTime.toString() );
  }

  /**
   * Add a BigInteger to an Element
   * 
   * @param theElement
   *          the target element
   * @param BigIntegerValue
   *          the BigInteger to add
   */
  public static void addBigIntegerToElement( Element theElement,
                                             BigInteger BigIntegerValue )
  {
    // Written in decimal; a null value throws NullPointerException.
    addTextToElement( theElement,
                      BigIntegerValue.toString() );
  }

  /**
   * Add binary data to an Element
   * 
   * @param theElement
   *          the target element
   * @param byteData
   *          the binary data to add
   */
  public static void addBytesToElement( Element theElement,
                                        byte[] byteData ) throws IOException
  {
    // An empty separator, not null, is passed, so the "\n" default of bytesToBase64String does not
    // apply; the stream variant passes null and does get it.
    addBytesToElement( theElement,
                       byteData,
                       new byte[ 0 ] );
  }

  /**
   * Base64-encodes byteData with nLsep as line separator, null selecting "\n". The separator is
   * copied, so later changes to the caller's array do not reach the encoder.
   */
  public static String bytesToBase64String( byte[] byteData,
                                            byte[] nLsep ) throws IOException
  {

    ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
    Base64OutputStream b64Stream = null;

    if( nLsep == null ) {
      b64Stream = new Base64OutputStream( bytesStream,
                                          "\n".getBytes( "ASCII" ) );
    }
    else {
      byte[] _nLsep = new byte[ nLsep.length ];
      System.arraycopy( nLsep,
                        0,
                        _nLsep,
                        0,
                        nLsep.length );
      b64Stream = new Base64OutputStream( bytesStream,
                                          _nLsep );
    }
    b64Stream.write( byteData );
    // The encoder is flushed before bytesStream is read so its buffered output is included.
    b64Stream.flush();

    String b64String = bytesStream.toString( "ASCII" );
    return b64String;
  }

  /**
   * Add binary data to an Element
   * 
   * @param theElement
   *          the target element
   * @param byteData
   *          the binary data to add
   * @param nLsep
   *          the byte array to be used as a newline on base64 encondg process,
   *          so if we decide to break line each 76 chars of base64 codes, when
   *          can write here "\n".getBytes("UTF-8")
   */
  public static void addBytesToElement( Element theElement,
                                        byte[] byteData,
                                        byte[] nLsep ) throws IOException
  {
    String b64String = bytesToBase64String( byteData,
                                            nLsep );
    addTextToElement( theElement,
                      b64String );
  }

  /**
   * @param theElement
   * @param byteStream
   * @throws IOException
   */
  public static void addBytesToElement( Element theElement,
                                        InputStream byteStream )
                                                               throws IOException
  {
    // null selects the "\n" separator, unlike the byte[] overload, which passes an empty
    // separator.
    addBytesToElement( theElement,
                       byteStream,
                       null );
  }

  /**
   * @param theElement
   * @param byteStream
   * @param nLsep
   * @throws IOException
   */
  public static void addBytesToElement( Element theElement,
                                        InputStream byteStream,
                                        byte[] nLsep ) throws IOException
  {

    ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
    Base64OutputStream b64Stream = null;

    if( nLsep == null ) {
      b64Stream = new Base64OutputStream( bytesStream,
                                          "\n".getBytes( "ASCII" ) );
    }
    else {
      byte[] _nLsep = new byte[ nLsep.length ];
      System.arraycopy( nLsep,
                        0,
                        _nLsep,
                        0,
                        nLsep.length );
      b64Stream = new Base64OutputStream( bytesStream,
                                          _nLsep );
    }

    byte[] buffer = new byte[ 1024 ];
    int read = -1;
    // Copies the whole input in 1024-byte chunks; the input stream is left open.
    while( ( read = byteStream.read( buffer ) ) != -1 ) {
      b64Stream.write( buffer,
                       0,
                       read );
    }
    b64Stream.flush();

    String b64String = bytesStream.toString( "ASCII" );
    addTextToElement( theElement,
                      b64String );

  }

  /**
   * get an evenually qualified name for an Element with the given nodeName and
   * namespaceURI, use the current context namespace prefix table to build the
   * name.
   * 
   * @param nodeName
   *          the local node name to create an evenually qualified version of
   * @param namespaceURI
   *          the node namespace URI for the node
   * @param context
   *          the DOMCryptoContext for getting a Namespace prefix
   * 
   * @return the eventually qualified version of nodeName
   */
  public static String getQualifiedName( String nodeName,
                                         String namespaceURI,
                                         DOMSignContext context )
  {
    // get prefix for namespaceURI from context
    String prefix = context.getNamespacePrefix( namespaceURI,
                                                null );

    // add prefix to local name
    if( ( prefix != null ) && ( prefix.length() != 0 ) ) {
      // A null or empty prefix from the context leaves the name unqualified.
      return prefix + ":" + nodeName;
    }
    return nodeName;
  }

  /**
   * create an Element with the given nodeName for the namespaceURI , use the
   * current context namespace prefix table for get a prefix for the element or
   * set a namespace declaration attribute.
   * 
   * @param doc
   *          the Document for creation
   * @param nodeName
   *          the local node name to create an evenually qualified version of
   * @param namespaceURI
   *          the node namespace URI for the node
   * @param context
   *          the DOMCryptoContext for getting a Namespace prefix
   * 
   * @return the new element
   */
  public static Element createElementPNS( Document doc,
                                          String nodeName,
                                          String namespaceURI,
                                          DOMSignContext context )
  {
    // get prefix for namespaceURI from context
    String prefix = context.getNamespacePrefix( namespaceURI,
                                                null );

    // add prefix to local name
    Element retElem;
    // With a prefix the element is named "prefix:name" but gets no declaration here; the caller or
    // the context has to declare it.
    if( ( prefix != null ) && ( prefix.length() != 0 ) ) {
      retElem = doc.createElementNS( namespaceURI,
                                     prefix + ":" + nodeName );
    }
    else {
      // Without a prefix the element goes into the default namespace and receives its own
      // declaration; the prefix is null or empty here, so the attribute is plain "xmlns".
      retElem = doc.createElementNS( namespaceURI,
                                     nodeName );
      addNSDeclAttribute( retElem,
                          namespaceURI,
                          prefix );
    }
    return retElem;
  }

  /**
   * usually it is the better way to use the
   * DOMSignContext.putNSDeclarationAttribute(String,String) function to set
   * namespace declarations, but if there is in some way a problem with those
   * namespace declarations an addNSDeclAttribute directly at a node can solve
   * the problem
   * 
   * @param node
   *          the Element to set the Namespace declaration attribute for
   * @param namespaceURI
   *          the Namespace URI to add
   * @param prefix
   *          the prefix to add
   * 
   */
  public static void addNSDeclAttribute( Element node,
                                         String namespaceURI,
                                         String prefix )
  {
    // Attribute name is "xmlns" for the default namespace or "xmlns:p" for prefix p.
    String attribName = NamespaceSpecNSPrefix;
    if( ( prefix != null ) && ( prefix.length() > 0 ) ) {
      attribName += ":" + prefix;
    }
    // DOM requires xmlns attributes to carry the NamespaceSpecNS namespace; any other URI raises a
    // NAMESPACE_ERR.
    node.setAttributeNS( NamespaceSpecNS,
                         attribName,
                         namespaceURI );
  }

  /**
   * get the owner document of the node, this is the document itself if the
   * node is a Document node, else it is the ownerDocument from the DOM
   * 
   * @param node
   *          the node to return the document from
   * 
   * @return the owner document
   */
  public static Document getOwnerDocument( Node node )
  {
    // A Document's own getOwnerDocument() is null in DOM, so that case is handled first.
    if( node.getNodeType() == Node.DOCUMENT_NODE ) {
      return (Document) node;
    }
    return node.getOwnerDocument();
  }

  /**
   * get the Node to CRYPTO (sign or encrypt) from the
   * <code>DOMCryptoContext</code>
   * 
   * @param context
   *          the DOMCryptoContext to get the node from
   * 
   * @return the node from the context
   * 
   * @throws IllegalArgumentException
   *           if the <code>DOMCryptoContext</code> is not any of
   *           {@link DOMSignContext}, {@link DOMValidateContext},
   *           {@link DOMEncryptContext} or {@link DOMDecryptContext}
   */
  public static Node getParentFromDOMCryptoContext( DOMCryptoContext context )
  {
    // Each context type names its node differently: the signature parent, the node to validate,
    // the encryption parent, or the EncryptedData element for decryption. The result can be null,
    // which getDocFromDOMCryptoContext allows for.
    Node parent;
    if( context instanceof DOMSignContext ) {
      parent = ( (DOMSignContext) context ).getParent();
    }
    else if( context instanceof DOMValidateContext ) {
      parent = ( (DOMValidateContext) context ).getNode();
    }
    else if( context instanceof DOMEncryptContext ) {
      parent = ( (DOMEncryptContext) context ).getParent();
    }
    else if( context instanceof DOMDecryptContext ) {
      parent = ( (DOMDecryptContext) context ).getEncryptedData();
    }
    else {
      throw new IllegalArgumentException( "Argument 'context' type must be one of '" + DOMSignContext.class.getName()
                                          + "', '"
                                          + DOMValidateContext.class.getName()
                                          + "', '"
                                          + DOMEncryptContext.class.getName()
                                          + "', '"
                                          + DOMDecryptContext.class.getName()
                                          + "'" );
    }

    return parent;
  }

  /**
   * get the document from the <code>DOMCryptoContext</code>
   * 
   * @param context
   *          the DOMCryptoContext to get the document from
   * 
   * @return the Document from the context or <code>null</code>
   * 
   * @throws IllegalArgumentException
   *           if the <code>DOMCryptoContext</code> is not any of
   *           {@link DOMSignContext}, {@link DOMValidateContext},
   *           {@link DOMEncryptContext} or {@link DOMDecryptContext}
   */
  public static Document getDocFromDOMCryptoContext( DOMCryptoContext context )
  {
    Document doc = null;
    Node paramNode = getParentFromDOMCryptoContext( context );

    // A context without a node yields null instead of an exception.
    if( paramNode != null ) {
      doc = getOwnerDocument( paramNode );
    }

    return doc;
  }

  /**
   * return all namespace declarations that are in scope for the given element
   * 
   * @param element
   *          The element whose namespace declarations are to be returned.
   * 
   * @return all namespace declarations that are in scope for the given element
   */
  public static Map getInScopeNSDecls( Element element )
  {
    // Ancestors are pushed from the element upwards and popped root first, so a declaration on an
    // inner element overwrites the same prefix from an outer one. The walk stops at the first
    // parent that is not an element, such as the Document.
    Stack ancestors = new Stack();
    Node ancestor = element;
    do {
      ancestors.push( ancestor );
      ancestor = ancestor.getParentNode();
    } while( ancestor != null && ancestor.getNodeType() == Node.ELEMENT_NODE );

    Map inScopeNSDecls = new HashMap();

    while( !ancestors.isEmpty() ) {
      NamedNodeMap attrs = ( (Element) ancestors.pop() ).getAttributes();
      for( int ii = 0; ii < attrs.getLength(); ii++ ) {
        Attr attr = (Attr) attrs.item( ii );
        if( NamespaceSpecNS.equals( attr.getNamespaceURI() ) ) {
          // The default namespace declaration, local name "xmlns", is keyed by the empty string,
          // others by their prefix; an undeclaration xmlns="" maps to an empty value.
          inScopeNSDecls.put( NamespaceSpecNSPrefix.equals( attr.getLocalName() ) ? ""
                                                                                 : attr.getLocalName(),
                              attr.getValue() );
        }
      }
    }
    return inScopeNSDecls;
  }

  /**
   * create an namespace declaration attribute Node for the given namespaceURI
   * and add it to the given Element node.
   * 
   * @param context
   *          the CryptoContext from SIG/ENC to cotains the namespace prefix
   *          mappings
   * @param node
   *          the Element to add the declaration Attribute
   * @param namespaceURI
   *          the namespace URI to add to the declaration
   * 
   * @exception MarshalException
   *              if something generic goes wrong while setting the declaration
   *              of the Element
   */
  public static void createNSDeclAttribute( DOMCryptoContext context,
                                            Element node,
                                            String namespaceURI ) throws MarshalException
  {
    // Falls back to the context's default prefix when none is mapped for this URI.
    String prefix = context.getNamespacePrefix( namespaceURI,
                                                context.getDefaultNamespacePrefix() );
    String attrName = NamespaceSpecNSPrefix;
    // Same naming rule as addNSDeclAttribute: a null or empty prefix gives "xmlns".
    if( ( prefix != null ) && ( prefix.length() >= 1 ) ) {
      attrName += ":" + prefix;
    }
    Document document = getOwnerDocument( node );
    Attr nsDeclAttr = document.createAttributeNS( NamespaceSpecNS,
                                                  attrName );
    nsDeclAttr.setValue( namespaceURI );
    // setAttributeNodeNS replaces any attribute with the same namespace and local name, so
    // redeclaring a prefix overwrites its old URI.
    node.setAttributeNodeNS( nsDeclAttr );
  }

  /**
   * Remove the NamespaceDeclarations added during Marshalling, to be able to
   * structure the element's namespaces again!
   * 
   * @param element
   *          The element whose distributed declarations are to be removed.
   * 
   * @param addedNSDecls
   *          the List to remove
   * 
   */
  public static void withdrawDistributedNSDeclarations( Element element,
                                                        List addedNSDecls )
  {
    if( element == null ) {
      throw new NullPointerException( "Argument 'element' can not be null" );
    }
    if( addedNSDecls == null ) {
      throw new NullPointerException( "Argument 'addedNSDecls' can not be null" );
    }

    ListIterator it = addedNSDecls.listIterator();
    while( it.hasNext() ) {
      Attr nsdeclAttr = (Attr) it.next();
      // Precondition: every entry is an Attr still attached to an element; a detached one has no
      // owner element and causes a NullPointerException.
      nsdeclAttr.getOwnerElement().removeAttributeNode( nsdeclAttr );
    }
    // Clearing the list makes a second call with the same list a no-op.
    addedNSDecls.clear();
  }

  /**
   * create namespace declrations analog to the distribution on marshalling.
   * This is needed especialy for validation context, to reproduce the
   * namespace declaration distribution from marshalling to be able to calculate
   * the same hash value of subnodes. If this function is used, it must be
   * called after unmarshal is finished.
   * 
   * @param element
   *          The element whose document gets the distributed declarations.
   * 
   * @return a list of all declarations for withdrawing them later if needed
   * 
   */
  public static List distributeNSDeclarations( Element element )
  {
    ArrayList addedNSDeclAttr = new ArrayList();
    Element currEl;
    // The iterator covers the whole document the element belongs to, not only the element's
    // subtree.
    NodeIterator it = createDocumentIterator( element );
    // The iterator starts at the Document, so its first element must be the document element;
    // otherwise the runtime exception at the end is thrown.
    if( ( currEl = (Element) it.nextNode() ) == element.getOwnerDocument().getDocumentElement() ) {
      // Document order visits a parent before its children, so declarations copied onto a parent
      // are already present when its children are processed; every in-scope declaration ends up
      // repeated on every descendant element. Example: xmlns:ds on the root is copied to each
      // child, then from each child to its children.
      while( ( currEl = (Element) it.nextNode() ) != null ) {
        NamedNodeMap parentAttr = ( (Element) currEl.getParentNode() ).getAttributes();
        int len = parentAttr.getLength();
        for( int l = 0; l < len; l++ ) {
          Attr currAttr = (Attr) parentAttr.item( l );
          String nsUri = currAttr.getNamespaceURI();
          // A declaration the child already has for the same prefix is left alone, so inner
          // bindings are kept.
          if( currEl.getAttributeNodeNS( nsUri,
                                         currAttr.getLocalName() ) == null ) {
            // this attr is not found in the child node
            // add it to the child's namespace declarations
            String name = currAttr.getName();
            // Only namespace declarations, "xmlns" or "xmlns:p", are copied to the child.
            if( name.equals( "xmlns" ) || name.startsWith( "xmlns:" ) ) {
              Attr newDecl = currEl.getOwnerDocument().createAttributeNS( nsUri,
                                                                          name );
              newDecl.setNodeValue( currAttr.getValue() );
              currEl.setAttributeNodeNS( newDecl );
              // Each added attribute is recorded so withdrawDistributedNSDeclarations can later
              // remove exactly these.
              addedNSDeclAttr.add( newDecl );
            }
          }
        }
      }
      return addedNSDeclAttr;
    }
    throw new CausedRuntimeException( "Internal error, please contact Example Labs" );
  }

  /**
   * Creates a NodeIterator over all element nodes of the document the given
   * element is inserted into.
   * 
   * @param element
   *          the element to create Iterator for
   * @return the new Iterator
   * 
   * @see #distributeNSDeclarations(Element)
   */
  private static NodeIterator createDocumentIterator( Element element )
  {
    // walk up to the owner document
    Node act = element.getParentNode();
    // Walks up the ancestors to see whether the element is actually attached to its owner
    // document; a detached element, or one inside a detached subtree, ends with act being null.
    while( act != null && act != element.getOwnerDocument() ) {
      act = act.getParentNode();
    }
    Document doc = (Document) act;
    if( doc == null ) {
      throw new CausedRuntimeException( element
                                        + " is not inserted into a Document. Use appendChild or a similar DOM Mechanism to assure that all nodes are inserted." );
    }
    DocumentTraversal docTrav = null;
    try {
      docTrav = (DocumentTraversal) doc;
    }
    catch( ClassCastException e ) {
      // The cast fails on DOM implementations without the traversal module.
      throw new CausedRuntimeException( "DOM implementation does not support DocumentTraversal." );
    }

    // create new Node Iterator for the element
    return docTrav.createNodeIterator( doc,
                                       NodeFilter.SHOW_ELEMENT,
                                       null,
                                       true );
  }

  /**
   * Create a new <code>DocumentBuilder</code> using a new
   * <code>DocumentBuilderFactory</code>.
   * 
   * @param namespaceAware
   *          if <code>Boolean.TRUE</code> the <code>setNamespaceAware</code>
   *          of the <code>DocumentBuilderFactory</code> will be called with
   *          <code>true</code>, if <code>Boolean.FALSE</code> with
   *          <code>false</code>, and if <code>null</code> it will not be
   *          called.
   * @param ignoringWhitespace
   *          if <code>Boolean.TRUE</code> the
   *          <code>setIgnoringElementContentWhitespace</code> of the
   *          <code>DocumentBuilderFactory</code> will be called with
   *          <code>true</code>, if <code>Boolean.FALSE</code> with
   *          <code>false</code>, and if <code>null</code> it will not be
   *          called.
   * @param expandEntityRefs
   *          if <code>Boolean.TRUE</code> the
   *          <code>setExpandEntityReferences</code> of the
   *          <code>DocumentBuilderFactory</code> will be called with
   *          <code>true</code>, if <code>Boolean.FALSE</code> with
   *          <code>false</code>, and if <code>null</code> it will not be
   *          called.
   * @param schemaSource
   *          if not <code>null</code> the
   *          "http://java.sun.com/xml/jaxp/properties/schemaLanguage" of the
   *          <code>DocumentBuilderFactory</code> will be set to
   *          "http://www.w3.org/2001/XMLSchema" and the
   *          "http://java.sun.com/xml/jaxp/properties/schemaSource" with the
   *          given <code>schemaSource</code>.
   * 
   * @return the new <code>DocumentBuilder</code> that will build exactly as
   *         specified with the arguments.
   * 
   * @throws ParserConfigurationException
   *           if the new <code>DocumentBuilder</code> cannot be constructed
   */
  private static DocumentBuilder newDocumentBuilder( Boolean namespaceAware,
                                                     Boolean ignoringWhitespace,
                                                     Boolean expandEntityRefs,
                                                     String schemaSource )
                                                                          throws ParserConfigurationException
  {
    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
    // Null flags leave the factory's defaults untouched; by JAXP default the factory is not
    // namespace aware.
    if( namespaceAware != null ) {
      documentFactory.setNamespaceAware( namespaceAware.booleanValue() );
    }
    if( ignoringWhitespace != null ) {
      documentFactory.setIgnoringElementContentWhitespace( ignoringWhitespace.booleanValue() );
    }
    if( expandEntityRefs != null ) {
      documentFactory.setExpandEntityReferences( expandEntityRefs.booleanValue() );
    }
    if( schemaSource != null ) {
      // Validation set up here always names XML Schema as the language; the JAXP factory throws
      // IllegalArgumentException if it does not recognise these attributes.
      documentFactory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                                    NS_XMLSCHEMA );
      documentFactory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaSource",
                                    schemaSource );
    }
    // Each feature is switched off on its own, so an unsupported name is skipped without keeping
    // the others from being set.
    for( int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++ ) {
      try {
        documentFactory.setFeature( EXTERNAL_ENTITY_FEATURES[ i ],
                                    false );
      }
      catch( ParserConfigurationException ex ) {
        // feature not supported by this parser implementation
      }
    }
    return documentFactory.newDocumentBuilder();
  }

  /*
   * parser features controlling the loading of external entities and DTDs
   */
  private static final String[] EXTERNAL_ENTITY_FEATURES = new String[] { "http://xml.org/sax/features/external-general-entities",
                                                                          "http://xml.org/sax/features/external-parameter-entities",
                                                                          "http://apache.org/xml/features/nonvalidating/load-external-dtd" };

  // switches off loading of external entities and DTDs on an LSParser config
  private static void disableExternalEntities( DOMConfiguration config )
  {
    // canSetParameter is asked first because setParameter throws a DOMException for unknown names
    // or unsupported values.
    for( int i = 0; i < EXTERNAL_ENTITY_FEATURES.length; i++ ) {
      if( config.canSetParameter( EXTERNAL_ENTITY_FEATURES[ i ],
                                  Boolean.FALSE ) ) {
        config.setParameter( EXTERNAL_ENTITY_FEATURES[ i ],
                             Boolean.FALSE );
      }
    }
  }

  // just returns iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS's SysProperty
  public static String XERCES_VERSION_CLASS()
  {
    // The key equals XERCES_VERSION_CLASS_PROPERTY; keep the two in step.
    return XSecProvider.getSysProperty( "iaik.xml.crypto.utils.DOMUtils."
                                        + "XERCES_VERSION_CLASS",
                                        "org.apache.xerces.impl.Version" );
  }

  // just returns iaik.xml.crypto.utils.DOMUtils.DOM_LVL3_XERCES_MIN_VERSION's
  // SysProperty
  public static String DOM_LVL3_XERCES_MIN_VERSION()
  {
    // The key equals DOM_LVL3_XERCES_MIN_VERSION_PROPERTY; "2.7.0" is the default minimum when the
    // property is unset.
    return XSecProvider.getSysProperty( "iaik.xml.crypto.utils.DOMUtils."
                                        + "DOM_LVL3_XERCES_MIN_VERSION", "2.7.0" );
  }

  // Returns the Xerces version reported by the configured version class without
  // its "Xerces-J " prefix, or null if it cannot be determined.
  private static String getXercesVersion()
  {
    String version = null;
    try {
      // The class is loaded and its static getVersion() invoked by reflection, so there is no
      // compile-time dependency on it.
      version = (String) XSecProvider.classForName( XERCES_VERSION_CLASS() ).getMethod( "getVersion",
                                                                                        (Class[]) null )
                                                                             .invoke( null,
                                                                                      (Object[]) null );
      int prefix_length = "Xerces-J ".length();
      // Drops the 9-character prefix: "Xerces-J 2.7.0" becomes "2.7.0". A shorter string, a null
      // result or any reflection failure ends in the catch and yields null.
      version = version.substring( prefix_length );
    }
    catch( Exception e ) {
      return null;
    }
    return version;
  }

  /**
   * Compares dotted versions numerically, part by part from the left. "2.10" against "2.7" is true
   * since 10 > 7; "2.7.0" against "2.7" is true since the minimum runs out first; "2.6.9" against
   * "2.7.0" is false. A non-numeric part throws NumberFormatException.
   */
  public static boolean isAtLeastVersion( String version,
                                          String minVersion )
  {
    // null is treated like an empty string, on either side.
    if( version == null ) {
      version = "";
    }

    if( minVersion == null ) {
      minVersion = "";
    }

    int pos = version.indexOf( '.' );
    int minPos = minVersion.indexOf( '.' );

    // version has no more parts while minVersion still has some
    if( version.length() == 0 && minPos != -1 ) {
      return false;
    }

    // if there is nothing to check anymore
    // true means everything is checked
    if( minVersion.length() == 0 ) {
      // An exhausted minimum means every required part was matched or exceeded.
      return true;
    }

    int curN = ( ( pos == -1 ) ? Integer.valueOf( version )
                                      .intValue() : Integer.valueOf( version.substring( 0,
                                                                                        pos ) )
                                                          .intValue() );
    int minN = ( ( minPos == -1 ) ? Integer.valueOf( minVersion )
                                           .intValue() : Integer.valueOf( minVersion.substring( 0,
                                                                                                minPos ) )
                                                                .intValue() );

    // the leading part is higher than required
    if( curN > minN ) {
      return true;
    }

    // leading parts are equal means: compare the remaining parts
    else if( curN == minN ) {
      // Equal leading parts: recurse on what follows the first dot, or on the empty string when
      // there is no dot.
      return isAtLeastVersion( ( ( pos == -1 ) ? ""
                                              : version.substring( pos + 1 ) ),
                               ( ( minPos == -1 ) ? ""
                                                 : minVersion.substring( minPos + 1 ) ) );
    }
    else {
      return false;
    }
  }

  private static boolean isXercesVersionAtLeast( String version,
                                                 String minVersion )
  {
    try {
      // Any exception from the comparison, typically NumberFormatException on a non-numeric part,
      // counts as a sufficient version after the warnings below.
      return isAtLeastVersion( version,
                               minVersion );
    }
    // if isAtLeastVersion causes an exception,
    // the version is unknown: warn the user
    // and default to trying DOM Lvl 3
    catch( Exception e ) {
      Debug.topLevelLog( "XSECT WARNING: Xerces returns no proper version "
                         + "string, \""
                         + version
                         + "\" please check your Xerces implementation." );
      Debug.topLevelLog( "Trying DOM LEVEL 3 \"LS 3.0\", you may ignore this warning "
                         + "if you know your implementation supports it or "
                         + "you are fine with JAXP 1.0." );
      // Unknown version: LS is attempted anyway; if the registry yields nothing, the static
      // initializer falls back to DocumentBuilder.
      return true;
    }
  }

  /*
   * static field to get an instance of the domImplementationLS reusable
   */
  final static DOMImplementationLS domImplementationLS;

  /**
   * null means no LS implementation was found and the JAXP paths are used by parse and serialize.
   */
  public static DOMImplementationLS getDOMImplementationLS()
  {
    return domImplementationLS;
  }
  static {
    DOMImplementationLS tmp_domImplementationLS = null;
    // Runs once at class load; the outcome decides for the lifetime of the class whether parse and
    // serialize use DOM Level 3 LS or the JAXP fallback.
    String version = getXercesVersion();

    if( version == null || version.length() == 0 ) {
      Debug.topLevelLog( "XSECT WARNING: No Version of Xerces found, please check your classpath, "
                         + "trying DOM LEVEL 3." );
    }
    // LS is tried when no version is known or the known version reaches the minimum; only a
    // version known to be lower skips it.
    if( version == null || version == ""
        || isXercesVersionAtLeast( version, DOM_LVL3_XERCES_MIN_VERSION() ) ) {
      Class domImplementationLSRegistry = null;
      try {
        // The registry class is loaded by name so its absence leads to the fallback instead of
        // failing class initialisation.
        domImplementationLSRegistry = Class.forName( "org.w3c.dom.bootstrap.DOMImplementationRegistry" );
      }
      catch( final ClassNotFoundException ex ) {
        domImplementationLSRegistry = null;
      }
      if( domImplementationLSRegistry != null ) {
        DOMImplementationRegistry domImplementationRegistry = null;
        try {
          // Any failure of the reflective newInstance call is treated as no registry being
          // available.
          domImplementationRegistry = (DOMImplementationRegistry) domImplementationLSRegistry.getMethod( "newInstance",
                                                                                                         (Class[]) null )
                                                                                             .invoke( (Class[]) null,
                                                                                                      (Object[]) null );

        }
        catch( final Exception ex ) {
          // any failure means no registry is available
          domImplementationRegistry = null;
        }
        if( domImplementationRegistry != null ) {
          try {
            // The implementation found for "LS 3.0" may not implement DOMImplementationLS; the
            // ClassCastException leads to the fallback, as does a null result.
            tmp_domImplementationLS = (DOMImplementationLS) domImplementationRegistry.getDOMImplementation( "LS 3.0" );
          }
          catch( final ClassCastException ex ) {
            tmp_domImplementationLS = null;
          }
        }
      }
    }
    // assignment to final static field must only happen once
    domImplementationLS = tmp_domImplementationLS;
    if( domImplementationLS == null ) {
      Debug.topLevelLog( "XSECT WARNING: Xerces does not support DOM Level 3 feature \"LS 3.0\", "
                         + "defaulting to JAXP 1.0 parsing using DocumentBuilder." );
    }
  }

  /**
   * Parses the given input stream into a DOM document using LSParser.
   * <p>
   * When the DOMImplementationLS could be retrieved, LSInput and LSParser
   * objects are created and the parse method is called in order to proceed
   * parsing. If the DOMImplementationLS is not available the extended
   * <code>DocumentBuilderFactory</code> is used to get a parser.
   * </p>
   * <p>
   * The LSParser includes a configuration parameter in order to specify a
   * security manager configuration. It is the caller's responsibility to
   * specify those parameters.
   * </p>
   * 
   * @param stream
   *          an InputStream containing the document to
   *          parse.
   * @param systemId
   *          the system identifier or a relative URL that
   *          determines the base URI connected with the LSInput, specified in
   *          the <code>base</code> argument, in order to resolve the
   *          resulting system identifier.
   * @param publicId
   *          the public identifier. Null denotes no publicId is specified.
   * @param base
   *          the base URI. In some cases the <code>xml:base</code> attribute
   *          in the parsed document may force a different base.
   * @param namespaceAware
   *          if <code>Boolean.TRUE</code> the namespace-aware mode will be
   *          set and the configuration parameter "namespaces" of the LSParser
   *          will be set with <code>true</code>, if <code>Boolean.FALSE</code>
   *          with <code>false</code>, and if <code>null</code> it will not
   *          be set.
   * @param ignoringWhitespace
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "element-content-whitespace" of the LSParser will be set with
   *          <code>false</code>, if <code>Boolean.FALSE</code> with
   *          <code>true</code>, and if <code>null</code> it will not be set.
   * @param expandEntityRefs
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "entities" of the LSParser will be set with <code>false</code>,
   *          if <code>Boolean.FALSE</code> with <code>true</code>, and if
   *          <code>null</code> it will not be set.
   * @param schemaType
   *          the canonical form of the schema language's URI, for value of the
   *          <code>schema-type</code> configuration parameter of the LSParser.
   * @param schemaLocation
   *          if it is not <code>null</code>, the configuration parameter
   *          "schema-location" of the LSParser is set to the given value.
   * @param resourceResolver
   *          a resource resolver state object, the semantics depend on the
   *          implementation, but it is always a resource resolver or null. Are
   *          resolved for both DocuemntBuilderFactory and the LSParser.
   * @param errorHandler
   *          assigns either an implementation of the
   *          <code>ErrorHandler</code> interface or a
   *          <code>DOMErrorHandler</code> interface, it depends on the
   *          implementation if this argument is ignored or not if it is not of
   *          one of the interfaces above.
   * @param securityManager
   *          a configuration parameter to be set on the <code>LSParser</code>.
   * @return a DOM <code>Document</code> resulting from parsing the given
   *         <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                String base,
                                Boolean namespaceAware,
                                Boolean ignoringWhitespace,
                                Boolean expandEntityRefs,
                                String schemaType,
                                String schemaLocation,
                                Object resourceResolver,
                                Object errorHandler,
                                Object securityManager ) throws ParserConfigurationException,
                                                        SAXException,
                                                        IOException
  {
    // With LS available every setting goes into the LSParser configuration; otherwise a freshly
    // configured DocumentBuilder is used. Each path applies its own defaults for flags left null.
    if( domImplementationLS != null ) {
      LSInput input = domImplementationLS.createLSInput();
      if( stream != null ) {
        input.setByteStream( stream );
      }

      // base is the URI against which the LS parser resolves a relative systemId.
      if( base != null ) {
        input.setBaseURI( base );
      }
      if( systemId != null ) {
        input.setSystemId( systemId );
      }
      if( publicId != null ) {
        input.setPublicId( publicId );
      }

      LSParser parser = domImplementationLS.createLSParser( DOMImplementationLS.MODE_SYNCHRONOUS,
                                                            null );

      DOMConfiguration config = parser.getDomConfig();
      if( namespaceAware != null ) {
        config.setParameter( "namespaces",
                             namespaceAware );
      }
      if( ignoringWhitespace != null ) {
        // Inverted mapping: ignoringWhitespace true sets element-content-whitespace to false.
        config.setParameter( "element-content-whitespace",
                             new Boolean( !ignoringWhitespace.booleanValue() ) );
      }
      if( expandEntityRefs != null ) {
        // Inverted mapping: expandEntityRefs true sets "entities" to false, so entity reference
        // nodes are replaced by their content.
        config.setParameter( "entities",
                             new Boolean( !expandEntityRefs.booleanValue() ) );
      }

      if( resourceResolver != null ) {
        // The parser's current resolver is handed to the provider together with the caller's
        // object and expandEntityRefs, and the result replaces it.
        config.setParameter( "resource-resolver",
                             DOMUtilsLS.getLSResourceResolverProvider()
                                       .getLSResourceResolver( expandEntityRefs,
                                                               resourceResolver,
                                                               (LSResourceResolver) config.getParameter( "resource-resolver" ) ) );
      }
      if( schemaType != null ) {
        config.setParameter( "schema-type",
                             schemaType );
      }
      if( schemaLocation != null ) {
        config.setParameter( "schema-location",
                             schemaLocation );
      }
      // Both normalisations are switched off so character data and typed values are left as
      // parsed, without Unicode or schema normalisation.
      config.setParameter( "normalize-characters",
                           Boolean.FALSE );
      config.setParameter( "datatype-normalization",
                           Boolean.FALSE );
      // External general and parameter entities and external DTD loading are switched off wherever
      // the configuration accepts these names.
      disableExternalEntities( config );

      // For the LSParser the object must be a DOMErrorHandler; setParameter rejects other types
      // with a DOMException. The DocumentBuilder path casts it to ErrorHandler instead.
      if( errorHandler != null ) {
        config.setParameter( "error-handler",
                             errorHandler );
      }

      // try to set the security manager, if it was given
      if( securityManager != null ) {
        try {
          // Any failure to set the security manager, an unrecognised parameter name included,
          // becomes a ParserConfigurationException carrying only the message.
          config.setParameter( "http://apache.org/xml/properties/security-manager",
                               securityManager );
        }
        catch( Exception ex ) {
          throw new ParserConfigurationException( "Error while setting "
                                                  + "security manager: "
                                                  + ex.getMessage() );
        }
      }

      // report runtime parse failures as checked SAXException
      try {
        // A CausedRuntimeException thrown while parsing surfaces as a checked SAXException; other
        // runtime exceptions such as LSException propagate unchanged.
        return parser.parse( input );
      }
      catch( CausedRuntimeException ex ) {
        throw new SAXException( ex );
      }
    }
    else {
      InputSource inputSource = new InputSource( stream );
      if( stream != null ) {
        inputSource.setByteStream( stream );
      }
      // resolve a relative system id against the base URI
      if( systemId != null ) {
        try {
          // A relative systemId is joined onto base; an absolute one, or a missing base, leaves it
          // as given. base has no other use in this path.
          URI systemURI = new URI( systemId );
          if( !systemURI.isAbsolute() && ( base != null ) ) {
            URI baseURI = new URI( base );
            systemURI = baseURI.joinUriReference( systemURI );
            systemId = systemURI.toString();
          }
        }
        catch( final URIException ex ) {
          // The IOException reports the URIException through getCause, so callers can inspect the
          // original error.
          throw new IOException( ex.getMessage() ) {
            public Throwable getCause()
            {
              return ex;
            }
          };
        }
        inputSource.setSystemId( systemId );
      }
      if( publicId != null ) {
        inputSource.setPublicId( publicId );
      }

      // schemaLocation is passed on as the schema source; schemaType has no counterpart in this
      // path.
      DocumentBuilder builder = newDocumentBuilder( namespaceAware,
                                                    ignoringWhitespace,
                                                    expandEntityRefs,
                                                    schemaLocation );

      // The provider may return null, in which case the builder keeps its default entity
      // resolution.
      EntityResolver resolver = DOMUtilsLS.getEntityResolverProvider()
                                          .getEntityResolver( expandEntityRefs,
                                                              resourceResolver );

      if( resolver != null ) {
        builder.setEntityResolver( (EntityResolver) resolver );
      }
      if( errorHandler != null ) {
        // The object must implement ErrorHandler here; anything else throws ClassCastException.
        builder.setErrorHandler( (ErrorHandler) errorHandler );
      }

      return builder.parse( inputSource );
    }
  }

  /**
   * Parses the given document stream into a DOM document using data taken from
   * the given <code>XMLCryptoContext</code>.
   * <p>
   * If the <code>DOMImplementationLS</code> is available it will be used,
   * otherwise <code>DocumentBuilderFactory</code> will be used. The process
   * is described in the {@link #parse(InputStream,String,String,String,
   * Boolean,Boolean,Boolean,String,String,Object,Object,Object)} method.
   * </p>
   * 
   * @param stream
   *          InputStream containing the document to
   *          parse.
   * @param systemId
   *          the system identifier or a relative URL that
   *          determines the base URI connected with the LSInput, specified in
   *          the <code>base</code> argument, in order to resolve the
   *          resulting system identifier.
   * @param publicId
   *          the public identifier. Null denotes no specified publicId.
   * @param context
   *          containing all Information get by the XMLCryptoContext to parse
   *          the XML Document. If set to null, a default empty
   *          <code>DOMCryptoContext</code> is used.
   * @return a DOM <code>Document</code> resulting from parsing the given
   *         <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                XMLCryptoContext context )
                                                         throws ParserConfigurationException,
                                                         SAXException,
                                                         IOException
  {
    // create a DOMCryptoContext if none is given
    if( context == null ) {
      // A null context is replaced by a new one so the base URI and property lookups below have a
      // target.
      context = new iaik.xml.crypto.dom.DOMCryptoContext();
    }

    // Namespace awareness is always on here; the whitespace and entity flags come from context
    // properties and stay unset when a property is absent. A property holding a non-Boolean throws
    // ClassCastException. The context itself serves as the resource resolver object.
    Document doc = parse( stream,
                          systemId,
                          publicId,
                          context.getBaseURI(),
                          Boolean.TRUE,
                          (Boolean) context.getProperty( "iaik.xml.crypto.utils."
                                                         + "DOMUtils.parse."
                                                         + "ignoringElementContentWhitespace" ),
                          (Boolean) context.getProperty( "iaik.xml.crypto.utils."
                                                         + "DOMUtils.parse."
                                                         + "expandEntityReferences" ),
                          null, // schemaLanguage
                          null, // schemaLocation
                          context,
                          null,
                          context.getProperty( iaik.xml.crypto.dom.DOMCryptoContext.XERCES_SECURITY_MANAGER ) );
    return doc;
  }

  /**
   * Parses the given input stream into a DOM document using LSParser.
   * <p>
   * When the DOMImplementationLS could be retrieved, LSInput and LSParser
   * objects are created and the parse method is called in order to proceed
   * parsing. If the DOMImplementationLS is not available the extended
   * <code>DocumentBuilderFactory</code> is used to get a parser.
   * </p>
   * 
   * @param stream
   *          an InputStream containing the document to
   *          parse.
   * @param systemId
   *          the system identifier or a relative URL that
   *          determines the base URI connected with the LSInput, specified in
   *          the <code>base</code> argument, in order to resolve the
   *          resulting system identifier.
   * @param publicId
   *          the public identifier. Null denotes no publicId is specified.
   * @param base
   *          the base URI. In some cases the <code>xml:base</code> attribute
   *          in the parsed document may force a different base
   * @param namespaceAware
   *          if <code>Boolean.TRUE</code> the namespace-aware mode will be
   *          set and the configuration parameter "namespaces" of the LSParser
   *          will be set with <code>true</code>, if <code>Boolean.FALSE</code>
   *          with <code>false</code>, and if <code>null</code> it will not
   *          be set.
   * @param ignoringWhitespace
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "element-content-whitespace" of the LSParser will be set with
   *          <code>false</code>, if <code>Boolean.FALSE</code> with
   *          <code>true</code>, and if <code>null</code> it will not be set.
   * @param expandEntityRefs
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "entities" of the LSParser will be set with <code>false</code>,
   *          if <code>Boolean.FALSE</code> with <code>true</code>, and if
   *          <code>null</code> it will not be set.
   * @param schemaType
   *          the canonical form of the schema language's URI, for value of the
   *          <code>schema-type</code> configuration parameter of the LSParser.
   * @param schemaLocation
   *          if it is not <code>null</code>, the configuration parameter
   *          "schema-location" of the LSParser is set to the given value.
   * @param resourceResolver
   *          a resource resolver state object, the semantics depend on the
   *          implementation, but it is always a resource resolver or null. Are
   *          resolved for both DocuemntBuilderFactory and the LSParser.
   * @return a DOM <code>Document</code> resulting from parsing the given
   *         <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                String base,
                                Boolean namespaceAware,
                                Boolean ignoringWhitespace,
                                Boolean expandEntityRefs,
                                String schemaType,
                                String schemaLocation,
                                Object resourceResolver ) throws ParserConfigurationException,
                                                         SAXException,
                                                         IOException
  {
    return parse( stream,
                  systemId,
                  publicId,
                  base,
                  namespaceAware,
                  ignoringWhitespace,
                  expandEntityRefs,
                  schemaType,
                  schemaLocation,
                  resourceResolver,
                  null );
  }

  /**
   * Parses the given input stream into a DOM document.
   * 
   * @param stream
   *          an InputStream containing the document to
   *          parse.
   * @param systemId
   *          the system identifier or a relative URL that
   *          determines the base URI connected with the LSInput, specified in
   *          the <code>base</code> argument, in order to resolve the
   *          resulting system identifier.
   * @param publicId
   *          the public identifier. Null denotes no publicId is specified.
   * @param base
   *          the base URI. In some cases the <code>xml:base</code> attribute
   *          in the parsed document may force a different base
   * @param namespaceAware
   *          if <code>Boolean.TRUE</code> the namespace-aware mode will be
   *          set and the configuration parameter "namespaces" of the LSParser
   *          will be set with <code>true</code>, if <code>Boolean.FALSE</code>
   *          with <code>false</code>, and if <code>null</code> it will not
   *          be set.
   * @param ignoringWhitespace
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "element-content-whitespace" of the LSParser will be set with
   *          <code>false</code>, if <code>Boolean.FALSE</code> with
   *          <code>true</code>, and if <code>null</code> it will not be set.
   * @param expandEntityRefs
   *          if <code>Boolean.TRUE</code> the configuration parameter
   *          "entities" of the LSParser will be set with <code>false</code>,
   *          if <code>Boolean.FALSE</code> with <code>true</code>, and if
   *          <code>null</code> it will not be set.
   * @param schemaType
   *          the canonical form of the schema language's URI, for value of the
   *          <code>schema-type</code> configuration parameter of the LSParser.
   * @param schemaLocation
   *          if it is not <code>null</code>, the configuration parameter
   *          "schema-location" of the LSParser is set to the given value.
   * @param resourceResolver
   *          a resource resolver state object, the semantics depend on the
   *          implementation, but it is always a resource resolver or null. Are
   *          resolved for both DocuemntBuilderFactory and the LSParser.
   * @param errorHandler
   *          assigns either an implementation of the
   *          <code>ErrorHandler</code> interface or a
   *          <code>DOMErrorHandler</code> interface, it depends on the
   *          implementation if this argument is ignored or not if it is not of
   *          one of the interfaces above.
   * @return a DOM <code>Document</code> resulting from parsing the given
   *         <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */

  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                String base,
                                Boolean namespaceAware,
                                Boolean ignoringWhitespace,
                                Boolean expandEntityRefs,
                                String schemaType,
                                String schemaLocation,
                                Object resourceResolver,
                                Object errorHandler ) throws ParserConfigurationException,
                                                     SAXException,
                                                     IOException
  {
    return parse( stream,
                  systemId,
                  publicId,
                  base,
                  namespaceAware,
                  ignoringWhitespace,
                  expandEntityRefs,
                  schemaType,
                  schemaLocation,
                  resourceResolver,
                  errorHandler,
                  null );
  }

  /**
   * Parses the given input stream into a DOM document without a resource
   * resolver.
   * 
   * @param stream
   *          an InputStream containing the document to parse.
   * @param systemId
   *          the system identifier
   * @param publicId
   *          the public identifier
   * @param base
   *          the base URI
   * @param namespaceAware
   *          namespace awareness, or <code>null</code> to leave it unset
   * @param ignoringWhitespace
   *          ignoring element content whitespace, or <code>null</code> to
   *          leave it unset
   * @param expandEntityRefs
   *          expanding entity references, or <code>null</code> to leave it
   *          unset
   * @param schemaType
   *          the schema language URI
   * @param schemaLocation
   *          the schema location
   * @return a DOM <code>Document</code> resulting from parsing the given
   *         <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                String base,
                                Boolean namespaceAware,
                                Boolean ignoringWhitespace,
                                Boolean expandEntityRefs,
                                String schemaType,
                                String schemaLocation ) throws ParserConfigurationException,
                                                       SAXException,
                                                       IOException
  {
    return parse( stream,
                  systemId,
                  publicId,
                  base,
                  namespaceAware,
                  ignoringWhitespace,
                  expandEntityRefs,
                  schemaType,
                  schemaLocation,
                  null );
  }

  /**
   * Parses the given input stream into a DOM document, namespace aware, not
   * ignoring element content whitespace and expanding entity references.
   * 
   * @param stream
   *          an InputStream containing the document to parse.
   * @return a DOM <code>Document</code> resulting from parsing the given <code>InputStream</code>.
   * 
   * @throws ParserConfigurationException
   *           if a DocumentBuilder cannot be created which satisfies the configuration requested.
   * @throws SAXException
   *           on parsing errors.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static Document parse( InputStream stream ) throws ParserConfigurationException,
                                                     SAXException,
                                                     IOException
  {
    return parse( stream,
                  Boolean.TRUE,
                  Boolean.FALSE,
                  Boolean.TRUE,
                  null,
                  null );
  }

  /**
   * get a heuristic Namespace uri for the schema location: if the location
   * ends with ".dtd" the Namespace is handled as {@link #NS_DTD}, no location
   * specified gives <code>null</code>, in all other cases
   * {@link #NS_XMLSCHEMA} is assumed.
   * 
   * @param schemaLocation
   *          the schemaLocation to get a Namespace for
   * 
   * @return the Namespace for the language, <code>null</code> if the
   *         schemaLocation is <code>null</code>.
   */
  private static String getSchemaNamespace( String schemaLocation )
  {
    // Only a ".dtd" suffix selects NS_DTD; ".xsd" and every other name select NS_XMLSCHEMA. The
    // check is case-sensitive, so "A.DTD" counts as XML Schema.
    String namespace = null;
    // no Namespace when reading no schema
    if( schemaLocation == null ) {
      namespace = null;
    }
    else if( schemaLocation != null && schemaLocation.endsWith( ".dtd" ) ) {
      namespace = NS_DTD;
    }
    else if( schemaLocation != null && schemaLocation.endsWith( ".xsd" ) ) {
      namespace = NS_XMLSCHEMA;
    }
    else {
      namespace = NS_XMLSCHEMA;
    }
    return namespace;
  }

  /**
   * Just helper for a quick parse operation. The schema language is derived
   * from the schema source.
   * 
   * 
   * @param stream
   *          InputStream to read XML from
   * @param namespaceAware
   *          Document's Nodes should be Namespace aware, i.e. Elements and
   *          Attributes should be created with respective Methods with
   *          Namespace.
   * @param ignoringElementContentWhitespace
   *          Document elements should be build ignoring whitespaces
   * @param expandEntityReferences
   *          Parser should expand Entity Referneces
   * @param schemaSource
   *          XML Schema file to use for validation
   * 
   * @return Document the parsed Document
   * @throws ParserConfigurationException
   *           when Parser cannnot compile requested configuration
   * @throws SAXException
   *           on XML parse error
   * @throws IOException
   *           on IO errors on stream
   */
  public static Document parse( InputStream stream,
                                Boolean namespaceAware,
                                Boolean ignoringElementContentWhitespace,
                                Boolean expandEntityReferences,
                                String schemaSource ) throws ParserConfigurationException,
                                                     SAXException,
                                                     IOException
  {
    return parse( stream,
                  namespaceAware,
                  ignoringElementContentWhitespace,
                  expandEntityReferences,
                  getSchemaNamespace( schemaSource ),
                  schemaSource );
  }

  /**
   * Just helper for a quick parse operation.
   * 
   * 
   * @param stream
   *          InputStream to read XML from
   * @param namespaceAware
   *          Document's Nodes should be Namespace aware, i.e. Elements and
   *          Attributes should be created with respective Methods with
   *          Namespace.
   * @param ignoringElementContentWhitespace
   *          Document elements should be build ignoring whitespaces
   * @param expandEntityReferences
   *          Parser should expand Entity Referneces
   * @param schemaLanguage
   *          The Namespace of the schema language to use for validation
   * @param schemaSource
   *          XML Schema file to use for validation
   * 
   * @return Document the parsed Document
   * @throws ParserConfigurationException
   *           when Parser cannnot compile requested configuration
   * @throws SAXException
   *           on XML parse error
   * @throws IOException
   *           on IO errors on stream
   */
  public static Document parse( InputStream stream,
                                Boolean namespaceAware,
                                Boolean ignoringElementContentWhitespace,
                                Boolean expandEntityReferences,
                                String schemaLanguage,
                                String schemaSource ) throws ParserConfigurationException,
                                                     SAXException,
                                                     IOException
  {
    return parse( stream,
                  null,
                  null,
                  null,
                  namespaceAware,
                  ignoringElementContentWhitespace,
                  expandEntityReferences,
                  schemaLanguage,
                  schemaSource,
                  null );
  }

  /**
   * Just helper for a quick parse operation. Possibilities are:
   * <li>SystemID</li> <li>Base URI</li> <li>Public ID</li>
   * The schema language is derived from the schema source.
   * 
   * 
   * @param stream
   *          InputStream to read XML from
   * @param systemId
   *          A system ID for resolving this Document if your SourceResolver
   *          cannot derive the Document location from the Stream and there is
   *          no Base URI specified
   * @param publicId
   *          A public ID for resolving entities
   * @param baseURI
   *          A system Bas URI if there is anything specified as base
   * @param schemaSource
   *          XML Schema file to use for validation
   * 
   * @return Document the parsed Document
   * @throws ParserConfigurationException
   *           when Parser cannnot compile requested configuration
   * @throws SAXException
   *           on XML parse error
   * @throws IOException
   *           a generic or concrete IOException on IO errors on stream or
   *           resolving
   */
  public static Document parse( InputStream stream,
                                String systemId,
                                String publicId,
                                String baseURI,
                                String schemaSource ) throws ParserConfigurationException,
                                                     SAXException,
                                                     IOException
  {
    // Null flags leave each parser at its own defaults, which differ between the paths:
    // DocumentBuilderFactory is not namespace aware by default, while the LS "namespaces"
    // parameter defaults to true.
    return parse( stream,
                  systemId,
                  publicId,
                  baseURI,
                  null,
                  null,
                  null,
                  getSchemaNamespace( schemaSource ),
                  schemaSource );
  }

  /**
   * create a new empty Document.
   * 
   * @param namespaceAware
   *          Document's Nodes should be Namespace aware, i.e. Elements and
   *          Attributes should be created with respective Methods with
   *          Namespace.
   * @param ignoringElementContentWhitespace
   *          Document elements should be build ignoring whitespaces
   * @param expandEntityReferences
   *          Parser should expand Entity Referneces
   * @return the new Document
   * @throws ParserConfigurationException
   *           when Parser cannnot compile requested configuration
   */
  public static Document newDocument( Boolean namespaceAware,
                                      Boolean ignoringElementContentWhitespace,
                                      Boolean expandEntityReferences ) throws ParserConfigurationException
  {
    DocumentBuilder builder = newDocumentBuilder( namespaceAware,
                                                  ignoringElementContentWhitespace,
                                                  expandEntityReferences,
                                                  null );
    // The flags only configure the factory; the new document is empty and has no document element.
    return builder.newDocument();
  }

  /**
   * Help function to decide if the provided node is created using a DOM with
   * XML version 1.0 or 1.1
   * 
   * @param node
   *          the node to check
   * 
   * @return true if node is XML 1.1, false otherwise
   */
  public static boolean isXML11( Node node )
  {
    Document document = getOwnerDocument( node );
    try {
      // getXmlVersion is looked up by reflection, so a DOM implementation without it yields false
      // rather than a linkage error.
      Method getXmlVersionMethod = document.getClass().getMethod( "getXmlVersion",
                                                                  (Class[]) null );
      // Only the exact string "1.1" counts as XML 1.1.
      return ( getXmlVersionMethod.invoke( document,
                                           (Object[]) null ) ).equals( "1.1" );
    }
    catch( final NoSuchMethodException ex ) {
      return false;
    }
    catch( final Throwable t ) {
      // Other failures, such as access or invocation errors, are printed and treated as XML 1.0.
      t.printStackTrace();
      return false;
    }
  }

  public static void serialize( Document doc,
                                OutputStream out ) throws TransformerException
  {

    // LS serializer when available, otherwise an identity Transformer; no output settings are made
    // in either case, so the exact bytes depend on the implementation chosen at class load.
    if( domImplementationLS != null ) {
      LSOutput lso = domImplementationLS.createLSOutput();
      LSSerializer lss = domImplementationLS.createLSSerializer();
      lso.setByteStream( out );
      lss.write( doc,
                 lso );
    }
    else {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer trans_ = tf.newTransformer();
      trans_.transform( new DOMSource( doc ),
                        new StreamResult( out ) );
    }
  }

  /**
   * Indexed by nodeType - 1: ELEMENT_NODE (1) sits at index 0, XPATH_NAMESPACE_NODE (13) at index
   * 12.
   */
  static public final String[] nodeTypes = new String[] { "ELEMENT_NODE",// 1
                                                   "ATTRIBUTE_NODE",// 2
                                                   "TEXT_NODE",// 3
                                                   "CDATA_SECTION_NODE",// 4
                                                   "ENTITY_REFERENCE_NODE",// 5
                                                   "ENTITY_NODE",// 6
                                                   "PROCESSING_INSTRUCTION_NODE",// 7
                                                   "COMMENT_NODE",// 8
                                                   "DOCUMENT_NODE",// 9
                                                   "DOCUMENT_TYPE_NODE",// 10
                                                   "DOCUMENT_FRAGMENT_NODE",// 11
                                                   "NOTATION_NODE",// 12
                                                   "XPATH_NAMESPACE_NODE"// 13
                                                 };

  public static String nodeToString( Node n )
  {
    // Elements and documents have a null node value and get no " = value" part.
    String value = ( ( n.getNodeValue() == null ) ? "" : " = " + n.getNodeValue() );
    String prefix = ( ( n.getPrefix() == null ) ? "" : n.getPrefix() + ":" );
    String localname = ( ( n.getLocalName() == null ) ? "" : n.getLocalName() );
    String nodeName = prefix + localname;
    // A node type outside 1 to 13 throws ArrayIndexOutOfBoundsException. Nodes created without
    // namespace support have no local name and show an empty name.
    return "[" + nodeTypes[ n.getNodeType() - 1 ] + " " + nodeName + value + "]";
  }
}

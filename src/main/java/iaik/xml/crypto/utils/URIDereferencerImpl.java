/*
 * Resolves signature reference URIs for the DOM mechanism: dereference checks its arguments,
 * parses the string into the package's URI type and sends empty or reference-only URIs to
 * dereferenceInternalURI and all others to dereferenceExternalURI. The internal path returns
 * DOMNodeSetData over a Traverser or SequenceTraverser, choosing between the whole document, an ID
 * lookup and XPointer evaluation. parseXmlnsBindings and extractXPointers split an XPointer
 * fragment, both relying on findClosingBrace to find where each part ends. The external path
 * absolutizes the URI against the context base URI and reads the target through java.net.URL as
 * OctetStreamData. The class has no fields, so one instance can serve any number of calls.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides an implementation of the {@link URIDereferencer} interface. It 
 * supports external URIs and same document URI references (shorthand ID
 * references and 'xpointer'/'xmlns' XPointers).
 * <br><br>  
 * In case of an external ressource, a relative URI is absolutized with the base URI
 * of the context, according to <a href="http://www.ietf.org/rfc/rfc2396.txt">RFC 2396</a>.
 *  
 */
public class URIDereferencerImpl implements URIDereferencer {

  /**
   * Dereferences the specified <code>URIReference</code> and returns a 
   * <code>Data</code> object containing the contents of the
   * referenced data object.
   * This implementation supports the DOM XML mechanism only, hence it is enabled for
   * {@link DOMURIReference}s only.
   * <br>
   * The method throws a {@link URIReferenceException} when:
   * <ol>
   * <li>the URI value is <code>null</code> or not RFC2396 compliant,</li>
   * <li>a shorthand reference names an ID that is not registered,</li>
   * <li>an XPointer expression could not be evaluated,</li>
   * <li>an external URI cannot be absolutized or resolved.</li>
   * </ol>
   *
   * @param uriReference the <code>URIReference</code> 
   * @param context an <code>XMLCryptoContext</code> containing additional 
   *    context that may be needed to dereference the URI
   * @exception URIReferenceException if an exceptional condition occurred
   *    while dereferencing the <code>URIReference</code>
   * @exception NullPointerException if <code>uriReference</code> or 
   *   <code>context</code> is <code>null</code>
   * @exception IllegalArgumentException if <code>uriReference</code> is not a
   *    <code>DOMURIReference</code> or <code>context</code> is not a <code>DOMCryptoContext</code>.
   * @return <code>Data</code> representing the dereferenced content.
   */
  @Override
  public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException{

    // The null checks run before the type check, so a null argument always yields
    // NullPointerException rather than IllegalArgumentException.
    if (uriReference == null)
      throw new NullPointerException("Argument 'uriReference' can not be null.");

    if (context == null)
      throw new NullPointerException("Argument 'context' can not be null.");

    if (!(uriReference instanceof DOMURIReference) || !(context instanceof DOMCryptoContext))
      throw new IllegalArgumentException("This " + URIDereferencer.class.getName() + " implementation supports the DOM XML mechanism only.");

    String stringUri = uriReference.getURI();

    // A missing URI string is reported as the interface's checked exception, not as a
    // NullPointerException.
    if (stringUri == null)
      throw new URIReferenceException("Cannot resolve a URI of value 'null'.");

    URI uri;
    try{
       // Parse failures surface as URIReferenceException with the URIException kept as cause, so
       // callers only handle the interface's checked exception.
       uri = new URI(stringUri);      
    } catch(URIException ex) {
      throw new URIReferenceException("URI '" + uriReference.getURI() + "' is not RFC 2396 compliant.", ex);
    }

    // Only the internal path receives the here node from the DOMURIReference; external URIs are
    // resolved from the context alone.
    if ( uri.isEmpty() || uri.isReference())
      return dereferenceInternalURI(uri, ((DOMURIReference)uriReference).getHere(), context);
    else
      return dereferenceExternalURI(uri, context);
  }


  /**
   * Resolves the given URI reference, containing a fragment, to a {@link Data} object.
   *
   * @param uri The uri containing a fragment.
   * @param here The URIReference's here Node.
   * @param context The crypto context.
   *
   * @exception URIReferenceException if the uri cannot be resolved.
   */
  protected Data dereferenceInternalURI(URI uri, Node here, XMLCryptoContext context)
    throws URIReferenceException {

    // Determine document context.
    Document document;

    // The here node's owner document wins; the context's document is consulted only when no here
    // node is given, and finding neither is fatal because every internal form resolves against a
    // document.
    if (here != null)
      document = DOMUtils.getOwnerDocument(here);
    else
      document = DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext)context);

    if (document == null)
      throw new URIReferenceException("URI '" + uri + "' is reference only, but neither the uriReference nor the context contain a node to get the corresponding document from.");

    // uri is an empty URI (URI=""):
    if (uri.isEmpty()) {
      // select the whole document
      Traverser t = new Traverser(document, false, true);

      // URI="" selects the whole document through a Traverser rooted at the document node.
      return new DOMNodeSetData(t);
    }

    // uri is another reference within the document:
    String fragment = uri.getReferenceUnescaped();

    // fragment is not an XPointer, i.e. a shorthand xpointer:
    if(!isXPointerOrXmlns(fragment)){
      // The fragment is an ID value, resolved with the IDs registered in the context.
      Element element = ((DOMCryptoContext) context).getElementById(fragment);

      if(element == null) {
        // not registered in the context, retry with the document's ID attributes
        element = document.getElementById( fragment );

        // A fragment naming an ID unknown to both the context and the document ends here with
        // URIReferenceException rather than an empty node set.
        if(element == null)
          throw new URIReferenceException("Sub-resource error resolving shorthand xpointer, id '" + fragment + "' is not registered.");
      }

      // select the referenced element and all descendants.
      Traverser t = new Traverser(element, false, true);

      return new DOMNodeSetData(t);
    }

    // fragment is an XPointer, e.g. xmlns() or xpointer()
    // parse xmlns name space bindings of the form: xmlns(prefix=uri).
    Hashtable nameSpaces = parseXmlnsBindings(fragment);

    // Only the xpointer(...) parts are evaluated, in order of appearance; a fragment holding
    // nothing but xmlns(...) parts gives an empty enumeration, so the loop never runs and an empty
    // node set is returned.
    Enumeration nodeSets = extractXPointers(fragment).elements();
    // Starting from the empty iterator makes the loop condition true on the first pass and leaves
    // the result empty when no expression selects anything.
    Iterator resultNodes = Nodes.EMPTY_ITERATOR;

    // Use the result of the first XPointer that selects any nodes.
    while( !resultNodes.hasNext() && nodeSets.hasMoreElements() ) {
      String xpRest = (String)nodeSets.nextElement();

      // A bare xpointer(/) short-circuits to a Traverser over the document, built with a different
      // first flag than the URI="" case, without any XPath evaluation.
      if( "/".equals(xpRest) )
        return new DOMNodeSetData( new Traverser( document, true, true) );

      try{
        // Each expression gets the here node, the parsed prefix map and the context; for
        // xmlns(p=urn:a)xpointer(id("x"))xpointer(//p:e) the second expression runs only if
        // id("x") selects nothing.
        XPathEvaluator xpe = XPathEvaluator.newXPathEvaluator(xpRest, here, nameSpaces, (DOMCryptoContext) context);
        resultNodes = xpe.evaluate(document);
      }catch(XPathException ex){
        // An evaluation failure ends the whole dereference at once; later xpointer parts are not
        // tried.
        throw new URIReferenceException("Cannot evaluate URI reference XPointer '" + xpRest + "'." + ex.getMessage(), ex);
      }
    }

    // Wraps the iterator of the first expression that selected nodes, or the last empty one, so
    // DOMNodeSetData walks the selected nodes in sequence.
    SequenceTraverser traverser = new SequenceTraverser(resultNodes, true, true);
    return new DOMNodeSetData(traverser);
  }


  /**
   * Resolves the given external URI reference to a {@link Data} object.
   * If the given URI is not absolute, the <code>baseUri</code> used in the
   * specified <code>context</code> must be an absolute URI.
   *
   * @param uri The external uri.
   * @param context The crypto context.
   *
   * @exception URIReferenceException if the uri cannot be resolved.
   */
  protected Data dereferenceExternalURI(URI uri, XMLCryptoContext context) 
    throws URIReferenceException {

    // absUri stays the caller's URI when it is already absolute; otherwise it is replaced by the
    // base-resolved form below.
    URI absUri = uri;

    //try to absolutize URI
    if (!absUri.isAbsolute()) {
      // A relative URI needs a base, and a null, unparsable or non-absolute base URI each fail
      // with their own message, checked in that order.
      if (context.getBaseURI() == null)
        throw new URIReferenceException("Failed to absolutize URI '" + absUri.toString()
                                        + "', base URI given in context is null.");

      URI baseUri;
      try{
        baseUri = new URI(context.getBaseURI());
      }catch(URIException ex) {
        throw new URIReferenceException("Failed to absolutize URI '" + absUri.toString()
                                        + "', base URI '" + context.getBaseURI()
                                        + "' given in context is not RFC 2396 compliant.", ex);
      }
      if (!baseUri.isAbsolute())
        throw new URIReferenceException("Failed to absolutize URI '" + absUri.toString()
                                        + "', base URI '" + context.getBaseURI()
                                        + "' given in context is not absolute according to RFC 2396.");
      try{
        // Under RFC 2396 resolution, base file:/a/b/sig.xml with relative c.xml gives
        // file:/a/b/c.xml.
        absUri = URI.absolutizeURI(baseUri, absUri);
      }catch(URIException ex){
        throw new URIReferenceException("Failed to absolutize URI '" + absUri.toString()
                                        + "' with base URI '" + context.getBaseURI()
                                        + "' given in context.",
                                        ex);
      }

    }

    // Declared outside the try so the catch blocks can report it; when the URL constructor itself
    // fails it is still null and the message reads 'URL: null'.
    URL url = null;

    try {
      // generate the URL object
      url = new URL(absUri.toString());

      // read the connection input stream and build Data
      URLConnection con = url.openConnection();
      // The Data carries the absolute URI string and the content type reported by the connection,
      // which may be null; the input stream is not closed here but handed on for the consumer to
      // read.
      return new OctetStreamData(
                                con.getInputStream(), 
                                absUri.toString(),
                                con.getContentType());

    } catch(MalformedURLException ex) {
      throw new URIReferenceException("URI '" + absUri.toString()
                                     + "' cannot be resolved. "
                                     + "URL: " + url, 
                                     ex);
    } catch(IOException ex) {

      // url is non-null here because an IOException can only occur after the URL was built; one
      // more attempt is made, from the unescaped URI string when java.version starts with the
      // tested prefix, otherwise from the first URL's external form.
      try{
        //Some more tries
        // JDK 1.2.2 does not handle escaped uris (% as escape character).
        if (XSecProvider.getSysProperty("java.version").startsWith("1.2.2")){
          url = new URL(absUri.toUnescapedString());

          // read the connection input stream and build Data
          URLConnection con = url.openConnection();
          // The retry still records the escaped absUri string as the Data URI, not the unescaped
          // one used to connect.
          return new OctetStreamData(
                con.getInputStream(),
                absUri.toString(),
                con.getContentType());

        }else{
          url = new URL(url.toExternalForm());

          // read the connection input stream and build Data
          URLConnection con = url.openConnection();
          return new OctetStreamData(
                con.getInputStream(),
                absUri.toString(),
                con.getContentType());
        }
      }catch(MalformedURLException e){
        // Both retry failures are wrapped alike, naming the URL of the retry.
        throw new URIReferenceException("URI '" + absUri.toString()
                                        + "' cannot be resolved. "
                                        + "URL: " + url, 
                                        e);
      }catch(IOException e){
        throw new URIReferenceException("URI '" + absUri.toString()
                                        + "' cannot be resolved. "
                                        + "URL: " + url, 
                                        e);
      }
    }
  }

  /**
   * Finds the index of the closing brace ')' matching an opening brace that directly precedes
   * <code>index</code>. Braces preceded by an odd number of escape characters '^' are ignored.
   */
  private static int findClosingBrace(String xp, int index) throws URIReferenceException {
    // bCount starts at 1 for the opening brace just before index, and the scan stops as soon as it
    // drops to 0.
    int offset = 0;
    int bCount = 1;

    char[] chArr = xp.substring(index).toCharArray();

    for(; offset < chArr.length && bCount > 0; offset++){
      switch(chArr[offset]){
        case '(' : {
          // Take escape characters into account: '^'
          int i=0;
          while ( '^' == xp.charAt( index + offset - i - 1 ) ) i++;
          // The backward scan counts consecutive '^' before the brace and always stops at the
          // opening brace at index-1; one caret as in '^(' hides the brace, two as in '^^(' escape
          // each other so the brace counts.
          if (i % 2 == 0) //i.e. even number of escapes prepending this unquoted brace
            bCount++;
          break;
        }

        case ')' : {
          // Take escape characters into account: '^'
          int i1=0;
          while ( '^' == xp.charAt( index + offset - i1 - 1 ) ) i1++;
          if (i1 % 2 == 0) //i.e. even number of escapes prepending this unquoted brace
            bCount--;
          break;
        }

        default  : break;
      }
    }

    // offset was incremented once past the matching ')', hence the -1; for xp xpointer(id("a"))
    // and index 9 the brace is found at offset 7, the loop ends with offset 8, and 8+9-1 returns
    // 16, the last character.
    if(bCount == 0)
      return offset + index - 1;
    else
      throw new URIReferenceException("Cannot find closing brace in URI reference XPointer '" + xp + "'.");
  }

  /**
   * Extracts the expressions of the "xpointer" parts from the XPointer URI Reference of a signature.
   * The xmlns bindings are returned by the <code>parseXmlnsBindings(xpUri)</code> method.
   * There can be a mixture of "xmlns" and "xpointer" XPointer parts used.
   *
   * @param xpUri an XPointer URI Reference, as specified in RFC3275, section 4.3.3.2. and <a href="http://www.w3.org/TR/xptr">http://www.w3.org/TR/xptr</a>.
   *
   * @exception URIReferenceException a closing brace is missing.
   */
  private static Vector extractXPointers(String xpUri) throws URIReferenceException {

    Vector xpRestSet = new Vector();
    int  i = 0;
    int p0 = 0;
    int p1 = 0;

    // Each search resumes after the previous closing brace, so parts are collected in order and
    // nested braces stay inside one expression; xmlns(a=urn:x)xpointer(/) yields the single entry
    // '/'.
    while( ( i = xpUri.indexOf("xpointer(", p0) ) >= 0 ){
      p1 = i + "xpointer(".length();
      p0 = findClosingBrace(xpUri, p1) + 1;

      // Only the text between the braces is kept, without the keyword and the closing brace.
      xpRestSet.add( xpUri.substring(p1, p0-1) );
    }

    return xpRestSet;
  }

  /**
   * Parses xmlns bindings from an XPointer URI reference.
   * A name space declaration is expressed with:<br>
   * <pre>xmlns(prefix=uri)</pre><br>
   * The 'prefix' and 'uri' tokens are substituted with their corresponding values, e.g.:<br>
   * <pre>xmlns(xades=http://uri.etsi.org/01903/v1.3.2#)</pre>
   *
   * @param xpUri an XPointer URI Reference, as specified in RFC3275, section 4.3.3.2. and <a href="http://www.w3.org/TR/xptr">http://www.w3.org/TR/xptr</a>.
   *
   * @exception URIReferenceException a name space definition without equals sign or a missing closing brace has been found.
   *
   */
  private static Hashtable parseXmlnsBindings(String xpUri) throws URIReferenceException {
    Hashtable nsMap = new Hashtable(4);

    int i = 0;
    int p0 = 0;
    int p1 = 0;

    // Scans xmlns(...) parts in the same way as extractXPointers, skipping past each closing brace
    // found by findClosingBrace.
    while( ( i = xpUri.indexOf("xmlns(", p0) ) >= 0 ){
      p1 = i + "xmlns(".length();
      p0 = findClosingBrace(xpUri, p1) + 1;

      String xmlns = xpUri.substring(p1,p0-1);

      // Mandatory name space assignment, e.g.: xmlns(xades=http://uri.etsi.org/01903/v1.3.2#)
      int equalsSignOffsetIdx = xmlns.indexOf('=');
      if(-1 == equalsSignOffsetIdx) {
        throw new URIReferenceException("Cannot find equals sign '=' in xmlns XPointer part '" + xmlns + "'.");
      }else{
        // The split is at the first '=', so xmlns(p=urn:a=b) maps prefix p to urn:a=b.
        String prefix = xmlns.substring(0, equalsSignOffsetIdx);
        String uri = xmlns.substring( equalsSignOffsetIdx + 1, xmlns.length() );
        // A repeated prefix replaces the earlier binding, so the last xmlns part for a prefix
        // wins.
        nsMap.put(prefix, uri);
      }
    } // while xmlns declaration

    return nsMap;
  }


  /**
   * Checks whether the fragment of the given URI is an 'xpointer' or 'xmlns' XPointer.
   *
   * @exception URIReferenceException the URI is not RFC 2396 compliant.
   */
  public static boolean isSameDocumentFullXPointer(String stringUri) throws URIReferenceException {

    URI uri;
    try{
       // Uses the same parsing and prefix test as dereference, so a caller can tell beforehand
       // whether a URI takes the XPointer branch rather than the ID lookup.
       uri = new URI(stringUri);
    } catch(URIException ex) {
      throw new URIReferenceException("URI '" + stringUri + "' is not RFC 2396 compliant.", ex);
    }

    String fragment = uri.getReferenceUnescaped();

    return isXPointerOrXmlns(fragment);
  }

  /**
   * The test looks only at the start of the fragment and is case-sensitive:
   * xmlns(a=urn:x)xpointer(/) qualifies, while id(x) or XPOINTER(/) are treated as shorthand IDs.
   */
  private static boolean isXPointerOrXmlns(String xpUri){
    // Return true if fragment is an XPointer, e.g. xmlns() or xpointer()
    return xpUri.startsWith("xpointer(") || xpUri.startsWith("xmlns(");
  }
}

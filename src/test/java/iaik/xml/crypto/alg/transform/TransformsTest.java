/*
 * Signs small documents with one fixed HMAC-SHA256 key through the DOM XMLSignatureFactory,
 * serializes them, then parses and validates them again to read back what each reference digested.
 * The helpers t and ref build transforms and SHA-256 references, and sign puts the Signature under
 * the document element. init is shared by signing and validation: it sets the temporary directory
 * as base URI, applies any context properties and registers every Id attribute as an ID. validate
 * returns null when the check fails, so the tests detect tampering by editing the signed text and
 * expecting null. setUp must run before any factory call.
 */
package iaik.xml.crypto.alg.transform;

import static iaik.xml.crypto.RoundTripTest.parse;
import static iaik.xml.crypto.RoundTripTest.serialize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.filter.impl.dsig.XPathApiXPathEvaluator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Transforms, canonicalization and URI dereferencing: each from a signature validated after a fresh
 * parse, comparing the octets each reference digests with what the W3C specifications give.
 */
public class TransformsTest {

  static XMLSignatureFactory fac;

  /**
   * Signing and validation both use this key, the latter through a singleton KeySelector, so an
   * untouched document always verifies.
   */
  static SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "HmacSHA256");

  /** The base URI of every context. */
  @TempDir
  static File dir;

  @BeforeAll
  static void setUp() {
    // The provider is registered before fac is requested, so the lookup on the next line can find
    // it.
    XSecProvider.addAsProvider(false);
    fac = XMLSignatureFactory.getInstance("DOM");
  }

  static Transform t(String uri, TransformParameterSpec spec) throws Exception {
    return fac.newTransform(uri, spec);
  }

  static Reference ref(String uri, Transform... transforms) throws Exception {
    return fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA256, null), Arrays.asList(transforms), null, null);
  }

  /** Signs into the document element of xml under the canonicalization method of c14n and returns the document. */
  static String sign(String xml, Transform c14n, Map props, Reference... refs) throws Exception {
    return sign(parse(xml), c14n, props, refs);
  }

  static String sign(Document doc, Transform c14n, Map props, Reference... refs) throws Exception {
    // Giving the document element as parent places the Signature inside the signed document, which
    // is why whole-document references need the enveloped transform or an XPath equivalent.
    DOMSignContext ctx = new DOMSignContext(key, doc.getDocumentElement());
    init(ctx, doc, props);
    // The cast requires c14n to carry a C14NMethodParameterSpec or null; an ExcC14NParameterSpec
    // qualifies.
    fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(c14n.getAlgorithm(),
        (C14NMethodParameterSpec) c14n.getParameterSpec()),
        fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", null), Arrays.asList(refs)), null)
        .sign(ctx);
    return serialize(doc);
  }

  static String sign(String xml, Map props, Reference... refs) throws Exception {
    return sign(xml, t(CanonicalizationMethod.INCLUSIVE, null), props, refs);
  }

  static void init(javax.xml.crypto.dom.DOMCryptoContext ctx, Document doc, Map props) {
    // Relative reference URIs such as "b64.txt" and "data.xml" resolve against this directory,
    // where the tests write those files.
    ctx.setBaseURI(dir.toURI().toString());
    if (props != null)
      for (Object k : props.keySet())
        ctx.setProperty((String) k, props.get(k));
    // Parsed documents have no DTD, so each Id attribute is declared here for "#e1" and id('e1')
    // to resolve. Validation reparses the document, so it must repeat this.
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (((Element) all.item(i)).hasAttribute("Id"))
        ctx.setIdAttributeNS((Element) all.item(i), null, "Id");
  }

  /**
   * Parses xml afresh and validates its signature. Returns null if it does not validate, else the
   * canonical SignedInfo followed by the octets each reference digested.
   */
  static List<String> validate(String xml, Map props) throws Exception {
    Document doc = parse(xml);
    Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(key), sig);
    init(ctx, doc, props);
    // Caching is turned on so the canonical SignedInfo and the digest inputs are still readable
    // after validate.
    ctx.setProperty(DOMCryptoContext.CACHE_REFERENCE, Boolean.TRUE);
    XMLSignature signature = fac.unmarshalXMLSignature(ctx);
    // Null is the caller's signal for a failed check; the octets are only gathered after success.
    if (!signature.validate(ctx))
      return null;
    List<String> octets = new ArrayList<String>();
    // Index 0 holds the canonical SignedInfo, and index i+1 holds the digest input of reference i,
    // in the order the references were signed.
    octets.add(new String(signature.getSignedInfo().getCanonicalizedData().readAllBytes(), StandardCharsets.UTF_8));
    for (Object r : signature.getSignedInfo().getReferences())
      octets.add(new String(((Reference) r).getDigestInputStream().readAllBytes(), StandardCharsets.UTF_8));
    return octets;
  }

  @Test
  void envelopedAndCanonicalizationAsTransformAndAsMethod() throws Exception {
    String u = " xmlns:u=\"urn:u\"", v = " xmlns:v=\"urn:v\"", id = " xml:id=\"r1\"", lang = " xml:lang=\"en\"";
    String exc = CanonicalizationMethod.EXCLUSIVE, c14n11 = "http://www.w3.org/2006/12/xml-c14n11";
    // Algorithm, prefix list; then the namespaces and xml: attributes c14n gives: on SignedInfo, on
    // the document element, and on u:e when its subtree is canonicalized alone.
    String[][] rows = { { CanonicalizationMethod.INCLUSIVE, null, u + v + id + lang, u + v, u + v + " Id=\"e1\" a=\"1\"" + id + lang },
        { CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null, u + v + id + lang, u + v, u + v + " Id=\"e1\" a=\"1\"" + id + lang },
        { c14n11, null, u + v + lang, u + v, u + v + " Id=\"e1\" a=\"1\"" + lang },
        { c14n11 + "#WithComments", null, u + v + lang, u + v, u + v + " Id=\"e1\" a=\"1\"" + lang },
        { exc, null, "", "", u + " Id=\"e1\" a=\"1\"" },
        { CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, null, "", "", u + " Id=\"e1\" a=\"1\"" },
        { exc, "v", v, v, u + v + " Id=\"e1\" a=\"1\"" },
        // an empty prefix list is written as an InclusiveNamespaces element without PrefixList
        { exc, "", "", "", u + " Id=\"e1\" a=\"1\"" } };
    // Each row's algorithm serves as the SignedInfo canonicalization method, as the last transform
    // of the whole-document reference and as the only transform of the e1 reference.
    for (String[] row : rows) {
      // A null row[1] gives no spec, an empty one gives an empty prefix list, and any other value
      // gives a one-prefix list.
      TransformParameterSpec spec = row[1] == null ? null
          : new ExcC14NParameterSpec(row[1].isEmpty() ? Collections.emptyList() : Collections.singletonList(row[1]));
      String signed = sign("<r" + u + v + id + lang + "><!--c--><u:e Id=\"e1\" a=\"1\">Widget</u:e></r>",
          t(row[0], spec), null, ref("#xpointer(/)", t(Transform.ENVELOPED, null), t(row[0], spec)),
          ref("#xpointer(id('e1'))", t(row[0], spec)));
      List<String> octets = validate(signed, null);
      // SignedInfo sits under r, so inclusive c14n copies r's namespaces and xml: attributes onto
      // it. Exclusive c14n copies only listed prefixes, so the "v" row adds just xmlns:v.
      assertTrue(octets.get(0).startsWith("<SignedInfo xmlns=\"" + XMLSignature.XMLNS + "\"" + row[2] + ">"), octets.get(0));
      // Enveloped removes the Signature, and the comment survives only for a WithComments
      // algorithm. Exclusive c14n writes xmlns:u on u:e, where it is used; inclusive leaves it on
      // r.
      assertEquals("<r" + row[3] + id + lang + ">" + (row[0].endsWith("WithComments") ? "<!--c-->" : "")
          + "<u:e" + (row[0].startsWith(exc) ? u : "") + " Id=\"e1\" a=\"1\">Widget</u:e></r>", octets.get(1));
      // When canonicalized alone, u:e inherits ancestor namespaces and xml: attributes under
      // inclusive c14n. C14N 1.1 drops the inherited xml:id, and exclusive c14n keeps only u plus
      // any listed prefix.
      assertEquals("<u:e" + row[4] + ">Widget</u:e>", octets.get(2));
      assertNull(validate(signed.replace("Widget", "Gadget"), null));
    }
    // C14N 1.1 joins the element's xml:base, once, to those of the omitted ancestors, keeping their escapes
    String signed = sign("<r xml:base=\"http://example.org/a%20b/\"><m xml:base=\"c/\"><e Id=\"e1\" xml:base=\"d/\">"
        + "Widget</e></m></r>", null, ref("#e1", t(c14n11, null)));
    assertEquals("<e Id=\"e1\" xml:base=\"http://example.org/a%20b/c/d/\">Widget</e>", validate(signed, null).get(1));
  }

  @Test
  void xpathWithHereThroughXalanAndThroughJavaxXmlXpath() throws Exception {
    // Drops n and, with here(), the enclosing signature (the XPath equivalent of enveloped).
    XPathFilterParameterSpec spec = new XPathFilterParameterSpec("not(ancestor-or-self::n) and "
        + "count(ancestor-or-self::dsig:Signature | here()/ancestor::dsig:Signature[1]) > "
        + "count(ancestor-or-self::dsig:Signature)", Collections.singletonMap("dsig", XMLSignature.XMLNS));
    // Without the property the evaluator is XPathEvaluatorOld, since Xalan is on the class path.
    for (Map props : new Map[] { null, Collections.singletonMap(DOMCryptoContext.XPATH_EVALUATOR, XPathApiXPathEvaluator.class) }) {
      // The empty URI selects the whole document without comments. The filter then keeps r and e
      // but drops n and the Signature.
      String signed = sign("<r><e>Widget</e><n>noise</n></r>", props, ref("", t(Transform.XPATH, spec)));
      assertEquals("<r><e>Widget</e></r>", validate(signed, props).get(1));
      // n lies outside the filtered output, so changing its text keeps the signature valid.
      assertNotNull(validate(signed.replace("noise", "other"), props));
      assertNull(validate(signed.replace("Widget", "Gadget"), props));
    }
  }

  @Test
  void xpathFilter2IntersectSubtractUnion() throws Exception {
    // Intersect //a keeps a's subtree, subtract //y removes y together with z, and union //b | //z
    // adds back the subtrees of b and z. The result therefore holds a with x and z, plus b; r, c
    // and y's text fall out.
    XPathFilter2ParameterSpec spec = new XPathFilter2ParameterSpec(Arrays.asList(
        new XPathType("//a", XPathType.Filter.INTERSECT), new XPathType("//y", XPathType.Filter.SUBTRACT),
        new XPathType("//b | //z", XPathType.Filter.UNION)));
    String signed = sign("<r><a><x>1</x><y>2<z>5</z></y></a><b>3</b><c>4</c></r>", null,
        ref("", t(Transform.XPATH2, spec)));
    List<String> octets = validate(signed, null);
    assertEquals("<a><x>1</x><z>5</z></a><b>3</b>", octets.get(1));
    // The "2" under y and the "4" under c are both outside the output, so editing them changes
    // nothing signed.
    assertNotNull(validate(signed.replace(">2<", ">6<").replace(">4<", ">6<"), null));
    // The "3" lies inside b, which is in the output, so editing it breaks the signature.
    assertNull(validate(signed.replace(">3<", ">6<"), null));

    // the same filters as XPath elements of the signed document
    String xpath = "<XPath xmlns=\"" + Transform.XPATH2 + "\" Filter=";
    Document doc = parse("<r><a><x>1</x><y>2<z>5</z></y></a><b>3</b><c>4</c><f>" + xpath + "\"intersect\">//a</XPath>"
        + xpath + "\"subtract\">//y</XPath>" + xpath + "\"union\">//b | //z</XPath></f></r>");
    // The parameters come from a DOMStructure around the first XPath element of f, not from a
    // parameter spec; the expected output matches the spec-built case. f lies outside the
    // selection.
    Transform byNodes = fac.newTransform(Transform.XPATH2, new DOMStructure(doc.getDocumentElement().getLastChild().getFirstChild()));
    // The Document overload is used because the transform's node belongs to this same doc.
    signed = sign(doc, t(CanonicalizationMethod.INCLUSIVE, null), null, ref("", byNodes));
    assertEquals("<a><x>1</x><z>5</z></a><b>3</b>", validate(signed, null).get(1));
  }

  @Test
  void xsltAsRegisteredAndWithJdksXalanRefusingExtensions() throws Exception {
    xslt(XSLTTransformService.class);
    // System properties are copied so that the finally block can restore them after the JDK
    // switch.
    Properties saved = (Properties) System.getProperties().clone();
    try {
      XSecProvider.setJDKsXercesXalan();
      // The provider is registered again after the switch; xslt then asserts that XSLT resolves to
      // XSLTTransformServiceJDK.
      XSecProvider.addAsProvider(false);
      xslt(XSLTTransformServiceJDK.class);
    } finally {
      System.setProperties(saved);
      // jdkXercesXalan is reset to null through reflection.
      Field f = XSecProvider.class.getDeclaredField("jdkXercesXalan");
      f.setAccessible(true);
      f.set(null, null);
      // The XSLT mapping must be put back before the provider is re-registered, so later tests get
      // XSLTTransformService again.
      f = XSecProvider.class.getDeclaredField("providerClassNames");
      f.setAccessible(true);
      ((Map) f.get(null)).put("TransformService." + Transform.XSLT, XSLTTransformService.class.getName());
      XSecProvider.addAsProvider(false);
    }
  }

  static void xslt(Class service) throws Exception {
    assertEquals(service, TransformService.getInstance(Transform.XSLT, "DOM", XSecProvider.getInstance()).getClass());
    String doc = "<r><e>Widget</e></r>";
    // Enveloped runs first, then the text-output stylesheet emits the string value of e, so the
    // digest input is just the element's text.
    String signed = sign(doc, null, ref("", t(Transform.ENVELOPED, null), xslt("<xsl:value-of select=\"//e\"/>")));
    assertEquals("Widget", validate(signed, null).get(1));
    assertNull(validate(signed.replace("Widget", "Gadget"), null));
    // The template calls a Xalan Java extension function, which each service under test must
    // refuse while signing.
    Reference ext = ref("", xslt("<xsl:value-of xmlns:java=\"http://xml.apache.org/xalan/java\" "
        + "select=\"java:java.lang.System.getProperty('user.home')\"/>"));
    XMLSignatureException e = assertThrows(XMLSignatureException.class, () -> sign(doc, null, ext));
    // "xtension" matches the cause message whether it says "Extension" or "extension".
    assertTrue(String.valueOf(e.getCause()).contains("xtension function"), String.valueOf(e.getCause()));
  }

  static Transform xslt(String template) throws Exception {
    // The given template is wrapped in a stylesheet with text output that matches the root node.
    return t(Transform.XSLT, new XSLTTransformParameterSpec(new DOMStructure(parse(
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
            + "<xsl:template match=\"/\">" + template + "</xsl:template></xsl:stylesheet>").getDocumentElement())));
  }

  @Test
  void base64OnElementTextAndOnOctets() throws Exception {
    // The file lands in the base-URI directory, so the relative reference "b64.txt" reads it.
    Files.write(new File(dir, "b64.txt").toPath(), "R2FkZ2V0".getBytes());
    // The newline inside the element text does not change the decoded result, as the assertion
    // below shows.
    String signed = sign("<r><b Id=\"b1\">V2lk\nZ2V0</b></r>", null, ref("#b1", t(Transform.BASE64, null)),
        ref("b64.txt", t(Transform.BASE64, null)));
    // Index 0 holds SignedInfo, so the two reference outputs are at indices 1 and 2.
    assertEquals(Arrays.asList("Widget", "Gadget"), validate(signed, null).subList(1, 3));
    assertNull(validate(signed.replace("Z2V0", "Z2V1"), null));
  }

  @Test
  void dereferencesSameDocumentAndExternalUris() throws Exception {
    Files.write(new File(dir, "data.xml").toPath(), "<ext>data</ext>".getBytes());
    // Six references: an empty URI, which drops comments; a bare ID; xpointer(/), which keeps
    // comments; id(); an xmlns() scheme binding w to urn:u; and an external file digested without
    // transforms.
    String signed = sign("<r xmlns:u=\"urn:u\"><!--c--><u:e Id=\"e1\">Widget</u:e></r>", null,
        ref("", t(Transform.ENVELOPED, null), t(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null)), ref("#e1"),
        ref("#xpointer(/)", t(Transform.ENVELOPED, null), t(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null)),
        ref("#xpointer(id('e1'))"),
        ref("#xmlns(w=urn:u)xpointer(//w:e)"), ref("data.xml"));
    // Node sets without transforms are canonicalized with inclusive c14n, so every subtree form
    // renders xmlns:u on u:e.
    String e = "<u:e xmlns:u=\"urn:u\" Id=\"e1\">Widget</u:e>";
    // Only the xpointer(/) entry keeps the comment.
    assertEquals(Arrays.asList("<r xmlns:u=\"urn:u\"><u:e Id=\"e1\">Widget</u:e></r>", e,
        "<r xmlns:u=\"urn:u\"><!--c--><u:e Id=\"e1\">Widget</u:e></r>", e, e, "<ext>data</ext>"),
        validate(signed, null).subList(1, 7));
    assertNull(validate(signed.replace("Widget", "Gadget"), null));
  }

  @Test
  void moreTransformsThanMaxNumOfTransformsAreRefused() throws Exception {
    Map limit = Collections.singletonMap(DOMCryptoContext.MAX_NUM_OF_TRANSFORMS, Integer.valueOf(1));
    // With a limit of one transform, a reference with two transforms fails at signing.
    assertThrows(MarshalException.class, () -> sign("<r/>", limit,
        ref("", t(Transform.ENVELOPED, null), t(CanonicalizationMethod.INCLUSIVE, null))));
    String signed = sign("<r/>", null, ref("", t(Transform.ENVELOPED, null), t(CanonicalizationMethod.INCLUSIVE, null)));
    assertNotNull(validate(signed, null));
    // The same signature verifies without the limit but is refused when unmarshalled under it.
    assertThrows(MarshalException.class, () -> validate(signed, limit));
  }
}

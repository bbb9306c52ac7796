/*
 * Checks how the provider behaves inside the JCA: where registration puts it, how delegation
 * settings send the JCA signature lookup to a chosen provider, what its system properties change,
 * when the four processing hooks run, what the debug output holds, and an enveloping signature.
 * setUp registers the provider once and makes the shared RSA pair. save snapshots the provider
 * list and swaps in a fresh context class loader before each test, and restore rebuilds the list
 * and clears every property, hook and setting afterwards. spied runs one sign-and-validate pass
 * through sign and RoundTripTest.validate and returns the lookups SPY saw, which the delegation
 * tests compare.
 */
package iaik.xml.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider.Purpose.SignaturePurpose;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.XMLSignatureProcessingHook;
import iaik.xml.crypto.utils.KeySelectorImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.enc.XMLEncryptionFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provider registration, delegation, the processing hooks, debug output and an enveloping signature with
 * a Manifest and SignatureProperties. Each test restores the provider list, the delegation settings,
 * the system properties and the hooks it changes.
 */
public class ProviderTest {

  /**
   * The signature method used by signedInfo; the delegation tests expect it to be looked up under
   * JCA_SIG, once for signing and once for validating.
   */
  static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  static final String JCA_SIG = "Signature.SHA256withRSA";
  /**
   * Prefix of the provider's system properties; restore hands null to the three names below it
   * that the tests set.
   */
  static final String PROP = "iaik.xml.crypto.XSecProvider.";

  /**
   * Made once in setUp and shared by every test, so tests never generate their own 2048-bit RSA
   * keys.
   */
  static KeyPair rsa;

  /** Lookups asked of SPY. */
  static final List asked = new ArrayList();

  /** Hands each lookup to SunRsaSign and records those it serves. */
  static final Provider SPY = new Provider("Spy", "1", "records lookups") {
    // SPY has no services of its own: it returns SunRsaSign's Service, so the algorithm runs as
    // SunRsaSign's, but the lookup is seen here. Only lookups that SunRsaSign can answer are
    // recorded. asked is static, so save clears it before each test and spied clears it before
    // each pass.
    public Service getService(String type, String algorithm) {
      Service s = Security.getProvider("SunRsaSign").getService(type, algorithm);
      if (s != null) {
        asked.add(type + "." + algorithm);
      }
      return s;
    }
  };

  /**
   * Provider order saved by save and rebuilt by restore.
   */
  Provider[] providers;
  /**
   * The context class loader that was in place before save replaced it; restore puts it back.
   */
  ClassLoader loader;

  @BeforeAll
  static void setUp() throws Exception {
    XSecProvider.addAsProvider(false);
    rsa = RoundTripTest.keyPair("RSA", 2048);
  }

  /** Delegation settings are kept per context class loader: each test gets a fresh one. */
  @BeforeEach
  void save() {
    // Taken before the test adds, removes or moves providers; restore re-adds these in this order.
    providers = Security.getProviders();
    loader = Thread.currentThread().getContextClassLoader();
    // A child loader with no URLs hands every class lookup to the previous loader, so only its
    // identity changes; delegation settings made under an earlier test's loader are not seen here.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], loader));
    asked.clear();
  }

  @AfterEach
  void restore() {
    // Every provider is removed first because addProvider refuses a name that is already
    // installed; re-adding the saved ones in order then gives each its old position.
    for (Provider p : Security.getProviders()) {
      Security.removeProvider(p.getName());
    }
    for (Provider p : providers) {
      Security.addProvider(p);
    }
    Thread.currentThread().setContextClassLoader(loader);
    // These three are the provider properties the tests change; without this a later test would
    // still see late instantiation or preferIAIKoverJCA as set here.
    for (String name : new String[] {"preferIAIKoverJCA", "lateAlgorithmInstantiation", "lateAlgorithmProxyInstantiation"}) {
      XSecProvider.setSysProperty(PROP + name, null);
    }
    XSecProvider.setSysProperty(DOMCryptoContext.SYSTEM_PROPERTY_DEBUG_OS, null);
    // The hooks are static on XSecProvider, so a hook left set would also run in later tests'
    // signing and validation.
    XSecProvider.setPreSignHook(null);
    XSecProvider.setPostSignHook(null);
    XSecProvider.setPreVerifyHook(null);
    XSecProvider.setPostVerifyHook(null);
    ((XSecProvider) Security.getProvider(XSecProvider.NAME)).undoARCFourBugFix(false);
  }

  /** Signs RoundTripTest.XML enveloped under RSA-SHA256 through fac. */
  static String sign(XMLSignatureFactory fac) throws Exception {
    // Shared with the delegation, hook and debug tests. The reference URI "" with the ENVELOPED
    // transform digests the whole document minus the Signature element that signing inserts.
    Document doc = RoundTripTest.parse(RoundTripTest.XML);
    Reference ref = fac.newReference("", sha256(fac),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
    KeyInfoFactory kif = fac.getKeyInfoFactory();
    // The KeyValue carries the public key so that validation through KeySelectorImpl needs no key
    // passed in. The document element is the parent in the sign context, so Signature becomes the
    // last child of Order.
    fac.newXMLSignature(signedInfo(fac, Collections.singletonList(ref)),
        kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))))
        .sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    // Returned as text so that callers validate a fresh parse, not the DOM that signing built.
    return RoundTripTest.serialize(doc);
  }

  /**
   * Used by both sign and the enveloping test, with no parameters for exclusive canonicalization
   * or for RSA-SHA256.
   */
  static SignedInfo signedInfo(XMLSignatureFactory fac, List refs) throws Exception {
    return fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
        (C14NMethodParameterSpec) null), fac.newSignatureMethod(RSA_SHA256, null), refs);
  }

  /** A validate context for the signature in the document. */
  static DOMValidateContext context(String xml) throws Exception {
    Document doc = RoundTripTest.parse(xml);
    // Takes the first Signature element in the XMLDSig namespace. The enveloping test replaces the
    // KeySelectorImpl because its signature has no KeyInfo.
    return new DOMValidateContext(new KeySelectorImpl(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
  }

  /** Runs the job with System.out caught; echoes and returns what it printed. */
  static String stdout(Executable job) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Auto-flush so that everything printed reaches the buffer before the stream is swapped back.
    System.setOut(new PrintStream(printed, true));
    try {
      job.execute();
    } finally {
      // Restored in finally, so a job that throws does not leave System.out captured for later
      // tests.
      System.setOut(out);
    }
    // Echoed after restoring, so the captured text still shows in the test log.
    System.out.print(printed);
    return printed.toString();
  }

  static int position(String name) {
    // One-based, like Security's own positions; a provider that is not installed gives indexOf -1
    // and so 0.
    return Arrays.asList(Security.getProviders()).indexOf(Security.getProvider(name)) + 1;
  }

  @Test
  void registrationPlacesProviderBeforeXMLDSigOrLastAndServesTheFactories() throws Throwable {
    // verbose: the provider takes XMLDSig's place, each position is printed
    Security.removeProvider(XSecProvider.NAME);
    // With true, addAsProvider prints the positions it assigns; stdout captures them for the
    // checks below.
    String printed = stdout(() -> XSecProvider.addAsProvider(true));
    // The provider sits directly ahead of XMLDSig, which has moved down one place.
    assertEquals(position("XMLDSig") - 1, position(XSecProvider.NAME));
    assertTrue(printed.contains("Provider XSECT registered at position " + position(XSecProvider.NAME)));
    // The trailing newline keeps a position such as 1 from matching the start of 12.
    assertTrue(printed.contains("Provider XMLDSig moved to position " + position("XMLDSig") + "\n"));
    // Being ahead of XMLDSig, it answers the unqualified DOM factory lookup.
    assertSame(Security.getProvider(XSecProvider.NAME), XMLSignatureFactory.getInstance("DOM").getProvider());

    // Security.addProvider alone, without IAIK
    Security.removeProvider(XSecProvider.NAME);
    Security.removeProvider("IAIK");
    // Plain addProvider appends at the end, behind XMLDSig. IAIK was removed first, so the round
    // trip below runs without it.
    Security.addProvider(new XSecProvider());
    Provider xsect = Security.getProvider(XSecProvider.NAME);
    // XMLDSig comes first for the two JSR 105 factories
    assertSame(Security.getProvider("XMLDSig"), XMLSignatureFactory.getInstance("DOM").getProvider());
    assertSame(Security.getProvider("XMLDSig"), KeyInfoFactory.getInstance("DOM").getProvider());
    // XMLDSig offers no XMLEncryptionFactory, so the unqualified lookup still reaches this
    // provider.
    assertSame(xsect, XMLEncryptionFactory.getInstance("DOM").getProvider());
    assertSame(xsect, KeyInfoFactory.getInstance("DOM", XSecProvider.NAME).getProvider());
    assertSame(xsect, XMLEncryptionFactory.getInstance("DOM", XSecProvider.NAME).getProvider());
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", XSecProvider.NAME);
    assertSame(xsect, fac.getProvider());
    // A full sign and validate through the factory asked for by name, with IAIK absent.
    assertTrue(RoundTripTest.validate(fac, RoundTripTest.parse(sign(fac))));

    // without XMLDSig: appended last
    Security.removeProvider(XSecProvider.NAME);
    Security.removeProvider("XMLDSig");
    // With XMLDSig absent there is nothing to go ahead of, so addAsProvider appends; its position
    // equals the number of providers.
    XSecProvider.addAsProvider(false);
    assertEquals(Security.getProviders().length, position(XSecProvider.NAME));
  }

  /** Signs and validates once through the provider; returns the lookups SPY saw. */
  static List spied() throws Exception {
    asked.clear();
    // Unqualified: save restored the list that setUp's addAsProvider put ahead of XMLDSig, so this
    // is the provider's factory.
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    assertTrue(RoundTripTest.validate(fac, RoundTripTest.parse(sign(fac))));
    // A copy, because the next spied call clears asked.
    return new ArrayList(asked);
  }

  @Test
  void delegationByNameAndByPurposeAndItsRemoval() throws Exception {
    // Appended last, SPY is reached by a default lookup only if no earlier provider serves the
    // algorithm; the empty lists below show it is not.
    Security.addProvider(SPY);
    // One lookup for signing and one for validating.
    List both = Arrays.asList(JCA_SIG, JCA_SIG);
    // the first setting for a loader: FirstProviderFound leaves the defaults in place
    XSecProvider.setDelegationProvider(JCA_SIG, XSecProvider.FirstProviderFound);
    assertNull(XSecProvider.getDelegationProvider(JCA_SIG));
    assertEquals(Collections.emptyList(), spied());

    // Naming Spy routes both lookups to it, and getDelegationProvider reports the name.
    XSecProvider.setDelegationProvider(JCA_SIG, "Spy");
    assertEquals("Spy", XSecProvider.getDelegationProvider(JCA_SIG));
    assertEquals(both, spied());

    // VERIFY taken out of the name's any-purpose setting: signing alone asks Spy once the proxies
    // look up late, with the purpose known
    XSecProvider.setDelegationProvider(JCA_SIG, (Provider) null, SignaturePurpose.VERIFY);
    assertEquals(both, spied());
    XSecProvider.setSysProperty(PROP + "lateAlgorithmProxyInstantiation", "true");
    assertEquals(Arrays.asList(JCA_SIG), spied());
    // The name's own setting still stands; only the VERIFY purpose was taken out of it.
    assertEquals("Spy", XSecProvider.getDelegationProvider(JCA_SIG));

    // a Provider for any purpose (null) over a name, then for VERIFY only
    XSecProvider.setDelegationProvider(JCA_SIG, "Spy");
    // A Provider object for any purpose covers both signing and verifying, like the name did.
    XSecProvider.setDelegationProvider(JCA_SIG, SPY, null);
    assertEquals(both, spied());
    XSecProvider.setDelegationProvider(JCA_SIG, (Provider) null, null);
    XSecProvider.setDelegationProvider(JCA_SIG, SPY, SignaturePurpose.VERIFY);
    // Only the verification lookup reaches Spy now. getDelegationProvider then returns null, so
    // neither the earlier name nor the VERIFY-only Provider is reported by it.
    assertEquals(Arrays.asList(JCA_SIG), spied());
    assertNull(XSecProvider.getDelegationProvider(JCA_SIG));

    // removal restores the default
    XSecProvider.setDelegationProvider(JCA_SIG, "Spy");
    // A null name removes the setting: nothing is reported, and SPY is asked for nothing.
    XSecProvider.setDelegationProvider(JCA_SIG, (String) null);
    assertNull(XSecProvider.getDelegationProvider(JCA_SIG));
    assertEquals(Collections.emptyList(), spied());
  }

  @Test
  void unknownDelegationProviderNameFails() throws Exception {
    // The name is accepted here; the missing provider only shows when it is looked up.
    XSecProvider.setDelegationProvider(JCA_SIG, "NoSuchProvider");
    assertThrows(NoSuchAlgorithmException.class, () -> XSecProvider.getDelegationProvider(JCA_SIG));
    // signing fails, naming the missing provider at the root
    Throwable t = assertThrows(XMLSignatureException.class, () -> spied());
    // Walks to the innermost cause, whose message names the provider that could not be found.
    while (t.getCause() != null) {
      t = t.getCause();
    }
    assertEquals("Provider Name: NoSuchProvider", t.getMessage());
  }

  @Test
  void systemPropertiesAndArcFourRebinding() throws Exception {
    // With default settings the OAEP cipher is delegated to IAIK; setting preferIAIKoverJCA to
    // false leaves it to the JCA default, reported as null.
    assertEquals("IAIK", XSecProvider.getDelegationProvider("Cipher.RSA/ECB/OAEP"));
    XSecProvider.setSysProperty(PROP + "preferIAIKoverJCA", "false");
    assertNull(XSecProvider.getDelegationProvider("Cipher.RSA/ECB/OAEP"));

    // an unknown signature method fails at sign time, or at once without late instantiation
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // With late instantiation on, an unknown URI is accepted here and fails only when signing. The
    // same factory obeys the property once it is set to false, so it is read at each call.
    fac.newSignatureMethod("urn:no-such-method", null);
    XSecProvider.setSysProperty(PROP + "lateAlgorithmInstantiation", "false");
    assertThrows(NoSuchAlgorithmException.class, () -> fac.newSignatureMethod("urn:no-such-method", null));

    XSecProvider xsect = (XSecProvider) Security.getProvider(XSecProvider.NAME);
    // The URI is URL-encoded because the JCA treats '/' in a Cipher transformation as separating
    // algorithm, mode and padding.
    String arcfour = URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour", "UTF-8");
    xsect.undoARCFourBugFix(true);
    // With undoARCFourBugFix(true) the cipher reports block size 8, and with false it reports 0.
    // restore sets it back to false.
    assertEquals(8, Cipher.getInstance(arcfour, xsect).getBlockSize());
    xsect.undoARCFourBugFix(false);
    assertEquals(0, Cipher.getInstance(arcfour, xsect).getBlockSize());
  }

  /** A hook that notes its name, the context type and whether the first reference has been digested. */
  static XMLSignatureProcessingHook note(String name, List seen) {
    // Each hook records its name, the context's class and whether the first reference has a digest
    // yet. Signing is checked with getDigestValue and validation with getCalculatedDigestValue,
    // because each of them is filled in by its own pass.
    return (sig, ctx) -> {
      Reference ref = (Reference) sig.getSignedInfo().getReferences().get(0);
      seen.add(name + " " + ctx.getClass().getSimpleName() + " "
          + ((ctx instanceof DOMSignContext ? ref.getDigestValue() : ref.getCalculatedDigestValue()) != null));
    };
  }

  @Test
  void hooksRunBeforeAndAfterSigningAndValidation() throws Exception {
    List seen = new ArrayList();
    XSecProvider.setPreSignHook(note("preSign", seen));
    XSecProvider.setPostSignHook(note("postSign", seen));
    XSecProvider.setPreVerifyHook(note("preVerify", seen));
    XSecProvider.setPostVerifyHook(note("postVerify", seen));
    // spied signs first and then validates, which fixes the order of the four entries: before each
    // pass no digest exists, and after it one does.
    spied();
    assertEquals(Arrays.asList("preSign DOMSignContext false", "postSign DOMSignContext true",
        "preVerify DOMValidateContext false", "postVerify DOMValidateContext true"), seen);
  }

  @Test
  void debugOutputShowsDereferencedDataTransformsAndDigestMismatch() throws Throwable {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // the system property sends the debug output of signing to System.out
    XSecProvider.setSysProperty(DOMCryptoContext.SYSTEM_PROPERTY_DEBUG_OS, "System.out");
    // A one-element array lets the lambda hand out the signed text, since locals used in a lambda
    // must be effectively final.
    String[] signed = new String[1];
    assertTrue(stdout(() -> signed[0] = sign(fac)).contains("Dereferenced Data:"));
    // Cleared before validating, so the output below comes only from the context property.
    XSecProvider.setSysProperty(DOMCryptoContext.SYSTEM_PROPERTY_DEBUG_OS, null);

    // the context property, validating a changed document
    ByteArrayOutputStream debug = new ByteArrayOutputStream();
    // Changing the text breaks the reference digest, which brings the mismatch message into the
    // debug output.
    DOMValidateContext ctx = context(signed[0].replace("Widget", "Gadget"));
    ctx.setProperty(DOMCryptoContext.DEBUG_OS, debug);
    assertFalse(fac.unmarshalXMLSignature(ctx).validate(ctx));
    System.out.println(debug);
    // The output shows the changed data as dereferenced, the enveloped transform by number and
    // URI, and the digest mismatch.
    for (String s : new String[] {"Dereferenced Data:", "Gadget", "Transform 1 (" + Transform.ENVELOPED + ")", "Digest values do not match"}) {
      assertTrue(debug.toString().contains(s), s);
    }
  }

  /** An element of the order namespace, declaring it, as c14n reads declarations from the DOM. */
  static DOMStructure element(Document doc, String name, String text) {
    Element e = doc.createElementNS("urn:example:order", name);
    // createElementNS alone adds no xmlns attribute; the declaration must be set in the XMLNS
    // namespace for the DOM to treat it as one.
    e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:example:order");
    e.setTextContent(text);
    return new DOMStructure(e);
  }

  static DigestMethod sha256(XMLSignatureFactory fac) throws Exception {
    return fac.newDigestMethod(DigestMethod.SHA256, null);
  }

  @Test
  void envelopingSignatureWithManifestAndSignatureProperties() throws Exception {
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // Parsing a placeholder and removing its root leaves an empty document; signing into it makes
    // Signature the document element, so the signature envelops its data.
    Document doc = RoundTripTest.parse("<Tmp/>");
    doc.removeChild(doc.getDocumentElement());
    // "#data" points at the Id of the first XMLObject below.
    Manifest manifest = fac.newManifest(Collections.singletonList(fac.newReference("#data", sha256(fac))), "manifest");
    // The property's target "#sig" is the Id given to the signature, and the property's own Id is
    // "time".
    SignatureProperties props = fac.newSignatureProperties(Collections.singletonList(
        fac.newSignatureProperty(Collections.singletonList(element(doc, "Time", "2026-12-15")), "#sig", "time")), "props");
    // SignedInfo covers the Manifest and the SignatureProperties elements, each typed, but not the
    // Item data, which only the Manifest's reference covers.
    List refs = Arrays.asList(fac.newReference("#manifest", sha256(fac), null, Manifest.TYPE, null),
        fac.newReference("#props", sha256(fac), null, SignatureProperties.TYPE, null));
    // The data object is at index 0 and the object holding Manifest and SignatureProperties at
    // index 1, which is why validation reads getObjects().get(1).
    List objects = Arrays.asList(fac.newXMLObject(Collections.singletonList(element(doc, "Item", "Widget")), "data", null, null),
        fac.newXMLObject(Arrays.asList(manifest, props), "object", null, null));
    fac.newXMLSignature(signedInfo(fac, refs), null, objects, "sig", null)
        .sign(new DOMSignContext(rsa.getPrivate(), doc));
    String signed = RoundTripTest.serialize(doc);
    System.out.println(signed);

    for (String data : new String[] {"Widget", "Gadget"}) {
      // Only the text between the tags is replaced, so ids and targets stay the same.
      DOMValidateContext ctx = context(signed.replace(">Widget<", ">" + data + "<"));
      // The signature was made with null KeyInfo, so the key must be given directly.
      ctx.setKeySelector(KeySelector.singletonKeySelector(rsa.getPublic()));
      XMLSignature sig = fac.unmarshalXMLSignature(ctx);
      // Holds for Gadget too: the Manifest element itself is unchanged, and core validation does
      // not follow its reference.
      assertTrue(sig.validate(ctx));
      List content = ((XMLObject) sig.getObjects().get(1)).getContent();
      Reference ref = (Reference) ((Manifest) content.get(0)).getReferences().get(0);
      // the Manifest's own reference breaks when the data changes, the signature does not
      assertEquals(data.equals("Widget"), ref.validate(ctx));
      SignatureProperty prop = (SignatureProperty) ((SignatureProperties) content.get(1)).getProperties().get(0);
      assertEquals("#sig", prop.getTarget());
      assertEquals("time", prop.getId());
    }
  }
}

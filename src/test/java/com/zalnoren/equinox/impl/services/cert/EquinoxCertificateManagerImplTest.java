/*
 * Checks the certificate manager against the fixture's key store, which trusts only the root CA.
 * The cases cover chain trust through signatures, store lookups by certificate and by index, DN
 * chain matching on a stub bundle, and the OCSP policy branches. All tests share one static
 * manager and the chains loaded once in setUp. Tests that change the OCSP policy or server URL
 * therefore set the policy back to off in finally.
 */
package com.zalnoren.equinox.impl.services.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The rules the certificate manager's jobs rest on, over the fixture's key store found under
 * user.home: which chains are trusted, the store lookups, DN chain matching and the OCSP branches.
 */
public class EquinoxCertificateManagerImplTest {

  static File dir;
  static EquinoxCertificateManagerImpl cm;
  /**
   * The fixture's trusted.pem in file order: leaf, signing CA, root.
   */
  static Vector trusted;
  /**
   * The rogue pair from untrusted.pem: the rogue leaf, then the rogue CA.
   */
  static Vector untrusted;

  @BeforeClass
  public static void setUp() throws Exception {
    dir = CertFixture.dir();
    cm = fixtureManager();
    // The two getCerts overloads are both exercised: one reads a File, the other an open stream
    // the test closes itself.
    trusted = cm.getCerts(new File(dir, "trusted.pem"));
    FileInputStream in = new FileInputStream(new File(dir, "untrusted.pem"));
    untrusted = cm.getCerts(in);
    in.close();
  }

  /** A manager whose storage reads the fixture's key store under user.home. */
  static EquinoxCertificateManagerImpl fixtureManager() {
    String home = System.getProperty("user.home");
    // user.home is swapped only while the constructor runs and restored in finally. The new
    // storage therefore reads home/.keystore, and later code still sees the real home.
    System.setProperty("user.home", new File(dir, "home").getAbsolutePath());
    try {
      return new EquinoxCertificateManagerImpl(null);
    } finally {
      System.setProperty("user.home", home);
    }
  }

  static X509Certificate cert(Vector chain, int i) {
    return (X509Certificate) chain.elementAt(i);
  }

  @Test
  public void chainIsTrustedOnlyThroughSignedLinksToTheStore() {
    // The three certificates are the leaf, the signing CA and the root.
    assertEquals(3, trusted.size());
    assertTrue(cm.isTrustedCertChain(trusted));
    // without the root: the signing CA is signed by the stored root
    assertTrue(cm.isTrustedCertChain(new X509Certificate[] {cert(trusted, 0), cert(trusted, 1)}));
    assertFalse(cm.isTrustedCertChain(untrusted));
    // the rogue leaf claims the trusted chain above it, but the signing CA did not sign it
    assertFalse(cm.isTrustedCertChain(new X509Certificate[] {cert(untrusted, 0), cert(trusted, 1), cert(trusted, 2)}));
    // The leaf alone fails, since its issuer, the signing CA, is not in the store.
    assertFalse(cm.isTrustedCertChain(new X509Certificate[] {cert(trusted, 0)}));
  }

  @Test
  public void storeLookups() {
    X509Certificate leaf = cert(trusted, 0), inter = cert(trusted, 1), root = cert(trusted, 2);
    // The store holds only the root. The signing CA is absent but signed by the root, while the
    // leaf's issuer is not stored.
    assertTrue(cm.isCertPresentInDB(root));
    assertFalse(cm.isCertPresentInDB(inter));
    assertTrue(cm.isCertTrustedBySomeCertInDB(inter));
    assertFalse(cm.isCertTrustedBySomeCertInDB(leaf));
    assertFalse(cm.isCertTrustedBySomeCertInDB(cert(untrusted, 0)));

    // The result is three parallel arrays running from the certificate up to the stored root:
    // subject DNs, issuer DNs and serial numbers in hex.
    String[][] info = cm.getTrustedCertChainsInfo(inter);
    assertArrayEquals(new String[] {CertFixture.INTER, CertFixture.ROOT}, info[0]);
    assertArrayEquals(new String[] {CertFixture.ROOT, CertFixture.ROOT}, info[1]);
    assertArrayEquals(new String[] {inter.getSerialNumber().toString(16), root.getSerialNumber().toString(16)}, info[2]);
    assertNull(cm.getTrustedCertChainsInfo(leaf));
    assertNull(cm.getTrustedCertChainsInfo(cert(untrusted, 1)));

    // The indexes into getSubjectDNs are the ids that getCerts(int) and getTrustedCerts(int) take.
    List dns = Arrays.asList(cm.getSubjectDNs());
    int id = dns.indexOf(CertFixture.ROOT);
    assertTrue(id >= 0);
    assertEquals(root, cm.getCerts(id));
    assertArrayEquals(new String[][] {{CertFixture.ROOT, CertFixture.ROOT, root.getSerialNumber().toString(16)}},
        cm.getTrustedCerts(id));
    // One past the last index and a negative index both give null.
    assertNull(cm.getCerts(dns.size()));
    assertNull(cm.getTrustedCerts(-1));
  }

  @Test
  public void loadedStoreFilesAreClosed() throws Exception {
    // none of the files a new storage loads is still open in this JVM
    fixtureManager();
    // The open descriptors of this JVM are read as links under /proc. Assume skips the test on
    // systems without that directory.
    File[] fds = new File("/proc/self/fd").listFiles();
    Assume.assumeTrue(fds != null);
    List stores = Arrays.asList(new File(dir, "home/.keystore").getCanonicalPath(),
        new File(System.getProperty("java.home"), "lib/security/cacerts").getCanonicalPath());
    for (File fd : fds) {
      assertFalse(fd.getCanonicalPath(), stores.contains(fd.getCanonicalPath()));
    }
  }

  @Test
  public void keyStoreNamedInAPolicyFileIsRead() throws Exception {
    CertFixture.keytool(dir, "-importcert", "-noprompt", "-alias", "rogue", "-file", "rogue.pem", "-keystore", "policy.jks",
        "-storetype", "JKS", "-storepass", CertFixture.PASS);
    File policy = new File(dir, "test.policy");
    Files.write(policy.toPath(), "keystore \"policy.jks\", \"JKS\";\ngrant { };\n".getBytes());
    // Looks for the first unused index, so existing policy URLs stay in place. For example, with
    // policy.url.1 and policy.url.2 set, n ends at 3.
    int n = 1;
    while (Security.getProperty("policy.url." + n) != null) {
      n++;
    }
    Security.setProperty("policy.url." + n, policy.toURI().toURL().toString());
    try {
      EquinoxCertificateManagerImpl m = new EquinoxCertificateManagerImpl(null);
      // The policy's key store adds the rogue CA, so a new manager finds it in its store and
      // trusts the rogue chain.
      assertTrue(m.isCertPresentInDB(cert(untrusted, 1)));
      assertTrue(m.isTrustedCertChain(untrusted));
    } finally {
      // an empty location loads nothing
      Security.setProperty("policy.url." + n, "");
    }
  }

  /** A bundle signed by the fixture's leaf: its issuer chain is the signing CA, then the root. */
  static Bundle signedBundle(final List chain) {
    // A proxy Bundle that answers only getSignerCertificates, mapping the first certificate to the
    // whole chain. Any other call throws, so the test fails if matching needs more of the bundle.
    return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] {Bundle.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        if (m.getName().equals("getSignerCertificates")) {
          return Collections.singletonMap(chain.get(0), chain);
        }
        throw new UnsupportedOperationException(m.getName());
      }
    });
  }

  @Test
  public void dnChainMatching() {
    Bundle b = signedBundle(trusted);
    // These patterns match the chain that starts at the signing CA. They cover an exact DN,
    // different case and spacing with s for ST, OID attribute names, a leading wildcard, a CN
    // wildcard, and two DNs separated by a semicolon. They also cover a wildcard or a dash for the
    // first DN before the root, and a dash alone.
    String[] match = {
        CertFixture.INTER,
        "cn=zal signing ca,ou=SIGNING,o=Zal Test,s=sofia,c=bg",
        "2.5.4.3=Zal Signing CA, OID.2.5.4.11=Signing, O=Zal Test, ST=Sofia, C=BG",
        "*, O=Zal Test, ST=Sofia, C=BG",
        "CN=*, OU=Signing, O=Zal Test, ST=Sofia, C=BG",
        CertFixture.INTER + "; " + CertFixture.ROOT,
        "*;" + CertFixture.ROOT,
        "-; " + CertFixture.ROOT,
        "-",
    };
    for (int i = 0; i < match.length; i++) {
      assertTrue(match[i], cm.matchDNChain(b, match[i]));
    }
    // These fail: the leaf and the root are not the first DN of the chain, and an attribute is
    // missing or differs. Three elements ask more than the two-DN chain has, XY is an attribute
    // the matcher does not know, and a bare CN has no value.
    String[] noMatch = {
        CertFixture.LEAF,
        CertFixture.ROOT,
        "CN=Zal Signing CA, O=Zal Test, C=BG",
        "*, O=Elsewhere, C=XX",
        "*; *; " + CertFixture.ROOT,
        "CN=Zal Signing CA, XY=1",
        "CN",
    };
    for (int i = 0; i < noMatch.length; i++) {
      assertFalse(noMatch[i], cm.matchDNChain(b, noMatch[i]));
    }
    // Above the rogue leaf stands the rogue CA, so the signing CA's DN does not match.
    assertFalse(cm.matchDNChain(signedBundle(untrusted), CertFixture.INTER));
  }

  @Test
  public void ocspPolicyAndUnansweredChecks() throws Exception {
    assertEquals(EquinoxCertificateManagerImpl.OCSP_POLICY_OFF, cm.getOCSPPolicy());
    // With the policy off, no request is made and the chain is reported as not checked.
    assertEquals(EquinoxCertificateManagerImpl.OCSP_NOT_CHECKED, cm.ocspCheck(null, trusted));
    try {
      // Only the three policy levels are accepted; 3 is out of range.
      cm.setOCSPPolicy(3);
      fail();
    } catch (IllegalArgumentException e) {
      // only the three levels
    }
    // Binding port 0 yields a free port, and closing the socket leaves nothing listening there, so
    // a request is refused at once.
    ServerSocket s = new ServerSocket(0);
    int closedPort = s.getLocalPort();
    s.close();
    cm.setOCSPServerURL("http://127.0.0.1:" + closedPort + "/");
    assertEquals("http://127.0.0.1:" + closedPort + "/", cm.getOCSPServerURL());
    try {
      cm.setOCSPPolicy(EquinoxCertificateManagerImpl.OCSP_POLICY_MUST);
      // Under MUST, the trusted chain whose server cannot be reached ends as NO_ANSWER, while the
      // rogue chain, which the store does not trust, ends as FAILED.
      assertEquals(EquinoxCertificateManagerImpl.OCSP_NO_ANSWER, cm.ocspCheck(null, trusted));
      assertEquals(EquinoxCertificateManagerImpl.OCSP_FAILED, cm.ocspCheck(null, untrusted));
      cm.setOCSPPolicy(EquinoxCertificateManagerImpl.OCSP_POLICY_ON);
      byte[] pem = Files.readAllBytes(new File(dir, "trusted.pem").toPath());
      // ocspCheck also takes the raw PEM bytes of a chain.
      assertEquals(EquinoxCertificateManagerImpl.OCSP_NO_ANSWER, cm.ocspCheck(null, pem));
      // the root itself is a trust anchor: nothing to ask
      assertEquals(EquinoxCertificateManagerImpl.OCSP_GOOD, cm.ocspCheck(null, cert(trusted, 2)));
    } finally {
      // The manager is shared, so the policy is reset for the other tests.
      cm.setOCSPPolicy(EquinoxCertificateManagerImpl.OCSP_POLICY_OFF);
    }
  }

  @Test(timeout = 30000)
  public void ocspCheckCancelEndsTheWait() throws Exception {
    // The socket accepts connections but never answers, so the check blocks until it is cancelled.
    final ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
    cm.setOCSPServerURL("http://127.0.0.1:" + silent.getLocalPort() + "/");
    cm.setOCSPPolicy(EquinoxCertificateManagerImpl.OCSP_POLICY_MUST);
    // A one-element array lets the worker thread hand its result back.
    final int[] result = {-1};
    Thread t = new Thread() {
      public void run() {
        result[0] = cm.ocspCheck(null, trusted);
      }
    };
    try {
      // With no check running, cancelling reports 0.
      assertEquals(0, cm.ocspCheckCancel());
      t.start();
      // accept returns only once the check has connected, so the cancel that follows finds it
      // waiting and reports 1.
      Socket asked = silent.accept();
      assertEquals(1, cm.ocspCheckCancel());
      t.join(10000);
      // The join is bounded; if the cancel did not end the wait, result is still -1 and this
      // fails.
      assertEquals(EquinoxCertificateManagerImpl.OCSP_CANCELLED, result[0]);
      asked.close();
    } finally {
      silent.close();
      cm.setOCSPPolicy(EquinoxCertificateManagerImpl.OCSP_POLICY_OFF);
    }
  }
}

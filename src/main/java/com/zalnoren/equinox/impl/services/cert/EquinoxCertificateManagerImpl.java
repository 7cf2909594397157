/*
 * The CertificateManager service. Trust questions go to a KeystoreCertificateStorageImpl, which
 * holds the JRE cacerts, <user.home>/.keystore and the key stores named by the policy.url.N files.
 * Certificates are X509Certificate objects, and a chain is an X509Certificate[] or a Vector of them
 * (as getCerts returns it), leaf first. A certificate id is the index of a valid certificate entry
 * in the order getSubjectDNs lists them. DN chain patterns are matched against the issuers of a
 * bundle's signer certificate, with AVAKeywordMap for the attribute keywords. OCSP checks run the
 * JDK's PKIX revocation checker against the responder URL; the policy and URL start from the
 * ocsp.enable and ocsp.responderURL security properties.
 */
package com.zalnoren.equinox.impl.services.cert;

import com.zalnoren.equinox.impl.services.cert.certstorage.KeystoreCertificateStorageImpl;
import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EquinoxCertificateManagerImpl implements CertificateManager {

  /** Results of ocspCheck: every certificate checked is good. */
  public static final int OCSP_GOOD = 0;
  /** A certificate is revoked. */
  public static final int OCSP_REVOKED = 1;
  /** No responder answered, or it could not tell the status. */
  public static final int OCSP_NO_ANSWER = 2;
  /** Nothing to check, or the certificates do not lead to one in the store. */
  public static final int OCSP_FAILED = 3;
  /** The policy is OCSP_POLICY_OFF, so nothing was asked. */
  public static final int OCSP_NOT_CHECKED = 4;
  /** ocspCheckCancel stopped the wait for the answer. */
  public static final int OCSP_CANCELLED = 5;

  private BundleContext bc;
  private KeystoreCertificateStorageImpl storage;
  private int ocspPolicy;
  private String ocspURL;
  /** One int[1] per running ocspCheck; -1 until it has a result. */
  private Vector ocspChecks = new Vector();

  public EquinoxCertificateManagerImpl(BundleContext bc) {
    this.bc = bc;
    storage = new KeystoreCertificateStorageImpl();
    ocspPolicy = "true".equalsIgnoreCase(Security.getProperty("ocsp.enable")) ? OCSP_POLICY_ON : OCSP_POLICY_OFF;
    ocspURL = Security.getProperty("ocsp.responderURL");
  }

  public Vector getCerts(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      return getCerts(in);
    } finally {
      in.close();
    }
  }

  public Vector getCerts(InputStream stream) throws IOException {
    try {
      return new Vector(CertificateFactory.getInstance("X.509").generateCertificates(stream));
    } catch (java.security.cert.CertificateException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * The chain is trusted when, going up from the leaf, each certificate is signed by the next one
   * until one is in the store or signed by a certificate in it.
   */
  public boolean isTrustedCertChain(Object chain) {
    X509Certificate[] certs = toChain(chain);
    for (int i = 0; i < certs.length; i++) {
      if (storage.isTrusted(certs[i]) || storage.isCertTrustedBySomeCertInDB(certs[i])) {
        return true;
      }
      if (i + 1 < certs.length) {
        try {
          certs[i].verify(certs[i + 1].getPublicKey());
        } catch (Exception e) {
          return false;
        }
      }
    }
    return false;
  }

  /** Returns {subjects, issuers, serial numbers} of the certificate and its signers in the store. */
  public String[][] getTrustedCertChainsInfo(Object cert) {
    Vector chain = trustedChain((X509Certificate)cert);
    if (chain == null) {
      return null;
    }
    String[][] info = new String[3][chain.size()];
    for (int i = 0; i < chain.size(); i++) {
      String[] row = describe((X509Certificate)chain.elementAt(i));
      info[0][i] = row[0];
      info[1][i] = row[1];
      info[2][i] = row[2];
    }
    return info;
  }

  public boolean isCertPresentInDB(Object cert) {
    return storage.isTrusted((X509Certificate)cert);
  }

  public boolean isCertTrustedBySomeCertInDB(Object cert) {
    return storage.isCertTrustedBySomeCertInDB((X509Certificate)cert);
  }

  public String[] getSubjectDNs() {
    return storage.getSubjectDNs();
  }

  public Object getCerts(long id) {
    Vector certs = storedCerts();
    return id < 0 || id >= certs.size() ? null : certs.elementAt((int)id);
  }

  /** Returns one {subject, issuer, serial number} row per certificate, from the one under id up. */
  public String[][] getTrustedCerts(long id) {
    X509Certificate cert = (X509Certificate)getCerts(id);
    if (cert == null) {
      return null;
    }
    Vector chain = trustedChain(cert);
    String[][] rows = new String[chain.size()][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = describe((X509Certificate)chain.elementAt(i));
    }
    return rows;
  }

  /**
   * The DN chain is the issuer of each signer certificate of the bundle, then that certificate's
   * issuer and so on. The pattern's DNs, separated by ';', match it from its start: "*" stands for
   * one DN and "-" for any number of them; DNs past the pattern's end do not count. Within a DN,
   * a leading "*" RDN stands for any number of leading RDNs and a "*" value for any value.
   * Keywords are compared by their OIDs, values without regard to case. An invalid pattern
   * matches nothing.
   */
  public boolean matchDNChain(Bundle b, String dn) {
    try {
      Vector pattern = new Vector();
      for (Iterator it = split(dn, ';').iterator(); it.hasNext();) {
        String p = (String)it.next();
        pattern.addElement(p.equals("*") || p.equals("-") ? p : parseDN(p));
      }
      Map signers = b.getSignerCertificates(Bundle.SIGNERS_ALL);
      for (Iterator it = signers.values().iterator(); it.hasNext();) {
        List certs = (List)it.next();
        Vector issuers = new Vector();
        for (int i = 0; i < certs.size(); i++) {
          X509Certificate cert = (X509Certificate)certs.get(i);
          // a self-signed root after the signer names itself again as its issuer
          if (i == 0 || !cert.getIssuerDN().equals(cert.getSubjectDN())) {
            issuers.addElement(parseDN(cert.getIssuerDN().getName()));
          }
        }
        if (matchChain(pattern, 0, issuers, 0)) {
          return true;
        }
      }
    } catch (IllegalArgumentException e) {
      // an invalid pattern
    }
    return false;
  }

  public int ocspCheck(String bundleLocation, byte[] certIds) {
    return ocspCheck(bundleLocation, (Object)certIds);
  }

  /**
   * Checks the certificates in certIds (encoded certificates as bytes, a chain, or one
   * certificate) or, when certIds is null, the signer chains of the bundle installed from
   * bundleLocation. The check runs in its own thread so that ocspCheckCancel can end the wait.
   */
  public int ocspCheck(final String bundleLocation, final Object certIds) {
    final int policy = ocspPolicy;
    final String url = ocspURL;
    if (policy == OCSP_POLICY_OFF) {
      return OCSP_NOT_CHECKED;
    }
    final int[] result = {-1};
    ocspChecks.addElement(result);
    Thread t = new Thread("OCSP check") {
      public void run() {
        int r = OCSP_FAILED;
        try {
          r = ocspCheck(bundleLocation, certIds, policy, url);
        } finally {
          synchronized (result) {
            if (result[0] == -1) {
              result[0] = r;
              result.notifyAll();
            }
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
    try {
      synchronized (result) {
        while (result[0] == -1) {
          result.wait();
        }
      }
    } catch (InterruptedException e) {
      result[0] = OCSP_CANCELLED;
    } finally {
      ocspChecks.removeElement(result);
    }
    return result[0];
  }

  /** Cancels the running checks and returns how many there were. */
  public int ocspCheckCancel() {
    int count = 0;
    Object[] checks = ocspChecks.toArray();
    for (int i = 0; i < checks.length; i++) {
      int[] result = (int[])checks[i];
      synchronized (result) {
        if (result[0] == -1) {
          result[0] = OCSP_CANCELLED;
          result.notifyAll();
          count++;
        }
      }
    }
    return count;
  }

  public int getOCSPPolicy() {
    return ocspPolicy;
  }

  public void setOCSPPolicy(int policy) {
    if (policy < OCSP_POLICY_OFF || policy > OCSP_POLICY_MUST) {
      throw new IllegalArgumentException("Invalid OCSP policy " + policy);
    }
    ocspPolicy = policy;
  }

  public String getOCSPServerURL() {
    return ocspURL;
  }

  public void setOCSPServerURL(String url) {
    ocspURL = url;
  }

  public CertificateStorage getStorage() {
    return storage;
  }

  private int ocspCheck(String bundleLocation, Object certIds, int policy, String url) {
    Vector chains = new Vector();
    try {
      if (certIds instanceof byte[]) {
        chains.addElement(toChain(getCerts(new ByteArrayInputStream((byte[])certIds))));
      } else if (certIds != null) {
        chains.addElement(toChain(certIds));
      } else {
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
          if (bundles[i].getLocation().equals(bundleLocation)) {
            Collection signers = bundles[i].getSignerCertificates(Bundle.SIGNERS_ALL).values();
            for (Iterator it = signers.iterator(); it.hasNext();) {
              chains.addElement(toChain(it.next()));
            }
          }
        }
      }
    } catch (Exception e) {
      return OCSP_FAILED;
    }
    if (chains.isEmpty()) {
      return OCSP_FAILED;
    }
    for (int i = 0; i < chains.size(); i++) {
      int r = ocspCheckChain((X509Certificate[])chains.elementAt(i), policy, url);
      if (r != OCSP_GOOD) {
        return r;
      }
    }
    return OCSP_GOOD;
  }

  /**
   * Validates the part of the chain below its first certificate in the store, with the store's
   * certificates as trust anchors and OCSP as the only revocation check. OCSP_POLICY_ON lets a
   * check that no responder answered pass as a soft failure, OCSP_POLICY_MUST does not; both are
   * reported as OCSP_NO_ANSWER.
   */
  private int ocspCheckChain(X509Certificate[] chain, int policy, String url) {
    Vector path = new Vector();
    for (int i = 0; i < chain.length && !storage.isTrusted(chain[i]); i++) {
      path.addElement(chain[i]);
    }
    if (path.isEmpty()) {
      return chain.length == 0 ? OCSP_FAILED : OCSP_GOOD;
    }
    try {
      Set anchors = new HashSet();
      Vector stored = storedCerts();
      for (int i = 0; i < stored.size(); i++) {
        anchors.add(new TrustAnchor((X509Certificate)stored.elementAt(i), null));
      }
      CertPathValidator validator = CertPathValidator.getInstance("PKIX");
      PKIXRevocationChecker checker = (PKIXRevocationChecker)validator.getRevocationChecker();
      Set options = EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK);
      if (policy != OCSP_POLICY_MUST) {
        options.add(PKIXRevocationChecker.Option.SOFT_FAIL);
      }
      checker.setOptions(options);
      if (url != null) {
        checker.setOcspResponder(new URI(url));
      }
      PKIXParameters params = new PKIXParameters(anchors);
      params.addCertPathChecker(checker);
      validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
      return checker.getSoftFailExceptions().isEmpty() ? OCSP_GOOD : OCSP_NO_ANSWER;
    } catch (CertPathValidatorException e) {
      if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
        return OCSP_REVOKED;
      }
      return e.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS ? OCSP_NO_ANSWER : OCSP_FAILED;
    } catch (Exception e) {
      return OCSP_FAILED;
    }
  }

  /** A chain from a certificate, an array, or a collection of certificates. */
  private static X509Certificate[] toChain(Object chain) {
    if (chain instanceof X509Certificate) {
      return new X509Certificate[] {(X509Certificate)chain};
    }
    if (chain instanceof Collection) {
      return (X509Certificate[])((Collection)chain).toArray(new X509Certificate[0]);
    }
    return (X509Certificate[])chain;
  }

  private String[] describe(X509Certificate cert) {
    return new String[] {storage.getSubjectDN(cert), cert.getIssuerDN().getName(), cert.getSerialNumber().toString(16)};
  }

  /**
   * The certificate followed by the store's certificates that sign it, then sign those, up to a
   * self-signed one; null when neither the certificate nor a signer of it is in the store.
   */
  private Vector trustedChain(X509Certificate cert) {
    if (!storage.isTrusted(cert) && !storage.isCertTrustedBySomeCertInDB(cert)) {
      return null;
    }
    Vector chain = new Vector();
    chain.addElement(cert);
    Vector stored = storedCerts();
    for (X509Certificate c = cert; c != null && !c.getIssuerDN().equals(c.getSubjectDN());) {
      X509Certificate signer = null;
      for (int i = 0; i < stored.size() && signer == null; i++) {
        X509Certificate s = (X509Certificate)stored.elementAt(i);
        if (s.getSubjectDN().equals(c.getIssuerDN()) && !chain.contains(s)) {
          try {
            c.verify(s.getPublicKey());
            signer = s;
            chain.addElement(s);
          } catch (Exception e) {
            // signed by another key with the same name
          }
        }
      }
      c = signer;
    }
    return chain;
  }

  /**
   * The valid certificate entries of the storage's key stores, in the order getSubjectDNs lists
   * them. The storage keeps its key stores in a private field and offers no listing.
   */
  private Vector storedCerts() {
    Vector certs = new Vector();
    try {
      Field f = KeystoreCertificateStorageImpl.class.getDeclaredField("keyStores");
      f.setAccessible(true);
      Vector keyStores = (Vector)f.get(storage);
      for (int i = 0; i < keyStores.size(); i++) {
        KeyStore ks = (KeyStore)keyStores.elementAt(i);
        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
          String alias = (String)aliases.nextElement();
          Certificate cert = ks.isCertificateEntry(alias) ? ks.getCertificate(alias) : null;
          if (cert instanceof X509Certificate) {
            try {
              ((X509Certificate)cert).checkValidity();
              certs.addElement(cert);
            } catch (Exception e) {
              // expired or not yet valid, as getSubjectDNs skips it
            }
          }
        }
      }
    } catch (Exception e) {
    }
    return certs;
  }

  private static boolean matchChain(Vector pattern, int p, Vector chain, int c) {
    if (p == pattern.size()) {
      return true;
    }
    Object dn = pattern.elementAt(p);
    if ("-".equals(dn)) {
      return matchChain(pattern, p + 1, chain, c) || (c < chain.size() && matchChain(pattern, p, chain, c + 1));
    }
    if (c == chain.size()) {
      return false;
    }
    return ("*".equals(dn) || matchDN((Vector)dn, (Vector)chain.elementAt(c))) && matchChain(pattern, p + 1, chain, c + 1);
  }

  /** Each RDN is a Vector of {OID, value} pairs; a "*" RDN is a null. */
  private static boolean matchDN(Vector pattern, Vector dn) {
    int start = 0;
    int offset = 0;
    if (!pattern.isEmpty() && pattern.elementAt(0) == null) {
      start = 1;
      offset = dn.size() - pattern.size() + 1;
      if (offset < 0) {
        return false;
      }
    } else if (pattern.size() != dn.size()) {
      return false;
    }
    for (int i = start; i < pattern.size(); i++) {
      Vector prdn = (Vector)pattern.elementAt(i);
      Vector rdn = (Vector)dn.elementAt(i - start + offset);
      if (prdn.size() != rdn.size()) {
        return false;
      }
      for (int j = 0; j < prdn.size(); j++) {
        String[] pava = (String[])prdn.elementAt(j);
        boolean found = false;
        for (int k = 0; k < rdn.size() && !found; k++) {
          String[] ava = (String[])rdn.elementAt(k);
          found = pava[0].equals(ava[0]) && (pava[1].equals("*") || pava[1].equalsIgnoreCase(ava[1]));
        }
        if (!found) {
          return false;
        }
      }
    }
    return true;
  }

  private static Vector parseDN(String dn) throws IllegalArgumentException {
    Vector rdns = new Vector();
    List parts = split(dn, ',');
    for (int i = 0; i < parts.size(); i++) {
      String part = (String)parts.get(i);
      if (i == 0 && part.equals("*")) {
        rdns.addElement(null);
        continue;
      }
      Vector rdn = new Vector();
      for (Iterator it = split(part, '+').iterator(); it.hasNext();) {
        String ava = (String)it.next();
        int eq = ava.indexOf('=');
        if (eq <= 0) {
          throw new IllegalArgumentException("Invalid RDN \"" + ava + "\"");
        }
        String keyword = ava.substring(0, eq).trim();
        // names without a keyword for the attribute print its OID as "OID.1.2.3"
        if (keyword.toUpperCase().startsWith("OID.")) {
          keyword = keyword.substring(4);
        }
        rdn.addElement(new String[] {AVAKeywordMap.getOID(keyword), unescape(ava.substring(eq + 1).trim())});
      }
      rdns.addElement(rdn);
    }
    return rdns;
  }

  /** Splits at sep outside quotes and backslash escapes, trimming the parts. */
  private static List split(String s, char sep) {
    Vector parts = new Vector();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\\') {
        i++;
      } else if (ch == '"') {
        quoted = !quoted;
      } else if (ch == sep && !quoted) {
        parts.addElement(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    parts.addElement(s.substring(start).trim());
    return parts;
  }

  private static String unescape(String value) {
    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '\\' && i + 1 < value.length()) {
        ch = value.charAt(++i);
      }
      sb.append(ch);
    }
    return sb.toString();
  }
}

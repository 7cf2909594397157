/*
 * Builds a set of Java key stores once, at construction, and answers trust questions about X.509
 * certificates from them. The constructor fills the shared keyStores vector in a fixed order: the
 * JRE cacerts file, then the user's home .keystore, then one key store for each numbered
 * policy.url security property, found by reading that policy file. Each load failure is swallowed,
 * so the vector may end up with anywhere from zero stores upward. The three public lookups then
 * walk this vector in that order and stop at the first match.
 */
package com.zalnoren.equinox.impl.services.cert.certstorage;

import com.zalnoren.equinox.impl.services.cert.CertificateStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class KeystoreCertificateStorageImpl implements CertificateStorage {

  /**
   * Read once when the class loads and may be null when the security property is unset;
   * initializeKeyStore then falls back to KeyStore.getDefaultType().
   */
  private static final String DEFAULT_KEYSTORE_TYPE = Security.getProperty("keystore.type");
  private static final String JAVA_POLICY_URL       = "policy.url.";

  /**
   * The keystores that will be used for this <code>CertificateStorage</code>
   * instance.
   */
  private Vector keyStores;

  /**
   * Constructs an instance of the <code>CertificateStorage</code> interface
   * which uses a <code>KeyStore</code> instance as implementation behind the
   * scenes.
   */
  public KeystoreCertificateStorageImpl() {
    initializeDefaultKeyStores();
  }

  /**
   * Initialize a <code>KeyStore</code> which will subsequently be used by this
   * <code>CertificateStorage</code> instance.
   * 
   * @param input
   *            the <code>InputStream</code> from which to load the
   *            <code>KeyStore</code>.
   * @param type
   *            the type of the <code>KeyStore</code> to load. If not specified
   *            (<code>null</code>), the default type from
   *            <code>KeyStore</code> is used.
   * @param password
   *            the password to use to load the <code>KeyStore</code>, or
   *            <code>null</code> to load it without a password.
   * @exception Exception
   *                if an error occurs during the <code>KeyStore</code>
   *                initialization.
   */
  private KeyStore initializeKeyStore(InputStream input, String type, String password) throws Exception {
    // A null type, for example from an unset keystore.type property, resolves to the platform
    // default rather than failing in getInstance.
    if (type == null) {
      type = KeyStore.getDefaultType();
    }

    KeyStore ks = KeyStore.getInstance(type);
    // A null password loads the store without an integrity check; a bad stream or type throws
    // here, before the store is added to the vector.
    ks.load(input, password == null ? null : password.toCharArray());

    this.keyStores.addElement(ks);
    return ks;
  }

  /**
   * Load the default <code>KeyStore</code> instances. Initialize the main
   * Java <code>KeyStore</code>, the user's <code>KeyStore</code> as well as
   * the ones pointed by the "policy.url.X" properties.
   */
  private void initializeDefaultKeyStores() {

    // Recreated on each call, so any stores already loaded are replaced rather than merged.
    this.keyStores = new Vector(3);
    FileInputStream fis = null;

    try {
      // Resolves to <java.home>/lib/security/cacerts; a missing file is skipped silently, and a
      // load error only closes the stream.
      String javaks = new StringBuffer().append(System.getProperty("java.home")).append(File.separator).append("lib").
          append(File.separator).append("security").append(File.separator).append("cacerts").toString();

      File javaksFile = new File(javaks);
      if (javaksFile.exists()) {
        fis = new FileInputStream(javaksFile);
        initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, null);
        fis.close();
      }
    } catch (Exception e) {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e2) {
      }
    }

    try {
      // The second candidate, <user.home>/.keystore, is loaded the same way as cacerts.
      String userks = new StringBuffer().append(System.getProperty("user.home")).
          append(File.separator).append(".keystore").toString();

      File userksFile = new File(userks);
      if (userksFile.exists()) {
        fis = new FileInputStream(userksFile);
        initializeKeyStore(fis, DEFAULT_KEYSTORE_TYPE, null);
        fis.close();
      }
    } catch (Exception e) {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e2) {
      }
    }

    // Numbering starts at 1 and stops at the first missing property, so with policy.url.1 and
    // policy.url.3 set but no policy.url.2, only policy.url.1 is read.
    int index = 1;
    String policyUrl;
    while ((policyUrl = Security.getProperty(new StringBuffer(JAVA_POLICY_URL).append(index).toString())) != null) {
      initializeKeyStoreFromLocation(policyUrl);
      index++;
    }

  }

  /**
   * Retrieves a <code>KeyStore</code> description from the specified location
   * and try to load the <code>KeyStore</code>.
   * 
   * @param location
   *            the URL from where to retrieve the <code>KeyStore</code>
   *            contents.
   */
  private void initializeKeyStoreFromLocation(String location) {
    // Only the first ${...} placeholder is replaced by its system property. For example,
    // "file:${java.home}/lib/security/java.policy" with java.home=/opt/jdk becomes
    // "file:/opt/jdk/lib/security/java.policy"; any later placeholders stay literal.
    int propOpenIndex = location.indexOf("${");
    int propCloseIndex = location.indexOf('}', propOpenIndex);
    if (propOpenIndex != -1 && propCloseIndex != -1) {
      String resolvedLocation = location.substring(0, propOpenIndex);
      resolvedLocation = new StringBuffer(resolvedLocation).append(System.getProperty(location.substring(propOpenIndex + 2, propCloseIndex))).toString();
      resolvedLocation = new StringBuffer(resolvedLocation).append(location.substring(propCloseIndex + 1)).toString();
      location = resolvedLocation;

    }

    InputStream in = null;
    try {
      URL url = new URL(location);
      in = url.openStream();
      // The whole policy file is read into memory in 4096-char chunks with the platform default
      // charset before it is searched.
      Reader reader = new InputStreamReader(in);
      char[] buff = new char[4096];
      StringBuffer contentBuff = new StringBuffer();

      int result;
      while ((result = reader.read(buff)) != -1) {
        contentBuff.append(buff, 0, result);
      }

      if (contentBuff.length() == 0) {
        return;
      }

      String content = new String(contentBuff);

      // Only the first occurrence of the text "keystore" and the first ';' after it are used; any
      // later keystore entries in the file are never read.
      int keystoreIndex = content.indexOf("keystore");
      if (keystoreIndex == -1) {
        return;
      }

      int semicolonIndex = content.indexOf(';', keystoreIndex);
      if (semicolonIndex == -1) {
        return;
      }

      // The fragment runs from after the word "keystore" up to the semicolon, and the policy
      // file's URL serves as the base for resolving the relative location.
      initializeKeyStoreFromString(url, content.substring(keystoreIndex + "keystore".length(), semicolonIndex));
    } catch (Exception e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

  }

  /**
   * Try to load a <code>KeyStore</code> described by the provided string. This
   * string specifies the url location of the <code>KeyStore</code> (relative
   * to the url root location from where it was retrieved) as well as the
   * <code>KeyStore</code> type.
   * 
   * @param root
   *            the URL root location.
   * @param content
   *            string
   */
  private void initializeKeyStoreFromString(URL root, String content) {

    // Text before the first comma becomes the location, resolved against root; text after it,
    // trimmed, becomes the store type. With no comma, the whole trimmed string is the location and
    // DEFAULT_KEYSTORE_TYPE is used.
    // The location and type are quoted in the policy file, as in: "file:keys.jks", "jks"
    content = content.replace("\"", "").trim();
    String keyStoreType = DEFAULT_KEYSTORE_TYPE;

    int commaIndex = content.indexOf(',');
    if (commaIndex == -1) {
      commaIndex = content.length();
    } else {
      keyStoreType = content.substring(commaIndex + 1, content.length()).trim();
    }

    try {
      URL url = new URL(root, content.substring(0, commaIndex));
      // The stream opened here is handed straight to KeyStore.load; a load error is swallowed, so
      // the store is simply not added.
      initializeKeyStore(url.openStream(), keyStoreType, null);
    } catch (Exception e) {
    }

  }

  /**
   * Checks whether in the database of the <code>CertificateStorage</code>
   * implementation there is a certificate that can be used to verify the
   * signature of the given certificate.
   * 
   * @param checkedCertificate
   *            certificate to be verified
   * @return true if there is a certificate sufficient for verifying the
   *         signature of the given certificate is found in the database of the
   *         certificate storage - false otherwise
   */
  public boolean isCertTrustedBySomeCertInDB(X509Certificate checkedCertificate) {

    // Only trusted-certificate entries that hold an X509Certificate and are within their validity
    // period right now can serve as issuers. Key entries and expired or not-yet-valid certificates
    // are skipped.
    for (int i = 0; i < this.keyStores.size(); i++) {
      KeyStore ks = (KeyStore)this.keyStores.elementAt(i);
      try {
        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
          String alias = (String)aliases.nextElement();
          if (ks.isCertificateEntry(alias)) {
            Certificate certificate = ks.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
              X509Certificate cert = (X509Certificate)certificate;
              if (isValid(cert)) {
                try {
                  // verify throws when the signature was not made with this public key, so the
                  // first store entry whose key verifies it decides the result.
                  checkedCertificate.verify(cert.getPublicKey());
                  return true;
                } catch (Exception ce) {
                  // if signature cannot be verified the exception is discarded
                  // and the algorithm continues verifying with the next certificate
                }
              }
            }
          }
        }
      } catch (KeyStoreException kse) {
      }
    }
    return false;

  }

  /**
   * Lists the subject DNs (Distinguished Names) of the valid certificates
   * stored in the keystores of this <code>CertificateStorage</code>
   * implementation.
   * 
   * @return an array with all certificate DNs from the database of the
   *         <code>CertificateStorage</code> implementation or
   *         <code>null</code> if there are no such certificates.
   */
  public String[] getSubjectDNs() {
    // Created lazily, so when no valid certificate exists anywhere the method returns null, never
    // an empty array.
    Vector tmp = null;

    for (int i = 0; i < this.keyStores.size(); i++) {
      KeyStore ks = (KeyStore)this.keyStores.elementAt(i);
      try {
        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
          String alias = (String)aliases.nextElement();
          if (ks.isCertificateEntry(alias)) {
            Certificate certificate = ks.getCertificate(alias);
            if (certificate instanceof X509Certificate) {
              X509Certificate cert = (X509Certificate)certificate;
              if (isValid(cert)) {
                if (tmp == null) {
                  tmp = new Vector(10);
                }
                // Uses toString() of the subject DN, and no duplicates are removed: a certificate
                // held in both cacerts and the user keystore is listed twice.
                tmp.addElement(cert.getSubjectDN().toString());
              }
            }
          }
        }
      } catch (KeyStoreException e) {
      }
    }

    if (tmp == null) {
      return null;
    }

    String[] result = new String[tmp.size()];
    tmp.copyInto(result);
    return result;
  }

  /**
   * Common method to check if a certificate is valid, checks that current date
   * is in validity period.
   * 
   * @return true if certificate is valid
   */
  private boolean isValid(X509Certificate cert) {
    try {
      // Checks against the current system time; any exception, whether expired or not yet valid,
      // counts as invalid.
      cert.checkValidity();
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Checks whether the given certificate is trusted. This implementation trusts
   * only certificate entries that are stored in this <code>KeyStore</code>.
   * 
   * @param cert
   *            certificate for which the signer should be verified
   * @return <code>true</code> if the certificate is among the ones stored in
   *         the <code>KeyStore</code>.
   */
  public boolean isTrusted(X509Certificate cert) {
    for (int i = 0; i < this.keyStores.size(); i++) {
      KeyStore ks = (KeyStore)this.keyStores.elementAt(i);
      try {
        // getCertificateAlias matches the exact certificate against any entry in the store, and
        // unlike the other lookups this one does not check the validity period.
        if (ks.getCertificateAlias(cert) != null) {
          return true;
        }
      } catch (KeyStoreException kse) {
      }
    }
    return false;
  }

  /**
   * Returns the subject distinguished name of the specified certificate.
   * 
   * @param cert
   *            certificate, for which the subject distinguished name must be
   *            found
   * @return the subject distinguished name of the given certificate
   */
  public String getSubjectDN(X509Certificate cert) {
    // Uses getName() of the principal, while getSubjectDNs uses toString().
    return cert.getSubjectDN().getName();
  }

}

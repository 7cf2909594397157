/*
 * Declares the operations a certificate store offers: checking whether a certificate is trusted
 * directly or through another stored certificate, and reading subject DNs from a given certificate
 * or from every certificate in the store.
 */
package com.zalnoren.equinox.impl.services.cert;

import java.security.cert.X509Certificate;

public interface CertificateStorage {

  /** Checks if the given certificate is trusted
   * @param x509Cert
   * @return true or false
   */
  public boolean isTrusted(X509Certificate x509Cert);

  /** Checks if the certificate x509Cert is trusted by
   * some certificate in the storage
   * @param x509Cert
   * @return true or false
   */
  public boolean isCertTrustedBySomeCertInDB(X509Certificate x509Cert);
  
  /** Gets the subject DNs of all certificates in the storage
   * @return String array
   */
  public String [] getSubjectDNs();
  
  /** Gets the subject DN of the given certificate
   * @param x509Cert
   * @return subject DN
   */
  public String getSubjectDN(X509Certificate x509Cert);  
}

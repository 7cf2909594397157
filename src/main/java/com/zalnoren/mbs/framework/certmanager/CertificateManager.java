/*
 * Declares certificate database operations: parsing PEM certificates from files or streams,
 * checking whether a certificate or chain is present or trusted, describing chains as subject,
 * issuer and serial-number string arrays, matching a DN pattern against a bundle's certificate
 * issuer, and running OCSP checks under a configurable policy. Certificates and chains are typed
 * as Object, so their concrete classes come from the implementation. The OCSP policy constants are
 * plain int levels read and written through getOCSPPolicy and setOCSPPolicy. getStorage exposes
 * the CertificateStorage behind the lookups.
 */
package com.zalnoren.mbs.framework.certmanager;

import com.zalnoren.equinox.impl.services.cert.CertificateStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * Interface for the Certificate Manager allowing the presence of certificates
 * in the certificate database and the trust relationships between them. 
 * Trust relationship means that one certificate signs another one and that the 
 * first is trusted.
 *
 */
public interface CertificateManager {
	/**
	 * Checks whether the specified certificate chain is trusted by some of the
	 * certificates in the database i.e. whether some of the certificates is        
	 * signed by some of the certificates in the database.
	 * @param chain a certificate chain to be checked.
	 */
	public boolean isTrustedCertChain(Object chain);
	
	/**
	 * Gets the certificates in a file.	
	 * @param file The file object containing certificates in pem format.
	 * @return The certificates
	 */
	public Vector getCerts(File file) throws IOException;
	
	/**
	 * Gets the certificates in an input stream.	
	 * @param stream The input stream containing certificates in PEM format.
	 * @return The certificates
	 */

	public Vector getCerts(InputStream stream) throws IOException;
	/**
	 * Gets information about the trusted certificate chain that a certificate belongs to.
	 * The certificates are described by contextual strings. 
	 * @param cert The certificate. The type of the object is obligatory.
	 * @return If there is a trusted certificate chain, known objects from three(3) string arrays:
	 * - one for the certificate subjects, - one for the certificate issuers and one for the
	 * serial numbers are returned as the first element of the array.
	 * If the certificate does not belong to a trusted certificate chain, null is returned.
	 */	
	public String[][] getTrustedCertChainsInfo(Object cert);
	
	/**
	 * Checks whether the specified certificate is in the certificate storage.
	 * @param cert The certificate to be checked.
	 * @return True is the certificate is present in the database, otherwise false.
	 */
	public boolean isCertPresentInDB(Object cert);

	/**
	 * Checks whether a certificate chain that the specified certificate belongs to is trusted   
	 * by some certificate in the database i.e. whether some certificate
	 * from the chain that the specified certificate belongs to is signed by some certificate 
	 * in the database and there is a trust relationship between them.
	 * @return True if the certificate chain is trusted.
	 */
	public boolean isCertTrustedBySomeCertInDB(Object cert);
	
	/**
	 * Gets the subjects of the certificates which are stored in the database.
	 * @return The certificate subjects.
	 */
	public String[] getSubjectDNs();
	
	/**
	 * Gets the object representing the certificate which is saved in the database under a certain 
	 * identifier.
	 * @param id The certificate identifier of the certificate which should
	 * be taken from the database.
	 * @return The certificate object under the specified identifier or null if there is no certificates 
	 * saved for this identifier. The type of the object is obligatory.
	 */
	public Object getCerts(long id);

	/**
	 * Gets information about certificates in the certificates chain to which the certain 
	 * certificate belongs and which is saved from the database under a certain identifier.
	 * The certificates are described by contextual strings. 
	 * @param id  The certificate identifier of the certificate which should
	 * be taken from the database.
	 * @return If there is a certificate under the given identifier: one or more arrays of strings  
	 * containing the certificate subject, it's issuer and it's serial number. This array contains at least one array. 
	 * The last array in the one-dimensional array contains the trusted certificate which is signing the certificate above and so on. 
	 * The trusted certificate is the last array in the one-dimensional array.
	 * If there is no certificate under the given identifier, then null is returned. 
	 */
	public String[][] getTrustedCerts(long id);

	/**
	 * Matches the given DN for correspondence with the issuer of a given 
	 * bundle's certificate.  
	 * 
	 * @param b
	 *            bundle whose certificate must be checked by the issuer.
	 * @param dn
	 *            pattern for the DN. If valid it is the issuer of the bundle's certificate.
	 * @return true if the DN pattern matches, otherwise false.  
	 */	
	public boolean matchDNChain(Bundle b, String dn);
	
	
	/**
	 * The three OCSP policy levels are the ints 0, 1 and 2, the same type that getOCSPPolicy
	 * returns and setOCSPPolicy takes, so a policy is one of these values rather than a
	 * combination.
	 */
	public static final int OCSP_POLICY_OFF = 0;
	public static final int OCSP_POLICY_ON = 1;
	public static final int OCSP_POLICY_MUST = 2;
	
	/**
	 * Both overloads take the bundle location plus the certificate identifiers, either as raw
	 * bytes or as an Object, and report the outcome as an int.
	 */
	public int ocspCheck(String bundleLocation, byte[] certIds);
	public int ocspCheck(String bundleLocation, Object certIds);
	/**
	 * Unlike ocspCheck, the cancel call takes no bundle location or identifiers.
	 */
	public int ocspCheckCancel();
	public int getOCSPPolicy();
	public void setOCSPPolicy(int policy);
	/**
	 * The OCSP server address is kept as a plain String through this getter and setter pair.
	 */
	public String getOCSPServerURL();
	public void setOCSPServerURL(String url);
	
	/**
	 * Gives direct access to the CertificateStorage object rather than going through the query
	 * methods above.
	 */
	public CertificateStorage getStorage();
}

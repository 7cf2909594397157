package com.zalnoren.equinox.impl.services.cert.client;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Activator of the signed test bundle CertificateManagerEquinoxTest packs: gets the
 * CertificateManager service and prints one line of what its calls answer on the fixture's files
 * (framework property cert.test.dir), with OCSP asked of cert.test.ocsp.
 */
public class CertClient implements BundleActivator {

  public void start(BundleContext bc) throws Exception {
    ServiceReference ref = bc.getServiceReference(CertificateManager.class.getName());
    CertificateManager cm = (CertificateManager) bc.getService(ref);
    File dir = new File(bc.getProperty("cert.test.dir"));
    Vector trusted = cm.getCerts(new File(dir, "trusted.pem"));
    Vector untrusted = cm.getCerts(new File(dir, "untrusted.pem"));
    X509Certificate inter = (X509Certificate) trusted.elementAt(1);
    X509Certificate root = (X509Certificate) trusted.elementAt(2);
    int id = Arrays.asList(cm.getSubjectDNs()).indexOf(root.getSubjectDN().getName());
    cm.setOCSPServerURL(bc.getProperty("cert.test.ocsp"));
    cm.setOCSPPolicy(CertificateManager.OCSP_POLICY_MUST);
    System.out.println("certclient: trusted=" + cm.isTrustedCertChain(trusted)
        + " untrusted=" + cm.isTrustedCertChain(untrusted)
        + " present=" + cm.isCertPresentInDB(root) + "/" + cm.isCertPresentInDB(inter)
        + " signedByStore=" + cm.isCertTrustedBySomeCertInDB(inter) + "/" + cm.isCertTrustedBySomeCertInDB(untrusted.elementAt(0))
        + " chain=" + Arrays.asList(cm.getTrustedCertChainsInfo(inter)[0])
        + " byId=" + cm.getTrustedCerts(id)[0][0] + "/" + root.equals(cm.getCerts(id))
        + " match=" + cm.matchDNChain(bc.getBundle(), "*, O=Zal Test, S=Sofia, C=BG; cn=zal test root ca, o=zal test, c=bg")
        + "/" + cm.matchDNChain(bc.getBundle(), "CN=Rogue CA, O=Elsewhere, C=XX")
        + " ocsp=" + cm.getOCSPPolicy() + "," + cm.ocspCheck(bc.getBundle().getLocation(), (Object) null)
        + " storage=" + (cm.getStorage().getSubjectDNs().length == cm.getSubjectDNs().length));
  }

  public void stop(BundleContext bc) {
  }
}

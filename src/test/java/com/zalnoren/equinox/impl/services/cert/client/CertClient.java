package com.zalnoren.equinox.impl.services.cert.client;

import com.zalnoren.mbs.framework.certmanager.CertificateManager;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Activator of the test bundle CertificateManagerEquinoxTest packs: gets the CertificateManager
 * service and prints the subject of the last certificate it reads from the fixture's trusted.pem
 * (framework property cert.test.dir).
 */
public class CertClient implements BundleActivator {

  public void start(BundleContext bc) throws Exception {
    ServiceReference ref = bc.getServiceReference(CertificateManager.class.getName());
    CertificateManager cm = (CertificateManager) bc.getService(ref);
    Vector trusted = cm.getCerts(new File(bc.getProperty("cert.test.dir"), "trusted.pem"));
    System.out.println("certclient: " + ((X509Certificate) trusted.lastElement()).getSubjectDN().getName());
  }

  public void stop(BundleContext bc) {
  }
}

/*
 * Starts Equinox with the transaction stub, the certificate bundle and a CertClient bundle at
 * start levels 2, 3 and 4, and runs fw svcinfo on the CertificateManager service. The client must
 * be able to read the fixture's certificates through the service. The service must be registered
 * by bundle #2, and the listing must name the client bundle as a user.
 */
package com.zalnoren.equinox.impl.services.cert;

import static org.junit.Assert.assertTrue;

import com.zalnoren.equinox.impl.services.cert.client.CertClient;
import com.zalnoren.util.EquinoxRun;

import java.io.File;

import org.junit.Test;

/**
 * Job 9 through the bundle in Equinox: another bundle gets the CertificateManager it registers and
 * reads the fixture's certificates through it; fw svcinfo lists that bundle as its user.
 */
public class CertificateManagerEquinoxTest {

  @Test
  public void anotherBundleUsesTheCertificateManager() throws Exception {
    File dir = CertFixture.dir().getAbsoluteFile();
    File client = new File(dir, "client.jar");
    // Only the CertClient class is packed from test-classes, and the bundle imports the
    // certmanager package from the bundle under test.
    EquinoxRun.bundle(client, new File(EquinoxRun.TARGET, "test-classes"), new String[] {"Bundle-SymbolicName", "cert.client",
        "Bundle-Name", "Cert Client", "Bundle-Activator", CertClient.class.getName(),
        "Import-Package", "org.osgi.framework, com.zalnoren.mbs.framework.certmanager"},
        CertClient.class.getName().replace('.', '/') + ".class");
    // cert.test.dir tells CertClient where the fixture's trusted.pem lies.
    String out = EquinoxRun.run("fw svcinfo com.zalnoren.mbs.framework.certmanager.CertificateManager", false,
        "osgi.bundles=reference:file:" + EquinoxRun.jar("transaction-stub").getAbsolutePath() + "@2:start,reference:file:"
        + EquinoxRun.jar(null).getAbsolutePath() + "@3:start,reference:file:" + client + "@4:start",
        "mbs.parser.startup.onfwstart=true", "mbs.storage.empty=true", "cert.test.dir=" + dir);
    // The root is the last certificate in trusted.pem, so this line proves the client read the
    // whole file.
    assertTrue(out, out.contains("certclient: " + CertFixture.ROOT));
    assertTrue(out, out.contains("registered by bundle #2"));
    assertTrue(out, out.contains("Bundle #3 (Cert Client)"));
  }
}

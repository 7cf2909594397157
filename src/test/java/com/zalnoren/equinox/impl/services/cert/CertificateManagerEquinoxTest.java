package com.zalnoren.equinox.impl.services.cert;

import static org.junit.Assert.assertTrue;

import com.zalnoren.equinox.impl.services.cert.client.CertClient;
import com.zalnoren.util.EquinoxRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Job 9 through the bundle in Equinox: the CertificateManager it registers is got by another
 * bundle, signed by the fixture's leaf, whose calls work on the fixture's key store (found under
 * user.home) and certificates; fw svcinfo lists the registration and that bundle as its user.
 */
public class CertificateManagerEquinoxTest {

  @Test
  public void anotherBundleUsesTheCertificateManager() throws Exception {
    File dir = CertFixture.dir().getAbsoluteFile();
    File client = new File(dir, "client.jar");
    EquinoxRun.bundle(client, new File(EquinoxRun.TARGET, "test-classes"), new String[] {"Bundle-SymbolicName", "cert.client",
        "Bundle-Name", "Cert Client", "Bundle-Version", "1.0.0", "Bundle-Activator", CertClient.class.getName(),
        "Import-Package", "org.osgi.framework, com.zalnoren.mbs.framework.certmanager, com.zalnoren.equinox.impl.services.cert"},
        CertClient.class.getName().replace('.', '/') + ".class");
    CertFixture.jdkTool(dir, "jarsigner", "-keystore", "keys.p12", "-storepass", CertFixture.PASS, "client.jar", "leaf");
    resign(dir, client);

    // The storage reads <user.home>/.keystore, which only the child JVM's command line can set:
    // EquinoxRun starts <java.home>/bin/java, so a java.home whose java adds -Duser.home is lent it.
    String javaHome = System.getProperty("java.home");
    File bin = new File(dir, "jhome/bin");
    bin.mkdirs();
    File java = new File(bin, "java");
    Writer w = new FileWriter(java);
    w.write("#!/bin/sh\nexec '" + javaHome + "/bin/java' '-Duser.home=" + new File(dir, "home") + "' \"$@\"\n");
    w.close();
    java.setExecutable(true);
    ServerSocket s = new ServerSocket(0);
    int closedPort = s.getLocalPort();
    s.close();
    String out;
    System.setProperty("java.home", bin.getParent());
    try {
      out = EquinoxRun.run("fw svcinfo com.zalnoren.mbs.framework.certmanager.CertificateManager", false,
          "osgi.bundles=reference:file:" + EquinoxRun.jar("transaction-stub").getAbsolutePath() + "@2:start,reference:file:"
          + EquinoxRun.jar(null).getAbsolutePath() + "@3:start,reference:file:" + client + "@4:start",
          "osgi.signedcontent.support=true", "mbs.parser.startup.onfwstart=true", "mbs.storage.empty=true",
          "cert.test.dir=" + dir, "cert.test.ocsp=http://127.0.0.1:" + closedPort + "/");
    } finally {
      System.setProperty("java.home", javaHome);
    }
    assertTrue(out, out.contains("certclient: trusted=true untrusted=false present=true/false signedByStore=true/false"
        + " chain=[" + CertFixture.INTER + ", " + CertFixture.ROOT + "] byId=" + CertFixture.ROOT + "/true"
        + " match=true/false ocsp=2," + EquinoxCertificateManagerImpl.OCSP_NO_ANSWER + " storage=true"));
    assertTrue(out, out.contains("registered by bundle #2"));
    assertTrue(out, out.contains("Bundle #3 (Cert Client)"));
  }

  /**
   * Equinox 3.9 checks a signature made over the .SF file itself and names the key's algorithm
   * (rsaEncryption) in the signer info, while the JDK's jarsigner signs attributes and names
   * sha256WithRSA. So the jar's LEAF.RSA is made again in the older form, over jarsigner's .SF.
   */
  static void resign(File dir, File jar) throws Exception {
    Map<String, byte[]> entries = new HashMap<String, byte[]>();
    ZipInputStream zin = new ZipInputStream(new FileInputStream(jar));
    java.util.List<String> names = new java.util.ArrayList<String>();
    for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = zin.read(buf)) > 0;) {
        b.write(buf, 0, n);
      }
      names.add(e.getName());
      entries.put(e.getName(), b.toByteArray());
    }
    zin.close();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    FileInputStream in = new FileInputStream(new File(dir, "keys.p12"));
    ks.load(in, CertFixture.PASS.toCharArray());
    in.close();
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initSign((PrivateKey) ks.getKey("leaf", CertFixture.PASS.toCharArray()));
    sig.update(entries.get("META-INF/LEAF.SF"));
    Certificate[] chain = ks.getCertificateChain("leaf");
    X509Certificate signer = (X509Certificate) chain[0];
    ByteArrayOutputStream certs = new ByteArrayOutputStream();
    for (int i = 0; i < chain.length; i++) {
      certs.write(chain[i].getEncoded());
    }
    byte[] one = {1};
    byte[] sha256 = der(0x30, der(0x06, new byte[] {0x60, (byte) 0x86, 0x48, 1, 0x65, 3, 4, 2, 1}), der(0x05));
    byte[] pkcs = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1};
    byte[] signerInfo = der(0x30, der(0x02, one),
        der(0x30, signer.getIssuerX500Principal().getEncoded(), der(0x02, signer.getSerialNumber().toByteArray())),
        sha256, der(0x30, der(0x06, pkcs, new byte[] {1, 1}), der(0x05)), der(0x04, sig.sign()));
    byte[] signedData = der(0x30, der(0x02, one), der(0x31, sha256), der(0x30, der(0x06, pkcs, new byte[] {7, 1})),
        der(0xA0, certs.toByteArray()), der(0x31, signerInfo));
    entries.put("META-INF/LEAF.RSA", der(0x30, der(0x06, pkcs, new byte[] {7, 2}), der(0xA0, signedData)));
    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(jar));
    for (int i = 0; i < names.size(); i++) {
      zout.putNextEntry(new ZipEntry(names.get(i)));
      zout.write(entries.get(names.get(i)));
    }
    zout.close();
  }

  /** A DER element of the given tag holding the parts one after another. */
  static byte[] der(int tag, byte[]... parts) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < parts.length; i++) {
      body.write(parts[i]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int n = body.size();
    if (n < 0x80) {
      out.write(n);
    } else if (n < 0x100) {
      out.write(0x81);
      out.write(n);
    } else {
      out.write(0x82);
      out.write(n >> 8);
      out.write(n);
    }
    body.writeTo(out);
    return out.toByteArray();
  }
}

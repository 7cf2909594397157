package com.zalnoren.equinox.impl.services.cert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: makes, once per test JVM, the certificates and key stores the certificate manager
 * tests use, with the JDK's keytool. A root CA signs a signing CA, which signs the bundle signer
 * "leaf" (keys.p12 holds all three keys, leaf with its chain); a rogue CA signs a leaf with the
 * same subject. home/.keystore (JKS, the file KeystoreCertificateStorageImpl reads under user.home)
 * trusts the root alone. trusted.pem holds leaf, signing CA and root (gencert writes the
 * signing CA after the leaf); untrusted.pem the rogue pair.
 */
public final class CertFixture {

  public static final String PASS = "secret";
  public static final String ROOT = "CN=Zal Test Root CA, O=Zal Test, C=BG";
  public static final String INTER = "CN=Zal Signing CA, OU=Signing, O=Zal Test, ST=Sofia, C=BG";
  public static final String LEAF = "CN=Bundle Signer, OU=Dev, O=Zal Test, C=BG";

  private static File dir;

  private CertFixture() {
  }

  public static synchronized File dir() throws Exception {
    if (dir != null) {
      return dir;
    }
    File d = new File("target/cert-fixture");
    deleteTree(d);
    new File(d, "home").mkdirs();
    key(d, "root", ROOT, "-ext", "bc:c");
    key(d, "inter", INTER);
    sign(d, "inter", "root", "-ext", "bc:c");
    key(d, "leaf", LEAF);
    sign(d, "leaf", "inter");
    key(d, "rogue", "CN=Rogue CA, O=Elsewhere, C=XX", "-ext", "bc:c");
    key(d, "rleaf", LEAF);
    sign(d, "rleaf", "rogue");
    keytool(d, "-exportcert", "-rfc", "-alias", "root", "-file", "root.pem", "-keystore", "keys.p12", "-storepass", PASS);
    keytool(d, "-exportcert", "-rfc", "-alias", "rogue", "-file", "rogue.pem", "-keystore", "keys.p12", "-storepass", PASS);
    keytool(d, "-importcert", "-noprompt", "-alias", "root", "-file", "root.pem", "-keystore", "home/.keystore",
        "-storetype", "JKS", "-storepass", PASS);
    cat(d, "trusted.pem", new String[] {"leaf.pem", "root.pem"});
    cat(d, "untrusted.pem", new String[] {"rleaf.pem", "rogue.pem"});
    dir = d;
    return d;
  }

  private static void key(File d, String alias, String dn, String... ext) throws Exception {
    List<String> a = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", alias, "-dname", dn, "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "3650", "-keystore", "keys.p12", "-storepass", PASS));
    a.addAll(Arrays.asList(ext));
    keytool(d, a.toArray(new String[0]));
  }

  /** Has issuer sign alias's key into alias.pem and puts the reply (with its chain) back. */
  private static void sign(File d, String alias, String issuer, String... ext) throws Exception {
    keytool(d, "-certreq", "-alias", alias, "-file", alias + ".csr", "-keystore", "keys.p12", "-storepass", PASS);
    List<String> a = new ArrayList<String>(Arrays.asList("-gencert", "-rfc", "-alias", issuer, "-infile", alias + ".csr",
        "-outfile", alias + ".pem", "-validity", "3650", "-keystore", "keys.p12", "-storepass", PASS));
    a.addAll(Arrays.asList(ext));
    keytool(d, a.toArray(new String[0]));
    keytool(d, "-importcert", "-noprompt", "-alias", alias, "-file", alias + ".pem", "-keystore", "keys.p12", "-storepass", PASS);
  }

  public static void keytool(File d, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/keytool");
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).start();
    p.getOutputStream().close();
    String out = new String(readAll(p.getInputStream()));
    if (p.waitFor() != 0) {
      throw new IllegalStateException("keytool " + cmd + ": " + out);
    }
  }

  private static void cat(File d, String to, String[] from) throws Exception {
    OutputStream out = new FileOutputStream(new File(d, to));
    for (int i = 0; i < from.length; i++) {
      out.write(Files.readAllBytes(new File(d, from[i]).toPath()));
    }
    out.close();
  }

  private static byte[] readAll(java.io.InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void deleteTree(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      deleteTree(files[i]);
    }
    f.delete();
  }
}

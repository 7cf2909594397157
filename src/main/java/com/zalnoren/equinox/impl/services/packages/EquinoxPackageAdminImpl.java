/*
 * The PackageAdmin service of this bundle on Equinox: the OSGi calls go to the framework's own
 * PackageAdmin, and getPackage prints the exported packages with their exporters and importers.
 */
package com.zalnoren.equinox.impl.services.packages;

import com.zalnoren.mbs.framework.packages.PackageAdmin;

import java.io.IOException;
import java.io.PrintStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * Hands every OSGi PackageAdmin call straight to the framework's own PackageAdmin, fetched once in
 * the constructor and kept in fwPkgAdmin for the object's whole life. Only getPackage adds its own
 * work: it asks that service for exported packages and prints each one with its version, exporter
 * and importers. The framework's PackageAdmin service must be registered before this object is
 * built.
 */
public class EquinoxPackageAdminImpl implements PackageAdmin {

  /** The framework's PackageAdmin, which every OSGi call is handed to. */
  org.osgi.service.packageadmin.PackageAdmin fwPkgAdmin;

  public EquinoxPackageAdminImpl(BundleContext bc) {
    // The service is looked up once, with no tracking, and nothing here calls ungetService on it.
    fwPkgAdmin = (org.osgi.service.packageadmin.PackageAdmin) bc.getService(
      bc.getServiceReference(org.osgi.service.packageadmin.PackageAdmin.class.getName()));
  }

  public void getPackage(String name, PrintStream stream) throws IOException {
    // The cast to Bundle picks the per-bundle overload, because a bare null would be ambiguous
    // between the two overloads; a null bundle asks for the packages of all bundles.
    ExportedPackage[] pkgs = (name == null) ? fwPkgAdmin.getExportedPackages((Bundle) null)
                                            : fwPkgAdmin.getExportedPackages(name);
    // A null and an empty result are treated alike: one line is printed and nothing else, e.g.
    // "Package a.b is not exported." for name "a.b".
    if (pkgs == null || pkgs.length == 0) {
      stream.println(name == null ? "No exported packages." : "Package " + name + " is not exported.");
      return;
    }
    for (int i = 0; i < pkgs.length; i++) {
      Bundle exporter = pkgs[i].getExportingBundle();
      // For example, package com.x at version 1.0.0 that is pending removal prints as: com.x;
      // version="1.0.0" <removal pending>.
      stream.println(pkgs[i].getName() + "; version=\"" + pkgs[i].getVersion() + "\""
        + (pkgs[i].isRemovalPending() ? " <removal pending>" : ""));
      // An exporter that is null prints as "-".
      stream.println("  exported by: " + (exporter == null ? "-" : name(exporter)));
      Bundle[] importers = pkgs[i].getImportingBundles();
      if (importers != null) {
        for (int j = 0; j < importers.length; j++) {
          stream.println("  imported by: " + name(importers[j]));
        }
      }
    }
  }

  /**
   * Prints as "symbolicName [id]", e.g. "org.foo [12]"; a bundle with no symbolic name prints
   * "null [12]".
   */
  private static String name(Bundle b) {
    return b.getSymbolicName() + " [" + b.getBundleId() + "]";
  }

  public ExportedPackage[] getExportedPackages(Bundle bundle) {
    return fwPkgAdmin.getExportedPackages(bundle);
  }

  public ExportedPackage[] getExportedPackages(String name) {
    return fwPkgAdmin.getExportedPackages(name);
  }

  public ExportedPackage getExportedPackage(String name) {
    return fwPkgAdmin.getExportedPackage(name);
  }

  public void refreshPackages(Bundle[] bundles) {
    fwPkgAdmin.refreshPackages(bundles);
  }

  public boolean resolveBundles(Bundle[] bundles) {
    return fwPkgAdmin.resolveBundles(bundles);
  }

  public RequiredBundle[] getRequiredBundles(String symbolicName) {
    return fwPkgAdmin.getRequiredBundles(symbolicName);
  }

  public Bundle[] getBundles(String symbolicName, String versionRange) {
    return fwPkgAdmin.getBundles(symbolicName, versionRange);
  }

  public Bundle[] getFragments(Bundle bundle) {
    return fwPkgAdmin.getFragments(bundle);
  }

  public Bundle[] getHosts(Bundle bundle) {
    return fwPkgAdmin.getHosts(bundle);
  }

  public Bundle getBundle(Class clazz) {
    return fwPkgAdmin.getBundle(clazz);
  }

  public int getBundleType(Bundle bundle) {
    return fwPkgAdmin.getBundleType(bundle);
  }
}

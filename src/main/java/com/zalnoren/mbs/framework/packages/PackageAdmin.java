/*
 * The framework's PackageAdmin, plus getPackage, which prints the exported packages (all of them,
 * or those with the given name) for the "fw pkginfo" command.
 */
package com.zalnoren.mbs.framework.packages;

import java.io.IOException;
import java.io.PrintStream;

public interface PackageAdmin extends org.osgi.service.packageadmin.PackageAdmin {

  /**
   * Prints the exported packages named name, or every exported package when name is null.
   */
  public void getPackage(String name, PrintStream stream) throws IOException;
}

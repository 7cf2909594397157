/*
 * Manages functional groups: named sets of permissions that bundles can be put into.
 * FrameworkAccess extends it.
 */
package com.zalnoren.mbs.framework.policy;

import org.osgi.framework.Bundle;
import org.osgi.service.permissionadmin.PermissionInfo;

public interface PolicyManager {

  public FunctionalGroup createFunctionalGroup(String alias, String description,
      Bundle source, String localizationFile, PermissionInfo[] permissions, boolean store);

  public FunctionalGroup[] listFunctionalGroups();

  public FunctionalGroup getFunctionalGroup(String alias);

  public boolean deleteFunctionalGroup(String alias);
}

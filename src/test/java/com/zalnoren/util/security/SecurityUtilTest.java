/*
 * SecurityUtil/PrivilegedRunner under a SecurityManager: a privileged SecurityUtil reads a
 * property for a caller that has no permissions while a plain one can't, and the exception the
 * dispatcher throws reaches the caller as it is.
 */
package com.zalnoren.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNoException;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import org.junit.Test;

public class SecurityUtilTest {

  @Test
  public void privilegedCallsUnderASecurityManager() throws Exception {
    // The property is set before the security manager is installed.
    System.setProperty("rmtest.flag", "true");
    Policy old = Policy.getPolicy();
    // A policy granting everything keeps the test's own code unaffected by the manager; only what
    // runs in the empty context below is restricted.
    Policy.setPolicy(new Policy() {
      public PermissionCollection getPermissions(ProtectionDomain d) {
        Permissions p = new Permissions();
        p.add(new AllPermission());
        return p;
      }

      public boolean implies(ProtectionDomain d, Permission p) {
        return true;
      }
    });
    try {
      System.setSecurityManager(new SecurityManager());
    } catch (UnsupportedOperationException e) {
      // Newer JVMs refuse setSecurityManager by default, and the test is then skipped rather than
      // failed.
      Policy.setPolicy(old);
      assumeNoException(e);
    }
    try {
      // a caller with no permissions at all
      AccessControlContext none = new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});
      // The empty context limits the run to no permissions, so the property can be read only when
      // SecurityUtil asserts its own privilege. The test expects that with true and not with
      // false.
      boolean[] read = (boolean[]) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return new boolean[] {new SecurityUtil(true).getBooleanProperty("rmtest.flag"),
            new SecurityUtil(false).getBooleanProperty("rmtest.flag")};
        }
      }, none);
      assertTrue(read[0]);
      assertFalse(read[1]);

      final IOException thrown = new IOException("x");
      try {
        new SecurityUtil(true).doPrivileged(new PrivilegedDispatcher() {
          public Object dispatchPrivileged(int code, Object target, Object a0, Object a1, Object a2) throws Exception {
            throw thrown;
          }
        }, 1, null, null, null);
        fail();
      } catch (IOException e) {
        // Comparing with the very instance thrown shows the exception reaches the caller
        // unwrapped.
        assertEquals(thrown, e);
      }
    } finally {
      // The manager is removed before the policy is restored, so later tests run unrestricted.
      System.setSecurityManager(null);
      Policy.setPolicy(old);
    }
  }
}

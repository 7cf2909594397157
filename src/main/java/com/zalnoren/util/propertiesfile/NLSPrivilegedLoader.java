/*
 * Runs NLS.load for NLS.initializeMessages through PrivilegedRunner: the target is the bundle
 * name and the first argument the message class.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.security.PrivilegedDispatcher;

class NLSPrivilegedLoader implements PrivilegedDispatcher {

  public Object dispatchPrivileged(int code, Object target, Object args0, Object args1, Object args2)
    throws Exception {
    NLS.load((String) target, (Class) args0);
    return null;
  }
}

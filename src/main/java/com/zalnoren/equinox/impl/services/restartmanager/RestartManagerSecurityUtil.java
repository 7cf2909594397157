/*
 * Routes restart-manager operations by numeric code: execute hands this dispatcher to a shared
 * SecurityUtil, and dispatchPrivileged casts the target to EquinoxRestartManagerImpl and calls the
 * matching method.
 */
package com.zalnoren.equinox.impl.services.restartmanager;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

public class RestartManagerSecurityUtil implements PrivilegedDispatcher {
  
   final static int STORE = 1;
   final static int LOAD = 2;
   final static int STOP_BUNDLE = 3;
    
   RestartManagerSecurityUtil(){
   
   }
   
   static SecurityUtil security = new SecurityUtil(true);
    
   public Object dispatchPrivileged(int code, Object target, Object args0, Object args1, Object args2)
       throws Exception {
 
     EquinoxRestartManagerImpl impl = (EquinoxRestartManagerImpl) target;
     Object ret = null;
     
     // STOP_BUNDLE expects args0 to be an Integer, and LOAD expects an int[] and a String[]; an
     // unknown code does nothing and returns null.
     switch (code) {
       case STORE:   impl.store1(); break;
       case STOP_BUNDLE: impl.stopBundle0(((Integer)args0).intValue()); break;
       case LOAD:  ret = impl.load0((int[])args0, (String[])args1); break;
     }
     
     return ret;
   }
   
   Object execute(int code, Object target, Object args0, Object args1) throws Exception {
     return security.doPrivileged(this, code, target, args0, args1);
   }
}

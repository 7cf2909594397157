/*
 * Saves restart parameters, a restart type and a reason to the bundle data file "rs" with Java
 * serialization, and reads them back once on the next start. The public entry points (store0,
 * load, stopBundle) do nothing themselves but go through the shared RestartManagerSecurityUtil,
 * which calls back store1, load0 or stopBundle0. Exceptions on these paths are swallowed or turned
 * into a null result. save writes an object, an int and a UTF string, and load0 must read them
 * back in that same order.
 */
package com.zalnoren.equinox.impl.services.restartmanager;

import com.zalnoren.mbs.impl.services.restartmanager.AbstractRestartManager;
import com.zalnoren.util.UtilActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.BundleContext;

public class EquinoxRestartManagerImpl extends AbstractRestartManager {

  public EquinoxRestartManagerImpl(BundleContext bc) {
    super(bc);
  }

  static RestartManagerSecurityUtil security = new RestartManagerSecurityUtil();
  
  public void store0() {
    try {
      security.execute(RestartManagerSecurityUtil.STORE, this, null, null);
    } catch (Exception e) {
    }
  }

  protected void store1() { 
    save();
  }
  
  public void save(){

      OutputStream os= null;
      ObjectOutputStream oos= null;
      try{

        os= new FileOutputStream(context.getDataFile("rs"));
        oos= new ObjectOutputStream(os);
  
        // Write order (params, type, reason) must match the read order in load0, or
        // deserialization misreads the stream.
        oos.writeObject(restartParams);
        oos.writeInt(restartType);
        oos.writeUTF(restartReason);
      
      } catch(Exception ignore){
        if ( isDebugEnabled()) {
            printDebugTrace(null, ignore);
          }      
    
      } finally {
          try{
            if(oos!=null)
              oos.close();
            if(os!=null)
              os.close();
          }catch(Exception ee){
          
         }
      }
  }

  /**
   * This method tries to load a <code>Dictionary</code> object with restart
   * parameters, along with the restart type and reason, from the stored file.
   */
  protected Dictionary load(int[] type, String[] reason) throws Exception {
    try {
      // Any failure, including a missing "rs" file, comes back as null instead of propagating.
      return (Dictionary) security.execute(RestartManagerSecurityUtil.LOAD, this, type, reason);
    } catch (Exception e) {
      return null;
    }
    
  }
  
  protected Dictionary load0(int[] type, String[] reason) throws Exception {
    InputStream is = null;
    ObjectInputStream ois = null;

    try {
      is = new FileInputStream(context.getDataFile("rs"));
      if (is == null) {
        if ( isDebugEnabled()) {
          printDebugTrace("No stored dictionary found during RestartManager bootup!", null);
        }
        throw new Exception("No stored dictionary found during RestartManager bootup!");
      }
      ois = new ObjectInputStream(is);
      
      Dictionary params = (Dictionary) ois.readObject();
      // A dictionary whose only entry is RESTART_PARAMS = "no params" is a marker for having no
      // parameters and is returned as null.
      if (params.size() == 1) {
        String value = (String)params.get("RESTART_PARAMS");
        if (value != null && value.equals("no params")) {
          params = null;
        }
      }

      // Results are returned through the caller's one-element arrays, so type and reason must each
      // have length at least 1.
      type[0] = ois.readInt();
      reason[0] = ois.readUTF();
      return params;
    } finally {
      try {
        if (ois != null) {
          ois.close();
        }

        if (is != null) {
          is.close();
        }
      } catch (Exception ee) {
        if ( isDebugEnabled()) {
          printDebugTrace(null, ee);
        }
      } finally {
        // The file is deleted whether or not the read succeeded, so stored restart data can be
        // read at most once.
        File f = context.getDataFile("rs");
        f.delete();
      }
    }

  }

  /**
   * Checks if DebugLevel is enabled on LOG.
   *
   * @return true if debug is enabled.
   */
  protected boolean isDebugEnabled() {
    // Both conditions are required: debug level exactly 2 and LOG_DEBUG set.
    return UtilActivator.debugLevel == 2 && UtilActivator.LOG_DEBUG;
  }

  /**
   * Prints message and throwable to the log stream.
   *
   * @param message
   *            the message to print.
   * @param t
   *            throwable to print.
   */
  protected void printDebugTrace(String message, Throwable t) {
    UtilActivator.log.debug(message, t);
  }


  protected void checkPermission() {
    SecurityManager sm = System.getSecurityManager();
    // Without a security manager, no check is made.
    if(sm != null)
      sm.checkPermission(new AdminPermission(context.getBundle(), "execute"));
  }

  protected void stopBundle(int param) {
    try {
      security.execute(RestartManagerSecurityUtil.STOP_BUNDLE, this, new Integer(param), null);
    } catch (Exception e) {
    }
  }
  
  protected void stopBundle0(int param) {
    // Exit code is 22 plus param, so param 1 gives 23; it is also published as the
    // eclipse.exitcode system property before shutdown.
    int exitCode = 22 + param;

    System.getProperties().put("eclipse.exitcode", Integer.toString(exitCode));
    try {
      // If shutdown throws, System.exit is never reached and only the stack trace is printed.
      EclipseStarter.shutdown();
      System.exit(exitCode);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}

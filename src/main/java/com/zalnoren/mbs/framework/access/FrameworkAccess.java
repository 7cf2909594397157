/*
 * Declares the hooks that framework-level code calls to install and update bundles in chosen
 * storage roots, look up bundles, resources, services and classes for a given bundle, and report
 * logging, debug output and framework events. Every method is abstract, so state, threading and
 * null handling come from the implementing class, and the interface imposes no call order of its
 * own. Many methods take the Bundle to act on as an explicit argument next to the usual data.
 */
package com.zalnoren.mbs.framework.access;

import com.zalnoren.mbs.framework.policy.PolicyManager;
import com.zalnoren.mbs.framework.uem.UncaughtExceptionManager;
import com.zalnoren.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Provides hooks for major framework aspects to be controlled or modified.
 *
 */
public interface FrameworkAccess extends PolicyManager {
  
  /**
   * The two file-based overloads differ only in their second argument: a persistence flag here, a
   * separate install location string in the next one.
   */
  public Bundle installBundleFromFile(String location, boolean persistentBundle)
                                                                  throws BundleException;
  public Bundle installBundleFromFile(String location, String installLocation)
                                                                  throws BundleException;
  /**
   * Unlike the file-based installs, the content is read from a caller-supplied stream, and a
   * deployment version range string selects the storage.
   */
  public Bundle installBundleInSpecificStorage(String location, String deploymentVersionRange, 
      InputStream is, boolean persistentBundle) throws BundleException;
  
  /**
   * getLastMountTime and getBundlesInRoot both take a storage root string, the same kind of value
   * this method returns.
   */
  public String[] getStorageRoots();
  public long getLastMountTime(String storageRoot);
  public Bundle[] getBundlesInRoot(String storageRoot);
  /**
   * The update overloads mirror the installs: one works from a location, the other from a stream
   * plus location, and both send log output to the given PrintStream.
   */
  public void updateBundle(Bundle bundle, String location, 
      boolean persistentBundle, PrintStream resManLogger) throws BundleException;
  public void updateBundle(Bundle bundle, InputStream is, 
      String location, boolean persistentBundle, PrintStream resManLogger) 
                                                            throws BundleException;
  /**
   * The boolean reports whether the storage directory at the location is now available or not.
   */
  public void storageDirStateChanged(String location, boolean available);
  public void clearStorageGarbage(PrintStream resManLogger);
  public String getFileUrl(URL url) throws IOException;
  public int getFrameworkStateStamp();
  public void storeResolveInfo();
  public boolean isLazyServiceReferenced(ServiceReference serviceRef);
  public int getLazyState(Bundle bundle);
  public void startLazy(Bundle bundle) throws BundleException;

  public InputStream getResource(Bundle bundle, String name); 
  public InputStream getEntry(Bundle bundle, String path, String name); 
  public BundleContext getBundleContext(Bundle bundle);
  public Bundle[] getBundles(String symbolicName);
  public Bundle getBundle(String symbolicName);
  public Bundle getBundle(ClassLoader classLoader);
  public String getBundleFilePath(Bundle bundle);
  public void setDynamicImportAll(Bundle bundle) 
                         throws IllegalArgumentException,
                                IllegalStateException,
                                SecurityException;
  /**
   * The layer bundle is a separate argument from the bundle being defined into, and all three
   * declared exceptions are unchecked except ClassNotFoundException.
   */
  public Class defineClass(Bundle bundle, String className, Bundle layerBundle)
                           throws ClassNotFoundException,
                                  IllegalStateException,
                                  SecurityException;
  public void setResolvable(boolean isResolvable, Bundle bundle) throws BundleException;

  public void extendLocalPermissions(Bundle lmbsBundle, 
                                     Object localPermission);
  
  /**
   * The return type is Object, so callers cast the result to the domain type themselves.
   */
  public Object getProtectionDomain(Bundle b);//returns Bundle Protection Domain
  
  /**
   * The two hasHeader overloads differ only in whether a particular bundle is named.
   */
  public boolean hasHeader(Bundle bundle, String headerName);

  public boolean hasHeader(String headerName);
  
  public ServiceReference getServiceReference(String clazz, 
                                              Bundle bundle);
  public ServiceReference[] getServiceReferences(String clazz, 
                                                 String filter, Bundle bundle)
                                                 throws InvalidSyntaxException;
  /**
   * getService and ungetService pair up per bundle, and ungetServices releases a whole Vector of
   * references in one call.
   */
  public Object getService(ServiceReference reference, Bundle bundle);
  public void ungetServices(Vector references, Bundle bundle);
  public boolean ungetService(ServiceReference reference, Bundle bundle);

  public boolean debug(String[] args, PrintStream printStream);
  public void flushDumps();

  public void log(String mess, boolean toErr);
  
  public void trigger(String watchName);
  public Logger getFrameworkLogger();
  public String[] getMainArgs();
  
  
  /**
   * The event type is a plain int, with the related bundle and an optional throwable passed
   * alongside.
   */
  public void postFrameworkEvent(int type, Bundle bundle, Throwable throwable);
  
  /**
   * Sets Uncaught Exception Manager.
   */
  public void setUncaughtExceptionManager(UncaughtExceptionManager uem);
}

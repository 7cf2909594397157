/*
 * Implements the FrameworkAccess contract on top of a plain OSGi BundleContext. Real behaviour
 * exists only for installing bundles, updating a bundle from a location, enabling and disabling
 * its resolving, querying manifest headers, opening resource and entry streams, mapping a class
 * loader to its bundle, and making service calls on behalf of another bundle. Installs go through
 * the context given to the constructor, either straight from a file URL or after copying a stream
 * into a storage directory. Service calls read a bundle's private parent field by reflection, get
 * that parent's BundleContext by calling its declared getContext reflectively, and delegate to
 * that context. Resolving is disabled through Equinox's PlatformAdmin. Most other members return
 * null, zero, false or an empty string, do nothing, or throw.
 */
package com.zalnoren.equinox.impl.services.access;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.mbs.framework.uem.UncaughtExceptionManager;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Dictionary;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.permissionadmin.PermissionInfo;

public class EquinoxFWAImpl implements FrameworkAccess {

  /**
   * Context supplied at construction; it is used for installs and for listing all bundles, while
   * the service methods use a parent bundle's own context instead.
   */
  BundleContext bc;

  /** Policy name of the DisabledInfo that setResolvable adds and removes. */
  static final String DISABLED_POLICY = "com.zalnoren.util.fw";

	public EquinoxFWAImpl(BundleContext bc) {
    this.bc = bc;
  }

	public Bundle installBundleFromFile(String location, boolean inTheSameStorage)
			throws BundleException {
		// Delegates with the location serving both as the install location and as the path of the
		// file to read.
		return installBundleFromFile(location, location);
	}

	public Bundle installBundleFromFile(String location, String fileName)
			throws BundleException {
		Bundle installedBundle = null;
		URL url;
		File file = new File(fileName);
		InputStream in;

		try {
			// The reference: form is tried first. Any failure other than a BundleException, such
			// as a MalformedURLException when no handler is registered for reference:, falls back
			// to a plain file: URL below.
			url = new URL("reference:file:" + file.getCanonicalPath());
			in = url.openStream();
			installedBundle = bc.installBundle(location, in);
		} catch (BundleException e) {
			// A BundleException from the framework is rethrown unchanged, so the fallback is taken
			// only for other failures.
			throw e;
		} catch (Throwable t) {
			try {
				url = new URL("file:" + file.getCanonicalPath());
				in = url.openStream();
				installedBundle = bc.installBundle(location, in);
			} catch (BundleException e) {
				throw e;
			} catch (Throwable t1) {
				// Only the second failure is wrapped; the first one is discarded.
				throw new BundleException(t1.getMessage(), t1);
			}
		}
		return installedBundle;


	}

	public Bundle installBundleInSpecificStorage(String storageRoot,
			String location, InputStream in, boolean setSymbolicNameAsLocation)
			throws BundleException {
		Bundle bundle = null;
		// Recorded before storageRoot is defaulted, because a null root means the copied file is
		// temporary (installed by value, then deleted), while a given root keeps the file and
		// installs it by reference.
		boolean inMainStorage = (storageRoot == null);
		File createdFile = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		JarFile jar = null;

		try {
			if (storageRoot == null) {
				storageRoot = System.getProperty("mbs.equinox.install.dir",
						System.getProperty("user.dir"));
			}
			File target = new File(storageRoot + File.separator + location);
			// A location that resolves outside the root is rejected before anything is written.
			// For example, root /opt/b with location ../x.jar canonicalises to /opt/x.jar, which
			// does not start with /opt/b/.
			if (!isInside(new File(storageRoot + File.separator), target)) {
				throw new BundleException("Invalid bundle location: " + location);
			}
			createdFile = target;
			String absFileName = createdFile.getAbsolutePath();
			// Overwrites any existing file at that path. The caller's stream is read to its end
			// but is not closed here.
			outputStream = new FileOutputStream(createdFile);
			byte buffer[] = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			if (setSymbolicNameAsLocation) {
				jar = new JarFile(new File(absFileName));
				Manifest manifest = jar.getManifest();
				Attributes atts = manifest.getMainAttributes();
				String rawSymbolicName =
					atts.getValue("Bundle-SymbolicName");  //$NON-NLS-1$
				// A manifest with Bundle-SymbolicName a.b.c gives the location osgi-dp:a.b.c. The
				// raw header value is used as is, including any attributes after a semicolon.
				location = "osgi-dp:" + rawSymbolicName;
				jar.close();
			}

			if (inMainStorage) {
				inputStream = new BufferedInputStream(
          new FileInputStream(createdFile));
				bundle = bc.installBundle(location, inputStream);
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				// In the main storage the copy is removed once the framework has read it from the
				// stream. In a given root the file stays, because the reference: install points at
				// it.
				createdFile.delete();
			}
			else {
				URL url = new URL("reference:file:" + absFileName);
				InputStream is = url.openStream();
				bundle = bc.installBundle(location, is);
			}
			return bundle;
		} catch (Throwable t) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
				}
			}
			if (createdFile != null) {
				createdFile.delete();
			}
			if (t instanceof BundleException) {
				throw (BundleException)t;
			}
			throw new BundleException(t.getMessage(), t);
		}
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /opt/b2/x from passing as inside /opt/b.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public String[] getStorageRoots() {
		return null;
	}

	public Bundle[] getBundlesInRoot(String storageRoot) {
		return null;
	}

	public void updateBundle(final Bundle b, final String url,
			final boolean keep, final PrintStream stream) {
		// Without a url the bundle is updated from its own location. An OSGi update keeps the
		// bundle's data files, which is what keep asks for.
		try {
			if (url == null) {
				b.update();
			} else {
				b.update(new URL(url).openStream());
			}
			stream.println(NLS.fmt("Bundle with ID {0} was updated.", Long.toString(b.getBundleId())));
		} catch (Exception e) {
			stream.println(NLS.fmt("Exception: Unable to update {0} bundle!", Long.toString(b.getBundleId())));
			stream.println(e);
		}
	}

	public void updateBundle(final Bundle b, final InputStream is,
			final String url, final boolean keep, final PrintStream stream) {
	}

	public void storageDirStateChanged(final String dirName,
		final boolean isPlugged) {
	}

	public void clearStorageGarbage(final PrintStream stream) {
	}

	public String getFileUrl(final URL resourceUrl) {
		return "";
	}

	public int getFrameworkStateStamp() {
		return 0;
	}

	public FunctionalGroup createFunctionalGroup(String alias,
			String description, Bundle source, String localizationFile,
			PermissionInfo[] permissions, boolean store) {
		return null;
	}

	public FunctionalGroup[] listFunctionalGroups() {
		return null;
	}

	public FunctionalGroup getFunctionalGroup(String alias) {
		return null;
	}


	public boolean deleteFunctionalGroup(String alias) {
		return false;
	}

	public Object getProtectionDomain(Bundle b) {
		return null ;
	}

	public boolean isLazyServiceReferenced(ServiceReference ref) {
		return false;
	}

	public int getLazyState( Bundle b ) {
		return 0 ;
	}

	public void startLazy(Bundle b) {}

	public InputStream getResource(Bundle bundle, String name) {
		InputStream in = null;
		URL url = bundle.getResource(name);
		if (url != null) {
			try {
				in = url.openStream();
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return in;
	}

	public InputStream getEntry(Bundle bundle, String path, String name) {
		InputStream in = null;
		URL url = bundle.getEntry(path);
		if (url != null) {
			try {
				in = url.openStream();
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return in;
	}

	/**
	 * Searches from the bundle's runtime class upward for a declared no-argument getContext, makes
	 * it accessible and returns its result. A class that lacks the method, or whose call throws,
	 * is skipped in favour of its superclass. The search stops at Object and returns null if
	 * nothing matched.
	 */
	public BundleContext getBundleContext(Bundle b) {
		Method method = null;
		BundleContext bundleContext = null;

		// Walk up the bundle's class hierarchy looking for a declared getContext() method
		Class clazz = b.getClass();
		while (clazz != Object.class) {
			try {
				method = clazz.getDeclaredMethod("getContext", null);
				if (method != null) {
					method.setAccessible(true);
					bundleContext = (BundleContext) method.invoke(b, null);
					return bundleContext;
				}
			}
			catch (Exception e) {
				clazz = clazz.getSuperclass();
			}
		}

		return bundleContext;
	}

  public void postFrameworkEvent(int type, Bundle b, Throwable t) {
  }

	/**
	 * Reads the private field named parent from the bundle's runtime class only, not its
	 * superclasses. Any failure prints a stack trace and yields null, which makes the service
	 * methods below return null or false, or do nothing.
	 */
	private Bundle getParentBundle(Bundle fakeBundle) {
		Field field = null;
		Bundle bundle = null;

		try {
			field = fakeBundle.getClass().getDeclaredField("parent");
			field.setAccessible(true);
			bundle = (Bundle) field.get(fakeBundle);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}

		return bundle;
	}

	public ServiceReference getServiceReference(String name, Bundle impl) {
		return null;
	}

	public ServiceReference[] getServiceReferences(String name,
			String filter, final Bundle impl)
			throws InvalidSyntaxException {
		BundleContext bundleContext = null;
		Bundle bundle = getParentBundle(impl);
		if (bundle != null) {
			bundleContext = getBundleContext(bundle);
			// Uses getAllServiceReferences on the parent's context, so the results are not
			// narrowed to services whose classes the caller can load.
			return bundleContext.getAllServiceReferences(name, filter);
		}
		return null;
	}

	public Object getService(final ServiceReference reference,
			final Bundle b) {
		Bundle bundle = getParentBundle(b);
		if (bundle != null) {
			BundleContext bundleContext = getBundleContext(bundle);
			return bundleContext.getService(reference);
		}
		return null;
	}

	public void ungetServices(final Vector serviceReferences, final Bundle b) {
		Bundle bundle = getParentBundle(b);
		if (bundle != null) {
			BundleContext bundleContext = getBundleContext(bundle);
			// Each reference is released once through the parent's context, in vector order.
			for (int i = 0; i < serviceReferences.size(); i++) {
				bundleContext.ungetService((ServiceReference)serviceReferences
					.elementAt(i));
			}
		}
	}

	public boolean ungetService(final ServiceReference reference,
			final Bundle b) {
		Bundle bundle = getParentBundle(b);
		if (bundle != null) {
			BundleContext bundleContext = getBundleContext(bundle);
			return bundleContext.ungetService(reference);
		}
		return false;
	}

	/**
	 * Keeps bundles in the order bc.getBundles returns them; for example, key Export-Package keeps
	 * only bundles declaring that header. The array is empty, not null, when none match.
	 */
	public Bundle[] getBundles(String key) {
		Bundle[] allBundles = bc.getBundles();
		Vector res = new Vector();
		for (int i = 0; i < allBundles.length; i++) {
			Dictionary allHeaders = allBundles[i].getHeaders();
			if(allHeaders.get(key) != null) {
				res.add(allBundles[i]);
			}
		}
		Bundle[] tmp = new Bundle[res.size()];
		res.copyInto(tmp);
		return tmp;
	}

	public Bundle getBundle(String location) {
		return null;
	}

	public boolean hasHeader(final Bundle b, final String header) {
		Dictionary allHeaders = b.getHeaders();
		return allHeaders.get(header) != null;
	}

	public boolean hasHeader(String key) {
		Bundle[] allBundles = bc.getBundles();
		for (int i = 0; i < allBundles.length; i++) {
			Dictionary allHeaders = allBundles[i].getHeaders();
			// Bundles with a null header dictionary are skipped. The search returns true at the
			// first bundle that has the key.
			if(allHeaders != null && allHeaders.get(key) != null) {
				return true;
			}
		}
		return false;
	}

	public boolean debug(final String[] params, final PrintStream stream) {
		return false;
	}

	public void flushDumps() {
	}

	public void log(String message, boolean toErr) {
	  System.out.println(message);
	}

	public void trigger(final String module) {
	}

	public Logger getFrameworkLogger() {
		return null;
	}

	public long getLastMountTime(final String storageRoot) {
		return 0;
	}

	public Bundle getBundle(ClassLoader cl) {
		try {
			if(!(cl instanceof BaseClassLoader)) {
				return null;
			}
			// Only a BaseClassLoader can be mapped, through its classpath manager and base data.
			// Any other loader, or any failure along the chain, gives null.
			return ((BaseClassLoader)cl).getClasspathManager().getBaseData().getBundle();
		}
		catch(Throwable t) {
		    t.printStackTrace();
			return null;
		}
	}

	public void setResolvable(boolean flag, Bundle b) {
		// Resolving is disabled through the resolver state: a DisabledInfo for the bundle's
		// description keeps it from resolving until the info is removed.
		ServiceReference ref = bc.getServiceReference(PlatformAdmin.class.getName());
		PlatformAdmin admin = (PlatformAdmin) bc.getService(ref);
		try {
			State state = admin.getState(false);
			BundleDescription desc = state.getBundle(b.getBundleId());
			DisabledInfo info = state.getDisabledInfo(desc, DISABLED_POLICY);
			if (!flag && info == null) {
				admin.addDisabledInfo(new DisabledInfo(DISABLED_POLICY, "Disabled by fw disable", desc));
			} else if (flag && info != null) {
				admin.removeDisabledInfo(info);
			}
		} finally {
			bc.ungetService(ref);
		}
	}

	public String getBundleFilePath(Bundle bundle) {
		return "";
	}

	public String[] getMainArgs() {
		return null;
	}

	public void setDynamicImportAll( Bundle b ) throws IllegalArgumentException,
			  			                  IllegalStateException,
			        					  SecurityException {
		throw new IllegalArgumentException("Not Supported!");
	}

	public Class defineClass(Bundle b, String name, Bundle source) throws ClassNotFoundException,
			                                                  IllegalArgumentException,
			        					                          IllegalStateException,
		                                                      SecurityException {
		throw new IllegalArgumentException("Not Supported!");
	}

	public void storeResolveInfo() {
		throw new IllegalArgumentException("Not Supported!");
	}

	public void setUncaughtExceptionManager(UncaughtExceptionManager uem) {
	}

	public void extendLocalPermissions(Bundle b, Object perms) {
		throw new IllegalArgumentException("Not Supported!");
	}
}

/*
 * Answers diagnostic queries by category. getProperties fills a dictionary with framework, JVM and
 * OS strings read from the bundle context and system properties, writing "Not Defined" for any
 * missing value. getRuntimeInfo fills a RuntimeInfo with platform storage figures, class path
 * entries, memory figures and a thread tree, and the storage figures come from up to three static
 * methods of a platform informer class that the constructor resolves by reflection. Thread data is
 * gathered under AccessController.doPrivileged through a static PrivilegedActionImpl, and
 * setThreads0 walks to the root thread group and builds a recursively sorted ThreadGroupInfo tree
 * through getSnapshot.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.Remote;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.system.ThreadGroupInfo;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * This class implements 'SystemService' service. The service allows printing
 * of diagnostic information by data categories.
 */
public class SystemServiceImpl implements SystemService, Remote {

    /**
	 * The Runtime object related to the current Java application.
	 */
    protected Runtime runtime;

    // optional platform informer methods to get free, used and all space
    private Method freeSpaceMethod = null;
    /**
     * Like its siblings, stays null when no informer class is configured or its lookup fails, and
     * setPlatform then reports 0 for that figure.
     */
    private Method usedSpaceMethod = null;
    private Method allSpaceMethod = null;

    // constant for undefined property
    private final static String NOT_DEFINED = "Not Defined";

    /**
	 * Bundle context of bundle using this service.
	 */
    protected BundleContext bc;

    /**
	 * Creates a new instance of <code>SystemServiceImpl</code>.
	 *
	 * @param bc the bundle context of bundle using the
	 *           system information.
	 */
    public SystemServiceImpl(BundleContext bc) {
        // Kept for the later bc.getProperty calls in the framework and OS property methods.
        this.bc = bc;
        runtime = Runtime.getRuntime();
        // Without this property no lookup is tried and all three Method fields stay null.
        String className = UtilActivator.sysprops.getProperty("mbs.platform.informer");
        if (className != null) {
            try {
                Class cl = Class.forName(className);
                // A null parameter-type list selects the no-argument overload. The lookups run in
                // order, so if getUsedSpace is missing, freeSpaceMethod stays set while the other
                // two stay null.
                freeSpaceMethod = cl.getMethod("getFreeSpace", null);
                usedSpaceMethod = cl.getMethod("getUsedSpace", null);
                allSpaceMethod = cl.getMethod("getAllSpace", null);
            } catch (Exception e) {
                // The default values(null) will be returned when the
                // informer class is not available.
            }
        }
    }

    /*
	* @see com.zalnoren.util.system.SystemService#getProperties(byte)
	*/
    public Dictionary getProperties(byte category) {
        // Only categories 0 to 3 are handled. The framework method writes 12 distinct keys and the
        // JVM and OS methods write 3 each, so "all" (3) ends with 18 entries in a dictionary
        // created with capacity 20.
        ExternalizableDictionary properties;
        switch(category) {
            case 0: // framework
                // The dictionary is created inside the argument so that the same variable is
                // returned after the switch.
                getFrameworkProperties(properties = new ExternalizableDictionary(14, 1f));
                break;
            case 1: // JVM
                getJVMProperties(properties = new ExternalizableDictionary(4, 1f));
                break;
            case 2: // OS
                getOSProperties(properties = new ExternalizableDictionary(4, 1f));
                break;
            case 3: // all
                getFrameworkProperties(properties = new ExternalizableDictionary(20, 1f));
                getJVMProperties(properties);
                getOSProperties(properties);
                break;
            default:
                // An unknown category yields null, not an empty dictionary; getRuntimeInfo behaves
                // differently.
                return null;
        }
        return properties;
    }

    /**
	 * Gets the framework run-time properties.
	 *
	 * @param fwProperties dictionary where the framework
	 *                     properties should be stored.
	 */
    private void getFrameworkProperties(Dictionary fwProperties) {
        // Framework-level values come from the bundle context and are mapped from null to
        // NOT_DEFINED by hand. The mbs.* settings below come from System.getProperty, whose
        // default argument has the same effect.
        String value;
        value = bc.getProperty(Constants.FRAMEWORK_VERSION);
        fwProperties.put("Framework Specification Version", value == null ? NOT_DEFINED : value);
        value = bc.getProperty(Constants.FRAMEWORK_VENDOR);
        fwProperties.put("Framework Vendor", value == null ? NOT_DEFINED : value);
        value = bc.getProperty("mbs.product.version");
        fwProperties.put("mBS Product Version", value == null ? NOT_DEFINED : value);
        value = bc.getProperty("mbs.framework.build.version");
        fwProperties.put("Framework Build Version", value == null ? NOT_DEFINED : value);
        fwProperties.put("Framework Console", System.getProperty("mbs.output", NOT_DEFINED));
        fwProperties.put("Framework Boot File", System.getProperty("mbs.boot.bootfile", NOT_DEFINED));
        fwProperties.put("Framework Security State", System.getProperty("mbs.security", NOT_DEFINED));
        fwProperties.put("Framework Storage Implementation", System.getProperty("mbs.storage.impl", NOT_DEFINED));
        fwProperties.put("Framework Storage Directory Name", System.getProperty("mbs.storage.root", NOT_DEFINED));
        fwProperties.put("Framework Storage Native Type", System.getProperty("mbs.storage.native", NOT_DEFINED));
        value = bc.getProperty(Constants.FRAMEWORK_LANGUAGE);
        fwProperties.put("Language", value == null ? NOT_DEFINED : value);
        value = bc.getProperty("mbs.serialNumber");
        fwProperties.put("Serial Number", value == null ? NOT_DEFINED : value);
    }

    /*
	* @see com.zalnoren.util.io.Remote#remoteInterfaces()
	*/
    public Class[] remoteInterfaces() {
        return new Class[] { SystemService.class };
    }

    /**
	 * Gets the OS run-time properties.
	 *
	 * @param osProperties dictionary where the OS properties
	 *                     should be stored.
	 */
    private void getOSProperties(Dictionary osProperties) {
        // Writes exactly three keys, each falling back to NOT_DEFINED.
        String value;
        value = bc.getProperty(Constants.FRAMEWORK_OS_NAME);
        osProperties.put("OS Name", value == null ? NOT_DEFINED : value);
        value = bc.getProperty(Constants.FRAMEWORK_PROCESSOR);
        osProperties.put("OS Processor", value == null ? NOT_DEFINED : value);
        value = bc.getProperty(Constants.FRAMEWORK_OS_VERSION);
        osProperties.put("OS Version", value == null ? NOT_DEFINED : value);
    }

    /**
	 * Gets the JVM run-time properties.
	 *
	 * @param jvmProperties dictionary where the JVM properties
	 *                      should be stored.
	 */
    private void getJVMProperties(Dictionary jvmProperties) {
        // Reads three standard Java system properties, using NOT_DEFINED as the default.
        jvmProperties.put("JVM Vendor", System.getProperty("java.vendor", NOT_DEFINED));
        jvmProperties.put("JVM Version", System.getProperty("java.version", NOT_DEFINED));
        jvmProperties.put("JVM Vendor URL", System.getProperty("java.vendor.url", NOT_DEFINED));
    }

    /**
	 * @see com.zalnoren.util.system.SystemService#getRuntimeInfo(byte)
	 */
    public RuntimeInfo getRuntimeInfo(byte category) {
        // Unlike getProperties, an unknown category still returns a new, unfilled RuntimeInfo
        // instead of null. Category 3 runs all four setters and category 4 runs only the platform
        // one.
        RuntimeInfo runtimeInfo = new RuntimeInfo();
        switch(category) {
            case 0: // threads
                setThreads(runtimeInfo);
                break;
            case 1: // classpath
                setClasspath(runtimeInfo);
                break;
            case 2: // memory
                setMemory(runtimeInfo);
                break;
            case 3: // all
                setPlatform(runtimeInfo);
                setClasspath(runtimeInfo);
                setMemory(runtimeInfo);
                setThreads(runtimeInfo);
                break;
            case 4: // platform
                setPlatform(runtimeInfo);
                break;
        }
        return runtimeInfo;
    }

    /**
	 * Set the platform specific info to the run-time information.
	 *
	 * @param runtimeInfo the provided instance of 'RuntimeInfo'
	 *                    inner class.
	 */
    private void setPlatform(RuntimeInfo runtimeInfo) {
        try {
            // invoke with a null receiver calls a static method, and the result is unboxed from
            // Long. An exception from any call skips the assignments after it and is swallowed by
            // the empty catch.
            runtimeInfo.freeSpace = freeSpaceMethod != null ? ((Long) freeSpaceMethod.invoke(null, null)).longValue() : 0L;
            runtimeInfo.usedSpace = usedSpaceMethod != null ? ((Long) usedSpaceMethod.invoke(null, null)).longValue() : 0L;
            runtimeInfo.allSpace = allSpaceMethod != null ? ((Long) allSpaceMethod.invoke(null, null)).longValue() : 0L;
        } catch (Exception e) {
        }
    }

    /**
	 * Sets the 'classpath' information to the provided
	 * 'runtimeInfo' object.
	 *
	 * @param runtimeInfo the object containing the run-time information.
	 */
    private void setClasspath(RuntimeInfo runtimeInfo) {
        // Splits the class path on the platform separator. For example, "a.jar:b.jar" with ":"
        // gives {"a.jar", "b.jar"}, and because StringTokenizer skips empty tokens, "a.jar::b.jar"
        // also gives two entries.
        String classpath = UtilActivator.sysprops.getProperty("java.class.path");
        if (classpath != null) {
            StringTokenizer classpathTokens = new StringTokenizer(classpath, UtilActivator.sysprops.getProperty("path.separator"));
            Vector tokens = new Vector();
            while (classpathTokens.hasMoreTokens()) {
                tokens.addElement(classpathTokens.nextToken());
            }
            String[] classpaths = new String[tokens.size()];
            tokens.copyInto(classpaths);
            runtimeInfo.classpath = classpaths;
        } else {
            // A missing class path gives an empty array, so callers never see null from this
            // branch.
            runtimeInfo.classpath = new String[0];
        }
    }

    /**
	 * Sets the memory specific information to the provided
	 * 'runtimeInfo' object.
	 *
	 * @param runtimeInfo the object containing the run-time information.
	 */
    private void setMemory(RuntimeInfo runtimeInfo) {
        // totalMemory and freeMemory are each read again for the stored fields, so the three
        // numbers can drift apart if the heap changes between calls. For example, a total of 64 MB
        // and 16 MB free gives a usage of 48 MB.
        runtimeInfo.memoryUsage = runtime.totalMemory() - runtime.freeMemory();
        runtimeInfo.totalMemory = runtime.totalMemory();
        runtimeInfo.freeMemory = runtime.freeMemory();
    }

    /**
	 * Sets the threads in the provided RuntimeInfo object.
	 *
	 * @param runtimeInfo the object containing the run-time information.
	 */
    private void setThreads(RuntimeInfo runtimeInfo) {
        // The function ThreadGroup.enumerate uses
        // checkAccess method of the ThreadGroup, so we will wrap
        // the call into doPrivileged if allowed by the security
        try {
            // One static instance serves every SystemServiceImpl, so set must run before each
            // doPrivileged call to point it at this caller's RuntimeInfo. Any Throwable, security
            // failures included, is swallowed and leaves threadsInfo unset.
            if (privilegedActionImpl == null) {
                privilegedActionImpl = new PrivilegedActionImpl();
            }
            privilegedActionImpl.set(this, runtimeInfo);
            AccessController.doPrivileged(privilegedActionImpl);
        } catch (Throwable exc) {
            // continue
        }
    }

    /**
	 * Initialize the members of the provided RuntimeInfo object
	 * related to the threads.
	 *
	 * @param runtimeInfo the object containing the run-time information.
	 */
    void setThreads0(RuntimeInfo runtimeInfo) {
        // Climbs parent links until getParent returns null, so threadgroup ends at the root group;
        // for example, "main" climbs to "system".
        ThreadGroup tempgroup = Thread.currentThread().getThreadGroup();
        ThreadGroup threadgroup = tempgroup;
        while ((tempgroup = tempgroup.getParent()) != null) {
            threadgroup = tempgroup;
        }
        runtimeInfo.threadsInfo = getSnapshot(threadgroup);
    }

    /**
	 * Gets information about the passed thread group and
	 * returns it in instance of 'ThreadGroupInfo' object.
	 *
	 * @param thGr 	the thread group to describe.
	 * @return the information about the passed thread group.
	 */
    private ThreadGroupInfo getSnapshot(ThreadGroup thGr) {
        // activeCount is only an estimate, so the array is sized from it and threadCount is reset
        // to the number enumerate actually copied. Passing false lists only the direct threads of
        // this group, because subgroups are covered by recursion below. An empty group gets null
        // arrays, not empty ones.
        ThreadGroupInfo info = new ThreadGroupInfo();
        info.name = thGr.getName();
        int threadCount = thGr.activeCount();
        Thread[] threads = new Thread[threadCount];
        threadCount = thGr.enumerate(threads, false);
        info.activeThreads = threadCount == 0 ? null : new String[threadCount];
        for (int i = 0; i < threadCount; i++) {
            int priority = threads[i].getPriority();
            String prioStr;
            // The three standard priorities get names and any other value is formatted through
            // NLS; for example, priority 7 becomes "Priority 7".
            if (priority == Thread.NORM_PRIORITY) {
                prioStr = "Normal Priority";
            } else if (priority == Thread.MAX_PRIORITY) {
                prioStr = "Maximum Priority";
            } else if (priority == Thread.MIN_PRIORITY) {
                prioStr = "Minimum Priority";
            } else {
                prioStr = NLS.fmt("Priority {0}", String.valueOf(priority));
            }
            // Each entry reads "name, label", for example "main, Normal Priority", and these
            // strings are what sort compares.
            info.activeThreads[i] = new StringBuffer().append(threads[i].getName()).append(", ").append(prioStr).toString();
        }
        // Subgroups are sized and re-counted the same way, and each one is snapshotted recursively
        // before sorting, so every level of the tree ends up sorted.
        int groupCount = thGr.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[groupCount];
        groupCount = thGr.enumerate(groups, false);
        info.subGroupsInfo = groupCount == 0 ? null : new ThreadGroupInfo[groupCount];
        for (int i = 0; i < groupCount; i++) {
            info.subGroupsInfo[i] = getSnapshot(groups[i]);
        }
        if (info.activeThreads != null) {
            sort(info.activeThreads);
        }
        if (info.subGroupsInfo != null) {
            sort(info.subGroupsInfo);
        }
        return info;
    }

    /**
	 * Sorts the specified Object array into ascending order,
	 * according to the natural ordering of its elements.
	 *
	 * @param dest objects array.
	 */
    private static void sort(Object[] dest) {
        // insertion sort
        for (int i = 0; i < dest.length; i++) {
            // Insertion sort: each element moves left by adjacent swaps while its left neighbour
            // compares greater, which keeps equal elements in their original order.
            for (int j = i; j > 0 && SystemServiceImpl.compare(dest[j - 1], dest[j]) > 0; j--) {
                swap(dest, j, j - 1);
            }
        }
    }

    /**
	 * Compares its two arguments for order. Returns a
	 * negative integer, zero, or a positive integer as the
	 * first argument is less than, equal to, or greater than
	 * the second.
	 *
	 * @param source the source object of the comparison.
	 * @param target the destination object of the comparison.
	 * @return a negative integer, zero, or a positive integer
	 *		   as the first argument is less than, equal to,
	 *		   or greater than the second.
	 */
    protected static int compare(Object source, Object target) {
        // For ThreadGroupInfo pairs, a null source name sorts first and a null target name sorts
        // after. When both names contain "Bundle", the text after the first space is parsed as an
        // int, so "Bundle 12" versus "Bundle 3" gives 1 (numeric, not lexical). That branch never
        // returns 0; names without a numeric tail are compared as strings.
        if (source instanceof ThreadGroupInfo && target instanceof ThreadGroupInfo) {
            String sName = ((ThreadGroupInfo) source).name;
            String tName = ((ThreadGroupInfo) target).name;
            if (sName == null) {
                return -1;
            }
            if (tName == null) {
                return 1;
            }
            if (sName.indexOf("Bundle") > -1 && tName.indexOf("Bundle") > -1) {
                try {
                    int sId = Integer.parseInt(sName.substring(sName.indexOf(' ') + 1));
                    int tId = Integer.parseInt(tName.substring(tName.indexOf(' ') + 1));
                    return sId > tId ? 1 : -1;
                } catch (NumberFormatException e) {
                }
            }
            return sName.compareTo(tName);
        }
        // All other objects, in practice the thread description strings, are ordered lexically by
        // their toString values.
        return source.toString().compareTo(target.toString());
    }

    /**
	 * Switch the positions of the elements with provided
	 * indexes in the passed Object array.
	 *
	 * @param x the objects array.
	 * @param a	the index of the first element to be switched.
	 * @param b	the index of the second element to be switched.
	 */
    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /** static variable */
    static PrivilegedActionImpl privilegedActionImpl = null;
}

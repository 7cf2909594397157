/*
 * Collects the keys and numeric defaults for per-bundle resource limits. For threads, sockets and
 * data storage space there is a requirement key, a key for the overall or per-bundle cap, a key
 * for the per-bundle default, and a matching int value. Memory is split into new and old segment
 * sizes under its own keys. The class holds only static constants and no state.
 */
package com.zalnoren.mbs.framework.resman;

/**
 * Class defining the constants used for resource management.
 *
 */
public class ResourceConstants {
    //define requirements constants
    public static final String BUNDLE_THREADS = "BundleThreads";
    public static final String MAX_THREADS = "mbs.resman.maxThreads";
    /**
     * The per-bundle thread default of 10 sits below the per-bundle cap of 100, which in turn sits
     * below the overall 1000.
     */
    public static final int DEFAULT_MAX_THREADS = 1000;
    public static final String MAX_BUNDLE_THREADS = "mbs.resman.MaxBundleThreads";
    public static final int MAX_BUNDLE_THREADS_VALUE = 100;
    public static final String DEFAULT_BUNDLE_THREADS = "mbs.resman.DefBundleThreads";
    public static final int DEFAULT_BUNDLE_THREADS_VALUE = 10;

    public static final String BUNDLE_SOCKETS = "BundleSockets";
    public static final String MAX_SOCKETS = "mbs.resman.maxSockets";
    public static final int DEFAULT_MAX_SOCKETS = 1000;
    public static final String MAX_BUNDLE_SOCKETS = "mbs.resman.MaxBundleSockets";
    /**
     * Sockets use a tighter per-bundle cap of 15 against a default of 10, with the overall value
     * at 1000.
     */
    public static final int MAX_BUNDLE_SOCKETS_VALUE = 15;
    public static final String DEFAULT_BUNDLE_SOCKETS = "mbs.resman.DefBundleSockets";
    public static final int DEFAULT_BUNDLE_SOCKETS_VALUE = 10;

    public static final String DATA_STORAGE_SPACE = "DataStorageSpace";
    public static final String MAX_DATA_STORAGE_SPACE = "mbs.resman.MaxDataStorageSpace";
    /**
     * 400 * 1024 evaluates to 409600, and the default below, 200 * 1024 = 204800, is exactly half
     * of it.
     */
    public static final int MAX_DATA_STORAGE_SPACE_VALUE = 400 * 1024;
    public static final String DEFAULT_DATA_STORAGE_SPACE = "mbs.resman.DefDataStorageSpace";
    public static final int DEFAULT_DATA_STORAGE_SPACE_VALUE = 200 * 1024;

    public static final String NEW_MEMORY_SPACE_SIZE = "NewSegmentSize";
    public static final String OLD_MEMORY_SPACE_SIZE = "OldSegmentSize";

    public static final String MAX_MEMORY_SPACE = "mbs.resman.j9.maxspacesize";
    /**
     * The new and old segment defaults, 100000 each, add up to 200000, which equals this maximum.
     */
    public static final int MAX_MEMORY_SPACE_VALUE = 200000;
    public static final String DEFAULT_NEW_MEMORY_SPACE = "mbs.resman.j9.newspacesize";
    public static final int DEFAULT_NEW_MEMORY_SPACE_VALUE = 100000;
    public static final String DEFAULT_OLD_MEMORY_SPACE = "mbs.resman.j9.oldspacesize";
    public static final int DEFAULT_OLD_MEMORY_SPACE_VALUE = 100000;

    public static final String BUNDLE_CPU = "BundleCPU";

    // the default time interval in which bundle resources are monitored
    public static final int DEFAULT_MONITOR_TIME = 60000;
}

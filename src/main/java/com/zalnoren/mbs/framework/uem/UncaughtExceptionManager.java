/*
 * The uncaught exception manager given to FrameworkAccess.setUncaughtExceptionManager; its callers
 * use it only as a handle.
 */
package com.zalnoren.mbs.framework.uem;

public interface UncaughtExceptionManager {
}

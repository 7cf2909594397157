/*
 * Second service name under which the thread pool object is registered.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolFactory {
}

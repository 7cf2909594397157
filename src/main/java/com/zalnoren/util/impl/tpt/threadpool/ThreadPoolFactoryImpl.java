/*
 * The thread pool service object, registered as ThreadPoolManager and ThreadPoolFactory. It runs
 * the work on the static ThreadPool, which the timer notifies to end idle threads.
 */
package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;

public class ThreadPoolFactoryImpl implements ThreadPoolManager, ThreadPoolFactory {

  public static ThreadPool threadPool;

  /**
   * The pool's thread group is named after bundleName. The resource manager may be null and is
   * not used.
   */
  public ThreadPoolFactoryImpl(String bundleName, Log log, ResourceManager resourceManager) {
    threadPool = new ThreadPool(bundleName, log);
  }

  public void execute(Runnable job, String name) {
    threadPool.execute(job, name, Thread.NORM_PRIORITY);
  }

  public static void stopThreadPool() {
    if (threadPool != null) {
      threadPool.stop();
      threadPool = null;
    }
  }
}

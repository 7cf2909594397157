/*
 * The thread pool service: runs work on pooled threads named after the work.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {

  /**
   * Runs job on a pool thread, which carries name while it runs the job.
   */
  public void execute(Runnable job, String name);
}

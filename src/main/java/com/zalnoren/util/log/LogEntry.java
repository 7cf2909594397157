/*
 * One log record: level (1 error, 2 warning, 3 info, 4 debug, as in the OSGi LogService), module,
 * message, throwable and time stamp. Entries are taken with get and handed back with release, which
 * keeps a few for reuse.
 */
package com.zalnoren.util.log;

public class LogEntry {

  private static final int POOL_SIZE = 64;
  private static final LogEntry[] pool = new LogEntry[POOL_SIZE];
  private static int pooled = 0;

  public int level;
  public long module;
  public String message;
  public Throwable throwable;
  public long tstamp;

  /**
   * Returns an entry stamped with the current time.
   */
  public static LogEntry get(int level, long module, String message, Throwable throwable) {
    LogEntry entry = null;
    synchronized (pool) {
      if (pooled > 0) {
        entry = pool[--pooled];
        pool[pooled] = null;
      }
    }
    if (entry == null) {
      entry = new LogEntry();
    }
    entry.level = level;
    entry.module = module;
    entry.message = message;
    entry.throwable = throwable;
    entry.tstamp = System.currentTimeMillis();
    return entry;
  }

  /**
   * Hands the entry back for reuse; it must not be used afterwards.
   */
  public void release() {
    message = null;
    throwable = null;
    synchronized (pool) {
      if (pooled < POOL_SIZE) {
        pool[pooled++] = this;
      }
    }
  }
}

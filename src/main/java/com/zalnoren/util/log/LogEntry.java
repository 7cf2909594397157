/*
 * One log record: level (1 error, 2 warning, 3 info, 4 debug, as in the OSGi LogService), module,
 * message, throwable and time stamp. Entries are taken with get and handed back with release, which
 * keeps a few for reuse.
 */
package com.zalnoren.util.log;

import com.zalnoren.util.pool.ObjectPool;

public class LogEntry {

  private static final ObjectPool pool = new ObjectPool(LogEntry.class, 0, 64);

  public int level;
  public long module;
  public String message;
  public Throwable throwable;
  public long tstamp;

  /**
   * Returns an entry stamped with the current time.
   */
  public static LogEntry get(int level, long module, String message, Throwable throwable) {
    LogEntry entry = (LogEntry) pool.getObject();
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
    pool.releaseObject(this);
  }
}

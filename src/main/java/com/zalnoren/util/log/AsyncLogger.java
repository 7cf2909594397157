/*
 * A Logger that queues entries and has them written by a background thread: when the oldest
 * queued entry is timeThreshold ms old, or when entriesThreshold entries are queued, all queued
 * entries are printed and the streams flushed. A full queue (its capacity is given) is written by
 * the caller. flush writes the queue at once; close writes it and ends the thread.
 */
package com.zalnoren.util.log;

public abstract class AsyncLogger extends Logger implements Runnable {

  private final LogEntry[] queue;
  private int count;
  // when the oldest queued entry came
  private long firstTime;
  private long timeThreshold;
  private int entriesThreshold;
  private boolean closed;
  private final Thread writer;
  // held while queued entries are printed, so batches keep their order
  private final Object writeLock = new Object();

  /**
   * @param capacity the most entries queued
   * @param name the name of the writing thread
   */
  protected AsyncLogger(int capacity, String name) {
    queue = new LogEntry[capacity];
    writer = new Thread(this, name);
    writer.setDaemon(true);
    writer.start();
  }

  /**
   * Sets the most ms an entry waits in the queue; 0 or less: no time limit.
   */
  public synchronized void setTimeThreshold(long millis) {
    timeThreshold = millis;
    notifyAll();
  }

  /**
   * Sets how many queued entries are written at once; 0 or less: each entry at once.
   */
  public synchronized void setEntriesThreshold(int entries) {
    entriesThreshold = entries;
    notifyAll();
  }

  public synchronized int getEntriesThreshold() {
    return entriesThreshold;
  }

  /**
   * Queues an entry; it is released once written. Entries after close are dropped.
   */
  public void entry(LogEntry entry) {
    boolean full;
    synchronized (this) {
      if (closed) {
        entry.release();
        return;
      }
      if (count == 0) {
        firstTime = System.currentTimeMillis();
      }
      queue[count++] = entry;
      full = count == queue.length;
      notifyAll();
    }
    if (full) {
      flush();
    }
  }

  /**
   * Writes the queued entries now and flushes the streams.
   */
  public void flush() {
    synchronized (writeLock) {
      write(take());
    }
  }

  /**
   * Writes the queued entries and ends the writing thread.
   */
  public void close() {
    synchronized (this) {
      closed = true;
      notifyAll();
    }
    try {
      writer.join();
    } catch (InterruptedException e) {
    }
    flush();
  }

  public void run() {
    while (true) {
      synchronized (this) {
        try {
          while (!closed && !due()) {
            if (count == 0 || timeThreshold <= 0) {
              wait();
            } else {
              wait(Math.max(1, firstTime + timeThreshold - System.currentTimeMillis()));
            }
          }
        } catch (InterruptedException e) {
          return;
        }
        if (closed) {
          return;
        }
      }
      flush();
    }
  }

  // whether the queued entries are to be written now
  private boolean due() {
    return count > 0 && (count >= entriesThreshold || (timeThreshold > 0 && System.currentTimeMillis() - firstTime >= timeThreshold));
  }

  private synchronized LogEntry[] take() {
    LogEntry[] entries = new LogEntry[count];
    System.arraycopy(queue, 0, entries, 0, count);
    for (int i = 0; i < count; i++) {
      queue[i] = null;
    }
    count = 0;
    return entries;
  }

  private void write(LogEntry[] entries) {
    for (int i = 0; i < entries.length; i++) {
      try {
        print(entries[i]);
      } catch (Throwable t) {
        // an entry that can not be written is skipped
      }
      entries[i].release();
    }
    flushStreams();
  }

  /**
   * Flushes the streams print writes to.
   */
  protected abstract void flushStreams();
}

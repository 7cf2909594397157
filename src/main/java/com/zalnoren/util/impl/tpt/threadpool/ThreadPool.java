/*
 * The pool behind ThreadPoolFactoryImpl. Worker threads in one thread group run the work handed
 * to them, carrying the work's name meanwhile, and then wait idle for more. As a TimerListener it
 * is notified every inactive period: an idle thread is marked at one notification and ends at the
 * next if it got no work in between.
 */
package com.zalnoren.util.impl.tpt.threadpool;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

public class ThreadPool implements TimerListener {

  static final String IDLE_NAME = "Idle Pool Thread";

  ThreadGroup group;
  Log log;
  // idle workers, the last one added is reused first
  Vector idle = new Vector();
  boolean stopped;

  public ThreadPool(String name, Log log) {
    group = new ThreadGroup("Thread Pool " + name);
    this.log = log;
  }

  /**
   * Hands job to an idle worker, or to a new one when none is idle.
   */
  public void execute(Runnable job, String name, int priority) {
    Worker w;
    synchronized (this) {
      if (stopped) {
        throw new IllegalStateException("The thread pool is stopped");
      }
      if (!idle.isEmpty()) {
        w = (Worker) idle.remove(idle.size() - 1);
        w.set(job, name, priority);
        notifyAll();
        return;
      }
    }
    w = new Worker();
    w.set(job, name, priority);
    w.start();
  }

  /**
   * Ends the idle threads marked at the previous notification and marks the others.
   */
  public void timer(int event) {
    int ended = 0;
    synchronized (this) {
      for (int i = idle.size() - 1; i >= 0; i--) {
        Worker w = (Worker) idle.elementAt(i);
        if (w.marked) {
          idle.removeElementAt(i);
          ended++;
        } else {
          w.marked = true;
        }
      }
      notifyAll();
    }
    if (ended > 0 && log != null) {
      log.debug("[Thread Pool] Ended " + ended + " idle thread(s)", null);
    }
  }

  /**
   * Ends the idle threads; busy ones end when their work is done. No work is taken afterwards.
   */
  public synchronized void stop() {
    stopped = true;
    idle.removeAllElements();
    notifyAll();
  }

  /**
   * Puts w among the idle workers and waits until it gets work (true) or is dropped (false).
   */
  synchronized boolean waitForWork(Worker w) {
    w.job = null;
    if (stopped) {
      return false;
    }
    w.marked = false;
    idle.addElement(w);
    while (w.job == null) {
      if (!idle.contains(w)) {
        return false;
      }
      try {
        wait();
      } catch (InterruptedException e) {
        idle.removeElement(w);
        return false;
      }
    }
    return true;
  }

  class Worker extends Thread {
    Runnable job;
    String jobName;
    int priority;
    boolean marked;

    Worker() {
      super(group, IDLE_NAME);
      setDaemon(true);
    }

    void set(Runnable job, String name, int priority) {
      this.job = job;
      this.jobName = name;
      this.priority = priority;
    }

    public void run() {
      do {
        setName(jobName);
        setPriority(priority);
        try {
          job.run();
        } catch (Throwable t) {
          if (log != null) {
            log.error("[Thread Pool] Error while running " + jobName, t);
          }
        }
        setName(IDLE_NAME);
        setPriority(NORM_PRIORITY);
      } while (waitForWork(this));
    }
  }
}

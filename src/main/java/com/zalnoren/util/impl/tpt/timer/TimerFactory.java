/*
 * The timer service. Its loop runs on a thread of the pool it is given and notifies each listener,
 * at the priority it asked for, when its period has passed: once or every period.
 */
package com.zalnoren.util.impl.tpt.timer;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

public class TimerFactory implements Timer, Runnable {

  // the running timer, ended by stopTimer
  static TimerFactory current;

  Log log;
  Vector entries = new Vector();
  boolean stopped;

  /**
   * Starts the timer loop on a pool thread named after bundleName. The resource manager may be
   * null and is not used.
   */
  public TimerFactory(String bundleName, ThreadPoolFactoryImpl pool, Log log, ResourceManager resourceManager) {
    this.log = log;
    current = this;
    pool.execute(this, "Timer " + bundleName);
  }

  public synchronized void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event) {
    Entry e = new Entry();
    e.listener = listener;
    e.priority = priority;
    e.type = type;
    e.period = periodMillis;
    e.event = event;
    e.next = Time.getTick() + periodMillis;
    entries.addElement(e);
    notifyAll();
  }

  public static void stopTimer() {
    if (current != null) {
      synchronized (current) {
        current.stopped = true;
        current.notifyAll();
      }
      current = null;
    }
  }

  public void run() {
    Vector due = new Vector();
    while (true) {
      synchronized (this) {
        // wait until the earliest entry is due
        while (!stopped) {
          long now = Time.getTick();
          long wait = Long.MAX_VALUE;
          for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = (Entry) entries.elementAt(i);
            if (e.next <= now) {
              due.insertElementAt(e, 0);
              if (e.type == PERIODICAL_TIMER) {
                e.next = now + e.period;
              } else {
                entries.removeElementAt(i);
              }
            } else if (e.next - now < wait) {
              wait = e.next - now;
            }
          }
          if (!due.isEmpty()) {
            break;
          }
          try {
            if (wait == Long.MAX_VALUE) {
              wait();
            } else {
              wait(wait);
            }
          } catch (InterruptedException ie) {
            return;
          }
        }
        if (stopped) {
          return;
        }
      }
      Thread th = Thread.currentThread();
      for (int i = 0; i < due.size(); i++) {
        Entry e = (Entry) due.elementAt(i);
        th.setPriority(e.priority);
        try {
          e.listener.timer(e.event);
        } catch (Throwable t) {
          if (log != null) {
            log.error("[Timer] Error while notifying a listener", t);
          }
        }
      }
      th.setPriority(Thread.NORM_PRIORITY);
      due.removeAllElements();
    }
  }

  static class Entry {
    TimerListener listener;
    int priority;
    int type;
    long period;
    int event;
    long next;
  }
}

/*
 * The timer service: notifies listeners once or periodically.
 */
package com.zalnoren.util.timer;

public interface Timer {

  /** The listener is notified once, period milliseconds after it was added. */
  public static final int ONE_SHOT_TIMER = 0;

  /** The listener is notified every period milliseconds. */
  public static final int PERIODICAL_TIMER = 1;

  /**
   * Notifies listener with event after periodMillis, once or every period as type says, from a
   * thread running at the given priority.
   */
  public void addNotifyListener(TimerListener listener, int priority, int type, long periodMillis, int event);
}

/*
 * Receives the notifications a Timer was asked for.
 */
package com.zalnoren.util.timer;

public interface TimerListener {

  /**
   * Called by the timer with the event given to addNotifyListener.
   */
  public void timer(int event);
}

/*
 * Time source for the measurements and timers.
 */
package com.zalnoren.util.time;

public class Time {

  /**
   * Returns the current tick in milliseconds.
   */
  public static long getTick() {
    return System.currentTimeMillis();
  }
}

/*
 * Holds the running Timer for code that does not look the service up; set while the bundle runs.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;

public class TimerRef {
  public static Timer timer;
}

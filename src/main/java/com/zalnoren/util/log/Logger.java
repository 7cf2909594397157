/*
 * Base of the loggers: a formatter that turns entries into text, a debug flag, and print, which
 * writes one entry where the logger keeps its output.
 */
package com.zalnoren.util.log;

public abstract class Logger {

  private Formatter formatter = new Formatter();

  private boolean debug;

  public Formatter getFormatter() {
    return formatter;
  }

  public void setFormatter(Formatter formatter) {
    this.formatter = formatter;
  }

  /**
   * Debug entries (level 4) are logged only while this is true.
   */
  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Writes one entry.
   */
  protected abstract void print(LogEntry entry);

  public abstract void close();
}

/*
 * Turns log entries into lines of text: "<date time> <LEVEL> [<module>] <message>" and the stack
 * trace of the throwable, if any. A subclass can format otherwise, e.g. locale dependent, and give
 * a header and a footer for each log file.
 */
package com.zalnoren.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatter {

  private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};

  private final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  public synchronized String format(LogEntry entry) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.print(date.format(new Date(entry.tstamp)));
    pw.print(' ');
    pw.print((entry.level > 0 && entry.level < LEVELS.length) ? LEVELS[entry.level] : String.valueOf(entry.level));
    pw.print(" [");
    pw.print(entry.module);
    pw.print("] ");
    pw.println(entry.message);
    if (entry.throwable != null) {
      entry.throwable.printStackTrace(pw);
    }
    pw.flush();
    return sw.toString();
  }

  /**
   * Written at the start of each new log file.
   */
  public String getHeader() {
    return "";
  }

  /**
   * Written at the end of a log file before it becomes a backup.
   */
  public String getFooter() {
    return "";
  }
}

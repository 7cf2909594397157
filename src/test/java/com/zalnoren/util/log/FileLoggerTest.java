/*
 * FileLogger: the AsyncLogger thresholds (entries, time, full queue, close), the backup rollover,
 * and FileLoggerDirect printing at once or queuing.
 */
package com.zalnoren.util.log;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Unpacks files whose name ends in .gz, so backups and the live log are read alike as UTF-8
   * text.
   */
  static String read(File f) throws Exception {
    InputStream in = new FileInputStream(f);
    if (f.getName().endsWith(".gz")) {
      in = new GZIPInputStream(in);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0;) {
      out.write(b, 0, n);
    }
    in.close();
    return out.toString("UTF-8");
  }

  static int lines(File f) throws Exception {
    return Files.readAllLines(f.toPath()).size();
  }

  /**
   * Polls up to 100 times at 50 ms each, about five seconds in all, for the background writer,
   * then asserts the exact count, so too many lines fail as well.
   */
  static void waitLines(File f, int n) throws Exception {
    for (int i = 0; i < 100 && lines(f) < n; i++) {
      Thread.sleep(50);
    }
    assertEquals(n, lines(f));
  }

  @Test
  public void queuedEntriesAreWrittenAtTheThresholds() throws Exception {
    FileLogger log = new FileLogger(tmp.getRoot(), "a.log");
    File f = new File(tmp.getRoot(), "a.log");
    // With the time threshold at 0, nothing is written on time alone: two entries stay queued
    // through 300 ms, and the third reaches the entries threshold of 3.
    log.setTimeThreshold(0);
    log.setEntriesThreshold(3);
    log.entry(LogEntry.get(3, 1, "one", null));
    log.entry(LogEntry.get(3, 1, "two", null));
    Thread.sleep(300);
    assertEquals(0, lines(f));
    log.entry(LogEntry.get(3, 1, "three", null));
    waitLines(f, 3);

    log.setEntriesThreshold(100);
    log.setTimeThreshold(600);
    log.entry(LogEntry.get(3, 1, "four", null));
    // With 100 entries needed, the single entry waits for the time threshold of 600, so it is
    // still missing after 200 ms and gets written within the poll.
    Thread.sleep(200);
    assertEquals(3, lines(f));
    waitLines(f, 4);

    // no threshold is reached: the caller writes the full queue (512 entries)
    log.setTimeThreshold(0);
    log.setEntriesThreshold(1000);
    for (int i = 0; i < 512; i++) {
      log.entry(LogEntry.get(3, 1, "e" + i, null));
    }
    // The four earlier lines plus 512 give 516 with no waiting, since the call that fills the
    // queue writes it itself.
    assertEquals(516, lines(f));
    log.entry(LogEntry.get(3, 1, "last", null));
    log.close();
    assertEquals(517, lines(f));
    assertTrue(read(f).endsWith("INFO [1] last\n"));
  }

  @Test
  public void fullFileRollsIntoNewestBackupAndOldestIsDropped() throws Exception {
    File dir = tmp.getRoot();
    FileLogger log = new FileLogger(dir, "r.log");
    log.setFormatter(new Formatter() {
      public String getHeader() {
        return "HEAD\n";
      }

      public String getFooter() {
        return "FOOT\n";
      }
    });
    log.setMaxBackups(2);
    // header 5 + 44 per line: 5 lines to a file
    log.setMaxFileSize(200);
    // Seventeen flushed entries, numbered 10 to 26. By the asserts, 15 to 19 end up in r1, 20 to
    // 24 in the newest backup r0 and 26 in the live file. Older files are dropped because only two
    // backups are kept.
    for (int i = 10; i <= 26; i++) {
      log.entry(LogEntry.get(3, 1, "message " + i, null));
      log.flush();
    }
    assertEquals(2, log.getBackupFilesCount());
    String b0 = read(new File(dir, "r0.log.gz"));
    String b1 = read(new File(dir, "r1.log.gz"));
    assertFalse(new File(dir, "r2.log.gz").exists());
    assertTrue(b1, b1.startsWith("HEAD\n") && b1.endsWith("FOOT\n") && b1.contains("message 15") && b1.contains("message 19"));
    assertTrue(b0, b0.startsWith("HEAD\n") && b0.endsWith("FOOT\n") && b0.contains("message 20") && b0.contains("message 24"));
    assertFalse(b0 + b1, (b0 + b1).contains("message 14") || b0.contains("message 25"));
    String main = read(new File(dir, "r.log"));
    assertTrue(main, main.startsWith("HEAD\n") && main.contains("message 26") && !main.contains("message 24"));
    log.close();

    // a new logger finds the backups and appends to the file
    log = new FileLogger(dir, "r.log");
    assertEquals(2, log.getBackupFilesCount());
    assertEquals(2, log.getMaxBackups());
    log.entry(LogEntry.get(3, 1, "again", null));
    log.close();
    main = read(new File(dir, "r.log"));
    assertTrue(main, main.contains("message 26") && main.endsWith("INFO [1] again\n"));
  }

  @Test
  public void directLoggerPrintsAtOnceOrQueues() throws Exception {
    FileLogger log = new FileLogger(tmp.getRoot(), "d.log");
    File f = new File(tmp.getRoot(), "d.log");
    FileLoggerDirect direct = new FileLoggerDirect(log);
    log.setEntriesThreshold(0);
    // Level 4 prints as DEBUG and is dropped until setDebug(true); level 1 prints as ERROR and
    // level 3 as INFO.
    direct.log(4, 0, 7, "hidden debug", null);
    log.setDebug(true);
    direct.log(4, 0, 7, "shown debug", null);
    direct.log(1, 86400000L, 7, "error", new Exception("boom"));
    direct.flush();
    String s = read(f);
    assertFalse(s, s.contains("hidden"));
    assertTrue(s, s.contains(" DEBUG [7] shown debug\n"));
    // The second argument of log is the entry time in ms since the epoch. 86400000 is one day
    // after it, formatted here in the default time zone.
    String day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(86400000L));
    assertTrue(s, s.contains(day + " ERROR [7] error\njava.lang.Exception: boom"));

    log.setEntriesThreshold(5);
    // With a threshold of 5, this one entry stays queued until flush.
    direct.log(3, 0, 7, "queued", null);
    assertFalse(read(f).contains("queued"));
    direct.flush();
    assertTrue(read(f).contains("INFO [7] queued"));
    log.close();
  }
}

/*
 * Column helpers for the command output: runs of one character, padding to a column, text wrapped
 * into a column and a dictionary printed as a key/value table.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

public class PCommandsUtils {

  /** Line width that fillColumn wraps at. */
  public static final int LINE_WIDTH = 80;

  public static void printChars(PrintStream stream, char ch, int count, boolean newLine) {
    for (int i = 0; i < count; i++) {
      stream.print(ch);
    }
    if (newLine) {
      stream.println();
    }
  }

  /**
   * Pads from column used to column width, at least one space, and returns the column reached.
   */
  public static int printSpaces(PrintStream stream, int width, int used) {
    int count = Math.max(1, width - used);
    printChars(stream, ' ', count, false);
    return used + count;
  }

  public static void fillColumn(PrintStream stream, int indent, String text) {
    fillColumn(stream, indent, text, indent);
  }

  /**
   * Prints text starting at column off, wrapping it at LINE_WIDTH; continuation lines start at
   * column indent. Ends the line.
   */
  public static void fillColumn(PrintStream stream, int indent, String text, int off) {
    int room = Math.max(10, LINE_WIDTH - off);
    while (text.length() > room) {
      int cut = text.lastIndexOf(' ', room);
      if (cut <= 0) {
        cut = room;
      }
      stream.println(text.substring(0, cut));
      text = text.substring(cut).trim();
      printChars(stream, ' ', indent, false);
      room = Math.max(10, LINE_WIDTH - indent);
    }
    stream.println(text);
  }

  /**
   * Prints a dictionary as a table of keys and values.
   *
   * @param dict the dictionary
   * @param stream the output
   * @param splitValues prints each path-separated part of a value on its own line
   * @param keyWidth the column the values start at
   * @param header prints a "Key"/"Value" header
   * @param valueWidth the width of the value column underlined by the header
   * @param sort prints the keys in sorted order
   */
  public static void printDictionary(Dictionary dict, PrintStream stream, boolean splitValues,
      int keyWidth, boolean header, int valueWidth, boolean sort) {
    if (header) {
      stream.print("Key");
      printSpaces(stream, keyWidth, 3);
      stream.println("Value");
      printChars(stream, '-', keyWidth + valueWidth, true);
    }
    List keys = new ArrayList();
    for (Enumeration e = dict.keys(); e.hasMoreElements();) {
      keys.add(String.valueOf(e.nextElement()));
    }
    if (sort) {
      Collections.sort(keys);
    }
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.get(i);
      Object value = dict.get(key);
      stream.print(key);
      int off = printSpaces(stream, keyWidth, key.length());
      String text = String.valueOf(value);
      if (splitValues) {
        String[] parts = text.split(java.io.File.pathSeparator);
        for (int j = 0; j < parts.length; j++) {
          if (j > 0) {
            off = printSpaces(stream, keyWidth, 0);
          }
          fillColumn(stream, keyWidth, parts[j], off);
        }
      } else {
        fillColumn(stream, keyWidth, text, off);
      }
    }
  }
}

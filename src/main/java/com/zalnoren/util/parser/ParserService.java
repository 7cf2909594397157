/*
 * Runs console command strings. A command string holds one or more commands separated by ';',
 * each written as "group command params" or, when only one group has the command, as
 * "command params"; "help" and "help group" list the groups and a group's commands.
 */
package com.zalnoren.util.parser;

import java.io.PrintStream;

public interface ParserService {

  /**
   * Runs the commands of each string, printing their output to out.
   *
   * @param commands the command strings
   * @param wait true to return only when all the commands have run
   * @param out where the commands print
   */
  void executePerformed(String[] commands, boolean wait, PrintStream out);
}

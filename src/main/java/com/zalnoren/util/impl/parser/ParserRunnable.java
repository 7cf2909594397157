/*
 * Runs one parsed command through a PluggableCommands instance, writing its output and any error
 * to the given stream, and then tells the owning parser to drop it. Because removeRunnable sits in
 * a finally block, the parser forgets the runnable whether the command ends normally or throws.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

/**
 * Executes a single command and removes itself from the parser when done.
 */
class ParserRunnable implements Runnable {

  /**
   * Everything needed to run the command is fixed at construction; fullCommand is used only by
   * toString.
   */
  private final PluggableCommands commands;
  private final String command;
  private final String[] params;
  private final PrintStream writer;
  private final String fullCommand;
  private final ParserServiceImpl parser;

  public ParserRunnable(PluggableCommands commands, String command, String[] params,
      PrintStream writer, String fullCommand, ParserServiceImpl parser) {
    this.commands = commands;
    this.command = command;
    this.params = params;
    this.fullCommand = fullCommand;
    this.parser = parser;
    this.writer = writer;
  }

  public void run() {
    try {
      commands.executeCommand(command, params, writer);
    } catch (Throwable th) {
      writer.println("Unexpected error has occurred :");
      writer.println("  " + th.getMessage());
      // Stack traces are printed only when the system property mbs.parser.debug is set to true.
      if (Boolean.getBoolean("mbs.parser.debug")) {
        th.printStackTrace(writer);
      }
    } finally {
      parser.removeRunnable(this);
    }
  }

  /**
   * Returns the command text as it was given, not an object description.
   */
  public final String toString() {
    return fullCommand;
  }

}

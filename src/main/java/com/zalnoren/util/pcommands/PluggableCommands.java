/*
 * A group of console commands. The parser finds a group by getGroupName, lists its commands from
 * getCommandsInfo and hands each matching command line to executeCommand.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

  void executeCommand(String command, String[] params, PrintStream writer);

  CommandInfo[] getCommandsInfo();

  String getGroupHelpMessage();

  String getGroupName();
}

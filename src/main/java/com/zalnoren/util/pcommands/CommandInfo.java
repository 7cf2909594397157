/*
 * Describes one command of a group: its names (full name first, then aliases), its help text and
 * its parameters as pairs of syntax and description; null parameters mean the command takes none.
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {

  private final String[] names;
  private final String help;
  private final String[] params;

  public CommandInfo(String[] names, String help, String[] params) {
    this.names = names;
    this.help = help;
    this.params = params;
  }

  public String[] getNames() {
    return names;
  }

  public String getHelp() {
    return help;
  }

  public String[] getParams() {
    return params;
  }
}

/*
 * The parser service. Command groups are kept by name: the bundle's own groups are added by the
 * activator, the PluggableCommands services of other bundles as they come and go. Each command
 * runs as a ParserRunnable on the thread pool.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ParserServiceImpl implements ParserService {

  static BundleContext bc;
  static ThreadPoolManager threadPool;
  public static AliasesManager aliasesManager;
  /** group name -> PluggableCommands */
  private static final Hashtable groups = new Hashtable();
  /** service reference -> group name */
  private static final Hashtable references = new Hashtable();

  /** the commands that run now */
  private final Vector running = new Vector();

  /**
   * The aliases are read from the bundle's "aliases.properties" data file as soon as the
   * AliasesManager is built.
   */
  public static void setBundleContext(BundleContext context) {
    bc = context;
    aliasesManager = new AliasesManager(context.getDataFile("aliases.properties"));
  }

  public static void setThreadPoolManager(ThreadPoolManager pool) {
    threadPool = pool;
  }

  /**
   * Both tables are cleared together so that no reference is left pointing at a group that is
   * gone; services are not released with ungetService here.
   */
  public static void clearCommands() {
    groups.clear();
    references.clear();
  }

  /**
   * A group added this way replaces any group of the same name and gets no entry in references, so
   * removeCommands can never remove it.
   */
  public void addCommands(String group, PluggableCommands commands) {
    groups.put(group, commands);
  }

  public void addCommands(ServiceReference reference) {
    PluggableCommands commands = (PluggableCommands) bc.getService(reference);
    if (commands != null) {
      String group = commands.getGroupName();
      // The first group registered under a name wins: a later service is released at once and not
      // recorded, so removing it later does nothing.
      if (groups.containsKey(group)) {
        // a group that is already there is not replaced
        bc.ungetService(reference);
        return;
      }
      groups.put(group, commands);
      references.put(reference, group);
    }
  }

  public void removeCommands(ServiceReference reference) {
    // Only groups that came from services have a reference entry, so only they are removed and
    // released here.
    String group = (String) references.remove(reference);
    if (group != null) {
      groups.remove(group);
      bc.ungetService(reference);
    }
  }

  public void executePerformed(final String[] commands, boolean wait, final PrintStream out) {
    // When the caller does not wait, the same method is queued on the pool with wait=true and this
    // call returns at once; the queued run does the work.
    if (!wait) {
      threadPool.execute(new Runnable() {
        public void run() {
          executePerformed(commands, true, out);
        }
      }, "Parser");
      return;
    }
    for (int i = 0; i < commands.length; i++) {
      // Each string is split at ';', so "fw ls; fw pkginfo" runs two lines. An alias must match
      // the whole trimmed line, and its text is not split at ';' again.
      StringTokenizer lines = new StringTokenizer(commands[i], ";");
      while (lines.hasMoreTokens()) {
        String line = lines.nextToken().trim();
        String alias = aliasesManager != null ? aliasesManager.getAlias(line) : null;
        execute(alias != null ? alias : line, out);
      }
    }
  }

  private void execute(String line, PrintStream out) {
    List words = new ArrayList();
    for (StringTokenizer st = new StringTokenizer(line); st.hasMoreTokens();) {
      words.add(st.nextToken());
    }
    if (words.isEmpty()) {
      return;
    }
    // For example, "fw pkginfo a.b" gives group fw, command pkginfo and params {"a.b"}. Because
    // "help" is checked first, a group named help can never be reached.
    String first = (String) words.remove(0);
    if (first.equals("help")) {
      help(words.isEmpty() ? null : (String) words.get(0), out);
      return;
    }
    PluggableCommands commands = (PluggableCommands) groups.get(first);
    if (commands == null) {
      out.println("Unknown group: " + first + ". Type 'help' for the groups.");
      return;
    }
    // A group name with no command prints that group's help.
    if (words.isEmpty()) {
      help(first, out);
      return;
    }
    String command = (String) words.remove(0);
    if (!Utils.hasCommand(commands.getCommandsInfo(), command)) {
      out.println("No command '" + command + "' in group '" + first + "'. Type 'help " + first + "' for its commands.");
      return;
    }
    String[] params = (String[]) words.toArray(new String[words.size()]);
    ParserRunnable runnable = new ParserRunnable(commands, command, params, out, line, this);
    // The runnable is added and submitted while the lock is held, and removeRunnable needs the
    // same lock, so its notify cannot come before this thread waits. The loop rechecks because one
    // notifyAll wakes the waiters of every running command.
    synchronized (running) {
      running.addElement(runnable);
      threadPool.execute(runnable, line);
      try {
        while (running.contains(runnable)) {
          running.wait();
        }
      } catch (InterruptedException e) {
        // On interrupt the flag is set again and the wait ends; the runnable stays in running
        // until it is removed.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * With no group, every group name is listed with its help in column 12; with a group, each
   * command is listed with its help in column 22.
   */
  private void help(String group, PrintStream out) {
    if (group == null) {
      out.println("Groups:");
      for (Enumeration e = groups.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        out.print("  " + name);
        int off = PCommandsUtils.printSpaces(out, 12, name.length() + 2);
        PCommandsUtils.fillColumn(out, 12, ((PluggableCommands) groups.get(name)).getGroupHelpMessage(), off);
      }
      out.println("Type 'help <group>' for the commands of a group.");
      return;
    }
    PluggableCommands commands = (PluggableCommands) groups.get(group);
    if (commands == null) {
      out.println("No such group: " + group);
      return;
    }
    out.println(group + " - " + commands.getGroupHelpMessage());
    CommandInfo[] infos = commands.getCommandsInfo();
    for (int i = 0; infos != null && i < infos.length; i++) {
      StringBuffer names = new StringBuffer("  ");
      String[] n = infos[i].getNames();
      for (int j = 0; j < n.length; j++) {
        names.append(j == 0 ? "" : ", ").append(n[j]);
      }
      out.print(names);
      int off = PCommandsUtils.printSpaces(out, 22, names.length());
      PCommandsUtils.fillColumn(out, 22, infos[i].getHelp(), off);
      String[] params = infos[i].getParams();
      // Params come in name/help pairs, and a trailing odd element is skipped: {"-l","long
      // list","-a"} prints only -l.
      for (int j = 0; params != null && j + 1 < params.length; j += 2) {
        out.print("      " + params[j]);
        off = PCommandsUtils.printSpaces(out, 22, params[j].length() + 6);
        PCommandsUtils.fillColumn(out, 22, params[j + 1], off);
      }
    }
  }

  /**
   * Wakes all waiters; each one checks whether its own runnable is gone and keeps waiting if it is
   * not.
   */
  void removeRunnable(ParserRunnable runnable) {
    synchronized (running) {
      running.removeElement(runnable);
      running.notifyAll();
    }
  }

  /**
   * Emptying the list lets every waiting execute call return, even while its command is still
   * running.
   */
  public void release() {
    synchronized (running) {
      running.removeAllElements();
      running.notifyAll();
    }
  }
}

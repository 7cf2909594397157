/*
 * Builds a PluggableCommands implementation only on first use and forwards every interface call to
 * it. init creates the target once, according to which, reading its collaborators from static
 * fields of UtilActivator at that moment, so those fields must be set before the first call. After
 * that, the cached instance serves all calls.
 */
package com.zalnoren.util;

import com.zalnoren.util.impl.parser.DefaultFrameworkPlugable;
import com.zalnoren.util.impl.parser.TransactionsPluggable;
import com.zalnoren.util.impl.system.SystemPlugable;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.osgi.framework.ServiceReference;

/**
 * Lazily creates the pluggable commands selected by the constructor
 * argument and delegates all calls to them.
 *
 */
public class PluggableCommandsProxy implements PluggableCommands {
  
  /**
   * Stays null until init assigns it, and is then reused for every later call.
   */
  private PluggableCommands commands;
  
  private int which;

  /**
   * Leaves which at its default of 0, which matches no case in init.
   */
  public PluggableCommandsProxy() {
    super();
  }
  /**
   * @param which selects the commands: 1 system, 2 framework, 3 transactions
   */
  public PluggableCommandsProxy(int which) {
    super();
    this.which = which;
  }

  protected PluggableCommands init() {
    // The null check makes creation happen only on the first call; later calls skip the switch
    // entirely.
    if (commands == null) {
      // For any value other than 1, 2 or 3, no case runs and init returns null.
      switch (which) {
        case 1:
          commands = new SystemPlugable(
              UtilActivator.systemService,
              UtilActivator.bc,
              UtilActivator.resourceManager);
          break;
        case 2:
          commands = new DefaultFrameworkPlugable(UtilActivator.bc);
          break;
        case 3:
          // Case 3 looks up the transaction manager by its class name and passes the raw service
          // object, not the reference, to the commands.
          ServiceReference tmRef = UtilActivator.bc.getServiceReference(
              "org.mbs.services.transaction.TransactionManager");
          Object tmSvc = UtilActivator.bc.getService(tmRef);
          commands = new TransactionsPluggable(tmSvc);
          break;
      }
    }
    return commands;
  }

  /*
   * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
   */
  public final void executeCommand(
      String command, String[] params, PrintStream writer) {
    // Each forwarding method goes through init first, so whichever method is called first triggers
    // creation.
    init().executeCommand(command, params, writer);
  }

  /*
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public final CommandInfo[] getCommandsInfo() {
    return init().getCommandsInfo();
  }

  /*
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public final String getGroupHelpMessage() {
    return init().getGroupHelpMessage();
  }

  /*
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public final String getGroupName() {
    return init().getGroupName();
  }
  
}

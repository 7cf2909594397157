/*
 * Implements the "fw" group of console commands for OSGi bundles, services, packages, start levels
 * and debug switches; executeCommand dispatches each command name to one private handler. The
 * constructor must run first, because it stores the BundleContext and the PackageAdmin,
 * FrameworkAccess and StartLevel services in static fields that every handler reads, the static
 * ones included. Handlers turn each parameter into bundles through getBundle (numeric ID or
 * location) and, when that finds nothing, through getIDPositions (an "ID-ID" range). They then act
 * on each bundle and write results and errors as text to the given PrintStream. Exceptions are
 * usually caught per parameter, and their stack traces are printed only while the shared debug
 * flag is on.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.RequiredBundle;
import org.osgi.service.startlevel.StartLevel;

/**
 * This class is the default command plugable and it holds the standard commands
 * that are necessary for the successful manipulation of bundles. There may still
 * be additional commands or more sophisticated implementations of the current
 * ones. However if no custom feature is required from the current implementation,
 * the current Pluggable Commands will do the job.
 */
public final class DefaultFrameworkPlugable implements PluggableCommands {

  /**
   * The debug option. The <code>false</code> value means that no exception
   * stack trace shall appear.
   */
  protected static boolean debug = false;

  /** BundleContext reference. */
  private static BundleContext bundleContext = UtilActivator.bc;

  /** FrameworkAccess service. */
  private static FrameworkAccess fwAccess;

  /** Reference to PackageAdmin Service. */
  public static PackageAdmin pkgAdmin;

  /** Reference to a StartLevel service. */
  private static StartLevel startLevelService;

  /** Storage scheme string. */
  private final static String SPROTOCOL = "storage:";

  /** True, if framework is started with lazy activation enabled. */
  private static boolean useLazy = System.getProperty(
          "mbs.bundles.lazy", "false").equals("true");

  /** The storage location root. */
  private String storageRoot = null;

  /** The flag seting the bundle range. */
  private boolean isBundleRangeSpecified = false;

  /*
   * Initialize bundle context : it is used for most of
   * administration task.
   */
  public DefaultFrameworkPlugable(BundleContext bCtx) {
    // The context is kept in a static field, so static helpers such as list, getBundle and
    // printServicesInfo use whatever context the most recent constructor stored, not one tied to
    // this instance.
    bundleContext = bCtx;
    // Debug starts switched on, so print shows stack traces until the debug command or
    // checkForPluggableDebug turns the flag off again.
    debug = true;
    String baseLocation = UtilActivator.sysprops
            .getProperty("mbs.bundles.base");
    // A default base is added to UtilActivator.sysprops only when none is set there; an existing
    // value is kept. getBundle falls back to the same default string when its own system property
    // lookup returns nothing.
    if (baseLocation == null) {
      UtilActivator.sysprops.put("mbs.bundles.base",
              "../../../bundles/");
    }

    // Each service is looked up once, here. If it is not registered at this moment, the field
    // stays null and every command that depends on it prints an unsupported or unavailable message
    // rather than failing.
    ServiceReference ref = bCtx
            .getServiceReference("com.zalnoren.mbs.framework.packages.PackageAdmin");
    if (ref != null) {
      pkgAdmin = (PackageAdmin) bCtx.getService(ref);
    }
    // A missing class surfaces as NoClassDefFoundError, not as a null reference.
    ref = bCtx.getServiceReference(FrameworkAccess.class.getName());
    if (ref != null) {
      fwAccess = (FrameworkAccess) bCtx.getService(ref);
    }
    ref = bCtx.getServiceReference(StartLevel.class.getName());
    if (ref != null) {
      startLevelService = (StartLevel) bCtx.getService(ref);
    }
  }

  /**
   * Implements the <code>getCommandsInfo()</code> method of the
   * <code>PluggableCommands</code> interface. It returns array of
   * <code>CommandInfo</code> objects that provide the information for each
   * command that this plugable holds.
   * 
   * @return Array of <code>CommandInfo</code> objects that provide the
   *         information for each command that this plugable holds.
   */
  public CommandInfo[] getCommandsInfo() {
    // Exactly 24 slots are filled: 23 entries through index++ and the debug entry, written without
    // an increment, in the last slot at index 23. Adding a command means growing this size as
    // well.
    CommandInfo[] commandsInfo = new CommandInfo[24];
    int index = 0;
    // Init the different commands handled by this class
    commandsInfo[index++] = new CommandInfo(new String[] { "bundle", "b" },
            "Displays all available bundle info", new String[] { "ID { ID}",
            "Displays available info for the bundles with the specified IDs",
            "URL { URL}",
            "Displays available info for the bundles with the specified URLs",
            "ID-ID",
            "Displays available info for all bundles within the specified interval" });

    // The third constructor argument alternates option syntax with its description, so each pair
    // of strings forms one help row. A null there, as for csg and flushdumps, means the command
    // takes no options.
    commandsInfo[index++] = new CommandInfo(new String[] { "install", "i" },
            "Installs bundles", new String[] { "[-s]",
            "Starts each bundle right after the installation", "[-S]",
            "Starts the bundles after the installation",
            "[-f]",
            "Installs bundles, without copying their "
                    + "jar files in the framework's persistent storage area. The URL parameter must be a valid"
                    + " file name.",
            "[-d]",
            "Saves storage data files for each bundle in the new "
                    + "folder. Its name is data. The new folder will be created where the folder of installing "
                    + "bundle is located. This parameter include the parameter -f.",
            "[-l]", "Starts the bundles using activation policy after the installation",
            "URL { URL}", "Specifies the bundles' URLs" });

    commandsInfo[index++] = new CommandInfo(new String[] { "uninstall", "un" },
            "Uninstalls bundles", new String[] { "ID { ID}",
            "Uninstalls the bundles with the specified IDs", "URL { URL}",
            "Uninstalls the bundles with the specified URLs", "ID-ID",
            "Uninstalls all bundles within the specified interval" });

    commandsInfo[index++] = new CommandInfo(new String[] { "start" },
            "Starts bundles", new String[] { "ID { ID}",
            "Starts the bundles with the specified IDs", "URL { URL}",
            "Starts the bundles with the specified URLs", "ID-ID",
            "Starts all bundles within the specified interval",
            "[-t]", "Starts the bundles transiently", "[-l]",
            "Starts the bundles with activation policy", "[-tl], [-lt]",
            "Starts the bundles both transiently and with activation policy",
            "[-m mask]", "Starts the bundles with the specified int mask as "
            + "specified in Bundle.start(int options)" });

    commandsInfo[index++] = new CommandInfo(new String[] { "stop" },
            "Stops bundles", new String[] { "ID { ID}",
            "Stops the bundles with the specified IDs", "URL { URL}",
            "Stops the bundles with the specified URLs", "ID-ID",
            "Stops all bundles within the specified interval",
            "[-t]", "Stops the bundles transiently", "[-m mask]",
            "Stops the bundles with the specified int mask as specified in "
            + "Bundle.stop(int options)" });

    commandsInfo[index++] = new CommandInfo(new String[] { "restart", "rs" },
            "Restarts bundles", new String[] { "ID { ID}",
            "Restarts the bundles with the specified IDs", "URL { URL}",
            "Restarts the bundles with the specified URLs", "ID-ID",
            "Restarts all bundles within the specified interval", "[-o], [-O]",
            "Restars the bundles in the specified order" });

    commandsInfo[index++] = new CommandInfo(new String[] { "update", "up" },
            "Updates bundles", new String[]{"[-k], [-K]",
            "Keeps the data files of the bundles", "ID { ID}",
            "Updates the bundles with the specified IDs",
            "ID -l:URL", "Updates the bundle with the specified ID from the specified location",
            "URL { URL}", "Updates the bundles with the specified URLs",
            "ID-ID", "Updates all bundles within the specified interval" });

    commandsInfo[index++] = new CommandInfo(new String[] { "services", "serv" },
            "Lists all registered services", new String[]{"[-a], [-A]",
            "Prints all registered services in the framework",
            "[-p], [-P]", "Prints the service registration properties",
            "[-b], [-B]", "Prints bundles which use the service",
            "[-u], [-U]", "Prints the services used by the specified bundle",
            "ID { ID}", "Lists the services by bundles' IDs", "URL { URL}",
            "Lists the services by bundles' URLs", "ID-ID",
            "Lists the services by bundle IDs interval" });
    commandsInfo[index++] = new CommandInfo(new String[] { "manifest", "mf" },
            "Prints the manifest headers", new String[] { "ID { ID}",
            "Prints the manifest by bundles' IDs", "URL { URL}",
            "Prints the manifest by bundles' URLs", "ID-ID",
            "Prints the manifest by bundle IDs interval" });

    commandsInfo[index++] = new CommandInfo(new String[] { "list", "ls" },
            "Lists all installed bundles",
            new String[]{"[-s], [-S]",
                    "Sorts the bundles according to the sorting parameters",
                    "[-b], [-B]",
                    "Sorts the bundles in reverse order according to the "
                    + "sorting parameters",
                    "[-c], [-C]",
                    "Ignores the case of the sorting parameters",
                    "[-i], [-I]", "Sorts the bundles by ID",
                    "[-n], [-N]", "Sorts the bundles by name",
                    "[-l], [-L]", "Sorts the bundles by location", "[-p], [-P]",
                    "Shows the bundle's autostart setting", "[-sn]",
                    "Shows the bundle's symbolic name and the bundle's version",
                    "[-f], { TYPE} { FILTER}",
                    "Shows the filtered bundles by TYPE and FILTER"});

    commandsInfo[index++] = new CommandInfo(new String[] {"updatemode", "um"},
            "Prints or changes the update/uninstall mode",
            new String[] {"eager", "Sets the EAGER update/uninstall mode",
            "lazy", "Sets the LAZY update/uninstall mode",
            "missing", "Prints the current update/uninstall mode"});

    commandsInfo[index++] = new CommandInfo(new String[] {"sysmode", "sm"},
            "Enables or disables operations on system bundles",
            new String[] {"true", "Enables the operations on system bundles",
            "false", "Disables the operations on system bundles",
            "missing", "Prints the current state of the system mode"});

    commandsInfo[index++] = new CommandInfo(new String[] {"pkginfo"},
            "Prints info about packages in the Framework",
            new String[] {"PKG { PKG}", "Prints info for the specified packages.",
            "missing", "Prints info for all packages in the framework."});

    commandsInfo[index++] = new CommandInfo(new String[] {"resolve", "r"},
            "Resolves the specified bundle or bundles",
            new String[] {"ID { ID}", "The list of bundle IDs to resolve"});

    commandsInfo[index++] = new CommandInfo(new String[] {"required", "rq"},
            "Prints the required bundles information",
            new String[] {"Symbolic Name", "The symbolic name of the bundle"});

    commandsInfo[index++] = new CommandInfo(new String[] {"extinfo", "ei"},
            "Prints info for extension bundles - the host or the fragment bundles",
            new String[] {"ID", "The ID of the bundle, which extension info is requested"});

    commandsInfo[index++] = new CommandInfo(new String[] {"csg"},
            "Clears storage garbage", null);

    commandsInfo[index++] = new CommandInfo(new String[] {"startlevel", "sl"},
            "Changes or retrieves start levels of bundles or Framework",
            new String[] {"[-fwsl]", "Retrieves start level of the framework",
            "[-fwsl] level", "Changes start level of the framework to the specified level",
            "[-ibsl]", "Retrieves initial bundle start level",
            "[-ibsl] level", "Changes initial bundle start level to the specified level",
            "ID", "Retrieves start level of the specified bundle",
            "ID level", "Changes start level of the specified bundle to the specified level",
            "URL", "Retrieves start level of the specified bundle",
            "URL level", "Changes start level of the specified bundle to the specified level",
            "missing", "Error. At least one parameter is required"});

    commandsInfo[index++] = new CommandInfo(new String[] {"refreshpackages", "rp"},
            "Forces refreshing of packages in the Framework",
            new String[] {"ID { ID}", "Refreshes packages of all bundles with the specified IDs",
            "URL { URL}", "Refreshes packages of all bundles with the specified URLs   ",
            "missing", "Refreshes packages of all bundles in the framework."});

    commandsInfo[index++] = new CommandInfo(new String[] { "flushdumps", "fd" },
            "Flush dumps to file", null);

    commandsInfo[index++] = new CommandInfo(new String[] {"svcinfo", "si"},
            "Prints information about specific service",
            new String[] {"[-p]", "Print also the properties of the service",
            "service class", "Specifies the class name of the service"});

    commandsInfo[index++] = new CommandInfo(new String[] {"enable"},
            "Enables bundles resolving",
            new String[] {"ID { ID}", "Allow bundles resolving (by bundles' IDs)"});

    commandsInfo[index++] = new CommandInfo(new String[] {"disable"},
            "Disable bundles resolving",
            new String[] {"ID { ID}",
            "Do not allow bundles resolving (by bundles' IDs)"});

    // Without FrameworkAccess the debug command only flips this class's own flag, so its help
    // lists no levels. Otherwise the help lists the numbered levels that are forwarded to
    // FrameworkAccess.debug.
    if (fwAccess == null) {
      commandsInfo[index] = new CommandInfo(new String[] { "debug", "d" },
              "Switches the debug level", null);
    } else {
      commandsInfo[index] = new CommandInfo(new String[]{"debug", "d"},
              "Switches on debug options", new String[]{"[-a], [-A]",
              "Changes all debug states", "0", "No debug", "1",
              "Debug for Framework", "2", "Debug for Packages", "3",
              "Debug for Services", "4", "Debug for Events", "5",
              "Debug for Bundles", "6", "Debug for Class Provider", "7",
              "Debug for Storage", "8", "Debug for Boot", "9",
              "Debug for Handlers", "10", "Debug for Security Simple", "11",
              "Debug for Security Intermediate", "12",
              "Debug for Security Full", "13",
              "Debug for Resource Manager", "14",
              "Debug for Start Level Service", "15",
              "Debug for Framework Access Service", "16",
              "Debug for Fault Manager Service", "17",
              "Debug for Certificate Manager", "18",
              "Debug for Framework Pluggable Service", "19",
              "Debug for Transaction Manager", "20",
              "Debug for Connector Service", "21",
              "Debug for Comms Module", "22",
              "Debug for Restart Manager", "missing",
              "Shows the current state of the debug mode" });
    }
    return commandsInfo;
  }

  /**
   * Implements the getGroupName() method of the
   * <code>PluggableCommands</code> interface. It returns the name of the group
   * that holds the commands that <code>DefaultFrameworkPlugable</code> defines.
   * 
   * @return "fw" - the name of the group that holds the commands that
   *         <code>DefaultFrameworkPlugable</code> defines.
   */
  public String getGroupName() {
    return "fw";
  }

  /**
   * Implements the getGroupHelpMessage() method of the
   * <code>PluggableCommands</code> interface. It returns the information
   * about the group that holds the commands that
   * <code>DefaultFrameworkPlugable</code> defines.
   * 
   * @return "Holds the base Framework administration commands" - the
   *         information about the group that holds the commands that
   *         <code>DefaultFrameworkPlugable</code> defines.
   */
  public String getGroupHelpMessage() {
    return "Holds the base Framework administration commands";
  }

  /**
   * Implements the executeCommand() method of the
   * <code>PluggableCommands</code> interface. It executes the command when
   * it is called by the parser.
   * 
   * @param command
   *          The executing command
   * @param params
   *          The parameters of the command
   * @param stream
   *          The outputstream
   */
  public void executeCommand(String command, String[] params, PrintStream stream) {
    // A null or empty name is reported as unknown here, before charAt(0) could throw. Most
    // branches below read params.length directly, so callers must pass a non-null array, even an
    // empty one.
    if (command == null || command.length() == 0) {
      stream.println(NLS.fmt("No such command: {0}!", command));
      return;
    }
    // The first character picks a small set of candidates, and exact string comparisons follow.
    // Any name that matches no candidate, for example an unknown word starting with 's', breaks
    // out of the switch to the shared "No such command" message at the end.
    switch (command.charAt(0)) {
    case 'b':
      // displays bundles description
      if (command.equals("b") || command.equals("bundle")) {
        bundleDescription(params, stream);
        return;
      }
      break;
    case 'i':
      // installs new bundle
      if (command.equals("install") || command.equals("i")) {
        install(params, stream);
        return;
      }
      break;
    case 'u':
      // uninstalls bundles
      if (command.equals("uninstall") || command.equals("un")) {
        uninstall(params, stream);
        return;
      }
      // updates bundle/s
      if (command.equals("update") || command.equals("up")) {
        update(params, stream);
        return;
      }
      if (command.equals("um") || command.equals("updatemode")) {
        updatemode(params, stream);
        return;
      }
      break;
    case 'r':
      // restart bundles
      if (command.equals("restart") || command.equals("rs")) {
        restart(stream, params);
        return;
      }
      // refresh packages
      if (command.equals("refreshpackages") || command.equals("rp")) {
        refreshPackages(stream, params);
        return;
      }

      if ("resolve".equals(command) || "r".equals(command)) {
        resolve(params, stream);
        return;
      }

      if ("required".equals(command) || "rq".equals(command)) {
        required(params, stream);
        return;
      }
      break;
    case 's':
      // starts bundles
      if (command.equals("start")) {
        start(params, stream);
        return;
      }
      if (command.equals("sm") || command.equals("sysmode")) {
        setsysmode(params, stream);
        return;
      }

      // stops bundles
      if (command.equals("stop")) {
        stop(params, stream);
        return;
      }
      // lists, sets or modifies services
      if (command.equals("services") || command.equals("serv")) {
        services(params, stream);
        return;
      }
      // Start Level handling
      if (command.equals("startlevel") || command.equals("sl")) {
        setStartLevel(params, stream);
        return;
      }

      if (command.equals("svcinfo") || command.equals("si")) {
        serviceInfo(params, stream);
        return;
      }
      break;
    case 'm':
      // show bundle's manifest
      if (command.equals("manifest") || command.equals("mf")) {
        printManifest(params, stream);
        return;
      }
      break;
    case 'l':
      // lists installed bundles
      if (command.equals("list") || command.equals("ls")) {
        list(stream, params);
        return;
      }
      break;
    case 'p':
      // prints info about the packages in the framework
      if (command.equals("pkginfo")) {
        if (pkgAdmin != null) {
          try {
            // With no parameters, a null package name is passed to getPackage; otherwise each
            // parameter is passed in turn. An IOException stops the remaining names and is printed
            // as its toString.
            if (params.length == 0)
              pkgAdmin.getPackage(null, stream);
            else {
              int i = 0;
              while (i < params.length)
                pkgAdmin.getPackage(params[i++], stream);
            }
          } catch (IOException ioExc) {
            stream.println(ioExc.toString());
          }
        } else
          stream.println("Unsupported command.");
        return;
      }
      break;
    case 'd':
      // enable/disable debugging
      if (command.equals("d") || command.equals("debug")) {
        if (fwAccess != null) {

          // This first pass only notes -a (in any case) and warns about other dash options.
          // Numeric arguments are handled in the second pass, and only when -a was given.
          boolean all = false;
          for (int i = 0; i < params.length; i++) {
            if (params[i].equalsIgnoreCase("-a")) {
              all = true;
            } else if (params[i].length() > 0 && params[i].charAt(0) == '-') {
              stream.println(NLS.fmt("Unsupported option: {0} ", params[i]));
            }
          }

          final int MAX_DEBUG_LEVEL = 20;
          String[] newParams;
          if (all) {
            // With -a present, params holds at least that one entry, so this test is reached only
            // when the array is non-empty.
            if (params.length == 0) {
              newParams = new String[MAX_DEBUG_LEVEL];
              for (int i = 0; i < MAX_DEBUG_LEVEL;) {
                newParams[i++] = String.valueOf(i);
              }
            } else {
              // With -a, the numbers listed are exclusions. include marks each valid number from 1
              // to 20, and newParams receives every level not marked. For "-a 3 5", count is 2 and
              // newParams holds 18 entries: "1", "2", "4", "6" and so on up to "20". Out-of-range
              // or non-numeric values are reported and not counted.
              boolean[] include = new boolean[MAX_DEBUG_LEVEL];
              int count = 0;
              for (int i = 0; i < params.length; i++) {
                if (params[i].length() <= 0 || params[i].charAt(0) != '-') {
                  try {
                    int number = Integer.parseInt(params[i]);
                    if (number >= 1 && number <= MAX_DEBUG_LEVEL) {
                      if (!include[number - 1])
                        count++;
                      include[number - 1] = true;
                    } else {
                      stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
                    }
                  } catch (Exception exc) {
                    stream.println(NLS.fmt("Unsupported parameter: {0}.", params[i]));
                  }
                }
              }

              newParams = new String[MAX_DEBUG_LEVEL - count];
              count = 0;
              // i is incremented inside the condition before String.valueOf runs, so slot 0
              // produces "1" and every produced string is a 1-based level number.
              for (int i = 0; i < include.length;) {
                if (!include[i++]) {
                  newParams[count++] = String.valueOf(i);
                }
              }
            }

          } else {
            // Without -a, the raw parameters, including any unrecognized dash options, go to
            // FrameworkAccess unchanged.
            newParams = params;
          }

          // FrameworkAccess applies the level list and reports whether any of its debug output is
          // now on. The same list is then checked for this class's own level.
          boolean isDebugOn = fwAccess.debug(newParams, stream);

          // Debug handled by the Framework Pluggable
          checkForPluggableDebug(newParams, stream);

          // "No debug" is printed only when neither the framework nor this class's flag is on.
          // checkForPluggableDebug may have just changed that flag.
          if (!isDebugOn && !debug) {
            stream.println("No debug");
          }

        } else {
          // Without FrameworkAccess, any debug call simply flips the local flag and ignores its
          // parameters, for example "debug 5" still toggles.
          debug = !debug;
          if (debug) {
            stream.println("Debug for Framework Pluggable");
          } else {
            stream.println("No debug");
          }
        }
        return;
      }

      // "disable" also starts with 'd', so it is matched here after the debug names. "enable" is
      // handled under 'e'.
      if ("disable".equals(command)) {
        setResolvable(params, stream, false);
        return;
      }
      break;
    case 'f':
      // flush dumps to the file storage
      if (command.equals("flushdumps") || command.equals("fd")) {
        if (fwAccess != null)
          fwAccess.flushDumps();
        else
          stream.println("Unsupported command.");
        return;
      }
      break;
    case 'c':
      // clear storage garbage
      if (command.equals("csg")) {
        if (fwAccess != null)
          fwAccess.clearStorageGarbage(stream);
        else
          stream.println("Unsupported command.");
        return;
      }
      break;
    case 'e':
      // Extension bundle (host or fragment) info
      if ("extinfo".equals(command) || "ei".equals(command)) {
        extinfo(params, stream);
        return;
      }

      if ("enable".equals(command)) {
        setResolvable(params, stream, true);
        return;
      }
      break;
    default:
      break;
    }
    stream.println(NLS.fmt("No such command: {0}!", command));
  }

  /*
   * Prints the description of the bundle specified by bid.
   */
  private void bundleDescription(String[] params, PrintStream stream) {
    // For each parameter, an exact ID or location is tried first. Only if that fails is the text
    // read as an "ID-ID" range, and IDs in the range with no bundle are reported one by one. A
    // failure on one parameter is reported and the loop goes on to the next.
    if (params.length != 0) {
      Bundle b;
      long[] pos;
      for (int j = 0; j < params.length; j++) {
        try {
          b = getBundle(params[j]);
          if (b != null)
            description(b, stream);
          else {
            pos = getIDPositions(params[j]);
            // check for input errors
            if (pos == null) {
              stream.println(NLS.fmt("Incorrect bundle ID or location {0}!",
                      params[j]));
            } else
              for (long i = pos[0]; i <= pos[1]; i++) {
                Bundle bundle = bundleContext.getBundle(i);
                if (bundle != null)
                  description(bundle, stream);
                else
                  // incorrect bundle ID
                  stream.println(NLS.fmt("Incorrect bundle ID: {0}!",
                          Long.toString(i)));
              }
          }
        } catch (Exception e) {
          stream.println(NLS.fmt(
                  "Exception: Unable to get bundle info for {0} bundle!",
                  params[j]));
          print(e, stream);
        }
      }
    } else
      // no params
      stream.println("No ID or location is entered!");
  }

  /**
   * <p>
   * This function gives the following information for the specified bundle:
   * </p>
   * <ul>
   * <li>ID, state and location</li>
   * <li>Imported, dynamically imported and exported packages and required
   * bundles from the manifest</li>
   * <li>Fragment/extension information or attached fragments</li>
   * <li>Lazy services and filters</li>
   * <li>Data root directory, if the bundle is active</li>
   * <li>list of currently registered services with all service properties (all
   * bundles currently using this service) and the used services</li>
   * </ul>
   * 
   * @param b
   *          the bundle to describe
   * @param stream
   *          the stream which the results will be written in
   */
  private void description(Bundle b, PrintStream stream) {
    // Each label is padded so its value starts at column 23. "Characteristic" is 14 characters
    // plus 9 spaces, and "Bundle ID" is 9 plus 14. The later printSpaces calls pass the same width
    // 23 together with the label's length.
    stream.println(NLS.fmt("Information for bundle with ID {0}", Long
            .toString(b.getBundleId())));
    stream.print("Characteristic");
    PCommandsUtils.printChars(stream, ' ', 9, false);
    stream.println("Description");
    PCommandsUtils.printChars(stream, '-', 70, true);

    // bundle ID
    stream.print("Bundle ID");
    PCommandsUtils.printChars(stream, ' ', 14, false);
    stream.println(b.getBundleId());
    stream.println();

    // bundle state
    stream.print("Bundle State");
    PCommandsUtils.printChars(stream, ' ', 11, false);
    stream.println(getBundleState(b));
    stream.println();

    // bundle location
    stream.print("Bundle Location");
    PCommandsUtils.printChars(stream, ' ', 8, false);
    stream.println(b.getLocation());
    stream.println();

    // imported packages
    stream.print("Imported Packages");
    PCommandsUtils.printChars(stream, ' ', 6, false);
    parseHeaders(b, stream, Constants.IMPORT_PACKAGE);
    stream.println();

    // dynamically imported packages
    stream.print("Dynamic Import");
    PCommandsUtils.printChars(stream, ' ', 9, false);
    parseHeaders(b, stream, Constants.DYNAMICIMPORT_PACKAGE);
    stream.println();

    // exported packages
    stream.print("Exported Packages");
    PCommandsUtils.printChars(stream, ' ', 6, false);
    parseHeaders(b, stream, Constants.EXPORT_PACKAGE);
    stream.println();

    // require bundle
    stream.print("Required Bundles");
    PCommandsUtils.printChars(stream, ' ', 7, false);
    parseHeaders(b, stream, Constants.REQUIRE_BUNDLE);
    stream.println();

    // for fragments/extensions
    String host = Utils.getFragmentHost(b);
    // Utils.getFragmentHost yields null for a bundle that is not a fragment. Otherwise the returned
    // host text decides the label: text containing "extension" is shown as an extension, anything
    // else as a fragment.
    stream.print("Fragment/Extension");
    PCommandsUtils.printSpaces(stream, 23, 18);
    if (host == null)
      stream.println("No");
    else {
      stream.print("Yes ");
      if (host.indexOf("extension") == -1)
        stream.println("[fragment]");
      else
        stream.println(" [extension]");
      stream.println();
      stream.print("Host Bundle");
      PCommandsUtils.printSpaces(stream, 23, 11);
      // Only the text before the first ';' is printed as the host, so "a.b;x=y" shows as "a.b".
      // Without a ';' the whole trimmed text is used.
      int end = host.indexOf(";");
      if (end == -1)
        end = host.length();
      stream.print(host.substring(0, end).trim() + " ");
      // A fragment in RESOLVED state is labelled attached, and any other state not attached.
      if (b.getState() == Bundle.RESOLVED)
        stream.println("[attached]");
      else {
        stream.println("[not attached]");
      }
    }
    stream.println();

    // Attached fragments are listed only for bundles that are not fragments themselves, since a
    // fragment has no fragments of its own.
    if (host == null) {
      // attached fragments
      stream.print("Attached Fragments");
      PCommandsUtils.printChars(stream, ' ', 5, false);
      findFragments(b, stream);
      stream.println();
    }

    // lazy services
    stream.print("Lazy Services");
    PCommandsUtils.printChars(stream, ' ', 10, false);
    parseHeaders(b, stream, "Provided-Services");
    stream.println();

    // Lazy-Filter and Lazy-ManifestFilter are read straight from the manifest headers and printed
    // as they are, or "None" when the header is absent.
    Dictionary headers = b.getHeaders();
    String filter = null;
    stream.print("Lazy Filter");
    PCommandsUtils.printChars(stream, ' ', 12, false);
    if ((filter = (String) headers.get("Lazy-Filter")) != null) {
      stream.println(filter);
    } else {
      stream.println("None");
    }
    stream.println();
    stream.print("Lazy Manifest Filter");
    PCommandsUtils.printChars(stream, ' ', 3, false);
    if ((filter = (String) headers.get("Lazy-ManifestFilter")) != null) {
      stream.println(filter);
    } else {
      stream.println("None");
    }
    stream.println();

    // if bundle is started
    if (b.getState() == Bundle.ACTIVE) {
      // root directory
      File root = b.getBundleContext().getDataFile("");
      // The data root is shown only for active bundles, because Bundle.getBundleContext returns
      // null unless the bundle is starting, active or stopping. getDataFile("") gives the root of
      // the bundle's persistent data area.
      stream.println(NLS.fmt("Data Root Directory    {0}",
              root.getAbsolutePath()));
      stream.println();
    }

    // Registered services are printed with their using bundles and real/fake marker. Used services
    // are printed with neither, through the same serviceDescription helper.
    stream.print("Registered Services:");
    registered(b, stream);
    stream.println();
    stream.print("Used Services");
    PCommandsUtils.printChars(stream, ' ', 10, false);
    used(b, stream);
    stream.println();
  }

  /**
   * Prints one service entry: its ID, every objectClass name, a real/fake line when list is set
   * and FrameworkAccess is present, every other property, and, when usingBundles is set, the IDs
   * and symbolic names of the bundles using it. registered passes true for both flags and used
   * passes false for both.
   */
  private void serviceDescription(ServiceReference servRef, PrintStream stream,
          boolean usingBundles, boolean list) {

    Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
    if (id == null) {
      stream.println("Service ID is not available");
    } else {
      stream.print("Service with ID ");
      stream.println(id.toString());
    }

    PCommandsUtils.printSpaces(stream, 23, 0);
    String[] strArr = (String[]) servRef
            .getProperty(Constants.OBJECTCLASS);
    stream.print("Object Class");
    // The label becomes "Object Classes" when the service was registered under more than one name.
    if (strArr.length > 1)
      stream.print("es");
    stream.println(":");
    for (int i = 0; i < strArr.length; i++) {
      PCommandsUtils.printSpaces(stream, 23, 0);
      stream.println(strArr[i]);
    }

    if (fwAccess != null && list) {
      PCommandsUtils.printSpaces(stream, 23, 0);
      // "Fake" is shown only when lazy mode was enabled at class load through mbs.bundles.lazy and
      // FrameworkAccess reports the reference as lazily referenced; otherwise the entry says real.
      stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef) ?
              "[Fake Service Object]" : "[Real Service Object]");
    }

    String[] keys = servRef.getPropertyKeys();
    // service.id and objectClass are always among a reference's keys, so more than two keys means
    // there is at least one other property to print. Both of those keys are skipped in the loop.
    if (keys != null && keys.length > 2) {
      PCommandsUtils.printSpaces(stream, 23, 0);
      stream.println("Other Service Properties:");
      for (int i = 0; i < keys.length; i++) {
        if (!keys[i].equals(Constants.SERVICE_ID)
                && !keys[i].equals(Constants.OBJECTCLASS)) {
          PCommandsUtils.printSpaces(stream, 23, 0);
          Object obj = servRef.getProperty(keys[i]);
          // An array value prints its first element beside the key and each further element on its
          // own line, indented 23 + 18 columns so it lines up under the first. An empty array
          // prints nothing, not even the key.
          if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            if (arr.length > 0) {
              stream.print(keys[i]);
              PCommandsUtils.printSpaces(stream, 18, keys[i].length());
              stream.println(arr[0].toString());
              for (int l = 1; l < arr.length; l++) {
                PCommandsUtils.printSpaces(stream, 23 + 18, 0);
                stream.println(arr[l].toString());
              }
            }
          } else {
            stream.print(keys[i]);
            PCommandsUtils.printSpaces(stream, 18, keys[i].length());
            stream.println(obj.toString());
          }
        }
      }
    }

    if (usingBundles) {
      PCommandsUtils.printSpaces(stream, 23, 0);
      Bundle[] using = servRef.getUsingBundles();
      if (using == null || using.length == 0) {
        stream.println("No bundles are currently using that service");
      } else {
        stream.println("Bundles currently using this service:");
        for (int j = 0; j < using.length; j++) {
          // Each using bundle prints as "ID n" padded to 10 columns, followed by its symbolic
          // name, or a placeholder when the bundle has none.
          String usingID = "ID " + using[j].getBundleId();
          PCommandsUtils.printSpaces(stream, 23, 0);
          stream.print(usingID);
          PCommandsUtils.printSpaces(stream, 10, usingID.length());
          String name = using[j].getSymbolicName();
          stream.println(name == null ? "[no symbolic name]" : name);
        }
      }
    }
    stream.println();
  }

  /*
   * Display bundle's currently used services
   */
  private void used(Bundle b, PrintStream stream) {
    // getServicesInUse returns null when the bundle uses no services; both null and an empty array
    // print "None".
    ServiceReference[] beingUsed = b.getServicesInUse();
    if (beingUsed == null || beingUsed.length == 0) {
      stream.println("None");
    } else {
      for (int i = 0; i < beingUsed.length; i++) {
        serviceDescription(beingUsed[i], stream, false, false);
        // Continuation indentation is printed between entries but not after the last, so the next
        // label in description starts at column 0.
        if (i < beingUsed.length - 1)
          PCommandsUtils.printSpaces(stream, 23, 0);
      }
    }
  }

  /*
   * Display bundle's currently registered services
   */
  private void registered(Bundle b, PrintStream stream) {
    // getRegisteredServices returns null when the bundle has no registered services, and that
    // prints "None" like an empty array.
    ServiceReference[] regs = b.getRegisteredServices();
    if (regs == null || regs.length == 0) {
      stream.println("None");
    } else {
      for (int i = 0; i < regs.length; i++) {
        serviceDescription(regs[i], stream, true, true);
        if (i < regs.length - 1)
          PCommandsUtils.printSpaces(stream, 23, 0);
      }
    }
  }

  private void findFragments(Bundle b, PrintStream stream) {
    // The custom PackageAdmin extends the standard OSGi PackageAdmin interface, which declares
    // getFragments. A null result, meaning no attached fragments or an unresolved bundle, prints
    // "None".
    Bundle[] bundles = pkgAdmin.getFragments(b);
    if (bundles == null) {
      stream.println("None");
      return;
    }
    for (int i = 0; i < bundles.length; i++) {
      stream.println(bundles[i].getBundleId()+" "+bundles[i]
                                                         .getSymbolicName());
      // Indentation is printed only between fragment lines, so the last line leaves the cursor at
      // column 0 for the next label.
      if (i < bundles.length-1) PCommandsUtils.printSpaces(stream, 23, 0);
    }
  }

  /**
   * Splits a manifest header on commas and prints each trimmed item through fillColumn at column
   * 23, adding indentation between items. For "a, b" the output is "a", then an indented "b". A
   * missing header prints "None".
   */
  private void parseHeaders(Bundle b, PrintStream stream, String key) {
    Dictionary headers = b.getHeaders();
    String value = (String) headers.get(key);
    if (value == null) {
      stream.println("None");
      return;
    }
    String nextElement = null;
    StringTokenizer tokens = new StringTokenizer(value, ",");
    int count, i = 0;
    // A header made only of commas yields no tokens and also prints "None".
    if (((count = tokens.countTokens()) == 0)) {
      stream.println("None");
    } else {
      while (tokens.hasMoreElements()) {
        nextElement = tokens.nextToken().trim();
        PCommandsUtils.fillColumn(stream, 23, nextElement);
        if (i < count-1) {
          PCommandsUtils.printSpaces(stream, 23, 0);
        }
        i++;
      }
    }
  }

  /**
   * With one parameter the level is read; with two, the second is parsed as the new level and any
   * further parameters are ignored. The first parameter chooses the target: -fwsl for the
   * framework, -ibsl for the initial bundle start level, anything else a bundle ID or location.
   * For example "sl 5 3" sets bundle 5 to level 3.
   */
  private void setStartLevel(String[] params, PrintStream stream) {
    boolean get;
    int level;
    Bundle b;
    if (startLevelService != null) {
      if (params == null || params.length <= 0) {
        stream.println("Not enough params provided! Needed at least bid or location !");
        return;
      }
      try {
        // get is true exactly when a single parameter is given, so the same first parameter serves
        // both reading and setting.
        get = (params.length == 1);
        if (params[0].equals("-fwsl")) {
          if (get) {
            level = startLevelService.getStartLevel();
            stream.println(NLS.fmt(
                    "Start level of framework is {0}", Integer.toString(level)));
          } else {
            try {
              // Parse errors and service exceptions are caught here and shown only as stack traces
              // through print, so while debug is off a bad level produces no output.
              int value = Integer.parseInt(params[1]);
              startLevelService.setStartLevel(value);
              stream.println(NLS.fmt(
                      "Start level of framework was set to {0}",
                      Integer.toString(value)));
            } catch (Throwable t) {
              print(t, stream);
            }
          }
        } else {
          if (params[0].equals("-ibsl")) {
            if (get) {
              level = startLevelService.getInitialBundleStartLevel();
              stream.println(NLS.fmt(
                      "Initial bundle start level is {0}", Integer.toString(level)));
            } else {
              try {
                int value = Integer.parseInt(params[1]);
                startLevelService.setInitialBundleStartLevel(value);
                stream.println(NLS.fmt(
                        "Initial bundle start level was set to {0}",
                        Integer.toString(value)));
              } catch (Throwable t) {
                print(t, stream);
              }
            }
          } else {
            // bundle id or location is provided
            b = getBundle(params[0]);
            // An unknown bundle is reported with the text the user typed, since no bundle location
            // is available for it.
            if (b != null) {
              if (get) {
                try {
                  level = startLevelService.getBundleStartLevel(b);
                  stream.println(NLS.fmt(
                          "Start Level of bundle {0} is {1}", b.getLocation(),
                          Integer.toString(level)));
                } catch (Throwable t) {
                  print(t, stream);
                }
              } else {
                try {
                  int value = Integer.parseInt(params[1]);
                  startLevelService.setBundleStartLevel(b, value);

                  stream.println(NLS.fmt(
                          "Start Level of bundle {0} was set to {1}", params[0],
                          Integer.toString(value)));
                } catch (Throwable t) {
                  print(t, stream);
                }
              }
            } else {
              stream.println(NLS.fmt("There is no such bundle in framework {0}",
                      params[0]));
            }
          }
        }
      } catch (Exception e) {
      }
    } else {
      stream.println("Start Level Service is not available!");
    }
  }

  /**
   * Without parameters, null is passed, which asks PackageAdmin to refresh for all bundles.
   * Otherwise each parameter is resolved through getBundle, and unknown ones are skipped without a
   * message. Ranges such as "3-5" are not expanded here.
   */
  private void refreshPackages(PrintStream stream, String[] params) {
    if (pkgAdmin != null) {
      try {
        if (params == null || params.length == 0)
          pkgAdmin.refreshPackages(null);
        else {
          Vector found = new Vector(params.length);
          Bundle next;
          for (int t = 0; t < params.length; t++) {
            next = getBundle(params[t]);
            if (next == null)
              continue;
            found.addElement(next);
          }
          Bundle[] bundles = new Bundle[found.size()];
          found.copyInto(bundles);
          pkgAdmin.refreshPackages(bundles);
        }
        // The message confirms only that the request was handed over; PackageAdmin.refreshPackages
        // does the refresh asynchronously. A Throwable during the call is shown only as a debug
        // stack trace.
        stream.println("A \"refreshPackages\" command is sent to the Package Admin Service!");
      } catch (Throwable t) {
        print(t, stream);
      }
    } else
      stream.println("Package Admin Service is not available!");
  }

  /**
   * Prints or sets the system mode, stored in the mbs.sysmode property
   * ("true" enables operations on system bundles, "false" disables them).
   */

  public static void setsysmode(String[] params, PrintStream stream) {
    // The case-insensitive check accepts "TRUE", and the value is stored in the same case the user
    // typed. With no parameters, the current value is printed, or "false" when the property is
    // unset.
    if (params.length >= 1) {
      if (params[0].equalsIgnoreCase("true") || params[0].equalsIgnoreCase("false")) {
        System.getProperties().put("mbs.sysmode", params[0]);
        stream.println(NLS.fmt("System bundles operations mode is set to {0}.",
                params[0]));
      } else
        stream.println(NLS.fmt("Incorrect parameter: {0}!", params[0]));
    } else
      stream.println(NLS.fmt("System bundles operations mode is {0}.",
              System.getProperty("mbs.sysmode", "false")));
  }

  /**
   * Sets the update/uninstall mode - eager or lazy.
   */
  public static void updatemode(String[] params, PrintStream stream) {
    // Values are matched case-sensitively. A rejected value leaves mbs.update unchanged and the
    // current mode is printed again, "eager" when unset.
    if (params.length == 0) {
      stream.println(NLS.fmt("The update/uninstall mode is {0}.",
              System.getProperty("mbs.update", "eager")));
    } else {
      if (params[0].equals("eager") || params[0].equals("lazy")) {
        System.getProperties().put("mbs.update", params[0]);
        stream.println(NLS.fmt("The update/uninstall mode is set to {0}.",
                params[0]));
      } else {
        stream.println(NLS.fmt("Update/uninstall mode {0} not supported!",
                params[0]));
        stream.println(NLS.fmt("The update/uninstall mode is {0}.",
                System.getProperty("mbs.update", "eager")));
      }
    }
  }

  /*
   * Prints manifest headers of the specified bundles.
   */
  private void printManifest(String[] params, PrintStream stream) {
    // Same parameter handling as bundleDescription. Inside a range, a failure on one bundle's
    // headers is reported for that ID and the range continues.
    if (params.length != 0) {
      Bundle b;
      long[] pos;
      for (int j = 0; j < params.length; j++) {
        try {
          b = getBundle(params[j]);
          if (b != null) {
            Dictionary headers = b.getHeaders();
            Utils.print(headers,
                    stream);
          } else {
            pos = getIDPositions(params[j]);
            // check for input errors
            if (pos == null) {
              stream.println(NLS.fmt("Incorrect bundle ID or location {0}!",
                      params[j]));
            } else
              for (long i = pos[0]; i <= pos[1]; i++) {
                Bundle bundle = bundleContext.getBundle(i);
                if (bundle != null)
                  try {
                    stream.println(NLS.fmt(
                            "Manifest information for bundle with ID {0}", Long
                            .toString(bundle.getBundleId())));
                    Dictionary headers = bundle.getHeaders();
                    Utils.print(headers,
                            stream);
                  } catch (Throwable e) {
                    stream
                            .println(NLS
                                    .fmt(
                                    "Exception: Unable to print headers of bundle with ID {0}!",
                                    Long.toString(bundle.getBundleId())));
                    print(e, stream);
                  }// incorrect bundle id
                else
                  stream.println(NLS.fmt("Incorrect bundle ID: {0}!", Long
                          .toString(i)));
              }
          }
        } catch (Exception e) {
          stream.println(NLS.fmt("Exception: Incorrect parameter: {0}", params[j]));
          print(e, stream);
        }
      }
    } else
      stream.println("The bundle ID or location is not specified!");
  }

  /*
   * Restarts bundles specified by params. By default all bundles are stopped
   * first and then all are started; with option "-o" each bundle is stopped
   * and started in turn, in the order given.
   */
  private void restart(PrintStream stream, String[] params) {
    // A missing or empty parameter list is rejected before anything is stopped.
    if ((params == null) || (params.length == 0)) {
      stream.println("No bundle IDs for restart!");
      return;
    }

    boolean order = false;
    // vector to store bundles to be restarted
    Vector bundles = new Vector(params.length);
    Bundle bundle = null;

    for (int i = 0; i < params.length; i++) {
      // "-o" may appear anywhere and switches the whole command to ordered mode, not only the
      // bundles after it. "-o" on its own is rejected because no bundle follows.
      if (params[i].equalsIgnoreCase("-o")) {
        if (params.length == 1) {
          stream.println("No bundle IDs for restart!");
          return;
        }
        order = true;
      } else {
        // Bundles from single IDs, locations and ranges are collected in parameter order. Entries
        // that match nothing are reported and left out; a bundle named twice is restarted twice.
        bundle = getBundle(params[i]);
        if (bundle != null)
          bundles.addElement(bundle);
        else {
          long[] pos = getIDPositions(params[i]);
          // check for input errors
          if (pos == null) {
            stream.println(NLS.fmt("Incorrect bundle ID: {0}!", params[i]));
          } else {
            for (long j = pos[0]; j <= pos[1]; j++) {
              bundle = bundleContext.getBundle(j);
              if (bundle != null)
                bundles.addElement(bundle);
              else
                // incorrect bundle ID
                stream.println(NLS.fmt("Incorrect bundle ID: {0}!", Long
                        .toString(j)));
            }
          }
        }
      }
    }
    // In ordered mode each bundle is stopped and started again before the next one is touched.
    // Otherwise all are stopped first and then all started in the same order: for 4 and 7 that is
    // stop 4, stop 7, start 4, start 7. Both paths use an option mask of 0.
    if (order) {
      for (int i = 0; i < bundles.size(); i++) {
        bundle = (Bundle) bundles.elementAt(i);
        stop(bundle, 0, stream);
        start(bundle, 0, stream);
      }
    } else {
      for (int i = 0; i < bundles.size(); i++) {
        bundle = (Bundle) bundles.elementAt(i);
        stop(bundle, 0, stream);
      }
      for (int i = 0; i < bundles.size(); i++) {
        bundle = (Bundle) bundles.elementAt(i);
        start(bundle, 0, stream);
      }
    }
  }

  /*
   * Installs the specified bundles.
   */
  private void install(String[] params, PrintStream stream) {
    // c counts location parameters and mask collects start options. start is 0 for no start, 1 to
    // start each bundle right after it installs, and 2 to start all of them after the loop.
    int c = 0, mask = 0, start = 0;
    // bundles is indexed by parameter position, so deferred starts keep the command-line order;
    // option slots and failed installs stay null.
    Bundle bundles[] = new Bundle[params.length];

    String base = System.getProperty("mbs.bundles.base");
    // toBeFromFile is a one-element array so that getBundleLocation can report back that a
    // "storage:" location must be installed from a file.
    boolean[] toBeFromFile = new boolean[1];
    boolean allFromFile = false; // If true, all bundles are installed from files.
    boolean isMainStorage = true;

    for (int j = 0; j < params.length; j++) {
      bundles[j] = null;
      // Options affect only the locations after them. "i a.jar -s b.jar" starts only b.jar, and
      // the same holds for -S, because bundles[j] is recorded only while start is 2.
      if (params[j].equals("-s")) {
        start = 1;
      } else if (params[j].equals("-S")) {
        start = 2;
      } else if (params[j].equalsIgnoreCase("-f") && fwAccess != null) {
        // Installation from file: file name is provided in the URL parameter.
        allFromFile = true;
      } else if (params[j].equalsIgnoreCase("-l")) {  // activation policy
        // -l implies starting right after installation unless -s or -S already chose a mode, and
        // it adds the activation-policy bit to the start mask.
        if (start == 0) {
          start = 1;
        }
        mask |= Bundle.START_ACTIVATION_POLICY;
      } else if (params[j].equalsIgnoreCase("-d") && fwAccess != null) {
        // -d also installs from files, but passes isMainStorage false to installBundleFromFile.
        allFromFile = true;
        isMainStorage = false;
      } else {
        try {
          c++;
          // Reset for each location from allFromFile, since getBundleLocation can only set the
          // flag to true.
          toBeFromFile[0] = allFromFile;
          // The resolved location overwrites the entry in the caller's params array, and the
          // messages below print that resolved form.
          params[j] = getBundleLocation(params[j], base, toBeFromFile);
          // With FrameworkAccess, a file install happens when -f or -d was given or the location
          // used the storage: scheme. Without it, -f and -d are never recognized, so allFromFile
          // stays false and installBundle is used with the URL.
          Bundle bundle = (fwAccess != null ? toBeFromFile[0] : allFromFile) ?
                  fwAccess.installBundleFromFile(params[j], isMainStorage) : //file based installation
                  bundleContext.installBundle(params[j]);      //URL based installation
          stream.println(NLS.fmt(
                  "{0} was installed. Bundle ID is {1}",
                  params[j], Long.toString(bundle.getBundleId())));
          if (start == 1)
            start(bundle, mask, stream);
          else if (start == 2)
            bundles[j] = bundle;
        } catch (Throwable e) {
          stream.println(NLS.fmt("Framework exception: Cannot install {0} bundle!", params[j]));
          print(e, stream);
        }
      }
    }

    // Deferred starts run in parameter order, and only for bundles whose installation succeeded.
    if (start == 2) {
      for (int i = 0; i < bundles.length; i++) {
        if (bundles[i] != null)
          start(bundles[i], mask, stream);
      }
    }

    // The message appears only when no location parameter was seen at all; failed installs still
    // count.
    if (c == 0)
      stream.println("No bundle URL for installing!");
  }

  /**
   * Turns a typed location into an install location. "storage:x.jar" becomes the storage root plus
   * "x.jar" and flags a file install. Text containing ':' or starting with a slash or backslash is
   * returned unchanged. Anything else, including one-character names, gets base prepended. With
   * mbs.storage.root unset, "storage:x.jar" becomes "storage/x.jar".
   */
  private String getBundleLocation(String location, String base, boolean[] toBeFromFile) {
    if (location.length() > 1) {
      if (location.startsWith(SPROTOCOL)) {
        // The storage root is read once per instance and cached, with a '/' appended when it does
        // not already end in a slash or backslash.
        if (storageRoot == null) {
          storageRoot = System.getProperty("mbs.storage.root", "storage");
          char lastChar = storageRoot.charAt(storageRoot.length() - 1);
          if (lastChar != '/' && lastChar != '\\')
            storageRoot += '/';
        }
        toBeFromFile[0] = true;
        return storageRoot + location.substring(SPROTOCOL.length());
      } else if (location.indexOf(':') != -1 || location.charAt(0) == '/' || location.charAt(0) == '\\')
        return location;
    }
    // else : if all the above fails, we append default location
    return base + location;
  }

  /*
   * Uninstalls the specified bundles.
   */
  private void uninstall(String[] params, PrintStream stream) {
    // An empty parameter list is rejected up front.
    if (params.length == 0) {
      // no IDs or locations is entered!
      stream.println("No ID or location for bundle uninstall!");
      return;
    }

    Bundle b;
    long[] pos;
    for (int j = 0; j < params.length; j++) {
      try {
        b = getBundle(params[j]);
        if (b == null) {
          try // it may be Equinox
          {
            // When getBundle finds nothing and the vendor property is "Eclipse", the last path
            // segment is matched, ignoring case, against locations of the form used for initially
            // installed bundles. For "dir/foo" the candidate is "initial@reference:file:foo/". Any
            // error in this search is ignored, and the range check below still runs.
            if (UtilActivator.sysprops.getProperty("org.osgi.framework.vendor") != null
                    && UtilActivator.sysprops.getProperty(
                    "org.osgi.framework.vendor").equals("Eclipse")) {
              String location = "initial@reference:file:"
                      + params[j].substring(params[j].lastIndexOf('/') + 1) + "/";
              Bundle[] bundles = bundleContext.getBundles();
              for (int i = 0; i < bundles.length; i++) {
                if (bundles[i].getLocation().equalsIgnoreCase(location)) {
                  b = bundles[i];
                  break;
                }
              }
            }
          } catch (Throwable thr) {
          }
        }
        if (b != null) {
          b.uninstall();
          // After uninstall, the state is checked. If the UNINSTALLED bit is not set, the
          // framework kept the bundle, and it is reported as a system bundle.
          if ((b.getState() & Bundle.UNINSTALLED) != 0)
            stream.println(NLS.fmt("Bundle with ID {0} was uninstalled.",
                    Long.toString(b.getBundleId())));
          else
            stream.println(NLS
                    .fmt(
                    "Bundle with ID {0} was not uninstalled. Its category is SYSTEM.",
                    Long.toString(b.getBundleId())));
        } else {
          // Reached only when neither getBundle nor the Eclipse lookup matched. Each bundle in the
          // range is uninstalled in its own try block, so one failure does not stop the rest.
          pos = getIDPositions(params[j]);
          // check for input errors
          if (pos == null) {
            stream.println(NLS.fmt("Incorrect bundle ID or location {0}!",
                    params[j]));
          } else
            for (long i = pos[0]; i <= pos[1]; i++) {
              Bundle bundle = bundleContext.getBundle(i);
              if (bundle != null) {
                try {
                  bundle.uninstall();
                  if ((bundle.getState() & Bundle.UNINSTALLED) != 0)
                    stream
                            .println(NLS
                                    .fmt("Bundle with ID {0} was uninstalled.",
                                    Long.toString(bundle.getBundleId())));
                  else
                    stream
                            .println(NLS
                                    .fmt(
                                    "Bundle with ID {0} was not uninstalled. Its category is SYSTEM.",
                                    Long.toString(bundle.getBundleId())));

                } catch (Throwable e) {
                  stream.println(NLS.fmt(
                          "Exception: Unable to uninstall {0} bundle!", Long
                          .toString(i)));
                  print(e, stream);
                }
              } else
                // incorrect bundle id
                stream.println(NLS.fmt("Incorrect bundle ID: {0}!", Long
                        .toString(i)));
            }
        }
      } catch (Exception e) {
        stream.println(NLS.fmt("Exception: Unable to uninstall {0} bundle!", params[j]));
        print(e, stream);
      }
    }
  }

  /*
   * Updates the specified bundles.
   */
  private void update(String[] params, PrintStream stream) {
    String base = System.getProperty("mbs.bundles.base");
    // check the params
    if (params.length == 0) {
      // no IDs or locations is entered!
      stream.println("No bundle ID or location for update!");
      return;
    }
    boolean keep = false;
    for (int j = 0; j < params.length; j++) {
      // "-k" turns keep on for every bundle after it and cannot be the last parameter. Bundles
      // named before it are updated without keep.
      if (params[j].equalsIgnoreCase("-k"))
        if (j == params.length - 1) {
          stream
                  .println("The keep option '-k' must be followed by bundle ID or location");
          return;
        } else {
          keep = true;
          continue;
        }
      Bundle b = getBundle(params[j]);
      if (b == null) {
        long[] pos = getIDPositions(params[j]);
        // check for input errors
        if (pos == null) {
          stream.println(NLS.fmt("Incorrect bundle ID or location {0}!",
                  params[j]));
        } else {
          // IDs in a range are updated one by one, never with a "-l:" location; missing IDs are
          // reported individually.
          for (long i = pos[0]; i <= pos[1]; i++) {
            Bundle bundle = bundleContext.getBundle(i);
            if (bundle != null)
              updateBundle(bundle, null, keep, stream);
            else
              // incorrect bundle id
              stream.println(NLS.fmt("Incorrect bundle ID: {0}!", Long
                      .toString(i)));
          }
        }
      } else if (j + 1 < params.length
              && params[j + 1].startsWith("-l:")) {
        // A "-l:URL" right after a bundle parameter gives that bundle's new location and is
        // consumed together with it. A value without slash or backslash gets base prepended:
        // "-l:x.jar" becomes base plus "x.jar".
        j++;
        String url = params[j].substring(3);
        if (url.indexOf('/') == -1 && url.indexOf('\\') == -1)
          url = base + url;
        updateBundle(b, url, keep, stream);
      } else
        updateBundle(b, null, keep, stream);
    }
  }

  /**
   * A new location or keep requires FrameworkAccess and is refused for the system bundle, ID 0. A
   * plain update uses Bundle.update, except for the system bundle when the vendor property is
   * "Eclipse", which goes through restartEquinox.
   */
  private void updateBundle(Bundle b, String url, boolean keep,
          PrintStream stream) {
    try {
      if (url != null || keep) {
        if (fwAccess != null) {
          if (b.getBundleId() == 0) {
            stream.println("Command not applicable for the System Bundle.");
          } else
            fwAccess.updateBundle(b, url, keep, stream);
        } else
          stream.println("Unsupported command.");
      } else {
        if (b.getBundleId() == 0 && "Eclipse".equals(UtilActivator.sysprops.getProperty("org.osgi.framework.vendor"))) {
          restartEquinox(b);
        } else {
          b.update();
        }
        // Printed as soon as restartEquinox returns, while its thread is still stopping the
        // framework.
        stream.println(NLS.fmt("Bundle with ID {0} was updated.", Long
                .toString(b.getBundleId())));
      }
    } catch (Exception e) {
      stream.println(NLS.fmt(
              "Exception: Unable to update {0} bundle!", Long
              .toString(b.getBundleId())));
      print(e, stream);
    }
  }

  /*
   * Stops the system bundle in a separate thread, waits until it is resolved
   * and exits the VM with code 23.
   */
  private void restartEquinox(final Bundle systemBundle) {
    // The work runs on a new thread so the console call returns at once. Stop failures are
    // ignored, and the thread polls every 200 ms until the system bundle reaches RESOLVED, waits
    // another 200 ms, then ends the VM with exit code 23.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          systemBundle.stop();
        } catch (BundleException e) {
        }
        while (systemBundle.getState() != Bundle.RESOLVED) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        System.exit(23);
      }
    }).start();
  }

  /*
   * Starts the specified bundles.
   */
  private void start(String[] params, PrintStream stream) {
    Bundle bundle;
    long[] pos;
    int c = 0, mask = 0;
    for (int i = 0; i < params.length; i++) {
      if (params[i] != null) {
        // "-m" replaces the whole mask with the next parameter parsed as an int and skips that
        // parameter. "-t", "-l", "-lt" and "-tl" OR their bits into the current mask. Options
        // apply only to bundles named after them: "start 3 -t 4" starts 3 with mask 0 and 4
        // transiently.
        // A "-m" with nothing after it is taken as a bundle.
        if (params[i].equals("-m") && i + 1 < params.length) {
          try {
            mask = new Integer(params[i + 1]).intValue();
            i++;
          } catch (NumberFormatException e) {
            stream.println(NLS.fmt("Incorrect option {0}!",
                    params[i + 1]));
            // A non-numeric mask ends processing of all remaining parameters, so later bundles are
            // not started.
            break;
          }
        } else if (params[i].equals("-t"))
          mask |= Bundle.START_TRANSIENT;
        else if (params[i].equals("-l"))
          mask |= Bundle.START_ACTIVATION_POLICY;
        else if (params[i].equals("-lt") || params[i].equals("-tl")) {
          mask |= Bundle.START_ACTIVATION_POLICY | Bundle.START_TRANSIENT;
        } else {
          bundle = getBundle(params[i]);
          if (bundle != null) {
            // c counts matched bundles and valid ranges, not successful starts. It only decides
            // whether the final "no bundle" message appears.
            c++;
            start(bundle, mask, stream);
          } else {
            pos = getIDPositions(params[i]);
            // check for input errors
            if (pos == null) {
              // incorrect bundle ID or location
              stream.println(NLS.fmt(
                      "Incorrect bundle ID or location {0}!", params[i]));
            } else {
              c++;
              for (long j = pos[0]; j <= pos[1]; j++) {
                bundle = bundleContext.getBundle(j);
                if (bundle != null)
                  start(bundle, mask, stream);
                else
                  // incorrect bundle id
                  stream.println(NLS.fmt("Incorrect bundle ID: {0}!", Long.toString(j)));
              }
            }
          }
        }
      }
    }
    if (c == 0)
      stream.println("No bundle ID or location for start!");
  }

  /**
   * started is captured before the call, so the message can say "already started" or "was
   * started". The call counts as a success when the bundle is ACTIVE, or STARTING when the
   * activation-policy bit was requested, since lazy activation can leave it STARTING. Otherwise
   * RESOLVED points at a start level above the framework's, and any other state at a failed
   * resolve.
   */
  private boolean start(Bundle bundle, int mask, PrintStream stream) {
    try {
      boolean started = (bundle.getState() & Bundle.ACTIVE)
              != 0;
      bundle.start(mask);
      int state = bundle.getState();
      // && binds tighter than ||, so ACTIVE alone is enough, while STARTING needs the
      // activation-policy bit.
      if ((state == Bundle.ACTIVE) || (state == Bundle.STARTING) && ((mask & Bundle.START_ACTIVATION_POLICY) != 0)) {
        stream.println(NLS.fmt("Bundle with ID {0}{1}",
                Long.toString(bundle.getBundleId()), started ? " is already started." :
                " was started."));
        return true;
      }
      stream.println(NLS
              .fmt(
              "Bundle with ID {0}{1}",
              Long.toString(bundle.getBundleId()),
              (state == Bundle.RESOLVED) ?
                " could not be started. Its start level may be higher than the one of the framework!"
                      : " could not be resolved."));
    } catch (Throwable e) {
      stream.println(NLS.fmt("Exception: Unable to start {0} bundle!",
              Long.toString(bundle.getBundleId())));
      print(e, stream);
    }
    return false;
  }

  /*
   * Stops the specified bundles.
   */
  private void stop(String[] params, PrintStream stream) {
    Bundle bundle = null;
    long pos[];
    int mask = 0, c = 0;
    for (int i = 0; i < params.length; i++) {
      if (params[i] != null) {
        // Same mask handling as start, except that only "-t" adds a bit, STOP_TRANSIENT; options
        // likewise apply only to bundles named after them.
        if (params[i].equals("-m") && i + 1 < params.length) {
          try {
            mask = new Integer(params[i + 1]).intValue();
            i++;
          } catch (NumberFormatException e) {
            stream.println(NLS.fmt("Incorrect option {0}!",
                    params[i + 1]));
            break;
          }
        } else if (params[i].equals("-t"))
          mask |= Bundle.STOP_TRANSIENT;
        else {
          bundle = getBundle(params[i]);
          if (bundle != null) {
            c++;
            stop(bundle, mask, stream);
          } else {
            pos = getIDPositions(params[i]);
            // check for input errors
            if (pos == null) {
              // incorrect bundle ID
              stream.println(NLS.fmt("Incorrect bundle ID: {0}!",
                      params[i]));
            } else {
              // A valid range counts once toward c, however many of its IDs turn out to exist.
              c++;
              for (long j = pos[0]; j <= pos[1]; j++) {
                bundle = bundleContext.getBundle(j);
                if (bundle != null)
                  stop(bundle, mask, stream);
                else
                  // incorrect bundle id
                  stream.println(NLS.fmt(
                          "Incorrect bundle ID: {0}!", Long.toString(j)));
              }
            }
          }
        }
      }
    }
    if (c == 0)
      stream.println("No bundle ID or location for stop!");
  }

  /**
   * stopped records whether the bundle was already RESOLVED or INSTALLED before the call. If it is
   * still ACTIVE afterwards, the framework refused the stop, and it is reported as a system
   * bundle.
   */
  private boolean stop(Bundle b, int mask, PrintStream stream) {
    try {
      boolean stopped = ((b.getState() & Bundle.RESOLVED) != 0)
              || ((b.getState() & Bundle.INSTALLED) != 0);
      b.stop(mask);
      if (((b.getState() & Bundle.ACTIVE) != 0)) {
        stream.println(NLS.fmt(
                "Bundle with ID {0} was not stopped. Its category is SYSTEM.",
                Long.toString(b.getBundleId())));
        return false;
      }
      stream.println(NLS.fmt("Bundle with ID {0}{1}",
              Long.toString(b.getBundleId()),
              stopped ? " is already stopped." : " was stopped."));
      return true;
    } catch (Exception e) {
      stream.println(NLS.fmt("Exception: Unable to stop {0} bundle!",
              Long.toString(b.getBundleId())));
      print(e, stream);
    }
    return false;
  }

  /*
   * Displays all bundles installed into the framework.
   */
  protected static void list(PrintStream stream, String[] ops) {
    // Each option sets a bit in op: -s 1, -i 2, -n 4, -l 8 (also full location column), -sn 16, -p
    // 512. Filter types from -f use 32, 64, 128 and 256. Options other than -sn are matched
    // ignoring case, and unknown ones are reported but do not stop the listing.
    Vector filter = new Vector();
        boolean fullLocation = false, ignore = false, sort = false, reverse = false;
    int op = 0;
    for (int i = 0; i < ops.length; i++) {
      // -b turns on sorting and reversal but adds no key bit (op |= 0), so it reverses whichever
      // key the other options select.
      if (ops[i].equalsIgnoreCase("-b")) {
        sort = true;
        reverse = true;
        op |= 0;
      } else if (ops[i].equalsIgnoreCase("-s")) {
        sort = true;
        op |= 1;
      } else if (ops[i].equalsIgnoreCase("-c"))
        ignore = true;
      else if (ops[i].equalsIgnoreCase("-i")) {
        sort = true;
        op |= 2;
      } else if (ops[i].equalsIgnoreCase("-n")) {
        sort = true;
        op |= 4;
      } else if (ops[i].equalsIgnoreCase("-l")) {
        sort = true;
        op |= 8;
        fullLocation = true;
      } else if (ops[i].equals("-sn")) {
        op |= 16;
      } else if (ops[i].equalsIgnoreCase("-f")) {
        // The token after -f chooses the filter type: -i for IDs, -n for names, -sn for symbolic
        // names, -l for locations. Any other token is itself a location filter value. Every token
        // after that becomes a further filter value, and option parsing stops. "ls -f -n core
        // util" keeps bundles whose name contains "core" or "util".
        if (i + 1 < ops.length && ops[i + 1] != null) {
          if (ops[i + 1].equalsIgnoreCase("-i"))
            op |= 32;
          else if (ops[i + 1].equalsIgnoreCase("-n"))
            op |= 64;
          else if (ops[i + 1].equalsIgnoreCase("-sn"))
            op |= 128;
          else if (ops[i + 1].equalsIgnoreCase("-l"))
            op |= 256;
          else {
            filter.add(ops[i + 1]);
            op |= 256;
          }
          // j runs from i to length - 3, so ops[i + 2] through the last element are collected as
          // filter values.
          for (int j = i; j < ops.length - 2; j++) {
            if (ops[j + 2] != null) {
              filter.add(ops[j + 2]);
            }
          }
          break;
        }
      } else if (ops[i].equalsIgnoreCase("-p") && startLevelService != null) {
        op |= 512;
      } else {
        stream.println(NLS.fmt("Unsupported parameter: {0}.", ops[i]));
      }
    }
    // bundles is sized for all installed bundles. Filtered results fill it from index 0; only the
    // filled slots are listed.
    Bundle[] bundles = new Bundle[bundleContext.getBundles().length];
    Bundle[] tmpBundles = bundleContext.getBundles();
    int index = 0;
    // The ID filter compares each bundle's ID, as a decimal string, with the filter values for
    // exact equality. The other filters use substring matching and add a bundle once if it contains
    // any of the filter values.
    if ((op & 32) == 32) {
      for (int i = 0; i < tmpBundles.length; i++) {
              int p = (int) tmpBundles[i].getBundleId();
        String tmp = new Integer(p).toString();
        if (filter.contains(tmp)) {
          bundles[index] = tmpBundles[i];
          index++;
        }
      }
    } else if ((op & 64) == 64) {
      for (int i = 0; i < tmpBundles.length; i++) {
              String p = Utils.getBundleName(tmpBundles[i]);
        for (int j = 0; j < filter.size(); j++) {
          if (p.indexOf((String) filter.elementAt(j)) != -1) {
            bundles[index] = tmpBundles[i];
            index++;
            break;
          }
        }
      }
    } else if ((op & 128) == 128) {
      for (int i = 0; i < tmpBundles.length; i++) {
              String p = Utils.getSymbolicBundleName(tmpBundles[i]);
        for (int j = 0; j < filter.size(); j++) {
          if (p.indexOf((String) filter.elementAt(j)) != -1) {
            bundles[index] = tmpBundles[i];
            index++;
            break;
          }
        }
      }
    } else if ((op & 256) == 256) {
      for (int i = 0; i < tmpBundles.length; i++) {
              String p = tmpBundles[i].getLocation();
        for (int j = 0; j < filter.size(); j++) {
          if (p.indexOf((String) filter.elementAt(j)) != -1) {
            bundles[index] = tmpBundles[i];
            index++;
            break;
          }
        }
      }
    } else {
      // Without a filter type the full, unfiltered bundle array is listed.
      bundles = bundleContext.getBundles();
      index = bundles.length;
    }
    if (index < bundles.length) {
      Bundle[] filled = new Bundle[index];
      System.arraycopy(bundles, 0, filled, 0, index);
      bundles = filled;
    }
    if (bundles.length != 0) {
      // bundles found
      stream.print("ID ");
      PCommandsUtils.printChars(stream, ' ', 4, false);
      stream.print("State");
      PCommandsUtils.printChars(stream, ' ', 11, false);
      if (fullLocation) {
        stream.println("Location");
      } else if ((op & 16) == 16) {
        stream.println("Bundle Symbolic Name, Bundle Version");
      } else if ((op & 4) == 4) {
        stream.println("Bundle Name");
      } else if ((op & 512) == 512) {
        stream.println("Autostart setting");
      } else
        stream.println("Jar Name");
      PCommandsUtils.printChars(stream, '-', 37, true);
      String[] names = null;
      // The name column values are computed once, aligned by index with bundles, so sortBundles
      // can compare them and swap them together with the bundles.
      if ((op & 16) == 16) {
        names = new String[bundles.length];
        for (int i = 0; i < bundles.length; i++)
          names[i] = Utils.getSymbolicBundleName(bundles[i]);
      } else if ((op & 4) == 4) {
        names = new String[bundles.length];
        for (int i = 0; i < bundles.length; i++)
          names[i] = Utils.getBundleName(bundles[i]);
      }
      if (sort) {
        // op ^ 1 is zero only when op is exactly 1, meaning -s was given without a key. op then
        // becomes 3, which sortBundles reads as an ID sort. So "ls -s" sorts by ID, while "ls -s
        // -n" keeps op 5 and sorts by name.
        if ((op ^ 1) == 0)
          op = 2 + (op & 1);
        sortBundles(bundles, names, op, ignore, reverse);
      }

      for (int j = 0; j < bundles.length; j++) {
        if (bundles[j] != null) {
          // Prints the ID padded to a 6-character column, as worked out in printID.
          printID(stream, bundles[j].getBundleId());
          int size;
          // In each case the state text length plus the padding count passed to printChars adds up
          // to 16, for example "INSTALLED" 9 + 7 and "RESOLVED [lazy]" 15 + 1, which keeps the
          // last column aligned.
          switch (bundles[j].getState()) {
          case Bundle.UNINSTALLED:
            stream.print("UNINSTALLED");
            size = 5;
            break;
          case Bundle.INSTALLED:
            stream.print("INSTALLED");
            size = 7;
            break;
          case Bundle.RESOLVED:
            // The lazy marker is never shown for the first row, or without lazy mode or
            // FrameworkAccess. It appears only when getLazyState returns 1 for a RESOLVED bundle;
            // the ACTIVE case checks for 3 instead.
            if (j == 0 || !useLazy || fwAccess == null
                    || fwAccess.getLazyState(bundles[j]) != 1) {
              stream.print("RESOLVED");
              size = 8;
            } else {
              stream.print("RESOLVED [lazy]");
              size = 1;
            }
            break;
          case Bundle.STARTING:
            stream.print("STARTING");
            size = 8;
            break;
          case Bundle.STOPPING:
            stream.print("STOPPING");
            size = 8;
            break;
          case Bundle.ACTIVE:
            size = 1;
            if (j == 0 || !useLazy || fwAccess == null
                    || fwAccess.getLazyState(bundles[j]) != 3) {
              stream.print("ACTIVE         ");
            } else {
              stream.print("ACTIVE   [lazy]");
            }
            break;
          default:
            stream.print("UNKNOWN");
            size = 9;
            break;
          }
          PCommandsUtils.printChars(stream, ' ', size, false);
          // The last column follows the same priority as the header: full location, symbolic name
          // and version, name, autostart setting, and otherwise the jar name taken from the
          // location.
          if (fullLocation) {
            stream.println(bundles[j].getLocation());
          } else if ((op & 16) == 16)
            stream.println(names[j]);
          else if ((op & 4) == 4)
            stream.println(names[j]);
          else if ((op & 512) == 512) {
            // Autostart combines two StartLevel flags: persistently started with activation
            // policy, persistently started without it, or not persistently started.
            if (startLevelService.isBundlePersistentlyStarted(bundles[j])) {
              if (startLevelService.isBundleActivationPolicyUsed(bundles[j]))
                stream.println("activation policy");
              else
                stream.println("STARTED");
            } else
              stream.println("STOPPED");
          } else
            stream.println(Utils.getBundleJarName(bundles[j]
                    .getLocation()));
        }
      } // for all bundles
    }
  }

  /**
   * Uses the same labels as the list state column, but the system bundle (ID 0) is never marked
   * lazy. Plain ACTIVE is padded to 15 characters to match "ACTIVE   [lazy]".
   */
  private static String getBundleState(Bundle b) {
    String state;
    switch (b.getState()) {
    case Bundle.UNINSTALLED:
      state = "UNINSTALLED";
      break;
    case Bundle.INSTALLED:
      state = "INSTALLED";
      break;
    case Bundle.RESOLVED:
      if (b.getBundleId() == 0 || !useLazy || fwAccess == null ||
              fwAccess.getLazyState(b) != 1)
        state = "RESOLVED";
      else
        state = "RESOLVED [lazy]";
      break;
    case Bundle.STARTING:
      state = "STARTING";
      break;
    case Bundle.STOPPING:
      state = "STOPPING";
      break;
    case Bundle.ACTIVE:
      if (b.getBundleId() == 0 || !useLazy || fwAccess == null ||
              fwAccess.getLazyState(b) != 3)
        state = "ACTIVE         ";
      else
        state = "ACTIVE   [lazy]";
      break;
    default:
      state = "UNKNOWN";
      break;
    }
    return state;
  }

  /*
   * Sorts the bundles by the specified parameters. The type of sort is given
   * by ops (sort by location, by symbolic name, by name, or by id); the
   * results may be reversed and the case may be ignored.
   */
  protected static void sortBundles(Bundle[] bundles, String[] names, int ops,
          boolean ignore, boolean reverse) {
    // Selection sort. The key is chosen by priority: location (8), then symbolic name (16), name
    // (4), and ID (2). When none of these bits is set, no comparison matches and the order is
    // kept. For each position i, the best of the remaining bundles is found and swapped in: the
    // smallest when ascending, the largest when reversed.
    Bundle b;
    String s, tmp;
    int okB, type = ops & 8;
    if (type == 0)
      type = ops & 16;
    if (type == 0)
      type = ops & 4;
    if (type == 0)
      type = ops & 2;
    for (int i = 0; i < bundles.length; i++) {
      tmp = null;
      okB = i;
      for (int j = i + 1; j < bundles.length; j++) {
        // tmp holds the key of the current best, bundles[okB]. It is recomputed unless it is
        // already set and the best is still bundle i. The ID sort leaves tmp null and compares IDs
        // directly.
        if (!(tmp != null && i == okB)) {
          switch (type) {
          case 8:
            tmp = bundles[okB].getLocation();
            break;
          case 2: // ID
            break; // does not matter
          case 16:
          case 4:
            tmp = names[okB];
            break;
          }
        }
        if (!reverse) {
          switch (type) {
          case 8: // location sort
            if (Utils.compare(tmp, bundles[j].getLocation(), ignore) > 0)
              okB = j;
            break;
          case 2: // ID
            // Example with IDs [5, 2, 9]: for i = 0, j = 1 finds 5 > 2 so okB = 1; j = 2 finds 2 <
            // 9, so no change. The swap gives [2, 5, 9], and the later passes change nothing.
            if (bundles[okB].getBundleId() > bundles[j].getBundleId())
              okB = j;
            break;
          case 16:
          case 4:
            if (Utils.compare(tmp, names[j], ignore) > 0)
              okB = j;
            break;
          default: // any of the above does not matter
            break;
          }
        } else {
          switch (type) {
          case 8:
            if (Utils.compare(tmp, bundles[j].getLocation(), ignore) < 0)
              okB = j;
            break;
          case 2:
            if (bundles[okB].getBundleId() < bundles[j].getBundleId())
              okB = j;
            break;
          case 16:
          case 4:
            if (Utils.compare(tmp, names[j], ignore) < 0)
              okB = j;
            break;
          default:
            break;
          }
        }
      }
      if (i != okB) {
        b = bundles[i];
        bundles[i] = bundles[okB];
        bundles[okB] = b;
        // For name sorts, names is swapped too, so names[j] stays matched with bundles[j] for
        // later comparisons and for printing.
        if (type == 16 || type == 4) {
          // keep the names aligned with the bundles
          s = names[i];
          names[i] = names[okB];
          names[okB] = s;
        }
      }
    }
  }

  /*
   * Displays information about all currently registered services in the
   * framework if "-a" is specified, or registered by and/or used by bundles
   * with specified IDs/locations.
   */
  private void services(String[] params, PrintStream stream) {
    // An empty parameter list is rejected before any option is read.
    if (params.length <= 0) {
      stream.println("The bundle ID or location is not specified!");
      return;
    }
    boolean all, props, bundles, uses;
    Bundle bundle;
    all = props = bundles = uses = false;
    int c = 0;
    for (int j = 0; j < params.length; j++) {
      // c counts option parameters. -a cannot be combined with a bundle parameter; the first
      // bundle parameter after -a stops processing with an error.
      if (params[j].equalsIgnoreCase("-a")) {
        c++;
        all = true;
      } else if (params[j].equalsIgnoreCase("-p")) {
        c++;
        props = true;
      } else if (params[j].equalsIgnoreCase("-b")) {
        c++;
        bundles = true;
      } else if (params[j].equalsIgnoreCase("-u")) {
        c++;
        uses = true;
      } else {
        if (all) {
          stream.println("Exception: Too many parameters specified!");
          break;
        }
        try {
          bundle = getBundle(params[j]);
          if (bundle == null) {
            long[] pos = getIDPositions(params[j]);
            // check for input errors
            if (pos == null) {
              // While a range is being expanded, isBundleRangeSpecified suppresses the message for
              // IDs in the range that have no bundle.
              if (!isBundleRangeSpecified)
                // incorrect bundle ID or location
                stream.println(NLS.fmt("Incorrect bundle ID or location {0}!", params[j]));
            } else {
              printServicesInfo(pos[0], pos[1], props, bundles, uses, stream);
            }
          } else {
            printServicesInfo(bundle, props, bundles, uses, stream);
            // A blank line separates bundles, except after the last parameter.
            if (j != params.length - 1)
              stream.println();
          }
        } catch (Exception ex) {
          stream.println(NLS.fmt("Exception: Incorrect parameter: {0}",
                  params[j]));
          print(ex, stream);
        }
      }
    }
    // When every parameter was an option, -a lists services for all bundles, and any other
    // combination is an error because no bundle was named.
    if (c == params.length) {
      if (all)
        printAllServicesInfo(props, bundles, uses, stream);
      else {
        stream.println("The bundle ID or location is not specified!");
      }
    }
  }

  /**
   * Created parameters array for services(String[]) command.
   *
   * @param nSize the size of the parameters array
   * @param props true if properties must be printed
   * @param bundles true if using bundles must be printed
   * @param uses true for services used by the bundles
   * @return the created string array
   */
  private String[] createParamsArray(int nSize, boolean props,
          boolean bundles, boolean uses) {
    // The chosen options fill the first slots and the rest stay null for the caller to fill with
    // IDs. With props and uses and nSize 5 the result is ["-p", "-u", null, null, null].
    String[] sParams = new String[nSize];
    int count = 0;
    if (props)
      sParams[count++] = "-p";
    if (bundles)
      sParams[count++] = "-b";
    if (uses)
      sParams[count++] = "-u";
    return sParams;
  }

  /*
   * Displays information about all currently registered services in the
   * framework.
   */
  private void printAllServicesInfo(boolean props, boolean bundles,
          boolean uses, PrintStream stream) {
    // Builds a new parameter list of the options plus every installed bundle ID and re-enters
    // services without -a, so that call takes the per-bundle path instead of coming back here.
    Bundle[] fwBundles = bundleContext.getBundles();
    int nOptCount = (props ? 1 : 0) + (bundles ? 1 : 0) + (uses ? 1 : 0);
    String[] p = createParamsArray(nOptCount + fwBundles.length, props, bundles, uses);
    int i;
    for (i = 0; i < fwBundles.length; i++)
      p[nOptCount + i] = String.valueOf(fwBundles[i].getBundleId());
    services(p, stream);
  }

  /*
   * Displays information about all currently registered or used by services
   * from the specified by startID and endID bundles.
   */
  private void printServicesInfo(long startID, long endID, boolean props,
          boolean bundles, boolean uses, PrintStream stream) {
    // The flag stays set while the recursive services call handles each ID in the range, and is
    // cleared afterwards. "services -p 3-5" becomes ["-p", "3", "4", "5"].
    isBundleRangeSpecified = true;
    int nOptCount = (props ? 1 : 0) + (bundles ? 1 : 0) + (uses ? 1 : 0);
    String[] p = createParamsArray((int) (endID - startID + 1) + nOptCount, props, bundles, uses);
    int count = nOptCount;
    for (long i = startID; i <= endID; i++)
      p[count++] = String.valueOf(i);
    services(p, stream);
    isBundleRangeSpecified = false;
  }

  /*
   * Displays information for the services currently registered or used by the
   * specified by the first parameter bundle.
   */
  protected static void printServicesInfo(Bundle bundle, boolean props,
          boolean bundles, boolean uses, PrintStream stream) {
    // uses selects the services the bundle uses; otherwise the services it registered are shown.
    ServiceReference[] servRef = uses ? bundle.getServicesInUse() :
            bundle.getRegisteredServices();
    if (servRef == null || servRef.length == 0) {
      stream.println(NLS.fmt(
              "There are no registered services by bundle with ID {0}", Long
              .toString(bundle.getBundleId())));
      return;
    }

    stream.println(uses ? NLS.fmt("Services used by bundle with ID {0}",
                    Long.toString(bundle.getBundleId())) :
            NLS.fmt("Services registered by bundle with ID {0}",
                    Long.toString(bundle.getBundleId())));
    // uses mode adds a 13-wide bundle ID column in front, so the separator between services is 31
    // dashes (13 + 18) instead of 18.
    if (uses) {
      stream.print("Bundle ID");
      PCommandsUtils.printChars(stream, ' ', 4, false);
    }
    stream.print("Service Property");
    PCommandsUtils.printChars(stream, ' ', 4, false);
    stream.println("Property Value");
    PCommandsUtils.printChars(stream, '-', 60, true);

    for (int k = 0; k < servRef.length; k++) {
      printServiceInfo(servRef[k], props, bundles, uses, stream);
      if (k != servRef.length - 1)
        PCommandsUtils.printChars(stream, '-', uses ? 31 : 18, true);
    }
  }

  /*
   * Displays the information for each service, described by the properties
   * keys.
   */
  private static void printServiceInfo(ServiceReference servRef, boolean props,
          boolean bundles, boolean uses, PrintStream stream) {

    // In uses mode, each printed line starts with the 13-column registering bundle column: its ID
    // on the first line, spaces on later ones. A null registering bundle is shown as
    // "UNINSTALLED".
    if (uses) {
                  Bundle b = servRef.getBundle();
                  String id = b == null ? "UNINSTALLED" : Long.toString(b.getBundleId());
                  stream.print(id);
                  PCommandsUtils.printSpaces(stream, 13, id.length());
                }


    Long id = (Long) servRef.getProperty(Constants.SERVICE_ID);
    if (id == null) {
      stream.println("Service ID is not available");
    } else {
      stream.print("Service ID");
      PCommandsUtils.printSpaces(stream, 18, 10);
      stream.println(id.toString());
    }

    if (uses) PCommandsUtils.printSpaces(stream, 13, 0);
    String[] strArr = (String[]) servRef.getProperty(Constants.OBJECTCLASS);
    stream.print("Object Class");
    // The padding arguments match the label length, 12 for "Object Class" and 14 for "Object
    // Classes", so the first name starts at column 18.
    if (strArr.length == 1) {
      PCommandsUtils.printSpaces(stream, 18, 12);
    } else {
      stream.print("es");
      PCommandsUtils.printSpaces(stream, 18, 14);
    }
    stream.println(strArr[0]);

    // Further names go on their own lines, indented 18 columns, or 31 in uses mode to clear the
    // bundle column.
    for (int i = 1; i < strArr.length; i++) {
      PCommandsUtils.printSpaces(stream, uses ? 31 : 18, 0);
      stream.println(strArr[i]);
    }

    if (fwAccess != null) {
      if (uses) PCommandsUtils.printSpaces(stream, 13, 0);
      stream.println(useLazy && fwAccess.isLazyServiceReferenced(servRef)
              ? "Fake service object" : "Real service object");
    }

    if (props) {
      String[] keys = servRef.getPropertyKeys();
      // As in serviceDescription, service.id and objectClass are always present, so only references
      // with more than two keys have extra properties to print.
      if (keys != null && keys.length > 2) {
        for (int i = 0; i < keys.length; i++) {
          if (!keys[i].equals(Constants.SERVICE_ID)
                  && !keys[i].equals(Constants.OBJECTCLASS)) {
            if (uses) PCommandsUtils.printSpaces(stream, 13, 0);
            Object obj = servRef.getProperty(keys[i]);
            if (obj instanceof Object[]) {
              Object[] arr = (Object[]) obj;
              if (arr.length > 0) {
                stream.print(keys[i]);
                PCommandsUtils.printSpaces(stream, 18, keys[i].length());
                stream.println(arr[0].toString());
                for (int l = 1; l < arr.length; l++) {
                  PCommandsUtils.printSpaces(stream, 18, 0);
                  stream.println(arr[l].toString());
                }
              }
            } else {
              stream.print(keys[i]);
              PCommandsUtils.printSpaces(stream, 18, keys[i].length());
              stream.println(obj.toString());
            }
          }
        }
      }
    }
    if (bundles) {
      try {
        // Using bundle IDs are printed on one line separated by commas, the last without one. Any
        // Throwable while collecting them prints an unsupported-option message.
        Bundle b[] = servRef.getUsingBundles();
        if (b == null || b.length == 0) {
          stream.println("No bundles are using this service");
        } else {
          stream.print("Using bundles IDs");
          stream.print(' ');
          for (int i = 0; i < b.length - 1; i++) {
            stream.print(b[i].getBundleId());
            stream.print(", ");
          }
          stream.println(b[b.length - 1].getBundleId());
        }
      } catch (Throwable th) {
        stream.println("Unsupported option: -b!");
      }
    }
  }

  /*
   * Gives the exact number of the characters for representing a bundle's ID and
   * spaces. If a bundle's ID is long, the number of the spaces is reduced.
   */
  protected static void printID(PrintStream ps, long bid) {
    // size counts decimal digits by repeated division, and 6 minus that is the padding. For ID
    // 123, size is 3 and 3 spaces follow. An ID with 6 or more digits gets no padding.
    int size = 1;
    long rest = bid / 10;
    while (rest > 0) {
      rest /= 10;
      size++;
    }
    ps.print(bid);
    size = 6 - size;
    if (size > 0) {
      PCommandsUtils.printChars(ps, ' ', size, false);
    }
  }

  /**
   * The class calls for print exception stack trace on requested stream
   *
   * @param exc
   *          exception where stacktrace is from
   * @param writer
   *          stream on which stack must be printed
   */
  private static void print(Throwable exc, PrintStream writer) {
    // Stack traces are printed only while debug is on. Any failure while printing them is
    // swallowed so it cannot replace the original error.
    if (debug) {
      try {
        if (exc instanceof BundleException) {
          // For a BundleException, the nested cause's trace is printed when there is one, since it
          // usually holds the underlying failure.
          if (((BundleException) exc).getNestedException() != null) {
            ((BundleException) exc).getNestedException()
                    .printStackTrace(writer);
          } else {
            exc.printStackTrace(writer);
          }
        } else {
          exc.printStackTrace(writer);
        }
      } catch (Throwable ex) {
      }
    }
  }

  /**
   * This method is used as gentle accessor to the bundle's information. If a
   * bundle has not been found it return null, and doesn't throws any exception.
   *
   * @return the bundle that has *param* as a bundle ID or location, or null.
   */
public static Bundle getBundle(String param) {
    // A numeric parameter is looked up by ID, and BundleContext.getBundle returns null when no
    // bundle has that ID. Other text is matched against each location, ignoring case, with base
    // prepended when it has no slash or backslash: "x.jar" matches "../../../bundles/x.jar" under
    // the default base. Range text such as "3-5" finds no location and returns null, so callers
    // then try getIDPositions.
    try {
      return bundleContext.getBundle(Long.parseLong(param));
    } catch (NumberFormatException nfe) {
      String base = System.getProperty("mbs.bundles.base", "../../../bundles/");
      boolean useBase = param.indexOf('/') == -1 && param.indexOf('\\') == -1;
      Bundle[] bundles = bundleContext.getBundles();
      for (int i = 0; i < bundles.length; i++)
        if (bundles[i].getLocation().equalsIgnoreCase(
                useBase ? (base + param) : param))
          return bundles[i];
    }
    return null;
  }

  /*
   * Gives the starting and ending positions of the two IDs separated with a
   * minus sign(-).
   */
  private long[] getIDPositions(String param) {
    // Splits at the first '-' and parses both trimmed sides. "3-7" gives {3, 7}; "7-3", "5", "-3"
    // and "a-b" give null, so callers report them as incorrect.
    int index = param.indexOf('-');
    if (index == -1)
      return null;
    long[] pos = new long[2];
    try {
      pos[0] = Long.parseLong(param.substring(0, index).trim());
      pos[1] = Long.parseLong(param.substring(index + 1).trim());
      if (pos[0] <= pos[1])
        return pos;
    } catch (Exception exc) {
    }
    return null; // in illegal format
  }

  /**
   * Checks if the debug parameters contains information for this bundle.
   *
   * @param args
   *          the string arguments
   * @param stream
   *          the stream for output messages
   */
  private void checkForPluggableDebug(String[] args, PrintStream stream) {
    // With no levels, only the current state is reported. "18" toggles this class's flag and ends
    // the scan. "0" clears the flag but the scan continues, so with debug on, "0 18" first clears
    // it and then toggles it back on.
    if (args == null || args.length == 0) {
      if (debug) {
        stream.println("Debug for Framework Pluggable");
      }
    } else {
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("18")) {
          debug = !debug;
          if (debug) {
            stream.println("Debug for Framework Pluggable");
          }
          return;
        } else if (args[i].equals("0")) {
          debug = false;
        }
      }
    }
  }

  private void serviceInfo(String[] params, PrintStream stream) {
    boolean props = false;
    String serviceName = null;
    for (int i = 0; i < params.length; i++) {
      // Anything other than -p, in any case, is taken as the service name, and only one name is
      // allowed.
      if ("-p".equalsIgnoreCase(params[i])) {
        props = true;
      } else {
        if (serviceName != null) {
          stream.println("Service already specified!");
          return;
        }
        serviceName = params[i];
      }
    }
    if (serviceName == null) {
      stream.println("You must specify a service name");
      return;
    }

    ServiceReference[] refs = null;
    try {
      // With a null filter no InvalidSyntaxException can arise, so the catch is empty and a null
      // result means no service is registered under that name.
      refs = bundleContext.getServiceReferences(serviceName, null);
    } catch (InvalidSyntaxException e) {
      // cannot be here
    }
    if (refs == null) {
      stream.println(NLS.fmt("Service {0} not registered", serviceName));
      return;
    }

    try {
      ServiceReference ref;
      Bundle bundle;
      int size = refs.length;
      for (int x = 0; x < size; x++) {
        ref = refs[x];
        bundle = ref.getBundle();

        PCommandsUtils.printChars(stream, '-', 60, true);
        // x is the zero-based position in refs, not the service ID; the service ID appears in the
        // property table below.
        stream.println(NLS.fmt(
                "Service #{0}, registered by bundle #{1} ({2})",
                Integer.toString(x), Long.toString(bundle.getBundleId()),
                Utils.getBundleName(bundle)));
        stream.print("Service Property");
        PCommandsUtils.printChars(stream, ' ', 4, false);
        stream.println("Property Value");

        PCommandsUtils.printChars(stream, '-', 60, true);
        // The property table is printed without the uses column and without using bundles; the
        // users are listed separately just below.
        printServiceInfo(ref, props, false, false, stream);

        Bundle[] users = ref.getUsingBundles();
        PCommandsUtils.printChars(stream, '-', 60, true);
        stream.println("Used by:");
        if (users == null) {
          stream.println("  none");
        } else {
          for (int i = 0; i < users.length; i++) {
            bundle = users[i];
            stream.println(NLS.fmt("  Bundle #{0} ({1})", Long
                    .toString(bundle.getBundleId()), Utils
                    .getBundleName(bundle)));
          }
        }
        if (x < size - 1) {
          stream.println();
          stream.println();
        }
      }
    } finally {
      // The finally block runs however the loop ends and calls ungetService for every returned
      // reference.
      int size = refs.length;
      for (int i = 0; i < size; i++) {
        bundleContext.ungetService(refs[i]);
      }
    }
  }

  private void resolve(String[] params, PrintStream stream) {
    if (pkgAdmin == null) {
      stream.println("Unsupported command.");
      return;
    }
    if (params == null || params.length == 0) {
      stream.println("Missing bundle parameter");
      return;
    }
    int length = params.length;
    Vector bundles = new Vector(params.length);
    Bundle b;
    // Parameters are matched only through getBundle, so ranges are not expanded; unknown ones are
    // reported and skipped.
    for (int i = 0; i < length; i++) {
      b = getBundle(params[i]);
      if (b != null) {
        bundles.addElement(b);
      } else {
        stream.println(NLS.fmt("Bundle {0} is missing, ignored", params[i]));
      }
    }
    length = bundles.size();
    if (length > 0) {
      Bundle[] aBundles = new Bundle[length];
      bundles.copyInto(aBundles);
      // resolveBundles returns true only when every given bundle resolved. Otherwise the bundles
      // still in INSTALLED state are listed through the Vector's string form.
      boolean res = pkgAdmin.resolveBundles(aBundles);
      if (res) {
        stream.println("All bundles resolved successfully.");
      } else {
        if (aBundles == null) {
          stream.println("Some bundles could not be resolved!");
        } else {
          Vector failed = new Vector(aBundles.length);
          for (int i = 0; i < aBundles.length; i++) {
            if (aBundles[i].getState() == Bundle.INSTALLED) {
              failed.addElement(aBundles[i]);
            }
          }
          stream.println(NLS.fmt("Failed to resolve bundles {0}", failed));
        }
      }
    }
  }

  private void required(String[] params, PrintStream stream) {
    if (pkgAdmin == null) {
      stream.println("Unsupported command.");
      return;
    }
    // Exactly one parameter, the symbolic name, is required.
    if (params == null || params.length != 1) {
      stream.println("Missing or symbolic name parameter or too many parameters");
    } else {
      RequiredBundle[] bundles = pkgAdmin
              .getRequiredBundles(params[0]);
      if (bundles == null || bundles.length == 0) {
        stream.println("No required bundles exist for the specified symbolic name.");
      } else {
        stream.println("Required bundles:");
        Bundle[] reqs;
        for (int i = 0; i < bundles.length; i++) {
          // Each required bundle prints as symbolic name and version. The bundles requiring it are
          // listed by ID, comma-separated, with the last one ending the line.
          stream.println("  " + bundles[i].getSymbolicName() + " : "
                  + bundles[i].getVersion());
          reqs = bundles[i].getRequiringBundles();
          if (reqs != null && reqs.length > 0) {
            stream.print("  Required By: ");
            for (int j = 0; j < reqs.length - 1; j++) {
              stream.print(NLS.fmt("Bundle {0}, ",
                      Long.toString(reqs[j].getBundleId())));
            }
            stream.println(NLS.fmt("Bundle {0}",
                    Long.toString(reqs[reqs.length - 1].getBundleId())));
          }
        }
      }
    }
  }

  private void extinfo(String[] params, PrintStream stream) {
    if (pkgAdmin == null) {
      stream.println("Unsupported command.");
      return;
    }
    if (params == null || params.length != 1) {
      stream.println("Missing bundle parameter or too many parameters");
      return;
    }
    Bundle bundle = getBundle(params[0]);
    if (bundle == null) {
      stream.println(NLS.fmt("Bundle {0} is missing", params[0]));
      return;
    }

    Bundle[] bundles;
    // For a fragment, its hosts are fetched and only the first is printed. For any other bundle,
    // all attached fragments are listed. In both cases the Bundle-Name header replaces a missing
    // symbolic name.
    if (pkgAdmin.getBundleType(bundle) ==
            org.osgi.service.packageadmin.PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
      bundles = pkgAdmin.getHosts(bundle);
      stream.print("Host bundle: ");
      if (bundles == null || bundles.length == 0) {
        stream.println(" none (or bundle is not resolved)");
      } else {
        String name = bundles[0].getSymbolicName();
        if (name == null) {
          name = (String) bundles[0].getHeaders().get(Constants.BUNDLE_NAME);
        }
        stream.println(NLS.fmt("  Bundle #{0} ({1})",
                Long.toString(bundles[0].getBundleId()), name));
      }
    } else {
      bundles = pkgAdmin.getFragments(bundle);
      stream.println("Fragment bundles:");
      if (bundles == null || bundles.length == 0) {
        stream.println("  the bundle does not have any attached fragment bundles or the bundle is not resolved");
        return;
      }
      String name;
      for (int i = 0; i < bundles.length; i++) {
        name = bundles[i].getSymbolicName();
        if (name == null) {
          name = (String) bundles[i].getHeaders().get(Constants.BUNDLE_NAME);
        }
        stream.println(NLS.fmt("  Bundle #{0} ({1})",
                Long.toString(bundles[i].getBundleId()), name));
      }
    }
  }

  private void setResolvable(String[] params, PrintStream stream,
          boolean flag) {
    long id;
    Bundle bundle;
    // IDs must be plain numbers. The first non-numeric one stops the loop, and earlier IDs have
    // already been applied. An exception from FrameworkAccess for one bundle is reported and the
    // loop moves on.
    for (int i = 0; i < params.length; i++) {
      try {
        id = Long.parseLong(params[i]);
      } catch (Exception e) {
        stream.println(NLS.fmt("Incorrect bundle ID: {0}!", params[i]));
        return;
      }
      bundle = bundleContext.getBundle(id);
      try {
        fwAccess.setResolvable(flag, bundle);
      } catch (Exception e) {
        stream.println(NLS.fmt("Cannot set resolving flag of bundle {0}", String.valueOf(bundle)));
      }
    }
  }
}

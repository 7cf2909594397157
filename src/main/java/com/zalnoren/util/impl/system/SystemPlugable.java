/*
 * Implements an "info" command group that prints framework, OS and JVM properties, thread groups,
 * the classpath, installed packages, memory use and, when a ResourceManager is supplied,
 * per-bundle resource data. The constructor captures the optional MemoryCommands and
 * ResourceManager. Those two references decide which commands and parameters getCommandsInfo
 * advertises and how executeCommand dispatches them. executeCommand matches the command name and
 * calls one private handler, which writes its whole output to the given PrintStream. The threads
 * handler can rewrite the returned thread-group tree before printing it, to move pool threads
 * under the group named after their bundle.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.resman.j9.MemoryCommands;
import com.zalnoren.util.impl.parser.DefaultFrameworkPlugable;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.system.ThreadGroupInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SystemPlugable implements PluggableCommands {

  /**
   * Source of property dictionaries and RuntimeInfo snapshots; each handler asks it for fresh data
   * on every command.
   */
  protected SystemService systemService;
  private BundleContext bc;
  /**
   * Stays null when no MemoryCommands service is registered; then the memory command always prints
   * the summary table.
   */
  private MemoryCommands memory;
  /**
   * May be null; when it is, the resman command is neither advertised nor dispatched.
   */
  private ResourceManager resman;

  public SystemPlugable(SystemService systemService, BundleContext bc, ResourceManager rm){
    this.systemService = systemService;
    this.bc = bc;
    this.resman = rm;

    ServiceReference sRef = null;
    sRef = bc.getServiceReference(MemoryCommands.class.getName());
    if(sRef != null){
      memory = (MemoryCommands)bc.getService(sRef);
    }
  }

  public CommandInfo[] getCommandsInfo() {
    // Slot 7 exists only when resman is set, so the array never holds a trailing null entry.
    CommandInfo[] commandsInfo = new CommandInfo[(resman == null) ? 7 : 8];

    // fw
    commandsInfo[0] = new CommandInfo(new String[]{"fw"},
        "Prints framework system properties", new String[0]);
    // os
    commandsInfo[1] = new CommandInfo(new String[]{"os"},
        "Prints OS system properties", null);
    // jvm
    commandsInfo[2] = new CommandInfo(new String[]{"jvm"},
        "Prints JVM system properties", null);
    // threads
    commandsInfo[3] = new CommandInfo(new String[]{"threads", "th"},
        "Prints active threads", new String[]{"[-b], [-B]", "Shows active ThreadPoolManager threads in Bundles' ThreadGroups"});
    // memory
    String[] memParams = new String[0];
    // Bundle-level memory parameters are advertised only when the MemoryCommands service was
    // found, matching memoryPerformed, which ignores parameters without it.
    if(memory != null){
      memParams = new String[] {
                "[ID { ID}]",
                "Lists the memory segments of bundles' MemorySpace, if no bundle id parameter is provided, general memory info will is displayed",
                "0",
                "Shows info for the Base framework's memory space",
                "[r], [R]", "Shows info for the Remnants memory space", 
                "[-o], [-O]", "Shows all objects living in a MemorySpace",
                "[-r], [-R]", "Shows all objects living in a MemorySpace and the objects, which hold references to them",
                "[-a], [-A]", "Shows all MemorySpaces",
      };
    }
    // With no memory service, memParams stays an empty array rather than null.
    commandsInfo[4] = new CommandInfo(new String[]{"memory", "mem"},
        "Prints the used memory", memParams);
    // classpath
    commandsInfo[5] = new CommandInfo(new String[]{"classpath", "cp"},
        "Prints the server's JVM classpath", null);
    // packages
    commandsInfo[6] = new CommandInfo(new String[]{"packages", "pkg"},
        "Prints info about the installed packages", null);
    // resman
    if(resman != null){
      // Filled only under the same resman check that sized the array to 8.
      commandsInfo[7] = new CommandInfo(new String[]{"resman", "res"},
        "Prints info about system resources", new String[]{
            "[-r], [-R]", "Shows bundle's resource requirements", 
            "[-a], [-A]", "Shows bundle's resource allocations", 
            "ID{ ID}", "Prints the resources for the specified bundles' IDs", 
            "URL{ URL}", "Prints the resources for the specified bundles' URLs"
      });
    }
    
    return commandsInfo;
  }

  public String getGroupName() {
    return "info";
  }

  public String getGroupHelpMessage() {
    return "Holds the Framework information commands";
  }

  /**
   * Both long and short aliases are accepted; matching is case-sensitive, so "FW" falls through to
   * the "No such command" message.
   */
  public void executeCommand(String command, String[] params, PrintStream stream) {

    if (command.equals("packages") || command.equals("pkg")) {
      printPackages(stream);
    }
    else if (command.equals("fw")) {
      fwPerformed(stream);
    }
    else if (command.equals("os")) {
      osPerformed(stream);
    }
    else if (command.equals("jvm")) {
      jvmPerformed(stream);
    }
    else if (command.equals("threads") || command.equals("th")) {
      threadsPerformed(params, stream);
    }
    else if (command.equals("classpath") || command.equals("cp")) {
      printClasspath(stream);
    }
    else if(command.equals("memory") || command.equals("mem")){
      memoryPerformed(params, stream);
    }
    else if(resman != null && (command.equals("resman") || command.equals("res"))){
      resmanPerformed(params, stream);
    } else {
      stream.println(NLS.fmt("No such command: {0}!", command));
    }
  }

  private void fwPerformed(PrintStream stream){
    try{
      // The selector byte is passed unchanged to the SystemService; any exception from it or from
      // printing is reported as a message instead of being propagated.
      Dictionary fwProps = systemService.getProperties((byte) 0);
      stream.println();
      stream.println("Framework System Properties:");
      PCommandsUtils.printDictionary(fwProps, stream, false, 40, true, 25, true);
    }
    catch(Exception ex){
      stream.println("Exception occurred during the operation:");
      stream.print("  ");
      stream.println(ex.getMessage());
    }
  }

  private void osPerformed(PrintStream stream){
    try{
      Dictionary osProps = systemService.getProperties((byte) 2);
      stream.println();
      stream.println("OS System Properties:");
      PCommandsUtils.printDictionary(osProps, stream, false, 30, true, 30, true);
    }
    catch(Exception ex){
      stream.println("Exception occurred during the operation:");
      stream.print("  ");
      stream.println(ex.getMessage());
    }
  }

  private void jvmPerformed(PrintStream stream){
    try{
      Dictionary jvmProps = systemService.getProperties((byte) 1);
      stream.println();
      stream.println("JVM System Properties:");
      PCommandsUtils.printDictionary(jvmProps, stream, false, 30, true, 30, true);
    }
    catch(Exception ex){
      stream.println("Exception occurred during the operation:");
      stream.print("  ");
      stream.println(ex.getMessage());
    }
  }

  /**
   * Options are checked in order; only "-b" in any case turns on regrouping, and any other token
   * is reported and otherwise ignored.
   */
  private void threadsPerformed(String[] ops, PrintStream stream){
    boolean modifyPool = false;
    for(int i = 0; i < ops.length; i++){
      if(ops[i].equalsIgnoreCase("-b")){
        modifyPool = true;
      } else {
        stream.print("Unrecognized option : ");
        stream.println(ops[i]);
      }
    }
    
    // The thread tree is taken once here, and modifyPoolThreads may edit this same object before
    // it is printed.
    ThreadGroupInfo info = systemService.getRuntimeInfo((byte) 0).threadsInfo;
    if(modifyPool){
      // Reassigned to whether any thread was actually moved, so the closing note appears only when
      // the output differs from the raw tree.
      modifyPool = modifyPoolThreads(info);
    }
    stream.println("Runtime Threads Info");
    stream.println("Format : <thread group name>");
    stream.println("           <thread name>, <priority>");
    printThreadInfo(info, stream, 0);
    if(modifyPool){
      stream.println("\r\nActive ThreadPoolManager threads are shown in Bundles' ThreadGroups.");
    }
  }

  /**
   * Prints a group name at the current indent, its threads two spaces deeper, then recurses into
   * subgroups at that deeper indent. For example, root at 0 prints its threads and its subgroup
   * names at 2, and that subgroup's threads at 4.
   */
  public static void printThreadInfo(ThreadGroupInfo info, PrintStream stream, int offs){
    PCommandsUtils.printChars(stream, ' ', offs, false);
    stream.println(info.name);
    offs += 2;
    if(info.activeThreads != null){
      for(int i = 0; i < info.activeThreads.length; i++){
        PCommandsUtils.printChars(stream, ' ', offs, false);
        stream.println(info.activeThreads[i]);
      }
    }
    if(info.subGroupsInfo != null){
      for(int i = 0; i < info.subGroupsInfo.length; i++){
        printThreadInfo(info.subGroupsInfo[i], stream, offs);
      }
    }
  }
  
  /**
   * Moves each thread whose name contains "(Bundle <id>)" from the pool group into a subgroup of
   * "main" whose name contains that bundle's location, creating the subgroup when none matches.
   * Returns true if at least one thread was moved.
   */
  private boolean modifyPoolThreads(ThreadGroupInfo info){
    boolean modified = false;
    
    if(info.subGroupsInfo != null){
      try{
        ThreadGroupInfo main = getGroupByName(info, "main");
        ThreadGroupInfo thPool = null;
        // The pool group is the subgroup of "main" whose name contains this bundle's location; if
        // no such subgroup exists, "main" itself is scanned.
        if(main.subGroupsInfo != null){
          thPool = getGroupByName(main, bc.getBundle().getLocation());
        }
        if(thPool == null){
          thPool = main;
        }
        
        String bundleMarker = "(Bundle ";
        for(int i = 0; i < thPool.activeThreads.length; i++){
          if(thPool.activeThreads[i].indexOf(bundleMarker) > -1){
            String thName = thPool.activeThreads[i];
            int fIndx = thName.indexOf(bundleMarker);
            // The offset 8 is the length of "(Bundle ". For "Worker(Bundle 12)", fIndx is 6, idStr
            // is the text from 14 up to the first ')' after it = "12", and thRealName is "Worker".
            String idStr = thName.substring(fIndx + 8, thName.indexOf(')', fIndx));
            String thRealName = thName.substring(0, fIndx);
            // Long.parseLong or getBundle failures end up in the catch below, which stops the scan
            // and leaves earlier moves in place.
            String groupName = bc.getBundle(Long.parseLong(idStr)).getLocation();
            
            ThreadGroupInfo target = getGroupByName(main, groupName);
            if(target != null){
              if(target.activeThreads == null){
                target.activeThreads = new String[1];
                target.activeThreads[0] = thRealName;
              } else {
                int j = 0;
                // Finds the first existing name that sorts after the new one, keeping the list in
                // ascending order. For example, inserting "b" into ["a","c"] stops at j=1 and
                // gives ["a","b","c"].
                while(j < target.activeThreads.length){
                  if(thRealName.compareTo(target.activeThreads[j]) < 0){
                    break;
                  }
                  j++;
                }
                String[] newThreads = new String[target.activeThreads.length + 1];
                newThreads[j] = thRealName;
                System.arraycopy(target.activeThreads, 0, newThreads, 0, j);
                System.arraycopy(target.activeThreads, j, newThreads, j + 1, target.activeThreads.length - j);
                target.activeThreads = newThreads;
              }
            } else {
              target = new ThreadGroupInfo();
              target.name = groupName;
              target.activeThreads = new String[1];
              target.activeThreads[0] = thRealName;
              if(main.subGroupsInfo != null){
                int j = 0;
                while(j < main.subGroupsInfo.length){
                  // New groups are placed in the order defined by SystemServiceImpl.compare, using
                  // the same insert-before-first-greater scan as for thread names.
                  if(SystemServiceImpl.compare(target, main.subGroupsInfo[j]) < 0){
                    break;
                  }
                  j++;
                }
                
                ThreadGroupInfo[] newGroups = new ThreadGroupInfo[main.subGroupsInfo.length + 1];
                newGroups[j] = target;
                System.arraycopy(main.subGroupsInfo, 0, newGroups, 0, j);
                System.arraycopy(main.subGroupsInfo, j, newGroups, j + 1, main.subGroupsInfo.length - j);
                main.subGroupsInfo = newGroups;
              } else {
                main.subGroupsInfo = new ThreadGroupInfo[] {target};
              }
            }
            
            // Drops the moved entry from the pool list by copying the parts before and after index
            // i into an array one shorter.
            String[] newThPool = new String[thPool.activeThreads.length - 1];
            System.arraycopy(thPool.activeThreads, 0, newThPool, 0, i);
            System.arraycopy(thPool.activeThreads, i + 1, newThPool, i, thPool.activeThreads.length - i - 1);
            thPool.activeThreads = newThPool;
            modified = true;
            // Steps back so the entry that shifted into slot i is checked on the next pass rather
            // than skipped.
            i--;
          }
        }
      }catch(Exception exc){
        // Any exception is printed as a stack trace, and the method returns whatever was moved up
        // to that point.
        exc.printStackTrace();
      }
    }
    return modified;
  }
  
  /**
   * Match is by substring, not equality, and the first subgroup in array order wins; returns null
   * when there are no subgroups or none match.
   */
  private ThreadGroupInfo getGroupByName(ThreadGroupInfo info, String name){
    if(info.subGroupsInfo != null){
      for(int i = 0; i < info.subGroupsInfo.length; i++){
        if(info.subGroupsInfo[i].name.indexOf(name) > -1){
          return info.subGroupsInfo[i];
        }
      }
    }
      
    return null;
  }

  private void printClasspath(PrintStream stream){
    try{
      RuntimeInfo rtInfo = systemService.getRuntimeInfo((byte) 1);
      String[] classpath = rtInfo.classpath;
      // A null or empty classpath from the runtime info gets a message instead of an empty list.
      if(classpath != null && classpath.length > 0){
        stream.println("JVM's classpath :");
        for(int i = 0; i < classpath.length; i++){
              stream.print("  ");
          stream.println(classpath[i]);
        }
      }
      else{
        stream.println("Could not get the JVM's classpath!");
      }
    }
    catch(Exception ex){
      stream.println("Exception occurred during the operation:");
      stream.print("  ");
      stream.println(ex.getMessage());
    }
  }

  private void printPackages(PrintStream stream) {

    try{
      // Relative path with Windows separators, resolved against the process working directory; if
      // it does not resolve to a directory, getInfo prints "not available".
      String unDest = "..\\..\\..\\Uninst";
      getInfo(unDest, stream);
    }
    catch(Exception ex){
      stream.println("Exception occurred during the operation:");
      stream.print("  ");
      stream.println(ex.getMessage());
    }
  }

  static private void getInfo(String unDest, PrintStream stream) throws Exception {

    File fUnd = new File(unDest);

    if ( !fUnd.exists() || !fUnd.isDirectory() ) {
      stream.println("Packages information not available!");
      return;
    }
    stream.print("Package Name");
    // Pads "Package Name" (12 chars) by 10 to reach column 22 and "Version" (7) by 4 to reach 11,
    // the same widths parseNVB pads each row to.
    PCommandsUtils.printChars(stream, ' ', 10, false);
    stream.print("Version");
    PCommandsUtils.printChars(stream, ' ', 4, false);
    stream.println("Build");
    PCommandsUtils.printChars(stream, '-', 40, true);

    String[] sub = null;
    sub = fUnd.list();
    File subD = null;
    InputStream is = null;

    // Only subdirectories that contain a setupinf.txt file produce a row; other entries are
    // skipped silently.
    for ( int i = 0; i < sub.length; i++ ) {
      subD = new File(fUnd.getAbsolutePath() + File.separator + sub[i]);
      if ( subD.isDirectory() ) {
        File info = new File (subD.getAbsolutePath() + File.separator + "setupinf.txt");
        if ( info.exists() ) {
          is = new FileInputStream(info);
          parseNVB(is, stream);
        }
      }
    }
  }

  /**
   * Reads "package name", "package version" and "package build" lines, with prefixes matched
   * case-insensitively. Each value is the trimmed text after the first '=', and a later matching
   * line overrides an earlier one.
   */
  static private void parseNVB(InputStream pIS, PrintStream stream) throws Exception {

    String pkName = null;
    String pkVersion = null;
    String pkBuild = null;

    BufferedReader inBR = new BufferedReader(new InputStreamReader(pIS));
    String line = null;
    int indx = -1;
    for (line = inBR.readLine(); line != null; line = inBR.readLine()) {
      if (line.toLowerCase().startsWith("package name")) {
        indx = line.indexOf('=');
        if (indx != -1) {
          pkName = line.substring(indx+1).trim();
        }
      }
      if (line.toLowerCase().startsWith("package version")) {
        indx = line.indexOf('=');
        if (indx != -1) {
          pkVersion = line.substring(indx+1).trim();
        }
      }
      if (line.toLowerCase().startsWith("package build")) {
        indx = line.indexOf('=');
        if (indx != -1) {
          pkBuild = line.substring(indx+1).trim();
        }
      }
    }
    inBR.close();
    
    // A file without a package name line produces no row at all.
    if (pkName == null) {
      return;
    }

    // Without a version line, the last space-separated word of the name becomes the version. For
    // example, "Demo Kit 2" gives name "Demo Kit" and version "2"; a name with no space gives an
    // empty version.
    if (pkVersion == null) {
      int spaceIndex = pkName.lastIndexOf(' ');
      if (spaceIndex != -1) {
        pkVersion = pkName.substring(spaceIndex+1);
        pkName = pkName.substring(0, spaceIndex);
        pkVersion = pkVersion.trim();
        pkName = pkName.trim();
      }
      else {
        pkVersion = "";
      }
    }

    if (pkBuild == null) {
      pkBuild = "";
    }
    
    stream.print(pkName);
    // Pads so the version starts at column 22 and the build at column 11 after it, lining up with
    // the header printed in getInfo.
    PCommandsUtils.printChars(stream, ' ', 22-pkName.length(), false);
    stream.print(pkVersion);
    PCommandsUtils.printChars(stream, ' ', 11-pkVersion.length(), false);
    stream.println(pkBuild);
  }
  
  private void memoryPerformed(String[] params, PrintStream stream){
    // Bundle-level output needs both the memory service and at least one parameter; otherwise the
    // summary table from RuntimeInfo is printed.
    if(memory != null && params != null && params.length != 0){
      boolean printObjects = false;
      boolean printReferrers = false;
      // Parameters are handled left to right, so -o and -r only affect IDs that come after them,
      // and a flag stays on for every later ID.
      for(int i = 0; i < params.length; i++){
        if(params[i].equalsIgnoreCase("-o")){
          printObjects = true;
        } else if(params[i].equalsIgnoreCase("-r")) {
          printReferrers = true;
        } else if(params[i].equalsIgnoreCase("-a")){
          // "-a" prints all memory spaces and returns at once, ignoring any parameters that follow
          // it.
          memory.printAllMemorySpaceSegments(stream);
          return;
        } else if(params[i].length() > 0 && params[i].charAt(0) == '-'){
          stream.println(NLS.fmt("Unrecognized option : {0}", params[i]));
        } else {
          try{
            long param = -1;
            if("r".equalsIgnoreCase(params[i])){
              // The plain word "r" maps to -1, which the help text describes as the Remnants
              // space; a literal negative number is rejected below instead.
              param = -1;
            } else {
              try{
                param = Long.parseLong(params[i]);
              } catch(NumberFormatException ex){
                // not a number; rejected below
              }
              // A non-numeric token leaves param at -1, so it gets the same "not a proper bundle
              // id" message as a negative number; 0 passes through.
              if(param < 0){
                stream.println(NLS.fmt("{0} is not a proper bundle id.", params[i]));
                continue;
              }
            }
            if(printObjects){
              memory.printObjectsOfMemorySpace(param, stream, false);
            }
            if(printReferrers){
              memory.printObjectsOfMemorySpace(param, stream, true);
            }
            // Without -o or -r the segment listing is printed; if both flags are set, both object
            // listings are printed for the same ID.
            if(!printObjects && !printReferrers){
              memory.printMemorySpaceSegmentsOf(param, stream);
            }
          }catch(NumberFormatException nfe){
            stream.println(NLS.fmt("{0} is not a proper bundle id.", params[i]));
          } catch(IllegalArgumentException iae) {
            stream.println(iae.getMessage());
          }
        }
      }
    } else {
      RuntimeInfo rInfo = systemService.getRuntimeInfo((byte) 2);
      stream.println("Memory Type  Value");
      PCommandsUtils.printChars(stream, '-', 18, true);
      
      // used memory
      stream.print("Used");
      // The label length (4 for "Used", 5 for "Total") is passed so the value column starts at the
      // same offset on every row.
      int off = PCommandsUtils.printSpaces(stream, 13, 4);
      PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.memoryUsage), off);
      // total memory
      stream.print("Total");
      off = PCommandsUtils.printSpaces(stream, 13, 5);
      PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.totalMemory), off);
      // free memory
      stream.print("Free");
      off = PCommandsUtils.printSpaces(stream, 13, 4);
      PCommandsUtils.fillColumn(stream, 14, String.valueOf(rInfo.freeMemory), off);
    }
  }

  private void resmanPerformed(String[] params, PrintStream stream){
    if(resman == null){
      stream.println("Resource management is disabled.");
    } else {
      try{
        boolean requirements = false;
        boolean allocations = false;
        int unknownOptions = 0;
        // As with memory, -r and -a only apply to bundle arguments listed after them; a bundle
        // with neither flag active gets its allocations printed.
        if(params != null && params.length > 0){
          for(int i = 0; i < params.length; i++){
            if(params[i].equals("-r") || params[i].equals("-R")){
              requirements = true;
            } else if(params[i].equals("-a") || params[i].equals("-A")){
              allocations = true;
            } else if(params[i].length() > 0 && params[i].charAt(0) == '-'){
              // Counts unknown dash options so the check below can tell how many parameters were
              // not flags.
              unknownOptions++;
              stream.print("Unrecognized option : ");
              stream.println(params[i]);
            } else {
              // Each non-option token is looked up as a bundle ID or location; a null result
              // prints an error and moves on to the next token.
              Bundle b = DefaultFrameworkPlugable.getBundle(params[i]);
              if(b == null) {
                stream.print("Incorrect bundle ID or location ");
                stream.print(params[i]);
                stream.println("!");
              } else {
                if(requirements) {
                  printResourceRequirements(b.getLocation(), stream);
                }
                if(allocations) {
                  printResourceAllocations(b.getLocation(), stream);
                }
                if(!allocations && !requirements){
                  printResourceAllocations(b.getLocation(), stream);
                }
              }
            }
          }
        } else {
          stream.println("Missing bundle id or location parameter!");
        }
        // Prints the missing-parameter message when only flags were given. For example, "-r -a"
        // has 2 parameters, no unknown options and both flags, and "-r" alone has 1 parameter with
        // one flag set.
        if((requirements && allocations && params.length - unknownOptions == 2)
                         || (requirements || allocations) && params.length - unknownOptions == 1){
          stream.println("Missing bundle id or location parameter!");
        }
      } catch(IllegalArgumentException e) {
        stream.println(e.getMessage());
      }
    }
  }

  /**
   * When the bundle has no requirements of its own, the system defaults are printed in their place
   * under an explanatory line.
   */
  private void printResourceRequirements(String bundleLocation, PrintStream stream){
    Dictionary d = resman.getResourceRequirements(bundleLocation);
    if(d == null){
      stream.print("Bundle: ");
      stream.print(bundleLocation);
      stream.println(" has no specific requirements.");
      stream.println("Defaults are printed: ");
      d = resman.getSystemDefaults();
    } else {
      stream.print("Resource Requirements of Bundle: ");
      stream.println(bundleLocation);
    }
    PCommandsUtils.printChars(stream, '-', 60, true);
    PCommandsUtils.printDictionary(d, stream, false, 30, true, 20, false);
    stream.println();
  }

  /**
   * Unlike requirements, missing allocations have no fallback; only a notice line is printed.
   */
  private void printResourceAllocations(String bundleLocation, PrintStream stream){
    Dictionary d = resman.getResourceAllocations(bundleLocation);
    if(d == null){
      stream.print("Bundle: ");
      stream.print(bundleLocation);
      stream.println(" has no resource allocations.");
    } else {
      stream.print("Resource Allocations of Bundle: ");
      stream.println(bundleLocation);
      PCommandsUtils.printChars(stream, '-', 60, true);
      PCommandsUtils.printDictionary(d, stream, false, 30, true, 20, false);
      stream.println();
    }
  }
}

/*
 * Checks how a startup command string passed to the child Equinox is run: inline, on a new thread,
 * or once the framework has started. It also checks how command groups registered by another
 * bundle appear and go away. Each test searches the console output that EquinoxRun captures.
 */
package com.zalnoren.util.impl.parser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.EquinoxRun;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The parser as UtilActivator wires it: startup command strings run in Equinox. */
public class ParserTest {

  @Test
  public void startupStringRunsEachCommandInline() throws Exception {
    // An unknown group, an unknown command in a known group and help for an unknown group each get
    // their own message. A failing command does not stop the ones after it.
    String out = EquinoxRun.run("info jvm; info th; help fw; nosuch; info nosuch; help nosuch");
    assertTrue(out, out.contains("JVM Version"));
    assertTrue(out, out.contains("install"));
    assertTrue(out, out.contains("Unknown group: nosuch"));
    assertTrue(out, out.contains("No command 'nosuch' in group 'info'"));
    assertTrue(out, out.contains("No such group: nosuch"));
  }

  @Test
  public void startupStringOnNewThread() throws Exception {
    // mbs.parser.startup.newthread=true runs the same string on another thread, and its output
    // still reaches the captured console.
    String out = EquinoxRun.run("info os", "mbs.parser.startup.newthread=true");
    assertTrue(out, out.contains("OS Name"));
  }

  @Test
  public void startupStringAfterFrameworkStartedOnlyWithEmptyStorage() throws Exception {
    String out = EquinoxRun.runAfterStart("info os");
    assertTrue(out, out.contains("OS Name"));
    // With onfwstart set but without mbs.storage.empty=true, which runAfterStart also sets, the
    // string is not run at all.
    out = EquinoxRun.run("info os", "mbs.parser.startup.onfwstart=true");
    assertFalse(out, out.contains("OS Name"));
  }

  @Test
  public void commandsOfAnotherBundleComeAndGo() throws Exception {
    File dir = new File(EquinoxRun.TARGET, "hello-bundle");
    // The activator registers two command services from the same class: one as group hello, one
    // claiming the existing group info.
    assertTrue(EquinoxRun.compile(dir, "hello.Activator", "package hello;\n"
        + "import com.zalnoren.util.pcommands.*;\n"
        + "public class Activator implements org.osgi.framework.BundleActivator, PluggableCommands {\n"
        + "  String group = \"hello\";\n"
        + "  public void start(org.osgi.framework.BundleContext c) {\n"
        + "    c.registerService(PluggableCommands.class.getName(), this, null);\n"
        + "    Activator taken = new Activator();\n"
        + "    taken.group = \"info\";\n"
        + "    c.registerService(PluggableCommands.class.getName(), taken, null);\n"
        + "  }\n"
        + "  public void stop(org.osgi.framework.BundleContext c) {}\n"
        + "  public void executeCommand(String command, String[] params, java.io.PrintStream out) {\n"
        + "    out.println(\"hello \" + command + \" \" + java.util.Arrays.asList(params));\n"
        + "  }\n"
        + "  public CommandInfo[] getCommandsInfo() {\n"
        + "    return new CommandInfo[] {new CommandInfo(new String[] {\"greet\"}, \"Greets\", null)};\n"
        + "  }\n"
        + "  public String getGroupHelpMessage() { return \"Greetings\"; }\n"
        + "  public String getGroupName() { return group; }\n"
        + "}\n"));
    // The jar holds only hello/Activator.class, so PluggableCommands and CommandInfo must come
    // from the utility bundle through Import-Package.
    File jar = EquinoxRun.bundle(new File(EquinoxRun.TARGET, "hello.jar"), dir, new String[] {"Bundle-SymbolicName", "hello",
        "Bundle-Activator", "hello.Activator", "Import-Package", "org.osgi.framework, com.zalnoren.util.pcommands"},
        "hello/Activator.class");
    String url = jar.getAbsoluteFile().toURI().toString();
    // inline, the startup string runs before the activator listens for command services; the
    // bundle's second service names the group info, which is already there and stays
    String out = EquinoxRun.runAfterStart("fw install -s " + url + "; hello greet a b; greet c; info greet; help; fw stop "
        + url + "; hello greet d; info jvm");
    // The params after the group and command name arrive as the array [a, b].
    assertTrue(out, out.contains("hello greet " + Arrays.asList("a", "b")));
    // greet alone is taken as a group name, and no such group exists.
    assertTrue(out, out.contains("Unknown group: greet"));
    // The bundle's service named info doesn't add greet to the existing info group.
    assertTrue(out, out.contains("No command 'greet' in group 'info'"));
    assertTrue(out, out.contains("Greetings"));
    // After fw stop the hello group is gone, while the info group that was already there still
    // answers jvm.
    assertTrue(out, out.contains("Unknown group: hello"));
    assertTrue(out, out.contains("JVM Version"));
  }
}

/*
 * Static helpers for the console command parser that share no state. They derive display names
 * from bundle headers, symbolic names and JAR paths, and compare strings with optional case
 * folding. They also print a header dictionary as a two-column table and check whether a command
 * word belongs to a set of CommandInfo entries.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;

public class Utils {
    /**
     * Returns Bundle name, or its location if it has no name.
     */
    static final String getBundleName(Bundle bundle) {
        String name = (String)bundle.getHeaders().get("Bundle-Name");
        if (name == null)
          name = bundle.getLocation();
        return name;
    }
    /**
     * The <code>Bundle</code> symbolic name and version.
     */
    static final String getSymbolicBundleName(Bundle bundle) {
        String name = bundle.getSymbolicName();
        String vers = (String)bundle.getHeaders().get("Bundle-Version");
        // Joins symbolic name and version with ", " when both exist, e.g. "x" and "1.0" give "x,
        // 1.0"; either alone is returned as is, and neither gives an empty string.
        return name == null ? vers == null ? ""
                                           : vers
                            : vers == null ? name
                                           : new StringBuffer().append(name)
                                                               .append(", ")
                                                               .append(vers)
                                                               .toString();
    }
    /**
     * Returns the JAR name without path and extension.
     */
    static final String getBundleJarName(String jarName) {
        int length = jarName.length();
        // Expects a non-empty name; one trailing '/' is dropped here and any others by the loop
        // below.
        if (jarName.charAt(length - 1) == '/')
            jarName = jarName.substring(0, --length);
        jarName = jarName.replace('\\', '/');
        int start = 0;
        // Leaves start just after the last ':' in the name, or at 0 if there is none.
        for (;;) {
            int end = jarName.indexOf(':', start);
            if (end == -1)
                break;
            start = end + 1;
        }
        while (jarName.charAt(length - 1) == '/')
            length--;
        // Worked example: "file:C:\\b\\Foo.JAR" becomes "file:C:/b/Foo.JAR", the colons put start
        // at 7, the last '/' at 9 moves it to 10, ".jar" is found at 13 in the lower-cased copy,
        // and "Foo" is returned.
        int iNameStart = jarName.substring(0, length).lastIndexOf('/');
        if (iNameStart >= 0)
            start = iNameStart + 1;
        String jarNameL = jarName.toLowerCase();
        // Extensions are searched case-insensitively from the name start in the order .jar, .zip,
        // .jxe; if none is found, the name runs to the end.
        int end = jarNameL.indexOf(".jar", start);
        if (end < 0)
            end = jarNameL.indexOf(".zip", start);
        if(end < 0)
           end = jarNameL.indexOf(".jxe", start);
        if (end < 0)
            end = length;
        return jarName.substring(start, end);
    }
    /**
     * Compares two strings using case-sensitive or case-insensitive
     * comparison algorithm. {@link String#compareTo} method is used
     * depending on <code>ignore</code> flag.
     */
    final static int compare(String s1, String s2, boolean ignore) {
        return ignore ? s1.toLowerCase().compareTo(s2.toLowerCase())
                          : s1.compareTo(s2);
    }
    /**
     * Returns bundle's <code>Fragment-Host</code> header.
     */
    final static String getFragmentHost(Bundle bundle) {
        // The empty locale asks OSGi for the raw, unlocalized headers; the result is null for a
        // bundle without a Fragment-Host header.
        Dictionary headers = bundle.getHeaders("");
        return (String)headers.get("Fragment-Host");
    }
    /**
     * Prints bundle's headers in human readable format
     */
    final static void print(Dictionary headers, PrintStream stream) {
        Enumeration keys = headers.keys();
        int off = 0; // offset
        stream.print("Attribute");
        PCommandsUtils.printChars(stream, ' ', 10, false);
        stream.println("Value");
        PCommandsUtils.printChars(stream, '-', 20 + 10 + 9, true);
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String)headers.get(key);
            if (key != null) {
        	// Each value must be a String; splitting on commas puts each clause of a multi-clause
        	// header on its own line.
        	StringTokenizer tokens = new StringTokenizer(value, ",");
        	stream.print(key);
        	off = PCommandsUtils.printSpaces(stream, 20, key.length());

                // A value that is empty or only commas yields no tokens, so the key line is just
                // ended.
                if (tokens.countTokens() == 0) {
                    stream.println();
                } else {
                    String nextElement = tokens.nextToken().trim();
                    PCommandsUtils.fillColumn(stream, 20, nextElement, off);
                    while (tokens.hasMoreElements()) {
                	// Later clauses start a fresh line, padded through printSpaces with the same
                	// width of 20.
                	off = PCommandsUtils.printSpaces(stream, 20, 0);
                	nextElement = tokens.nextToken().trim();
                	PCommandsUtils.fillColumn(stream, 20, nextElement, off);
                    }
                }
            }
        }
    }
    /**
     * Checks whether command is listed in specified <code>CommandsInfo</code>.
     */
    final static boolean hasCommand(CommandInfo[] infos, String command) {
	// Null infos or null name arrays match nothing; names are compared exactly and
	// case-sensitively, so a match on any alias of any entry returns true.
	for (int i = 0; (infos != null) && (i < infos.length); i++) {
	    String[] cinames = infos[i].getNames();
	    
	    if (cinames != null) {
	        for (int ii = 0; ii < cinames.length; ii++) {
    	            if (cinames[ii].equals(command)) {
    	                return true;
    	            }
    		}
	    }
	}
	
	return false;
    }
}

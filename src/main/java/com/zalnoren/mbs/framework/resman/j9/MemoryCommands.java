/*
 * Declares three operations that print memory-space segments or objects to a caller-supplied
 * PrintStream, two of them for one space chosen by its long id.
 */
package com.zalnoren.mbs.framework.resman.j9;

import java.io.PrintStream;

/**
 * All the methods of this interface will be called by reflection,
 * using the resource manager pluggable commands mechanism.
 * (those methods are not a part of the Resource Manager interface)
 *
 */
public interface MemoryCommands {
  public void printAllMemorySpaceSegments(PrintStream writer);
  public void printObjectsOfMemorySpace(long memSpaceId, PrintStream writer, boolean printObject);
  public void printMemorySpaceSegmentsOf(long memSpaceId, PrintStream writer);
}

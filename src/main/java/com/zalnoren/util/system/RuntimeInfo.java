/*
 * A snapshot of run-time data filled by SystemService.getRuntimeInfo: platform storage, classpath,
 * memory and the thread tree. Fields of a category that was not asked for keep their defaults.
 */
package com.zalnoren.util.system;

public class RuntimeInfo {

  /** Platform storage in bytes, 0 when no platform informer is set. */
  public long freeSpace;
  public long usedSpace;
  public long allSpace;

  /** The JVM's classpath entries. */
  public String[] classpath;

  /** Heap figures in bytes: used, total and free. */
  public long memoryUsage;
  public long totalMemory;
  public long freeMemory;

  /** The root thread group with its threads and subgroups. */
  public ThreadGroupInfo threadsInfo;
}

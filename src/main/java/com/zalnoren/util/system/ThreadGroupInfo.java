/*
 * One thread group of a RuntimeInfo thread tree: its name, its threads as "name, priority" strings
 * and its subgroups; both arrays are null when empty.
 */
package com.zalnoren.util.system;

public class ThreadGroupInfo {

  public String name;
  public String[] activeThreads;
  public ThreadGroupInfo[] subGroupsInfo;
}

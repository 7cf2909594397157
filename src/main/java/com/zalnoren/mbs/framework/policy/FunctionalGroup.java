/*
 * A functional group handed out by the PolicyManager; its callers use it only as a handle.
 */
package com.zalnoren.mbs.framework.policy;

public interface FunctionalGroup {
}

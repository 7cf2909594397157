/*
 * Declares a service for registering and querying restarts: requestRestart records a restart for
 * later, restart acts at once, and the getters report the pending state, type, reason and
 * parameter dictionary of the registered request. Restart types are bit flags that can be ORed
 * together, while the two negative constants mark the cases with no restart.
 */
package com.zalnoren.mbs.framework.restartmanager;

import java.util.Dictionary;

/**
 * The Restart Manager Service provides an interface for updating a framework,
 * updating a system which runs the framework and restart operations as well.<br>
 * If an update request arrives a user is given an opportunity to do some
 * maintenance relative to the restart operations and requirements.<br>
 * The service supports three restart types: Framework, OS and framework storage delete
 * change. Once a restart type is set it leads to triggering of bundle update or install
 * files from the bundle storage according to the type of restart.
 *
 */
public interface RestartManager {
	/* Bitmasks for defining types of restart */
    public final static int NO_RESTART_IN_PLACE = -2;
    /**
     * Both negative markers lie outside the 1 to 7 range that the positive flags can form, so they
     * never collide with a real restart type.
     */
    public final static int NO_PENDING_RESTART = -1;
    /**
     * Each flag is a distinct power of two, so FRAMEWORK_RESTART_FLAG | OS_RESTART_FLAG = 5 and a
     * type is tested with type & OS_RESTART_FLAG != 0.
     */
    public final static int FRAMEWORK_RESTART_FLAG = 1;
    public final static int FRAMEWORK_STORAGE_DELETE_FLAG = 2;
    public final static int OS_RESTART_FLAG = 4;
    /**
     * ALL_FLAG is 1 | 2 | 4 = 7, with every restart bit set.
     */
    public final static int ALL_FLAG = FRAMEWORK_RESTART_FLAG | 
                                        FRAMEWORK_STORAGE_DELETE_FLAG | 
                                        OS_RESTART_FLAG;

    /**
	 * Registers a restart request. Once a restart is registered and it is without
	 * the flag for stop restart in place on the next startup of the framework a user 
	 * is given an opportunity to do some maintenance happening between the stopping and
	 * the starting.
	 * @param restartType the type of the restart
	 * @param reason the reason for restart which will be understood by listeners 
	 * @param params  Dictionary containing parameters
	 */	
    public void requestRestart(int restartType, String reason, final Dictionary params)
		throws IllegalArgumentException;
    
    /**
	 * Registers a restart immediately
	 * @param restartType the type of the restart
	 * @param reason the reason for restart which will be understood by listeners
	 * @param params  Dictionary containing parameters	 
	 */	
    public void restart(int restartType, String reason, final Dictionary params);
	
    /**
	 * Gets the pending restart.
	 * @return a flag for pending restart or no restart request.
	 */	
    public int getRestartPending();
    
    /**
	 * Gets the type of a registered restart.
	 * @return a flag for the the type of the registered restart.
	 */	
    public int getRestartType();

    /**
	 * Gets the reason of a registered restart.
	 * @return the reason of a registered restart.
	 */	
    public String getRestartReason() ;

    /**
	 * Gets parameters of a registered restart request.
	 * @return a Dictionary containing parameters's registered restart type.	 
	 */	
    public Dictionary getRestartParams();
}

package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.Remote;

import org.osgi.framework.Bundle;

/**
 * The Resource Manager provides an interface that allows specifying of
 * resource requirements with constraints and preferences for the MBS
 * system, operator, end user and the bundles in particular. The Resource Manager
 * also provides statistics for resource allocations.
 *
 */
public interface ResourceManager extends Remote {
    /**
     * The return object consists of key-value pairs. The keys are strings
     * while the values vary depending on the resource. Each resource consumer
     * has an associated dictionary with key-value pairs describing the
     * resource requirements.
     * @param consumer the name of the object specifying resource requirements
     * @return Dictionary of all (key,values) tuples specifying resource
     *  requirements
     */
    public ExternalizableDictionary getResourceRequirements(String consumer)
                                                    throws IllegalArgumentException;

    /**
     * The return object consists of key-value pairs. The keys are strings
     * while the values vary depending on the resource. Each resource consumer
     * has an associated dictionary with key-value pairs describing the resource
     * allocation. The allocations are per resource consumer such as thread,
     * network, storage.
     * The following is an example:
     * <br/>
     * <table border=1>
     *  <tr><td>Resource</td><td>Allocation</td><td>Maximum</td><td>Current</td></tr>
     *  <tr><td>Threads</td><td>100</td><td>125</td><td>27</td></tr>
     *  <tr><td>Sockets</td><td>20</td><td>35</td><td>17</td></tr>
     *  <tr><td>Memory</td><td>1048576B</td><td>2048576B</td><td>1548576B</td></tr>
     * </table>
     * @param consumer resource consumer
     * @return Dictionary of resource allocation for each resource.
     */
    public ExternalizableDictionary getResourceAllocations(String consumer)
                                                    throws IllegalArgumentException;

    /**
     * This method returns resource requirements and allocations
     * for the system.
     *
     * @return dictionary with all the system resources
     */
    public ExternalizableDictionary getSystemDefaults();

    /**
     * Set context name to the given object. Then every class,
     * loaded by the class loader of accessObject is assigned with the
     * specified context.
     *
     * @param accessObject An instance of a class whose class loader is the
     * classloader that loads the related bundle.
     *
     * @return the name of the previous context
     */
    public String switchToObjectContext(Object accessObject);

    /**
     * Switches the registered consumption of resources by one context to
     * subsequent consumption of resources by another context. Resource consumption
     * verification is considered by the context.
     */
    public String switchToContext(String contextName);

    /**
     * Switches the registered consumption of resources by one context to
     * subsequent consumption of resources by the context specified by the given
     * bundle. The same behavior as switchToContext().
     *
     * Specifying null as argument switches to default context ("system").
     */
    public String switchToBundleContext(Bundle b);

    /**
     * Get the name of the current (last) context.
     */
    public String getCurrentContextName();
}

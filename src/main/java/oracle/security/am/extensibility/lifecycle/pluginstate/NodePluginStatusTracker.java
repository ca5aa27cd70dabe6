package oracle.security.am.extensibility.lifecycle.pluginstate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;

/**
 * Singleton which holds the status of all the plugins in each of the
 * ManagedServer Nodes <br>
 * Exposes methods to get the information based on the Node and PluginName
 *
 *
 */
public class NodePluginStatusTracker {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = NodePluginStatusTracker.class.getName();

    /**
     * Built during class initialization, so AdminUtil.getManagedServerNodes runs the first time
     * this class is used.
     */
    private static NodePluginStatusTracker instance = new NodePluginStatusTracker();

    /**
     * Internal Naming Structure<br> NodeName<br> ---->PluginName<br>
     * ------------>Status<br> Example: host1<br> -----> Plugin1 ---> ENABLED <br>
     * -----> Plugin2 --->DISABLED
     */
    private HashMap<String, HashMap<String, String>> statusMap;

    private final ReentrantReadWriteLock rwl;
    private final Lock r;
    private final Lock w;

    private NodePluginStatusTracker() {

        statusMap = new HashMap();
        rwl = new ReentrantReadWriteLock();
        r = rwl.readLock();
        w = rwl.writeLock();
        initNodePluginStatus();
    }

    public static NodePluginStatusTracker getSingletonInstance() {
        return instance;
    }

    /**
     * Only nodes registered by initNodePluginStatus have a map. An unknown nodeName gives a null
     * nodemap and put throws NullPointerException. An existing status is overwritten.
     */
    public void addPlugin(String nodeName, String pluginName, String status) {

        // Acquire the Write Lock
        w.lock();

        // Take the Lock by the Write Lock
        try {

            // Get the Node Map Object
            Map<String, String> nodemap = statusMap.get(nodeName);

            // Update the State of the Plugin
            nodemap.put(pluginName, status);
        } finally {
            w.unlock();
        }

    }

    /**
     * Applies the status to every known node. Each node takes and releases the write lock on its
     * own, so a reader may see some nodes updated and others not yet.
     */
    public void addPlugin(String pluginName, String status) {
        final String METHOD_NAME = "addPlugin";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Iterate Over all the Nodes
        Set<String> nodes = statusMap.keySet();
        Iterator<String> iter = nodes.iterator();
        while (iter.hasNext()) {

            addPlugin(iter.next(), pluginName, status);
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Sets the status of the plugin on the given node.
     * 
     * @param nodeName
     *            Name of the node
     * @param pluginName
     *            Name of the plugin
     * @param status
     *            status to which the same is to be changed
     */
    public void changePluginStatus(String nodeName, String pluginName, String status) {

        // Get the context
        final String METHOD_NAME = "changePluginStatus";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Add the plugin tothe MAP
        addPlugin(nodeName, pluginName, status);

        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Same node precondition as addPlugin. Returns the previous status, or null if the plugin was
     * not on that node.
     */
    public String removePlugin(String nodeName, String pluginName) {

        String ret;

        // Acquire the Write Lock
        w.lock();

        // Take the Lock by the Write Lock
        try {

            // Get the Node Map Object
            Map<String, String> nodemap = statusMap.get(nodeName);

            // Remove the Plugin from the node
            ret = nodemap.remove(pluginName);
        } finally {
            w.unlock();
        }
        return ret;
    }

    /**
     * Removes the plugin from every known node, one lock per node.
     */
    public void removePlugin(String pluginName) {
        final String METHOD_NAME = "removePlugin";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Iterate Over all the Nodes
        Set<String> nodes = statusMap.keySet();
        Iterator<String> iter = nodes.iterator();
        while (iter.hasNext()) {

            removePlugin(iter.next(), pluginName);
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * The result has one entry per known node, null where the plugin is absent on that node. It is
     * a new map, so caller changes do not reach the tracker.
     */
    public Map<String, String> getPluginStatus(String plugin) {
        final String METHOD_NAME = "getPluginStatus";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        Map<String, String> map = new HashMap();
        r.lock();

        try {

            // Iterate Over all the Nodes
            Set<String> nodes = statusMap.keySet();
            Iterator<String> iter = nodes.iterator();
            String nodeName;
            Map<String, String> nodeMap;
            while (iter.hasNext()) {
                nodeName = iter.next();
                nodeMap = statusMap.get(nodeName);
                map.put(nodeName, nodeMap.get(plugin));
            }
        } finally {
            r.unlock();
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return map;
    }

    /**
     * Each node gets a fresh empty map. Calling this again replaces existing maps and drops the
     * statuses recorded for them.
     */
    public void initNodePluginStatus() {

        final String METHOD_NAME = "initNodePluginStatus";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Get all the Instances from the Admin Helper
        Set<String> instances = AdminUtil.getManagedServerNodes().keySet();
        Iterator<String> iter = instances.iterator();
        String nodeName = null;

        // Iterate through all these
        while (iter.hasNext()) {

            // Get the node name
            nodeName = iter.next();

            w.lock();
            try {
                // Make an entry into the Map
                statusMap.put(nodeName, new HashMap());
            } finally {
                w.unlock();
            }
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }
}

package oracle.security.am.extensibility.lifecycle.pluginstate;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;

/**
 * Singleton which holds the status of the plugins local to this node<br>
 * This Status is not shared across all ManagedServer nodes
 *
 *
 */
public class NodePluginStatus {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = NodePluginStatus.class.getName();

    /**
     * Created eagerly when the class loads, so getSingletonInstance needs no synchronization.
     */
    private static NodePluginStatus instance = new NodePluginStatus();
    private HashMap<String, PluginState> statusMap;
    /**
     * Lookups share the read lock. Puts and removes take the write lock, so the HashMap is never
     * changed during a read.
     */
    private final ReentrantReadWriteLock rwl;
    private final Lock r;
    private final Lock w;

    private NodePluginStatus() {

        statusMap = new HashMap();
        rwl = new ReentrantReadWriteLock();
        r = rwl.readLock();
        w = rwl.writeLock();
        initNodePluginStatus();
    }

    /**
     * Called from the constructor. It does nothing, so the map starts empty.
     */
    public void initNodePluginStatus() {
    }

    /**
     * Singleton to get the instance of the status tracker
     * 
     * @return Singleton Reference
     */
    public static NodePluginStatus getSingletonInstance() {
        return instance;
    }

    /**
     * Action to add a plugin to the Internal map. The plugin should not exist
     * already.
     * 
     * @param plugin
     *            PluginState Object
     */
    public void addPlugin(PluginState plugin) {

        // Get the context
        final String METHOD_NAME = "addPlugin";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        w.lock();
        try {
            // Keyed by plugin name. An entry with the same name is replaced, not rejected.
            statusMap.put(plugin.getName(), plugin);
        } finally {
            w.unlock();
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * The Plugin state has to exist already for this operation.
     * 
     * @param pluginName
     *            Name of the plugin
     * @param status
     *            status to which the same is to be changed
     */
    public void changePluginStatus(String pluginName, String status) {

        // Get the context
        final String METHOD_NAME = "changePluginStatus";
        // The plugin must already be held: getPlugin returns null otherwise. The status is set on
        // the shared object outside any lock, so readers holding it see the change before the
        // re-put.
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Get the Plugin state
        PluginState state = getPlugin(pluginName);

        // Set the State
        state.setStatus(status);

        // Add the plugin tothe MAP
        addPlugin(state);

        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Remove the Plugin from the node
     * 
     * @param pluginName
     *            name of the plugin
     * @return the removed plugin's PluginState object
     */
    public PluginState removePlugin(String pluginName) {

        // Get the context
        final String METHOD_NAME = "removePlugin";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        PluginState state;

        w.lock();
        try {
            // Returns null when no plugin of that name was held.
            state = statusMap.remove(pluginName);
        } finally {
            w.unlock();
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return state;
    }

    /**
     * Get the PLuginStatus Object for the name specified
     * 
     * @param pluginName
     *            name of the plugin
     * @return Status of the plugin
     */
    public PluginState getPlugin(String pluginName) {

        // Get the context
        final String METHOD_NAME = "getPlugin";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        PluginState state;

        r.lock();
        try {
            state = statusMap.get(pluginName);
        } finally {
            r.unlock();
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return state;
    }

    /**
     * Return the Plugins Status in a String Mode
     * 
     * @param pluginName
     *            name of the plugin
     * @return Status of the plugin
     */
    public String getPluginStatus(String pluginName) {

        // Get the context
        final String METHOD_NAME = "getPluginStatus";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        String state;

        r.lock();
        try {
            // The plugin must be present, or get returns null and getStatus throws
            // NullPointerException. The finally still releases the read lock.
            state = statusMap.get(pluginName).getStatus();
        } finally {
            r.unlock();
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return state;
    }
}

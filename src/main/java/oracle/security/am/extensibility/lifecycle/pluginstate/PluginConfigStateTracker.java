package oracle.security.am.extensibility.lifecycle.pluginstate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

/**
 * This class has a HashMap which caches the Plugin's state InMemory<br> This
 * class is also responsible for appling the changes to it.
 *
 *
 */
public class PluginConfigStateTracker {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = PluginConfigStateTracker.class.getName();
    
    /*
     * Singelton
     */
    private static PluginConfigStateTracker instance = new PluginConfigStateTracker();
    /*
     * HashMap which has the Configuration File Cache
     */
    private HashMap<String, PluginState> stateMap;
    /*
     * Reference Configuration Store for looking all the Configuration
     */
    private static ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();

    /**
     * Private Constructor for Singelton
     */
    private PluginConfigStateTracker() {

        // init all the variables
        stateMap = new HashMap();
    }


    /**
     * Static accessor for the singleton instance
     *
     * @return PluginConfigStateTracker Object
     */
    public static PluginConfigStateTracker getSingletonInstance() {
        // it has a non-param constructor
        return instance;
    }

    /**
     * Initializes the Configuration Extensions structure
     *
     */
    public void initPluginsState() {

        /*
         * Get the configuration
         */
        Map<String, Object> configuration = configStore.getConfiguration("/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins");

        /*
         * temporllay store the states
         */
        List<PluginState> list = getChanges(configuration);


        // apply the changes
        if (list != null) {
            // With an empty cache, every plugin counts as changed (equals against null), so all
            // configured plugins are cached.
            applyChanges(list);
        }
    }

    /**
     * method to get the cached plugin state for the given name
     * @param name
     */
    public synchronized PluginState getPlugin(String name) {
        // Returns null for a name that was never cached.
        return stateMap.get(name);

    }

    /**
     * the method which gets the dates list
     * @param map
     * @return the initiate dates indexed by command id
     */
    Date[] getFlags(Map<String, Object> map) {

        // Indexed by each command's id, so the five ids must lie in 0 to 4.
        Date[] arr = new Date[5];

        // One try covers all five parses. If, say, the ACTIVATE section is absent, UPLOAD and
        // DISTRIBUTE keep their dates and the last three stay null.
        try {
            arr[Commands.UPLOAD.getId()] =
                    CommonUtilities.parseDate((String) ((Map) map.get(Commands.UPLOAD.getName())).get("initiateDate"));
            arr[Commands.DISTRIBUTE.getId()] =
                    CommonUtilities.parseDate((String) ((Map) map.get(Commands.DISTRIBUTE.getName())).get("initiateDate"));
            arr[Commands.ACTIVATE.getId()] =
                    CommonUtilities.parseDate((String) ((Map) map.get(Commands.ACTIVATE.getName())).get("initiateDate"));
            arr[Commands.DEACTIVATE.getId()] =
                    CommonUtilities.parseDate((String) ((Map) map.get(Commands.DEACTIVATE.getName())).get("initiateDate"));
            arr[Commands.REMOVE.getId()] =
                    CommonUtilities.parseDate((String) ((Map) map.get(Commands.REMOVE.getName())).get("initiateDate"));
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception Occured while getting the date in state flags", e);        }

        return arr;
    }

    /**
     * Returns the list of changed Plugin stated
     * @param configuration
     * @return the new or changed plugin states, or null if the configuration is null
     */
    public synchronized List<PluginState> getChanges(Map<String, Object> configuration) {

        // get the method context
        final String METHOD_NAME = "getChanges";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // A null configuration yields null, not an empty list.
        if (configuration != null) {
            Collection<Object> coll = configuration.values();
            Iterator<Object> iter = coll.iterator();
            List<PluginState> list = new ArrayList();
            PluginState plugin;
            Map<String, Object> map, statusData, status, stateFlags;

            while (iter.hasNext()) {

                // Each value must be a map whose statusData holds stateFlags and status maps;
                // otherwise the lookups below throw.
                map = (Map<String, Object>) iter.next();

                statusData = (Map<String, Object>) map.get("statusData");
                stateFlags = (Map<String, Object>) statusData.get("stateFlags");
                status = (Map<String, Object>) statusData.get("status");
                
                plugin = new PluginState((String) map.get("name"), (String) status.get("value"), 
                        (Integer) map.get("version"), (String) map.get("interface"), (String) map.get("implementation"), getFlags(stateFlags), (String) map.get("description"));
                
                

                // A plugin is kept when it is uncached with status UPLOADED, or when it differs
                // from the cached entry. This only collects changes; the cache is updated by
                // applyChanges.
                if (isNewPlugin(plugin) || isChanged(plugin)) {
                    list.add(plugin);
                }
            }
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
            return list;

        } else {
            LOGGER.log(Level.FINE, "the configuration map given is null");
            return null;
        }
    }

    /**
     * checks if the plugin passed as argument differs from the cached one
     * @param plugin
     * @return true if the plugin state has changed
     */
    private boolean isChanged(PluginState plugin) {

        // A plugin with no cached entry is compared against null.
        PluginState old = getPlugin(plugin.getName());

        /*
         * There will be no change in the PluginState Object of the two flags are identical
         */
        if (plugin.equals(old)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * checks if the plugin passed as argument is new plugin or not
     * @param plugin
     * @return boolean value
     */
    private boolean isNewPlugin(PluginState plugin) {

        PluginState old = getPlugin(plugin.getName());

        // The status is compared by its string name.
        if (old == null && plugin.getStatus().equals(States.UPLOADED.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * method to apply changes 
     */
    private synchronized boolean applyChanges(List<PluginState> list) {
        
        final String METHOD_NAME="applyChanges";
        LOGGER.entering(CLASS_NAME,METHOD_NAME);

        if (list != null) {

            PluginState obj;
            
            Iterator<PluginState> iter = list.iterator();
            while (iter.hasNext()) {
                obj = iter.next();
                // Replaces the cached entry by name. Cached plugins missing from the list are
                // kept.
                stateMap.put(obj.getName(),obj);
            }
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
            return true;
        } else {
            LOGGER.log(Level.FINE, "the configuration map given is null");
            return false;
        }
    }

    /**
     * Builds the admin messages for the latest command of the changed plugins
     * and applies the changes to the cache.
     * @param configuration
     * @return the messages by plugin name, or null if no command changed
     */
    public synchronized Map<String, AdminPluginMessage> getAdminMessageCommands(Map<String, Object> configuration) {

        final String METHOD_NAME = "getAdminMessageCommands";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);


        // The configuration must not be null: getChanges returns null for it and the iterator call
        // below would throw.
        Map<String, AdminPluginMessage> map = new HashMap();
        List<PluginState> list = getChanges(configuration);

        Iterator<PluginState> iter = list.iterator();
        PluginState plugin, old;
        Date[] oldArray, newArray;
        int latestCmdID;
        
        while (iter.hasNext()) {
            
            plugin = iter.next();
            newArray = plugin.getFlags();
            old = getPlugin(plugin.getName());

            try {
                // If the latest command cannot be resolved, the whole call returns null and
                // nothing is cached.
                latestCmdID = Commands.getCommand(PluginConfigManager.getLatestCommand(plugin.getName())).getId();
            }
            catch(IllegalArgumentException e){
                LOGGER.log(Level.FINE,"Failed to get the latest command, illegal argument : plugin name :"+plugin.getName(),e);
                return null;
            }
            catch(ParseException e){
                LOGGER.log(Level.FINE,"Failed to get the latest command, date parse exception ",e);
                return null;
            }

            if (old != null) {
                oldArray = getPlugin(plugin.getName()).getFlags();

                // A message is produced only when the latest command's initiate date differs from
                // the cached one.
                if (!(newArray[latestCmdID].equals(oldArray[latestCmdID]))) {
                    map.put(plugin.getName(), new AdminPluginMessage(plugin.getName(),
                            plugin.getVersion(),
                            plugin.getInterfaceName(),
                            plugin.getImplementation(),
                            plugin.getDescription(),
                            Commands.getCommand(latestCmdID).getName()));
                }
            } else {
                // A plugin not yet cached yields a message only when its latest command is UPLOAD.
                if (Commands.getCommand(latestCmdID).equals(Commands.UPLOAD)) {
                    map.put(plugin.getName(), new AdminPluginMessage(plugin.getName(),
                            plugin.getVersion(),
                            plugin.getInterfaceName(),
                            plugin.getImplementation(),
                            plugin.getDescription(),
                            Commands.UPLOAD.getName()));

                }
            }
        }

        // Null, not an empty map, signals that no command changed.
        if (map.isEmpty()) {
            LOGGER.log(Level.FINE, "No command changes detected: so returning null");
            return null;
        } else {
            // Every plugin yielding a message is in the map before the list is cached. With no
            // message, nothing is cached, so the same changes are found again next time.
            applyChanges(list);
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
            return map;
        }
    }

    public synchronized void printMap() {

        Collection<PluginState> coll = stateMap.values();
        Iterator<PluginState> iter = coll.iterator();
        PluginState state;
        // Everything is logged at FINE, so nothing appears unless FINE is enabled for the EPL
        // logger.
        LOGGER.log(Level.FINE, "\n\n *********************************************************************************************");
        while (iter.hasNext()) {
            state = iter.next();
            LOGGER.log(Level.FINE, "name:  " + state.getName() + "  status:  " + state.getStatus());
        }
        LOGGER.log(Level.FINE, "*********************************************************************************************\n\n");
    }
}

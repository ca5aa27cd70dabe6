package oracle.security.am.extensibility.lifecycle.pluginstate;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationChangeEvent;
import oracle.security.am.admin.config.ConfigurationChangeListener;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;

/**
 * Class to listen to the Config Notifications
 *
 *
 */
public class LifecycleConfigChangeListener implements
        ConfigurationChangeListener {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = LifecycleConfigChangeListener.class.getName();

    /**
     * Once a config change notification has been received, this method is
     * called of the listener
     */
    public void configurationChanged(ConfigurationChangeEvent event) {

        // get the methd logging context
        final String METHOD_NAME = "configurationChanged";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        // Starts false so that any failure asking the dependency manager leaves the change
        // ignored.
        Boolean actOnConfigChange = false;
        try {
            actOnConfigChange = LifecycleDependencyFactory.getDependencyManager().
                    actOnConfigChange();
        } catch (Exception e) {
            // The warning carries only the message; the stack trace is logged at FINE.
            LOGGER.log(Level.WARNING, e.getLocalizedMessage());
            LOGGER.log(Level.FINE, "Exception getting the decision to act on config change" + e.getLocalizedMessage(), e);
        }
        // Plugins are reloaded and change actions run only when the dependency manager says this
        // node should act.
        if (actOnConfigChange) {

            /*
             * Reload plugins with the latest changes
             */
            PluginConfigManager.loadPlugins();

            /*
             * Act on the changed Extensibility/Plugins section, if any
             */
            Map<String, Object> map = getPluginMap(event.getConfiguration());
            // Null means the event's configuration held no Plugins section.
            if (map != null) {
                AdminUtil.doConfigChangeAction(map);
            } else {
                LOGGER.log(Level.FINE, "No config change detected in Extensibility/Plugins");
            }
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Walks the configuration map down the plugins path
     * 
     * @param map
     *            the changed configuration
     * @return the Plugins map, or null if it is not part of the change
     */
    Map getPluginMap(Map map) {

        final String METHOD_NAME = "getPluginMap";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

        Map temp = map;
        // Segments are looked up in order. A segment that is absent is skipped, and the next one
        // is looked up in the same map. So a map holding "Plugins" at its top level still matches.
        // Any value met on the way must be a Map or the cast throws.
        StringTokenizer tok = new StringTokenizer("/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins", "/");
        String currTok = null;
        while (tok.hasMoreTokens()) {
            currTok = tok.nextToken();
            if (temp.containsKey(currTok)) {
                // Returns on the last segment rather than descending into it.
                if (currTok.equals("Plugins")) {
                    LOGGER.exiting(CLASS_NAME, METHOD_NAME);
                    return (Map) temp.get(currTok);
                } else {
                    temp = (Map) temp.get(currTok);
                }
            }
        }
        LOGGER.log(Level.FINE, "returning the map value null");
        return null;
    }

    /**
     * main method for testing
     */
    public static void main(String args[]) {

        // StringTokenizer skips the leading "/", so this prints DeployedComponent through Plugins,
        // six lines.
        StringTokenizer tok = new StringTokenizer("/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins", "/");
        while (tok.hasMoreTokens()) {
            System.out.println(tok.nextToken());
        }
    }
}

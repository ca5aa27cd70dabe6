/*
 * Hooks plugin lifecycle handling into server startup. The first startup call does four things in
 * order. It sets up jar distribution and messaging, loads the current plugin states into the
 * shared PluginConfigStateTracker, and then registers a configuration change listener so that
 * later changes are observed. A static flag makes any later call only log and return.
 */
package oracle.security.am.extensibility.lifecycle;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.controller.adapter.ConfigServiceAdapter;
import oracle.security.am.extensibility.lifecycle.pluginstate.LifecycleConfigChangeListener;
import oracle.security.am.extensibility.lifecycle.pluginstate.PluginConfigStateTracker;
import oracle.security.am.extensibility.lifecycle.utils.LifecycleUtil;
import oracle.security.am.lifecycle.BootstrapOperation;
import oracle.security.am.lifecycle.BootstrapType;
import oracle.security.am.lifecycle.ComponentLifecycle;

/**
 * Class to initialise to listen changes to plugin states and initialise state tracker
 */
public class ExtensibilityLifecycleImpl implements ComponentLifecycle {

    private static final String CLASS_NAME = ExtensibilityLifecycleImpl.class.getName();

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    
    /**
     * Static, so the flag is shared by every instance of this class. It is set only after every
     * setup step has returned, so if a step throws, the next call runs the whole sequence again
     * from the start.
     */
    private static boolean initialised = false;

    @BootstrapOperation(type=BootstrapType.SERVER_SHUTDOWN)
    public void finalizeComponent() {

    }

    @BootstrapOperation(type=BootstrapType.SERVER_STARTUP)
    public void initialize ()  {
        final String METHOD_NAME = "initialize";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        
        if (initialised) {
            LOGGER.log(Level.FINE, "Already initialized the listeners");
        } else {
            // Distribution and messaging are set up, and the tracker is filled, before the
            // listener is registered, so change events reach a tracker that already holds the
            // plugin states.
            LifecycleUtil.initDistribution();
            LifecycleUtil.initMessaging();
            PluginConfigStateTracker tracker = PluginConfigStateTracker.getSingletonInstance();
            tracker.initPluginsState();
            ConfigServiceAdapter.addChangeListener(new LifecycleConfigChangeListener());
            
            LOGGER.log(Level.FINE, "Initialized listeners");
            initialised = true;
        }
         LOGGER.exiting(CLASS_NAME, "initialize");
    }

}

/*
 * Wires up a server's plugin lifecycle services and checks plugin jars against their recorded
 * checksums. The dependency manager's isAdminServer decides the role: initDistribution registers a
 * jar distribution listener only on non-admin nodes, and initMessaging subscribes the admin server
 * to admin messages and each node to a destination named after itself, the counterpart of the
 * admin destination that NodeUtil sends to. validatePluginCheckSum hashes the jar through
 * CommonUtilities and compares the result with the checksum that getPluginCheckSum reads from the
 * local Plugins configuration.
 */
package oracle.security.am.extensibility.lifecycle.utils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributionListenerImpl;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributorImpl;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;
import oracle.security.am.extensibility.lifecycle.messaging.NodeMessageListener;
import oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle;

public class LifecycleUtil {
    

    private final static Logger LOGGER =
            OAMLogger.getLogger(Component.EPL); // NOI18N

    private final static String CLASS_NAME =
            LifecycleUtil.class.getName(); // NOI18N


    public static void initDistribution() {
        final String METHOD_NAME = "initDistribution";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        JarDistributorImpl dist = JarDistributorImpl.getSingletonInstance();
        // Defaults to false, so if the role lookup throws, the server is treated as a non-admin
        // node once the failure is logged.
        boolean isAdmin = false;
        try {
            isAdmin = LifecycleDependencyFactory.getDependencyManager().isAdminServer();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, LoggingResourceBundle.get("OAMSSA-84008")+e.getLocalizedMessage());
            LOGGER.log(Level.FINE, "JarDistribution initialization failed: " +e.getLocalizedMessage(), e);
        }
        // Only nodes receive distributed jars; the admin server adds no listener.
        if (! isAdmin) {
            JarDistributionListenerImpl listener = new JarDistributionListenerImpl();
            dist.addDistributionListener(listener);
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    public static void initMessaging() {
        final String METHOD_NAME = "initMessaging";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        ExtensibilityMessengerImpl messenger = ExtensibilityMessengerImpl.getSingletonInstance();
        boolean isAdmin = false;
        try {
             isAdmin = LifecycleDependencyFactory.getDependencyManager().isAdminServer();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, LoggingResourceBundle.get("OAMSSA-84009")+e.getLocalizedMessage());
            LOGGER.log(Level.FINE, "Messaging initialization failed: " +e.getLocalizedMessage(), e);
        }
        if (isAdmin) {
            // The messenger singleton itself handles the messages addressed to the admin server.
            LifecycleDependencyFactory.getDependencyManager().addAdminMessageListener(messenger);
        } else {
            // If the node name lookup fails, nodeName stays null and the destination name ends in
            // "null".
            String nodeName = null;
            try {
                nodeName =LifecycleDependencyFactory.getDependencyManager().getNodeName();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, LoggingResourceBundle.get("OAMSSA-84009")+e.getLocalizedMessage());
                LOGGER.log(Level.FINE, "Messaging initialization failed: " +e.getLocalizedMessage(), e);
            }
            // The destination is the shared prefix plus this node's name, so each node receives
            // only the messages addressed to it.
            messenger.addMessageListener("oracle.security.am.extensibility.lifecycle.messenger." + nodeName,
                new NodeMessageListener("oracle.security.am.extensibility.lifecycle.messenger." + nodeName));
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }
    
	
	/***
	 * Gets the plugin checksum value from the local config.
	 *  
	 * @param pluginName
	 * @return
	 */
	public static String getPluginCheckSum(String pluginName)
			throws Exception {

		// READ FROM LOCAL CONFIG
		ConfigurationStore configStore = ConfigurationStoreFactory
				.getSingletonInstance();
		Map<String, Object> configuration = configStore
				.getConfiguration("/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins");

		// The Plugins node maps each plugin name to its own settings map; a plugin absent from it
		// causes an Exception, while a listed plugin with no "checksum" entry yields null.
		Map<String, Object> pluginMap = (Map) configuration.get(pluginName);
		if (pluginMap != null) {
			return (String) pluginMap.get("checksum");
		} else {
			final Exception e = new Exception(
					"Error in getting the plugin configuration.");
			throw e;
		}
	}
    
    /***
	 * Validates the current jar file checksum against
	 * the checksum stored in the plugin configuration.
	 */
	public static boolean validatePluginCheckSum(String pluginName,
			String FQJarFileName) throws Exception {

		// The file is hashed first, so an unreadable jar fails before the configuration is read.
		String currentFileChecksum = CommonUtilities.getFileChecksum(FQJarFileName);

		// Get the checksum from the plugin configuration
		String configChecksum = getPluginCheckSum(pluginName);

		// A null stored checksum compares unequal, so validation returns false rather than
		// throwing.
		if (currentFileChecksum.equals(configChecksum)) {
			return true;
		} else {
			return false;
		}
	}
    
}

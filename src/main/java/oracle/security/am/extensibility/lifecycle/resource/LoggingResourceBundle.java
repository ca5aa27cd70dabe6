/*
 * Supplies the English log text for each LoggingMessageKeys code as a list-based resource bundle.
 * It also gives static helpers that load the bundle once and look a key up in it. getBundle caches
 * the loaded bundle, and get and res both read a string through that cache. getContents hands the
 * key-to-text table to the ResourceBundle machinery.
 */
package oracle.security.am.extensibility.lifecycle.resource;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import oracle.core.ojdl.logging.MessageIdKeyResourceBundle;

public class LoggingResourceBundle extends ListResourceBundle implements MessageIdKeyResourceBundle {
    /**
     * Null until the first getBundle call. Later calls reuse this bundle, so a change of default
     * locale after the first lookup does not change which bundle is used.
     */
    static private ResourceBundle instance = null;

    /**
     * Returns resource bundle instance for plugin lifecycle.
     */
    static public final ResourceBundle
    getBundle() {
        if (instance == null) {
            // Loading by this class's own fully qualified name makes ResourceBundle look for a
            // variant for the default locale and fall back to this class's contents.
            instance = ResourceBundle.getBundle("oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle");
        }
        return instance;
    }

    /**
     * Returns the log message for the given key.
     * @param     key        resource bundle key 
     * @return    message string for the key 
     */
    static public String 
    get(String key) {   
        // ResourceBundle.getString throws MissingResourceException when the key has no row in
        // contents.
        return getBundle().getString(key);
    }

    /** Utility function for fetching resource bundle string */ 
    static public String res(String key) {
        // Gives the same result as get, because both names lead to the same cached lookup.
        return get(key);
    }

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a key with its text. Texts ending in a colon expect the caller to append
     * detail: doConfigChangeAction appends the plugin name to the JAR_DISTRIBUTION_FAILED text and
     * the command to the MESSAGING_FAILED text.
     */
    static final Object contents[][] = { 
        {LoggingMessageKeys.CHECKSUM_FIND_FAILED, "Error finding the checksum of the file."},
        {LoggingMessageKeys.CONFIG_READ_FAILED, "Cannot read configuration from store."},
        {LoggingMessageKeys.ACTIVATION_FAILED, "Activation failed due to felix bundle exception while installing and starting the bundle."},
        {LoggingMessageKeys.CHECKSUM_VALIDATION_AND_ACTIVATION_FAILED, "Activation failed due to failure in check sum validation for plugin:" },
        {LoggingMessageKeys.FILE_DELETION_AND_REMOVAL_FAILED, "Removal failed due to failure in jarfile deletion:"},
        {LoggingMessageKeys.JAR_DISTRIBUTION_FAILED, "Jar Distribution failed due to DistributionRuntimeException, trying to reset flags/status for retry :"},
        {LoggingMessageKeys.MESSAGING_FAILED, "Messaging failed due to MessengerRuntimeException, trying to reset flags/status for retry cmd:"},
        {LoggingMessageKeys.JAR_DISTRIBUTION_INITIALIZATION_FAILED, "JarDistribution initialization failed"},
        {LoggingMessageKeys.MESSAGING_INITIALIZATION_FAILED, "Messaging initialization failed"},
        {LoggingMessageKeys.DEACTIVATION_FAILED, "Deactivation failed as plugin is in use, trying to reset flags/status for retry."},
        {LoggingMessageKeys.DISTRIBUTED_JAR_FILE_UNAVAILABLE, "Distribution failed due to IOException, trying to reset flags/status for retry."},
        {LoggingMessageKeys.DISTRIBUTED_JAR_FILE_UNAVAILABLE1, "Distribution failed due to IOException, trying to reset flags/status for retry."},
        {LoggingMessageKeys.INCONSISTENT_PLUGIN_STATE, "Action failed due to inconsistent status of plugin in different managed servers."},        
		{LoggingMessageKeys.JAR_REMOVE_FAILED, "Deletion of the existing jar file failed."},
		{LoggingMessageKeys.DATE_PARSE_FAILED, "Parsing of date from config store failed."}
	};
	}

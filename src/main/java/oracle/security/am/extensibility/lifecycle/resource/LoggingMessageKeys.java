/*
 * Defines the string keys that LoggingResourceBundle maps to log message text. Callers such as
 * AdminUtil pass one of them to LoggingResourceBundle.get to get the warning they log. Each value
 * is an OAMSSA code, numbered 84001 to 84015 in declaration order.
 */
package oracle.security.am.extensibility.lifecycle.resource;

/**
 * Message keys for Admin Logging framework.
 * All these keys should have their corresponding
 * message string in the LoggingResourceBundle.
 *
 */
public class LoggingMessageKeys {
    /**
     * A key added here needs a matching row in LoggingResourceBundle.contents, or looking it up
     * through the bundle throws MissingResourceException.
     */
    public static final String CHECKSUM_FIND_FAILED                                 = "OAMSSA-84001";
    public static final String CONFIG_READ_FAILED                                   = "OAMSSA-84002";
    public static final String ACTIVATION_FAILED                                    = "OAMSSA-84003";
    public static final String CHECKSUM_VALIDATION_AND_ACTIVATION_FAILED            = "OAMSSA-84004";
    public static final String FILE_DELETION_AND_REMOVAL_FAILED                     = "OAMSSA-84005";
    public static final String JAR_DISTRIBUTION_FAILED                              = "OAMSSA-84006";
    public static final String MESSAGING_FAILED                                     = "OAMSSA-84007";
    public static final String JAR_DISTRIBUTION_INITIALIZATION_FAILED               = "OAMSSA-84008";
    public static final String MESSAGING_INITIALIZATION_FAILED                      = "OAMSSA-84009";
    public static final String DEACTIVATION_FAILED                                  = "OAMSSA-84010";
    public static final String DISTRIBUTED_JAR_FILE_UNAVAILABLE                     = "OAMSSA-84011";
    /**
     * Has its own code but maps to the same message text as DISTRIBUTED_JAR_FILE_UNAVAILABLE in
     * LoggingResourceBundle.
     */
    public static final String DISTRIBUTED_JAR_FILE_UNAVAILABLE1                    = "OAMSSA-84012";
    public static final String INCONSISTENT_PLUGIN_STATE                            = "OAMSSA-84013";
    public static final String JAR_REMOVE_FAILED = "OAMSSA-84014";
    public static final String DATE_PARSE_FAILED = "OAMSSA-84015";

}

/*
 * Holds the plugin error codes as string constants, numbered OAM-21901 to OAM-21927 in declaration
 * order. Each value already ends with a colon, so joining INVALID_STATUS, a space and a text
 * yields "OAM-21901: text".
 */
package oracle.security.am.extensibility.lifecycle.resource;

/**
 * Error codes shared between the framework and the UI
 */

public class UIExceptionCodes {
    //exception with plugin object

    public static final String INVALID_STATUS = "OAM-21901:";

    public static final String NO_DATE = "OAM-21902:";

    public static final String JAR_SERVICE_MISMATCH = "OAM-21903:";

    public static final String INVALID_PLUGIN_NAME = "OAM-21904:";

    public static final String NOT_JAR_FILE = "OAM-21905:";

    public static final String NO_INITIATOR = "OAM-21906:";

    public static final String CANT_READ_FILE = "OAM-21907:";

    public static final String VALIDATION_FAILED = "OAM-21908:";

    public static final String NO_SUCH_PLUGIN = "OAM-21909:";

    public static final String BOOLEAN_EXPECTED = "OAM-21910:";

    public static final String INTEGER_EXPECTED = "OAM-21911:";

    public static final String DECIMAL_EXPECTED = "OAM-21912:";

    public static final String NO_SUCH_PARAM = "OAM-21913:";

    public static final String INVALID_FLAG = "OAM-21914:";

    public static final String INVALID_XML = "OAM-21915:";

    public static final String JAR_XML_MISMATCH = "OAM-21916:";

    public static final String NULL_PLUGIN_CONTEXT = "OAM-21917:";

    public static final String NULL_UPLOAD_PATH = "OAM-21918:";

    public static final String NULL_PARAM_MAP = "OAM-21919:";

    public static final String INVALID_PLUGIN_VERSION = "OAM-21920:";

    /**
     * Codes run one apart in declaration order, so this one is 21921, with 21920 before it and
     * 21922 after it.
     */
    public static final String INVALID_VALUE = "OAM-21921:";
    
    public static final String OP_NOT_SUPPORTED = "OAM-21922:";

    public static final String INVALID_STATUS_CONF = "OAM-21923:";

    public static final String DBFACTORY_ERROR = "OAM-21924:";

    public static final String PARSE_CONF_EXCEPTION = "OAM-21925:";

    public static final String EXCEPTION_ENCRYPTING_SENSITIVE_DATA = "OAM-21926:";

    /**
     * This is the highest code in the list. The values must stay distinct so that each code names
     * one condition.
     */
    public static final String EXCEPTION_DECRYPTING_SENSITIVE_DATA = "OAM-21927:";  
}

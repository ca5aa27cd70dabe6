/*
 * Central constants for the plugin lifecycle. They cover configuration paths and entry names, the
 * map keys used by Plugin, PluginParam and StateFlag, messaging namespaces and map names. Some
 * values are read once when the class loads. The static block takes the lock and timeout polling
 * values from the Extensibility node and the server protocol from the server profile node of the
 * configuration store, and the domain home from a system property. Reading one of those fields,
 * such as LOCK_POLL_NUMBER, runs the static block and so needs the configuration store. Reading a
 * compile-time constant such as NAME does not.
 */
package oracle.security.am.extensibility.lifecycle;

import java.io.File;
import java.util.Map;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;

public class PluginConstants {
    //Configuration XPath related constants
    public static final String plugins_basexpath = "/DeployedComponent/Server/NGAMServer/Profile/Extensibility/Plugins";
    /**
     * plugins_basexpath sits one level below this path, under "Plugins".
     */
    public static final String Extensibility_basexpath = "/DeployedComponent/Server/NGAMServer/Profile/Extensibility";
    public static final String INSTANCE_X_PATH ="DeployedComponent/Server/NGAMServer/Instance";
    public static final String OAMSERVER_basexpath = "/DeployedComponent/Server/NGAMServer/Profile/OAMServerProfile/OAMSERVER";
    public static final String REPOSITORY_PATH = "PluginRepositoryPath";
    public static final String REMOVED_PATH = "PluginRemovedPath";
    public static final String DISTRIBUTED_PATH_OFFSET = "PluginDistributedPathOffset";
    public static final String DISTRIBUTED_PATH = "PluginDistributedPath";
    /**
     * Assigned in the static block from the "serverprotocol" entry of the OAMSERVER profile node.
     */
    public static final String PROTOCOL;
    public static final String PROTOCOL_STRING = "serverprotocol";
    public static final String plugins = "Plugins";

    /**
     * Read from the Extensibility node in the static block. If an entry is missing, unboxing the
     * null throws, class initialisation fails, and every later use of this class fails too.
     */
    public static final int LOCK_POLL_NUMBER;
    public static final int LOCK_WAIT_TIME;
    private static final String lock_poll_number = "lock_poll_number";
    private static final String lock_wait_time = "lock_wait_time";

    public static final int TIMEOUT_POLL_NUMBER;
    public static final int TIMEOUT_INTERVAL;
    private static final String timeout_poll_number = "timeout_poll_number";
    private static final String timeout_interval = "timeout_interval";

    public static final String DEPENDENCY_MANAGER_STRING = "LifecycleDependencyManager";

    public static final String FILE_SEPARATOR = File.separator;
    public static final String JAR_FILE_NAME = "jarFileName";
    public static final String SOURCE = "source";
    /**
     * Pattern for java.text.SimpleDateFormat: time first, then date, separated by a space. The
     * removed-jar pattern has no spaces or colons.
     */
    public static final String DATE_FORMAT = "HH:mm:ss yyyy-MM-dd";
    public static final String REMOVED_PLUGINJAR_DATE_FORMAT = "yyMMdd_HHmm";
    public static final String loopBackAddress = "127.0.0.1";
    public static final String INITIATE_DATE = "initiateDate";

    //Server and Server status request related constants
    public static final String ADMIN_SERVER = "AdminServer";
    public static final String HEART_BEAT_SUFFIX = "/oam/server/HeartBeat?lbr-oam=";

    //Extension file related constants
    public static final String NAME = "name";
    public static final String STATUSDATA = "statusData";
    public static final String STATUS = "status";
    public static final String VALUE = "value";
    public static final String VERSION = "version";
    public static final String INTERFACE = "interface";
    public static final String IMPLEMENTATION = "implementation";
    /**
     * FLAGS and STATEFLAGS are the same string. Plugin writes the flags with FLAGS and reads them
     * back with STATEFLAGS, so the two must stay equal.
     */
    public static final String FLAGS = "stateFlags";
    public static final String DESCRIPTION = "description";
    public static final String UPDATE_DATE = "updateDate";
    public static final String CREATION_DATE = "creationDate";
    //Pattern for domain home placeholder
    public static final String DOMAIN_HOME_STRING = "%DOMAIN_HOME%";
    public static final String domainHomePath;
    public static final String INITIATOR = "initiator";
    public static final String TYPE = "type";
    public static final String STATEFLAGS = "stateFlags";

    //Parameter file related constants
    public static final String AUTHOR = "author";
    public static final String EMAIL = "email";
    public static final String INIT_PARAMETERS = "initParameters";
    public static final String LENGTH = "length";
    public static final String MANDATORY = "mandatory";
    public static final String SENSITIVE = "sensitive";
    public static final String INSTANCE_OVERRIDE = "instanceOverride";
    public static final String GLOBALUI_OVERRIDE = "globalUIOverride";
    public static final String CONFIGURATION = "configuration";
    public static final String ATTR_VAL_PAIR = "AttributeValuePair";
    public static final String ATTRIBUTE = "Attribute";
    public static final String CHECKSUM = "checksum";

    // Namespace related constants
    public static final String ADMIN_NAMESPACE = "oracle.security.am.extensibility.lifecycle.messenger.admin";
    public static final String NODE_NAMESPACE_PREFIX = "oracle.security.am.extensibility.lifecycle.messenger.";

    //Map name constants
    public static final String JAR_DISTRIBUTOR = "JarDistributor";
    public static final String MESSENGER_MAP = "Messenger";
    public static final String JAR_DISTRIBUTOR_MAP = "JarDistributorMap";

    //File copy constants
    public static final int FILE_COPY_BYTE_CHUNK_SIZE = 2048;
    public static final String CUSTOM = "Custom";
    public static final String SYSTEM = "System";

    //Timer Manager resource reference name
    public static final String TIMER_MANAGER_RES_REF_NAME = "tm/TimerManager";

    static {
        ConfigurationStore configStore = ConfigurationStoreFactory.getSingletonInstance();
        Map map = configStore.getConfiguration(Extensibility_basexpath);
        LOCK_POLL_NUMBER = (Integer) map.get(lock_poll_number);
        LOCK_WAIT_TIME = (Integer) map.get(lock_wait_time);
        TIMEOUT_POLL_NUMBER = (Integer) map.get(timeout_poll_number);
        TIMEOUT_INTERVAL = (Integer) map.get(timeout_interval);
        map = configStore.getConfiguration(OAMSERVER_basexpath);
        PROTOCOL = (String) map.get(PROTOCOL_STRING);
        // The second argument of getProperty is the value returned when domain.home is not set.
        domainHomePath = System.getProperty("domain.home","");
    }

}

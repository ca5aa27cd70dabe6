package oracle.security.am.admin.config;

import java.io.File;

/**
 * Stand-in for the host's store factory: the one store of this process, on the shared
 * configuration file named by the system property oam.config.file.
 */
public class ConfigurationStoreFactory {

    private static ConfigurationStore store;

    public static synchronized ConfigurationStore getSingletonInstance() {
        if (store == null) {
            store = new ConfigurationStore(new File(System.getProperty("oam.config.file", "oam-config.json")));
        }
        return store;
    }
}

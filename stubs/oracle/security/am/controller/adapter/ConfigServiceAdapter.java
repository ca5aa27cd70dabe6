package oracle.security.am.controller.adapter;

import oracle.security.am.admin.config.ConfigurationChangeListener;
import oracle.security.am.admin.config.ConfigurationStoreFactory;

/**
 * Stand-in for the host's configuration service adapter: registers a listener with the store.
 */
public class ConfigServiceAdapter {

    public static void addChangeListener(ConfigurationChangeListener listener) {
        ConfigurationStoreFactory.getSingletonInstance().addChangeListener(listener);
    }
}

package oracle.security.am.admin.config;

import java.util.Map;

/**
 * Stand-in for the host's configuration event: carries the configuration tree after the change.
 */
public class ConfigurationChangeEvent {

    private final Map<String, Object> configuration;

    public ConfigurationChangeEvent(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}

package oracle.security.am.admin.config;

/**
 * Stand-in for the host's configuration listener type.
 */
public interface ConfigurationChangeListener {

    void configurationChanged(ConfigurationChangeEvent event);
}

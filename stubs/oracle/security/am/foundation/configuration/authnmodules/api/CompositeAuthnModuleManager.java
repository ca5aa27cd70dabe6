package oracle.security.am.foundation.configuration.authnmodules.api;

/**
 * Stand-in for the host's manager of composite authentication modules.
 */
public interface CompositeAuthnModuleManager {

    boolean isPluginInUse(String pluginName);
}

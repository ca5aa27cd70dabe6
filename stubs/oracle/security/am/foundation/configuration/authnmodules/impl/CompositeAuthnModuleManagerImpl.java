package oracle.security.am.foundation.configuration.authnmodules.impl;

import java.util.Map;

import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.foundation.configuration.authnmodules.api.CompositeAuthnModuleManager;

/**
 * Stand-in for the host's composite authentication modules: a plugin is in use when a module
 * under AuthenticationModules/CompositeModules in the configuration has a step (under "Steps")
 * whose "PluginName" is that plugin.
 */
public class CompositeAuthnModuleManagerImpl implements CompositeAuthnModuleManager {

    private static final CompositeAuthnModuleManagerImpl INSTANCE = new CompositeAuthnModuleManagerImpl();

    public static CompositeAuthnModuleManager getInstance() {
        return INSTANCE;
    }

    public boolean isPluginInUse(String pluginName) {
        Map<String, Object> modules = ConfigurationStoreFactory.getSingletonInstance()
            .getConfiguration("/DeployedComponent/Server/NGAMServer/Profile/AuthenticationModules/CompositeModules");
        if (modules != null) {
            for (Object module : modules.values()) {
                Map<String, Object> steps = (Map<String, Object>) ((Map<String, Object>) module).get("Steps");
                for (Object step : steps.values()) {
                    if (pluginName.equals(((Map<String, Object>) step).get("PluginName"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

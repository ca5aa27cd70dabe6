package oracle.jrf;

import java.util.Map;

import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;

/**
 * Stand-in for the platform's support factory: this server is the admin server when its entry in
 * the configured instance list has OAMServer false.
 */
public class ServerPlatformSupportFactory {

    private static final ServerPlatformSupportFactory INSTANCE = new ServerPlatformSupportFactory();

    public static ServerPlatformSupportFactory getInstance() {
        return INSTANCE;
    }

    public boolean isAdminServer() {
        Map<String, Object> instance = ConfigurationStoreFactory.getSingletonInstance()
            .getConfiguration("DeployedComponent/Server/NGAMServer/Instance/" + PlatformSupportHelper.getServerName());
        if (instance == null) {
            throw new IllegalStateException("No instance configured for " + PlatformSupportHelper.getServerName());
        }
        return Boolean.FALSE.equals(instance.get("OAMServer"));
    }
}

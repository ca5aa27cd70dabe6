package oracle.security.am.common.utilities.server;

import java.io.File;

/**
 * Stand-in for the host's platform helper: this process's server name and domain, from the
 * system properties server.name and domain.home.
 */
public class PlatformSupportHelper {

    public static String getServerName() {
        return System.getProperty("server.name");
    }

    public static String getDomainConfigDirectory() {
        return System.getProperty("domain.home") + File.separator + "config";
    }
}

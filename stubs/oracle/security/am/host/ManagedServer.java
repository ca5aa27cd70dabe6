package oracle.security.am.host;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;

import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.ExtensibilityLifecycleImpl;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.lifecycle.BootstrapOperation;
import oracle.security.am.lifecycle.BootstrapType;

/**
 * Stand-in for a managed server of the cluster, the host program that loads this component.
 * Arguments: the server name and its domain home. It answers HTTP 200 on /oam/server/HeartBeat at
 * the host and port its instance entry gives, joins the shared map, calls the component's
 * SERVER_STARTUP bootstrap operation and runs until stopped. The shared configuration file is the
 * system property oam.config.file, else oam-config.json beside the domain home.
 */
public class ManagedServer {

    private static final Logger HAZELCAST_LOGGER = Logger.getLogger("com.hazelcast");

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        Map<String, Object> instance = ConfigurationStoreFactory.getSingletonInstance()
            .getConfiguration(PluginConstants.INSTANCE_X_PATH + "/" + args[0]);
        HttpServer heartBeat = HttpServer.create(
            new InetSocketAddress((String) instance.get("host"), Integer.parseInt((String) instance.get("port"))), 0);
        heartBeat.createContext("/oam/server/HeartBeat", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        heartBeat.start();
        System.out.println("Managed server " + args[0] + " started");
        Thread.currentThread().join();
    }

    /**
     * Sets this process up as the named server of its domain, creates the folders the settings
     * name and starts the component; its SERVER_SHUTDOWN operation runs when the process ends.
     */
    public static void start(String serverName, String domainHome) throws Exception {
        HAZELCAST_LOGGER.setLevel(Level.WARNING);
        File domain = new File(domainHome).getAbsoluteFile();
        System.setProperty("server.name", serverName);
        System.setProperty("domain.home", domain.getPath());
        if (System.getProperty("oam.config.file") == null) {
            System.setProperty("oam.config.file", new File(domain.getParentFile(), "oam-config.json").getPath());
        }
        for (String key : new String[] { PluginConstants.REPOSITORY_PATH, PluginConstants.DISTRIBUTED_PATH,
                                         PluginConstants.REMOVED_PATH }) {
            new File(CommonUtilities.getDirPath(key)).mkdirs();
        }
        new File(PlatformSupportHelper.getDomainConfigDirectory()
                 + CommonUtilities.getDirPath(PluginConstants.DISTRIBUTED_PATH_OFFSET)).mkdirs();
        ExtensibilityLifecycleImpl component = new ExtensibilityLifecycleImpl();
        bootstrap(component, BootstrapType.SERVER_STARTUP);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                bootstrap(component, BootstrapType.SERVER_SHUTDOWN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    private static void bootstrap(Object component, BootstrapType type) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            BootstrapOperation operation = method.getAnnotation(BootstrapOperation.class);
            if (operation != null && operation.type() == type) {
                method.invoke(component);
            }
        }
    }
}

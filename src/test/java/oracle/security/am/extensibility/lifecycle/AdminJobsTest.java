/*
 * Drives the admin server's plugin lifecycle end to end against one TestDomain started before all
 * tests: uploads, parameter saving, command tables, distribution, activation and removal. Each is
 * checked through PluginConfigManager, the configuration store, the repository and distributed
 * folders, and the audit log. Each test uses its own plugin names, because the domain and its
 * stored plugins persist from test to test. With no managed server answering, commands settle on
 * the admin side alone. Tests that need a node to look alive serve its heartbeat on managedPort,
 * and commands then wait on answers that never come.
 */
package oracle.security.am.extensibility.lifecycle;

import static oracle.security.am.extensibility.lifecycle.TestDomain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.security.am.admin.config.ConfigurationStore;
import oracle.security.am.admin.config.ConfigurationStoreFactory;
import oracle.security.am.admin.config.util.GenericFactory;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.api.PluginLifecycleManager;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributable;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributionListenerImpl;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributorImpl;
import oracle.security.am.extensibility.lifecycle.distribution.JarObject;
import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.foundation.map.SearchableMap;

/**
 * Admin server jobs, with no managed server running unless a test starts a heartbeat.
 */
public class AdminJobsTest {

    /**
     * Started once for the class; every test reads and writes the same domain state.
     */
    @BeforeAll
    static void startAdminServer() throws Exception {
        TestDomain.start();
    }

    /**
     * Returns the value of the first parameter whose name matches, or null when that entry has no
     * value. findFirst().get() throws NoSuchElementException when no parameter has the name.
     */
    private static String value(List<? extends Map<String, Object>> params, String name) {
        return (String) params.stream().filter(p -> name.equals(p.get("name"))).findFirst().get().get("value");
    }

    /**
     * Reads the init parameters as stored in the configuration, bypassing PluginConfigManager, so
     * tests can compare the stored form of a sensitive value with the listed one.
     */
    private static List<Map<String, Object>> storedParams(String plugin) {
        return (List<Map<String, Object>>) ((Map<String, Object>) ConfigurationStoreFactory.getSingletonInstance()
            .getConfiguration(PluginConstants.plugins_basexpath).get(plugin)).get(PluginConstants.INIT_PARAMETERS);
    }

    @Test
    void startActsOnConfigChangeAndDistributeSucceedsWithAllNodesDown() throws Exception {
        // Neither managed server is running, yet the distribution completes and each server is
        // listed as distributed.
        upload("StartPlugin", plugin("StartPlugin", "1.0"));
        PluginLifecycleManager.distributePlugin("StartPlugin", context());
        awaitStatus("StartPlugin", "distributed");
        // The uploaded jar stays in the repository folder after distribution.
        assertTrue(new File(CommonUtilities.getDirPath(PluginConstants.REPOSITORY_PATH), "StartPlugin.jar").exists());
        assertEquals(Map.of("oam_server1", "distributed", "oam_server2", "distributed"),
                     PluginConfigManager.listManagedServerInstancesStatus("StartPlugin"));
    }

    @Test
    void uploadStoresPluginAndRecordsAudit() throws Exception {
        File dir = plugin("UploadPlugin", "2.1.0");
        // The version string 2.1.0 is recorded as the whole number 2, as the assertion below
        // shows.
        PluginConfigManager.uploadPlugin("UploadPlugin", dir.getPath(), context());

        Map<String, Object> info = PluginConfigManager.getPluginInfo("UploadPlugin");
        assertEquals("uploaded", info.get("status"));
        assertEquals(2, info.get("version"));
        assertEquals("tester", info.get("initiator"));
        assertEquals("Authentication", info.get("type"));
        assertEquals("Custom", info.get("source"));
        assertEquals("UploadPlugin.jar", info.get("jarFileName"));
        assertTrue(PluginConfigManager.listPluginNames().containsKey("UploadPlugin"));
        assertTrue(new File(CommonUtilities.getDirPath(PluginConstants.REPOSITORY_PATH), "UploadPlugin.jar").exists());
        assertEquals(CommonUtilities.getFileChecksum(new File(dir, "UploadPlugin.jar").getPath()),
                     ((Map<String, Object>) ConfigurationStoreFactory.getSingletonInstance()
                         .getConfiguration(PluginConstants.plugins_basexpath).get("UploadPlugin")).get("checksum"));
        // A sensitive parameter is stored in a form other than the given text, but it is listed
        // back as given.
        assertNotEquals("s3cret", value(storedParams("UploadPlugin"), "secret"));
        assertEquals("s3cret", value(PluginConfigManager.listPluginParameters("UploadPlugin", context()), "secret"));
        // The audit log under domain.home gets a creation entry naming the plugin and the
        // initiator.
        String audit = Files.readString(new File(System.getProperty("domain.home"), "logs/audit.log").toPath());
        assertTrue(audit.contains("PluginCreationSuccess UploadPlugin success [Name: UploadPlugin, Initiator: tester, Initiate Date: "));
    }

    @Test
    void uploadRefusesBadJarsAndVersions() throws Exception {
        // An empty folder holds no jar, which upload refuses with OAM-21905.
        String empty = Files.createTempDirectory(TestDomain.BASE.toPath(), "empty").toString();
        assertEquals("OAM-21905:", assertThrows(Exception.class,
            () -> PluginConfigManager.uploadPlugin("Missing", empty, context())).getMessage());
        // Each refusal below is one fault in the built plugin. A plugin built with Other in place
        // of Named gets 21903, no descriptor gets 21916, an unparsable descriptor gets 21915, and
        // the non-numeric version 3a also gets 21915.
        assertEquals("OAM-21903:", assertThrows(Exception.class, () -> PluginConfigManager.uploadPlugin("Named",
            plugin("Named", "Other", "1", "testplugin.Activator", descriptor("")).getPath(), context())).getMessage());
        assertEquals("OAM-21916:", assertThrows(Exception.class, () -> PluginConfigManager.uploadPlugin("NoXml",
            plugin("NoXml", "NoXml", "1", "testplugin.Activator", null).getPath(), context())).getMessage());
        assertEquals("OAM-21915:", assertThrows(Exception.class, () -> PluginConfigManager.uploadPlugin("BadXml",
            plugin("BadXml", "BadXml", "1", "testplugin.Activator", "<Plugin>").getPath(), context())).getMessage());
        assertEquals("OAM-21915:", assertThrows(Exception.class, () -> PluginConfigManager.uploadPlugin("BadVersion",
            plugin("BadVersion", "BadVersion", "3a", "testplugin.Activator", descriptor("")).getPath(), context())).getMessage());

        // While the stored version is 2, uploading 2.9 is refused with OAM-21920; 3.0 is then
        // accepted and stored as 3.
        upload("Versioned", plugin("Versioned", "2"));
        assertEquals("OAM-21920:", assertThrows(IllegalArgumentException.class,
            () -> PluginConfigManager.uploadPlugin("Versioned", plugin("Versioned", "2.9").getPath(), context())).getMessage());
        upload("Versioned", plugin("Versioned", "3.0"));
        assertEquals(3, PluginConfigManager.getPluginInfo("Versioned").get("version"));
        PluginLifecycleManager.distributePlugin("Versioned", context());
        awaitStatus("Versioned", "distributed");
        // Once the plugin is distributed, a new upload is refused with OAM-21922, the same code an
        // activation gets before distribution.
        assertEquals("OAM-21922:", assertThrows(UnsupportedOperationException.class,
            () -> PluginConfigManager.uploadPlugin("Versioned", plugin("Versioned", "4").getPath(), context())).getMessage());
        // An unknown plugin name is refused with OAM-21909.
        assertEquals("OAM-21909:", assertThrows(IllegalArgumentException.class,
            () -> PluginConfigManager.getPluginInfo("Unknown")).getMessage());
    }

    @Test
    void nextCommandsStatesAndLatestCommandFollowTheTables() throws Exception {
        upload("NextPlugin", plugin("NextPlugin", "1"));
        // From uploaded, only distribute and remove are offered, and the next statuses are the
        // success and failure state of each, in that order.
        assertEquals(List.of("distribute", "remove"), PluginConfigManager.getNextCommands("NextPlugin"));
        assertEquals(List.of("distributed", "distribute_failed", "removed", "remove_failed"),
                     PluginConfigManager.getNextStatus("NextPlugin"));
        assertEquals("upload", PluginConfigManager.getLatestCommand("NextPlugin"));
        // Activation isn't among the commands offered for an uploaded plugin, so it is refused.
        assertEquals("OAM-21922:", assertThrows(UnsupportedOperationException.class,
            () -> PluginLifecycleManager.activatePlugin("NextPlugin", context())).getMessage());
        PluginLifecycleManager.distributePlugin("NextPlugin", context());
        awaitStatus("NextPlugin", "distributed");
        // After distribution, the latest command becomes distribute and the offered commands move
        // on to activate and remove.
        assertEquals("distribute", PluginConfigManager.getLatestCommand("NextPlugin"));
        assertEquals(List.of("activate", "remove"), PluginConfigManager.getNextCommands("NextPlugin"));
    }

    @Test
    void saveParametersChecksEachValue() throws Exception {
        // One parameter of each checked type. secret is the one marked true in the fourth
        // argument, and it is the one stored in another form below.
        String params = param("flag", "boolean", 5, false, "true") + param("count", "int", 10, false, "1")
            + param("ratio", "decimal", 10, false, "0.5") + param("name", "string", 5, false, "abc")
            + param("secret", "string", 40, true, "s3cret");
        upload("ParamPlugin", plugin("ParamPlugin", "ParamPlugin", "1", "testplugin.Activator",
                                                                descriptor(params)));
        // Each row is a name, a value and the exact refusal. They cover an unknown name, a <
        // character, six characters where name takes five, True with a capital letter for a
        // boolean, 2147483648 (one above the int maximum) and x1 for a decimal.
        Object[][] refused = { { "nope", "1", "OAM-21913: nope" }, { "name", "a<b", "OAM-21921: given for: name" },
            { "name", "abcdef", "OAM-21921: given for: name" }, { "flag", "True", "OAM-21910:: flag" },
            { "count", "2147483648", "OAM-21911:: count" }, { "ratio", "x1", "OAM-21912:: ratio" } };
        for (Object[] row : refused) {
            assertEquals(row[2], assertThrows(IllegalArgumentException.class, () -> PluginConfigManager
                .savePluginParameters("ParamPlugin", Map.of((String) row[0], row[1]))).getMessage());
        }
        // All five values pass together, including 1e3 as a decimal and abcde at five characters,
        // and the sensitive one is again stored in another form.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("flag", "false");
        values.put("count", "42");
        values.put("ratio", "1e3");
        values.put("name", "abcde");
        values.put("secret", "changed");
        PluginConfigManager.savePluginParameters("ParamPlugin", values);
        assertNotEquals("changed", value(storedParams("ParamPlugin"), "secret"));
        List<Map<String, Object>> listed = new ArrayList<Map<String, Object>>(
            PluginConfigManager.listPluginParameters("ParamPlugin", context()));
        assertEquals("changed", value(listed, "secret"));
        assertEquals("42", value(listed, "count"));
        assertEquals("abcde", value(listed, "name"));

        // a sensitive parameter with no stored value is listed as such and takes a first value
        ConfigurationStore store = ConfigurationStoreFactory.getSingletonInstance();
        // Strips every stored value directly in the store, so the secret is listed as null and the
        // next save sets its first value.
        Map<String, Object> plugins = store.getConfiguration(PluginConstants.plugins_basexpath);
        ((List<Map<String, Object>>) path(plugins, "ParamPlugin").get(PluginConstants.INIT_PARAMETERS))
            .forEach(param -> param.remove("value"));
        store.applyUpdates(PluginConstants.plugins_basexpath, plugins);
        assertNull(value(PluginConfigManager.listPluginParameters("ParamPlugin", context()), "secret"));
        PluginConfigManager.savePluginParameters("ParamPlugin", Map.of("secret", "first"));
        assertNotEquals("first", value(storedParams("ParamPlugin"), "secret"));
        assertEquals("first", value(PluginConfigManager.listPluginParameters("ParamPlugin", context()), "secret"));
    }

    @Test
    void commandsOfTwoPluginsInOneUpdateAreBothCarriedOut() throws Exception {
        upload("FirstOfTwo", plugin("FirstOfTwo", "1"));
        upload("SecondOfTwo", plugin("SecondOfTwo", "1"));
        ConfigurationStore store = ConfigurationStoreFactory.getSingletonInstance();
        Map<String, Object> plugins = store.getConfiguration(PluginConstants.plugins_basexpath);
        for (String name : List.of("FirstOfTwo", "SecondOfTwo")) {
            // Only each plugin's remove initiate date changes, in one update for both plugins.
            // Because PluginState equality includes the command dates, each plugin counts as
            // changed and both removals run.
            path(plugins, name, "statusData", "stateFlags", "remove").put("initiateDate", CommonUtilities.format(new Date()));
        }
        store.applyUpdates(PluginConstants.plugins_basexpath, plugins);
        awaitStatus("FirstOfTwo", "removed");
        awaitStatus("SecondOfTwo", "removed");
    }

    @Test
    void distributionFailsWhenTheDistributedJarCannotBeRead() throws Exception {
        upload("UnreadPlugin", plugin("UnreadPlugin", "1"));
        ConfigurationStore store = ConfigurationStoreFactory.getSingletonInstance();
        Map<String, Object> extensibility = store.getConfiguration(PluginConstants.Extensibility_basexpath);
        Map<String, Object> emptyOffset = new LinkedHashMap<String, Object>(extensibility);
        emptyOffset.put(PluginConstants.DISTRIBUTED_PATH_OFFSET, ""); // the jar is copied to PluginDistributedPath
        // The empty offset is applied before distribution and restored in finally, so later tests
        // see the original distributed path.
        store.applyUpdates(PluginConstants.Extensibility_basexpath, emptyOffset);
        try {
            PluginLifecycleManager.distributePlugin("UnreadPlugin", context());
            // The failure is read right after the call, with no wait.
            assertEquals("distribute_failed", status("UnreadPlugin"));
        } finally {
            store.applyUpdates(PluginConstants.Extensibility_basexpath, extensibility);
        }
    }

    @Test
    void activationFailsAndDeactivationIsRefusedWhileInUse() throws Exception {
        upload("InUsePlugin", plugin("InUsePlugin", "1"));
        PluginLifecycleManager.distributePlugin("InUsePlugin", context());
        awaitStatus("InUsePlugin", "distributed");
        PluginLifecycleManager.activatePlugin("InUsePlugin", context());
        awaitStatus("InUsePlugin", "activate_failed");

        PluginConfigManager.hm.clear(); // as after an admin server restart: no start times recorded
        // Forces the status to activated so deactivation can be tried after the failed activation;
        // the sleep then puts the module update at least a second later.
        PluginConfigManager.updatePluginStatus("InUsePlugin", "activated", context());
        Thread.sleep(1100);
        String modules = "/DeployedComponent/Server/NGAMServer/Profile/AuthenticationModules/CompositeModules";
        // A composite authentication step that names the plugin keeps it in use, so deactivation
        // is refused and ends deactivate_failed.
        ConfigurationStoreFactory.getSingletonInstance().applyUpdates(modules,
            Map.of("Composite", Map.of("Steps", Map.of("step1", Map.of("PluginName", "InUsePlugin")))));
        PluginLifecycleManager.deactivatePlugin("InUsePlugin", context());
        awaitStatus("InUsePlugin", "deactivate_failed");

        // Clearing the modules frees the plugin; deactivation then succeeds and is audited.
        ConfigurationStoreFactory.getSingletonInstance().applyUpdates(modules, Map.of());
        PluginLifecycleManager.deactivatePlugin("InUsePlugin", context());
        awaitStatus("InUsePlugin", "deactivated");
        String audit = Files.readString(new File(System.getProperty("domain.home"), "logs/audit.log").toPath());
        assertTrue(audit.contains("PluginDeactivationSuccess InUsePlugin success"));
    }

    /**
     * Answers the heartbeat of oam_server1, whose messages nobody receives.
     */
    private static HttpServer heartBeat() throws Exception {
        // Takes managedPort on localhost and answers 200 with no body (length -1), so the node
        // passes the heartbeat while no listener receives its messages. Callers stop it in finally
        // to free the port.
        HttpServer heartBeat = HttpServer.create(new InetSocketAddress("localhost", managedPort), 0);
        heartBeat.createContext("/oam/server/HeartBeat", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        heartBeat.start();
        return heartBeat;
    }

    @Test
    void distributionFailsWhileTheDistributorStaysLocked() throws Exception {
        upload("LockedPlugin", plugin("LockedPlugin", "1"));
        SearchableMap map = (SearchableMap) GenericFactory.getInstance(PluginConstants.JAR_DISTRIBUTOR_MAP,
            "/DeployedComponent/Server/NGAMServer/Profile/MapImplementations", new Object[0]);
        String versionKey = "oracle.security.am.extensibility.lifecycle.JarDistributor.Version";
        ExecutorService owner = Executors.newSingleThreadExecutor();
        HttpServer heartBeat = heartBeat();
        try {
            // The lock is taken on another thread, so the test thread doesn't hold it, and it is
            // released from that same thread in finally.
            assertTrue(owner.submit(() -> map.lock(versionKey, 1000)).get());
            // With oam_server1 looking alive and the version key locked, distribution fails at
            // once, and the distributor's current object is not LockedPlugin's.
            PluginLifecycleManager.distributePlugin("LockedPlugin", context());
            assertEquals("distribute_failed", status("LockedPlugin"));
            JarObject current = (JarObject) JarDistributorImpl.getSingletonInstance().getCurrentObject();
            assertTrue(current == null || !"LockedPlugin".equals(current.getPluginName()));
        } finally {
            owner.submit(() -> map.unlock(versionKey)).get();
            owner.shutdown();
            heartBeat.stop(0);
        }
    }

    @Test
    void heartBeatCountsOnlyNodesThatAnswerOverATrustedConnection() throws Exception {
        String path = "/oam/server/HeartBeat";
        HttpServer heartBeat = heartBeat();
        // A loopback socket that never accepts: the connection opens but no reply comes, and
        // chkNodeActive must return false within 10 seconds.
        try (ServerSocket hung = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(AdminUtil.chkNodeActive("http://localhost:" + managedPort + path));
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> AdminUtil.chkNodeActive("http://127.0.0.1:" + hung.getLocalPort() + path)));
        } finally {
            heartBeat.stop(0);
        }
        File keys = new File(BASE, "self-signed.p12");
        char[] password = "changeit".toCharArray();
        // keytool makes a self-signed key pair for localhost in a PKCS12 store; exit code 0 means
        // it was written.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", keys.getPath(), "-storepass", "changeit", "-alias", "node", "-keyalg", "RSA",
            "-dname", "CN=localhost").start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; the server
        // presents the self-signed certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer untrusted = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        untrusted.setHttpsConfigurator(new HttpsConfigurator(tls));
        untrusted.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        untrusted.start();
        try {
            // The node answers 200 over HTTPS, but with a self-signed certificate, so it doesn't
            // count as active.
            assertFalse(AdminUtil.chkNodeActive("https://localhost:" + untrusted.getAddress().getPort() + path));
        } finally {
            untrusted.stop(0);
        }
    }

    @Test
    void aRemovedDistributionListenerReceivesNothing() throws Exception {
        JarDistributorImpl distributor = JarDistributorImpl.getSingletonInstance();
        JarDistributionListenerImpl listener = new JarDistributionListenerImpl();
        // The listener is removed straight after being added, so the distribution below reaches no
        // listener.
        distributor.addDistributionListener(listener);
        distributor.removeDistributionListener(listener);
        AdminPluginMessage msg = new AdminPluginMessage("Unheard", 1, "i", "c", "d", "distribute");
        distributor.distribute(new JarDistributable("", 1, new JarObject("Unheard.jar", new byte[] { 1 }, "Unheard", 1, msg)));
        // Waits 1.5 seconds for any delivery before checking that no jar was written to the
        // distributed folder.
        Thread.sleep(1500);
        assertFalse(new File(PlatformSupportHelper.getDomainConfigDirectory()
            + CommonUtilities.getDirPath(PluginConstants.DISTRIBUTED_PATH_OFFSET), "Unheard.jar").exists());
    }

    @Test
    void commandTimesOutWhenARunningServerNeverAnswers() throws Exception {
        upload("SilentPlugin", plugin("SilentPlugin", "1"));
        HttpServer heartBeat = heartBeat();
        try {
            PluginLifecycleManager.distributePlugin("SilentPlugin", context());
            // Right after the command, oam_server1, which looks alive, is still in progress; the
            // command fails only once the wait for its answer runs out.
            assertEquals("distribution_in_progress",
                         PluginConfigManager.listManagedServerInstancesStatus("SilentPlugin").get("oam_server1"));
            awaitStatus("SilentPlugin", "distribute_failed");
        } finally {
            heartBeat.stop(0);
        }
    }
}

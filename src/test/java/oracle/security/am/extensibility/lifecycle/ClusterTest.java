/*
 * Runs plugin lifecycle commands from the test JVM, which is the admin server, against oam_server1
 * started as a child JVM, and checks their effects on both sides. startManagedServer starts the
 * shared domain, launches the child with the same configuration file and cluster name, waits for
 * its log to report startup, and then records every answer posted to the admin namespace in
 * ANSWERS. Each test issues commands, waits on plugin status or on an exact answer string, and
 * then inspects files under the child's domain.
 */
package oracle.security.am.extensibility.lifecycle;

import static oracle.security.am.extensibility.lifecycle.TestDomain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.api.PluginLifecycleManager;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessage;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;
import oracle.security.am.extensibility.lifecycle.messaging.NodePluginMessage;
import oracle.security.am.foundation.map.events.MapEvent;
import oracle.security.am.foundation.map.events.MapEventListener;
import oracle.security.am.host.ManagedServer;

/**
 * The managed server oam_server1 runs as a second process; oam_server2 stays down.
 */
public class ClusterTest {

    /**
     * Domain home of the child, passed as its second argument; its distributed and removed plugin
     * directories and the activator's marker files all land here.
     */
    private static final File MANAGED_DOMAIN = new File(BASE, "oam_server1");
    /**
     * The child's merged stdout and stderr; startup is detected by reading this file.
     */
    private static final File LOG = new File(BASE, "oam_server1.log");
    private static final File DISTRIBUTED = new File(MANAGED_DOMAIN, "config/oam/plugins/distributed");
    /**
     * Filled by the messaging listener and read by the test thread, so a copy-on-write list lets
     * both use it without locking. Entries are never cleared, so each test uses its own plugin
     * name to keep its answers apart.
     */
    private static final List<String> ANSWERS = new CopyOnWriteArrayList<String>();
    private static Process managed;

    @BeforeAll
    static void startManagedServer() throws Exception {
        // Must come first: start writes CONFIG and sets oam.cluster.name, which the child's
        // command line reads. Repeated calls return at once, so test classes sharing this JVM
        // share one domain.
        TestDomain.start();
        // The child uses this JVM's java binary and class path. Passing the same config file and
        // cluster name makes it read the same configuration and join the same cluster; its two
        // program arguments are the server name and its domain directory.
        managed = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Doam.config.file=" + CONFIG,
            "-Doam.cluster.name=" + System.getProperty("oam.cluster.name"), ManagedServer.class.getName(),
            "oam_server1", MANAGED_DOMAIN.getPath()).redirectErrorStream(true).redirectOutput(LOG).start();
        // Allows 60 s instead of the default 20 s for the child JVM to start.
        await(() -> LOG.exists() && read(LOG).contains("Managed server oam_server1 started"), 60000);
        ExtensibilityMessengerImpl.getSingletonInstance().addMessageListener(PluginConstants.ADMIN_NAMESPACE, new MapEventListener() {
            // A created entry is recorded the same way as an updated one.
            public void objectCreated(MapEvent event) {
                objectUpdated(event);
            }

            public void objectUpdated(MapEvent event) {
                ExtensibilityMessage message = (ExtensibilityMessage) event.getValue();
                NodePluginMessage answer = (NodePluginMessage) message.getMessage();
                // Builds strings such as "oam_server1 upload ClusterPlugin uploaded
                // testplugin.Activator", the exact form the tests look for.
                ANSWERS.add(message.getSender() + " " + answer.getCommand() + " " + answer.getPluginName() + " " + answer.getResponse()
                            + " " + answer.getImplementation());
            }

            public void objectDeleted(MapEvent event) {
            }

            public void objectRead(MapEvent event) {
            }
        });
    }

    @AfterAll
    static void stopManagedServer() throws Exception {
        // waitFor makes sure the child has exited before the test JVM finishes.
        managed.destroy();
        managed.waitFor();
    }

    /**
     * Returns "" on any error, so a missing or unreadable log simply makes await keep polling.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private static void awaitAnswer(String answer) throws Exception {
        // Matches the whole answer string exactly, within the default 20 s.
        await(() -> ANSWERS.contains(answer));
    }

    @Test
    void pluginIsCarriedThroughTheCluster() throws Exception {
        upload("ClusterPlugin", plugin("ClusterPlugin", "1.0"));
        // The upload answer comes from oam_server1, so the managed server takes part in upload
        // too.
        awaitAnswer("oam_server1 upload ClusterPlugin uploaded testplugin.Activator");
        assertEquals("uploaded", status("ClusterPlugin"));

        PluginLifecycleManager.distributePlugin("ClusterPlugin", context());
        // Each awaitStatus also sleeps just over a second, so the next command gets a later
        // initiate date.
        awaitStatus("ClusterPlugin", "distributed");
        assertTrue(ANSWERS.contains("oam_server1 distribute ClusterPlugin distributed testplugin.Activator"));
        // Distribution copies the jar into the child's own distributed directory.
        assertTrue(new File(DISTRIBUTED, "ClusterPlugin.jar").exists());

        PluginLifecycleManager.activatePlugin("ClusterPlugin", context());
        awaitStatus("ClusterPlugin", "activated");
        // The activator creates SYMBOLICNAME.started under the domain.home property, so this file
        // shows the bundle started inside the child.
        assertTrue(new File(MANAGED_DOMAIN, "ClusterPlugin.started").exists());
        assertEquals("activated", PluginConfigManager.listManagedServerInstancesStatus("ClusterPlugin").get("oam_server1"));

        PluginLifecycleManager.deactivatePlugin("ClusterPlugin", context());
        awaitStatus("ClusterPlugin", "deactivated");
        // The activator's stop deletes the marker, so its absence shows the bundle was stopped.
        assertFalse(new File(MANAGED_DOMAIN, "ClusterPlugin.started").exists());

        PluginLifecycleManager.removePlugin("ClusterPlugin", context());
        awaitStatus("ClusterPlugin", "removed");
        assertFalse(new File(DISTRIBUTED, "ClusterPlugin.jar").exists());
        // Exactly one entry is expected: this removal keeps one file under removed, and no other
        // test in this class removes a plugin.
        assertEquals(1, new File(MANAGED_DOMAIN, "config/oam/plugins/removed").list().length);

        // After removal, the same plugin name can be uploaded again and starts over as uploaded.
        upload("ClusterPlugin", plugin("ClusterPlugin", "1.0"));
        assertEquals("uploaded", status("ClusterPlugin"));
    }

    @Test
    void activationFailsOnAChangedJar() throws Exception {
        upload("ChangedPlugin", plugin("ChangedPlugin", "1"));
        PluginLifecycleManager.distributePlugin("ChangedPlugin", context());
        awaitStatus("ChangedPlugin", "distributed");
        // Overwrites the distributed jar with three arbitrary bytes, so the child's copy no longer
        // matches what was distributed.
        Files.write(new File(DISTRIBUTED, "ChangedPlugin.jar").toPath(), new byte[] { 1, 2, 3 });
        PluginLifecycleManager.activatePlugin("ChangedPlugin", context());
        // Activation must fail, oam_server1 must report activate_failed, and no marker file may
        // appear.
        awaitStatus("ChangedPlugin", "activate_failed");
        assertTrue(ANSWERS.contains("oam_server1 activate ChangedPlugin activate_failed testplugin.Activator"));
        assertFalse(new File(MANAGED_DOMAIN, "ChangedPlugin.started").exists());
    }
}

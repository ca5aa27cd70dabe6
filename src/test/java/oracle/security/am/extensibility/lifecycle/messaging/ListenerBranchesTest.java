/*
 * Calls the admin and node message listeners directly with hand-built answers, in the admin-server
 * JVM, to reach branches that a live cluster rarely takes. answer wraps a NodePluginMessage for
 * one plugin, command and response in an ExtensibilityMessage from the named node. The admin test
 * shows that status changes only once every configured server has answered or is marked down, and
 * that one failed answer fails the command. The node test runs activate, deactivate and remove
 * against a bundle whose activator class is absent and against a plugin that was never
 * distributed.
 */
package oracle.security.am.extensibility.lifecycle.messaging;

import static oracle.security.am.extensibility.lifecycle.TestDomain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.TestDomain;
import oracle.security.am.extensibility.lifecycle.api.PluginLifecycleManager;
import oracle.security.am.extensibility.lifecycle.pluginstate.NodePluginStatusTracker;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

/**
 * The admin and node listeners' branches, called in the test JVM, the admin server, with no
 * managed server running.
 */
public class ListenerBranchesTest {

    @BeforeAll
    static void startAdminServer() throws Exception {
        TestDomain.start();
    }

    private static ExtensibilityMessage answer(String node, String plugin, String command, String response) {
        return new ExtensibilityMessage(node, new NodePluginMessage(plugin, 1, null, "testplugin.Activator", "Test plugin",
                                                                    command, response));
    }

    @Test
    void adminWaitsForEveryServerAndFailsOnAnyFailedAnswer() throws Exception {
        AdminMessageListener listener = new AdminMessageListener(PluginConstants.ADMIN_NAMESPACE);
        upload("AnsweredPlugin", plugin("AnsweredPlugin", "1"));
        // Only oam_server1 has answered and oam_server2 has not, so status stays uploaded.
        listener.onMessage(answer("oam_server1", "AnsweredPlugin", "distribute", "distributed"));
        assertEquals("uploaded", status("AnsweredPlugin"));
        // One failed answer is enough for distribute_failed, even though the other server
        // succeeded.
        listener.onMessage(answer("oam_server2", "AnsweredPlugin", "distribute", "distribute_failed"));
        assertEquals("distribute_failed", status("AnsweredPlugin"));

        upload("DownPlugin", plugin("DownPlugin", "1"));
        // With oam_server2 marked down, the admin does not wait for it, so oam_server1's answer
        // alone completes the command.
        NodePluginStatusTracker.getSingletonInstance().changePluginStatus("oam_server2", "DownPlugin", "down");
        listener.onMessage(answer("oam_server1", "DownPlugin", "distribute", "distributed"));
        assertEquals("distributed", status("DownPlugin"));
    }

    @Test
    void nodeReportsBundlesThatFailAndRemovesJars() throws Exception {
        NodeMessageListener listener = new NodeMessageListener("test");
        // The manifest names testplugin.Missing, which the jar does not contain, so starting the
        // bundle fails.
        upload("BrokenPlugin", plugin("BrokenPlugin", "BrokenPlugin", "1", "testplugin.Missing",
                                      descriptor(param("greeting", "string", 20, false, "hello"))));
        PluginLifecycleManager.distributePlugin("BrokenPlugin", context());
        awaitStatus("BrokenPlugin", "distributed");
        // Activation reports false, while deactivate and remove still report true.
        assertFalse(listener.activate("BrokenPlugin"));
        assertTrue(listener.deactivate("BrokenPlugin"));
        assertTrue(listener.remove("BrokenPlugin"));
        assertFalse(new File(PluginConstants.domainHomePath, "config/oam/plugins/distributed/BrokenPlugin.jar").exists());
        // Removal moves the jar out of distributed and leaves exactly one entry starting with
        // BrokenPlugin_ under the removed directory.
        assertTrue(new File(CommonUtilities.getDirPath(PluginConstants.REMOVED_PATH)).list((dir, name) -> name.startsWith("BrokenPlugin_")).length == 1);
        // For a plugin that was never distributed, remove still reports true but activate reports
        // false.
        assertTrue(listener.remove("NeverDistributed"));
        assertFalse(listener.activate("NeverDistributed"));
    }
}

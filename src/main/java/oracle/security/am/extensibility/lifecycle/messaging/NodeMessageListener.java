/*
 * Runs the admin server's plugin commands on a managed server. onMessage maps the command name to
 * a Commands value and calls activate, deactivate or remove for those three; any other command is
 * treated as done. The outcome becomes a state name that is stored through NodeUtil and then sent
 * back to the admin server. Bundles live in one Felix framework per process, created lazily and
 * shared by every listener instance. Each bundle is keyed by the URI of its distributed jar, so
 * installing and looking up use the same location string.
 */
package oracle.security.am.extensibility.lifecycle.messaging;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.resource.LoggingMessageKeys;
import oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.extensibility.lifecycle.utils.LifecycleUtil;
import oracle.security.am.extensibility.lifecycle.utils.NodeUtil;

/**
 * Managed server side: carries out the admin server's commands on the plugin bundles, kept in an
 * embedded Apache Felix framework, records the node state and answers the admin server with the
 * command's success state, or its anti state on failure. Upload is only acknowledged.
 */
public class NodeMessageListener extends DestinationListener {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = NodeMessageListener.class.getName();

    /**
     * Static and guarded by the synchronized framework() method, so all listeners in the process
     * share one running framework.
     */
    private static Framework framework;

    public NodeMessageListener(String destination) {
        super(destination);
    }

    void onMessage(ExtensibilityMessage exMsg) {
        final String METHOD_NAME = "onMessage";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        AdminPluginMessage msg = (AdminPluginMessage) exMsg.getMessage();
        LOGGER.log(Level.FINE, this.destination + " received from " + exMsg.getSender() + ": " + msg.getCommand()
                   + " " + msg.getPluginName());
        Commands cmd = Commands.getCommand(msg.getCommand());
        boolean done;
        switch (cmd) {
            case ACTIVATE:
                done = activate(msg.getPluginName());
                break;
            case DEACTIVATE:
                done = deactivate(msg.getPluginName());
                break;
            case REMOVE:
                done = remove(msg.getPluginName());
                break;
            // Upload, distribute or any other command has nothing to do on the bundles, so it is
            // answered as done.
            default:
                done = true;
                break;
        }
        // Example: an ACTIVATE that fails answers the anti state of ACTIVATE's success state,
        // which the admin listener counts as a failure because it is neither the success state nor
        // DOWN.
        String state = done ? cmd.getSuccessState() : States.getAntiState(cmd.getSuccessState()).getName();
        // The state is stored on this node before the answer leaves, so the local record already
        // matches what the admin server hears.
        NodeUtil.updateState(msg, state);
        NodeUtil.sendMessageToAdmin(msg, state);
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * The distributed jar must match the checksum in the configuration; it is then installed, or
     * found installed, and started.
     */
    boolean activate(String pluginName) {
        File jar = distributedJar(pluginName);
        boolean valid = false;
        try {
            // Any exception while checking is logged and leaves valid false, so a jar that can't
            // be checked is never installed.
            valid = LifecycleUtil.validatePluginCheckSum(pluginName, jar.getPath());
        } catch (Exception e) {
            LOGGER.log(Level.FINE, LoggingResourceBundle.get(LoggingMessageKeys.CHECKSUM_FIND_FAILED), e);
        }
        if (!valid) {
            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.CHECKSUM_VALIDATION_AND_ACTIVATION_FAILED) + pluginName);
            return false;
        }
        try {
            // OSGi installBundle returns the already installed bundle for a location it knows, so
            // a repeated activation just starts that bundle again.
            framework().getBundleContext().installBundle(jar.toURI().toString()).start();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.ACTIVATION_FAILED));
            LOGGER.log(Level.FINE, "Bundle of " + pluginName + " not started", e);
            return false;
        }
    }

    boolean deactivate(String pluginName) {
        try {
            Bundle bundle = installedBundle(pluginName);
            // No bundle at that location means nothing is running, and the stop counts as done.
            if (bundle != null) {
                bundle.stop();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.DEACTIVATION_FAILED));
            LOGGER.log(Level.FINE, "Bundle of " + pluginName + " not stopped", e);
            return false;
        }
    }

    /**
     * Uninstalls the bundle and moves the distributed jar, if any, to the removed plugins folder,
     * stamped with the removal date.
     */
    boolean remove(String pluginName) {
        try {
            Bundle bundle = installedBundle(pluginName);
            if (bundle != null) {
                bundle.uninstall();
            }
            File jar = distributedJar(pluginName);
            if (jar.exists()) {
                File removed = new File(CommonUtilities.getDirPath(PluginConstants.REMOVED_PATH),
                    pluginName + "_" + CommonUtilities.formatRemovedPluginDate(new Date()) + ".jar");
                // Creates the removed folder on first use; REPLACE_EXISTING overwrites an earlier
                // jar moved there under the same name and date stamp.
                removed.getParentFile().mkdirs();
                Files.move(jar.toPath(), removed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.FILE_DELETION_AND_REMOVAL_FAILED) + pluginName);
            LOGGER.log(Level.FINE, "Plugin " + pluginName + " not removed", e);
            return false;
        }
    }

    private static File distributedJar(String pluginName) {
        // The jar path is the domain config directory, then the distributed offset folder, then
        // the plugin name plus .jar; the same path gives the bundle location below.
        return new File(CommonUtilities.makeQualifiedName(PlatformSupportHelper.getDomainConfigDirectory()
            + CommonUtilities.getDirPath(PluginConstants.DISTRIBUTED_PATH_OFFSET), pluginName + ".jar"));
    }

    private static Bundle installedBundle(String pluginName) throws Exception {
        // BundleContext.getBundle by location returns null when no bundle was installed from this
        // jar's URI.
        return framework().getBundleContext().getBundle(distributedJar(pluginName).toURI().toString());
    }

    private static synchronized Framework framework() throws Exception {
        if (framework == null) {
            Map<String, Object> config = new HashMap<String, Object>();
            // The bundle cache lives under the domain home, and ONFIRSTINIT clears it when the
            // framework is first initialized, so bundles from an earlier run are not restored.
            config.put(Constants.FRAMEWORK_STORAGE, PluginConstants.domainHomePath + File.separator + "felix-cache");
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            framework = new Felix(config);
            framework.start();
        }
        return framework;
    }
}

/*
 * Provides static entry points that move a plugin through distribute, activate, deactivate and
 * remove. Each one passes the plugin name, the context map and its "initiateDate" value to
 * PluginConfigManager.isNullOrEmpty. It then asks PluginConfigManager.getNextCommands whether the
 * command is allowed for the plugin now, and throws UnsupportedOperationException with code
 * OAM-21922 if it is not. Distribute, activate and remove then store a diagnostic start time in
 * PluginConfigManager.hm under the plugin name, when digUtil exists. Every method ends with
 * updatePluginFlag, which receives the command name and the context; before that, distribute
 * copies the plugin jar from the repository directory to the distributed directory.
 */
package oracle.security.am.extensibility.lifecycle.api;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.diagnostic.DiagnosticException;
import oracle.security.am.common.diagnostic.DiagnosticUtil;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;
import oracle.security.am.plugin.diagnostic.PluginDiagnosticConfigMediator;
import oracle.security.am.plugin.diagnostic.PluginPhaseEventCollector;

public class PluginLifecycleManager {

    private static final String CLASS_NAME =
        PluginLifecycleManager.class.getName();
    private static final Logger LOGGER =
        OAMLogger.getLogger(Component.EPL);
    /**
     * Created once when the class loads and shared by every call.
     */
    private static DiagnosticUtil digUtil = null;
    static {
        // On DiagnosticException the failure is only logged at FINE and digUtil stays null.
        // Distribute, activate and remove then record no start time.
        try {
            digUtil =
                    DiagnosticUtil.getInstance(new PluginDiagnosticConfigMediator());
        } catch (DiagnosticException e) {
            LOGGER.log(Level.FINE, "Error while intilizing PluginDiagnostics",
                       e);
        }
    }

    /**
     * Delegates to the two-argument overload, which resolves the repository directory from the
     * "PluginRepositoryPath" setting.
     */
    public static void distributePlugin(String pluginName, String repoPath,
                                        Map<String, Object> pluginContext) throws IllegalArgumentException {
        distributePlugin(pluginName, pluginContext);
    }

    public static void distributePlugin(String pluginName,
                                        Map<String, Object> pluginContext) throws IllegalArgumentException,UnsupportedOperationException {
        final String METHOD_NAME = "distributePlugin";
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.entering(CLASS_NAME, METHOD_NAME);
        // The checks run in this order, so the context is tested before it is read for
        // "initiateDate"; each check is given its own error code.
        PluginConfigManager.isNullOrEmpty(pluginName,"OAM-21904:");
        PluginConfigManager.isNullOrEmpty(pluginContext,"OAM-21917:");
        // A value under "initiateDate" that is not a Date throws ClassCastException here, before
        // the date check runs.
        Date date = (java.util.Date)pluginContext.get("initiateDate");
        PluginConfigManager.isNullOrEmpty(date,"OAM-21902:");
        // The list holds command names as strings, so it is checked against
        // Commands.DISTRIBUTE.getName() and not against the enum constant.
        List<String> list =
            PluginConfigManager.getNextCommands(pluginName);
        if (!list.contains(Commands.DISTRIBUTE.getName())) {
            UnsupportedOperationException e =
                             new UnsupportedOperationException("OAM-21922:");
            if (LOGGER.isLoggable(Level.FINER))
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            throw e;
        }

        String repositoryPath;
        String distributedPath;
            try {
            repositoryPath =
                    CommonUtilities.getDirPath("PluginRepositoryPath");
            String distributedPathOffset =
                CommonUtilities.getDirPath("PluginDistributedPathOffset");
            // A non-empty offset is appended to the domain config directory by plain
            // concatenation, with no separator added: "/d/config" plus "/plugins" gives
            // "/d/config/plugins". An empty offset falls back to the "PluginDistributedPath"
            // setting.
            if(distributedPathOffset.length()!= 0){
                distributedPath =
                    PlatformSupportHelper.getDomainConfigDirectory() + distributedPathOffset;
                }
            else
            {
                distributedPath =
                    CommonUtilities.getDirPath("PluginDistributedPath");
            }
            } catch (IllegalArgumentException e) {
                // Only logs at FINER and rethrows unchanged, so callers receive the
                // IllegalArgumentException from getDirPath.
                if (LOGGER.isLoggable(Level.FINER))
                    LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
                throw e;
            }
        String jarName =
            (String)PluginConfigManager.getPluginInfo(pluginName).get("jarFileName");
        // The start time is recorded before the copy, so it stays in hm even when the copy below
        // fails.
        if (digUtil != null) {
            long startTime =
                digUtil.startEvent(PluginPhaseEventCollector.DISTRIBUTION);
            PluginConfigManager.hm.put(pluginName, startTime);
        }

        // An IOException is rewrapped as IllegalArgumentException with code OAM-21907 to fit the
        // declared exceptions, and the method then leaves before updatePluginFlag, so a failed
        // copy updates no flag.
        try {
            CommonUtilities.copyJar(jarName, jarName, repositoryPath,
                                    distributedPath);
        } catch (IOException e) {
            IllegalArgumentException ex =
                new IllegalArgumentException("OAM-21907:", e);
            if (LOGGER.isLoggable(Level.FINER))
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, ex);
            throw ex;

        }
        // Reached only after a successful copy; it receives the caller's context, including the
        // initiateDate checked above.
        PluginConfigManager.updatePluginFlag(pluginName,
                                             Commands.DISTRIBUTE.getName(),
                                             pluginContext);
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    public static void activatePlugin(String pluginName,
                                      Map<String, Object> pluginContext) throws IllegalArgumentException,UnsupportedOperationException {
        final String METHOD_NAME = "activatePlugin";
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.entering(CLASS_NAME, METHOD_NAME);
        PluginConfigManager.isNullOrEmpty(pluginName,"OAM-21904:");
        PluginConfigManager.isNullOrEmpty(pluginContext,"OAM-21917:");
        Date date = (java.util.Date)pluginContext.get("initiateDate");
        PluginConfigManager.isNullOrEmpty(date,"OAM-21902:");
        List<String> list =
            PluginConfigManager.getNextCommands(pluginName);
        if (!list.contains(Commands.ACTIVATE.getName())) {
            UnsupportedOperationException e =
                             new UnsupportedOperationException("OAM-21922:");
            if (LOGGER.isLoggable(Level.FINER))
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            throw e;
        }
        // Activation copies no files; it only records the ACTIVATION start time before updating
        // the flag.
        if (digUtil != null) {
            long startTime =
                digUtil.startEvent(PluginPhaseEventCollector.ACTIVATION);
            PluginConfigManager.hm.put(pluginName, startTime);
        }

        PluginConfigManager.updatePluginFlag(pluginName,
                                             Commands.ACTIVATE.getName(),
                                             pluginContext);
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Runs the same checks as activatePlugin, but records no diagnostic start time before updating
     * the flag.
     */
    public static void deactivatePlugin(String pluginName,
                                        Map<String, Object> pluginContext) throws IllegalArgumentException,UnsupportedOperationException {
        final String METHOD_NAME = "deactivatePlugin";
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.entering(CLASS_NAME, METHOD_NAME);
        PluginConfigManager.isNullOrEmpty(pluginName, "OAM-21904:");
        PluginConfigManager.isNullOrEmpty(pluginContext, "OAM-21917:");
        Date date = (java.util.Date) pluginContext.get("initiateDate");
        PluginConfigManager.isNullOrEmpty(date, "OAM-21902:");
        List<String> list =
            PluginConfigManager.getNextCommands(pluginName);
        if (!list.contains(Commands.DEACTIVATE.getName())) {
            UnsupportedOperationException e =
                new UnsupportedOperationException("OAM-21922:");
            if (LOGGER.isLoggable(Level.FINER))
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            throw e;
        }

        PluginConfigManager.updatePluginFlag(pluginName,
                                             Commands.DEACTIVATE.getName(),
                                             pluginContext);
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }
    
    public static void removePlugin(String pluginName,
                                    Map<String, Object> pluginContext) throws IllegalArgumentException,UnsupportedOperationException {
        final String METHOD_NAME = "removePlugin";
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.entering(CLASS_NAME, METHOD_NAME);
        PluginConfigManager.isNullOrEmpty(pluginName, "OAM-21904:");
        PluginConfigManager.isNullOrEmpty(pluginContext, "OAM-21917:");
        Date date = (java.util.Date) pluginContext.get("initiateDate");
        PluginConfigManager.isNullOrEmpty(date, "OAM-21902:");
        List<String> list =
            PluginConfigManager.getNextCommands(pluginName);
        if (!list.contains(Commands.REMOVE.getName())) {
            UnsupportedOperationException e =
                new UnsupportedOperationException("OAM-21922:");
            if (LOGGER.isLoggable(Level.FINER))
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            throw e;
            }
        // No files are deleted in this method; it records the REMOVED start time and then updates
        // the flag.
        if (digUtil != null) {
            long startTime =
                digUtil.startEvent(PluginPhaseEventCollector.REMOVED);
            PluginConfigManager.hm.put(pluginName, startTime);
        }

        PluginConfigManager.updatePluginFlag(pluginName,
                                             Commands.REMOVE.getName(),
                                             pluginContext);
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }
    
    

    private static States getStatus(String pluginName) throws IllegalArgumentException{
        Map<String,Object> map = PluginConfigManager.getPluginInfo(pluginName);
        String status = (String)(map.get("status"));
        return States.getState(status);
    }
    

}

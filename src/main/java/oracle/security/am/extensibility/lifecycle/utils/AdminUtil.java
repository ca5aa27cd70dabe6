/*
 * Drives plugin lifecycle commands from the admin side. doConfigChangeAction takes the commands
 * found in a changed plugin configuration and runs doCommandPreProcessing on each. It then
 * distributes the plugin jar for DISTRIBUTE, or sends the command message to each running node for
 * every other command. Both send paths first ask the dependency manager which nodes are active,
 * and after a successful send they schedule a repeating timeout timer for the plugin and command.
 * Most outcomes that end a command early are written back as plugin status through
 * setCommandSuccess or setCommandFailure, which also drop the plugin from per-node tracking.
 */
package oracle.security.am.extensibility.lifecycle.utils;

import commonj.timers.TimerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.exception.AmRuntimeException;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.common.utilities.server.PlatformSupportHelper;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.TimeOutManager;
import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributable;
import oracle.security.am.extensibility.lifecycle.distribution.JarDistributorImpl;
import oracle.security.am.extensibility.lifecycle.distribution.JarObject;
import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessage;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;
import oracle.security.am.extensibility.lifecycle.messaging.Messenger;
import oracle.security.am.extensibility.lifecycle.messaging.MessengerRuntimeException;
import oracle.security.am.extensibility.lifecycle.pluginstate.NodePluginStatusTracker;
import oracle.security.am.extensibility.lifecycle.pluginstate.PluginConfigStateTracker;
import oracle.security.am.extensibility.lifecycle.resource.LoggingMessageKeys;
import oracle.security.am.extensibility.lifecycle.resource.LoggingResourceBundle;
import oracle.security.am.foundation.configuration.authnmodules.api.CompositeAuthnModuleManager;
import oracle.security.am.foundation.configuration.authnmodules.impl.CompositeAuthnModuleManagerImpl;
import oracle.security.am.foundation.distributor.exceptions.DistributionRuntimeException;
import oracle.security.am.foundation.distributor.exceptions.StaleDataException;

import org.apache.commons.codec.binary.Base64;

/**
 * AdminUtil provides utility methods for plugin life cycle.
 */
public class AdminUtil {

    /**
     * Shared logger for the entering, exiting and status traces of every method here.
     */
    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = AdminUtil.class.getName();

    /** gets the Node List cache */
    public static Map<String, Object> getManagedServerNodes(){
        final String METHOD_NAME = "getManagedServerNodes";
    	LOGGER.entering(CLASS_NAME, METHOD_NAME);
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    	// The exiting trace is written before this delegated call runs, so the trace pair does not
    	// cover the lookup itself.
    	return LifecycleDependencyFactory.getDependencyManager().getManagedServerNodes();
    }

    /** checks against Node List cache if node is active */
    public static boolean chkNodeActive(String beaturl){
        final String METHOD_NAME = "chkNodeActive";
    	LOGGER.entering(CLASS_NAME, METHOD_NAME);
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    	return LifecycleDependencyFactory.getDependencyManager().chkNodeActive(beaturl);
    }

    public static String getHashCode(String hostname) {
        //get the IP Address
        String LBR_HASH = "OAM11gR1-HealthCheck-";
        String ip = null;
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            ip =  addr.getHostAddress();
            // Only the exact IPv4 loopback text is swapped for the local host's address, so other
            // loopback forms are hashed as they are.
            if (ip.equals("127.0.0.1")) {
                ip = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (final UnknownHostException e1) {
            LOGGER.log(Level.FINE, "UnknownHostException while getting HashCode", e1);
        }

        String hostHashValue = "";
        try {
            MessageDigest digest = null;

            // ip stays null when the name could not be resolved, so hashing is skipped and the
            // empty string is returned.
            if (ip != null) {
                try {
                    digest = MessageDigest.getInstance("SHA");
                    final String modifiedInput = LBR_HASH + ip;
                    final byte[] hashValue =
                        digest.digest(modifiedInput.getBytes(Charset.forName("UTF-8")));
                    hostHashValue = new String(Base64.encodeBase64(hashValue));
                    hostHashValue = URLEncoder.encode(hostHashValue, "UTF-8");
                } catch (final NoSuchAlgorithmException e) {
                    // This wrapper is caught by the outer catch below, so an unavailable algorithm
                    // also ends in a FINE log and an empty result rather than reaching the caller.
                    throw new AmRuntimeException(e);
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.FINE, "Exception while getting HashCode", e);
        }
        return hostHashValue;
    }

    /**
     * Schedules a TimeOutManager with the
     * pluginName and the command for timeout.
     * @param pluginName - plugin to which the command corresponds to.
     * @param cmd - command associated with the timer.
     */
    private static void triggerTimeout(final String pluginName, final String cmd) {
        // Schedules a TimeOutManager for the plugin and command that runs at once (delay 0) and
        // then repeats every PluginConstants.TIMEOUT_INTERVAL milliseconds. Scheduling failures
        // are only logged at FINE, so the command has already been sent but no timer runs for it.
        try {
            final TimerManager tm = 
                LifecycleDependencyFactory.getDependencyManager().getTimerManager();

            tm.scheduleAtFixedRate(new TimeOutManager(cmd, pluginName), 0,
                                   PluginConstants.TIMEOUT_INTERVAL);
        } 

        catch (final IllegalArgumentException e) {
            LOGGER.log(Level.FINE, 
                       "IllegalArgumentException while triggering the Timer: plugin: " +
                       pluginName + "  cmd: " + cmd, e);
        }
        catch (final IllegalStateException e) {            
            LOGGER.log(Level.FINE, 
                       "IllegalStateException while triggering the Timer: plugin: " +
                       pluginName + "  cmd: " + cmd, e);
        }
        catch (final NamingException e) {            
            LOGGER.log(Level.FINE, 
                       "NamingException while acquiring the Timer: plugin: " +
                       pluginName + "  cmd: " + cmd, e);
        }
    }
    
    /**
     * Returns false when the jar cannot be read, with the command recorded as failed, or when
     * every node is down, with the command recorded as successful. Either way nothing is
     * distributed or timed. Returns true once the jar is handed to the distributor
     * and the timeout is scheduled.
     */
    static boolean distributeJarToNodes(final AdminPluginMessage msg) throws
        MessengerRuntimeException, StaleDataException {
        // The jar is read before node status is checked, so an unreadable jar fails the command
        // even when every node is down.
        final String METHOD_NAME = "distributeJarToNodes";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        final String cmd = msg.getCommand();
        final String fileName =
            (String) PluginConfigManager.getPluginInfo(msg.getPluginName()).get("jarFileName");
        final JarDistributorImpl dist = JarDistributorImpl.getSingletonInstance();
        // The full path is the domain config directory, then the PluginDistributedPathOffset
        // directory, then the jar file name stored in the plugin's info under jarFileName.
        final String FQJarFileName = CommonUtilities.makeQualifiedName(PlatformSupportHelper.getDomainConfigDirectory() +
                                                                       CommonUtilities.getDirPath("PluginDistributedPathOffset"),
                                                                       fileName);
        JarObject jar = null;
        try {
            jar =
                    new JarObject(fileName, CommonUtilities.getJarFile(FQJarFileName), msg.getPluginName(),
                                  msg.getVersion(), msg);
        } catch (final IOException ioe) {
            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.DISTRIBUTED_JAR_FILE_UNAVAILABLE));
            LOGGER.log(Level.FINE, "Distribution failed due to IOException", ioe);
            setCommandFailure(msg.getPluginName(), cmd);
            return false;
        }
        try {
            final List<String> activeList =
                LifecycleDependencyFactory.getDependencyManager().updateDownNodeStatus(msg.getPluginName());           
            if (activeList.isEmpty()) {
                setCommandSuccess(msg.getPluginName(), cmd);
                LOGGER.log(Level.FINE, "Command: " + cmd + " succeeded without messages being sent as all nodes are down");
                return false;
            }            
            dist.distribute(new JarDistributable("", msg.getVersion(), jar));
            // The timer is scheduled only after distribute returns normally, so a distribution
            // exception leaves no timeout running.
            triggerTimeout(msg.getPluginName(), cmd);
            LOGGER.log(Level.FINE, "distributing plugin to nodes  file:   " + jar.getFileName());
        } catch (final DistributionRuntimeException e) {
            LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            // Rethrown after tracing so that doConfigChangeAction decides the outcome: it records
            // a failure for DistributionRuntimeException and only logs StaleDataException.
            throw e;
        }
        catch (final StaleDataException e) {
            LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
            throw e;
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return true;
    }

    /** Sends Message to all Active Nodes in a Cluster */
    static boolean sendMssgToRunningNodes(final AdminPluginMessage msg) throws
        MessengerRuntimeException {
        final String METHOD_NAME = "sendMssgToRunningNodes";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        // Wraps the admin message with the sender name "AdminServer". The same wrapper is sent to
        // every node.
        final ExtensibilityMessage exMsg = new ExtensibilityMessage("AdminServer", msg);
         final List<String> activeList = LifecycleDependencyFactory.getDependencyManager().updateDownNodeStatus(msg.getPluginName());
        
        final String cmd = msg.getCommand();
        // With no running node, ACTIVATE is recorded as failed and every other command as
        // successful. Both paths return false, which ends this command in doConfigChangeAction.
        if (activeList.isEmpty()) {
            LOGGER.log(Level.FINE, "All the nodes are down");
            if (Commands.ACTIVATE.getName().equals(cmd)) {
                setCommandFailure(msg.getPluginName(), cmd);
                LOGGER.log(Level.FINE, "ACTIVATION FAILED due to all nodes being down");                
            }
            else {
                setCommandSuccess(msg.getPluginName(), cmd);
                LOGGER.log(Level.FINE, "Command: " + cmd + " succeeded without messages being sent as all nodes are down");
            }
            return false;
        }
        final Iterator<String> iter = activeList.iterator();
        final Messenger mssngr = ExtensibilityMessengerImpl.getSingletonInstance();

        while (iter.hasNext()) {
            final String node = iter.next();

            try {
                LOGGER.log(Level.FINE, "Sending cmd message to node: " + node);
                // Each node has its own destination formed from this prefix plus the node name, so
                // node ms1 is addressed as
                // "oracle.security.am.extensibility.lifecycle.messenger.ms1".
                mssngr.sendMessage(exMsg, "oracle.security.am.extensibility.lifecycle.messenger." +
                                   node);
            } catch ( final MessengerRuntimeException e) {
                LOGGER.throwing(CLASS_NAME, METHOD_NAME, e);
                // The first send failure stops the loop. Nodes later in the list get no message,
                // no timer is scheduled, and the caller records the command as failed.
                throw e;
            }
        }
        // One timer is scheduled per command, not one per node.
        triggerTimeout(msg.getPluginName(), cmd);
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return true;
    }
    
    /**
    * Extracts the commands from the changed plugin configuration and
    * processes them.
    * @param configuration - configuration map being passed in including the
    * metadata
    */
    @SuppressWarnings("unchecked")
    public static void doConfigChangeAction(final Map<String, Object> configuration) {
        // Messages are processed in the map's iteration order. A failed pre-check, a false return
        // because all nodes are down, or a caught distribution or messaging exception ends only
        // that command, and the loop continues.
        final String METHOD_NAME = "doConfigChangeAction";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);

            final PluginConfigStateTracker state = PluginConfigStateTracker.getSingletonInstance();
          
          // Null means the configuration change carried no commands. Only the map's values are
          // used, so its keys do not affect processing.
          final Map<String, AdminPluginMessage> map = state.getAdminMessageCommands(configuration);

            if (map != null) {
                final Collection<AdminPluginMessage> coll = map.values();
                final Iterator<AdminPluginMessage> iter = coll.iterator();

                while (iter.hasNext()) {
                    final AdminPluginMessage msg = iter.next();
                    final String cmd = msg.getCommand();
                    // A false result means doCommandPreProcessing has already recorded the
                    // failure, so nothing more is done for this command.
                    if (!doCommandPreProcessing(cmd, msg)){
                        continue;
                    }
                    // DISTRIBUTE is the only command that ships the jar. Every other command,
                    // ACTIVATE included, goes out as a message to the running nodes.
                    if (cmd.equals(Commands.DISTRIBUTE.getName())) {
                        try {
                            if (!distributeJarToNodes(msg)) {
                                continue;
                            }
                        } catch (final DistributionRuntimeException e) {
                            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.JAR_DISTRIBUTION_FAILED) + msg.getPluginName());
                            LOGGER.log(Level.FINE, "Distribution failed due to DistributionRuntimeException", e);
                            setCommandFailure(msg.getPluginName(),cmd);
                        } 
                        catch (final StaleDataException e) {
                            // Unlike a distribution failure, stale data is only logged and no
                            // command status is written, so the plugin keeps whatever status it
                            // had.
                            LOGGER.log(Level.WARNING, e.getLocalizedMessage());
                        }
                       
                    } else {
                        try {
                            if (sendMssgToRunningNodes(msg)) {
                                LOGGER.log(Level.FINE,
                                           "sending msg to nodes :   " + msg.getCommand());
                            } else{
                                continue;
                            }
                        } catch (final MessengerRuntimeException e) {
                            // The resource text ends in a colon and the command name is appended
                            // after it.
                            LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.MESSAGING_FAILED) + msg.getCommand());
                            LOGGER.log(Level.FINE, "Messaging failed due to MessengerRuntimeException,cmd: " + msg.getCommand(), e);
                            setCommandFailure(msg.getPluginName(), cmd);
                        }
                    }
                } // end while loop
            } // end if command map exists
        else {
            LOGGER.log(Level.FINE,
                       "no command changes detected");
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    } // end method
    
    /**
     * Records the success state that Commands defines for cmd, with the current time as
     * initiateDate. UPLOAD leaves the stored status alone, but the plugin is still removed from
     * per-node tracking, as it is for every command.
     */
    public static void setCommandSuccess(final String plugin, final String cmd){       
        final Date date = new Date();
        final HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("initiateDate", date);
        final States succ = States.getState(Commands.getCommand(cmd).getSuccessState());
        if (!cmd.equals(Commands.UPLOAD.getName() )) {
            PluginConfigManager.updatePluginStatus(plugin, succ.getName(), context);
        }
        NodePluginStatusTracker nodeStatus = NodePluginStatusTracker.getSingletonInstance();
        nodeStatus.removePlugin(plugin);
    }

    /**
     * Records the anti-state of cmd's success state, with the current time as initiateDate. Unlike
     * setCommandSuccess, this also writes status for UPLOAD, and it then drops the plugin from
     * per-node tracking.
     */
    public static void setCommandFailure(final String plugin, final String cmd){       
        final Date date = new Date();
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("initiateDate", date);
        final String failureStatus = States.getAntiState(Commands.getCommand(cmd).getSuccessState()).getName();
        PluginConfigManager.updatePluginStatus(plugin, failureStatus, context);
        NodePluginStatusTracker nodeStatus = NodePluginStatusTracker.getSingletonInstance();
        nodeStatus.removePlugin(plugin);
    }
    
    /**
     * Verifies that certain other conditions are met before executing the command
     * @param cmd
     * @param msg
     * @return True if all pre-process conditions are met, false otherwise
     */
    public static boolean doCommandPreProcessing(final String cmd, final AdminPluginMessage msg){
        final String METHOD_NAME = "doCommandPreProcessing";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        //check if deactivate is possible (i.e. the plugin is not in use by any module)
        if (cmd.equals(Commands.DEACTIVATE.getName())){
            //Composite module manager call
            CompositeAuthnModuleManager compositeAuthnModuleManager = null;
            try{
            compositeAuthnModuleManager = CompositeAuthnModuleManagerImpl.getInstance();
            }catch(Exception e){
                LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.DEACTIVATION_FAILED));
                LOGGER.log(Level.FINE, "Deactivation failed due to IOException", e);
                setCommandFailure(msg.getPluginName(), cmd);
                return false;
            }
            // This check runs only if getInstance returned without throwing, because the catch
            // above returns first.
            if (compositeAuthnModuleManager.isPluginInUse(msg.getPluginName())) {
                LOGGER.log(Level.WARNING, LoggingResourceBundle.get(LoggingMessageKeys.DEACTIVATION_FAILED));
                setCommandFailure(msg.getPluginName(), cmd);
                return false;
            }
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return true;
    }
    
    /**
     * Returns the per-node status map from NodePluginStatusTracker, with each node whose status is
     * null filled with the plugin's stored status. For example, {ms1: null, ms2: X} with stored
     * status Y becomes {ms1: Y, ms2: X}. plugin must be a listed plugin name, or the lookup yields
     * null and the chained get throws NullPointerException.
     */
    public static Map<String, String> getCurrentNodePluginStatus(final String plugin){
        final String METHOD_NAME = "getCurrentNodePluginStatus";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        final Map<String,Object> configMap =  PluginConfigManager.listPluginNames();
        final String status = (String)((Map<String, Object>)configMap.get(plugin)).get("status");
        NodePluginStatusTracker nodestatus = NodePluginStatusTracker.getSingletonInstance();
        Map<String,String> map = nodestatus.getPluginStatus(plugin);
        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext()){
            final String node = iter.next();
            // put replaces the value of an existing key while its key set is being iterated. This
            // is not a structural change, so the iteration can go on.
            if (map.get(node) == null){
                map.put(node,status);
            }
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
        return map;
    }
 }

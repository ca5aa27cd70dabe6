/*
 * Node-side helpers that act on a command from the admin server: updateState records the plugin's
 * new status in the node's NodePluginStatus singleton, and sendMessageToAdmin echoes the command's
 * plugin details back with a response string. Replies are wrapped with this node's name from
 * getCurrentNodeName and sent to the fixed admin destination that LifecycleUtil subscribes on the
 * admin server.
 */
package oracle.security.am.extensibility.lifecycle.utils;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.dependency.LifecycleDependencyFactory;
import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessage;
import oracle.security.am.extensibility.lifecycle.messaging.ExtensibilityMessengerImpl;
import oracle.security.am.extensibility.lifecycle.messaging.Messenger;
import oracle.security.am.extensibility.lifecycle.messaging.MessengerRuntimeException;
import oracle.security.am.extensibility.lifecycle.messaging.NodePluginMessage;
import oracle.security.am.extensibility.lifecycle.pluginstate.NodePluginStatus;
import oracle.security.am.extensibility.lifecycle.pluginstate.PluginState;

public class NodeUtil {


    private final static Logger LOGGER =
            OAMLogger.getLogger(Component.EPL); // NOI18N

    private final static String CLASS_NAME =
            NodeUtil.class.getName(); // NOI18N

    /**
     * Update the status object with provided information.
     * 
     * @param msg The message received from the administrative server.
     * @param status
     */
    public static void updateState(AdminPluginMessage msg, String status) {

        // One timestamp slot per command stage; indexes 0 through the command's id get the current
        // time and later slots stay null. Example: a command with id 2 fills flags[0], flags[1]
        // and flags[2] and leaves flags[3] and flags[4] null. The id must be at most 4 or the loop
        // runs past the array.
        Date[] flags = new Date[5];
        Date date = new Date();
        int cmd = Commands.getCommand(msg.getCommand()).getId();
        for (int i = 0; i <= cmd; i++) {
            flags[i] = date;
        }

        PluginState plugin =
            new PluginState(msg.getPluginName(), status, msg.getVersion(),
                            msg.getInterfaceName(), msg.getImplementation(),
                            flags, msg.getDescription());
        NodePluginStatus nodeStatus = NodePluginStatus.getSingletonInstance();
        // The new state goes into the shared NodePluginStatus singleton, so every caller on this
        // node sees it.
        nodeStatus.addPlugin(plugin);

    }

    /***
     * Send a message to admin server. 
     * @param msg The input message received from admin server
     * @param response the response string indicating success\failure.
     * 
     */
    public static void sendMessageToAdmin(AdminPluginMessage msg,
                                          String response) throws MessengerRuntimeException  {

        // Every plugin field and the command are copied from the incoming message so the admin
        // server can match the response to its request.
        NodePluginMessage res =
            new NodePluginMessage(msg.getPluginName(),
                                  msg.getVersion(), msg.getInterfaceName(),
                                  msg.getImplementation(),
                                  msg.getDescription(),
                                  msg.getCommand(),
                                  response);
        Messenger messenger = ExtensibilityMessengerImpl.getSingletonInstance();
        // May be null if the dependency manager fails, in which case the message goes out with a
        // null sender.
        String nodeName = getCurrentNodeName();
        ExtensibilityMessage exMsg =
            new ExtensibilityMessage(nodeName, res);
        // All nodes send to this one destination; the admin server listens there through the
        // messenger it registered.
        messenger.sendMessage(exMsg, "oracle.security.am.extensibility.lifecycle.messenger.admin");
    }
    
    /***
     * Get the node name for this instance
     * 
     * @return
     */
    public static String getCurrentNodeName() {
        
        String nodeName = null;
        
        try {
            // Failures are logged only at FINE and the method returns null instead of throwing, so
            // callers must accept a null name.
            nodeName = LifecycleDependencyFactory.getDependencyManager().getNodeName();
        }
        catch(Exception e) {
            LOGGER.log(Level.FINE, "Exception occured while getting the Instance Info: "+e.getLocalizedMessage(), e);
        }
        
        return nodeName;
        
    }
}

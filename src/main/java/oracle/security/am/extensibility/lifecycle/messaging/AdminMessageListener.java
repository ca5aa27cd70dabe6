/*
 * Collects the managed servers' answers to a plugin command on the admin server and settles the
 * command once all are in. Each answer is recorded in the shared NodePluginStatusTracker under its
 * sender. The plugin's map of answers is then read back, and while any entry is still null the
 * command stays open. When none is null, the command succeeds only if every answer is the
 * command's success state or the DOWN state's name.
 */
package oracle.security.am.extensibility.lifecycle.messaging;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.Commands;
import oracle.security.am.extensibility.lifecycle.States;
import oracle.security.am.extensibility.lifecycle.pluginstate.NodePluginStatusTracker;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;

/**
 * Admin server side: records each managed server's answer in the NodePluginStatusTracker. Once
 * every managed server has answered or is down, the command succeeds when each answer is the
 * command's success state, and fails otherwise.
 */
public class AdminMessageListener extends DestinationListener {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = AdminMessageListener.class.getName();

    public AdminMessageListener(String destination) {
        super(destination);
    }

    /**
     * Synchronized so that two answers delivered at once are recorded and checked one after the
     * other on this listener.
     */
    synchronized void onMessage(ExtensibilityMessage exMsg) {
        final String METHOD_NAME = "onMessage";
        LOGGER.entering(CLASS_NAME, METHOD_NAME);
        NodePluginMessage msg = (NodePluginMessage) exMsg.getMessage();
        String plugin = msg.getPluginName();
        LOGGER.log(Level.FINE, this.destination + " received from " + exMsg.getSender() + ": " + msg.getCommand()
                   + " " + plugin + " " + msg.getResponse());
        NodePluginStatusTracker tracker = NodePluginStatusTracker.getSingletonInstance();
        tracker.changePluginStatus(exMsg.getSender(), plugin, msg.getResponse());

        Map<String, String> answers = tracker.getPluginStatus(plugin);
        // If the map is empty, nothing is null and the loop below never runs, so the command is
        // set successful.
        if (answers.containsValue(null)) {
            LOGGER.log(Level.FINE, "Waiting for the other managed servers: " + answers);
        } else {
            String successState = Commands.getCommand(msg.getCommand()).getSuccessState();
            boolean success = true;
            // Example: with a success state of distributed, answers of distributed and of the DOWN
            // name give success, while one distribute_failed makes it a failure. A null can't
            // reach equals here, because the branch above excludes it.
            for (String answer : answers.values()) {
                success &= answer.equals(successState) || answer.equals(States.DOWN.getName());
            }
            if (success) {
                AdminUtil.setCommandSuccess(plugin, msg.getCommand());
            } else {
                AdminUtil.setCommandFailure(plugin, msg.getCommand());
            }
        }
        LOGGER.exiting(CLASS_NAME, METHOD_NAME);
    }
}

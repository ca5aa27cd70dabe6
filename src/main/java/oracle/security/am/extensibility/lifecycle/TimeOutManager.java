/*
 * Polls one plugin's stored status each time a commonj timer fires, and stops the timer once that
 * status equals the success state of the watched command. If that state has not appeared by the
 * poll limit, or any error occurs while checking, the timer is cancelled and the command is
 * recorded as failed through AdminUtil.
 */
package oracle.security.am.extensibility.lifecycle;

import commonj.timers.Timer;
import commonj.timers.TimerListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.utils.AdminUtil;

/**
 * Timer listener that polls a plugin's status until the command succeeds
 * or the poll limit is reached, in which case the command is marked failed.
 */
public class TimeOutManager implements TimerListener {

    private static final Logger LOGGER =
        OAMLogger.getLogger(Component.EPL);
    private static final String CLASS_NAME = TimeOutManager.class.getName();

    private String cmd;
    private String pluginName;
    /**
     * Counts calls to timerExpired on this instance and is never reset, so an instance reused for
     * another timer would start from the old count.
     */
    private int count = 0;

    public TimeOutManager(String cmd, String pluginName) {
        this.cmd = cmd;
        this.pluginName = pluginName;
    }

    @Override
    public void timerExpired(Timer timer) {
        try {
            // Incremented before the check, so with a limit of N the Nth poll that still sees no
            // success is the last one.
            this.count++;
            Map map =
                PluginConfigManager.getPluginInfo(this.pluginName);
            String status = (String)map.get("status");
            String succ = Commands.getCommand(this.cmd).successState;
            // Compared as succ.equals(status), so a missing status counts as not yet successful
            // instead of raising an error.
            if (succ.equals(status)) {
                timer.cancel();
                LOGGER.log(Level.FINE,
                           "Response received,success before timeout for plugin:" +
                           this.pluginName + " cmd:" + this.cmd);
            } else if (this.count >= PluginConstants.TIMEOUT_POLL_NUMBER) {
                timer.cancel();
                AdminUtil.setCommandFailure(this.pluginName, this.cmd);
                LOGGER.log(Level.FINE,
                           "Request timed out for plugin:" + this.pluginName +
                           " cmd:" + this.cmd);
            }
        } catch (Throwable th) {
            // Catching Throwable means any error in the lookup ends polling and marks the command
            // failed, rather than letting the timer fire again.
            timer.cancel();
            AdminUtil.setCommandFailure(this.pluginName, cmd);
            LOGGER.log(Level.FINE,"Exception occured in the Timer Listener : Plugin: "+this.pluginName+" cmd: "+cmd,th);
        }

    }
}

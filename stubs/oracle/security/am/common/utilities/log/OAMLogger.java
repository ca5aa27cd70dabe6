package oracle.security.am.common.utilities.log;

import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;

/**
 * Stand-in for the host's logger factory: one java.util.logging Logger a component.
 */
public class OAMLogger {

    public static Logger getLogger(Component component) {
        return Logger.getLogger("oracle.oam." + component.name().toLowerCase());
    }
}

package oracle.security.am.foundation.map.resource;

import java.util.Map;

/**
 * Stand-in for the host map component's log messages.
 */
public class LoggingResourceBundle {

    private static final Map<String, String> MESSAGES =
        Map.of("OAMSSA-04019", "Could not lock the distribution map; the distribution was not made.");

    public static String get(String key) {
        return MESSAGES.get(key);
    }
}

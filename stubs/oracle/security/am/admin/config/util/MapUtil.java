package oracle.security.am.admin.config.util;

import java.util.Map;

/**
 * Stand-in for the host's map helper: reads a value down a path of keys in nested maps.
 */
public class MapUtil {

    private final Map<String, Object> map;

    public MapUtil(Map<String, Object> map) {
        this.map = map;
    }

    public String getStringValue(String[] path) {
        Object node = map;
        for (String key : path) {
            node = node instanceof Map ? ((Map) node).get(key) : null;
        }
        return (String) node;
    }
}

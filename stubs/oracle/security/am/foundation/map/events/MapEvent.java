package oracle.security.am.foundation.map.events;

/**
 * Stand-in for the host's map event: the key that changed and the value it was given.
 */
public class MapEvent {

    private final String key;
    private final Object value;

    public MapEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}

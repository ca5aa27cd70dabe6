package oracle.security.am.foundation.map.events;

/**
 * Stand-in for the host's map listener type.
 */
public interface MapEventListener {

    void objectCreated(MapEvent event);

    void objectUpdated(MapEvent event);

    void objectDeleted(MapEvent event);

    void objectRead(MapEvent event);
}

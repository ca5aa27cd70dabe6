/*
 * Turns map events for one destination key into message calls: a created or updated entry hands
 * its value to onMessage, while deletions and reads are ignored.
 */
package oracle.security.am.extensibility.lifecycle.messaging;

import oracle.security.am.foundation.map.events.MapEvent;
import oracle.security.am.foundation.map.events.MapEventListener;

/**
 * Listens on one messenger destination and hands each message put under it to onMessage.
 */
abstract class DestinationListener implements MapEventListener {

    protected String destination;

    DestinationListener(String destination) {
        this.destination = destination;
    }

    public void objectCreated(MapEvent event) {
        // The value must be an ExtensibilityMessage; any other type fails here with a
        // ClassCastException.
        onMessage((ExtensibilityMessage) event.getValue());
    }

    public void objectUpdated(MapEvent event) {
        onMessage((ExtensibilityMessage) event.getValue());
    }

    public void objectDeleted(MapEvent event) {
    }

    public void objectRead(MapEvent event) {
    }

    abstract void onMessage(ExtensibilityMessage exMsg);
}

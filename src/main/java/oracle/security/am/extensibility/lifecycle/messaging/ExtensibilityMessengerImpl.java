package oracle.security.am.extensibility.lifecycle.messaging;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.admin.config.util.GenericFactory;
import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.extensibility.lifecycle.PluginConstants;
import oracle.security.am.foundation.map.SearchableMap;
import oracle.security.am.foundation.map.events.MapEventListener;

/**
 * Messenger on the cluster-wide map named by MESSENGER_MAP in MapImplementations. A destination is
 * a key of that map: a message is put under its destination, and every put reaches the listeners
 * of that key with the message it put, so answers sent at once are all heard.
 */
public class ExtensibilityMessengerImpl implements Messenger {

    private static final Logger LOGGER = OAMLogger.getLogger(Component.EPL);
    private static final ExtensibilityMessengerImpl messenger = new ExtensibilityMessengerImpl();

    private final SearchableMap map = (SearchableMap) GenericFactory.getInstance(PluginConstants.MESSENGER_MAP,
            "/DeployedComponent/Server/NGAMServer/Profile/MapImplementations", new Object[0]);

    private ExtensibilityMessengerImpl() {
    }

    public static ExtensibilityMessengerImpl getSingletonInstance() {
        return messenger;
    }

    public void sendMessage(ExtensibilityMessage message, String destination) throws MessengerRuntimeException {
        try {
            this.map.put(destination, message);
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, "Message to " + destination + " not sent", e);
            throw new MessengerRuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The listener's objectCreated or objectUpdated receives each message, as the event's value.
     */
    public void addMessageListener(String destination, MapEventListener listener) {
        this.map.addMapListener(listener, destination);
    }
}

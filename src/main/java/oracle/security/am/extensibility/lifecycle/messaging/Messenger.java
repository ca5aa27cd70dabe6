package oracle.security.am.extensibility.lifecycle.messaging;

/**
 * Sends messages between the servers of the cluster.
 */
public interface Messenger {

    void sendMessage(ExtensibilityMessage message, String destination) throws MessengerRuntimeException;
}

package oracle.security.am.extensibility.lifecycle.messaging;

/**
 * A message could not be sent.
 */
public class MessengerRuntimeException extends RuntimeException {

    public MessengerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

package oracle.security.am.common.utilities.exception;

/**
 * Stand-in for the host's unchecked exception.
 */
public class AmRuntimeException extends RuntimeException {

    public AmRuntimeException(Throwable cause) {
        super(cause);
    }
}

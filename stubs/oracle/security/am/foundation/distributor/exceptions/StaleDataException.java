package oracle.security.am.foundation.distributor.exceptions;

/**
 * Stand-in for the host's exception: the data to distribute is older than what the nodes hold.
 */
public class StaleDataException extends Exception {

    public StaleDataException(String message) {
        super(message);
    }
}

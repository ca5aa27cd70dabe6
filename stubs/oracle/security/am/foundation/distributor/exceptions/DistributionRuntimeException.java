package oracle.security.am.foundation.distributor.exceptions;

/**
 * Stand-in for the host's exception: a distribution could not be made.
 */
public class DistributionRuntimeException extends RuntimeException {

    public DistributionRuntimeException(String message) {
        super(message);
    }
}

package oracle.security.am.common.dap.exceptions;

/**
 * Stand-in for the host's exception: a cryptographic operation failed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}

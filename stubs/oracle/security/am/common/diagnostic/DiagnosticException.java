package oracle.security.am.common.diagnostic;

/**
 * Stand-in for the host's exception: diagnostics could not be set up.
 */
public class DiagnosticException extends Exception {

    public DiagnosticException(String message) {
        super(message);
    }
}

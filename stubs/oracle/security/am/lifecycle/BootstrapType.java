package oracle.security.am.lifecycle;

/**
 * Stand-in for the host's bootstrap phases.
 */
public enum BootstrapType {
    SERVER_STARTUP,
    SERVER_SHUTDOWN
}

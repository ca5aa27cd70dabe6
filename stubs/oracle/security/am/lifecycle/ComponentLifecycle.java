package oracle.security.am.lifecycle;

/**
 * Stand-in for the host's type of a component that the server starts and stops.
 */
public interface ComponentLifecycle {
}

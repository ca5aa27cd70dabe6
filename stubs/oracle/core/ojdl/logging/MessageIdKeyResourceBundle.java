package oracle.core.ojdl.logging;

/**
 * Stand-in for the logging framework's marker of a bundle keyed by message id.
 */
public interface MessageIdKeyResourceBundle {
}

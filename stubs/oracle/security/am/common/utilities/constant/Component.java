package oracle.security.am.common.utilities.constant;

/**
 * Stand-in for the host's component enum: names the component a logger belongs to.
 */
public enum Component {
    EPL
}

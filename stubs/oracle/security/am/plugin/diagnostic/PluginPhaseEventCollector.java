package oracle.security.am.plugin.diagnostic;

/**
 * Stand-in for the host's diagnostic phases of a plugin's lifecycle.
 */
public class PluginPhaseEventCollector {

    public static final String UPLOAD = "UPLOAD";
    public static final String DISTRIBUTION = "DISTRIBUTION";
    public static final String ACTIVATION = "ACTIVATION";
    public static final String REMOVED = "REMOVED";
}

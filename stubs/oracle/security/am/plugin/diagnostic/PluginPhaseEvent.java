package oracle.security.am.plugin.diagnostic;

/**
 * Stand-in for the host's diagnostic event: one phase of a plugin's lifecycle.
 */
public class PluginPhaseEvent {

    private final String phase;

    public PluginPhaseEvent(String phase) {
        this.phase = phase;
    }

    public String getPhase() {
        return phase;
    }
}

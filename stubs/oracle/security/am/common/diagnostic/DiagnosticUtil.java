package oracle.security.am.common.diagnostic;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.plugin.diagnostic.PluginDiagnosticConfigMediator;
import oracle.security.am.plugin.diagnostic.PluginPhaseEvent;

/**
 * Stand-in for the host's diagnostics: records each phase with its elapsed time in the log of the
 * component the mediator names.
 */
public class DiagnosticUtil {

    private final Logger logger;

    private DiagnosticUtil(Logger logger) {
        this.logger = logger;
    }

    public static DiagnosticUtil getInstance(PluginDiagnosticConfigMediator mediator) throws DiagnosticException {
        return new DiagnosticUtil(Logger.getLogger(mediator.getClass().getName()));
    }

    public long startEvent(String phase) {
        return System.currentTimeMillis();
    }

    public void grabPhaseEvent(PluginPhaseEvent event, String key, long startTime) {
        logger.log(Level.INFO, "Phase " + event.getPhase() + " of " + key + " took "
                   + (System.currentTimeMillis() - startTime) + " ms");
    }
}

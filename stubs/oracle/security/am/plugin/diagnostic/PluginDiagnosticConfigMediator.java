package oracle.security.am.plugin.diagnostic;

/**
 * Stand-in for the host's diagnostic settings of the plugin component.
 */
public class PluginDiagnosticConfigMediator {
}

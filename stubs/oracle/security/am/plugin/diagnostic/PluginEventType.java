package oracle.security.am.plugin.diagnostic;

/**
 * Stand-in for the host's plugin audit event types.
 */
public enum PluginEventType {
    CREATE_PLUGIN_SUCCESS,
    DISTRIBUTE_PLUGIN_SUCCESS,
    ACTIVATE_PLUGIN_SUCCESS,
    DEACTIVATE_PLUGIN_SUCCESS,
    DELETE_PLUGIN_SUCCESS
}

package oracle.security.am.extensibility.lifecycle.messaging;

/**
 * A managed server's answer to an AdminPluginMessage: the same fields and the state the command
 * reached on that server.
 */
public class NodePluginMessage extends AdminPluginMessage {

    private static final long serialVersionUID = 1L;

    private String response;

    public NodePluginMessage(String pluginName, int version, String interfaceName,
                             String implementation, String description, String command,
                             String response) {
        super(pluginName, version, interfaceName, implementation, description, command);
        this.response = response;
    }

    public String getResponse() {
        return this.response;
    }
}

/*
 * Carries a plugin's identity, version, interface, implementation, description and command name as
 * one serializable value. It travels on the cluster map inside an ExtensibilityMessage and is read
 * by the node listener, which turns the command name into a Commands value. NodePluginMessage
 * extends it with the node's response.
 */
package oracle.security.am.extensibility.lifecycle.messaging;

import java.io.Serializable;

/**
 * A lifecycle command for one plugin, sent by the admin server to the managed servers.
 */
public class AdminPluginMessage implements Serializable {

    /**
     * A fixed id, so both servers deserialize this class with the same stream id.
     */
    private static final long serialVersionUID = 1L;

    private String pluginName;
    private int version;
    private String interfaceName;
    private String implementation;
    private String description;
    private String command;

    public AdminPluginMessage(String pluginName, int version, String interfaceName,
                              String implementation, String description, String command) {
        this.pluginName = pluginName;
        this.version = version;
        this.interfaceName = interfaceName;
        this.implementation = implementation;
        this.description = description;
        this.command = command;
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public int getVersion() {
        return this.version;
    }

    public String getInterfaceName() {
        return this.interfaceName;
    }

    public String getImplementation() {
        return this.implementation;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCommand() {
        return this.command;
    }
}

package oracle.security.am.extensibility.lifecycle.pluginstate;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

/**
 * The state of one plugin as the trackers hold it: its status and the initiate date of each
 * command, indexed by command id.
 */
public class PluginState {

    private String name;
    private String status;
    private int version;
    private String interfaceName;
    private String implementation;
    private Date[] flags;
    private String description;

    public PluginState(String name, String status, int version, String interfaceName,
                       String implementation, Date[] flags, String description) {
        this.name = name;
        this.status = status;
        this.version = version;
        this.interfaceName = interfaceName;
        this.implementation = implementation;
        this.flags = flags;
        this.description = description;
    }

    public String getName() {
        return this.name;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public Date[] getFlags() {
        return this.flags;
    }

    /**
     * Two states are equal when every field is, the command dates included, so a new command on
     * an unchanged status still counts as a change.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PluginState)) {
            return false;
        }
        PluginState other = (PluginState) obj;
        return Objects.equals(this.name, other.name) && Objects.equals(this.status, other.status)
            && this.version == other.version && Objects.equals(this.interfaceName, other.interfaceName)
            && Objects.equals(this.implementation, other.implementation)
            && Arrays.equals(this.flags, other.flags) && Objects.equals(this.description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.status, this.version);
    }
}

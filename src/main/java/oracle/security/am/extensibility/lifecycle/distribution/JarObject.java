/*
 * Serializable carrier for one distributed jar: its file name, raw bytes, plugin name, version,
 * and the admin message to answer once the jar is stored. The byte array is kept as the given
 * reference. getData returns it typed as Serializable, and JarDistributionListenerImpl casts it
 * back to byte[] before writing.
 */
package oracle.security.am.extensibility.lifecycle.distribution;

import java.io.Serializable;

import oracle.security.am.extensibility.lifecycle.messaging.AdminPluginMessage;

public class JarObject implements Serializable
{
    private String fileName;
    private String pluginName;
    private int version;
    private byte[] data;
    private AdminPluginMessage adminMessage;

    public JarObject(final String fileName, final byte[] data, String pluginName, int version, AdminPluginMessage adminMessage)
    {
        this.fileName = fileName;
        this.data = data;
        this.pluginName = pluginName;
        this.version = version;
        this.adminMessage = adminMessage;
    }

    public String getPluginName()
    {
        return this.pluginName;
    }

    public int getVersion()
    {
        return this.version;
    }

    public String getFileName()
    {
        return this.fileName;
    }
    
    public Serializable getData(){
        return this.data;
    }
    
    public AdminPluginMessage getAdminMessage()
    {
        return this.adminMessage;
    }
}

package oracle.security.am.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.security.am.extensibility.lifecycle.api.PluginConfigManager;
import oracle.security.am.extensibility.lifecycle.api.PluginLifecycleManager;

/**
 * Stand-in for the admin server of the cluster, the host program that loads this component.
 * Arguments: the server name and its domain home. It starts as a managed server does, without the
 * heartbeat, then reads one command a line on standard input, calls the public API method the
 * command names with the words given, and prints what it returns or the exception's message.
 */
public class AdminServer {

    private static final String HELP = "commands: upload NAME DIR | distribute NAME | activate NAME | deactivate NAME"
        + " | remove NAME | list | info NAME | next NAME | states NAME | latest NAME | params NAME"
        + " | set NAME key=value ... | instances NAME | quit";

    public static void main(String[] args) throws Exception {
        ManagedServer.start(args[0], args[1]);
        System.out.println("Admin server " + args[0] + " started; " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                System.out.println(run(words));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        System.exit(0);
    }

    static Object run(String[] words) throws Exception {
        switch (words[0]) {
            case "upload":
                PluginConfigManager.uploadPlugin(words[1], words[2], context());
                return "uploaded " + words[1];
            case "distribute":
                PluginLifecycleManager.distributePlugin(words[1], context());
                return "distribute requested for " + words[1];
            case "activate":
                PluginLifecycleManager.activatePlugin(words[1], context());
                return "activate requested for " + words[1];
            case "deactivate":
                PluginLifecycleManager.deactivatePlugin(words[1], context());
                return "deactivate requested for " + words[1];
            case "remove":
                PluginLifecycleManager.removePlugin(words[1], context());
                return "remove requested for " + words[1];
            case "list":
                return PluginConfigManager.listPluginNames();
            case "info":
                return PluginConfigManager.getPluginInfo(words[1]);
            case "next":
                return PluginConfigManager.getNextCommands(words[1]);
            case "states":
                return PluginConfigManager.getNextStatus(words[1]);
            case "latest":
                return PluginConfigManager.getLatestCommand(words[1]);
            case "params":
                return PluginConfigManager.listPluginParameters(words[1], context());
            case "set":
                Map<String, Object> values = new LinkedHashMap<String, Object>();
                for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
                    values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                PluginConfigManager.savePluginParameters(words[1], values);
                return "saved";
            case "instances":
                return PluginConfigManager.listManagedServerInstancesStatus(words[1]);
            default:
                return HELP;
        }
    }

    /**
     * The plugin context of a command: the operator's name and the current date.
     */
    private static Map<String, Object> context() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("initiator", System.getProperty("user.name"));
        context.put("initiateDate", new Date());
        return context;
    }
}

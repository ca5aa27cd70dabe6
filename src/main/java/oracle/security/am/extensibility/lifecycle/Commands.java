/*
 * Defines the five plugin lifecycle commands. Each command carries a numeric id and a command
 * name, plus the state names it records on success, on failure and while it is in progress. A
 * static block fills two maps when the class loads, so getCommand can find a command by id or by
 * name and returns null for an unknown key. getPrevList gives the state names a plugin must
 * already be in before a command may start.
 */
package oracle.security.am.extensibility.lifecycle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Commands {
    UPLOAD(0, "upload",
        "uploaded",
        "upload_failed",
        ""),
    DISTRIBUTE(1, "distribute",
        "distributed",
        "distribute_failed",
        "distribution_in_progress"),
    ACTIVATE(2, "activate",
        "activated",
        "activate_failed",
        "activation_in_progress"),
    DEACTIVATE(3, "deactivate",
        "deactivated",
        "deactivate_failed",
        "deactivation_in_progress"),
    REMOVE(4, "remove",
        "removed",
        "remove_failed",
        "removal_in_progress");

    /**
     * id and name are the keys of the two lookup maps. Ids run 0 to 4 in declaration order.
     */
    int id;
    String name;
    String successState;
    String failureState;
    String progressState;


    /**
     * lookup is keyed by id and revLookup by name. If two constants shared an id or a name, the
     * later constant would overwrite the earlier one in the map.
     */
    private static final Map<Integer, Commands> lookup = new HashMap<Integer, Commands>();
    private static final Map<String, Commands> revLookup = new HashMap<String, Commands>();

    static {
        // Java initialises enum constants before the other static fields, so every constant
        // already exists when this loop runs over them.
        for (Commands c : EnumSet.allOf(Commands.class)) {
            lookup.put(c.getId(), c);
            revLookup.put(c.getName(), c);
        }
    }

    Commands(int id, String name, String successState, String failureState, String progressState) {
        this.id = id;
        this.name = name;
        this.successState = successState;
        this.failureState = failureState;
        this.progressState = progressState;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getProgressState() {
        return this.progressState;
    }

    public String getSuccessState() {
        return this.successState;
    }

    public String getFailureState() {
        return this.failureState;
    }

    public static Commands getCommand(int id) {
        return lookup.get(id);
    }

    /**
     * The match is exact and case-sensitive because the keys are plain Strings in a HashMap.
     * "activate" finds ACTIVATE, but "Activate" returns null.
     */
    public static Commands getCommand(String name) {
        return revLookup.get(name);
    }

    /**
     * Builds a fresh list on every call, so callers may change it. UPLOAD falls to the default
     * branch and gets an empty list. ACTIVATE accepts DISTRIBUTED, ACTIVATED, ACTIVATE_FAILED or
     * DEACTIVATED, so activating an already active plugin passes this check. cmd must be non-null,
     * because a switch on null throws NullPointerException.
     */
    public static ArrayList<String> getPrevList(Commands cmd){
        ArrayList<String> list = new ArrayList<String>();
        switch(cmd){
            case DISTRIBUTE:
                list.add(States.UPLOADED.getName());
                list.add(States.DISTRIBUTE_FAILED.getName());
                break;
            case ACTIVATE:
                list.add(States.DISTRIBUTED.getName());
                list.add(States.ACTIVATED.getName());
                list.add(States.ACTIVATE_FAILED.getName());
                list.add(States.DEACTIVATED.getName());
                break;
            case DEACTIVATE:
                list.add(States.ACTIVATED.getName());
                list.add(States.DEACTIVATE_FAILED.getName());
                break;
            case REMOVE:
                list.add(States.UPLOADED.getName());
                list.add(States.DISTRIBUTE_FAILED.getName());
                list.add(States.DISTRIBUTED.getName());
                list.add(States.ACTIVATE_FAILED.getName());
                list.add(States.DEACTIVATED.getName());
                list.add(States.REMOVE_FAILED.getName());
                break;
            default:
                break;
        }
        return list;
    }
}

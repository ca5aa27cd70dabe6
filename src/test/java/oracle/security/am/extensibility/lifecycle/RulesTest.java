/*
 * Checks the fixed rules that the lifecycle jobs rely on, inside the shared admin-server domain:
 * which commands each state allows, how commands map to their states and predecessor states, how
 * plugin parameter values are checked and defaulted, the date and path helpers in CommonUtilities,
 * and how Plugin picks its latest command from stored state flags.
 */
package oracle.security.am.extensibility.lifecycle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.security.am.extensibility.lifecycle.utils.CommonUtilities;

/**
 * The rules the jobs rest on: the state and command tables, parameter types, dates, paths and the
 * latest command.
 */
public class RulesTest {

    @BeforeAll
    static void startAdminServer() throws Exception {
        // Starts the same domain that every test class in this JVM shares.
        TestDomain.start();
    }

    @Test
    void statesAllowTheCommandsOfTheLifecycle() {
        // List order matters because assertEquals compares lists. An uploaded plugin may be
        // distributed or removed, in that order.
        assertEquals(List.of(Commands.DISTRIBUTE, Commands.REMOVE), States.getCList(States.UPLOADED));
        assertEquals(List.of(Commands.DISTRIBUTE, Commands.REMOVE), States.getCList(States.DISTRIBUTE_FAILED));
        assertEquals(List.of(Commands.ACTIVATE, Commands.REMOVE), States.getCList(States.DEACTIVATED));
        assertEquals(List.of(Commands.ACTIVATE, Commands.DEACTIVATE), States.getCList(States.ACTIVATED));
        assertEquals(List.of(Commands.DEACTIVATE), States.getCList(States.DEACTIVATE_FAILED));
        assertEquals(List.of(Commands.REMOVE), States.getCList(States.REMOVE_FAILED));
        // removed is terminal: no command is allowed from it.
        assertEquals(List.of(), States.getCList(States.REMOVED));
        // getAntiState accepts a state name or a number. remove_failed pairs with removed, number
        // 2 gives DISTRIBUTE_FAILED, and down maps to itself.
        assertEquals(States.REMOVED, States.getAntiState("remove_failed"));
        assertEquals(States.DISTRIBUTE_FAILED, States.getAntiState(2));
        assertEquals(States.DOWN, States.getAntiState("down"));
        // State lookup by name is case-sensitive, so "Uploaded" finds nothing.
        assertNull(States.getState("Uploaded"));
    }

    @Test
    void commandsNameTheirStatesAndPredecessors() {
        assertEquals(Commands.ACTIVATE, Commands.getCommand(2));
        assertEquals(Commands.REMOVE, Commands.getCommand("remove"));
        assertEquals("activate_failed", Commands.ACTIVATE.getFailureState());
        // Upload has no progress state; its progress state is the empty string.
        assertEquals("", Commands.UPLOAD.getProgressState());
        // For every command, the failure state is the anti-state of the success state; for
        // ACTIVATE that is activate_failed.
        for (Commands command : Commands.values()) {
            assertEquals(command.getFailureState(), States.getAntiState(command.getSuccessState()).getName());
        }
        // getPrevList gives the states a command may follow. ACTIVATE may follow activated, REMOVE
        // may not, and UPLOAD follows none.
        assertFalse(Commands.getPrevList(Commands.REMOVE).contains("activated"));
        assertTrue(Commands.getPrevList(Commands.ACTIVATE).contains("activated"));
        assertEquals(List.of(), Commands.getPrevList(Commands.UPLOAD));
    }

    @Test
    void parameterValuesMustFitTheirTypes() throws Exception {
        // With an empty value, each type gets a default: false for boolean, 0 for integer, 0.0 for
        // decimal. Type names are matched regardless of case, as "Integer" and "DECIMAL" show.
        assertEquals("false", new PluginParam("p", "boolean", 5, true, false, false, false, "").toMap().get("value"));
        assertEquals("0", new PluginParam("p", "Integer", 5, true, false, false, false, "").toMap().get("value"));
        assertEquals("0.0", new PluginParam("p", "decimal", 5, true, false, false, false, "").toMap().get("value"));
        // Valid values are kept exactly as written, not normalised: "007" stays "007" and "1E3"
        // stays "1E3".
        assertEquals("007", new PluginParam("p", "int", 5, true, false, false, false, "007").toMap().get("value"));
        assertEquals("1E3", new PluginParam("p", "DECIMAL", 5, true, false, false, false, "1E3").toMap().get("value"));
        // Rejected cases: "True" for a boolean, because it must be lowercase; 2147483648 for an
        // int, one past the 32-bit maximum; "1,5" for a decimal, which has a comma; and "x" for a
        // date.
        String[][] refused = { { "boolean", "True" }, { "int", "2147483648" }, { "decimal", "1,5" }, { "date", "x" } };
        for (String[] row : refused) {
            assertThrows(Exception.class, () -> new PluginParam("p", row[0], 5, true, false, false, false, row[1]));
        }
        // With the last flag set, toString masks the value as ****.
        assertTrue(new PluginParam("p", "string", 5, true, false, false, true, "s3cret").toString().endsWith("Value: ****"));
    }

    @Test
    void datesAndPathsFollowTheirFormats() throws Exception {
        Date date = new Date(1765965600000L);
        // format writes hours:minutes:seconds followed by year-month-day, and parseDate reads that
        // form back to the same instant.
        assertEquals("10:00:00 2025-12-17", CommonUtilities.format(date));
        assertEquals(date, CommonUtilities.parseDate("10:00:00 2025-12-17"));
        // Removed plugins use a shorter stamp: two-digit year, month and day, an underscore, then
        // hour and minute.
        assertEquals("251217_1000", CommonUtilities.formatRemovedPluginDate(date));
        // A separator is added only when the directory does not already end with one.
        assertEquals("/a/b/x.jar", CommonUtilities.makeQualifiedName("/a/b", "x.jar"));
        assertEquals("/a/b/x.jar", CommonUtilities.makeQualifiedName("/a/b/", "x.jar"));
        // Everything up to and including %DOMAIN_HOME% is replaced, so "x%DOMAIN_HOME%/p" becomes
        // domainHomePath plus "/p" and the leading "x" is lost. A path without the token is
        // returned unchanged.
        assertEquals(PluginConstants.domainHomePath + "/p", CommonUtilities.replaceDomainHomeParam("x%DOMAIN_HOME%/p"));
        assertEquals("/plain", CommonUtilities.replaceDomainHomeParam("/plain"));
        // An unknown path key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CommonUtilities.getDirPath("NoSuchPath"));
    }

    @Test
    void latestCommandIsTheLatestDateWithTiesToTheEarlierCommand() throws Exception {
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("initiateDate", new Date(1765965600000L));
        context.put("initiator", "tester");
        Plugin plugin = new Plugin("P", "a", "e", "d", "t", 1, null, "Impl", "Custom", "P.jar",
                                   new ArrayList<Map>(), "desc", context);
        // A newly built plugin's only command is its upload.
        assertEquals("upload", plugin.getLatestCmd());
        LinkedHashMap<String, Object> stored = plugin.toMap();
        // The stored form keeps one entry per command under statusData.stateFlags, each holding
        // its initiate date as a formatted string.
        Map<String, Object> flags = (Map<String, Object>) ((Map<String, Object>) stored.get("statusData")).get("stateFlags");
        // distribute and activate get the same date, later than upload. The tie goes to
        // distribute, the earlier command.
        flags.put("distribute", Map.of("initiateDate", "10:05:00 2025-12-17"));
        flags.put("activate", Map.of("initiateDate", "10:05:00 2025-12-17"));
        assertEquals("distribute", new Plugin(stored, false).getLatestCmd());
        // A strictly later remove date wins.
        flags.put("remove", Map.of("initiateDate", "10:06:00 2025-12-17"));
        assertEquals("remove", new Plugin(stored, false).getLatestCmd());
        // For the same map, the one-argument constructor gives no latest command, while passing
        // false computes one.
        assertNull(new Plugin(stored).getLatestCmd());
    }
}

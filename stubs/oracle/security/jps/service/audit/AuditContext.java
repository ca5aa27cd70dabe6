package oracle.security.jps.service.audit;

/**
 * Stand-in for the audit service's context: the component on whose behalf events are logged.
 */
public class AuditContext {

    @Override
    public String toString() {
        return "EPL";
    }
}

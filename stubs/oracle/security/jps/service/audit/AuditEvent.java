/*
 * Holds an audit event's context, success flag and three settable strings, and joins them into one
 * line in toString.
 */
package oracle.security.jps.service.audit;

/**
 * Stand-in for the audit service's event: the operation, the service it touched, the new settings
 * and whether it succeeded.
 */
public class AuditEvent {

    private final AuditContext context;
    private final boolean success;
    private String serviceIdentifier;
    private String newSettings;
    private String serviceOperation;

    public AuditEvent(AuditContext context, boolean success) {
        this.context = context;
        this.success = success;
    }

    public void setServiceIdentifier(String serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public void setNewSettings(String newSettings) {
        this.newSettings = newSettings;
    }

    public void setServiceOperation(String serviceOperation) {
        this.serviceOperation = serviceOperation;
    }

    @Override
    public String toString() {
        return context + " " + getClass().getSimpleName() + " " + serviceOperation + " " + serviceIdentifier
            + (success ? " success" : " failure") + " [" + newSettings + "]";
    }
}

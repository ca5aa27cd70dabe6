package oracle.security.am.common.audit.events;

import oracle.security.jps.service.audit.AuditContext;
import oracle.security.jps.service.audit.AuditEvent;

/**
 * Stand-in for the host's audit event of a plugin's creation.
 */
public class EventPluginCreation extends AuditEvent {

    public EventPluginCreation(AuditContext context, boolean success, String initiator, String oldSettings,
                          String newSettings) {
        super(context, success);
    }
}

package oracle.security.am.common.audit.events;

import oracle.security.jps.service.audit.AuditContext;
import oracle.security.jps.service.audit.AuditEvent;

/**
 * Stand-in for the host's audit event of a plugin's deletion.
 */
public class EventPluginDeletion extends AuditEvent {

    public EventPluginDeletion(AuditContext context, boolean success, String initiator, String oldSettings,
                          String newSettings) {
        super(context, success);
    }
}

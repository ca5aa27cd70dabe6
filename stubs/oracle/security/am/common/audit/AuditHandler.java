package oracle.security.am.common.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Date;

import oracle.security.jps.service.audit.AuditEvent;

/**
 * Stand-in for the host's audit handler: appends each event as a line to the server's audit log,
 * logs/audit.log under the domain.
 */
public class AuditHandler {

    private static final AuditHandler INSTANCE = new AuditHandler();

    public static AuditHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void log(AuditEvent event) {
        File file = new File(System.getProperty("domain.home"), "logs" + File.separator + "audit.log");
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, true)) {
            out.write(new Date() + " " + event + System.lineSeparator());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

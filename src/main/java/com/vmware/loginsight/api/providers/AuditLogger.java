package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

/**
 * Writes who changed what to the audit log, a logger of its own that log configuration can route
 * apart.
 */
public class AuditLogger {
    private static final Logger auditLogger = CustomLogger.getLogger("com.vmware.loginsight.api.audit");

    public void logAudit(String message, RBACUser user) {
        String who = user == null ? "unknown user" : user.getUser().getUserName() + " (" + user.getId() + ")";
        auditLogger.info("[" + who + "] " + message);
    }
}

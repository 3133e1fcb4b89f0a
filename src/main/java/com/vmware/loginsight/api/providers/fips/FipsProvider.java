/*
 * Reads and flips the cluster's FIPS mode flag, held in its FipsConfig section. Both methods load
 * that section afresh through ApiProvidersHelper, so this provider keeps no copy of the flag; a
 * change is checked, saved and then audited, in that order.
 */
package com.vmware.loginsight.api.providers.fips;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.FipsConfig;
import com.vmware.loginsight.rbac.RBACUser;

/**
 * The cluster's FIPS mode, kept in its configuration section. A change takes effect when the
 * nodes restart.
 */
public class FipsProvider {
    private static final FipsProvider instance = new FipsProvider();
    private final AuditLogger auditLogger = new AuditLogger();

    public static FipsProvider getInstance() {
        return instance;
    }

    public FipsModeRequestAndResponse getFipsMode() throws ApiProvidersException {
        FipsModeRequestAndResponse response = new FipsModeRequestAndResponse();
        response.enabled = loadConfig().getFipsModeEnabled();
        return response;
    }

    /** Turns the mode on or off; asking for the mode in force is refused, as it would restart the cluster for nothing. */
    public synchronized void changeFipsMode(FipsModeRequestAndResponse request, RBACUser user) throws ApiProvidersException {
        // A missing body, or a body without enabled, is refused before any configuration is
        // loaded.
        if (request == null || request.enabled == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The request must say whether FIPS mode is enabled.");
        }
        // Loaded under the method's lock, so the compare and the save below cannot interleave with
        // another change made through this provider.
        FipsConfig config = loadConfig();
        if (config.getFipsModeEnabled() == request.enabled) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "FIPS mode is already " + (request.enabled ? "enabled." : "disabled."));
        }
        config.setFipsModeEnabled(request.enabled);
        // The audit entry is written only once saveConfig has returned; if saving throws, the
        // change is not logged.
        ApiProvidersHelper.saveConfig(config);
        auditLogger.logAudit((request.enabled ? "Enabled" : "Disabled") + " FIPS mode", user);
    }

    private static FipsConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(FipsConfig.class);
    }
}

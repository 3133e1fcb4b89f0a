/*
 * Keeps the licence keys the licence server accepted, in memory and keyed by the id it assigns,
 * behind one shared instance. addLicense checks that a key was sent, has the trimmed key checked,
 * and stores and audits it only when the status is VALID; removeLicense drops a key by id and
 * audits that. getLicenseState pairs the stored keys with the capabilities getSystemLicenseState
 * reads from LicenseCheck, so the capability list is not derived from this map.
 */
package com.vmware.loginsight.api.providers.license;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.license.LicenseRequest;
import com.vmware.loginsight.commons.license.LicenseServer;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The licence keys of the system. A key counts only once the licence server accepts it; what the
 * system may do follows from LicenseCheck.
 */
public class LicensesProvider {
    private static final LicensesProvider instance = new LicensesProvider();
    /**
     * A concurrent map, so adding, removing and listing need no lock; a key whose id is already
     * present is replaced, not duplicated.
     */
    private final Map<UUID, LicenseState> licenses = new ConcurrentHashMap<>();
    private final AuditLogger auditLogger = new AuditLogger();

    public static LicensesProvider getInstance() {
        return instance;
    }

    public LicenseState addLicense(LicenseRequest request, RBACUser user) throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors().required("key");
        // When request is null the validation is skipped, so the error map sent back is whatever
        // the fresh ValidationErrors holds.
        if (request == null || errors.validate(request).hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "A licence key is required.");
        }
        // Surrounding whitespace is removed first, so a pasted key with a trailing newline is
        // judged on its characters alone.
        LicenseState state = LicenseServer.getInstance().check(request.key.trim());
        if (state.getStatus() != LicenseState.Status.VALID) {
            // Refusals are audited too, with the server's message, and nothing is stored.
            auditLogger.logAudit("Licence key refused: " + state.getMessage(), user);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, state.getMessage());
        }
        licenses.put(state.getId(), state);
        auditLogger.logAudit("Added licence " + state.getId(), user);
        return state;
    }

    public void removeLicense(UUID licenseId, RBACUser user) throws ApiProvidersException {
        if (licenses.remove(licenseId) == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                "No licence with id " + licenseId);
        }
        auditLogger.logAudit("Removed licence " + licenseId, user);
    }

    /** The keys in force and the system's state. */
    public Map<String, Object> getLicenseState() {
        List<LicenseStateResponse.SerializedLicenseResponse> keys = new ArrayList<>();
        for (LicenseState state : licenses.values()) {
            keys.add(new LicenseStateResponse.SerializedLicenseResponse(state));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // The LinkedHashMap keeps licenseState ahead of licenses in the JSON; the order of the
        // keys in the list follows the concurrent map and is not fixed.
        answer.put("licenseState", getSystemLicenseState().getLicenseState());
        answer.put("licenses", keys);
        return answer;
    }

    /** The capabilities LicenseCheck grants. */
    public SystemLicenseState getSystemLicenseState() {
        List<SystemLicenseState.LicenseCapability> capabilities = new ArrayList<>();
        // Each capability is asked for in turn, so the result lists the granted ones in enum
        // declaration order.
        for (SystemLicenseState.LicenseCapability capability : SystemLicenseState.LicenseCapability.values()) {
            if (LicenseCheck.getInstance().isLicensedFor(capability)) {
                capabilities.add(capability);
            }
        }
        return new SystemLicenseState(capabilities);
    }
}

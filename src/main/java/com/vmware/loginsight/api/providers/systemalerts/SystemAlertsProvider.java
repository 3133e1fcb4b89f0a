/*
 * Lists the fixed catalogue of system alerts and switches them on or off, one at a time or in a
 * batch. The on/off state lives in the singleton's enabled map, which holds only alerts that were
 * changed; an id absent from it reads as on. Every write goes through editSystemAlert, which
 * rejects ids outside the catalogue. Reads go back to the catalogue for name and description.
 */
package com.vmware.loginsight.api.providers.systemalerts;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.alerts.AlertsProvider;
import com.vmware.loginsight.notifications.SystemAlertStatusRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The built-in system alerts, the notifications the server sends about itself to the configured
 * channels. Each can be turned off; all are on until then.
 */
public class SystemAlertsProvider {
    private static final SystemAlertsProvider instance = new SystemAlertsProvider();

    /** The catalogue of the server's own notifications: id, name, description. */
    private static final String[][] CATALOGUE = {
        {"ingestion-rejected", "Ingestion requests rejected",
            "Events sent to the ingestion API were refused because its queue was full."},
        {"disk-space-low", "Disk space low", "A node's data partition is almost full."},
        {"retention-below-threshold", "Retention below threshold",
            "The events kept cover less time than the retention notification threshold."},
        {"node-unreachable", "Cluster node unreachable", "A node of the cluster stopped answering."},
        {"certificate-expiring", "Certificate expiring", "The server's SSL certificate expires soon."},
        {"forwarding-failed", "Event forwarding failing", "A forwarding destination refuses events."},
    };

    /**
     * ConcurrentHashMap lets concurrent requests read and change the states without a lock. Its
     * keys are catalogue ids only, since editSystemAlert checks the id before writing.
     */
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();

    public static SystemAlertsProvider getInstance() {
        return instance;
    }

    /** One system alert as the API shows it. */
    public static class SystemAlertResponse {
        public final String id;
        public final String name;
        public final String description;
        public final boolean enabled;

        SystemAlertResponse(String[] entry, boolean enabled) {
            this.id = entry[0];
            this.name = entry[1];
            this.description = entry[2];
            this.enabled = enabled;
        }
    }

    public List<SystemAlertResponse> getSystemAlerts() {
        List<SystemAlertResponse> result = new ArrayList<>();
        for (String[] entry : CATALOGUE) {
            // Results follow catalogue order, and an alert never edited shows as enabled.
            result.add(new SystemAlertResponse(entry, enabled.getOrDefault(entry[0], true)));
        }
        return result;
    }

    public SystemAlertResponse getSpecificSystemAlert(String alertId) throws ApiProvidersException {
        for (String[] entry : CATALOGUE) {
            if (entry[0].equals(alertId)) {
                return new SystemAlertResponse(entry, enabled.getOrDefault(alertId, true));
            }
        }
        // Ids match case-sensitively, so "Disk-space-low" is not found.
        throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "System alert " + alertId + " does not exist.");
    }

    public SystemAlertResponse editSystemAlert(String alertId, SystemAlertStatusRequest req) throws ApiProvidersException {
        // The id is checked first, so an unknown id answers 404 even when the body is also
        // invalid; the result is discarded.
        getSpecificSystemAlert(alertId);
        ValidationErrors errors = new ValidationErrors().required("enabled").validate(req);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid system alert status.");
        }
        enabled.put(alertId, req.enabled);
        // This reads back through the catalogue so the answer shows the stored state.
        return getSpecificSystemAlert(alertId);
    }

    /** Turns the named system alerts on or off; an unknown id is a failure of its own. */
    public BatchConfigResponse batchUpdate(AlertBatchUpdateRequest req) throws ApiProvidersException {
        AlertsProvider.checkBatch(req);
        BatchConfigResponse response = new BatchConfigResponse();
        // One request object carries the same enabled value to every id.
        SystemAlertStatusRequest change = new SystemAlertStatusRequest();
        change.enabled = req.enabled;
        for (String id : req.ids) {
            try {
                // Each id is handled on its own: a failure is recorded and the loop goes on, so
                // ids before and after it still change. A repeated id is applied and reported
                // twice.
                response.addCreated(editSystemAlert(id, change));
            } catch (ApiProvidersException e) {
                response.addFailure(id, e);
            }
        }
        return response;
    }
}

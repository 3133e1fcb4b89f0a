/*
 * Creates, reads, changes and deletes alerts and their history records in the AlertStore, turning
 * missing alerts and bad input into ApiProvidersExceptions with HTTP codes. updateAlert and
 * deleteAlert go through findOwnAlert, while the other id-based calls use findAlert, which does
 * not check the owner. apply is the one place that checks and copies request fields, shared by
 * create and update. Create, update and delete write an audit line only after the store call has
 * returned.
 */
package com.vmware.loginsight.api.providers.alerts;

import com.vmware.loginsight.alerts.Alert;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.alerts.AlertStore;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.notification.webhookconfig.NotificationWebhookConfigProvider;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * User alerts and their history records, kept in the AlertStore. An alert belongs to the user who
 * made it: the user-scoped calls see and change only the caller's own alerts.
 */
public class AlertsProvider {
    private static final AlertsProvider instance = new AlertsProvider();
    static final List<String> HIT_OPERATORS = Arrays.asList("GREATER_THAN", "LESS_THAN", "EQUAL");

    private final AlertStore store = AlertStore.getInstance();

    /**
     * Registered through the static instance, so the webhook configuration gets its lookup once
     * this class is first initialized; each alert it returns is a snapshot.
     */
    private AlertsProvider() {
        // The webhook configuration asks the alert store which alerts post to a webhook.
        NotificationWebhookConfigProvider.setAlertLookup(webhookId ->
            store.getAlertsUsingWebhook(webhookId).stream().map(AlertApiProxy::new).collect(Collectors.toList()));
    }

    public static AlertsProvider getInstance() {
        return instance;
    }

    public List<AlertApiProxy> getAlerts(RBACUser user) {
        return store.getAlerts(user.getId()).stream().map(AlertApiProxy::new).collect(Collectors.toList());
    }

    public List<AlertApiProxy> getAllAlerts() {
        return store.getAllAlerts().stream().map(AlertApiProxy::new).collect(Collectors.toList());
    }

    public AlertApiProxy getAlert(UUID alertId) throws ApiProvidersException {
        return new AlertApiProxy(findAlert(alertId));
    }

    public Alert createAlert(AlertsRequest req, RBACUser user) throws ApiProvidersException {
        // Required-field problems are collected here but not thrown, so apply can report them
        // together with its range errors in one 400.
        ValidationErrors errors = new ValidationErrors().required("name", "query").validate(req);
        Alert alert = new Alert();
        alert.ownerId = user.getId();
        alert.ownerName = user.getUser().getUserName();
        apply(alert, req, errors.getErrors());
        // Saved only after apply has passed; a rejected request stores nothing and writes no audit
        // line.
        store.save(alert);
        new AuditLogger().logAudit("Created alert " + alert.id + " \"" + alert.name + "\"", user);
        return alert;
    }

    /** Changes the fields the request sets; the caller must own the alert. */
    public Alert updateAlert(UUID alertId, AlertsRequest req, RBACUser user) throws ApiProvidersException {
        Alert alert = findOwnAlert(user, alertId);
        // The stored alert object is changed in place, so the lock keeps two updates of one alert
        // from mixing their fields between copying and saving.
        synchronized (alert) {
            // An update has no required fields, so it starts from an empty map; a request with no
            // fields set just saves the alert unchanged.
            apply(alert, req, new TreeMap<>());
            store.save(alert);
        }
        new AuditLogger().logAudit("Updated alert " + alertId, user);
        return alert;
    }

    public void deleteAlert(RBACUser user, UUID alertId) throws ApiProvidersException {
        // Called only for its 404 on a missing or foreign alert; the result is not needed.
        findOwnAlert(user, alertId);
        store.delete(alertId);
        new AuditLogger().logAudit("Deleted alert " + alertId, user);
    }

    public List<UUID> getAlertWebhooks(UUID alertId) throws ApiProvidersException {
        // A copy, so the caller cannot change the alert's webhooks through it.
        return new ArrayList<>(findAlert(alertId).webhookIds);
    }

    public void addWebhookToAlert(UUID alertId, UUID webhookId) throws ApiProvidersException {
        Alert alert = findAlert(alertId);
        alert.webhookIds.add(webhookId);
        store.save(alert);
    }

    public List<AlertHistoryRecord> getAlertHistoryRecords(UUID alertId, int limit, long fromTimestamp)
            throws ApiProvidersException {
        // The alert is looked up first, so a missing alert is a 404 even when the limit is also
        // bad.
        findAlert(alertId);
        if (limit <= 0) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                Collections.singletonMap("limit", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE),
                "The limit must be a positive number.");
        }
        return store.getHistory(alertId, limit, fromTimestamp);
    }

    public AlertHistoryRecord getAlertHistoryRecord(UUID alertId, long recordTimestamp) throws ApiProvidersException {
        findAlert(alertId);
        AlertHistoryRecord record = store.getHistoryRecord(alertId, recordTimestamp);
        if (record == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND,
                "Alert " + alertId + " has no history record at " + recordTimestamp + ".");
        }
        return record;
    }

    /** Records (or replaces) the firing of the alert at that time; the alert engine sends these. */
    public void updateAlertHistoryRecord(UUID alertId, long recordTimestamp, AlertHistoryRecord record)
            throws ApiProvidersException {
        findAlert(alertId);
        store.saveHistoryRecord(alertId, recordTimestamp, record);
    }

    public void deleteAlertHistoryRecord(UUID alertId, long recordTimestamp) throws ApiProvidersException {
        // Gives a 404 when either the alert or the record at that timestamp is missing, before
        // anything is deleted.
        getAlertHistoryRecord(alertId, recordTimestamp);
        store.deleteHistoryRecord(alertId, recordTimestamp);
    }

    public Alert findAlert(UUID alertId) throws ApiProvidersException {
        Alert alert = store.getAlert(alertId);
        if (alert == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Alert " + alertId + " does not exist.");
        }
        return alert;
    }

    /** Another user's alert is answered as missing, so its id tells nothing. */
    public Alert findOwnAlert(RBACUser user, UUID alertId) throws ApiProvidersException {
        Alert alert = store.getAlert(alertId);
        // A null ownerId never equals the user's id, so no user finds such an alert here.
        if (alert == null || !user.getId().equals(alert.ownerId)) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Alert " + alertId + " does not exist.");
        }
        return alert;
    }

    /**
     * Copies the set fields of the request onto the alert after checking them; errors already
     * found (required fields) are answered together with these.
     */
    public static void apply(Alert alert, AlertsRequest req, Map<String, CommonErrors.FieldErrors> errors)
            throws ApiProvidersException {
        // Only set fields are checked; searchPeriod and searchInterval must be above zero while
        // hitCount may be 0, so hitCount 0 passes and -1 fails.
        if (req.hitOperator != null && !HIT_OPERATORS.contains(req.hitOperator)) {
            errors.put("hitOperator", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (req.searchPeriod != null && req.searchPeriod <= 0) {
            errors.put("searchPeriod", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (req.searchInterval != null && req.searchInterval <= 0) {
            errors.put("searchInterval", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (req.hitCount != null && req.hitCount < 0) {
            errors.put("hitCount", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        // Nothing is copied until every check passes, so a rejected request leaves the alert as it
        // was; the errors map is the caller's and is filled in place.
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid alert definition.");
        }
        alert.name = req.name != null ? req.name : alert.name;
        alert.info = req.info != null ? req.info : alert.info;
        alert.query = req.query != null ? req.query : alert.query;
        alert.enabled = req.enabled != null ? req.enabled : alert.enabled;
        alert.searchPeriod = req.searchPeriod != null ? req.searchPeriod : alert.searchPeriod;
        alert.searchInterval = req.searchInterval != null ? req.searchInterval : alert.searchInterval;
        alert.hitOperator = req.hitOperator != null ? req.hitOperator : alert.hitOperator;
        alert.hitCount = req.hitCount != null ? req.hitCount : alert.hitCount;
        if (req.emails != null) {
            // Copied so later changes to the request's list do not reach the stored alert.
            alert.emails = new ArrayList<>(req.emails);
        }
        if (req.webhookIds != null) {
            // A LinkedHashSet drops repeats but keeps first-seen order: [A, B, A] becomes [A, B].
            alert.webhookIds = new LinkedHashSet<>(req.webhookIds);
        }
    }
}

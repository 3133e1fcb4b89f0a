/*
 * Serves the version-2 alert endpoints on top of the version-1 alerts provider, whose singleton it
 * holds. Single-alert reads, writes, deletes and history calls pass through to that provider, and
 * results are wrapped in AlertsResponse where a response type is returned. The listing reads the
 * alert store directly by the caller's id. Batch subscription turns each id into a one-field
 * update and gathers per-id results in a BatchConfigResponse. A test send builds an unsaved alert
 * from the request and hands a JSON payload and a text body to NotificationDelivery. The object
 * lookup makes one authenticated HTTPS GET to a configured server and reshapes its JSON answer.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.Alert;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.alerts.AlertStore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.certificate.TrustStore;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.notification.NotificationDelivery;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.rbac.RBACUser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The v2 alert API over the same alerts as v1: everything here is scoped to the calling user,
 * plus batch subscription, test sends of a definition and the vROps object lookup.
 */
public class AlertsProvider {
    /**
     * The single shared instance; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final AlertsProvider instance = new AlertsProvider();
    /**
     * One Jackson mapper shared by every call, used both to build the test payload and to parse
     * the remote server's answer.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Resolved once when the singleton is built; the single-alert and history calls below delegate
     * to it, so its checks and errors are the ones clients see.
     */
    private final com.vmware.loginsight.api.providers.alerts.AlertsProvider v1 =
        com.vmware.loginsight.api.providers.alerts.AlertsProvider.getInstance();

    private AlertsProvider() {
    }

    public static AlertsProvider getInstance() {
        return instance;
    }

    /**
     * Reads the store by the user's id rather than through v1, then wraps each Alert in the v2
     * response type, keeping the store's order.
     */
    public List<AlertsResponse> getAlerts(RBACUser user) {
        return AlertStore.getInstance().getAlerts(user.getId()).stream().map(AlertsResponse::new)
            .collect(Collectors.toList());
    }

    /**
     * The lookup, and any error for an id the caller can't see, come from v1; only the wrapping is
     * done here.
     */
    public AlertsResponse getAlert(RBACUser user, UUID alertId) throws ApiProvidersException {
        return new AlertsResponse(v1.findOwnAlert(user, alertId));
    }

    /**
     * Hands back the Alert that v1 returns, not an AlertsResponse as getAlert and updateAlert do.
     */
    public Alert createAlert(AlertsRequest req, RBACUser user) throws ApiProvidersException {
        return v1.createAlert(req, user);
    }

    public AlertsResponse updateAlert(UUID alertId, AlertsRequest req, RBACUser user) throws ApiProvidersException {
        return new AlertsResponse(v1.updateAlert(alertId, req, user));
    }

    public void deleteAlert(RBACUser user, UUID alertId) throws ApiProvidersException {
        v1.deleteAlert(user, alertId);
    }

    /** Turns the caller's alerts named in the request on or off; each other id is a failure. */
    public BatchConfigResponse batchSubscribe(AlertBatchUpdateRequest req, RBACUser user) throws ApiProvidersException {
        // Validated before the loop, so a request without ids or enabled fails whole with 400 and
        // no alert is touched.
        checkBatch(req);
        BatchConfigResponse response = new BatchConfigResponse();
        for (String id : req.ids) {
            try {
                // A fresh request per id that carries only the enabled flag from the batch.
                AlertsRequest change = new AlertsRequest();
                change.enabled = req.enabled;
                // A malformed id throws NOT_FOUND from parseId inside this try, so it lands in the
                // failure list like an unknown one. For example, ids ["x", a valid id] give one
                // failure and one success, and the loop goes on after each failure.
                response.addCreated(updateAlert(parseId(id), change, user));
            } catch (ApiProvidersException e) {
                // The failure is recorded under the id string exactly as the client sent it.
                response.addFailure(id, e);
            }
        }
        return response;
    }

    /** Both fields of a batch request are required. */
    public static void checkBatch(AlertBatchUpdateRequest req) throws ApiProvidersException {
        // Fails when either field is absent, passing the collected field errors in a single 400
        // marked FIELD_ERROR.
        ValidationErrors errors = new ValidationErrors().required("ids", "enabled").validate(req);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid batch request.");
        }
    }

    /** A malformed id is a missing alert. */
    private static UUID parseId(String id) throws ApiProvidersException {
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string; that is
            // mapped to 404, so a bad id reads the same as an unknown one.
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Alert " + id + " does not exist.");
        }
    }

    /**
     * Sends the notification the definition would send, once, to its e-mail addresses and
     * webhooks; the answer lists the deliveries that failed (empty when all went out).
     */
    public List<NotificationResponse> testAlert(AlertsRequest req, RBACUser user) throws ApiProvidersException {
        // A throwaway alert that is never stored; it only holds the definition long enough to
        // render and send it.
        Alert alert = new Alert();
        // The v1 apply fills the alert from the request and is handed the required-field errors
        // for name and query found here.
        com.vmware.loginsight.api.providers.alerts.AlertsProvider.apply(alert, req,
            new ValidationErrors().required("name", "query").validate(req).getErrors());
        // Checked after apply, so the addresses and webhooks are the ones the request set; with
        // neither, nothing is sent and the call answers 400.
        if (alert.emails.isEmpty() && alert.webhookIds.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The alert names no e-mail address and no webhook to notify.");
        }
        // The webhook payload: flagged as a test, carrying the alert's definition, the caller's
        // user name as owner and the send time in milliseconds since the epoch.
        ObjectNode payload = mapper.createObjectNode().put("test", true).put("alertName", alert.name)
            .put("info", alert.info).put("query", alert.query).put("hitOperator", alert.hitOperator)
            .put("hitCount", alert.hitCount).put("searchPeriod", alert.searchPeriod)
            .put("owner", user.getUser().getUserName()).put("timestamp", System.currentTimeMillis());
        // The search period is divided by 1000 for display in seconds, e.g. a period of 300000
        // shows as "300 s".
        String text = "Test of alert \"" + alert.name + "\"\n\nQuery: " + alert.query + "\nTriggers when the hits in "
            + alert.searchPeriod / 1000 + " s are " + alert.hitOperator + " " + alert.hitCount + ".\n";
        // The subject line carries the alert name; the e-mail addresses and webhook ids are passed
        // as the alert holds them.
        return NotificationDelivery.deliver("Test alert: " + alert.name, text, payload, alert.emails,
            alert.webhookIds);
    }

    /**
     * The history calls pass straight to v1 with their arguments unchanged.
     */
    public List<AlertHistoryRecord> getAlertHistoryRecords(UUID alertId, int limit, long fromTimestamp)
            throws ApiProvidersException {
        return v1.getAlertHistoryRecords(alertId, limit, fromTimestamp);
    }

    public AlertHistoryRecord getAlertHistoryRecord(UUID alertId, long recordTimestamp) throws ApiProvidersException {
        return v1.getAlertHistoryRecord(alertId, recordTimestamp);
    }

    public void updateAlertHistoryRecord(UUID alertId, long recordTimestamp, AlertHistoryRecord record)
            throws ApiProvidersException {
        v1.updateAlertHistoryRecord(alertId, recordTimestamp, record);
    }

    public void deleteAlertHistoryRecord(UUID alertId, long recordTimestamp) throws ApiProvidersException {
        v1.deleteAlertHistoryRecord(alertId, recordTimestamp);
    }

    /**
     * Asks the configured vROps for its objects (suite API resources), one page at a time; a page
     * size of 0 leaves vROps's own default.
     */
    public ObjectNode loadVropsObjects(String nameFilter, boolean activeOnly, Integer pageSize, Integer pageNumber,
            VropsConfig vRopsConfig) throws ApiProvidersException {
        String base = "https://" + vRopsConfig.getHostname() + ":" + vRopsConfig.getPort();
        // The page number is always added; the other parameters follow only when set, each joined
        // with &.
        StringBuilder uri = new StringBuilder(base).append("/suite-api/api/resources?page=").append(pageNumber);
        // A null, 0 or negative size adds no pageSize, leaving the remote default in force.
        if (pageSize != null && pageSize > 0) {
            uri.append("&pageSize=").append(pageSize);
        }
        if (nameFilter != null && !nameFilter.isEmpty()) {
            // URLEncoder applies form encoding, so a space becomes + and reserved characters are
            // percent-escaped.
            uri.append("&name=").append(URLEncoder.encode(nameFilter, StandardCharsets.UTF_8));
        }
        if (activeOnly) {
            // Limits the list to resources in the STARTED state; without activeOnly, no state
            // filter is sent.
            uri.append("&resourceState=STARTED");
        }
        // Joined as user:password and sent below as HTTP Basic credentials, Base64 of the UTF-8
        // bytes.
        String credentials = vRopsConfig.getUsername() + ":" + vRopsConfig.getPassword();
        JsonNode answer;
        try {
            // A new client is built per call with the SSL context TrustStore supplies; connecting
            // may take up to 10 s and the whole request up to 30 s.
            HttpResponse<String> response = HttpClient.newBuilder().sslContext(TrustStore.sslContext()).connectTimeout(Duration.ofSeconds(10)).build()
                .send(HttpRequest.newBuilder(URI.create(uri.toString())).timeout(Duration.ofSeconds(30))
                    .header("Accept", "application/json")
                    .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any status outside 200-299 becomes 502. For example, 401 gives 401 / 100 = 4, so bad
            // credentials surface as a gateway error that carries the code.
            if (response.statusCode() / 100 != 2) {
                throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY,
                    "vROps answered " + response.statusCode() + " to the object list request.");
            }
            // A body that is not JSON makes readTree throw, and the catch-all below turns that
            // into 502.
            answer = mapper.readTree(response.body());
        } catch (ApiProvidersException e) {
            // Rethrown as is, so the 502 built above is not wrapped again by the catch-all below.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers up
            // the stack can still see it.
            Thread.currentThread().interrupt();
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY, "Interrupted while asking vROps.");
        } catch (Exception e) {
            // Connection, TLS, timeout and URI errors all end here; e.g. a hostname with illegal
            // characters makes URI.create fail.
            throw new ApiProvidersException(HttpResponseCode.BAD_GATEWAY, "Unable to reach vROps at " + base + ": " + e);
        }
        ObjectNode result = mapper.createObjectNode();
        ArrayNode objects = result.putArray("objects");
        // path() never returns null: a missing resourceList yields a missing node that iterates
        // nothing, which leaves the objects array empty.
        for (JsonNode resource : answer.path("resourceList")) {
            // Each resource is reduced to four fields read from identifier and resourceKey.
            objects.addObject().put("id", resource.path("identifier").asText())
                .put("name", resource.path("resourceKey").path("name").asText())
                .put("kind", resource.path("resourceKey").path("resourceKindKey").asText())
                .put("adapterKind", resource.path("resourceKey").path("adapterKindKey").asText());
        }
        // When pageInfo.totalCount is absent, the count falls back to the size of this page; e.g.
        // 3 resources and no pageInfo give totalCount 3.
        result.put("totalCount", answer.path("pageInfo").path("totalCount").asLong(objects.size()));
        return result;
    }
}

/*
 * Keeps scheduled report definitions in an in-memory map keyed by id and answers the version-2
 * report endpoints from it. Create and test both go through newReport, which sets defaults and
 * runs apply, the one place fields are merged and checked. Edit runs apply on a copy and swaps the
 * copy into the map only once it passes. Every lookup by id goes through find, which treats a
 * malformed id and a report owned by someone else exactly as a missing one. Callers only receive
 * copies made by view, and changes are written to the audit log after they take effect.
 */
package com.vmware.loginsight.api.v2.providers.scheduledreports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.errors.CommonErrors.FieldErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.notification.NotificationDelivery;
import com.vmware.loginsight.notifications.NotificationResponse;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Scheduled reports, kept here for the life of the process. A report belongs to the user who made
 * it; another user's report is answered as missing.
 */
public class ScheduledReportsProvider {
    /**
     * The single instance reached through getInstance; it owns the report map.
     */
    private static final ScheduledReportsProvider instance = new ScheduledReportsProvider();
    /**
     * Matched with List.contains, so frequency names are exact and case-sensitive: "weekly" is
     * refused.
     */
    private static final List<String> FREQUENCIES = Arrays.asList("DAILY", "WEEKLY", "MONTHLY");

    /**
     * A concurrent map, so parallel requests can read and replace entries; the stored values
     * themselves never leave this class.
     */
    private final Map<UUID, ScheduledReportsResponse> reports = new ConcurrentHashMap<>();

    public static ScheduledReportsProvider getInstance() {
        return instance;
    }

    public List<ScheduledReportsResponse> getScheduledReports(boolean showDetails, RBACUser user) {
        // Keeps only the caller's reports and sorts them by name, then by id, so reports with the
        // same name keep a fixed order between calls.
        return reports.values().stream().filter(r -> user.getId().equals(r.ownerId))
            .sorted(Comparator.comparing((ScheduledReportsResponse r) -> r.name).thenComparing(r -> r.id))
            .map(r -> r.view(showDetails)).collect(Collectors.toList());
    }

    public ScheduledReportsResponse getSpecificScheduledReport(String id, boolean showDetails, RBACUser user)
            throws ApiProvidersException {
        // find throws 404 before view is reached when the id is not one of the caller's reports.
        return find(id, user).view(showDetails);
    }

    public ScheduledReportsResponse createScheduledReport(ScheduledReportRequest req, RBACUser user)
            throws ApiProvidersException {
        // Validation runs inside newReport, so an invalid definition throws before anything is
        // stored or logged.
        ScheduledReportsResponse report = newReport(req, user);
        reports.put(report.id, report);
        new AuditLogger().logAudit("Created scheduled report " + report.id + " \"" + report.name + "\"", user);
        // Returns a full copy, not the stored object.
        return report.view(true);
    }

    public ScheduledReportsResponse editScheduledReport(String id, ScheduledReportRequest req, RBACUser user)
            throws ApiProvidersException {
        ScheduledReportsResponse report = find(id, user);
        // Edits that reach this line on the same stored object run one at a time.
        synchronized (report) {
            // Checked on a copy, so a refused edit changes nothing.
            ScheduledReportsResponse edited = report.view(true);
            // An empty error map means no field is required on an edit, but the range and
            // frequency rules still run on the merged result. For example, switching a WEEKLY
            // report to MONTHLY without a dayOfMonth fails with dayOfMonth required.
            apply(edited, req, new ValidationErrors().getErrors());
            // Replaces the stored object with the checked copy under the same id.
            reports.put(edited.id, edited);
            new AuditLogger().logAudit("Updated scheduled report " + id, user);
            // Another copy, so the object just stored is not handed out.
            return edited.view(true);
        }
    }

    public void deleteScheduledReport(RBACUser user, String id) throws ApiProvidersException {
        // find runs first, so an unknown, malformed or foreign id throws 404 and nothing is
        // removed or logged; the log uses the id as the caller wrote it.
        reports.remove(find(id, user).id);
        new AuditLogger().logAudit("Deleted scheduled report " + id, user);
    }

    /** Turns the caller's reports named in the request on or off; each other id is a failure. */
    public BatchConfigResponse batchSubscribe(ScheduledReportBatchUpdateRequest req, RBACUser user)
            throws ApiProvidersException {
        // Checked up front, so a request missing ids or enabled fails whole with 400 before any
        // report changes.
        ValidationErrors errors = new ValidationErrors().required("ids", "enabled").validate(req);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Invalid batch request.");
        }
        BatchConfigResponse response = new BatchConfigResponse();
        // One change request serves every id, since apply only reads it; it sets nothing but
        // enabled, so every other field keeps its value.
        ScheduledReportRequest change = new ScheduledReportRequest();
        change.enabled = req.enabled;
        for (String id : req.ids) {
            try {
                // Each id is a separate edit with its own lock and checks; a repeated id is edited
                // and listed once per occurrence.
                response.addCreated(editScheduledReport(id, change, user));
            } catch (ApiProvidersException e) {
                // Unknown, foreign or malformed ids, and edits refused by apply, are recorded
                // under the id as sent, and the loop moves on.
                response.addFailure(id, e);
            }
        }
        return response;
    }

    /**
     * Sends the report the definition describes once, now, to its e-mail addresses and webhooks;
     * the answer lists the deliveries that failed.
     */
    public List<NotificationResponse> testScheduledReport(ScheduledReportRequest req, RBACUser user)
            throws ApiProvidersException {
        // Built and checked exactly as on create, with a fresh id and the defaults, but never put
        // in the map.
        ScheduledReportsResponse report = newReport(req, user);
        // newReport starts both lists empty and apply only replaces them with copies, so neither
        // is null here.
        if (report.emails.isEmpty() && report.webhookIds.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "The report names no e-mail address and no webhook to send to.");
        }
        ObjectNode payload = new ObjectMapper().createObjectNode().put("test", true).put("reportName", report.name)
            .put("description", report.description).put("query", report.query)
            .put("searchPeriod", report.searchPeriod).put("frequency", report.frequency)
            .put("owner", report.ownerName).put("timestamp", System.currentTimeMillis());
        // The description line appears only when one is set. The period shows in seconds and the
        // time as two-digit hour and minute, e.g. the defaults give "the last 86400 s" and
        // "00:00".
        String text = "Test of scheduled report \"" + report.name + "\"\n\n"
            + (report.description != null ? report.description + "\n\n" : "") + "Query: " + report.query
            + "\nPeriod: the last " + report.searchPeriod / 1000 + " s\nSchedule: " + report.frequency + " at "
            + String.format("%02d:%02d", report.hour, report.minute) + "\n";
        return NotificationDelivery.deliver("Test report: " + report.name, text, payload, report.emails,
            report.webhookIds);
    }

    private ScheduledReportsResponse find(String id, RBACUser user) throws ApiProvidersException {
        ScheduledReportsResponse report = null;
        try {
            // UUID.fromString throws on a malformed string; the catch leaves report null, so it
            // falls into the 404 below.
            report = reports.get(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            // a malformed id names no report
        }
        // A report owned by another user is refused with the same 404 as a missing one.
        if (report == null || !user.getId().equals(report.ownerId)) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Scheduled report " + id + " does not exist.");
        }
        return report;
    }

    private static ScheduledReportsResponse newReport(ScheduledReportRequest req, RBACUser user)
            throws ApiProvidersException {
        ScheduledReportsResponse report = new ScheduledReportsResponse();
        // A new random id on every call, so the same definition sent twice makes two reports.
        report.id = UUID.randomUUID();
        report.ownerId = user.getId();
        report.ownerName = user.getUser().getUserName();
        // Defaults used when the request leaves them out: a period of 86400000 ms (one day), a run
        // at 00:00, and empty recipient lists. view and the test send rely on those lists being
        // non-null.
        report.searchPeriod = 86400000L;
        report.hour = 0;
        report.minute = 0;
        report.emails = new ArrayList<>();
        report.webhookIds = new ArrayList<>();
        // The required-field errors for name, query and frequency seed the map that apply adds to
        // and throws from, so a client sees every problem in one 400.
        apply(report, req, new ValidationErrors().required("name", "query", "frequency").validate(req).getErrors());
        return report;
    }

    /** Copies the set fields of the request onto the report, then checks the whole definition. */
    private static void apply(ScheduledReportsResponse report, ScheduledReportRequest req,
            Map<String, FieldErrors> errors) throws ApiProvidersException {
        // Each field is overwritten only by a non-null request value, so a field can be changed
        // but never cleared back to null this way.
        report.name = req.name != null ? req.name : report.name;
        report.description = req.description != null ? req.description : report.description;
        report.query = req.query != null ? req.query : report.query;
        report.searchPeriod = req.searchPeriod != null ? req.searchPeriod : report.searchPeriod;
        report.frequency = req.frequency != null ? req.frequency : report.frequency;
        report.hour = req.hour != null ? req.hour : report.hour;
        report.minute = req.minute != null ? req.minute : report.minute;
        report.dayOfWeek = req.dayOfWeek != null ? req.dayOfWeek : report.dayOfWeek;
        report.dayOfMonth = req.dayOfMonth != null ? req.dayOfMonth : report.dayOfMonth;
        report.enabled = req.enabled != null ? req.enabled : report.enabled;
        // The lists are copied, so later changes to the request's lists do not reach the report.
        report.emails = req.emails != null ? new ArrayList<>(req.emails) : report.emails;
        report.webhookIds = req.webhookIds != null ? new ArrayList<>(req.webhookIds) : report.webhookIds;
        // A null frequency is left to the required check; any other value outside the three names
        // is out of range.
        if (report.frequency != null && !FREQUENCIES.contains(report.frequency)) {
            errors.put("frequency", FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        // A period must be at least 1.
        check(errors, "searchPeriod", report.searchPeriod, 1, Long.MAX_VALUE);
        check(errors, "hour", report.hour, 0, 23);
        check(errors, "minute", report.minute, 0, 59);
        // dayOfWeek is required only for WEEKLY and dayOfMonth only for MONTHLY, but either is
        // range-checked whenever it is set, whatever the frequency.
        if ("WEEKLY".equals(report.frequency) && report.dayOfWeek == null) {
            errors.put("dayOfWeek", FieldErrors.FIELD_REQUIRED);
        }
        check(errors, "dayOfWeek", report.dayOfWeek, 1, 7);
        if ("MONTHLY".equals(report.frequency) && report.dayOfMonth == null) {
            errors.put("dayOfMonth", FieldErrors.FIELD_REQUIRED);
        }
        // Days of the month run only to 28, a day every month has.
        check(errors, "dayOfMonth", report.dayOfMonth, 1, 28);
        // All problems are gathered before this single throw. The half-filled report is then
        // discarded, since it is a new object on create and a copy on edit.
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid scheduled report.");
        }
    }

    private static void check(Map<String, FieldErrors> errors, String field, Number value, long min, long max) {
        // Compares as long, so it serves both Integer and Long fields. A null value is skipped,
        // and a field that already has an error keeps it; e.g. hour 24 or minute -1 become out of
        // range.
        if (value != null && (value.longValue() < min || value.longValue() > max) && !errors.containsKey(field)) {
            errors.put(field, FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
    }
}

/*
 * Exposes REST endpoints for listing, creating, reading, canceling and updating log export tasks,
 * and for sending a test notification email, by turning HTTP requests into Thrift calls on the log
 * export service. Each handler validates its input first (UUID format, or a JSON body checked by
 * an isValid* helper that fills a Thrift request object and returns an empty string on success or
 * a localized error message), then gets a client stub from ThriftStubsRegistry, calls the service,
 * and maps service failure to 500 and a missing task to 404. Successful changes are written to
 * both the application log and the audit log. Results are returned as JSON built by taskToJson and
 * tasksToJson.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.CancelExportTaskRequest;
import com.vmware.loginsight.logexport.CancelExportTaskResponse;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskSearchDateFilter;
import com.vmware.loginsight.logexport.ExportTaskSearchIntFilter;
import com.vmware.loginsight.logexport.ExportTaskSearchStringFilter;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTaskResponse;
import com.vmware.loginsight.logexport.GetExportTasksRequest;
import com.vmware.loginsight.logexport.GetExportTasksResponse;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.logexport.OrderExportTaskRequest;
import com.vmware.loginsight.logexport.OrderExportTaskResponse;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationResponse;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Request bodies are read raw and parsed here, not by Play's JSON parser. Every endpoint requires
 * VIEW on the EXPORT permission at class level, and the handlers that create or change tasks add
 * their own EDIT restriction.
 */
@BodyParser.Of(InMemoryRawParser.class)
@LifeCycle.TechPreview
@Authentication.Restriction(permission = "EXPORT", access = Capability.Access.VIEW)
public class LogExportController extends APIController {
    private static final Logger logger = CustomLogger.getLogger(LogExportController.class);
    /**
     * One audit logger is shared by all requests; it records successful operations together with
     * the acting user.
     */
    private final static AuditLogger auditLogger = new AuditLogger();
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");

    
    @Authentication.Authenticated
    @LifeCycle.TechPreview
    public Result getExportTasks(Http.Request request) throws Exception {
        // An empty body is allowed and means "no filters": the default GetExportTasksRequest is
        // sent unchanged.
        String jsonString = getStringBody(request);
        GetExportTasksRequest getExportTasksRequest = new GetExportTasksRequest();

        if (!jsonString.isEmpty()) {
            // The helper fills getExportTasksRequest in place. Its only failure is a body that
            // does not parse as a JSON object.
            String validationError = isValidGetTasksRequest(jsonString, getExportTasksRequest);
            if (!validationError.isEmpty())
                return badRequest(validationError);
        }

        final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
        GetExportTasksResponse response = client.getExportTasks(getExportTasksRequest);

        if (!response.isSuccess()) {
            logger.error("Failed to get export tasks");
            return internalServerError(response.getError());
        }

        // The count is the size of the list returned by the service. The audit entry names the
        // calling user, not the ownerId filter from the body.
        final String message = "Found " + response.getTasks().size() + " export tasks for \"" + getUser(request).getId().toString() + "\" user.";
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));
        return ok(JsonUtils.nodeToMap(tasksToJson(response.getTasks())));
    }

    
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "EXPORT", access = Capability.Access.EDIT)
    public Result addNewExportTask(Http.Request request) throws Exception {
        String jsonString = getStringBody(request);

        OrderExportTaskRequest orderExportTaskRequest = new OrderExportTaskRequest();
        // Validation stops at the first bad field and returns that field's message. Fields already
        // copied into the request are then discarded along with it.
        String validationError = isValidNewTaskRequest(request, jsonString, orderExportTaskRequest);
        if (!validationError.isEmpty())
            return badRequest(validationError);
        // The owner is always the authenticated caller, set after validation. The body has no way
        // to choose it, because the validator never reads an owner field.
        orderExportTaskRequest.setOwner(getUser(request).getId().toString());

        final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
        OrderExportTaskResponse response = client.orderExportTask(orderExportTaskRequest);

        if (!response.isSuccess()) {
            logger.error("Failed to create \"" + orderExportTaskRequest.getName() + "\" export task");
            return internalServerError(response.getError());
        }

        ObjectNode json = JsonUtils.newObject();
        // tasksInQueue tells the client how many tasks the service reports as queued after this
        // order. It comes straight from the service response.
        json.put("id", response.getId());
        json.put("tasksInQueue", response.getTasksInQueue());

        final String message = "Added " + response.getId() + " export task";
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));

        return ok(JsonUtils.nodeToMap(json));
    }

        
    @Authentication.Authenticated
    @LifeCycle.TechPreview
    public Result getExportTaskByUuid(Http.Request request, String uuid) throws Exception {
        String validationError;
        try {
            // Used only for its IllegalArgumentException, so a malformed id is rejected with 400
            // before any remote call is made.
            UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            validationError = I18nUtil.getMessage("controllers.LogExportController.invalidUuid");
            logger.info("Invalid UUID format.");
            return badRequest(validationError);
        }

        final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
        GetExportTaskResponse response = client.getExportTask(new GetExportTaskRequest(uuid));

        // isSuccess covers transport-level or service errors only. A successful lookup of an
        // unknown UUID instead returns a null task, which is handled below.
        if (!response.isSuccess()) {
            logger.error("Failed to get export task, UUID: " + uuid);
            return internalServerError(response.getError());
        }

        ExportTask task = response.getTask();
        if (task == null) {
            final String message = I18nUtil.getMessage("controllers.LogExportController.taskNotFound");
            logger.info("export task not found, UUID: " + uuid);
            return notFound(message);
        }

        final String message = "Found " + response.getTask().getName() + " export task, UUID: " + uuid;
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));

        return ok(JsonUtils.nodeToMap(taskToJson(response.getTask())));
    }

    
    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "EXPORT", access = Capability.Access.EDIT)
    public Result cancelExportTask(Http.Request request, String uuid) throws Exception {
        String validationError;
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            validationError = I18nUtil.getMessage("controllers.LogExportController.invalidUuid");
            logger.info("Invalid UUID format.");
            return badRequest(validationError);
        }

        final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
        // The task is fetched before canceling so its status can be checked, and so its name,
        // storage path and email are available for the notification. The cancel request itself
        // carries only the UUID.
        GetExportTaskResponse getExportTaskResponse = client.getExportTask(new GetExportTaskRequest(uuid));

        if (!getExportTaskResponse.isSuccess()) {
            logger.error("Failed to get export task, UUID: " + uuid);
            return internalServerError(getExportTaskResponse.getError());
        }

        ExportTask task = getExportTaskResponse.getTask();
        if (task == null) {
            final String message = I18nUtil.getMessage("controllers.LogExportController.taskNotFound");
            logger.info("export task not found, UUID: " + uuid);
            return notFound(message);
        }

        // Only QUEUED and IN_PROGRESS tasks can be canceled. Any other status is answered with 400
        // using the alreadyCanceled message.
        if ((task.getStatus() != ExportTaskStatus.QUEUED) && (task.getStatus() != ExportTaskStatus.IN_PROGRESS)) {
            String error = I18nUtil.getMessage("controllers.LogExportController.alreadyCanceled");
            logger.info("The export task has already been canceled, UUID: " + uuid);
            return badRequest(error);
        }

        CancelExportTaskResponse cancelExportTaskResponse = client.cancelExportTask(new CancelExportTaskRequest(uuid));

        if (!cancelExportTaskResponse.isSuccess()) {
            logger.error("Failed to cancel export task, UUID: " + uuid);
            return internalServerError(cancelExportTaskResponse.getError());
        }

        // Notification is best effort: any exception from the send is logged and swallowed, so the
        // cancel still returns 200 once the service has accepted it.
        if (task.isEmailNotificationEnabled() && StringUtils.notEmpty(task.getEmail())) {
            try {
                // Passes false as the fourth argument and CANCELED as the status.
                // sendTestNotification passes true there.
                client.sendExportTaskEmailNotification(new SendExportTaskEmailNotificationRequest(task.getName(), task.getStoragePath(), task.getEmail(), false, ExportTaskStatus.CANCELED));
            }
            catch (Exception e) {
                logger.info("Failed to send email notification");
            }
        }

        final String message = uuid + " export task canceled";
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));

        return ok();
    }

    
    @Authentication.Authenticated
    @LifeCycle.TechPreview
    public Result sendTestNotification(Http.Request request) throws Exception {
        String jsonString = getStringBody(request);

        ObjectNode json;
        try {
            // The body must be a JSON object with a non-empty "email" string; no other fields are
            // read.
            json = JsonUtils.parseToObjectWithException(jsonString);
        } catch (Exception e) {
            logger.info("Unable to parse request body to JSON");
            return badRequest(I18nUtil.getMessage("controllers.LogExportController.invalidJson"));
        }

        String email = JsonUtils.getString(json, "email");
        if (email == null || email.isEmpty()) {
            return badRequest(I18nUtil.getMessage("controllers.LogExportController.missingNotificationEmail"));
        }

        try {
            final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
            // Empty name and storage path, the flag true and IN_PROGRESS make up the test message.
            // Any exception, including a failed stub lookup, becomes a 500 with the
            // emailNotificationFailed message.
            client.sendExportTaskEmailNotification(new SendExportTaskEmailNotificationRequest("", "", email, true, ExportTaskStatus.IN_PROGRESS));
        }
        catch (Exception e) {
            String error = I18nUtil.getMessage("controllers.LogExportController.emailNotificationFailed");
            logger.info("Failed to send email notification");
            return internalServerError(error);
        }

        return ok("Email sent");
    }

    
    @Authentication.Authenticated
    @LifeCycle.TechPreview
    @Authentication.Restriction(permission = "EXPORT", access = Capability.Access.EDIT)
    public Result updateEmailNotificationSettings(Http.Request request, String uuid) throws Exception {
        String validationError;
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            validationError = I18nUtil.getMessage("controllers.LogExportController.invalidUuid");
            logger.info("Invalid UUID format.");
            return badRequest(validationError);
        }

        String jsonString = getStringBody(request);
        UpdateExportTaskEmailNotificationRequest updateExportTaskEmailNotificationRequest = new UpdateExportTaskEmailNotificationRequest();
        // The body is validated before the task lookup, so an invalid body never reaches the
        // service even when the UUID is unknown.
        validationError = isValidUpdateEmailNotificationRequest(jsonString, updateExportTaskEmailNotificationRequest);
        if (!validationError.isEmpty())
            return badRequest(validationError);

        final LogExport.Iface client = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
        GetExportTaskResponse getExportTaskResponse = client.getExportTask(new GetExportTaskRequest(uuid));

        if (!getExportTaskResponse.isSuccess()) {
            logger.error("Failed to get export task, UUID: " + uuid);
            return internalServerError(getExportTaskResponse.getError());
        }

        ExportTask task = getExportTaskResponse.getTask();
        if (task == null) {
            final String message = I18nUtil.getMessage("controllers.LogExportController.taskNotFound");
            logger.info("export task not found, UUID: " + uuid);
            return notFound(message);
        }

        // The update request is keyed by the id reported on the fetched task rather than by the
        // path parameter, so the task must exist first.
        updateExportTaskEmailNotificationRequest.setId(task.getId());
        UpdateExportTaskEmailNotificationResponse response = client.updateExportTaskEmailNotification(updateExportTaskEmailNotificationRequest);

        if (!response.isSuccess()) {
            logger.error("Failed to update export task email notification settings, UUID: " + uuid);
            return internalServerError(response.getError());
        }

        final String message = uuid + " export task email notification settings updated";
        logger.info(message);
        auditLogger.logAudit(message, getUser(request));
        return ok();
    }

    
    /**
     * Returns "" on success and a localized message on failure, and fills the request as a side
     * effect. Only a parse error fails: malformed filter entries are skipped, not reported.
     */
    private static String isValidGetTasksRequest(String jsonString, GetExportTasksRequest request) {
        ObjectNode json;
        try {
            json = JsonUtils.parseToObjectWithException(jsonString);
        } catch (Exception e) {
            logger.info("Unable to parse request body to JSON");
            return I18nUtil.getMessage("controllers.LogExportController.invalidJson");
        }

        String userId = JsonUtils.getString(json, "ownerId");
        // Absent ownerId leaves the request's user id unset, so no owner filter is applied from
        // the body.
        if (userId != null)
            request.setUserId(userId);

        ArrayList<ExportTaskSearchDateFilter> exportTaskSearchDateFilters = new ArrayList<>();
        ArrayNode dateFilters = JsonUtils.getArray(json, "dateFilters");
        if (dateFilters != null && dateFilters.isArray()) {
            Iterator<JsonNode> it = dateFilters.elements();
            while (it.hasNext()) {
                JsonNode filter = it.next();
                String columnName = JsonUtils.getString(filter, "columnName");
                long from = JsonUtils.getLong(filter, "from");
                long to = JsonUtils.getLong(filter, "to");
                // Both bounds must be positive for an entry to be kept. For example,
                // {"columnName":"createDate","from":0,"to":5} is silently dropped because from is
                // not greater than 0.
                if ((columnName != null) && (!columnName.isEmpty()) && (from > 0) && (to > 0))
                    exportTaskSearchDateFilters.add(new ExportTaskSearchDateFilter(columnName, from, to));
            }
        }
        // The date, string and int filter lists are always set, even when empty or when the key is
        // absent, so the service never receives them unset.
        request.setDateFilters(exportTaskSearchDateFilters);

        ArrayList<ExportTaskSearchStringFilter> exportTaskSearchStringFilters = new ArrayList<>();
        ArrayNode stringFilters = JsonUtils.getArray(json, "stringFilters");
        if (stringFilters != null && stringFilters.isArray()) {
            Iterator<JsonNode> it = stringFilters.elements();
            while (it.hasNext()) {
                JsonNode filter = it.next();
                String columnName = JsonUtils.getString(filter, "columnName");
                String value = JsonUtils.getString(filter, "value");
                // Entries need both a non-empty column name and a non-empty value; anything else
                // is skipped.
                if ((columnName != null) && (!columnName.isEmpty()) && (value != null) && (!value.isEmpty()))
                    exportTaskSearchStringFilters.add(new ExportTaskSearchStringFilter(columnName, value));
            }
        }
        request.setStringFilters(exportTaskSearchStringFilters);

        ArrayList<ExportTaskSearchIntFilter> exportTaskSearchIntFilters = new ArrayList<>();
        ArrayNode intFilters = JsonUtils.getArray(json, "intFilters");
        if (intFilters != null && intFilters.isArray()) {
            Iterator<JsonNode> it = intFilters.elements();
            while (it.hasNext()) {
                JsonNode filter = it.next();
                String columnName = JsonUtils.getString(filter, "columnName");
                int value = JsonUtils.getInt(filter, "value");
                // Only strictly positive integer values are kept, so a filter for the value 0
                // cannot be expressed.
                if ((columnName != null) && (!columnName.isEmpty()) && (value > 0))
                    exportTaskSearchIntFilters.add(new ExportTaskSearchIntFilter(columnName, value));
            }
        }
        request.setIntFilters(exportTaskSearchIntFilters);

        String orderByColumn = JsonUtils.getString(json, "orderByColumn");
        // An empty or missing orderByColumn leaves the request's default ordering column
        // untouched.
        if ((orderByColumn != null) && (!orderByColumn.isEmpty()))
            request.setOrderByColumn(orderByColumn);

        // asc is always written, whatever getBool yields for a missing key.
        request.setAsc(JsonUtils.getBool(json, "asc"));
        return "";
    }

    
    /**
     * Checks run in a fixed order: name, storage path, query, export format, email, and
     * notification flag. The first failure ends validation and returns its message.
     */
    private static String isValidNewTaskRequest(Http.Request request, String jsonString, OrderExportTaskRequest orderExportTaskRequest) {
        ObjectNode json;
        try {
            json = JsonUtils.parseToObjectWithException(jsonString);
        } catch (Exception e) {
            logger.info("Unable to parse request body to JSON");
            return I18nUtil.getMessage("controllers.LogExportController.invalidJson");
        }

        String name = JsonUtils.getString(json, "name");

        if (name != null && !name.isEmpty())
            orderExportTaskRequest.setName(name);
        else {
            logger.info("Export task name is missing.");
            return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskName");
        }

        String storagePath = JsonUtils.getString(json, "storagePath");
        if (storagePath == null || storagePath.isEmpty()){
            logger.info("Export storage path is missing.");
            return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskStoragePath");
        }
        else {
            if (Pattern.compile("(^nfs://)").matcher(storagePath).find())
                orderExportTaskRequest.setStoragePath(storagePath);
            else {
                logger.info("Invalid NFS path syntax.");
                return I18nUtil.getMessage("controllers.LogExportController.invalidNfsPath");
            }
        }

        String query = JsonUtils.getString(json, "query");
        if ((query != null) && (!query.isEmpty())) {
            // The query is resolved against the caller's RBAC user, so the PIQL stored on the task
            // reflects that user's view.
            User user = User.fromRBACUser(getUser(request));

            // A non-JSON query is simplified PIQL; a JSON query holds search parameters
            if (!JsonUtils.isValidJson(query)) {
                try {
                    // The simplified query is bounded to results 1 through 20000. A PiqlException
                    // from it is reported as invalidQuery.
                    SimplifiedQueryBuilder queryBuilder =
                            new SimplifiedQueryBuilder(user).setConstraints(query).setResultsFrom(1L).setResultsTo(20000L);
                    query = queryBuilder.getPiql();
                } catch (PiqlException e) {
                    logger.info("Invalid simplified piql syntax.");
                    return I18nUtil.getMessage("controllers.LogExportController.invalidQuery");
                }
            } else {
                // Only the simplified path catches its exception. Any exception thrown while
                // building or converting JSON search parameters propagates out of
                // addNewExportTask.
                LogSearchParamsHelper helper = new LogSearchParamsBuilder().constructFromQuery(query, user);
                // Events are forced into descending order whatever sort the JSON parameters asked
                // for.
                helper.setEventSortOrder(OrderDirection.DESC);
                query = helper.toMessageQuery(user).piql;
            }
            orderExportTaskRequest.setQuery(query);
        } else {
            logger.info("Export query is missing.");
            return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskQuery");
        }

        int exportFormat = JsonUtils.getInt(json, "exportFormat");
        // A positive number is taken as an ExportFormat enum value and must be one the enum knows.
        // Anything else falls through to parsing the field as a name.
        if (exportFormat > 0) {
            if (ExportFormat.findByValue(exportFormat) == null) {
                logger.info("Export format is missing or has invalid value.");
                return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskExportFormat");
            }
        }
        else {
            String exportFormatString = JsonUtils.getString(json, "exportFormat");
            if (exportFormatString == null) {
                logger.info("Export format is missing or has invalid value.");
                return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskExportFormat");
            }
            // Names compare case-insensitively against the enum constants. For example, "Csv"
            // lowercases to "csv", matches ExportFormat.CSV, and is stored as CSV's numeric value.
            // Only RAW, CSV and JSON are accepted by name.
            exportFormatString = exportFormatString.toLowerCase();
            if (ExportFormat.RAW.toString().toLowerCase().equals(exportFormatString))
                exportFormat = ExportFormat.RAW.getValue();
            else if (ExportFormat.CSV.toString().toLowerCase().equals(exportFormatString))
                exportFormat = ExportFormat.CSV.getValue();
            else if (ExportFormat.JSON.toString().toLowerCase().equals(exportFormatString))
                exportFormat = ExportFormat.JSON.getValue();
            else {
                logger.info("Export format is missing or has invalid value.");
                return I18nUtil.getMessage("controllers.LogExportController.missingExportTaskExportFormat");
            }
        }
        orderExportTaskRequest.setExportFormat(exportFormat);

        String email = JsonUtils.getString(json, "email");
        if (email == null) {
            // Missing email is normalized to "" so the checks below and the stored request never
            // see null.
            email = "";
        }
        if (!email.isEmpty() && !validateEmail(email))
            return I18nUtil.getMessage("controllers.LogExportController.invalidNotificationEmail");
        orderExportTaskRequest.setEmail(email);

        boolean emailNotificationEnabled = JsonUtils.getBool(json, "emailNotificationEnabled");
        orderExportTaskRequest.setEmailNotificationEnabled(emailNotificationEnabled);

        // Enabling notification requires an email. A valid email with the flag false is still
        // stored on the task.
        if (emailNotificationEnabled && email.isEmpty())
            return I18nUtil.getMessage("controllers.LogExportController.missingNotificationEmail");

        return "";
    }

    /**
     * Applies the same email rules as isValidNewTaskRequest: a missing email becomes "", a
     * non-empty email must match the regex, and enabling notification requires an email. It
     * returns "" on success.
     */
    private static String isValidUpdateEmailNotificationRequest(String jsonString, UpdateExportTaskEmailNotificationRequest request) {
        ObjectNode json;
        try {
            json = JsonUtils.parseToObjectWithException(jsonString);
        } catch (Exception e) {
            logger.info("Unable to parse request body to JSON");
            return I18nUtil.getMessage("controllers.LogExportController.invalidJson");
        }

        String email = JsonUtils.getString(json, "email");
        if (email == null) {
            email = "";
        }
        if (!email.isEmpty() && !validateEmail(email))
            return I18nUtil.getMessage("controllers.LogExportController.invalidNotificationEmail");
        request.setEmail(email);

        boolean emailNotificationEnabled = JsonUtils.getBool(json, "emailNotificationEnabled");
        request.setEmailNotificationEnabled(emailNotificationEnabled);

        if (emailNotificationEnabled && email.isEmpty())
            return I18nUtil.getMessage("controllers.LogExportController.missingNotificationEmail");

        return "";
    }

    private static boolean validateEmail(String emailStr) {
        // Uppercasing does not change which inputs match, since every class in the pattern accepts
        // either case. find() behaves as a whole-string match because of the pattern's anchors.
        return VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr.toUpperCase()).find();
    }

    /**
     * Enum fields are emitted as their numeric values, so exportFormat here is the same number
     * addNewExportTask accepts as numeric input. Dates and other fields are copied as the service
     * returned them.
     */
    private static ObjectNode taskToJson(ExportTask task) {
        ObjectNode json = JsonUtils.newObject();
        json.put("ownerId", task.getOwner());
        json.put("ownerName", task.getOwnerName());
        json.put("id", task.getId());
        json.put("name", task.getName());
        json.put("storagePath", task.getStoragePath());
        json.put("exportFormat", task.getExportFormat().getValue());
        json.put("query", task.getQuery());
        json.put("createDate", task.getCreateDate());
        json.put("startDate", task.getStartDate());
        json.put("endDate", task.getEndDate());
        json.put("status", task.getStatus().getValue());
        json.put("progress", task.getProgress());
        json.put("errorString", task.getErrorString());
        json.put("filePath", task.getFilePath());
        json.put("priorityInQueue", task.getPriorityInQueue());

        json.put("email", task.getEmail());
        json.put("emailNotificationEnabled", task.isEmailNotificationEnabled());

        return json;
    }

    /**
     * Null entries in the service's list are skipped. The result is wrapped as {"tasks":[...]},
     * and an empty list yields an empty array rather than a missing key.
     */
    private static ObjectNode tasksToJson(List<ExportTask> tasks) {
        ObjectNode json = JsonUtils.newObject();
        ArrayNode arr = JsonUtils.newArray();
        for (ExportTask task : tasks) {
            if (task == null) continue;
            arr.add(taskToJson(task));
        }
        json.set("tasks", arr);
        return json;
    }
}

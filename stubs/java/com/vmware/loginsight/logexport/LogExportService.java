// Stand-in for the product's log export service (a separate service reached over Thrift): keeps the
// export tasks in memory and runs them one at a time against the event store. A task's PIQL query
// selects the events; they are written in the task's format (one text a line, CSV or a JSON array)
// to a file in the folder that stands for its NFS path: nfs://host/dir becomes
// <data folder>/nfs/host/dir. Its e-mail notifications go over SMTP to the server of SmtpConfig.
package com.vmware.loginsight.logexport;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LogExportService implements LogExport.Iface {
    private static final Logger logger = CustomLogger.getLogger(LogExportService.class);
    private static final LogExportService instance = new LogExportService();

    private final Map<String, ExportTask> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ExportTask> queue = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory("LogExport"));

    public static LogExportService getInstance() {
        return instance;
    }

    @Override
    public OrderExportTaskResponse orderExportTask(OrderExportTaskRequest request) {
        ExportFormat format = ExportFormat.findByValue(request.exportFormat);
        if (format == null) {
            return new OrderExportTaskResponse("Unknown export format " + request.exportFormat, null, 0);
        }
        try {
            EventQuery.parsePiql(request.query);
        } catch (IllegalArgumentException e) {
            return new OrderExportTaskResponse("Invalid query: " + e.getMessage(), null, 0);
        }
        ExportTask task = new ExportTask();
        task.id = UUID.randomUUID().toString();
        task.owner = request.owner;
        RBACUser owner = new RBACUserDAO(Collections.emptySet()).getUser(UUID.fromString(request.owner));
        task.ownerName = owner == null ? null : owner.getUser().getUserName();
        task.name = request.name;
        task.storagePath = request.storagePath;
        task.exportFormat = format;
        task.query = request.query;
        task.createDate = System.currentTimeMillis();
        task.email = request.email;
        task.emailNotificationEnabled = request.emailNotificationEnabled;
        int queued;
        synchronized (this) {
            tasks.put(task.id, task);
            queue.add(task);
            queued = renumber();
        }
        worker.execute(() -> run(task));
        return new OrderExportTaskResponse(null, task.id, queued);
    }

    @Override
    public GetExportTaskResponse getExportTask(GetExportTaskRequest request) {
        return new GetExportTaskResponse(tasks.get(request.uuid));
    }

    /** A task still queued or running stops; a finished one stays as it is. */
    @Override
    public CancelExportTaskResponse cancelExportTask(CancelExportTaskRequest request) {
        ExportTask task = tasks.get(request.uuid);
        synchronized (this) {
            if (task == null || (task.status != ExportTaskStatus.QUEUED && task.status != ExportTaskStatus.IN_PROGRESS)) {
                return new CancelExportTaskResponse("No queued or running export task " + request.uuid);
            }
            task.status = ExportTaskStatus.CANCELED;
            task.endDate = System.currentTimeMillis();
            queue.remove(task);
            renumber();
        }
        return new CancelExportTaskResponse(null);
    }

    @Override
    public UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(
            UpdateExportTaskEmailNotificationRequest request) {
        ExportTask task = tasks.get(request.id);
        if (task == null) {
            return new UpdateExportTaskEmailNotificationResponse("No export task " + request.id);
        }
        task.email = request.email;
        task.emailNotificationEnabled = request.emailNotificationEnabled;
        return new UpdateExportTaskEmailNotificationResponse(null);
    }

    /** Columns are the task's field names (ownerId names the owner); enums compare by value. */
    @Override
    public GetExportTasksResponse getExportTasks(GetExportTasksRequest request) {
        try {
            Predicate<ExportTask> filter = task -> request.userId == null || request.userId.equals(task.owner);
            for (ExportTaskSearchDateFilter f : request.dateFilters) {
                Field column = column(f.columnName);
                filter = filter.and(task -> {
                    long date = (long) value(column, task);
                    return date >= f.from && date <= f.to;
                });
            }
            for (ExportTaskSearchStringFilter f : request.stringFilters) {
                Field column = column(f.columnName);
                filter = filter.and(task -> String.valueOf(value(column, task)).toLowerCase().contains(f.value.toLowerCase()));
            }
            for (ExportTaskSearchIntFilter f : request.intFilters) {
                Field column = column(f.columnName);
                filter = filter.and(task -> value(column, task) instanceof Number
                    && ((Number) value(column, task)).intValue() == f.value);
            }
            Field order = column(request.orderByColumn);
            Comparator<ExportTask> byColumn = Comparator.nullsFirst(Comparator.comparing(task -> (Comparable) value(order, task),
                Comparator.nullsFirst(Comparator.naturalOrder())));
            List<ExportTask> found = new ArrayList<>();
            synchronized (tasks) {
                tasks.values().stream().filter(filter).forEach(found::add);
            }
            found.sort(request.asc ? byColumn : byColumn.reversed());
            return new GetExportTasksResponse(null, found);
        } catch (IllegalArgumentException e) {
            return new GetExportTasksResponse(e.getMessage(), null);
        }
    }

    @Override
    public void sendExportTaskEmailNotification(SendExportTaskEmailNotificationRequest request) throws TException {
        SmtpConfig smtp = ConfigReader.getConfigSection(SmtpConfig.class);
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtp.server);
        properties.put("mail.smtp.port", String.valueOf(smtp.port));
        properties.put("mail.smtp.ssl.enable", String.valueOf(smtp.sslEnabled));
        properties.put("mail.smtp.starttls.enable", String.valueOf(smtp.startTls));
        properties.put("mail.smtp.auth", String.valueOf(StringUtils.notEmpty(smtp.username)));
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(StringUtils.notEmpty(smtp.sender) ? smtp.sender : "noreply@localhost"));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(request.email));
            if (request.isTest) {
                message.setSubject("Log export: test notification");
                message.setText("E-mail notifications of log export tasks reach this address.");
            } else {
                message.setSubject("Log export task \"" + request.taskName + "\": " + request.status);
                message.setText("The log export task \"" + request.taskName + "\" to " + request.storagePath + " is "
                    + request.status + ".");
            }
            if (StringUtils.notEmpty(smtp.username)) {
                Transport.send(message, smtp.username, smtp.password);
            } else {
                Transport.send(message);
            }
        } catch (Exception e) {
            throw new TException("Unable to send the notification to " + request.email + ": " + e.getMessage(), e);
        }
    }

    private void run(ExportTask task) {
        synchronized (this) {
            if (task.status != ExportTaskStatus.QUEUED) {
                return;
            }
            queue.remove(task);
            renumber();
            task.status = ExportTaskStatus.IN_PROGRESS;
            task.startDate = System.currentTimeMillis();
        }
        try {
            List<StoredEvent> events = EventStore.getInstance().search(EventQuery.parsePiql(task.query));
            File file = target(task);
            file.getParentFile().mkdirs();
            task.filePath = file.getAbsolutePath();
            try (OutputStream out = new FileOutputStream(file)) {
                write(task, events, out);
            }
            finish(task, ExportTaskStatus.COMPLETED, null);
        } catch (Exception e) {
            logger.warn("Export task " + task.id + " failed: " + e.getMessage());
            finish(task, ExportTaskStatus.FAILED, e.getMessage());
        }
    }

    private void finish(ExportTask task, ExportTaskStatus status, String error) {
        synchronized (this) {
            if (task.status != ExportTaskStatus.IN_PROGRESS) {
                return;
            }
            task.status = status;
            task.errorString = error;
            task.endDate = System.currentTimeMillis();
        }
        if (task.emailNotificationEnabled && StringUtils.notEmpty(task.email)) {
            try {
                sendExportTaskEmailNotification(new SendExportTaskEmailNotificationRequest(task.name, task.storagePath,
                    task.email, false, status));
            } catch (TException e) {
                logger.warn(e.getMessage());
            }
        }
    }

    /** Writes the events, raising the progress as it goes; stops when the task is canceled. */
    private static void write(ExportTask task, List<StoredEvent> events, OutputStream out) throws Exception {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonGenerator json = task.exportFormat == ExportFormat.JSON ? new ObjectMapper().getFactory().createGenerator(writer) : null;
        Set<String> names = new LinkedHashSet<>();
        events.forEach(event -> names.addAll(event.getFields().keySet()));
        if (json != null) {
            json.writeStartArray();
        } else if (task.exportFormat == ExportFormat.CSV) {
            writer.write(csv("timestamp") + "," + csv("text"));
            for (String name : names) {
                writer.write("," + csv(name));
            }
            writer.write("\n");
        }
        for (int i = 0; i < events.size() && task.status == ExportTaskStatus.IN_PROGRESS; i++) {
            StoredEvent event = events.get(i);
            if (json != null) {
                json.writeStartObject();
                json.writeNumberField("timestamp", event.getTimestamp());
                json.writeStringField("text", event.getText());
                json.writeObjectFieldStart("fields");
                for (Map.Entry<String, String> field : event.getFields().entrySet()) {
                    json.writeStringField(field.getKey(), field.getValue());
                }
                json.writeEndObject();
                json.writeEndObject();
            } else if (task.exportFormat == ExportFormat.CSV) {
                writer.write(event.getTimestamp() + "," + csv(event.getText()));
                for (String name : names) {
                    String value = event.getFields().get(name);
                    writer.write("," + (value == null ? "" : csv(value)));
                }
                writer.write("\n");
            } else {
                writer.write(event.getText() + "\n");
            }
            task.progress = (i + 1) * 100 / events.size();
        }
        if (json != null) {
            json.writeEndArray();
            json.flush();
        }
        writer.flush();
        if (events.isEmpty()) {
            task.progress = 100;
        }
    }

    private static String csv(String value) {
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /** The file that stands for the task's export on its NFS share; it may not leave the nfs folder. */
    private static File target(ExportTask task) throws Exception {
        URI uri = URI.create(task.storagePath);
        File base = new File(FileManager.getUnsafeLocationInApplication("nfs")).getCanonicalFile();
        File folder = new File(new File(base, uri.getHost() == null ? "" : uri.getHost()), uri.getPath() == null ? "" : uri.getPath())
            .getCanonicalFile();
        if (!folder.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("The storage path leaves its share: " + task.storagePath);
        }
        String extension = task.exportFormat == ExportFormat.CSV ? ".csv" : task.exportFormat == ExportFormat.JSON ? ".json" : ".log";
        return new File(folder, task.name.replaceAll("[^\\w.-]", "_") + "-" + task.id + extension);
    }

    /** Numbers the queued tasks from 1 and answers how many there are. */
    private int renumber() {
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).priorityInQueue = i + 1;
        }
        synchronized (tasks) {
            tasks.values().stream().filter(t -> !queue.contains(t)).forEach(t -> t.priorityInQueue = 0);
        }
        return queue.size();
    }

    private static Field column(String name) {
        try {
            Field field = ExportTask.class.getDeclaredField("ownerId".equals(name) ? "owner" : name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Unknown column " + name);
        }
    }

    private static Object value(Field column, ExportTask task) {
        try {
            Object value = column.get(task);
            return value instanceof ExportFormat ? (Object) ((ExportFormat) value).getValue()
                : value instanceof ExportTaskStatus ? (Object) ((ExportTaskStatus) value).getValue() : value;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Unreadable column " + column.getName());
        }
    }
}

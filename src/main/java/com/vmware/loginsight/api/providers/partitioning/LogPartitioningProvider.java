package com.vmware.loginsight.api.providers.partitioning;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ConfigRulesProvider;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.LogPartitionConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The data partitions, kept in the partition configuration section that the daemon applies. An
 * nfs:// archive location is reached through its mount point: nfs/&lt;host&gt;/&lt;path&gt; under
 * the data folder.
 */
public class LogPartitioningProvider extends ConfigRulesProvider<LogPartitionConfig, LogPartitionConfig.Partition> {
    private static final LogPartitioningProvider instance = new LogPartitioningProvider();
    /**
     * For example, "web_logs2" passes and "web-logs" fails.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");
    /**
     * One filter clause: an identifier, = or !=, then at least one non-space character. "app =
     * nginx*" and "host!=db1" match; "= x" and "app=" don't.
     */
    private static final Pattern CLAUSE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*\\s*!?=\\s*\\S.*");

    /** How a partition stands now. */
    public static class PartitionStatus {
        public String id;
        public String name;
        /** ACTIVE, or DISABLED when no events go to it. */
        public String state;
        public int retentionPeriod;
        /** The archive location's test, when archiving is on. */
        public LogPartitioningArchiveTestResponse archive;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private LogPartitioningProvider() {
        super(LogPartitionConfig.class, LogPartitionConfig.Partition.class, "data partition");
    }

    public static LogPartitioningProvider getInstance() {
        return instance;
    }

    @Override
    protected List<LogPartitionConfig.Partition> rules(LogPartitionConfig section) {
        return section.getPartitions();
    }

    @Override
    protected void validate(LogPartitionConfig.Partition partition) throws ApiProvidersException {
        // The checks run in order and stop at the first failure, so an error names one field.
        if (!NAME.matcher(partition.name).matches()) {
            throw invalid("name", "may hold only letters, digits and underscores");
        }
        if (StringUtils.empty(partition.filter)) {
            throw invalid("filter", "is required");
        }
        // Splits on "and" in any case with whitespace around it, so "app=web AND host!=db1" gives
        // two clauses.
        for (String clause : partition.filter.split("(?i)\\s+and\\s+")) {
            if (!CLAUSE.matcher(clause.trim()).matches()) {
                throw invalid("filter", "has a clause that is not field=value or field!=value: " + clause);
            }
        }
        if (partition.retentionPeriod < 1) {
            throw invalid("retentionPeriod", "must be at least one day");
        }
        // Here archiving needs only a location that maps. Whether the folder can be written is
        // reported by notes, not enforced.
        if (partition.archiveEnabled && mountPoint(partition.archiveLocation) == null) {
            throw invalid("archiveLocation", "must be an nfs://host/path location when archiving is enabled");
        }
    }

    public LogPartitionConfig.Partition getConfigById(String id) throws ApiProvidersException {
        return getById(id);
    }

    public PartitionStatus getStatusById(String id) throws ApiProvidersException {
        LogPartitionConfig.Partition partition = getById(id);
        PartitionStatus status = new PartitionStatus();
        status.id = partition.id;
        status.name = partition.name;
        status.state = partition.enabled ? "ACTIVE" : "DISABLED";
        status.retentionPeriod = partition.retentionPeriod;
        // Probes the archive folder on every status read. archive stays null when archiving is
        // off.
        status.archive = partition.archiveEnabled ? test(partition.archiveLocation) : null;
        return status;
    }

    public LogPartitioningConfigResponse add(LogPartitioningRequestResponse request, RBACUser user) throws ApiProvidersException {
        // The (Object) cast picks the inherited add, which returns the new id. Reading the
        // partition back by that id means the notes describe what was stored.
        return notes(getById(add((Object) request, user)));
    }

    /** Changes the partition the request's id names. */
    public LogPartitioningConfigResponse edit(LogPartitioningRequestResponse request, RBACUser user) throws ApiProvidersException {
        // The id comes from the body and is checked here, before the inherited edit runs.
        if (request == null || StringUtils.empty(request.id)) {
            throw invalid("id", "is required");
        }
        return notes(edit(request, request.id, user));
    }

    public LogPartitioningArchiveTestResponse testArchive(LogPartitioningRequestResponse request) throws ApiProvidersException {
        // A location that doesn't map is rejected first, so test never gets a null folder.
        if (request == null || mountPoint(request.archiveLocation) == null) {
            throw invalid("archiveLocation", "must be an nfs://host/path location");
        }
        return test(request.archiveLocation);
    }

    private static LogPartitioningConfigResponse notes(LogPartitionConfig.Partition partition) {
        // info and warning are empty strings, never null, when there is nothing to report.
        String info = partition.enabled ? "" : "The partition is disabled: no events are stored in it.";
        String warning = "";
        if (partition.archiveEnabled) {
            // A failed write test doesn't undo the save; it only becomes a warning.
            LogPartitioningArchiveTestResponse archive = test(partition.archiveLocation);
            warning = archive.success ? "" : "Events can't be archived now: " + archive.message;
        }
        return new LogPartitioningConfigResponse(info, warning);
    }

    /** Writes and removes a file at the location. */
    private static LogPartitioningArchiveTestResponse test(String location) {
        LogPartitioningArchiveTestResponse response = new LogPartitioningArchiveTestResponse();
        response.archiveLocation = location;
        File dir = mountPoint(location);
        try {
            // A missing folder becomes an IOException, so it ends in the same failure message as a
            // refused write.
            if (!dir.isDirectory()) {
                throw new IOException("the location does not exist or is not a folder");
            }
            // Creating and deleting a uniquely named temp file proves write and delete rights
            // without leaving a file behind or clashing with existing ones.
            Files.delete(Files.createTempFile(dir.toPath(), "archive-test", ".tmp"));
            response.success = true;
            response.message = "Archives can be written to " + location + ".";
        } catch (IOException | SecurityException e) {
            response.message = "Unable to write to " + location + ": " + e.getMessage();
        }
        return response;
    }

    /** The folder an nfs://host/path location is mounted at, or null when it names none. */
    private static File mountPoint(String location) {
        // Any parse failure, a null location included, yields null rather than an exception.
        try {
            URI uri = new URI(location);
            String path = uri.getPath();
            if (!"nfs".equalsIgnoreCase(uri.getScheme()) || StringUtils.empty(uri.getHost()) || path == null
                    || path.length() < 2 || path.contains("..")) {
                return null;
            }
            return new File(FileManager.getUnsafeLocationInApplication("nfs/" + uri.getHost() + path));
        } catch (Exception e) {
            return null;
        }
    }
}

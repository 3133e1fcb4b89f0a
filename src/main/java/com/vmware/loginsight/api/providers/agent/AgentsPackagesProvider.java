/*
 * Serves agent install packages from one folder, plus a switch that decides whether agents are
 * offered newer ones. What a package is comes only from its file name, parsed by
 * AgentInfo.fromFileName. getAgentInfo scans the folder for the best match, and getNewerAgentInfo
 * builds on it to compare against an agent's own version. A shared set of names being copied keeps
 * listing, download and delete away from a half-written file, so storeNewPackage reserves a name
 * before copying and releases it afterwards.
 */
package com.vmware.loginsight.api.providers.agent;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent install packages, files in the data folder's agent-packages folder, and whether agents
 * are offered newer ones (auto-update).
 */
public class AgentsPackagesProvider {
    /** A package file being sent. */
    public static class DownloadInputStream extends FilterInputStream {
        /**
         * Only code in this package can wrap a stream, so getAgentFile is where these come from;
         * the caller gets an open file stream and must close it.
         */
        DownloadInputStream(InputStream in) {
            super(in);
        }
    }

    private static final AgentsPackagesProvider instance = new AgentsPackagesProvider();

    private final File directory = new File(FileManager.getUnsafeLocationInApplication("agent-packages"));
    /** Names of the packages being written; they cannot be read until done. */
    private final Set<String> storing = ConcurrentHashMap.newKeySet();
    /**
     * volatile so a change made by enableAutoUpdate on one request thread is seen by the others
     * without locking; the single instance starts with it off.
     */
    private volatile boolean autoUpdate = false;

    public static AgentsPackagesProvider getInstance() {
        return instance;
    }

    /** The newest package of the type and bitness asked for, or the one of the version asked for. */
    public AgentInfo getAgentInfo(AgentsUpdateRequest request) throws ApiProvidersException {
        AgentInfo best = null;
        // listFiles gives null when the folder is missing or cannot be read, which is treated as
        // an empty folder and ends in the 404 below.
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // A file still being copied is skipped, and so is any name fromFileName cannot parse
            // (it returns null).
            AgentInfo info = storing.contains(file.getName()) ? null : AgentInfo.fromFileName(file.getName());
            // An empty requested version picks the newest; otherwise the version text must be
            // equal, so "8.1" does not find a file holding "8.1.0" even though compareVersions
            // calls them equal. Among equal versions the first one listed stays, and listFiles
            // promises no order.
            if (info != null && info.packageType.equals(request.packageType) && info.osBitness == request.osBitness
                    && (request.version.isEmpty() || info.version.equals(request.version))
                    && (best == null || compareVersions(info.version, best.version) > 0)) {
                best = info;
            }
        }
        if (best == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No " + request.osBitness + "-bit " + request.packageType
                + " agent package" + (request.version.isEmpty() ? "" : " of version " + request.version) + ".");
        }
        return best;
    }

    /** The newest package of the agent's kind when it is newer than the agent's version and auto-update is on. */
    public AgentInfo getNewerAgentInfo(AgentsUpdateRequest request) throws ApiProvidersException {
        if (!autoUpdate) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Agent auto-update is off.");
        }
        // A null version becomes "" in the constructor, so this asks for the newest package of the
        // same type and bitness; when there is none, the 404 from getAgentInfo passes through.
        AgentInfo newest = getAgentInfo(new AgentsUpdateRequest(request.packageType, null, request.osBitness));
        // Equal or older is refused: with 8.1.0-5 as both the agent's version and the newest
        // package the agent gets "newest version", while 8.1.0-6 would be returned.
        if (compareVersions(newest.version, request.version) <= 0) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "The agent has the newest version.");
        }
        return newest;
    }

    public DownloadInputStream getAgentFile(String fileName) throws ApiProvidersException {
        File file = packageFile(fileName);
        // Checked before opening so a client never reads a partly copied file; the 503 tells it to
        // retry.
        if (storing.contains(file.getName())) {
            throw new ApiProvidersException(HttpResponseCode.SERVICE_UNAVAILABLE, "The agent package " + fileName
                + " is being stored; try again later.");
        }
        try {
            return new DownloadInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No agent package " + fileName + ".");
        }
    }

    /** Copies the uploaded file in under its name, which must tell the package's type and version. */
    public void storeNewPackage(String fileName, File file) throws ApiProvidersException {
        File target = packageFile(fileName);
        if (AgentInfo.fromFileName(target.getName()) == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "An agent package's name must end in one of "
                + AgentsUpdateRequest.PACKAGE_TYPES + " and hold its version, such as agent-8.1.0-123.rpm.");
        }
        // add returns false when another upload holds the same name, so two copies never write one
        // file at once.
        if (!storing.add(target.getName())) {
            throw new ApiProvidersException(HttpResponseCode.CONFLICT, "The agent package " + fileName + " is being stored already.");
        }
        try {
            Files.createDirectories(directory.toPath());
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Unable to store the agent package: " + e.getMessage());
        } finally {
            // In finally so a failed copy releases the name as well.
            storing.remove(target.getName());
        }
    }

    public void deletePackageByName(String fileName) throws ApiProvidersException {
        File file = packageFile(fileName);
        // A package being stored, a name that is not a regular file, and a failed delete all come
        // back as the same 404.
        if (storing.contains(file.getName()) || !file.isFile() || !file.delete()) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No agent package " + fileName + ".");
        }
    }

    public void enableAutoUpdate(AgentsAutoUpdateRequest request) throws ApiProvidersException {
        if (request == null || request.enabled == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                Collections.singletonMap("enabled", CommonErrors.FieldErrors.FIELD_REQUIRED), "Invalid request body.");
        }
        autoUpdate = request.enabled;
    }

    public boolean isAutoUpdateEnabled() {
        return autoUpdate;
    }

    /** The package's file; a name that could leave the folder is refused. */
    private File packageFile(String fileName) throws ApiProvidersException {
        // No path separators are allowed and the first character cannot be a dot, so "..",
        // ".hidden" and "a/b" are refused while "agent-8.1.0-123.rpm" passes.
        if (fileName == null || !fileName.matches("[A-Za-z0-9_+-][A-Za-z0-9._+-]*")) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid agent package name.");
        }
        return new File(directory, fileName);
    }

    /** Compares dotted versions with an optional build ("8.10.0-12") number by number. */
    static int compareVersions(String a, String b) {
        // Parts split on dots and dashes are compared as longs, and a side that runs out counts as
        // 0: "8.10.0-12" against "8.9.1" is decided at the second part, 10 > 9, while "8.1" equals
        // "8.1.0".
        String[] x = a.split("[.-]");
        String[] y = b.isEmpty() ? new String[0] : b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}

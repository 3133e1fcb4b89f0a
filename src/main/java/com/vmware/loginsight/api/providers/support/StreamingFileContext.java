package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

import play.mvc.Result;
import play.mvc.Results;

/**
 * One VM support bundle being streamed: the manifests asked for are gathered in a temporary folder,
 * then tar writes the archive straight into the response as the client reads it. Stopping the
 * stream ends tar, which ends the response early.
 */
public class StreamingFileContext {
    private static final Logger logger = CustomLogger.getLogger(StreamingFileContext.class);
    private static final AtomicInteger sequence = new AtomicInteger();

    private final CompletableFuture<Result> resultFuture;
    private final StreamBundleRequest request;
    private final RBACUser user;
    /** The archive's name without its .tgz; unique in this process. */
    private final String name;
    private volatile Process tar;

    public StreamingFileContext(CompletableFuture<Result> resultFuture, StreamBundleRequest request, RBACUser user) {
        this.resultFuture = resultFuture;
        this.request = request;
        this.user = user;
        this.name = "vm-support-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-"
            + sequence.incrementAndGet();
    }

    public String getName() {
        return name;
    }

    /** Starts the stream and answers with it; onEnd runs once the stream is over. */
    void start(Runnable onEnd) {
        File staging = null;
        try {
            staging = FileUtils.createTempDirectory(name, null);
            SupportBundleProvider.collect(staging, request.manifests == null || request.manifests.isEmpty()
                ? SupportBundleProvider.MANIFESTS.keySet() : request.manifests);
            tar = new ProcessBuilder("tar", "czf", "-", "-C", staging.getAbsolutePath(), ".")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            File folder = staging;
            tar.onExit().thenRun(() -> {
                FileUtils.deleteFile(folder);
                onEnd.run();
            });
            logger.info("Streaming VM support bundle " + name + " to " + user.getUser().getUserName());
            resultFuture.complete(Results.ok(tar.getInputStream()).as("application/gzip")
                .withHeader("Content-disposition", "attachment; filename=" + name + ".tgz"));
        } catch (Exception e) {
            logger.error("Unable to stream VM support bundle " + name, e);
            if (staging != null) {
                FileUtils.deleteFile(staging);
            }
            onEnd.run();
            resultFuture.complete(Results.internalServerError(new ErrorBody("Unable to create the bundle: "
                + e.getMessage(), ErrorBody.ErrorCode.SUPPORT_BUNDLE_ERROR, null).toJson()));
        }
    }

    /** Ends tar; the response ends with what was sent so far. */
    void stop() {
        Process process = tar;
        if (process != null) {
            process.destroy();
        }
    }
}

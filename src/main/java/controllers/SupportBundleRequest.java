/*
 * Represents one single-node bundle request for the executor and decides at construction whether
 * it must generate a new bundle or refer to an existing ID, and whether the caller waits. It
 * answers the HTTP caller by completing the inherited future with a 202 or 201 JSON status or with
 * the bundle file itself, and it runs generation through SupportBundleProvider under its local ID.
 */
package controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * The simple wrapper on request to download bundle that has single node's output inside.
 * It could wait for local bundle generation or just return its info.
 */
public class SupportBundleRequest extends SuspendedRequest {
    protected final long id;
    public final long timeout;
    public final boolean needGenerate;
    public final boolean block;

    public SupportBundleRequest(long id, long timeout, CompletableFuture <Result> resultFuture) {
        super(resultFuture);
        needGenerate = id == 0;
        // An ID of 0 means generate, and the ID becomes the current time in whole seconds: a clock
        // of 12345678 ms gives 12345. Any non-zero ID, including -1 for latest, is kept as given.
        this.id = needGenerate? System.currentTimeMillis() / 1000 : id;
        block = timeout > 0; // wait for results only with a positive timeout
        this.timeout = timeout;
    }

    /**
     * Answers 202 with a JSON body of id, status and previouslyRequested; created below sends the
     * same body with 201.
     */
    public void accepted(String message, boolean previouslyRequested) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objNode = mapper.createObjectNode();
        objNode.put("id", id);
        objNode.put("status", message);
        objNode.put("previouslyRequested", previouslyRequested);
        resultFuture.complete(Results.status(Http.Status.ACCEPTED, objNode).as("application/json"));
    }

    public void created(String message, boolean previouslyRequested) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objNode = mapper.createObjectNode();
        objNode.put("id", id);
        objNode.put("status", message);
        objNode.put("previouslyRequested", previouslyRequested);
        resultFuture.complete(Results.status(Http.Status.CREATED, objNode).as("application/json"));
    }

    /**
     * Overloads the inherited JSON success and sends the file as a download named after the file,
     * with gzip declared as its content encoding.
     */
    public void success(File bundleFile) {
        resultFuture.complete(Results.ok(bundleFile).as("application/x-download")
                .withHeader("Content-disposition", "attachment; filename=" + bundleFile.getName())
                .withHeader("Content-Encoding", "gzip")
        );
    }

    public long getGlobalID() {
        // Always 0 here; the controller treats a nonzero global ID from the executor as a
        // distributed generation in progress.
        return 0;
    }
    public long getLocalID() { return id; }
    public void processBundle() throws Exception {
        SupportBundleProvider.getInstance().generateSupportBundle(id);
    }
}

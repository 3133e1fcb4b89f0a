/*
 * Carries one ingestion call from the request thread to a worker thread. It holds the parsed body,
 * the agent id from the route, the raw and the possibly resolved caller address, whether a user
 * was authenticated and whether the legacy route was used, plus the future held by
 * SuspendedRequest that the worker completes.
 */
package controllers.events.ingestion;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.SuspendedRequest;

import java.util.concurrent.CompletableFuture;

import play.mvc.Result;

public class IngestionRequest extends SuspendedRequest {

    private final JsonNode request;
    private final String agentId;
    private final String remoteAddress;
    private final String incomingAddress;
    private final boolean authorized;
    /**
     * Selects the "messages" wording in responses and errors; it does not restrict which body
     * array is read.
     */
    private final boolean legacy;

    public IngestionRequest(JsonNode request,
                            CompletableFuture<Result> resultFuture,
                            String agentId,
                            String remoteAddress,
                            String incomingAddress,
                            boolean authorized,
                            boolean legacy) {
        super(resultFuture);
        this.request = request;
        this.agentId = agentId;
        this.remoteAddress = remoteAddress;
        this.incomingAddress = incomingAddress;
        this.authorized = authorized;
        this.legacy = legacy;
    }

    public JsonNode getBody() {
        return request;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getIncomingAddress() {
        return incomingAddress;
    }

    public boolean getAuthorized() {
        return authorized;
    }

    public boolean isLegacy() {
        return legacy;
    }
}

/*
 * Holds the future that an API call returns and completes it with a Play result when the request
 * finishes: a JSON success, a bare status code, a mapped error response or a 503 with a retry
 * hint. Each method completes the same future, and a CompletableFuture keeps only its first
 * completion, so later calls do not change the response the caller gets.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;

import java.util.concurrent.CompletableFuture;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * The base request suspended from the main API thread.
 */
public class SuspendedRequest {
    protected final CompletableFuture<Result> resultFuture;
    public SuspendedRequest(CompletableFuture <Result> resultFuture) { this.resultFuture = resultFuture; }

    public void success(ObjectNode responseData) {
        resultFuture.complete(Results.ok(responseData));
    }
    public void status(int httpResponseCode) {
        resultFuture.complete(Results.status(httpResponseCode));
    }
    public void status(ApiProvidersException.HttpResponseCode errCode, Object errorDescription) {
        Result result = null;
        boolean isJSON = errorDescription instanceof JsonNode;
        // The description must be a JsonNode or a String; a string is wrapped as {"errorMessage":
        // ...}, and any other type fails the cast.
        JsonNode jsonMessage = isJSON? (JsonNode)errorDescription : getErrorMessageAsJson((String) errorDescription);
        switch(errCode) {
            case BAD_REQUEST: result = Results.badRequest(jsonMessage); break;
            case UNAUTHORIZED: result = Results.unauthorized(jsonMessage); break;
            case NOT_FOUND: result = Results.notFound(jsonMessage); break;
            case GONE: result = Results.status(Http.Status.GONE, jsonMessage); break;
            case GATEWAY_TIMEOUT: result = Results.status(Http.Status.GATEWAY_TIMEOUT, jsonMessage); break;
            // Codes with no case here, such as CONFLICT, are sent as a 500 and the message is
            // kept.
            default: result = Results.internalServerError(jsonMessage); break;
        }
        resultFuture.complete(result);
    }

    public void unavailable(int retryAfterSeconds) {
        // Retry-After carries the delay in seconds, so 30 gives the header value "30".
        resultFuture.complete(Results.status(Http.Status.SERVICE_UNAVAILABLE).withHeader("Retry-After", String.valueOf(retryAfterSeconds)));
    }

    private JsonNode getErrorMessageAsJson(String message) {
        ObjectNode node = new ObjectMapper().createObjectNode();
        node.put("errorMessage", message);
        return node;
    }
}

/*
 * Turns Play's client and server errors into HTTP results, mostly with an ErrorBody JSON body, and
 * stamps each one with an X-Content-Type-Options nosniff header. Client errors are split by status
 * code. Server errors are classified by the throwable's cause, and ApiProvidersException causes
 * are mapped to statuses through handleApiProvidersException. Each path returns an already
 * completed stage.
 */
package globals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.CorsValidator;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.logging.log4j.Logger;

import play.http.HttpErrorHandler;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public class GlobalErrorHandler implements HttpErrorHandler {

    private static final Logger logger = CustomLogger.getLogger(GlobalErrorHandler.class);
    private static final CorsValidator corsValidator = new CorsValidator();

    private Result addNosniffHeader(Result result) {
        return result.withHeader("X-Content-Type-Options", "nosniff");
    }

    @Override
    public CompletionStage<Result> onClientError(Http.RequestHeader request, int statusCode, String error) {
        // Only 400 and 404 get a logged JSON message; a 405, for example, goes to the last branch,
        // gets the raw error string as a plain body, and is not logged.
        if (statusCode == Http.Status.BAD_REQUEST) {
            final String message = "Bad request received (" + error + "): " + request.method() + " " + request.path();
            logger.error(message);
            return CompletableFuture.completedFuture(addNosniffHeader(Results.badRequest(new ErrorBody(message, null, null).toJson())));
        } else if (statusCode == Http.Status.NOT_FOUND) {
            final String message = "Handler not found for request " + request.method() + " " + request.path();
            logger.error(message);
            return CompletableFuture.completedFuture(addNosniffHeader(Results.notFound(new ErrorBody(message, null, null).toJson())));
        } else {
            return CompletableFuture.completedFuture(addNosniffHeader(Results.status(statusCode, error)));
        }
    }

    @Override
    public CompletionStage<Result> onServerError(Http.RequestHeader request, Throwable t) {

        Result r;
        // Only the cause is inspected, not t itself; when getCause() is null, both instanceof
        // tests are false and the request ends up as a generic 500.
        final Throwable cause = t.getCause();
        if (cause instanceof BadRequestException) {
            logger.warn("Bad request params detected: " + request.method() + " " + request.path());
            // The cause's own message is sent to the client, unlike the fixed text of the generic
            // branch.
            r = Results.badRequest(new ErrorBody(cause.getMessage(), null, null).toJson());
        } else if (cause instanceof ApiProvidersException) {
            final ApiProvidersException handledException = (ApiProvidersException) cause;
            // INTERNAL_ERROR is logged at error level with the stack trace; every other code is
            // logged at warn level with the error body only.
            if (handledException.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.INTERNAL_ERROR) {
                logger.error("Unknown error when executing request " + request.method() + " " + request.path(), t);
            } else {
                logger.warn("API Provider raised handled error when processing " + request.method() + " " + request
                        .path() + ": " + handledException.getErrorBody()
                        .toString());
            }
            r = handleApiProvidersException(handledException);
        } else {
            logger.error("Error executing request " + request.method() + " " + request.path(), t);
            // The response carries a fixed message, and the throwable's details go only to the
            // log.
            r = Results.internalServerError(new ErrorBody("Internal error occurred during request processing.", null, null).toJson());
        }

        return CompletableFuture.completedFuture(addNosniffHeader(r));
    }

    private Result handleApiProvidersException(ApiProvidersException ex) {
        final JsonNode jsonMessage;
        // If the error body cannot be turned into JSON, a plain-text 500 is returned instead of
        // the mapped status.
        try {
            jsonMessage = ex.getErrorBody().toJson();
        } catch (Exception e) {
            logger.error("Error on converting to json: " + e.getMessage());
            return addNosniffHeader(Results.internalServerError("Cannot serialize response"));
        }

        final Result result;
        // Each listed code maps to the HTTP status of the same name, with the JSON body unchanged.
        switch (ex.getHttpResponseCode()) {
            case BAD_REQUEST:
                result = Results.badRequest(jsonMessage);
                break;
            case UNAUTHORIZED:
                result = Results.unauthorized(jsonMessage);
                break;
            case FORBIDDEN:
                result = Results.forbidden(jsonMessage);
                break;
            case NOT_FOUND:
                result = Results.notFound(jsonMessage);
                break;
            case CONFLICT:
                result = Results.status(Http.Status.CONFLICT, jsonMessage);
                break;
            case UNPROCESSABLE_ENTITY:
                result = Results.status(Http.Status.UNPROCESSABLE_ENTITY, jsonMessage);
                break;
            case BAD_GATEWAY:
                result = Results.status(Http.Status.BAD_GATEWAY, jsonMessage);
                break;
            case SERVICE_UNAVAILABLE:
                result = Results.status(Http.Status.SERVICE_UNAVAILABLE, jsonMessage);
                break;
            case GATEWAY_TIMEOUT:
                result = Results.status(Http.Status.GATEWAY_TIMEOUT, jsonMessage);
                break;
            case SSL_CERTIFICATE_ERROR:
                // SSL_CERTIFICATE_ERROR is sent as the non-standard 495 status.
                result = Results.status(495, jsonMessage);
                break;
            // INTERNAL_ERROR and any other code not listed fall through to 500 with the same JSON
            // body.
            default:
                result = Results.internalServerError(jsonMessage);
        }
        return addNosniffHeader(result);
    }
}

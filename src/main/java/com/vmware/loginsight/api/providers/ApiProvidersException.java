package com.vmware.loginsight.api.providers;

import java.util.Map;

/**
 * A failure the API reports to its caller: GlobalErrorHandler answers with the status of the
 * response code and the error body as JSON.
 */
public class ApiProvidersException extends Exception {

    public enum HttpResponseCode {
        BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, CONFLICT, UNPROCESSABLE_ENTITY, INTERNAL_ERROR,
        BAD_GATEWAY, SERVICE_UNAVAILABLE, GATEWAY_TIMEOUT, SSL_CERTIFICATE_ERROR
    }

    private final HttpResponseCode httpResponseCode;
    private final ErrorBody errorBody;

    public ApiProvidersException(HttpResponseCode code, ErrorBody errorBody) {
        super(errorBody.getErrorMessage());
        this.httpResponseCode = code;
        this.errorBody = errorBody;
    }

    public ApiProvidersException(HttpResponseCode code, ErrorBody.ErrorCode errorCode, Map<String, ?> details,
            String message) {
        this(code, new ErrorBody(message, errorCode, details));
    }

    public ApiProvidersException(HttpResponseCode code, ErrorBody.ErrorCode errorCode, String message) {
        this(code, errorCode, null, message);
    }

    public ApiProvidersException(HttpResponseCode code, String message) {
        this(code, null, null, message);
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    public ErrorBody getErrorBody() {
        return errorBody;
    }
}

package com.vmware.loginsight.api.providers;

import java.util.Map;

/**
 * A failure the API reports to its caller: GlobalErrorHandler answers with the status of the
 * response code and the error body as JSON.
 */
public class ApiProvidersException extends Exception {

    public enum HttpResponseCode {
        BAD_REQUEST(400), UNAUTHORIZED(401), FORBIDDEN(403), NOT_FOUND(404), CONFLICT(409), GONE(410),
        UNPROCESSABLE_ENTITY(422), INTERNAL_ERROR(500), BAD_GATEWAY(502), SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504), SSL_CERTIFICATE_ERROR(495);

        private final int statusCode;

        HttpResponseCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /** The code of that HTTP status; INTERNAL_ERROR for a status with no code of its own. */
        public static HttpResponseCode fromStatusCode(int statusCode) {
            for (HttpResponseCode code : values()) {
                if (code.statusCode == statusCode) {
                    return code;
                }
            }
            return INTERNAL_ERROR;
        }

        /** The code of an HTTP status given as text, such as "404"; INTERNAL_ERROR for other text. */
        public static HttpResponseCode fromCode(String code) {
            try {
                return fromStatusCode(Integer.parseInt(code.trim()));
            } catch (NumberFormatException e) {
                return INTERNAL_ERROR;
            }
        }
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

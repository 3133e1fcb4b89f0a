/*
 * Holds the three parts of an error answer and renders them as JSON through one shared Jackson
 * mapper. The class annotations make Jackson read the fields directly and ignore getters. So the
 * JSON keys follow the field names, and an unset field is left out.
 */
package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * The JSON body of an error answer: {"errorMessage", "errorCode", "errorDetails"}, with the unset
 * ones left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ErrorBody {

    /**
     * Jackson writes these as their constant names, e.g. "FIELD_ERROR".
     */
    public enum ErrorCode {
        JSON_FORMAT_ERROR, SECURITY_ERROR, FIELD_ERROR, UPGRADE_ERROR, AGENT_ERROR, SUPPORT_BUNDLE_ERROR
    }

    /**
     * This mapper is shared by every instance and is not configured here. The output shape comes
     * from the class annotations.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private String errorMessage;
    private ErrorCode errorCode;
    /**
     * Details per field, e.g. {"name": "is required"}. The value type is left open so that maps of
     * error enums can be passed in.
     */
    private Map<String, ?> errorDetails;

    /**
     * The constructor without arguments, together with the setters, lets the body be built in
     * steps.
     */
    public ErrorBody() {
    }

    public ErrorBody(String errorMessage, ErrorCode errorCode, Map<String, ?> errorDetails) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDetails(Map<String, ?> errorDetails) {
        this.errorDetails = errorDetails;
    }

    public JsonNode toJson() {
        // Because of NON_NULL, a body holding only a message becomes {"errorMessage":"..."}.
        return mapper.valueToTree(this);
    }

    @Override
    public String toString() {
        // Gives the compact JSON text, so logging or concatenating a body shows what the client
        // receives.
        return toJson().toString();
    }
}

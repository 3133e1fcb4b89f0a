/*
 * Normalizes and checks the three fields of a package request as it is built, gathering every
 * problem in one ValidationErrors instead of throwing. Callers read getValidationErrors before
 * trusting the fields. createFromJson adds the rule that an agent reporting its status must give
 * its version.
 */
package com.vmware.loginsight.api.providers.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Which agent package is asked for: its type, its version ("" or null for the newest) and the
 * bitness of the agent's system. Checked when made; getValidationErrors tells what is wrong.
 */
public class AgentsUpdateRequest {
    static final List<String> PACKAGE_TYPES = Arrays.asList("msi", "rpm", "deb", "bin");
    /**
     * Two or more dot-separated numbers with an optional dash build: "8.1" and "8.1.0-123" pass,
     * "8" and "v8.1" do not.
     */
    static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+(-\\d+)?");

    final String packageType;
    final String version;
    final Integer osBitness;
    private final ValidationErrors validationErrors;

    public AgentsUpdateRequest(String packageType, String version, Integer osBitness) {
        // Locale.ROOT keeps lower-casing independent of the server's locale, so " RPM " always
        // becomes "rpm".
        this.packageType = packageType == null ? null : packageType.trim().toLowerCase(Locale.ROOT);
        this.version = version == null ? "" : version.trim();
        this.osBitness = osBitness;
        validationErrors = new ValidationErrors().required("packageType").validate(this);
        // A null or empty type is not marked out of range here.
        if (this.packageType != null && !this.packageType.isEmpty() && !PACKAGE_TYPES.contains(this.packageType)) {
            validationErrors.getErrors().put("packageType", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!this.version.isEmpty() && !VERSION.matcher(this.version).matches()) {
            validationErrors.getErrors().put("version", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        // Only 32 and 64 are accepted; a missing bitness is out of range too.
        if (osBitness == null || osBitness != 32 && osBitness != 64) {
            validationErrors.getErrors().put("osBitness", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
    }

    /** From an agent's status: its packageType, version (required here) and osBitness (32 when absent). */
    public static AgentsUpdateRequest createFromJson(JsonNode status) {
        AgentsUpdateRequest request = new AgentsUpdateRequest(status.path("packageType").asText(null),
            status.path("version").asText(null), status.path("osBitness").asInt(32));
        // Required only here, because in the constructor an empty version means the newest.
        if (request.version.isEmpty()) {
            request.validationErrors.getErrors().put("version", CommonErrors.FieldErrors.FIELD_REQUIRED);
        }
        return request;
    }

    public ValidationErrors getValidationErrors() {
        return validationErrors;
    }
}

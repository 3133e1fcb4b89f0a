/*
 * Reads and writes the two customer experience program settings in PhoneHomeConfig. Each getter
 * loads the section and copies one field into its own response type. Each update validates first,
 * then loads the current section, changes one field and saves it, so the other field keeps its
 * value. Updates are synchronized on the single instance, so two of them can't overwrite each
 * other's field.
 */
package com.vmware.loginsight.api.providers.phonehome;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.PhoneHomeConfig;

import java.util.Collections;

/** The customer experience program settings, kept in their configuration section. */
public class PhoneHomeProvider {
    private static final PhoneHomeProvider instance = new PhoneHomeProvider();

    public static PhoneHomeProvider getInstance() {
        return instance;
    }

    private static PhoneHomeConfig load() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(PhoneHomeConfig.class);
    }

    public PhoneHomeResponse getConfig() throws ApiProvidersException {
        PhoneHomeResponse response = new PhoneHomeResponse();
        response.enabled = load().enabled;
        return response;
    }

    public PhoneHomeTimeRequestResponse getTimeConfig() throws ApiProvidersException {
        PhoneHomeTimeRequestResponse response = new PhoneHomeTimeRequestResponse();
        response.intervalHours = load().intervalHours;
        return response;
    }

    public synchronized void updateConfig(PhoneHomeRequest request) throws ApiProvidersException {
        // A null Boolean means the field was left out, and it is refused rather than read as
        // false.
        if (request == null || request.enabled == null) {
            throw invalid("enabled", "is required");
        }
        PhoneHomeConfig config = load();
        config.enabled = request.enabled;
        ApiProvidersHelper.saveConfig(config);
    }

    public synchronized void updateTimeConfig(PhoneHomeTimeRequestResponse request) throws ApiProvidersException {
        // Zero and negative values are refused; for example, 24 sends once a day.
        if (request == null || request.intervalHours == null || request.intervalHours < 1) {
            throw invalid("intervalHours", "must be at least 1");
        }
        PhoneHomeConfig config = load();
        config.intervalHours = request.intervalHours;
        ApiProvidersHelper.saveConfig(config);
    }

    /**
     * Builds a BAD_REQUEST with a one-entry field map, for example intervalHours mapped to "must
     * be at least 1", and repeats that text in the message.
     */
    private static ApiProvidersException invalid(String field, String reason) {
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
            Collections.singletonMap(field, reason), "Invalid phone home setting: " + field + " " + reason + ".");
    }
}

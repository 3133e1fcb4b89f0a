/*
 * Reads and partly updates the retention threshold section through ApiProvidersHelper.
 * setConfiguration loads the saved section, overwrites only the fields the request sets, checks
 * each as it goes, and saves only when all pass, so a rejected request changes nothing. invalid
 * builds the 400 answer naming the one bad field.
 */
package com.vmware.loginsight.api.providers.notification.config;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.RetentionThresholdConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The retention notification threshold, kept in its configuration section. */
public class RetentionThresholdProvider {
    private static final RetentionThresholdProvider instance = new RetentionThresholdProvider();
    private static final List<String> UNITS = Arrays.asList("DAYS", "WEEKS", "MONTHS");

    public static RetentionThresholdProvider getInstance() {
        return instance;
    }

    public RetentionThresholdRequest getConfiguration() throws ApiProvidersException {
        RetentionThresholdConfig config = ApiProvidersHelper.loadConfig(RetentionThresholdConfig.class);
        RetentionThresholdRequest response = new RetentionThresholdRequest();
        // The section's three fields are copied into a fresh request object, which doubles as the
        // response.
        response.sendNotification = config.sendNotification;
        response.dataInterval = config.dataInterval;
        response.intervalUnit = config.intervalUnit;
        return response;
    }

    /**
     * synchronized keeps two updates from loading the same section and one save overwriting the
     * other's change.
     */
    public synchronized void setConfiguration(RetentionThresholdRequest request) throws ApiProvidersException {
        if (request == null) {
            throw invalid("body", "is required");
        }
        RetentionThresholdConfig config = ApiProvidersHelper.loadConfig(RetentionThresholdConfig.class);
        if (request.sendNotification != null) {
            config.sendNotification = request.sendNotification;
        }
        if (request.dataInterval != null) {
            // Zero or less is refused: dataInterval 0 fails, 1 passes.
            if (request.dataInterval < 1) {
                throw invalid("dataInterval", "must be at least 1");
            }
            config.dataInterval = request.dataInterval;
        }
        if (request.intervalUnit != null) {
            // Units are compared as given, so "days" is refused.
            if (!UNITS.contains(request.intervalUnit)) {
                throw invalid("intervalUnit", "must be one of " + UNITS);
            }
            config.intervalUnit = request.intervalUnit;
        }
        ApiProvidersHelper.saveConfig(config);
    }

    private static ApiProvidersException invalid(String field, String reason) {
        // For dataInterval 0 the message reads "Invalid retention threshold: dataInterval must be
        // at least 1."
        return new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
            Collections.singletonMap(field, reason), "Invalid retention threshold: " + field + " " + reason + ".");
    }
}

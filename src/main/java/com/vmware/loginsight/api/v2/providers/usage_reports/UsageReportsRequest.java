/*
 * Turns a query-string map into a usage report request, starting from the defaults. It parses
 * startTime and endTime as non-negative longs and takes the first groupBy value. All field errors
 * are gathered and thrown together as one 400.
 */
package com.vmware.loginsight.api.v2.providers.usage_reports;

import com.vmware.loginsight.api.errors.CommonErrors.FieldErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;

import java.util.Map;
import java.util.TreeMap;

/**
 * What a usage report covers: the events stored from startTime up to (not including) endTime, in
 * milliseconds since the epoch (all of them by default), counted per value of the groupBy field
 * (the sender's address, "source", by default).
 */
public class UsageReportsRequest {
    long startTime = 0;
    long endTime = Long.MAX_VALUE;
    String groupBy = "source";

    public static UsageReportsRequest fromQueryString(Map<String, String[]> query) throws ApiProvidersException {
        UsageReportsRequest req = new UsageReportsRequest();
        Map<String, FieldErrors> errors = new TreeMap<>();
        req.startTime = number(query, "startTime", req.startTime, errors);
        req.endTime = number(query, "endTime", req.endTime, errors);
        String[] groupBy = query.get("groupBy");
        // Only the first value counts, trimmed; a blank one keeps the default field.
        if (groupBy != null && groupBy.length > 0 && !groupBy[0].trim().isEmpty()) {
            req.groupBy = groupBy[0].trim();
        }
        // Order is checked only when both numbers parsed; equal values are refused too, e.g.
        // startTime=5&endTime=5 flags endTime.
        if (errors.isEmpty() && req.startTime >= req.endTime) {
            errors.put("endTime", FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        }
        if (!errors.isEmpty()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors,
                "Invalid usage report parameters.");
        }
        return req;
    }

    /**
     * Reads the first value, trimmed. A missing parameter gives the fallback, while a non-number
     * or a negative such as "-1" records an out-of-range error and also returns the fallback.
     */
    private static long number(Map<String, String[]> query, String name, long fallback, Map<String, FieldErrors> errors) {
        String[] values = query.get(name);
        if (values == null || values.length == 0) {
            return fallback;
        }
        try {
            long value = Long.parseLong(values[0].trim());
            if (value >= 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        errors.put(name, FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE);
        return fallback;
    }
}

package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.errors.support.SupportBundleError;

import java.util.LinkedHashMap;

/**
 * The details of a refused support bundle request: {"error": reason, "value": the value or id at
 * fault}, the value left out when there is none. It is a map so it fits ErrorBody's details.
 */
public class SupportBundleErrorDetail extends LinkedHashMap<String, String> {
    public SupportBundleErrorDetail(SupportBundleError error, String value) {
        put("error", error.name());
        if (value != null) {
            put("value", value);
        }
    }
}

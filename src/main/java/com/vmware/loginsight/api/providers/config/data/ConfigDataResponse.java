package com.vmware.loginsight.api.providers.config.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The sections an import made current, and why each of the others failed. */
public class ConfigDataResponse {
    public List<String> imported = new ArrayList<>();
    public Map<String, String> failed = new LinkedHashMap<>();
    /** Some sections were imported and some failed. */
    public boolean partialSuccess;

    public boolean getPartialSuccess() {
        return partialSuccess;
    }
}

package com.vmware.loginsight.api.providers.config.data;

import java.util.List;

/** Which sections of the uploaded configuration file to import; none named means all of them. */
public class ConfigDataRequest {
    public List<String> sections;
}

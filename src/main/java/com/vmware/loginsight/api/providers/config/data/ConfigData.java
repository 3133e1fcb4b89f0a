package com.vmware.loginsight.api.providers.config.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** A node's configuration as the configuration data export carries it: each section as JSON, by name. */
public class ConfigData {
    public Map<String, JsonNode> sections = new LinkedHashMap<>();
}

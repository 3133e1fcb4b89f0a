package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import play.libs.Json;

/**
 * The fields that installed content packs extract from the event text. A content pack is a JSON
 * file (.json or .vlcp) in the content-packs folder of the data folder; each of its
 * "extractedFields" has a displayName and the regexValue of the value between its preContext and
 * postContext.
 */
public class ContentPackFieldProvider {
    private static final Logger logger = CustomLogger.getLogger(ContentPackFieldProvider.class);

    /** Field name to the pattern whose first group is the field's value. */
    public Map<String, Pattern> getFields() {
        Map<String, Pattern> fields = new HashMap<>();
        File[] packs = new File(ConfigFactory.load().getString("loginsight.data.dir"), "content-packs")
            .listFiles((dir, name) -> name.endsWith(".json") || name.endsWith(".vlcp"));
        for (File pack : packs == null ? new File[0] : packs) {
            try {
                for (JsonNode field : Json.mapper().readTree(pack).path("extractedFields")) {
                    fields.put(field.path("displayName").asText(), Pattern.compile(field.path("preContext").asText("")
                        + "(" + field.path("regexValue").asText() + ")" + field.path("postContext").asText("")));
                }
            } catch (Exception e) {
                logger.warn("Skipping the fields of content pack " + pack + ": " + e.getMessage());
            }
        }
        return fields;
    }
}

package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * The fields that installed content packs extract from the event text: each of a pack's
 * "extractedFields" has a displayName and the regexValue of the value between its preContext and
 * postContext.
 */
public class ContentPackFieldProvider {
    private static final Logger logger = CustomLogger.getLogger(ContentPackFieldProvider.class);

    /** Field name to the pattern whose first group is the field's value. */
    public Map<String, Pattern> getFields() {
        Map<String, Pattern> fields = new HashMap<>();
        for (ContentPack pack : new ContentPackDAO().getAllContentPacks()) {
            try {
                for (JsonNode field : pack.getContent("extractedFields")) {
                    fields.put(field.path("displayName").asText(), Pattern.compile(field.path("preContext").asText("")
                        + "(" + field.path("regexValue").asText() + ")" + field.path("postContext").asText("")));
                }
            } catch (Exception e) {
                logger.warn("Skipping the fields of content pack " + pack.getNamespace() + ": " + e.getMessage());
            }
        }
        return fields;
    }
}

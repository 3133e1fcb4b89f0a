// Stand-in for the product's outside content-pack library: checks a pack's JSON before it is
// parsed, and names packs in messages.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.io.IOException;
import java.util.Base64;

public class ContentPackUtil {

    public enum ValidateCode {
        SUCCESS, INVALID_JSON, MISSING_NAME, INVALID_NAMESPACE, INVALID_CONTENT
    }

    /**
     * SUCCESS, or what is wrong and a message saying so: the text must be a JSON object with a
     * name, a valid namespace (when requireNamespace is set, or when it has one), arrays of named
     * objects as content, an array of agent classes and a base64 icon.
     */
    public static Pair<ValidateCode, String> isValidContentPack(String json, boolean requireNamespace) {
        ObjectNode pack;
        try {
            pack = JsonUtils.parseToObjectWithException(json);
        } catch (IOException e) {
            return new Pair<>(ValidateCode.INVALID_JSON, "Content pack is not a JSON object: " + e.getMessage());
        }
        if (StringUtils.empty(JsonUtils.getString(pack, "name"))) {
            return new Pair<>(ValidateCode.MISSING_NAME, "Content pack has no name");
        }
        String namespace = JsonUtils.getString(pack, "namespace");
        if ((requireNamespace || namespace != null) && !ContentPackValidator.isValidNamespace(namespace)) {
            return new Pair<>(ValidateCode.INVALID_NAMESPACE, "Invalid namespace: " + namespace);
        }
        for (String kind : ContentPack.CONTENT) {
            JsonNode items = pack.get(kind);
            if (items != null && !items.isArray()) {
                return new Pair<>(ValidateCode.INVALID_CONTENT, kind + " must be an array");
            }
            for (int i = 0; items != null && i < items.size(); i++) {
                if (!items.get(i).isObject() || StringUtils.empty(JsonUtils.getString(items.get(i), "name"))) {
                    return new Pair<>(ValidateCode.INVALID_CONTENT, kind + "[" + i + "] must be an object with a name");
                }
            }
        }
        if (pack.has("agentClasses") && !pack.get("agentClasses").isArray()) {
            return new Pair<>(ValidateCode.INVALID_CONTENT, "agentClasses must be an array");
        }
        try {
            Base64.getDecoder().decode(pack.path("icon").asText(""));
        } catch (IllegalArgumentException e) {
            return new Pair<>(ValidateCode.INVALID_CONTENT, "icon is not base64");
        }
        return new Pair<>(ValidateCode.SUCCESS, null);
    }

    public static String contentPackInfo(ContentPack cp) {
        ObjectNode json = cp.toContentPackJson(false);
        return "name: " + cp.getName() + ", namespace: " + cp.getNamespace()
            + ", version: " + JsonUtils.getString(json, "version");
    }

    /** The name an export of the shared content carries. */
    public static String getUserContentNameShared() {
        return "Shared content";
    }
}

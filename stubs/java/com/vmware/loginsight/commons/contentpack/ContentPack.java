// Stand-in for the product's outside content-pack library: a content pack, kept as its JSON
// {name, namespace, version?, contentVersion?, author?, url?, icon? (base64 PNG), dashboards[],
// queries[], alerts[], extractedFields[], agentClasses[], ...}; keys it does not know are kept.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class ContentPack {
    /** The arrays of content items; each item is an object with a name and, once stored, an id. */
    public static final List<String> CONTENT = Arrays.asList("dashboards", "queries", "alerts", "extractedFields");

    private final ObjectNode json;

    private ContentPack(ObjectNode json) {
        this.json = json;
    }

    /** Throws IllegalArgumentException on text that is not a JSON object. */
    public static ContentPack fromJsonString(String jsonString) {
        try {
            return new ContentPack(JsonUtils.parseToObjectWithException(jsonString));
        } catch (IOException e) {
            throw new IllegalArgumentException("Content pack is not a JSON object: " + e.getMessage(), e);
        }
    }

    public String getName() {
        return JsonUtils.getString(json, "name");
    }

    public String getNamespace() {
        return JsonUtils.getString(json, "namespace");
    }

    public ArrayNode getAgentClasses() {
        return JsonUtils.getArray(json, "agentClasses");
    }

    public void setAgentClasses(ArrayNode agentClasses) {
        if (agentClasses == null) {
            json.remove("agentClasses");
        } else {
            json.set("agentClasses", agentClasses);
        }
    }

    public void setContentVersion(String contentVersion) {
        json.put("contentVersion", contentVersion);
    }

    /** The pack's items of that kind (one of CONTENT), live; an empty array is added when it has none. */
    public ArrayNode getContent(String kind) {
        ArrayNode items = JsonUtils.getArray(json, kind);
        return items != null ? items : json.putArray(kind);
    }

    /** The pack's alerts, each with an id of its own. */
    public List<Alert> getAlerts() {
        List<Alert> alerts = new ArrayList<>();
        ArrayNode items = JsonUtils.getArray(json, "alerts");
        if (items != null) {
            for (JsonNode item : items) {
                alerts.add(new Alert((ObjectNode) item));
            }
        }
        return alerts;
    }

    public ObjectNode toContentPackJson(boolean includeIcon) {
        return toContentPackJson(includeIcon, false);
    }

    /** A copy of the pack; without the icon unless asked, and without the items' ids when asked. */
    public ObjectNode toContentPackJson(boolean includeIcon, boolean withoutIds) {
        ObjectNode copy = json.deepCopy();
        if (!includeIcon) {
            copy.remove("icon");
        }
        if (withoutIds) {
            for (String kind : CONTENT) {
                ArrayNode items = JsonUtils.getArray(copy, kind);
                if (items != null) {
                    items.forEach(item -> ((ObjectNode) item).remove("id"));
                }
            }
        }
        return copy;
    }

    public String toContentPackJsonString(boolean includeIcon) {
        return toContentPackJson(includeIcon).toString();
    }

    /** Writes the pack's icon, when it has one, where the UI serves it from: the data folder. */
    public void writeIconFile() {
        String icon = JsonUtils.getString(json, "icon");
        if (icon == null) {
            return;
        }
        File file = iconFile();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), Base64.getDecoder().decode(icon));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deleteIconFile() {
        iconFile().delete();
    }

    private File iconFile() {
        return new File(new File(FileManager.getUnsafeLocationInApplication("contentpacks")), getNamespace() + ".png");
    }
}

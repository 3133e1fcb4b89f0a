// Stand-in for the product's outside commons library: a user's snapshot, a saved link to a query,
// chart or dashboard under a label. Its JSON form is {id, label, url}.
package com.vmware.loginsight.commons.snapshots;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class Snapshot {
    private UUID id;
    private String label;
    private String url;

    public Snapshot(UUID id, String label, String url) {
        this.id = id;
        this.label = label;
        this.url = url;
    }

    /** Reads {id?, label?, url?}; what is missing stays null, and an id that is not a UUID is ignored. */
    public static Snapshot fromJson(ObjectNode json) {
        if (json == null) {
            return new Snapshot(null, null, null);
        }
        UUID id = null;
        try {
            id = json.hasNonNull("id") ? UUID.fromString(json.get("id").asText()) : null;
        } catch (IllegalArgumentException e) {
            // the store gives new snapshots their id
        }
        return new Snapshot(id, text(json, "label"), text(json, "url"));
    }

    private static String text(ObjectNode json, String name) {
        JsonNode value = json.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    public UUID getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

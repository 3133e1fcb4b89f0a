// Stand-in for the product's outside content-pack library: an extracted field (a named value that
// queries pull out of events) with its stored id and owner; a null owner means a shared field.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;

import java.util.UUID;

public class ExtractedField {
    private final UUID savedId = UUID.randomUUID();
    private final User owner;
    private final ObjectNode definition;

    public ExtractedField(User owner, ObjectNode json) {
        this.owner = owner;
        definition = json.deepCopy();
        definition.remove("id");
    }

    public UUID getSavedId() {
        return savedId;
    }

    public User getOwner() {
        return owner;
    }

    public String getName() {
        return definition.path("name").asText();
    }

    public ObjectNode toJson() {
        return definition.deepCopy().put("id", savedId.toString());
    }
}

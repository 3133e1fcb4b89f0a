// Stand-in for the product's outside content-pack library: an alert definition, with the id, owner
// and enabled state it gets once stored. A null owner means a shared alert.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;

import java.util.UUID;

public class Alert {
    private final ObjectNode definition;
    private final UUID id = UUID.randomUUID();
    private User owner;
    private boolean enabled;

    /** Reads the definition; an id it carries is not kept, as each stored alert gets its own. */
    public Alert(ObjectNode json) {
        definition = json.deepCopy();
        enabled = json.path("enabled").asBoolean(false);
        definition.remove("id");
        definition.remove("enabled");
    }

    /** The definition, with the id and enabled state when withState is set. */
    public ObjectNode toJson(boolean withState) {
        ObjectNode json = definition.deepCopy();
        if (withState) {
            json.put("id", id.toString());
            json.put("enabled", enabled);
        }
        return json;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return definition.path("name").asText();
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

// Stand-in for the product's outside content-pack library: an alert definition, with the id, owner
// and enabled state it gets once stored (AlertDAO keeps it in the alert store). A null owner means a
// shared alert.
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;

import java.util.Arrays;
import java.util.UUID;

public class Alert {
    private final ObjectNode definition;
    private final UUID id;
    private User owner;
    private boolean enabled;

    private static final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Reads the definition, in the form the alert store keeps (the store's fields, with their
     * defaults); an id it carries is not kept, as each stored alert gets its own.
     */
    public Alert(ObjectNode json) {
        this(json, UUID.randomUUID());
    }

    /** The stored alert with that id. */
    public Alert(ObjectNode json, UUID id) {
        this.id = id;
        definition = mapper.valueToTree(mapper.convertValue(json, com.vmware.loginsight.alerts.Alert.class));
        enabled = json.path("enabled").asBoolean(false);
        definition.remove(Arrays.asList("id", "ownerId", "ownerName", "enabled"));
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

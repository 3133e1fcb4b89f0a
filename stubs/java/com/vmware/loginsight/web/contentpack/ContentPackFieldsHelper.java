// Stand-in for the product's outside web library: which content (dashboards, queries, alerts) uses
// an extracted field. An item uses a field when one of its text values, below its own name, is the
// field's name.
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.UserContentDAO;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContentPackFieldsHelper {

    /**
     * Uses by the user's content, and (for a shared field, which everybody's content may use) by
     * the content of every other owner.
     */
    public static ContentPackFieldDependencies findDependentContentForUser(User user, ExtractedField field, boolean isShared) {
        boolean own = false;
        boolean others = false;
        for (String kind : Arrays.asList(UserContentDAO.DASHBOARDS, UserContentDAO.QUERIES)) {
            for (Map.Entry<User, List<ObjectNode>> entry : new UserContentDAO().getItemsOfAllOwners(kind).entrySet()) {
                for (JsonNode item : entry.getValue()) {
                    if (uses(item, field.getName())) {
                        own |= Objects.equals(entry.getKey(), user);
                        others |= !Objects.equals(entry.getKey(), user);
                    }
                }
            }
        }
        for (Alert alert : new AlertDAO().getAlertsOfAllOwners()) {
            if (uses(alert.toJson(false), field.getName())) {
                own |= Objects.equals(alert.getOwner(), user);
                others |= !Objects.equals(alert.getOwner(), user);
            }
        }
        return new ContentPackFieldDependencies(own, isShared && others);
    }

    /** Adds to the pack the shared fields its content uses that it does not carry yet. */
    public static void addFieldsFromContent(ContentPack cp) {
        ArrayNode fields = cp.getContent("extractedFields");
        for (ExtractedField field : new ExtractedFieldDAO().getExtractedFields(null, false)) {
            boolean carried = false;
            for (JsonNode f : fields) {
                carried |= field.getName().equals(f.path("name").asText());
            }
            boolean used = false;
            for (String kind : Arrays.asList("dashboards", "queries", "alerts")) {
                for (JsonNode item : cp.getContent(kind)) {
                    used |= uses(item, field.getName());
                }
            }
            if (used && !carried) {
                fields.add(field.toJson());
            }
        }
    }

    private static boolean uses(JsonNode item, String fieldName) {
        for (Iterator<Map.Entry<String, JsonNode>> it = item.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            if (!entry.getKey().equals("name") && mentions(entry.getValue(), fieldName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean mentions(JsonNode node, String text) {
        if (node.isTextual()) {
            return node.asText().equals(text);
        }
        for (JsonNode child : node) {
            if (mentions(child, text)) {
                return true;
            }
        }
        return false;
    }
}

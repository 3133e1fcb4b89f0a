// Stand-in for the product's user-content tables (Cassandra): the dashboards and bookmarked
// queries of every owner (null for shared ones), each a JSON object with an "id", in memory for
// the life of the process.
package com.vmware.loginsight.database.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserContentDAO {
    public static final String DASHBOARDS = "dashboards";
    public static final String QUERIES = "queries";

    /** kind -> owner -> items; guarded by itself. */
    private static final Map<String, Map<User, List<ObjectNode>>> content = new HashMap<>();

    /** Copies of the owner's items of that kind. */
    public List<ObjectNode> getItems(User owner, String kind) {
        return getItemsOfAllOwners(kind).getOrDefault(owner, new ArrayList<>());
    }

    public Map<User, List<ObjectNode>> getItemsOfAllOwners(String kind) {
        Map<User, List<ObjectNode>> copy = new LinkedHashMap<>();
        synchronized (content) {
            content.getOrDefault(kind, new HashMap<>()).forEach((owner, items) -> {
                List<ObjectNode> copies = new ArrayList<>();
                items.forEach(item -> copies.add(item.deepCopy()));
                copy.put(owner, copies);
            });
        }
        return copy;
    }

    public void saveItem(User owner, String kind, ObjectNode item) {
        synchronized (content) {
            content.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(owner, o -> new ArrayList<>()).add(item.deepCopy());
        }
    }

    /** False when the owner has no item of that kind with that id. */
    public boolean removeItem(User owner, String kind, String id) {
        synchronized (content) {
            List<ObjectNode> items = content.getOrDefault(kind, new HashMap<>()).get(owner);
            return items != null && items.removeIf(item -> id.equals(item.path("id").asText(null)));
        }
    }
}

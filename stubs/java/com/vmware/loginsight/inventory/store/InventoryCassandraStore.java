// Stand-in for the product's inventory library: keeps an inventory in the database, one table each
// for sources, clients (with their items) and settings, rows as JSON. Creating the store creates the
// tables if the database has none yet.
package com.vmware.loginsight.inventory.store;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.util.ArrayList;
import java.util.List;

/**
 * Each source is kept under its id, each client under its key with its items nested, and the
 * settings under one fixed key, all as JSON text.
 */
public class InventoryCassandraStore implements InventoryDataStore {
    private static final String SOURCES = "inventory_sources";
    private static final String CLIENTS = "inventory_clients";
    private static final String SETTINGS = "inventory_settings";
    private static final ObjectMapper mapper = new ObjectMapper();

    private CassandraClient client;

    /** The inventory is the one this store loads; it is kept by the caller. */
    public InventoryCassandraStore(Inventory inventory, CassandraClient client) {
        // This stub never uses the inventory argument.
        this.client = client;
        client.createTable(SOURCES);
        client.createTable(CLIENTS);
        client.createTable(SETTINGS);
    }

    @Override
    public List<InventorySource> loadSources() {
        List<InventorySource> sources = new ArrayList<>();
        for (String row : session().table(SOURCES).values()) {
            JsonNode node = parse(row);
            sources.add(new InventorySource(node.path("id").asText(), node.path("indexName").asText(), node.path("label").asText()));
        }
        return sources;
    }

    @Override
    public List<InventoryClient> loadClients(List<InventorySource> sources) {
        List<InventoryClient> clients = new ArrayList<>();
        for (String row : session().table(CLIENTS).values()) {
            JsonNode node = parse(row);
            InventoryClient loaded = new InventoryClient(node.path("key").asText(), node.path("lastSeen").asLong());
            for (JsonNode item : node.path("items")) {
                // An item whose sourceId matches none of the given sources is not loaded, so the
                // next save of that client leaves it out of the row.
                for (InventorySource source : sources) {
                    if (source.getId().equals(item.path("sourceId").asText())) {
                        loaded.addItem(new InventorySourceItem(source, loaded.getKey(), item.path("remoteId").asText(),
                            item.path("label").asText(), item.path("detailUrl").asText(), item.path("alertUrl").asText(),
                            item.path("alertHttpMethod").asText()));
                    }
                }
            }
            clients.add(loaded);
        }
        return clients;
    }

    @Override
    public InventorySettings loadSettings() {
        String row = session().table(SETTINGS).get("settings");
        try {
            return row == null ? new InventorySettings() : fields().readValue(row, InventorySettings.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable inventory settings", e);
        }
    }

    @Override
    public void saveSource(InventorySource source) {
        ObjectNode row = mapper.createObjectNode().put("id", source.getId()).put("indexName", source.getIndexName())
            .put("label", source.getLabel());
        session().table(SOURCES).put(source.getId(), row.toString());
    }

    @Override
    public void removeSource(InventorySource source) {
        session().table(SOURCES).remove(source.getId());
    }

    @Override
    public void saveClient(InventoryClient inventoryClient) {
        ObjectNode row = mapper.createObjectNode().put("key", inventoryClient.getKey()).put("lastSeen", inventoryClient.getLastSeen());
        ArrayNode items = row.putArray("items");
        for (InventorySourceItem item : inventoryClient.getItems()) {
            items.addObject().put("sourceId", item.getSource().getId()).put("remoteId", item.getRemoteId())
                .put("label", item.getLabel()).put("detailUrl", item.getDetailUrl()).put("alertUrl", item.getAlertUrl())
                .put("alertHttpMethod", item.getAlertHttpMethod());
        }
        session().table(CLIENTS).put(inventoryClient.getKey(), row.toString());
    }

    @Override
    public void removeClient(InventoryClient inventoryClient) {
        session().table(CLIENTS).remove(inventoryClient.getKey());
    }

    @Override
    public void saveSettings(InventorySettings settings) {
        try {
            session().table(SETTINGS).put("settings", fields().writeValueAsString(settings));
        } catch (Exception e) {
            throw new IllegalStateException("Unwritable inventory settings", e);
        }
    }

    /** Releases the session; the store can't be used after. */
    @Override
    public void close() {
        client = null;
    }

    private CassandraClient session() {
        if (client == null) {
            throw new IllegalStateException("The inventory store is closed");
        }
        return client;
    }

    /** Maps the settings by their fields. */
    private static ObjectMapper fields() {
        // Getters and setters are ignored and fields of any visibility are mapped; Jackson leaves
        // out transient fields, so the inventory link and batch state are not stored.
        ObjectMapper fields = new ObjectMapper();
        fields.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        fields.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return fields;
    }

    private static JsonNode parse(String row) {
        try {
            return mapper.readTree(row);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable inventory row", e);
        }
    }
}

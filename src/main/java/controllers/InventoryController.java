/*
 * Manages an inventory of sources, clients and each client's per-source items, plus inventory
 * settings, over internal endpoints. Each request builds a fresh Inventory backed by a Cassandra
 * store, works on it and calls cleanup in a finally block, so the controller keeps no Inventory
 * between requests. Lookups scan sources or a client's items by id and answer 404 when nothing
 * matches, and updates wrap setter calls between startBatchUpdate and endBatchUpdate. Index names
 * go through one validation routine on create and update. A separate hostname endpoint reads an
 * address cache and uses no inventory.
 */
package controllers;

import com.vmware.loginsight.api.Authentication;
import com.vmware.loginsight.api.LifeCycle;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.cache.InetAddressCache;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryLogger;
import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.store.InventoryCassandraStore;
import com.vmware.loginsight.inventory.store.InventoryDataStore;
import com.vmware.loginsight.rbac.Capability;

import controllers.events.ingestion.IngestionRequestHandler;

import java.util.List;

import play.mvc.BodyParser;
import play.mvc.Http;
import play.mvc.Result;

@BodyParser.Of(BodyParser.Raw.class)
@LifeCycle.Internal
public class InventoryController extends APIController {

    /**
     * Builds an Inventory, attaches a Cassandra-backed store through setLazyLoadDataStore and
     * registers an InventoryLogger listener. Each caller owns the result and must call cleanup on
     * it when done.
     */
    static public Inventory setupInventory()
    {
        Inventory inventory = new Inventory();
        InventoryDataStore store = new InventoryCassandraStore(inventory, new CassandraClient());
        inventory.setLazyLoadDataStore(store);
        inventory.listen(new InventoryLogger());
        return inventory;
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getSources() throws Exception {
        Inventory inventory = setupInventory();
        // The try/finally runs cleanup after the result is built, and also when getSources throws.
        try {
            return ok(inventory.getSources());
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getSource(String sourceId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            // Linear scan by exact, case-sensitive id; with no match the method falls through to
            // 404.
            for (InventorySource source : inventory.getSources()) {
                if (source.getId().equals(sourceId)) {
                    return ok(source);
                }
            }

            return status(Http.Status.NOT_FOUND);
        } finally {
            inventory.cleanup();
        }
    }

    /**
     * Returns null when the name is acceptable, otherwise the message of the first failing rule,
     * checked in order: empty, longer than 64 characters, not matching the ingestion field-name
     * pattern, or a reserved field name. For example, a 65-character name gets "index name is too
     * long" even if it also breaks the pattern.
     */
    private static String getIndexNameError(String indexName) {
        if (StringUtils.empty(indexName)) {
            return "index name must be set";
        } else if (indexName.length() > 64) {
            return "index name is too long";
        } else if (!IngestionRequestHandler.VALID_FIELD_NAME_PATTERN.matcher(indexName).matches()) {
            return "Invalid index name";
        } else if (IngestionRequestHandler.isReservedFieldName(indexName)) {
            // The name is lower-cased only in the message text.
            return "Cannot use reserved field for index name '" + indexName.toLowerCase() + "'";
        }
        return null;
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result newSource(Http.Request request) throws Exception {
        InventoryNewSourceRequest requestObject = parseBody(request, InventoryNewSourceRequest.class);

        // These checks run before setupInventory is called, so a rejected request never builds an
        // Inventory.
        if (StringUtils.empty(requestObject.id)) {
            return badRequest("id must be set");
        }

        String err = getIndexNameError(requestObject.indexName);
        if (err != null) {
            return badRequest(err);
        }

        // A missing label defaults to the id, so {"id":"a","indexName":"idx"} creates a source
        // labelled "a".
        if (StringUtils.empty(requestObject.label)) {
            requestObject.label = requestObject.id;
        }

        // Built only now, because the duplicate check below needs the stored sources.
        Inventory inventory = setupInventory();
        try {
            // An existing id returns the stored source with 200, ignoring the body's index name
            // and label; only a new id gets 201 Created.
            for (InventorySource it : inventory.getSources()) {
                if (it.getId().equals(requestObject.id)) {
                    return ok(it);
                }
            }

            // The source is added to the inventory before the 201 response carries it back.
            InventorySource source = new InventorySource(requestObject.id, requestObject.indexName, requestObject.label);
            inventory.addSource(source);
            return created(source);
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result updateSource(Http.Request request, String sourceId) throws Exception {
        // The body is parsed before any Inventory exists, so a malformed body fails without
        // building one.
        InventorySourceUpdateRequest requestObject = parseBody(request, InventorySourceUpdateRequest.class);

        Inventory inventory = setupInventory();
        try {
            for (InventorySource source : inventory.getSources()) {
                if (source.getId().equals(sourceId)) {
                    // Null fields in the body leave values unchanged, and the index name is
                    // validated only when supplied.
                    source.startBatchUpdate();
                    if (requestObject.indexName != null) {
                        String err = getIndexNameError(requestObject.indexName);
                        if (err != null) {
                            return badRequest(err);
                        }
                        source.setIndexName(requestObject.indexName);
                    }
                    if (requestObject.label != null) {
                        source.setLabel(requestObject.label);
                    }
                    source.endBatchUpdate();
                    return ok(source);
                }
            }

            // Reached when no source id matches; the body is then not applied.
            return status(Http.Status.NOT_FOUND);
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result removeSource(String sourceId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            for (InventorySource source : inventory.getSources()) {
                if (source.getId().equals(sourceId)) {
                    // Only the first matching source is removed, and the response is an empty 200.
                    inventory.removeSource(source);
                    return ok();
                }
            }
            return status(Http.Status.NOT_FOUND);
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getClients() throws Exception {
        Inventory inventory = setupInventory();
        try {
            // Every client is returned, with no filtering.
            return ok(inventory.getAllClients());
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getClientItems(String clientId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            // Clients are looked up by key; a null result means an unknown client and gives 404.
            InventoryClient client = inventory.getClientByKey(clientId);
            if (client != null) {
                return ok(client.getItems());
            } else {
                return status(Http.Status.NOT_FOUND);
            }
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getClientItem(String clientId, String sourceId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            InventoryClient client = inventory.getClientByKey(clientId);
            if (client != null) {
                // An unknown client and a known client with no item for the source both answer
                // 404.
                for (InventorySourceItem item : client.getItems()) {
                    if (item.getSource().getId().equals(sourceId)) {
                        return ok(item);
                    }
                }

                return status(Http.Status.NOT_FOUND);
            } else {
                return status(Http.Status.NOT_FOUND);
            }
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result updateClientItem(Http.Request request, String clientId, String sourceId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            InventoryClient client = inventory.getClientByKey(clientId);

            // Parsed inside the try, so a parse failure still runs cleanup.
            InventorySourceItemUpdateRequest requestObject = parseBody(request, InventorySourceItemUpdateRequest.class);

            if (client != null) {
                for (InventorySourceItem item : client.getItems()) {
                    if (item.getSource().getId().equals(sourceId)) {
                        // For an existing item only non-null fields are applied, within one batch
                        // update, and the item comes back with 200.
                        item.startBatchUpdate();
                        if (requestObject.remoteId != null) {
                            item.setRemoteId(requestObject.remoteId);
                        }
                        if (requestObject.label != null) {
                            item.setLabel(requestObject.label);
                        }
                        if (requestObject.detailUrl != null) {
                            item.setDetailUrl(requestObject.detailUrl);
                        }
                        if (requestObject.alertUrl != null) {
                            item.setAlertUrl(requestObject.alertUrl);
                        }
                        if (requestObject.alertHttpMethod != null) {
                            item.setAlertHttpMethod(requestObject.alertHttpMethod);
                        }
                        item.endBatchUpdate();
                        return ok(item);
                    }
                }

                // No item yet for this source: create one if the source exists
                for (InventorySource source : inventory.getSources()) {
                    // The client has no item for this source yet; if the source exists, a new item
                    // is made with each missing field set to an empty string, and an unknown
                    // source gives 404.
                    if (source.getId().equals(sourceId)) {
                        InventorySourceItem item = new InventorySourceItem(source, clientId,
                        requestObject.remoteId == null ? "" : requestObject.remoteId,
                        requestObject.label == null ? "" : requestObject.label,
                        requestObject.detailUrl == null ? "" : requestObject.detailUrl,
                        requestObject.alertUrl == null ? "" : requestObject.alertUrl,
                        requestObject.alertHttpMethod == null ? "" : requestObject.alertHttpMethod);
                        // The client is known to be non-null here, since this loop runs only
                        // inside the client != null branch; the new item is returned with 201.
                        client.addItem(item);
                        return created(item);
                    }
                }

                return status(Http.Status.NOT_FOUND);
            } else {
                return status(Http.Status.NOT_FOUND);
            }
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result removeClientItem(String clientId, String sourceId) throws Exception {
        Inventory inventory = setupInventory();
        try {
            InventoryClient client = inventory.getClientByKey(clientId);
            if (client != null) {
                for (InventorySourceItem item : client.getItems()) {
                    if (item.getSource().getId().equals(sourceId)) {
                        // Removal goes through the client by source, and the response carries the
                        // updated client, not the removed item.
                        client.removeSourceItem(item.getSource());
                        return ok(client);
                    }
                }
                return status(Http.Status.NOT_FOUND);
            } else {
                return status(Http.Status.NOT_FOUND);
            }
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result changeSettings(Http.Request request) throws Exception {
        Inventory inventory = setupInventory();
        try {
            InventorySettingsRequest requestObject = parseBody(request, InventorySettingsRequest.class);
            InventorySettings settings = inventory.getSettings();
            settings.startBatchUpdate();
            // Only positive values are applied; zero, which is also the int default for a field
            // missing from the body, or a negative value keeps the current setting. For example,
            // {"maxClients":50} changes only maxClients.
            if (requestObject.queryTimeoutMillis > 0) {
                settings.setQueryTimeoutMillis(requestObject.queryTimeoutMillis);
            }
            if (requestObject.pollingIntervalMillis > 0) {
                settings.setPollingIntervalMillis(requestObject.pollingIntervalMillis);
            }
            if (requestObject.clientUpdateIntervalMillis > 0) {
                settings.setClientUpdateIntervalMillis(requestObject.clientUpdateIntervalMillis);
            }
            if (requestObject.clientExpireSeconds > 0) {
                settings.setClientExpireSeconds(requestObject.clientExpireSeconds);
            }
            if (requestObject.maxClients > 0) {
                settings.setMaxClients(requestObject.maxClients);
            }
            // The settings are returned after endBatchUpdate closes the batch.
            settings.endBatchUpdate();
            return ok(settings);
        } finally {
            inventory.cleanup();
        }
    }

    @Authentication.Restriction(permission = "INVENTORY", access = Capability.Access.NONE)
    public Result getSettings() throws Exception {
        Inventory inventory = setupInventory();
        try {
            return ok(inventory.getSettings());
        } finally {
            inventory.cleanup();
        }
    }

    /**
     * Needs only an authenticated user, not the INVENTORY permission, and uses no Inventory.
     */
    @Authentication.Authenticated
    public Result lookupHostname(String hostname) {
        InetAddressCache cache = InetAddressCache.getInstance();
        // The cache's alias list for the hostname becomes the response body.
        List<String> aliases = cache.enumerateAddress(hostname);
        return ok(aliases);
    }
}

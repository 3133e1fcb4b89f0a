// Stand-in for the product's inventory library: the inventory of outside sources and of clients,
// the hosts that send logs here, each with what the sources know about it. It is loaded from its
// store on first use; the clients are then brought up to date from the hosts in the event store
// (hosts silent for longer than clientExpireSeconds are dropped, and at most maxClients are kept,
// the most recently seen). Every change is written to the store and told to the listeners.
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.eventstore.EventQuery;
import com.vmware.loginsight.eventstore.EventStore;
import com.vmware.loginsight.eventstore.StoredEvent;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.store.InventoryDataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /** Told of every change, as text. */
    public interface Listener {
        void inventoryChanged(String change);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private InventoryDataStore store;
    private List<InventorySource> sources;
    private Map<String, InventoryClient> clients;
    private InventorySettings settings;

    public void setLazyLoadDataStore(InventoryDataStore store) {
        this.store = store;
    }

    public void listen(Listener listener) {
        listeners.add(listener);
    }

    public List<InventorySource> getSources() {
        load();
        return new ArrayList<>(sources);
    }

    public void addSource(InventorySource source) {
        load();
        source.attach(this);
        sources.add(source);
        saved(source);
    }

    /** Removes the source and what every client's items say of it. */
    public void removeSource(InventorySource source) {
        load();
        sources.remove(source);
        store.removeSource(source);
        for (InventoryClient client : clients.values()) {
            client.removeSourceItem(source);
        }
        tell("source " + source.getId() + " removed");
    }

    public Collection<InventoryClient> getAllClients() {
        load();
        return new ArrayList<>(clients.values());
    }

    /** Null for an unknown key. */
    public InventoryClient getClientByKey(String key) {
        load();
        return clients.get(key);
    }

    public InventorySettings getSettings() {
        load();
        return settings;
    }

    /** Releases the store and forgets the listeners; the inventory can't be used after. */
    public void cleanup() {
        if (store != null) {
            store.close();
        }
        listeners.clear();
    }

    /** Writes a changed object to the store. */
    public void saved(InventorySource source) {
        store.saveSource(source);
        tell("source " + source.getId() + " saved");
    }

    public void saved(InventoryClient client) {
        store.saveClient(client);
        tell("client " + client.getKey() + " saved");
    }

    public void saved(InventorySettings changed) {
        store.saveSettings(changed);
        tell("settings saved");
    }

    private void tell(String change) {
        for (Listener listener : listeners) {
            listener.inventoryChanged(change);
        }
    }

    private void load() {
        if (sources != null) {
            return;
        }
        if (store == null) {
            throw new IllegalStateException("The inventory has no data store");
        }
        sources = store.loadSources();
        for (InventorySource source : sources) {
            source.attach(this);
        }
        clients = new LinkedHashMap<>();
        for (InventoryClient client : store.loadClients(sources)) {
            client.attach(this);
            clients.put(client.getKey(), client);
        }
        settings = store.loadSettings();
        settings.attach(this);
        refreshClients();
    }

    /** Adds the hosts that sent events lately, then drops clients seen too long ago or too many. */
    private void refreshClients() {
        Map<String, Long> newest = new HashMap<>();
        for (StoredEvent event : EventStore.getInstance().search(new EventQuery())) {
            String host = event.getField(StoredEvent.HOSTNAME);
            if (host != null && !host.isEmpty()) {
                newest.merge(host, event.getTimestamp(), Math::max);
            }
        }
        for (Map.Entry<String, Long> host : newest.entrySet()) {
            InventoryClient client = clients.get(host.getKey());
            if (client == null) {
                client = new InventoryClient(host.getKey(), host.getValue());
                client.attach(this);
                clients.put(host.getKey(), client);
                saved(client);
            } else if (client.getLastSeen() < host.getValue()) {
                client.setLastSeen(host.getValue());
            }
        }
        long expired = System.currentTimeMillis() - settings.getClientExpireSeconds() * 1000L;
        List<InventoryClient> byLastSeen = new ArrayList<>(clients.values());
        byLastSeen.sort(Comparator.comparingLong(InventoryClient::getLastSeen).reversed());
        for (int i = 0; i < byLastSeen.size(); i++) {
            InventoryClient client = byLastSeen.get(i);
            if (client.getLastSeen() < expired || i >= settings.getMaxClients()) {
                clients.remove(client.getKey());
                store.removeClient(client);
                tell("client " + client.getKey() + " expired");
            }
        }
    }
}

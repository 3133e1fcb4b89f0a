// Stand-in for the product's inventory library: a client, a host that sends logs here (keyed by its
// host name), with what each source knows about it.
package com.vmware.loginsight.inventory.item;

import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryObject;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.util.ArrayList;
import java.util.List;

public class InventoryClient extends InventoryObject {
    private String key;
    /** Time (ms) of the newest event the host sent. */
    private long lastSeen;
    private List<InventorySourceItem> items = new ArrayList<>();
    private transient Inventory inventory;

    public InventoryClient(String key, long lastSeen) {
        this.key = key;
        this.lastSeen = lastSeen;
    }

    public void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    public String getKey() {
        return key;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
        changed();
    }

    public List<InventorySourceItem> getItems() {
        return new ArrayList<>(items);
    }

    public void addItem(InventorySourceItem item) {
        item.attach(this);
        items.add(item);
        changed();
    }

    public void removeSourceItem(InventorySource source) {
        if (items.removeIf(item -> item.getSource().getId().equals(source.getId()))) {
            changed();
        }
    }

    @Override
    protected void changed() {
        super.changed();
    }

    @Override
    protected void persist() {
        if (inventory != null) {
            inventory.saved(this);
        }
    }
}

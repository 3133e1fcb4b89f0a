// Stand-in for the product's inventory library: an outside source of inventory records (a CMDB, for
// example), whose records are stored with events under the field indexName.
package com.vmware.loginsight.inventory.source;

import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryObject;

public class InventorySource extends InventoryObject {
    private String id;
    private String indexName;
    private String label;
    private transient Inventory inventory;

    public InventorySource(String id, String indexName, String label) {
        this.id = id;
        this.indexName = indexName;
        this.label = label;
    }

    /** Called by the inventory that holds the source, so changes are written through it. */
    public void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    public String getId() {
        return id;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getLabel() {
        return label;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
        changed();
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    @Override
    protected void persist() {
        if (inventory != null) {
            inventory.saved(this);
        }
    }
}

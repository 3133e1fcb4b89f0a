// Stand-in for the product's inventory library: what its sources, items and settings share. A
// change is written through the inventory's store at once, or once at the end of a batch update.
package com.vmware.loginsight.inventory;

public abstract class InventoryObject {
    private transient int batchDepth;
    private transient boolean dirty;

    public void startBatchUpdate() {
        batchDepth++;
    }

    public void endBatchUpdate() {
        if (batchDepth > 0 && --batchDepth == 0 && dirty) {
            dirty = false;
            persist();
        }
    }

    protected void changed() {
        if (batchDepth > 0) {
            dirty = true;
        } else {
            persist();
        }
    }

    /** Writes this object through the inventory it belongs to, if any. */
    protected abstract void persist();
}

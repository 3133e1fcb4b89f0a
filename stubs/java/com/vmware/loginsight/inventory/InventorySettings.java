// Stand-in for the product's inventory library: the inventory's settings. maxClients and
// clientExpireSeconds bound the clients the inventory keeps; the other values are kept for the
// product's polling of outside sources, which this program does not run.
package com.vmware.loginsight.inventory;

public class InventorySettings extends InventoryObject {
    private int queryTimeoutMillis = 30000;
    private int pollingIntervalMillis = 60000;
    private int clientUpdateIntervalMillis = 300000;
    private int clientExpireSeconds = 86400;
    private int maxClients = 1000;
    private transient Inventory inventory;

    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    public void setQueryTimeoutMillis(int value) {
        queryTimeoutMillis = value;
        changed();
    }

    public void setPollingIntervalMillis(int value) {
        pollingIntervalMillis = value;
        changed();
    }

    public void setClientUpdateIntervalMillis(int value) {
        clientUpdateIntervalMillis = value;
        changed();
    }

    public void setClientExpireSeconds(int value) {
        clientExpireSeconds = value;
        changed();
    }

    public void setMaxClients(int value) {
        maxClients = value;
        changed();
    }

    public int getClientExpireSeconds() {
        return clientExpireSeconds;
    }

    public int getMaxClients() {
        return maxClients;
    }

    @Override
    protected void persist() {
        if (inventory != null) {
            inventory.saved(this);
        }
    }
}

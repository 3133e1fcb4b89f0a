// Stand-in for the product's inventory library: what one source knows about one client, the
// record's id there, its label, and the URLs to its details and to raise an alert there.
package com.vmware.loginsight.inventory.item;

import com.vmware.loginsight.inventory.InventoryObject;
import com.vmware.loginsight.inventory.source.InventorySource;

/**
 * In this stub an item is written only as part of its client's row: persist marks the client
 * changed, and an item not yet attached to a client writes nothing.
 */
public class InventorySourceItem extends InventoryObject {
    private InventorySource source;
    private String clientId;
    private String remoteId;
    private String label;
    private String detailUrl;
    private String alertUrl;
    private String alertHttpMethod;
    private transient InventoryClient client;

    public InventorySourceItem(InventorySource source, String clientId, String remoteId, String label, String detailUrl,
            String alertUrl, String alertHttpMethod) {
        this.source = source;
        this.clientId = clientId;
        this.remoteId = remoteId;
        this.label = label;
        this.detailUrl = detailUrl;
        this.alertUrl = alertUrl;
        this.alertHttpMethod = alertHttpMethod;
    }

    void attach(InventoryClient client) {
        this.client = client;
    }

    public InventorySource getSource() {
        return source;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getLabel() {
        return label;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getAlertUrl() {
        return alertUrl;
    }

    public String getAlertHttpMethod() {
        return alertHttpMethod;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
        changed();
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
        changed();
    }

    public void setAlertUrl(String alertUrl) {
        this.alertUrl = alertUrl;
        changed();
    }

    public void setAlertHttpMethod(String alertHttpMethod) {
        this.alertHttpMethod = alertHttpMethod;
        changed();
    }

    @Override
    protected void persist() {
        if (client != null) {
            client.changed();
        }
    }
}

// Stand-in for the product's inventory library: where an inventory is loaded from and written to.
package com.vmware.loginsight.inventory.store;

import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.util.List;

public interface InventoryDataStore {
    List<InventorySource> loadSources();

    /** The clients with their items, which refer to the sources given. */
    List<InventoryClient> loadClients(List<InventorySource> sources);

    InventorySettings loadSettings();

    void saveSource(InventorySource source);

    void removeSource(InventorySource source);

    void saveClient(InventoryClient client);

    void removeClient(InventoryClient client);

    void saveSettings(InventorySettings settings);

    void close();
}

// Stand-in for the product's inventory library: a listener that logs every change of the inventory.
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class InventoryLogger implements Inventory.Listener {
    private static final Logger logger = CustomLogger.getLogger(InventoryLogger.class);

    @Override
    public void inventoryChanged(String change) {
        logger.info("Inventory: " + change);
    }
}

// Stand-in for the product's content-pack cache manager: rebuilds the view of the installed packs
// from the database.
package com.vmware.loginsight.database.cache;

import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.database.dao.ContentPackDAO;

public class ContentPackManager {

    public static ContentPackCache getAndRefreshCache() {
        return new ContentPackCache(new ContentPackDAO().getAllContentPacks());
    }
}

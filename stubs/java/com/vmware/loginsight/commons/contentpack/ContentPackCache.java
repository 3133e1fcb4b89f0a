// Stand-in for the product's outside content-pack library: a view of the installed packs by
// namespace, as read from the database when it was built.
package com.vmware.loginsight.commons.contentpack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentPackCache {
    private final Map<String, ContentPack> packs = new LinkedHashMap<>();

    public ContentPackCache(Collection<ContentPack> installed) {
        for (ContentPack pack : installed) {
            packs.put(pack.getNamespace(), pack);
        }
    }

    /** The installed pack of that namespace, or null. */
    public ContentPack getContentPackByNamespace(String namespace) {
        return packs.get(namespace);
    }

    public Collection<ContentPack> getContentPacks() {
        return new ArrayList<>(packs.values());
    }
}

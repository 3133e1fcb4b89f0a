// Stand-in for the product's content-pack table (Cassandra): each installed pack's JSON under its
// namespace, in memory for the life of the process.
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.commons.contentpack.ContentPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ContentPackDAO {
    private static final Map<String, String> packs = new ConcurrentSkipListMap<>();

    public void saveOrUpdateContentPack(String namespace, String json) {
        packs.put(namespace, json);
    }

    /** The installed pack, or null. */
    public ContentPack getContentPack(String namespace) {
        String json = packs.get(namespace);
        return json == null ? null : ContentPack.fromJsonString(json);
    }

    /** Every installed pack, by namespace. */
    public List<ContentPack> getAllContentPacks() {
        List<ContentPack> all = new ArrayList<>();
        packs.values().forEach(json -> all.add(ContentPack.fromJsonString(json)));
        return all;
    }

    /** False when no pack had that namespace. */
    public boolean deleteContentPack(String namespace) {
        return packs.remove(namespace) != null;
    }
}

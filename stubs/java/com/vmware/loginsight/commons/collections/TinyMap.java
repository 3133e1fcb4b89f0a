// Stand-in for the product's outside collections library: a map meant for a handful of entries,
// kept in insertion order.
package com.vmware.loginsight.commons.collections;

import java.util.LinkedHashMap;

public class TinyMap<K, V> extends LinkedHashMap<K, V> {
    public TinyMap() {
        super(4);
    }
}

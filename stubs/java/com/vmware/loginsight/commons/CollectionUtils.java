// Stand-in for the product's collection helpers.
package com.vmware.loginsight.commons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CollectionUtils {
    /** Merges two lists sorted by cmp into one sorted list of at most limit items. */
    public static <T> List<T> collate(List<T> a, List<T> b, Comparator<? super T> cmp, int limit) {
        List<T> merged = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (merged.size() < limit && (i < a.size() || j < b.size())) {
            if (j >= b.size() || (i < a.size() && cmp.compare(a.get(i), b.get(j)) <= 0)) {
                merged.add(a.get(i++));
            } else {
                merged.add(b.get(j++));
            }
        }
        return merged;
    }
}

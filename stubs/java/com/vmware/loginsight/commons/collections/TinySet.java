// Stand-in for the product's outside collections library: a set kept in a list, for few elements.
package com.vmware.loginsight.commons.collections;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TinySet<E> extends AbstractSet<E> {
    private final List<E> items = new ArrayList<>();

    @SafeVarargs
    public TinySet(E... elements) {
        for (E element : elements) {
            add(element);
        }
    }

    @Override
    public boolean add(E e) {
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}

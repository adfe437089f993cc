// Stand-in for the Google Play services class com.google.android.gms.common.data.AbstractDataBuffer.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

/**
 * A read-only list of results. release() frees nothing in the stand-in.
 */
public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void release() {
    }
}

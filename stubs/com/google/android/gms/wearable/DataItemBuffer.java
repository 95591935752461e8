/* Stand-in for Play services' DataItemBuffer: a released list of DataItems. */
package com.google.android.gms.wearable;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A copied list backs it, not a Play services data holder.
 */
public class DataItemBuffer implements Iterable<DataItem>, Closeable {
    private final List<DataItem> entries;

    DataItemBuffer(List<DataItem> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int getCount() { return entries.size(); }

    public DataItem get(int index) { return entries.get(index); }

    @Override
    public Iterator<DataItem> iterator() { return entries.iterator(); }

    public void release() { entries.clear(); }

    @Override
    public void close() { release(); }
}

/* Stand-in for Play services' DataEventBuffer: a released list of DataEvents. */
package com.google.android.gms.wearable;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A copied list backs it, not a Play services data holder.
 */
public class DataEventBuffer implements Iterable<DataEvent>, Closeable {
    private final List<DataEvent> entries;

    DataEventBuffer(List<DataEvent> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int getCount() { return entries.size(); }

    public DataEvent get(int index) { return entries.get(index); }

    @Override
    public Iterator<DataEvent> iterator() { return entries.iterator(); }

    public void release() { entries.clear(); }

    @Override
    public void close() { release(); }
}

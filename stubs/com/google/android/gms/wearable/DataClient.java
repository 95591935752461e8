/* Stand-in for Play services' DataClient, working on the in-process data layer (DataLayer). */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each task returned here is already complete, unlike Play services, whose tasks finish
 * asynchronously.
 */
public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        DataLayer.dataListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(DataLayer.dataListeners.remove(listener));
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(DataLayer.put(request));
    }

    public Task<DataItemBuffer> getDataItems() {
        return Tasks.forResult(new DataItemBuffer(DataLayer.list()));
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        return Tasks.forResult(DataLayer.delete(uri));
    }
}

/* Stand-in for Play services' DataItem: a path and its bytes in the in-process data layer. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final byte[] data;

    DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() { return uri; }

    public byte[] getData() { return data; }
}

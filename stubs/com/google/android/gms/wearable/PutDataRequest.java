/* Stand-in for Play services' PutDataRequest: the path and bytes of an item to put. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri uri;
    private byte[] data = new byte[0];
    private boolean urgent;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * Paths lacking a leading slash pass here; Play services throws IllegalArgumentException.
     */
    public static PutDataRequest create(String path) {
        return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public Uri getUri() { return uri; }

    public byte[] getData() { return data; }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public boolean isUrgent() { return urgent; }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }
}

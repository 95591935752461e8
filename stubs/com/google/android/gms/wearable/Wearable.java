/*
 * Stand-in for Play services' Wearable entry point: hands out clients of the in-process data layer
 * (DataLayer) instead of clients bound to Google Play services.
 */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {}

    public static DataClient getDataClient(Context context) { return new DataClient(); }

    public static MessageClient getMessageClient(Context context) { return new MessageClient(); }

    public static NodeClient getNodeClient(Context context) { return new NodeClient(); }
}

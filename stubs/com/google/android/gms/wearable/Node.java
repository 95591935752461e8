/* Stand-in for Play services' Node: a device of the in-process data layer. */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}

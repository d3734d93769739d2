// Stand-in for com.google.android.gms.wearable.Node: a device of the wearable network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}

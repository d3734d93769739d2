// Stand-in for com.google.maps.android.clustering.view.ClusterRenderer (Google Maps Android utility
// library): draws a ClusterManager's items on the map.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;

public interface ClusterRenderer<T extends ClusterItem> {

    void onClustersChanged(Collection<T> items);
}

// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (Google Maps Android utility
// library): places each item as a marker with its position, title and snippet; it groups nothing.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;

/**
 * Unlike the library's renderer, onClustersChanged adds one marker per item at once and never
 * forms a cluster. So the min cluster size, onBeforeClusterRendered and the bucket helpers never
 * take part in rendering here.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final GoogleMap mMap;
    private final ClusterManager<T> mClusterManager;
    private int mMinClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
        mClusterManager = clusterManager;
    }

    public void setMinClusterSize(int minClusterSize) {
        mMinClusterSize = minClusterSize;
    }

    public int getMinClusterSize() {
        return mMinClusterSize;
    }

    @Override
    public void onClustersChanged(Collection<T> items) {
        for (T item : items) {
            final MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
            if (item.getTitle() != null) {
                markerOptions.title(item.getTitle());
            }
            if (item.getSnippet() != null) {
                markerOptions.snippet(item.getSnippet());
            }
            onBeforeClusterItemRendered(item, markerOptions);
            mClusterManager.getMarkerCollection().addMarker(markerOptions);
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected int getBucket(Cluster<T> cluster) {
        final int size = cluster.getSize();
        if (size <= BUCKETS[0]) {
            return size;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    protected String getClusterText(int bucket) {
        if (bucket < BUCKETS[0]) {
            return String.valueOf(bucket);
        }
        return bucket + "+";
    }
}

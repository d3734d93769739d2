// Stand-in for com.google.maps.android.clustering.ClusterManager (Google Maps Android utility library):
// keeps the items and has its renderer place them on the map when cluster() is called.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the library's ClusterManager, cluster() here runs no clustering algorithm and no
 * background task. It clears both marker collections itself, then gives the renderer a copy of the
 * items at once, on the calling thread. The click listeners are only stored, and nothing here ever
 * calls them.
 */
public class ClusterManager<T extends ClusterItem> {

    /** Told when a cluster marker is tapped. */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** Told when a single item's marker is tapped. */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager;
    private final MarkerManager.Collection mMarkers;
    private final MarkerManager.Collection mClusterMarkers;
    private final List<T> mItems = new ArrayList<>();
    private ClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        mMap = map;
        mMarkerManager = markerManager;
        mMarkers = markerManager.newCollection();
        mClusterMarkers = markerManager.newCollection();
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return mClusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public ClusterRenderer<T> getRenderer() {
        return mRenderer;
    }

    public synchronized boolean addItem(T item) {
        return mItems.add(item);
    }

    public synchronized boolean addItems(Collection<T> items) {
        return mItems.addAll(items);
    }

    public synchronized boolean removeItem(T item) {
        return mItems.remove(item);
    }

    public synchronized void clearItems() {
        mItems.clear();
    }

    public synchronized Collection<T> getItems() {
        return new ArrayList<>(mItems);
    }

    /** Places every item as its own marker, through the renderer. */
    public void cluster() {
        mMarkers.clear();
        mClusterMarkers.clear();
        if (mRenderer != null) {
            mRenderer.onClustersChanged(getItems());
        }
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public OnClusterClickListener<T> getOnClusterClickListener() {
        return mOnClusterClickListener;
    }

    public OnClusterItemClickListener<T> getOnClusterItemClickListener() {
        return mOnClusterItemClickListener;
    }
}

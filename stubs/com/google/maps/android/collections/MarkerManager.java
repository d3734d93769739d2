// Stand-in for com.google.maps.android.collections.MarkerManager (Google Maps Android utility library):
// groups the markers of a GoogleMap in named collections.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creating a collection here does not register any map listeners, unlike the library's
 * MarkerManager, which routes marker click, drag and info-window events to per-collection
 * listeners.
 */
public class MarkerManager {

    private final GoogleMap mMap;

    public MarkerManager(GoogleMap map) {
        mMap = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /** The markers that one owner placed on the map. */
    public class Collection {
        private final List<Marker> mMarkers = new ArrayList<>();

        public Marker addMarker(MarkerOptions opts) {
            final Marker marker = mMap.addMarker(opts);
            mMarkers.add(marker);
            return marker;
        }

        public boolean remove(Marker marker) {
            if (mMarkers.remove(marker)) {
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : mMarkers) {
                marker.remove();
            }
            mMarkers.clear();
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(mMarkers);
        }
    }
}

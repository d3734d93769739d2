/*
 * Async task that stores a map view, a key, a latitude and longitude pair and an extra object when
 * it is built. When call() runs, it passes them unchanged to
 * XoneMapsViewEmbed.fireClusterClickStatic and returns that method's result.
 */
package app.maps.marker;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import async.AsyncTask2;

public final class MapLookupTask implements AsyncTask2 {
    public final XoneMapsViewEmbed mapView;
    public final String key;
    public final double latitude;
    public final double longitude;
    public final Object extra;

    public MapLookupTask(XoneMapsViewEmbed mapView,
                         String key,
                         double latitude,
                         double longitude,
                         Object extra) {
        this.mapView = mapView;
        this.key = key;
        this.latitude = latitude;
        this.longitude = longitude;
        this.extra = extra;
    }

    @Override
    public final Object call() {
        return XoneMapsViewEmbed.fireClusterClickStatic(mapView, key, latitude, longitude, extra);
    }
}

/*
 * Keeps the list of markers for a map view together with the Google Maps Marker objects created
 * for them. addMarker stores an entry and places it on the map. In Auto or FullAuto mode it also
 * subscribes to change events from the entry's data object. Such an event copies any changed
 * DESCRIPTION, LATITUDE, LONGITUDE or ICON values into the MarkerData and then rebuilds every map
 * marker. Each placed marker's id and Marker object are written back into its MarkerData, where
 * getMarkers and clearMarkers read them.
 */
package xone.map.marker;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import events.CursorState;
import events.MarkerEvent;

import actions.AutoMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import activitysupport.AppContext;

import xone.runtime.core.XoneDataObject;

import xone.map.model.MarkerData;

public final class MarkerManager {
    /**
     * LinkedList of MarkerData in insertion order; entries without a position are never added.
     */
    public final List markers;
    public final FragmentActivity activity;
    public final XoneMapsViewEmbed mapView;

    public MarkerManager(FragmentActivity fa, XoneMapsViewEmbed map) {
        super();
        this.activity = fa;
        this.mapView = map;
        this.markers = new LinkedList();
    }

    public void addMarker(MarkerData markerData) {
        // An entry without a position is dropped before anything is stored or registered.
        if (markerData.getPosition() == null) return;
        this.markers.add(markerData);

        AutoMode autoMode =
            ((AppContext) this.activity.getApplicationContext()).getAutoMode();

        // Only the two automatic modes register a change listener; in other modes no data events
        // reach this manager.
        if (autoMode == AutoMode.Auto || autoMode == AutoMode.FullAuto) {
            IXoneObject xoneObject = markerData.getDataObject();
            if (xoneObject instanceof XoneDataObject) {
                // The object keeps the cursor state it already has (a list may share it with
                // other objects), so updateMarker ignores events for other data objects.
                final XoneDataObject dataObject = (XoneDataObject) xoneObject;
                if (dataObject.cursorState == null) {
                    dataObject.cursorState = new CursorState();
                }
                final CursorState cursorState = dataObject.cursorState;
                // Each addMarker call adds its own listener, so several entries sharing a data
                // object are each notified.
                cursorState.getDispatcher().register(event ->
                        onMarkerDataChanged(markerData, (MarkerEvent) event)
                );
            }
        }

        // The new entry is last, so its index is size minus one; e.g. the third entry is placed at
        // index 2.
        this.addMarkerAt(this.markers.size() - 1);
    }

    /**
     * Removes each existing map marker and then empties the list. Entries without a map
     * marker are skipped.
     */
    public void clearMarkers() {
        Iterator it = this.markers.iterator();
        while (it.hasNext()) {
            MarkerData data = (MarkerData) it.next();
            Marker marker = data.getMarker();
            if (marker != null) marker.remove();
        }
        this.markers.clear();
    }

    /**
     * Returns a new list holding only the placed Marker objects, in list order; entries not yet on
     * the map are left out.
     */
    public List getMarkers() {
        List allMarkers = new ArrayList();
        Iterator markersIterator = this.markers.iterator();

        while (markersIterator.hasNext()) {
            MarkerData data = (MarkerData) markersIterator.next();
            Marker imageMarker = data.getMarker();
            if (imageMarker == null) continue;
            allMarkers.add(imageMarker);
        }

        return allMarkers;
    }

    public final void onMarkerDataChanged(MarkerData markerData, MarkerEvent event) {
        updateMarker(markerData, event);
    }

    /**
     * Rebuilds every entry's map marker from its current position and icon. Any existing one gets
     * removed first, then a fresh one is added and its id is stored.
     */
    public final void addMarkersToMap() {
        for (Iterator it = this.markers.iterator(); it.hasNext(); ) {
            MarkerData markerData = (MarkerData) it.next();
            Marker marker = markerData.getMarker();

            if (marker != null) marker.remove();

            LatLng point = markerData.getPosition();
            MarkerOptions options = new MarkerOptions();
            options.position(point);
            File iconFile = markerData.getIconFile();
            // An icon is set only for an existing regular file; otherwise the map's default marker
            // icon is shown.
            if (iconFile != null &&
                iconFile.exists() &&
                iconFile.isFile())
                options.icon(BitmapDescriptorFactory.fromPath(iconFile.getAbsolutePath()));

            marker = this.mapView.addMapMarker(options);
            // An exception here stops the loop: earlier entries are already rebuilt, later ones
            // keep their old markers.
            if (marker == null) {
                throw new IllegalStateException("Error adding marker for position: " + markerData);
            }
            // Storing the id keeps getMarkerId in step with the map, and
            // MarkerListAdapter.findByTitle matches against it.
            markerData.setMarkerId(marker.getId());
            markerData.setMarker(marker);
        }
    }

    public final void addMarkerAt(int index) {
        // A negative index, a null entry or one already on the map returns without changes; an
        // index past the end throws from the list.
        if (index < 0) return;
        MarkerData markerData = (MarkerData) this.markers.get(index);
        if (markerData == null ||
            markerData.getMarker() != null) return;
        LatLng point = markerData.getPosition();
        MarkerOptions options = new MarkerOptions();
        options.position(point);
        File iconFile = markerData.getIconFile();
        if (iconFile != null &&
            iconFile.exists() &&
            iconFile.isFile())
            options.icon(BitmapDescriptorFactory.fromPath(iconFile.getAbsolutePath()));

        Marker marker = this.mapView.addMapMarker(options);
        if (marker == null) {
            throw new IllegalStateException("Error adding marker for position: " + markerData);
        }
        markerData.setMarkerId(marker.getId());
        markerData.setMarker(marker);
    }

    public final void updateMarker(MarkerData markerData, MarkerEvent event) {
        try {
            Set changedProperties = event.getChangedFields();
            IXoneObject xoneObject = event.getDataObject();

            // Returns without touching the map when the event belongs to another data object.
            if (!xoneObject.equals(markerData.getDataObject())) return;

            Iterator iter = changedProperties.iterator();
            while (iter.hasNext()) {
                String property = (String) iter.next();
                Object value = xoneObject.get(property);

                // Names are matched case-sensitively; other changed properties are ignored, but
                // the map is still rebuilt.
                switch (property) {
                    case "DESCRIPTION":
                        markerData.setDescription(value.toString());
                        break;
                    case "LATITUDE":
                        LatLng position = markerData.getPosition();
                        // Each coordinate replaces only its own half; e.g. LATITUDE "40.5" applied
                        // to (10, 20) gives (40.5, 20). A non-numeric value throws
                        // NumberFormatException, which is caught below.
                        double latitude = Double.parseDouble(value.toString());
                        LatLng newPosition = new LatLng(
                                latitude,
                                position.longitude
                        );
                        markerData.setPosition(newPosition);
                        break;
                    case "LONGITUDE":
                        // When both coordinates change in one event, the second case reads the
                        // position already updated by the first, so both changes take effect.
                        position = markerData.getPosition();
                        double longitude = Double.parseDouble(value.toString());
                        newPosition = new LatLng(
                                position.latitude,
                                longitude
                        );

                        markerData.setPosition(newPosition);
                        break;
                    case "ICON":
                        String icon = value.toString();

                        IXoneApp app = ((AppContext) this.activity.getApplicationContext()).getApp();
                        // The icon value is resolved against the app's name and path; an empty
                        // result keeps the current icon file.
                        String fileName = Utils.resolveFilePath(app.getApplicationName(), app.getAppPath(), icon, false, 2);
                        if (!TextUtils.isEmpty(fileName)) {
                            markerData.setIconFile(new File(fileName));
                        }
                        break;
                }
            }

            // Rebuilds every entry, not only the changed one, after all properties are applied.
            addMarkersToMap();

        } catch (Exception e) {
            // Any failure is printed and swallowed: properties applied before it stay set, but the
            // rebuild is skipped.
            e.printStackTrace();
        }
    }

}

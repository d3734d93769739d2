/*
 * Loads map markers from a data collection on a worker thread and publishes each one as progress.
 * call() first asks the collection's XML properties which fields hold the address, coordinates,
 * description, icons and text style. It then either loads the whole collection and reads it by
 * index, or walks it with a browse cursor. buildMarker turns each object into a MarkerData,
 * preferring stored coordinates and falling back to geocoding the address, and onProgressUpdate
 * adds every non-null marker to both the marker manager and the list adapter. onPreExecute clears
 * both of them first, and finishLoad zooms and refreshes the list or reports the exception that
 * call() returned.
 */
package app.map.route;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import async.AsyncTask2;
import async.AsyncTaskHelper;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import activitysupport.ErrorReporter;
import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import geocoding.MissingDataException;

import errors.ExceptionWrapper;

import xone.map.model.MarkerData;
import xone.map.marker.MarkerListAdapter;
import xone.map.marker.MarkerManager;

public final class MarkerLoadTask implements AsyncTask2 {

    /**
     * When true, an object with no usable position is dropped because buildMarker returns null.
     * When false, buildMarker throws MissingDataException for that object, which ends the whole
     * load and is reported from finishLoad.
     */
    public final boolean skipInvalid;
    /**
     * Held weakly so the task does not keep the map view alive; once it is cleared, isCancelled
     * returns true and every loop and step stops.
     */
    public final WeakReference mapRef;
    public final MarkerManager markerStyler;
    public final MarkerListAdapter markerSink;
    public final IXoneCollection collection;
    /**
     * call() fills these property names from the collection's XML before any item is read. A null
     * or empty name means the feature is not configured, and the matching apply or parse method
     * returns early.
     */
    public String addressProperty;
    public String latitudeProperty;
    public String longitudeProperty;
    /**
     * Prop nodes whose mapview-description attribute is "true"; the values of their named fields
     * are joined line by line into each marker's description.
     */
    public XmlNodeList descriptionProps;
    public String markerIconProperty;
    public String routeIconProperty;

    public String descForeColorProperty;
    public String descFontSizeProperty;
    public String descFontProperty;

    public MarkerLoadTask(XoneMapsViewEmbed embed, MarkerManager markerStyler, MarkerListAdapter markerSink, IXoneCollection collection, boolean skipInvalid) {
        super();
        mapRef = new WeakReference(embed);
        this.markerStyler = markerStyler;
        this.markerSink = markerSink;
        this.collection = collection;
        this.skipInvalid = skipInvalid;
    }

    /**
     * The cast assumes the map view sits in a ScreenController; returns null once the view has
     * been collected.
     */
    private ScreenController getHostActivity() {
        final XoneMapsViewEmbed embed = getMapView();
        if (embed == null) return null;
        return (ScreenController) embed.getContext();
    }

    private AppContext getAppPlugin() {
        final XoneMapsViewEmbed embed = getMapView();
        if (embed == null) return null;
        return (AppContext) embed.getContext().getApplicationContext();
    }

    private IXoneApp getApp() {

        final AppContext app = getAppPlugin();
        if (app == null) return null;
        return app.getXoneApp();
    }

    /**
     * After cancellation the error is only printed, because the host may already be gone.
     * Otherwise it goes to the host's handleError, with printing as the fallback when there is no
     * host.
     */
    private void reportError(Exception ex) {

        if (ex == null) return;

        if (isCancelled()) {
            ex.printStackTrace();
            return;
        }

        final ErrorReporter errorReporter = getHostActivity();
        if (errorReporter != null)
            errorReporter.handleError(ex);
        else
            ex.printStackTrace();
    }

    /**
     * True only when the collection has an owner object whose id string is empty. Setting
     * "check-owner" to false (it defaults to true) turns the check off. Errors while reading that
     * property or the owner are rethrown wrapped; an error while reading the id gives false.
     */
    private boolean isOwnerUnset() {

        IXoneObject ownerObject;
        try {
            if (!StringUtils.parseBoolean(collection.CollPropertyValue("check-owner"), true))
                return false;

            ownerObject = collection.getOwnerObject();
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }

        if (ownerObject == null) return false;

        try {
            return TextUtils.isEmpty(collection.getOwnerObject().GetObjectIdString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Calls LoadAll only when the collection is not already full, the owner is not unset and
     * "manual-load" is not true, then reads items 0 to count-1. Null markers from skipped objects
     * are still published; applyMarkers filters them out.
     */
    private void loadAllItems() {

        if (isCancelled()) return;

        try {

            if (!collection.getFull() && !isOwnerUnset()
                    && !StringUtils.parseBoolean(
                    collection.CollPropertyValue("manual-load"), false)) {
                collection.LoadAll();
            }
        } catch (final Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }

        if (isCancelled()) return;

        // Read after the optional LoadAll, so the count includes whatever that call loaded.
        final long len = collection.getCount();

        for (int index = 0; index < len; index++) {

            final IXoneObject current = collection.get(index);
            MarkerData marker = buildMarker(current);

            publishProgress(marker);

            if (isCancelled()) return;
        }
    }

    /**
     * Walks the collection with a cursor until MoveNext returns false or the current item is null.
     * The finally block ends the browse on every exit, including the early cancellation returns.
     */
    private void browseItems() {

        if (isCancelled()) return;

        try {

            collection.StartBrowse();

            if (isCancelled()) return;

            IXoneObject obj = collection.getCurrentItem();

            while (obj != null) {

                MarkerData marker = buildMarker(obj);

                publishProgress(marker);

                if (isCancelled()) return;

                if (!collection.MoveNext()) break;

                obj = collection.getCurrentItem();
            }
        } catch (final Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        } finally {
            try {
                collection.EndBrowse();
            } catch (Exception ex) {
                throw ExceptionWrapper.wrap(ex);
            }
        }
    }

    /**
     * Coordinates from the latitude and longitude fields take priority, and the address is
     * geocoded only when parseLatLng gives null. Returns null when the task is cancelled between
     * steps, or when no position is found and skipInvalid is true. Every failure, including
     * MissingDataException, is rethrown wrapped.
     */
    public final MarkerData buildMarker(final IXoneObject current) {

        final String strAddress;
        final LatLng latLngMarker;
        MarkerData marker;

        try {

            strAddress = current.GetRawStringField(addressProperty);
            latLngMarker = parseLatLng(current);

            if (isCancelled()) return null;

            // Example: latitude "0" and longitude "" give (0, 0), so parseLatLng returns null and
            // strAddress is geocoded through the map view instead.
            LatLng latLng = (latLngMarker != null) ? latLngMarker : geocodeAddress(strAddress);

            if (isCancelled()) return null;

            if (latLng == null) {

                if (!skipInvalid)
                    throw new MissingDataException(strAddress);

                return null;
            }

            marker = new MarkerData();
            // The apply and fill steps below read the source object back from the marker, so it
            // has to be set before them.
            marker.setDataObject(current);
            marker.setAddress(strAddress);
            marker.setPosition(latLng);

            applyMarkerIcon(marker);
            applyRouteIcon(marker);

            applyForeColor(marker);
            applyFontSize(marker);
            applyFont(marker);

            fillDescription(marker);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
        return marker;
    }

    /**
     * Appends a newline before every value except the first, so an empty value still leaves its
     * line; for example, values "Shop", "" and "Main St" give "Shop\n\nMain St".
     */
    public final void fillDescription(final MarkerData markerData) {

        final StringBuilder sbDesc = new StringBuilder();

        for (int index = 0; index < descriptionProps.count(); index++) {

            if (sbDesc.length() > 0)
                sbDesc.append("\n");

            final IXoneObject current = markerData.getDataObject();
            final XmlNode descNode = descriptionProps.get(index);
            final String propName = (descNode == null) ? null : descNode.getAttribute("name");

            try {
                sbDesc.append(current.GetRawStringField(propName));
            } catch (Exception e) {
                throw ExceptionWrapper.wrap(e);
            }
        }

        markerData.setDescription(sbDesc.toString());
    }

    /**
     * Resolves the font field to a file path using the app's name and path, then loads the
     * typeface from that file. An empty resolved path leaves the font unset, and a load failure is
     * rethrown wrapped.
     */
    public final void applyFont(MarkerData marker) {

        if (TextUtils.isEmpty(descFontProperty)) return;

        try {
            IXoneApp xoneApp = getApp();
            if (xoneApp == null) return;

            final IXoneObject current = marker.getDataObject();
            String fontLink = StringUtils.safeString(current.GetRawStringField(descFontProperty));
            String fontPath = Utils.resolveFilePath(
                    xoneApp.getApplicationName(),
                    xoneApp.getAppPath(),
                    fontLink,
                    false,
                    3);

            if (TextUtils.isEmpty(fontPath)) return;

            marker.setFontFamily(Typeface.createFromFile(new File(fontPath)));
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * The app lookup only acts as a guard here: with no app, the size is left unset. Text is
     * parsed with 0 as the fallback value.
     */
    public final void applyFontSize(MarkerData marker) {

        if (TextUtils.isEmpty(descFontSizeProperty)) return;

        try {

            IXoneApp xoneApp = getApp();

            if (xoneApp == null) return;

            final IXoneObject current = marker.getDataObject();
            String strSize = StringUtils.safeString(current.GetRawStringField(descFontSizeProperty));

            if (TextUtils.isEmpty(strSize)) return;

            marker.setFontSize(NumberUtils.parseInt(strSize, 0));

        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * An unparseable color string falls back to black, while an empty one leaves the color unset.
     */
    public final void applyForeColor(MarkerData marker) {

        if (TextUtils.isEmpty(descForeColorProperty)) return;

        try {

            IXoneApp xoneApp = getApp();

            if (xoneApp == null) return;

            final IXoneObject current = marker.getDataObject();
            String strColor = StringUtils.safeString(current.GetRawStringField(descForeColorProperty));

            if (TextUtils.isEmpty(strColor)) return;

            int intColor = StringUtils.parseColor(strColor, Color.BLACK);

            marker.setFontColor(intColor);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Sets the map icon file from the resolved path without checking that the file exists, unlike
     * applyRouteIcon.
     */
    public final void applyMarkerIcon(MarkerData marker) {

        if (TextUtils.isEmpty(markerIconProperty)) return;

        IXoneApp app = getApp();
        if (app == null) return;

        try {
            final IXoneObject current = marker.getDataObject();
            final String link = StringUtils.safeString(current.GetRawStringField(markerIconProperty));

            if (TextUtils.isEmpty(link)) return;

            final String path = Utils.resolveFilePath(
                    app.getApplicationName(),
                    app.getAppPath(),
                    link,
                    false,
                    2);


            if (!TextUtils.isEmpty(path)) {
                marker.setIconFile(new File(path));
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Sets the icon used in the list. A resolved path whose file is missing throws, which aborts
     * this marker and, through call(), the whole load.
     */
    public final void applyRouteIcon(MarkerData marker) {

        if (TextUtils.isEmpty(routeIconProperty)) return;

        IXoneApp app = getApp();
        if (app == null) return;

        try {

            final IXoneObject current = marker.getDataObject();
            final String link = StringUtils.safeString(current.GetRawStringField(routeIconProperty));

            if (TextUtils.isEmpty(link)) return;

            String path = Utils.resolveFilePath(
                    app.getApplicationName(),
                    app.getAppPath(),
                    link,
                    false,
                    2);

            if (!TextUtils.isEmpty(path)) {

                File file = new File(path);

                if (!file.exists())
                    throw ExceptionWrapper.create("Route icon file " + file.getAbsolutePath() + " does not exist");

                marker.setListIconFile(file);
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Returns the exception instead of throwing it, so onPostExecute can pass it to finishLoad;
     * returns null on success or cancellation. The worker thread is renamed after the collection.
     */
    @Override
    public Exception call() {
        Thread.currentThread().setName(
                "GoogleMapLoadMarkersAsyncTask::" +
                        collection.getName());

        try {

            if (isCancelled()) return null;

            XmlNode xmlProps = collection.getProperties();

            addressProperty = getPropertyName(
                    "mapview-address");

            latitudeProperty = getPropertyName(
                    "mapview-latitude");

            longitudeProperty = getPropertyName(
                    "mapview-longitude");

            descriptionProps = xmlProps.selectNodesNs(
                    "prop",
                    "mapview-description",
                    "true");

            markerIconProperty = getPropertyName(
                    "mapview-marker-icon");

            routeIconProperty = getPropertyName(
                    "mapview-route-icon");

            descForeColorProperty = getPropertyName(
                    "mapview-description-forecolor");

            descFontSizeProperty = getPropertyName(
                    "mapview-description-fontsize");

            descFontProperty = getPropertyName(
                    "mapview-description-font");

            if (isCancelled()) return null;

            // "loadall" defaults to true. When it is false the collection is browsed instead,
            // unless the owner is unset; that case forces loadAllItems, which then skips LoadAll
            // and reads only what is already in the collection.
            if (StringUtils.parseBoolean(
                    collection.CollPropertyValue("loadall"), true)
                    || isOwnerUnset())
                loadAllItems();
            else
                browseItems();

        } catch (Exception ex) {
            return ex;
        }

        return null;
    }

    /**
     * An empty address or a collected map view gives null, which buildMarker treats as having no
     * position.
     */
    public final LatLng geocodeAddress(String address) {
        if (TextUtils.isEmpty(address)) return null;
        XoneMapsViewEmbed embed = getMapView();
        if (embed == null)
            return null;
        return embed.geocodeAddress(address);
    }

    /**
     * Both coordinate property names must be configured. Only an exact (0, 0) is rejected:
     * latitude "40.4" with an empty longitude yields the point (40.4, 0).
     */
    public final LatLng parseLatLng(final IXoneObject current) {

        if (TextUtils.isEmpty(latitudeProperty) ||
                TextUtils.isEmpty(longitudeProperty)
        ) return null;

        try {

            // Fetches latitude and longitude property values. Gets default (0, 0) if empty.
            String strLat = current.GetRawStringField(latitudeProperty);
            String strLng = current.GetRawStringField(longitudeProperty);

            strLat = TextUtils.isEmpty(strLat) ? "0" : strLat;
            strLng = TextUtils.isEmpty(strLng) ? "0" : strLng;

            double latitude = NumberUtils.parseDouble(strLat, 0);
            double longitude = NumberUtils.parseDouble(strLng, 0);

            // If location is (0, 0), disable marker location
            if (latitude == 0.0 && longitude == 0.0) return null;

            // Build location with available coordinates
            return new LatLng(latitude, longitude);

        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    public final XoneMapsViewEmbed getMapView() {
        return (XoneMapsViewEmbed) mapRef.get();
    }

    /**
     * Returns the name attribute of the prop node that the collection properties yield for the
     * given mapview-* attribute set to "true", or null when no node comes back.
     */
    public final String getPropertyName(String nodeValue) {

        XmlNode xmlNode = collection
                .getProperties()
                .createChildElement(
                        "prop",
                        nodeValue,
                        "true");

        return (xmlNode == null) ? null : xmlNode.getAttribute("name");
    }

    /**
     * result is whatever call() returned: null or an Exception.
     */
    @Override
    public void onPostExecute(Object result) {
        finishLoad((Exception) result);
    }

    /**
     * Clears earlier markers from both the map and the list before new ones arrive, so a reload
     * does not duplicate them. A failure here is reported and not rethrown.
     */
    @Override
    public void onPreExecute() {
        try {
            markerSink.clearItems();
            markerStyler.clearMarkers();

        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Each value is a MarkerData passed to publishProgress, and may be null for a skipped object.
     */
    @Override
    public void onProgressUpdate(Object[] values) {
        for (Object value : values)
            applyMarkers((MarkerData) value);
    }

    /**
     * Cancellation means the map view was collected or the running thread was interrupted.
     */
    public boolean isCancelled() {
        return getMapView() == null || Thread.currentThread().isInterrupted();
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return AsyncTaskHelper.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService service) {
        return AsyncTaskHelper.runExecutor(this, service);
    }

    @Override
    public Future runSerially() {
        return AsyncTaskHelper.runSerially(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return AsyncTaskHelper.runSeriallyAsyncTask(this);
    }

    /**
     * On success with a live view, zooms to every position held by the list adapter when the view
     * has zoom-to-POIs turned on, then notifies the adapter only if it holds at least one item.
     */
    public void finishLoad(Exception e) {
        if (e != null) {
            reportError(e);
            return;
        }

        try {
            XoneMapsViewEmbed vParent = getMapView();
            if (vParent == null)
                return;

            if (!isCancelled()) {
                if (vParent.getZoomToPois()) {
                    List<LatLng> poisList = markerSink.getPositions();
                    vParent.zoomToListNow(poisList);
                }

                if (markerSink.getCount() > 0)
                    markerSink.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Each non-null marker is added to the map and to the list in the same order, so the two stay
     * aligned. An exception stops the rest of that batch and is reported.
     */
    public void applyMarkers(MarkerData... marker) {

        if (isCancelled()) return;

        try {
            for (MarkerData current : marker) {
                if (current != null) {
                    markerStyler.addMarker(current);
                    markerSink.addItem(current);
                }
            }
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Hands the values to AsyncTaskHelper, which routes them to onProgressUpdate.
     */
    public void publishProgress(Object... values) {
        AsyncTaskHelper.publishProgress(this, values);
    }
}

/*
 * Exposes an osmdroid map marker to Rhino scripts as a function object whose @ScriptAllowed
 * methods read and change the marker's id, position, visibility, drag state and icon. Setters
 * return the wrapper itself so script calls can be chained. The map view is held weakly, so steps
 * that need it, such as removal and resolving an icon path, work only while the view is alive.
 * Clicks reach scripts through dispatchMarkerClick, which calls the stored callback with an event
 * built from the wrapper and its linked object.
 */
package app.map.marker;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Marker;

import activitysupport.AppContext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public final class MarkerWrapper extends BaseFunction {
    /**
     * Weak so the wrapper never keeps the map view alive; get() returns null once the view is
     * collected, and getContext passes that null on.
     */
    public final WeakReference<MapView> viewRef;
    public final Marker marker;
    /**
     * Script function run on a click; when null, dispatchMarkerClick returns at once without
     * building an event.
     */
    public final Object callback;
    public final IXoneObject xoneObject;

    public MarkerWrapper(MapView view, Marker marker) {
        this(view, marker, null, null);
    }

    public MarkerWrapper(MapView view, Marker marker, Object callback, IXoneObject xoneObject) {
        viewRef = new WeakReference<>(view);
        this.marker = marker;
        this.callback = callback;
        this.xoneObject = xoneObject;
        XOneJavascript.addFunctions(this);
    }

    private AppContext getApp() {
        Context context = getContext();
        // Fails fast once the view is gone, because the application context, and with it the user
        // agent and files path that setIcon needs, is reached only through the view.
        if (context == null) throw new NullPointerException("context == null");
        return (AppContext) context.getApplicationContext();
    }

    private Context getContext() {
        MapView view = getView();
        if (view == null) return null;
        else return view.getContext();
    }

    public MapView getView() {
        return viewRef.get();
    }

    // Runs the click callback with "self" bound to the marker's object, then restores it.
    public void dispatchMarkerClick() {
        if (callback == null) return;

        EventOnMarkerClick event = new EventOnMarkerClick(xoneObject, this);

        ScriptableObject global = XOneJavascript.getGlobalScope();

        // Without a global scope there is no "self" to swap, so the callback runs without that
        // binding.
        if (global == null) {
            XOneJavascript.callObject(callback, event);
            return;
        }

        Object old = ScriptableObject.getProperty(global, "self");
        ScriptableObject.putProperty(global, "self", xoneObject);

        try {
            XOneJavascript.callObject(callback, event);
        } finally {
            ScriptableObject.putProperty(global, "self", old);
        }
    }

    @ScriptAllowed
    public String getId() {
        final OverlayWithIW data = marker;
        if (data != null) {
            return data.getId();
        }
        return "";
    }

    @ScriptAllowed
    public double getLatitude() {
        return marker.getPosition().getLatitude();
    }

    @ScriptAllowed
    public double getLongitude() {
        return marker.getPosition().getLongitude();
    }

    @ScriptAllowed
    public Marker getMarker() {
        return marker;
    }

    @ScriptAllowed
    public NativeArray getPosition() {
        GeoPoint position = marker.getPosition();
        return new NativeArray(new Object[]{position.getLatitude(), position.getLongitude() });
    }

    @ScriptAllowed
    public Object getTag() {
        final OverlayWithIW data = marker;
        if (data != null) {
            // Returns the marker's id, as getId does, but gives null instead of an empty string
            // when there is no marker.
            return data.getId();
        }
        return null;
    }

    @ScriptAllowed
    public boolean isDraggable() {
        return marker.isDraggable();
    }

    @ScriptAllowed
    public boolean isVisible() {
        return marker.isVisible();
    }

    @ScriptAllowed
    public MarkerWrapper remove() {
        MapView view = getView();
        if (view != null && this.marker != null) {
            // Needs the live view; after the view is collected the marker stays on the map and the
            // wrapper is still returned.
            this.marker.remove(view);
        }
        return this;
    }

    @ScriptAllowed
    public MarkerWrapper setDraggable(Object... params) {
        Utils.checkArgsNotNull("SetDraggable", params);
        Utils.checkArgRange("SetDraggable", params, 0, 1);

        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or a
        // missing argument all give false, so SetDraggable() with no arguments turns dragging off.
        boolean draggable = Boolean.parseBoolean(StringUtils.asString(params.length > 0 ? params[0] : null, null));

        Marker marker = this.marker;
        if (marker != null) {
            marker.setDraggable(draggable);
        }

        return this;
    }

    @ScriptAllowed
    public MarkerWrapper setIcon(Object... params) throws FileNotFoundException {
        Utils.checkArgCount("SetIcon", params, 1);

        String iconPath = StringUtils.asString(params[0], null);

        if (TextUtils.isEmpty(iconPath)) {
            throw new IllegalArgumentException("SetIcon" + "(): Empty icon path argument");
        }

        AppContext appContext = getApp();
        // Resolves the script's icon path against the app's files directory and user agent; the
        // result must be non-empty, must exist and must be a regular file before a drawable is
        // decoded from it.
        String fileName = Utils.resolveFilePath(null, appContext.getUserAgent(), appContext.getAppFilesPath(), iconPath, false, 2);

        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("SetIcon" + "(): Empty icon path");
        }

        File file = new File(fileName);

        if (!file.exists()) {
            throw new FileNotFoundException("SetIcon" + "(): Icon file " + file.getAbsolutePath() +
                    " does not exist");
        } else if (!file.isFile()) {
            throw new IllegalArgumentException("SetIcon" + "(): Path " + file.getAbsolutePath() +
                    " is not a file");
        }

        Drawable icon = Drawable.createFromPath(fileName);

        marker.setIcon(icon);

        return this;
    }

    @ScriptAllowed
    public MarkerWrapper setPosition(Object... params) {
        Utils.checkArgsNotNull("SetPosition", params);
        Utils.checkArgCount("SetPosition", params, 2);

        // With .0d passed as the default, a value NumberUtils cannot read becomes 0.0, so ("40.4",
        // "abc") would place the marker at 40.4, 0.0.
        double lat = NumberUtils.toDouble(params[0], .0d),
            lng = NumberUtils.toDouble(params[1], .0d);

        GeoPoint newPos = new GeoPoint(lat, lng);

        Marker marker = this.marker;
        if(marker != null) {
            marker.setPosition(newPos);
        }

        return this;
    }

    @ScriptAllowed
    public MarkerWrapper setVisible(Object... params) {
        Utils.checkArgsNotNull("SetVisible", params);
        Utils.checkArgRange("SetVisible", params, 0, 1);
        // Parsed as in setDraggable: only "true", in any case, makes the marker visible.
        boolean visible = Boolean.parseBoolean(StringUtils.asString(params.length > 0 ? params[0] : null, null));
        Marker marker = this.marker;
        if(marker != null) {
            marker.setVisible(visible);
        }

        return this;
    }
}

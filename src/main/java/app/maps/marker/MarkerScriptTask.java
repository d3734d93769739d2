package app.maps.marker;

import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import async.AsyncTask2;

/**
 * Async task that stores a map view and a marker script wrapper when it is built. When call()
 * runs, it passes them unchanged to XoneMapsViewEmbed.invokeWrapperCallbackStatic and returns that
 * method's result.
 */
public final class MarkerScriptTask implements AsyncTask2 {
    public final XoneMapsViewEmbed mapView;
    public final MarkerScriptWrapper scriptWrapper;

    public MarkerScriptTask(XoneMapsViewEmbed mapView, MarkerScriptWrapper scriptWrapper) {
        this.mapView = mapView;
        this.scriptWrapper = scriptWrapper;
    }

    @Override
    public final Object call() {
        return XoneMapsViewEmbed.invokeWrapperCallbackStatic(mapView, scriptWrapper);
    }
}

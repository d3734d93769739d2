package app.maps.marker;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import async.AsyncTask2;

/**
 * Async task that stores a map view, an IXoneObject, an argument, a marker script wrapper and an
 * extra argument when it is built. When call() runs, it forwards all five to
 * XoneMapsViewEmbed.invokeMarkerCallbackStatic and returns that method's result. It adds no logic
 * of its own, so any change in behaviour belongs in the static method.
 */
public final class MapTaskWithArgs implements AsyncTask2 {
    public final XoneMapsViewEmbed mapView;
    public final IXoneObject script;
    public final Object argument;
    public final MarkerScriptWrapper scriptWrapper;
    public final Object extraArgument;

    public MapTaskWithArgs(XoneMapsViewEmbed mapView,
                           IXoneObject script,
                           Object argument,
                           MarkerScriptWrapper scriptWrapper,
                           Object extraArgument) {
        this.mapView = mapView;
        this.script = script;
        this.argument = argument;
        this.scriptWrapper = scriptWrapper;
        this.extraArgument = extraArgument;
    }

    /**
     * All fields are final and set once in the constructor, so each task carries one fixed set of
     * arguments into the call.
     */
    @Override
    public final Object call() {
        return XoneMapsViewEmbed.invokeMarkerCallbackStatic(mapView, script, argument, scriptWrapper, extraArgument);
    }
}

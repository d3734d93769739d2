/*
 * Lets JavaScript code control a cluster renderer: it can show, hide or clear the clustered items,
 * force a re-cluster and list the markers as script objects. Most methods return the wrapper
 * itself, so script calls can be chained. Every visibility change goes through setClusterVisible
 * on the UI thread. The app name and execution path are never used here and are only passed on to
 * each marker wrapper that getMarkers builds.
 */
package com.pelvera.maps.script;

import app.maps.marker.ClusterRenderer;
import app.script.ScriptConverters;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final
class ClusterManagerScriptWrapper extends BaseFunction {
    private final ClusterRenderer clusterManager;
    private final String sAppName;
    private final String sExecutionPath;
    
    public ClusterManagerScriptWrapper(ClusterRenderer clusterManager, String sAppName, String sExecutionPath) {
        this.clusterManager = clusterManager;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Returns Void so it can be passed as the result-producing callback of runOnUiThreadResult.
     */
    private Void setClusterVisible(boolean bVisible) {
        // Reads the items before any reset, and with no items nothing is reset or re-clustered.
        Collection markers = clusterManager.getItems();
        if (markers.isEmpty()) return null;

        if (!bVisible) {
            // Hiding resets with true, whereas clear resets with false, and the re-cluster
            // afterwards is needed for the map to reflect the change.
            clusterManager.reset(true);
            clusterManager.cluster();
            return null;
        }

        // Showing adds back the same items that were read above, then clusters them again.
        clusterManager.addItems(markers);
        clusterManager.cluster();

        return null;
    }

    @ScriptAllowed
    @Keep
    public final ClusterManagerScriptWrapper clear() {
        // A null renderer turns clear into a no-op, and the wrapper is still returned so chaining
        // keeps working.
        if (clusterManager == null) return this;
        
        XoneMapsViewEmbed.runOnUiThread(
                () -> {
                    clusterManager.reset(false);
                    clusterManager.cluster();
                }
        );
        
        return this;
    }

    @ScriptAllowed
    @Keep
    public final ClusterManagerScriptWrapper cluster() {
        if (clusterManager == null) return this;
        // Unlike clear, this runs on the calling thread rather than being posted to the UI thread.
        clusterManager.cluster();
        return this;
    }

    @ScriptAllowed
    @Keep
    public final NativeArray getMarkers() {
        // Each marker gets fresh MarkerOptions copied from its position, title, snippet, alpha and
        // rotation. A null or empty store yields an empty array.
        Collection<Marker> rm = clusterManager.getMarkerCollection().getMarkers();
        if (rm == null || rm.isEmpty()) return new NativeArray(0L);
        List<MarkerScriptWrapper> result = new ArrayList<>();

        for (Marker c : rm) {
            MarkerOptions m = new MarkerOptions();
            m.position(c.getPosition());
            m.title(c.getTitle());
            m.snippet(c.getSnippet());
            m.alpha(c.getAlpha());
            m.rotation(c.getRotation());
            // The two null arguments are left null for every marker.
            result.add(new MarkerScriptWrapper(c, m, null, null, sAppName, sExecutionPath));
        }

        return ScriptConverters.listToScriptArray(result);
    }

    @ScriptAllowed
    @Keep
    public final ClusterManagerScriptWrapper hide(Object... objArray) {
        XoneMapsViewEmbed.runOnUiThreadResult(
                () -> setClusterVisible(false)
        );
        
        return this;
    }

    @ScriptAllowed
    @Keep
    public final ClusterManagerScriptWrapper setVisible(Object... objArray) {
        Utils.checkArgsNotNull("SetVisible", objArray);
        // Accepts zero or one argument.
        Utils.checkArgRange("SetVisible", objArray, 0, 1);

        // With no argument the string is null and parseBoolean gives false, so setVisible() hides
        // the cluster. parseBoolean is true only for "true" in any letter case, so "TRUE" shows
        // the cluster and "yes" hides it.
        final boolean bVisible = Boolean.parseBoolean(StringUtils.safeToString(objArray.length > 0 ? objArray[0] : null, null));
        XoneMapsViewEmbed.runOnUiThreadResult(
                () -> setClusterVisible(bVisible));
        
        return this;
    }

    @ScriptAllowed
    @Keep
    public final ClusterManagerScriptWrapper show(Object... objArray) {
        XoneMapsViewEmbed.runOnUiThreadResult(
                () -> setClusterVisible(true)
        );
        
        return this;
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        return "Google Maps cluster manager object.";
    }

}

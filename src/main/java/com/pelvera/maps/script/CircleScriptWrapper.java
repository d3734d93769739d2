/*
 * Lets JavaScript code read, move, show, hide and remove one Google Maps circle, and refuses the
 * VBScript-facing members of the runtime interface. The wrapper holds a non-null circle for its
 * whole life, and it sends every call that reads or changes the circle through the UI-thread
 * helpers of XoneMapsViewEmbed. setLocation either sets the new center at once or hands it to
 * moveCircleAnimated. That method keeps at most one running animator in the animator field.
 */
package com.pelvera.maps.script;

import app.maps.MapsUtils;
import app.maps.marker.CenterProperty;
import app.script.ScriptObjectUtils;

import com.google.android.gms.maps.model.Circle;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import utils.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

@ScriptAllowed
@Keep
public final
class CircleScriptWrapper extends BaseFunction implements IRuntimeObject {
    private final Circle circle;
    /**
     * Holds the last center animation so a later move can cancel it if it is still running.
     */
    private Animator animator;

    public CircleScriptWrapper(Circle circle) {
        this.circle = circle;

        // The field is assigned first, but a null circle throws here, so no wrapper ever has a
        // null circle and the addFunctions step below is never reached for one.
        if(circle == null) {
            throw new IllegalArgumentException("Empty circle object");
        }

        XOneJavascript.addFunctions(this);
    }

    private void moveCircleAnimated(LatLng to, long lDuration) {
        // Cancels an animation that is still running so two animators do not move the same center
        // toward different targets at once.
        if(animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        // With a single target value, the animator starts from the circle's current center, and
        // interpolateLatLng supplies the points along the way to the target.
        animator = ObjectAnimator.ofObject(circle,
                new CenterProperty(),
                MapsUtils::interpolateLatLng,
                new LatLng[] {to});
        animator.setDuration(lDuration);
        animator.start();
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public NamedNode GetTypeInfo(String memberName) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instantiate circle objects");
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    @Keep
    public final
    NativeObject getLocation(Object... objArray) {
        // The center is read on the UI thread, and that result is what gets converted into the
        // script object.
        return GpsTools.latLngToObject(XoneMapsViewEmbed.runOnUiThreadResult(circle::getCenter));
    }

    @Override
    public String getName() {
        return "Circle";
    }

    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @ScriptAllowed
    @Keep
    public final
    void remove() {
        XoneMapsViewEmbed.runOnUiThread(circle::remove);
    }

    @ScriptAllowed
    @Keep
    public final
    void setLocation(Object... objArray) {
        Utils.checkArgCount("SetLocation", objArray, 1);
        NativeObject options = (NativeObject) objArray[0];

        // An option that is left out falls back to animating the move over 500 ms.
        boolean bAnimate = ScriptObjectUtils.getBoolean(options, "animate", true);
        long lDuration = ScriptObjectUtils.getLong(options, "duration", 500L);
        double lat = ScriptObjectUtils.getDouble(options, "latitude", 0D);
        double lng = ScriptObjectUtils.getDouble(options, "longitude", 0D);

        // Both coordinates at zero count as "no location", so the point (0, 0) itself is rejected,
        // while latitude 0 with longitude 5 is accepted.
        if(lat == 0D && lng == 0D) {
            throw new IllegalArgumentException("SetLocation" +
                    "(): Empty location aregument");
        }

        LatLng l = new LatLng(lat, lng);

        // The animator is created and started on the UI thread, and the lambda returns null only
        // because the helper expects a result, which is then discarded.
        XoneMapsViewEmbed.runOnUiThreadResult(() -> {
            if(bAnimate) moveCircleAnimated(l, lDuration);
            else circle.setCenter(l);
            return null;
        });
    }
    
    @ScriptAllowed
    @Keep
    public final
    void setVisible(Object... objArray) {
        Utils.checkArgCount("SetVisible", objArray, 1);
        // Converts the single argument leniently, and a value that cannot be turned into a boolean
        // hides the circle.
        final boolean bVisible = StringUtils.safeToBoolean(objArray[0], false);
        XoneMapsViewEmbed.runOnUiThread(() -> circle.setVisible(bVisible));
    }

}

/*
 * Exposes a Google Maps marker to JavaScript as a script-callable object whose getters and setters
 * are reached from script code. Setters check their arguments on the calling thread, then post the
 * change to the UI thread and apply it to both the live Marker and its cached MarkerOptions so the
 * two stay in step. Some getters read the live marker on the UI thread and others read the cached
 * options. Rotation is animated by a Handler that reposts itself every 16 ms, and position by an
 * ObjectAnimator. A parcel carries only the options, app name and execution path, so a restored
 * wrapper needs setMarker before marker calls work.
 */
package com.pelvera.maps.script;

import app.script.ScriptObjectUtils;

import app.maps.MapsUtils;

import app.maps.marker.PositionProperty;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnMarkerClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

import tags.TagWrapper;

/**
 * Setters return this, so script calls can be chained, for example
 * marker.setAlpha(0.5).setVisible(true).
 */
@ScriptAllowed
@Keep
public final class MarkerScriptWrapper extends BaseFunction implements IRuntimeObject,
        Parcelable {

    /**
     * Android uses this to rebuild a wrapper from a Parcel through the Parcel constructor.
     */
    public static final Creator<MarkerScriptWrapper> CREATOR = new
            MarkerScriptWrapperCreator();

    //region Fields
    private final MarkerOptions markerOptions;
    /**
     * When non-null, getTag returns this value without consulting the marker's own tag.
     */
    private final Object scriptTag;
    /**
     * Script function run by invokeCallback; hasCallback reports whether it is set, and it is
     * always null after parcel restore.
     */
    private final Object jsOnMarkerClick;
    private final String sAppName;
    private final String sExecutionPath;
    /**
     * Holds the running position animation so a new animated setPosition can cancel it first.
     */
    private Animator animator;

    /**
     * Not final because it is null after parcel restore until setMarker supplies one; methods that
     * test it for null return early instead of touching it.
     */
    private Marker marker;
    /**
     * Set while an animated rotation runs; any animated rotation requested during that time is
     * dropped.
     */
    private boolean bIsRotating;
    /**
     * Last position read by a position getter or written by setPosition; toString prints it only
     * when it is non-null.
     */
    private LatLng latLng;
    //endregion

    //region Constructors
    public MarkerScriptWrapper(Marker marker, MarkerOptions markerOptions,
                               Object scriptTag, Object jsOnMarkerClick,
                               String sAppName, String sExecutionPath) {

        this.marker = marker;
        this.markerOptions = markerOptions;
        this.scriptTag = scriptTag;
        this.jsOnMarkerClick = jsOnMarkerClick;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;

        XOneJavascript.addFunctions(this);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the marker, tag, callback and
     * latLng are not carried, so they come back null.
     */
    public MarkerScriptWrapper(Parcel in) {
        markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
        jsOnMarkerClick = null;
        scriptTag = null;
        sAppName = in.readString();
        sExecutionPath = in.readString();
    }
    //endregion

    //region Overrides
    @Override
    public String getName() {
        return "MarkerScriptWrapper";
    }

    /**
     * VBScript entry points are not supported; this object is only driven from JavaScript.
     */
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
    //endregion

    //region IRuntimeObject Overrides
    @Override
    public ExecutionContext getScope() {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        // No default method, so the empty string is returned.
        return "";
    }

    //region Property getters
    @ScriptAllowed
    @Keep
    public float getAlpha() {
        // Reads the cached options, not the live marker; 0 when there are no options.
        if (markerOptions == null) {
            return 0f;
        }
        return markerOptions.getAlpha();
    }


    @ScriptAllowed
    @Keep
    public String getId() {
        if (marker != null) {
            return marker.getId();
        }
        return "";
    }

    @ScriptAllowed
    @Keep
    public double getLatitude() {
        // The marker position must be read on the UI thread; the result is also cached in latLng
        // for toString.
        latLng = XoneMapsViewEmbed.runOnUiThreadResult(marker::getPosition);
        return latLng.latitude;
    }


    @ScriptAllowed
    @Keep
    public double getLongitude() {
        latLng = XoneMapsViewEmbed.runOnUiThreadResult(marker::getPosition);
        return latLng.longitude;
    }

    @ScriptAllowed
    @Keep
    public NativeArray getPosition() {
        latLng = XoneMapsViewEmbed.runOnUiThreadResult(marker::getPosition);
        // Returns a two-element script array, for example [40.4, -3.7] for latitude 40.4 and
        // longitude -3.7.
        return new NativeArray(new Object[]{latLng.latitude, latLng.longitude});
    }

    @ScriptAllowed
    @Keep
    public float getRotation() {
        if (markerOptions == null) {
            return 0f;
        }
        return markerOptions.getRotation();
    }

    @ScriptAllowed
    @Keep
    public Object getTag() {
        // A script-supplied tag wins; otherwise the marker's own tag is read, directly when
        // already on the main thread and through the UI runner otherwise.
        if (scriptTag != null) {
            return scriptTag;
        }
        if (marker == null)
            return null;

        Object oResult;
        if (Utils.isMainThread()) {
            oResult = marker.getTag();
        } else {
            oResult = UiThreadRunner.callOnUiThread(marker::getTag);
        }
        // A TagWrapper is unwrapped, any CharSequence is turned into a String, and any other tag
        // type yields null.
        if (oResult instanceof TagWrapper) {
            return ((TagWrapper) oResult).getValue();
        } else if (oResult instanceof CharSequence) {
            return oResult.toString();
        }
        return null;
    }
    //endregion

    //region Property setters
    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper hideInfo() {
        // With no marker there is no info window to hide, so this is a no-op.
        if (marker == null)
            return this;

        XoneMapsViewEmbed.runOnUiThread(marker::hideInfoWindow);
        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setAlpha(Object... args) {
        Utils.checkArgsNotNull("SetAlpha", args);
        Utils.checkArgRange("SetAlpha", args, 0, 1);

        float alpha = NumberUtils.toFloat(args[0], 0);

        // Marker and options are updated together so later getters that read the options see the
        // new alpha.
        XoneMapsViewEmbed.runOnUiThread(() -> {
            marker.setAlpha(alpha);
            if (markerOptions != null) {
                markerOptions.alpha(alpha);
            }
        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setAnchor(Object... args) {
        Utils.checkArgsNotNull("SetAnchor", args);
        Utils.checkArgRange("SetAnchor", args, 0, 1);
        // A missing or empty anchor name fails here; an unknown non-empty name passes and is
        // ignored by setAnchorInternal.
        final String sAnchor = StringUtils.asString(args[0], null);

        if (TextUtils.isEmpty(sAnchor)) {
            throw new IllegalArgumentException("SetAnchor" + "(): Empty anchor argument");
        }

        XoneMapsViewEmbed.runOnUiThread(() -> setAnchorInternal(sAnchor));
        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setDraggable(Object... args) {
        Utils.checkArgsNotNull("SetDraggable", args);
        Utils.checkArgRange("SetDraggable", args, 0, 1);

        // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or a missing
        // argument give false.
        final boolean bIsDraggable = Boolean.parseBoolean(
                StringUtils.asString(args.length > 0 ? args[0] : null, null));

        XoneMapsViewEmbed.runOnUiThread(() -> {
            marker.setDraggable(bIsDraggable);
            if (markerOptions != null) {
                markerOptions.draggable(bIsDraggable);
            }
        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setIcon(Object... args) {
        Utils.checkArgCount("SetIcon", args, 1);
        String sIconPath = StringUtils.asString(args[0], null);

        if (TextUtils.isEmpty(sIconPath)) {
            throw new IllegalArgumentException(
                    "SetIcon" + "(): Empty icon path argument");
        }

        // The icon path is resolved against the app name and execution path, then checked for
        // existence and file type before decoding, so a bad path fails on the script thread rather
        // than inside the UI task.
        String sFullPath = Utils.resolvePath(null, sAppName,
                sExecutionPath, sIconPath, false, 2);

        if (TextUtils.isEmpty(sFullPath)) {
            throw new IllegalArgumentException(
                    "SetIcon" + "(): Empty icon path");
        }

        File oIconFile = new File(sFullPath);
        if (!oIconFile.exists()) {
            throw ExceptionWrapper.create("SetIcon" +
                    "(): Icon file " + oIconFile.getAbsolutePath() + " does not exist");
        }

        if (!oIconFile.isFile()) {
            throw new IllegalArgumentException("SetIcon" + "(): Path "
                    + oIconFile.getAbsolutePath() + " is not a file");
        }

        final BitmapDescriptor bmp =
                BitmapDescriptorFactory.fromPath(oIconFile.getAbsolutePath());

        XoneMapsViewEmbed.runOnUiThread(() -> {
            marker.setIcon(bmp);
            if (markerOptions != null) {
                markerOptions.icon(bmp);
            }
        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setPosition(Object... args) {
        // Two call forms are accepted: an object with latitude, longitude, animate and duration,
        // or two plain numbers.
        Utils.checkArgsNotNull("SetPosition", args);
        Utils.checkArgRange("SetPosition", args, 1, 2);

        double dLatitude;
        double dLongitude;
        boolean bAnimate = false;
        long duration = 500L;

        // Missing object fields default to 0 for the coordinates, false for animate and 500 ms for
        // duration; the two-number form never animates.
        if (args[0] instanceof NativeObject) {
            NativeObject oPositionObj = (NativeObject) args[0];
            dLatitude = ScriptObjectUtils.getDouble(oPositionObj, "latitude", 0d);
            dLongitude = ScriptObjectUtils.getDouble(oPositionObj, "longitude", 0d);
            bAnimate = ScriptObjectUtils.getBoolean(oPositionObj, "animate", false);
            duration = ScriptObjectUtils.getLong(oPositionObj, "duration", 500L);
        } else {
            dLatitude = NumberUtils.toDouble(args[0], 0d);
            dLongitude = NumberUtils.toDouble(args[1], 0d);
        }

        this.latLng = new LatLng(dLatitude, dLongitude);

        // Copies into effectively final locals because the lambda cannot capture bAnimate and
        // duration, which are reassigned above.
        boolean bAnimateNow = bAnimate;
        long durationNow = duration;

        XoneMapsViewEmbed.runOnUiThread(() -> {

            Marker markerNow = getWrappedMarker();
            MarkerOptions markerOptionsNow =
                    getWrappedMarkerOptions();

            // A plain move jumps at once; an animated one is handed to moveMarkerAnimated, while
            // the options get the target position immediately in both cases.
            if (!bAnimateNow) {
                markerNow.setPosition(this.latLng);
            } else {
                moveMarkerAnimated(this.latLng, durationNow);
            }

            if (markerOptionsNow != null) {
                markerOptionsNow.position(this.latLng);
            }

        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setRotation(Object... args) {
        Utils.checkArgsNotNull("SetRotation", args);
        Utils.checkArgRange("SetRotation", args, 1, 2);

        final float fRotation = NumberUtils.toFloat(args[0], 0);
        // The optional second argument chooses animation, with true as its default.
        final boolean bAnimate = Utils.getBooleanArg(args, 1, true);
        XoneMapsViewEmbed.runOnUiThread(() -> {
            // Runs on the UI thread, which lets setRotationAnimatedInternal create its Handler on
            // that thread's looper.
            if (bAnimate) {
                setRotationAnimatedInternal(fRotation);
            } else {
                setRotationInternal(fRotation);
            }
        });
        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper setVisible(Object... args) {
        Utils.checkArgsNotNull("SetVisible", args);
        Utils.checkArgRange("SetVisible", args, 0, 1);

        // Parsed like setDraggable: only "true" in any case makes the marker visible.
        final boolean visible =
                Boolean.parseBoolean(StringUtils.asString(args.length > 0 ? args[0] : null, null));
        XoneMapsViewEmbed.runOnUiThread(() -> {
            marker.setVisible(visible);
            if (markerOptions != null) {
                markerOptions.visible(visible);
            }
        });

        return this;
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper showInfo() {
        // With no marker there is no info window to show, so this is a no-op.
        if (marker == null)
            return this;

        XoneMapsViewEmbed.runOnUiThread(marker::showInfoWindow);
        return this;
    }
    //endregion

    @ScriptAllowed
    @Keep
    public boolean isDraggable() {
        // Reads the cached options; false when there are none.
        if (markerOptions == null) {
            return false;
        }
        return markerOptions.isDraggable();
    }

    @ScriptAllowed
    @Keep
    public boolean isInfoVisible() {
        if (marker == null) {
            return false;
        }
        // Info-window state comes from the live marker on the UI thread; false when there is no
        // marker.
        return XoneMapsViewEmbed.runOnUiThreadResult(() -> {
            return marker.isInfoWindowShown();
        });
    }

    @ScriptAllowed
    @Keep
    public boolean isVisible() {
        // Reads visibility from the live marker, not from the options.
        return XoneMapsViewEmbed.runOnUiThreadResult(marker::isVisible);
    }

    @ScriptAllowed
    @Keep
    public MarkerScriptWrapper remove() {
        if (marker == null)
            return this;

        XoneMapsViewEmbed.runOnUiThread(marker::remove);
        return this;
    }
    //endregion

    //region Native methods
    public Marker getWrappedMarker() {
        return marker;
    }

    public MarkerOptions getWrappedMarkerOptions() {
        return markerOptions;
    }

    /**
     * Needed after parcel restore, since the parcel does not hold a marker.
     */
    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean hasCallback() {
        return jsOnMarkerClick != null;
    }

    /**
     * Wraps the sender and this marker in an EventOnMarkerClick; with no global scope the callback
     * is called directly.
     */
    public void invokeCallback(IXoneObject oSender) {
        ScriptableObject jsScope = XOneJavascript.getGlobalScope();
        Object sumTarget = new EventOnMarkerClick(oSender, this);
        if (jsScope == null) {
            XOneJavascript.callObject(jsOnMarkerClick, sumTarget);
            return;
        }

        String sThisName = "self";
        //We must override the 'self' object
        Object oCurrSelf = ScriptableObject.getProperty(jsScope, sThisName);
        ScriptableObject.putProperty(jsScope, sThisName, oSender);
        try {
            XOneJavascript.callObject(jsOnMarkerClick, sumTarget);
        } finally {
            //Always restore previous 'self'
            ScriptableObject.putProperty(jsScope, sThisName, oCurrSelf);
        }
    }
    //endregion

    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        // Builds a multi-line summary; position appears only after a position getter or
        // setPosition has filled latLng, and the tag only when it is text.
        StringBuilder sb = new StringBuilder();
        sb.append("Google Maps marker object.");
        if (latLng != null) {
            sb.append("\nLatitude: ");
            sb.append(latLng.latitude);
            sb.append("\nLongitude: ");
            sb.append(latLng.longitude);
        }
        Object oValue = getTag();
        if (oValue instanceof CharSequence) {
            sb.append("\nTag: ");
            sb.append(oValue);
        }
        if (markerOptions != null) {
            String sValue = markerOptions.getTitle();
            if (!TextUtils.isEmpty(sValue)) {
                sb.append("\nTitle: ");
                sb.append(sValue);
            }
            sValue = markerOptions.getSnippet();
            if (!TextUtils.isEmpty(sValue)) {
                sb.append("\nSnippet: ");
                sb.append(sValue);
            }
            sb.append("\nVisible: ");
            sb.append(markerOptions.isVisible());
            sb.append("\nFlat: ");
            sb.append(markerOptions.isFlat());
            sb.append("\nDraggable: ");
            sb.append(markerOptions.isDraggable());
            sb.append("\nRotation: ");
            sb.append(markerOptions.getRotation());
        }
        return sb.toString();
    }

    //region Parcelable Methods
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor, which reads options, then app name,
        // then execution path.
        dest.writeParcelable(markerOptions, 0);
        dest.writeString(sAppName);
        dest.writeString(sExecutionPath);
    }

    public static final class MarkerScriptWrapperCreator implements
            Parcelable.Creator<MarkerScriptWrapper> {

        @Override
        public MarkerScriptWrapper createFromParcel(Parcel source) {
            return new MarkerScriptWrapper(source);
        }

        @Override
        public MarkerScriptWrapper[] newArray(int size) {
            return new MarkerScriptWrapper[size];
        }
    }
    //endregion

    //region Private methods
    private void doRotation(final long startTime, final LinearInterpolator interpolator,
                            final long duration, final float startRotation,
                            final float deltaRotation, final Handler handler) {

        // normalizedTime is the fraction of the duration elapsed; for example, with start 350,
        // delta 20 and t 0.5, the rotation is (350 + 10) % 360 = 0.
        float normalizedTime = (float) (SystemClock.uptimeMillis() - startTime) / duration;
        float nextRotation = (startRotation + interpolator.getInterpolation(normalizedTime) * deltaRotation) % 360;

        getWrappedMarker().setRotation(nextRotation);

        // Reposts itself about every 16 ms, roughly one frame, until the fraction reaches 1, then
        // clears the rotating flag so new animated rotations are accepted.
        if (normalizedTime < 1.0) {
            // We're not done interpolating
            handler.postDelayed(() -> doRotation(startTime, interpolator,
                    duration, startRotation, deltaRotation, handler), 16);
        } else {
            setRotating(false);
        }
    }

    public void setRotating(boolean rotating) {
        this.bIsRotating = rotating;
    }

    public boolean isRotating() {
        return this.bIsRotating;
    }

    public void setRotationInternal(float rotation) {
        // Applies the angle immediately and mirrors it into the options so getRotation reports it.
        marker.setRotation(rotation);

        if (markerOptions != null) {
            markerOptions.rotation(rotation);
        }
    }

    public void setRotationAnimatedInternal(float rotation) {
        // An animation already running makes this call return without changing the marker or the
        // options.
        if (isRotating()) {
            return;
        }
        setRotating(true);
        // The options take the final angle at once, while the live marker turns towards it over
        // the animation.
        if (markerOptions != null) {
            markerOptions.rotation(rotation);
        }
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();

        // Find the shortest path for rotation
        float rotationDifference = rotation - startRotation;
        float absRotationDifference = Math.abs(rotationDifference) % 360;
        int direction = ((rotationDifference >= 0 && rotationDifference <= 180)
                || (rotationDifference <= -180 && rotationDifference >= -360)) ? 1 : -1;

        final float deltaRotation = (absRotationDifference > 180
                ? 360 - absRotationDifference : absRotationDifference) * direction;

        final LinearInterpolator interpolator = new LinearInterpolator();
        handler.post(() -> {
            // The animated turn always takes 1000 ms, whatever the size of the delta.
            doRotation(start, interpolator, 1000, startRotation, deltaRotation, handler);
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void moveMarkerAnimated(LatLng latLng, long duration) {
        // A running animation is cancelled so two animators do not move the same marker at once.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        // Animates the marker's position property from its current value to the target, with
        // MapsUtils.interpolateLatLng computing each intermediate point.
        animator = ObjectAnimator.ofObject(marker, new PositionProperty(),
                MapsUtils::interpolateLatLng, latLng);
        animator.setDuration(duration);
        animator.start();
    }

    private void setAnchorInternal(String sAnchor) {
        // Anchor values are fractions of the icon's width and height; for example, "bottom" (0.5,
        // 1) puts the icon's bottom centre on the map position.
        switch (sAnchor) {
            case "top":
                marker.setAnchor(0.5f, 0f);

                if (markerOptions != null) {
                    markerOptions.anchor(0.5f, 0f);
                }
                break;
            case "bottom":
                marker.setAnchor(0.5f, 1f);

                if (markerOptions != null) {
                    markerOptions.anchor(0.5f, 1f);
                }
                break;
            case "center":
                marker.setAnchor(0.5f, 0.5f);

                if (markerOptions != null) {
                    markerOptions.anchor(0.5f, 0.5f);
                }
                break;
            default:
                break;
        }
    }
    //endregion
}

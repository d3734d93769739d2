/*
 * Keeps an edit screen locked to portrait while letting the device sensor flip it upside down and
 * back. onCreate builds a SensorOrientationListener that holds a weak reference to the activity.
 * onResume enables the listener and onPause disables it, so readings arrive only while the
 * activity is in front. Each reading maps to PORTRAIT or REVERSE_PORTRAIT, is stored in the
 * orientation field and is requested from the system only when it differs from the stored value.
 */
package com.pelvera.android.framework.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * EditViewHyperPortrait subclass that follows the device sensor between
 * portrait and reverse portrait orientation.
 */
@SuppressLint({ "SourceLockedOrientationActivity", "InlinedApi" })
public final class EditViewHyperSensorPortrait extends EditViewHyperPortrait {

    /**
     *  Enum containing screen orientation.
     */
    public enum Orientation {
        PORTRAIT,
        REVERSE_PORTRAIT
    }

    /**
     * EditViewHyperSensorPortrait field containing current Orientation.
     */
    public EditViewHyperSensorPortrait.Orientation orientation;

    /* Sensor listener driving the orientation changes. */
    public EditViewHyperSensorPortrait.SensorOrientationListener orientationListener;

    // The listener reads this to skip repeated requests. It is null until the first reading in
    // either band, so that first reading always requests an orientation.
    public EditViewHyperSensorPortrait.Orientation getSensorOrientation() {
        return orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is created here but not enabled; onResume, which follows, turns it on.
        orientationListener = new EditViewHyperSensorPortrait.SensorOrientationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != orientationListener) {
            // Disabling on pause stops sensor callbacks while the screen is hidden; the same
            // listener is enabled again in onResume.
            orientationListener.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != orientationListener) {
            orientationListener.enable();
        }
    }

    /**
     * Sets orientation.
     * @param orientation of type EditViewHyperSensorPortrait.Orientation
     */
    public void setOrientation(EditViewHyperSensorPortrait.Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Class that implements a custom OrientationEventListener used to switch between portrait
     * and reverse portrait orientation.
     */
    public static class SensorOrientationListener extends OrientationEventListener {
        /**
         * Weak reference to the owning EditViewHyperSensorPortrait.
         */
        public final WeakReference<Activity> portraitRef;
        /**
         * Construct a new instance of type SensorOrientationListener using input parameter
         * Activity.
         * @param activity of type EditViewHyperSensorPortrait.
         */
        public SensorOrientationListener(EditViewHyperSensorPortrait activity) {
            super(activity);
            portraitRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onOrientationChanged(int i) {
            // ORIENTATION_UNKNOWN is reported when the device lies close to flat and no direction
            // can be read, so the last requested orientation stays.
            if (i == ORIENTATION_UNKNOWN){
                return;
            }
            EditViewHyperSensorPortrait editViewHyperSensorPortrait = (EditViewHyperSensorPortrait)portraitRef.get();
            // The weak reference lets the activity be collected while the listener lives. A
            // collected activity, or one whose isActivityClosed returns true, gets no change.
            if ((null == editViewHyperSensorPortrait) || editViewHyperSensorPortrait.isActivityClosed()) {
                return;
            }
            EditViewHyperSensorPortrait.Orientation orientation = editViewHyperSensorPortrait.getSensorOrientation();

            // Angles run from 0 to 359 degrees. Between 46 and 314 only the band 135 to 225 counts
            // as upside down: 180 requests REVERSE_PORTRAIT, while 90 or 270 change nothing.
            // Angles from 315 to 359 and from 0 to 45, for example 10, request PORTRAIT.
            if (i < 315 && i > 45) {
                if (i >= 135 && i <= 225) {
                    if (orientation != EditViewHyperSensorPortrait.Orientation.REVERSE_PORTRAIT) {
                        editViewHyperSensorPortrait.setOrientation(EditViewHyperSensorPortrait.Orientation.REVERSE_PORTRAIT);
                        editViewHyperSensorPortrait.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
            }else {
                // setRequestedOrientation runs only on a change, so holding the device steady at 0
                // degrees issues one request, not one per reading.
                if (orientation != EditViewHyperSensorPortrait.Orientation.PORTRAIT) {
                    editViewHyperSensorPortrait.setOrientation(EditViewHyperSensorPortrait.Orientation.PORTRAIT);
                    editViewHyperSensorPortrait.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }
}

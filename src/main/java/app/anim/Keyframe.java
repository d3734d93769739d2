/*
 * Describes one animation segment: a start and end value, the frame where it starts, an optional
 * end frame, and up to three interpolators. When a composition is attached, the frames are turned
 * lazily into progress fractions of the composition's duration and stored in startProgress and
 * endProgress. Without a composition the keyframe spans progress 0 to 1. Float and int forms of
 * the values are unboxed on first request and kept in fields guarded by sentinel numbers, and a
 * keyframe with no interpolator at all counts as a hold.
 */
package app.anim;

import com.airbnb.lottie.LottieComposition;

import android.graphics.PointF;
import android.view.animation.Interpolator;

public class Keyframe {

    public final LottieComposition composition;
    public final Object startValue;
    /**
     * endValue and endFrame are not final, so they can change after construction; getEndProgress
     * reads endFrame only when it first computes endProgress.
     */
    public Object endValue;
    public final Interpolator interpolator;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;
    public final float startFrame;
    public Float endFrame;

    /**
     * Float.MIN_VALUE marks startProgress and endProgress as not yet computed; the progress
     * getters replace it on first call when a composition is present.
     */
    public float startProgress = Float.MIN_VALUE;
    public float endProgress = Float.MIN_VALUE;

    public PointF startPoint = null;
    public PointF endPoint = null;

    // Sentinel values mark the cached primitive values as not yet read
    public float startValueFloat = -3987645.8f;
    public float endValueFloat = -3987645.8f;
    public int startValueInt = 784923401;
    public int endValueInt = 784923401;

    public Keyframe(LottieComposition composition, Object startValue, Object endValue,
                    Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        // Only the shared interpolator is set; the x and y interpolators stay null.
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, Object startValue, Object endValue,
                    Interpolator interpolator, Interpolator xInterpolator,
                    Interpolator yInterpolator, final float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(LottieComposition composition, Object startValue, Object endValue,
                    Interpolator xInterpolator,
                    Interpolator yInterpolator, final float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        // Only separate x and y interpolators are given; isHold is still false when either of them
        // is non-null.
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(Object startValue, Object endValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        // With no composition these frame bounds are never read by the progress getters, which
        // return 0 and 1 directly.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Keyframe whose value does not change over time.
     *
     * @param singleValue The single value representing this animation regardless of progress.
     */
    public Keyframe(Object singleValue) {
        this.composition = null;
        this.startValue = singleValue;
        this.endValue = singleValue;
        interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Ignores this instance's fields; the new keyframe has no composition or interpolators, so it
     * spans progress 0 to 1 and isHold reports true.
     */
    public Keyframe createKeyframe(Object startValue, Object endValue) {
        return new Keyframe(startValue, endValue);
    }

    public boolean containsFrame(float frame) {
        // The argument is compared against progress fractions, not frame numbers, over a half-open
        // range: a keyframe from 0.25 to 0.5 contains 0.25 but not 0.5.
        return frame >= getStartProgress() && frame < getEndProgress();
    }

    public float getEndProgress() {
        if (composition == null) {
            // Without a composition the keyframe covers the whole range and nothing is stored.
            return 1f;
        } else if (this.endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                // A missing end frame stretches the keyframe to the end, progress 1.
                endProgress = 1f;
            } else {
                // E.g. startFrame 10, endFrame 40, a composition starting at frame 0 and lasting 60
                // frames give a start progress of about 0.167 and an end progress of about 0.667.
                final float durationFrames = endFrame - startFrame;
                final float durationProgress = (durationFrames / composition.getDurationFrames());
                // End progress builds on start progress, which this call computes and stores first
                // if it is still unset.
                this.endProgress = getStartProgress() + durationProgress;
            }
        }
        return this.endProgress;
    }

    public float getEndValueFloat() {
        if (this.endValueFloat == -3987645.8f) {
            // The cast unboxes endValue, so a null value throws NullPointerException and a
            // non-Float value throws ClassCastException; a successful result is stored for later
            // calls.
            this.endValueFloat = (Float) endValue;
        }
        return this.endValueFloat;
    }

    public int getEndValueInt() {
        if (this.endValueInt == 784923401) {
            // Same lazy unboxing as the float getter, for Integer values.
            this.endValueInt = (Integer) endValue;
        }
        return this.endValueInt;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        } else if (this.startProgress == Float.MIN_VALUE) {
            // Offset from the composition's first frame over its length: startFrame 20 in a
            // composition that starts at frame 5 and lasts 30 frames gives 0.5.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return this.startProgress;
    }

    public float getStartValueFloat() {
        if (this.startValueFloat == -3987645.8f) {
            this.startValueFloat = (Float) startValue;
        }
        return this.startValueFloat;
    }

    public int getStartValueInt() {
        if (this.startValueInt == 784923401) {
            this.startValueInt = (Integer) startValue;
        }
        return this.startValueInt;
    }

    /**
     * Whether this Keyframe's value is intended to be held constant over time.
     */
    public boolean isHold() {
        // True for both value-only constructors and for any keyframe built with all interpolators
        // null, even when its start and end values differ.
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    @Override
    public String toString() {
        // Leaves out the x and y interpolators and the stored progress and unboxed values.
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }
}

// Stand-in for com.airbnb.lottie.LottieComposition (Lottie; its AAR does not reach the class path): the parsed
// animation's bounds, frame range and frame rate.
package com.airbnb.lottie;

import android.graphics.Rect;

public class LottieComposition {
    private Rect bounds = new Rect();
    private float startFrame;
    private float endFrame;
    private float frameRate;

    public void init(Rect bounds, float startFrame, float endFrame, float frameRate) {
        this.bounds = bounds;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameRate = frameRate;
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    /** Duration in milliseconds. */
    public long getDuration() {
        return frameRate == 0 ? 0 : (long) (getDurationFrames() / frameRate * 1000);
    }

    @Override
    public String toString() {
        return "LottieComposition{frames " + startFrame + "-" + endFrame + " at " + frameRate + " fps}";
    }
}

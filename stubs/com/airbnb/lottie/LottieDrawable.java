// Stand-in for com.airbnb.lottie.LottieDrawable (Lottie; its AAR does not reach the class path): a drawable
// that plays a composition's frames with a ValueAnimator. It draws no layers of its own.
package com.airbnb.lottie;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class LottieDrawable extends Drawable implements Animatable {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private LottieComposition composition;
    private float minFrame;
    private float maxFrame;
    private float frame;
    private float speed = 1f;
    private int alpha = 255;

    public LottieDrawable() {
        animator.addUpdateListener(a -> {
            float fraction = a.getAnimatedFraction();
            if (speed < 0) {
                fraction = 1f - fraction;
            }
            frame = minFrame + (maxFrame - minFrame) * fraction;
            invalidateSelf();
        });
    }

    public boolean setComposition(LottieComposition composition) {
        if (this.composition == composition) {
            return false;
        }
        this.composition = composition;
        minFrame = composition.getStartFrame();
        maxFrame = composition.getEndFrame();
        frame = minFrame;
        updateDuration();
        invalidateSelf();
        return true;
    }

    public LottieComposition getComposition() {
        return composition;
    }

    private void updateDuration() {
        float rate = composition == null ? 0 : composition.getFrameRate();
        long duration = rate == 0 ? 0 : (long) ((maxFrame - minFrame) / rate * 1000 / Math.abs(speed == 0 ? 1 : speed));
        animator.setDuration(Math.max(0, duration));
    }

    public void setMinFrame(int minFrame) {
        this.minFrame = minFrame;
        updateDuration();
    }

    public void setMaxFrame(int maxFrame) {
        this.maxFrame = maxFrame;
        updateDuration();
    }

    public float getMinFrame() {
        return minFrame;
    }

    public float getMaxFrame() {
        return maxFrame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        invalidateSelf();
    }

    public int getFrame() {
        return (int) frame;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        updateDuration();
    }

    public float getSpeed() {
        return speed;
    }

    public void reverseAnimationSpeed() {
        speed = -speed;
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    public void playAnimation() {
        animator.start();
    }

    public void resumeAnimation() {
        if (animator.isPaused()) {
            animator.resume();
        } else {
            animator.start();
        }
    }

    @Override
    public void start() {
        playAnimation();
    }

    @Override
    public void stop() {
        animator.end();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Draws nothing, unlike Lottie, which renders the composition's layers at the current frame.
     */
    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    /**
     * The filter is ignored here; Lottie applies it to everything it draws.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return composition == null ? -1 : composition.getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return composition == null ? -1 : composition.getBounds().height();
    }
}

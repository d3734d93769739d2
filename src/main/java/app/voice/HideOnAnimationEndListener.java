package app.voice;

import android.view.View;
import android.view.animation.Animation;

/**
 * Gives a view the visibility it is to have once its animation has ended.
 */
public final class HideOnAnimationEndListener implements Animation.AnimationListener {
    public final View view;
    public final int visibility;

    public HideOnAnimationEndListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(visibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

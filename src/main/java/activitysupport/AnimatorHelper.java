/*
 * Static hooks that take a listener and an animator; as written, each one returns without touching
 * either argument.
 */
package activitysupport;

import android.animation.Animator;

public abstract class AnimatorHelper {

    public static void onAnimationStart(AnimationListener listener, Animator animation) {
    }

    public static void onAnimationEnd(AnimationListener listener, Animator animation) {
    }

    public static void onAnimationCancel(AnimationListener listener, Animator animation) {
    }
}

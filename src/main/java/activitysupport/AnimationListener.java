/*
 * Gives the platform's animator callbacks a package type of its own, adding no methods.
 */
package activitysupport;

import android.animation.Animator;

public interface AnimationListener extends Animator.AnimatorListener { }

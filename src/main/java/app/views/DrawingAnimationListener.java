/*
 * Passes an animator's end event, with the drawing it was made for, to the static
 * XOneDrawingV2.onScaleAnimationEnd; the start, cancel and repeat callbacks do nothing.
 */
package app.views;

import android.animation.Animator;

import com.pelvera.android.framework.views.XOneDrawingV2;

import activitysupport.AnimationListener;

public final class DrawingAnimationListener implements AnimationListener {
	public final XOneDrawingV2 	drawing;

	public DrawingAnimationListener(XOneDrawingV2 drawing) {
		this.drawing = drawing;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		XOneDrawingV2.onScaleAnimationEnd(this.drawing, animation);
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

}

/*
 * Static gesture callbacks that take the listener as a parameter; each ignores its arguments, and
 * those returning boolean return false, reporting the event as not consumed so other handling
 * still runs.
 */
package activitysupport;

import android.view.MotionEvent;

public abstract class GestureHandler {
    public static boolean onDown(GestureListener listener, MotionEvent e) {
        return false;
    }

    public static boolean onDoubleTap(GestureListener listener, MotionEvent e) {
        return false;
    }

    public static boolean onSingleTapUp(GestureListener listener, MotionEvent e) {
        return false;
    }

    public static boolean onScroll(GestureListener listener, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Has no result, so a long press is simply ignored.
     */
    public static void onLongPress(GestureListener listener, MotionEvent e) {
    }

    public static boolean onFling(GestureListener listener, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public static boolean onSingleTapConfirmed(GestureListener listener, MotionEvent e) {
        return false;
    }
}

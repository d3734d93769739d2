/*
 * Turns a named animation token, such as "##LEFT_IN##", into a configured Android Animation, or
 * maps a base token plus an enter/exit flag to an animation resource id. createAnimation builds
 * the two 3D-rotation tokens in code from the default display width and loads every other token
 * from an XML animation resource. Either way it then overrides the duration. getAnimationResId
 * only picks an id and leaves loading to the caller.
 */
package app.animation;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvera.android.framework.R;

public abstract class AnimationFactory {

    public static Animation create(Context context, String animation, int duration) {
        return createAnimation(context, animation, duration);
    }

    /**
     * animation must not be null, since equals is called on it first; duration is in milliseconds
     * and any negative value selects the 600 ms default.
     */
    public static Animation createAnimation(Context context, String animation, int duration) {
        final Integer resId;
        Animation result = null;
        // The WindowManager lookup and the resource loading below both use the application
        // context, not the context passed in.
        context = context.getApplicationContext();

        // The two rotations form a pair. OUT turns from 0 to 90 degrees and starts at once. IN
        // turns from 270 to 360 and is delayed by the same duration, so with 400 ms the out half
        // runs from 0 to 400 ms and the in half from 400 to 800 ms. Both pivot about the display's
        // horizontal centre at y 0, with no depth.
        if (animation.equals("##ROTATE3D_IN##")) {
            WindowManager wm =
                    (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {
                final Display display = wm.getDefaultDisplay();
                result = new Rotate3dAnimation(270, 360, display.getWidth() / 2.0f, 0, 0, false);
                result.setStartOffset(duration);
                result.setFillAfter(false);
            } else {
                // A missing window service is thrown rather than falling back to the default fade.
                throw new NullPointerException("Cannot obtain WindowManager instance");
            }

        } else if (animation.equals("##ROTATE3D_OUT##")) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                final Display display = wm.getDefaultDisplay();
                result = new Rotate3dAnimation(0, 90, display.getWidth() / 2.0f, 0, 0, false);
                result.setStartOffset(0);
                result.setFillAfter(false);
            } else {
                throw new NullPointerException("Cannot obtain WindowManager instance");
            }
        }

        // Only tokens other than the two rotations reach here. Suffix-less names are aliases:
        // "##LEFT##" loads the same resource as "##LEFT_IN##", "##RIGHT##" the same as
        // "##RIGHT_IN##", and the FADE and ALPHA names share the alpha resources.
        if (result == null) {
            switch(animation) {
                // Moves in / out from the sides
                case "##LEFT##":
                case "##LEFT_IN##": resId = R.anim.left_in; break;
                case "##LEFT_OUT##": resId = R.anim.left_out; break;
                case "##RIGHT##":
                case "##RIGHT_IN##": resId = R.anim.right_in; break;
                case "##RIGHT_OUT##": resId = R.anim.right_out; break;

                // Moves in / out from top and bottom
                case "##TOP_IN##": resId = R.anim.top_in; break;
                case "##TOP_OUT##": resId = R.anim.top_out; break;
                case "##BOTTOM_IN##": resId = R.anim.bottom_in; break;
                case "##BOTTOM_OUT##": resId = R.anim.bottom_out; break;

                case "##MOVE_AWAY##": resId = R.anim.move_away; break;

                // Swipes
                case "##PUSH_DOWN_IN##": resId = R.anim.push_down_in; break;
                case "##PUSH_DOWN_OUT##": resId = R.anim.push_down_out; break;
                case "##PUSH_IN##": resId = R.anim.push_in; break;
                case "##PUSH_OUT##": resId = R.anim.push_out; break;

                // Rotations
                case "##ROTATE_IN##": resId = R.anim.rotation_in; break;
                case "##ROTATE_OUT##": resId = R.anim.rotation_out; break;
                // Fades
                case "##FADE_IN##":
                case "##ALPHA_IN##": resId = R.anim.alpha_in; break;
                case "##FADE_OUT##":
                case "##ALPHA_OUT##": resId = R.anim.alpha_out; break;

                // Enlarge / Reduce
                case "##GROW##": resId = R.anim.scale_grow; break;
                case "##SHRINK##": resId = R.anim.scale_shrink; break;

                // Zooms
                case "##ZOOM_IN##": resId = R.anim.zoom_in; break;
                case "##ZOOM_OUT##": resId = R.anim.zoom_out; break;

                // Bounces
                case "##BOUNCE##": resId = R.anim.bounce; break;
                case "##BOUNCE_TOP##": resId = R.anim.bounce_up; break;
                case "##BOUNCE_BOTTOM##": resId = R.anim.bounce_down; break;

                default:
                    // An unknown token is not an error; it falls through to the alpha_in fade
                    // below.
                    resId = null;
            }

            if (resId != null) {
                result = AnimationUtils.loadAnimation(context, resId);
            } else {
                result = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
            }
        }

        // The argument replaces any duration set in the loaded resource. Zero is kept, and any
        // negative value becomes 600 ms.
        if (duration >= 0) {
            result.setDuration(duration);
        } else {
            result.setDuration(600);
        }
        return result;
    }

    /**
     * Takes a base token such as "##TOP##", without the _IN/_OUT suffix used by createAnimation. A
     * null, empty or unlisted token yields 0, meaning no match.
     */
    public static int getAnimationResId(boolean isEnter, String animationType) {
        int resId = 0;

        if (TextUtils.isEmpty(animationType))
            return resId;

        switch(animationType) {
            case "##FADE##":
            case "##ALPHA##":
                resId = (isEnter) ? R.anim.alpha_in : R.anim.alpha_out;
                break;

            case "##TOP##":
                resId = (isEnter) ? R.anim.top_in : R.anim.top_out;
                break;

            case "##BOTTOM##":
                resId = (isEnter) ? R.anim.bottom_in: R.anim.bottom_out;
                break;

            // Entering with LEFT uses left_in, but leaving uses right_out. RIGHT mirrors this with
            // right_in and left_out.
            case "##LEFT##":
                resId = (isEnter) ? R.anim.left_in: R.anim.right_out;
                break;

            case "##RIGHT##":
                resId = (isEnter) ? R.anim.right_in: R.anim.left_out;
                break;

            case "##GROW##":
                resId = (isEnter) ? R.anim.scale_grow: R.anim.scale_shrink;
                break;

            case "##ROTATE##":
                resId = (isEnter) ? R.anim.rotate_in: R.anim.rotate_out;
                break;

            case "##ZOOM##":
                resId = (isEnter) ? R.anim.zoom_in: R.anim.zoom_out;
                break;
        }

        return resId;
    }

}

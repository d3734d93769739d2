package androidx.wear.widget;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for Wear OS's ConfirmationOverlay: shows the message as a toast (the animation type
 * and duration are kept but not drawn).
 */
public class ConfirmationOverlay {
    public static final int SUCCESS_ANIMATION = 0;
    public static final int FAILURE_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    private int type = SUCCESS_ANIMATION;
    private int durationMillis = 1000;
    private CharSequence message;

    public ConfirmationOverlay setType(final int type) {
        this.type = type;
        return this;
    }

    public ConfirmationOverlay setDuration(final int durationMillis) {
        this.durationMillis = durationMillis;
        return this;
    }

    public ConfirmationOverlay setMessage(final CharSequence message) {
        this.message = message;
        return this;
    }

    public void showOn(final Activity activity) {
        Toast.makeText(activity, message == null ? "" : message,
                durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}

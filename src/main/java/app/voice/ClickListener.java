package app.voice;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

/**
 * The click handler of a frame's background: a tap outside the fields takes the focus from the
 * field being edited and hides the keyboard.
 */
public class ClickListener implements View.OnClickListener {
    private final WeakReference<Activity> activityRef;

    public ClickListener(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onClick(View view) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
    }
}

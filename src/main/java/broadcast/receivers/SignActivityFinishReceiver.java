package broadcast.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Finishes the signature screen when the app asks all its screens to close
 * (FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION). The screen is held weakly.
 */
public final class SignActivityFinishReceiver extends BroadcastReceiver {
    private final WeakReference<Activity> activityRef;

    public SignActivityFinishReceiver(final Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}

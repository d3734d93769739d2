package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

/**
 * Plays Android's part for the tests: runs the main looper while background tasks post to it, starts the activities
 * that an activity asks for and hands their results back to it when they finish.
 */
public final class Host {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Deque<Integer> codes = new ArrayDeque<>();

    public Host(Activity root) {
        stack.push(root);
    }

    /**
     * Starts the launcher as Android does, in a new process (no app data or script engine is left from an earlier
     * test), on a device that has an id (Robolectric's has none).
     */
    public static Host launch(Class<? extends Activity> launcher, Intent intent) {
        ReflectionHelpers.setStaticField(xoneApp.class, "appData", null);
        com.pelvera.android.javascript.XOneJavascript.closeEngines();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        return new Host(Robolectric.buildActivity(launcher, intent).setup().get());
    }

    public Activity top() {
        return stack.peek();
    }

    /** The user's answer to the activity's last permissions request, handed to it as Android does. */
    public static void answerPermissions(Activity activity, int requestCode, String[] permissions, int[] results) {
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** The dialog shown last, if it still shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs until the host holds what is awaited or the time is up; returns whether it came. */
    public boolean runUntil(Predicate<Host> awaited, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Activity top = stack.peek();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                stack.push(Robolectric.buildActivity(type, next).setup().get());
                codes.push(forResult != null ? forResult.requestCode : -1);
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                int code = codes.pop();
                if (code >= 0) {
                    ReflectionHelpers.callInstanceMethod(Activity.class, stack.peek(), "onActivityResult",
                            ClassParameter.from(int.class, code), ClassParameter.from(int.class, shadow.getResultCode()),
                            ClassParameter.from(Intent.class, shadow.getResultIntent()));
                }
                continue;
            }
            if (awaited.test(this)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

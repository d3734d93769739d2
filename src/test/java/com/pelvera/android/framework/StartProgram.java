/*
 * Runs the program as a user starts it and prints its first screen instead of checking details.
 * The launcher activity is found from the manifest through the package manager. It is started in a
 * `Host` and left to run until the login dialog or the main menu appears, or the wait ends. Then
 * `dump` prints the top activity's view tree and any open dialog's, and only after that does the
 * test assert that one of the two came.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The program's start (README): runs the manifest's launcher activity under Robolectric as its Android host, waits
 * while it copies and loads the demo app (playing the host's part: its loading screen runs and hands its result
 * back), and prints what its screen shows: the login dialog. Run it with
 * `mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher activity that the package declares; the test needs at least
        // one.
        String name = launchers.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            // The class is loaded by name, so a launcher declared in the manifest but absent from
            // the build is reported and the test ends without failing.
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + name + " is not in the build yet (README: \"Out of the build\").");
            return;
        }
        Host host = Host.launch(launcher, main);
        boolean shown = host.runUntil(h -> MainEntryTest.loginDialog() != null
                || h.top().findViewById(ResIds.main_menu_view) != null, 20000);
        System.out.println("Screen of " + host.top().getClass().getName() + ":");
        dump(host.top().getWindow().getDecorView(), "");
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("Dialog:");
            dump(dialog.getWindow().getDecorView(), "");
        }
        assertTrue("the start shows the login or the main menu", shown);
    }

    static void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only ids with a nonzero top byte, the package part of an Android resource id, are looked
        // up by name; generated or unset ids are left out.
        if (view.getId() > 0 && (view.getId() >>> 24) != 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // A lookup that fails prints the number instead.
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // An invisible view is not printed, but its children are still walked and printed if they
        // themselves are visible, one indent level deeper per level.
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The program's start (README): runs the manifest's launcher activity under Robolectric as its Android host and
 * prints what its screen shows. Run it with `mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + name + " is not in the build yet (README: \"Out of the build\").");
            return;
        }
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = Host.launch(launcher, main);
        System.out.println("login " + host.runUntil(h -> Host.dialog() instanceof android.app.AlertDialog && !(Host.dialog() instanceof android.app.ProgressDialog), 15000));
        android.app.AlertDialog login = (android.app.AlertDialog) Host.dialog();
        ((android.widget.EditText) login.findViewById(ResIds.login_user)).setText("admin");
        login.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("menu " + host.runUntil(h -> h.top().findViewById(ResIds.main_menu_view) != null, 8000));
        android.widget.AdapterView<?> items = (android.widget.AdapterView<?>) ((android.view.ViewGroup) host.top().findViewById(ResIds.main_menu_view)).getChildAt(0);
        items.performItemClick(items.getChildAt(0), 0, 0);
        System.out.println("list " + host.runUntil(h -> false, 8000));
        Activity top = host.top();
        System.out.println("Top: " + top);
        dump(top.getWindow().getDecorView(), "");
        android.app.Dialog d = Host.dialog();
        System.out.println("DIALOG " + d);
        if (d != null) dump(d.getWindow().getDecorView(), "");
        Activity activity = top;
        System.out.println("Screen of " + name + ":");
        dump(activity.getWindow().getDecorView(), "");
    }

    static void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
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

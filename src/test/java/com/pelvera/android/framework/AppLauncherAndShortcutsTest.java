/*
 * Installs the demo app from assets with CreateAppFromAssetsTask, whose call must return null,
 * then starts the picker with ACTION_CREATE_SHORTCUT. The tests read the pinned shortcuts from
 * ShortcutManager. With one app installed, the picker pins it and finishes at once. With two, it
 * stays open on a grid and pins the app that is tapped. The grid's texts and items are found with
 * MainEntryTest's helpers.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import app.task.CreateAppFromAssetsTask;

/** The home screen's "add shortcut" picker: one installed app, or the app tapped in the grid of several, gets a pinned shortcut that starts the launcher on it. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherAndShortcutsTest {

    @Test
    public void theInstalledAppGetsAShortcutThatStartsTheLauncherOnIt() throws Exception {
        assertNull(new CreateAppFromAssetsTask(null).call());
        AppLauncherAndShortcuts picker = Robolectric.buildActivity(AppLauncherAndShortcuts.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Finishing during setup shows that with one app the picker needs no choice from the user.
        assertTrue(picker.isFinishing());

        List<ShortcutInfo> pinned = picker.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one shortcut, with the app name as its id.
        assertEquals(1, pinned.size());
        assertEquals("demo", pinned.get(0).getId());
        Intent start = pinned.get(0).getIntent();
        // The shortcut starts mainEntry, and the appname extra tells the launcher which app to
        // open.
        assertEquals(mainEntry.class.getName(), start.getComponent().getClassName());
        assertEquals("demo", start.getStringExtra("appname"));
        // The latest toast is compared with the resource string formatted with the app name.
        assertEquals(picker.getString(ResStrings.j, "demo"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTwoAppsInstalledAGridListsThemAndATapPinsThatApp() throws Exception {
        assertNull(new CreateAppFromAssetsTask(null).call());
        // An app_ventas folder in the data directory with an empty license.ini is enough for the
        // picker to list ventas as a second app.
        File sales = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "app_ventas");
        assertTrue(sales.mkdirs());
        Files.writeString(new File(sales, "license.ini").toPath(), "");
        AppLauncherAndShortcuts picker = Robolectric.buildActivity(AppLauncherAndShortcuts.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // With two apps the picker waits for a tap instead of finishing.
        assertFalse(picker.isFinishing());

        RecyclerView grid = picker.findViewById(ResIds.x1);
        List<String> names = MainEntryTest.texts(grid);
        // Sorted before comparing, because the test does not depend on the grid's order.
        assertEquals(List.of("demo", "ventas"), names.stream().sorted().collect(Collectors.toList()));
        // Clicking the TextView that shows ventas pins that app, and the shortcut id is checked
        // next.
        MainEntryTest.find(grid, TextView.class, "ventas").performClick();
        List<ShortcutInfo> pinned = picker.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("ventas", pinned.get(0).getId());
    }
}

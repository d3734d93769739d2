package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.task3.CreateAppFromAssetsTask;

/** The home screen's "add shortcut" picker: each installed app gets a pinned shortcut that starts the launcher on it. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherAndShortcutsTest {

    @Test
    public void theInstalledAppGetsAShortcutThatStartsTheLauncherOnIt() throws Exception {
        assertNull(new CreateAppFromAssetsTask(null).call());
        AppLauncherAndShortcuts picker = Robolectric.buildActivity(AppLauncherAndShortcuts.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(picker.isFinishing());

        List<ShortcutInfo> pinned = picker.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("demo", pinned.get(0).getId());
        Intent start = pinned.get(0).getIntent();
        assertEquals(mainEntry.class.getName(), start.getComponent().getClassName());
        assertEquals("demo", start.getStringExtra("appname"));
        assertEquals(picker.getString(ResStrings.j, "demo"), ShadowToast.getTextOfLatestToast());
    }
}

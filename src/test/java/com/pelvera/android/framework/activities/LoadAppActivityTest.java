package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.task.CreateAppFromAssetsTask;
import async.AsyncTaskHelper;

/** The loading screen shows why an app does not load, and closing that message cancels the load. */
@RunWith(RobolectricTestRunner.class)
public class LoadAppActivityTest {

    @Test
    public void anEmptyMappingsFileIsShownAsAMappingsErrorAndCancelsTheLoad() throws Exception {
        // The launcher has copied and chosen the app, whose mappings.xml came down empty.
        xoneApp app = demoChosen();
        new FileOutputStream(new File(app.getAppPath(), "mappings.xml")).close();

        LoadAppActivity load = Robolectric.buildActivity(LoadAppActivity.class, LoadAppActivity.createLaunchIntent()).setup().get();
        Host host = new Host(load);
        assertTrue("error", host.runUntil(h -> load.errorDialog != null && load.errorDialog.isShowing(), 10000));
        List<String> shown = MainEntryTest.texts(load.errorDialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(load.getString(ResStrings.mappingsErrorTitle)));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("mappings.xml is malformed")));

        load.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("cancelled", host.runUntil(h -> load.isFinishing(), 5000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(load).getResultCode());
    }

    /** The demo app, copied from the assets and chosen, as the launcher leaves it before the loading screen. */
    private static xoneApp demoChosen() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        app.createAppData();
        return app;
    }

    /** Turned while the app still loads, the loading screen keeps the load that runs: the app is not loaded twice. */
    @Test
    public void aLoadScreenRecreatedWhileTheAppLoadsKeepsItsLoad() throws Exception {
        xoneApp app = demoChosen();
        // An earlier serial task holds the load back, so that it still runs when the screen turns.
        CountDownLatch earlier = new CountDownLatch(1);
        AsyncTaskHelper.getSerialExecutor().submit(() -> earlier.await(20, TimeUnit.SECONDS));

        ActivityController<LoadAppActivity> screen = Robolectric.buildActivity(LoadAppActivity.class, LoadAppActivity.createLaunchIntent()).setup();
        Future<?> load = app.getFuture();
        screen.recreate();
        earlier.countDown();
        assertSame(load, app.getFuture());
        load.get(20, TimeUnit.SECONDS);
    }
}

/*
 * Opens the replica console from the main menu after saving one new customer, and checks the queue
 * count and the log it shows. Each test logs on, creates and saves an object in Clientes, clicks
 * the menu_replica item and waits for a ReplicaConsoleActivity whose replicaQueueCount shows 1.
 * The first test also writes a line through ReplicaLog beforehand and waits for it among the
 * console's log texts. leave() then pauses and destroys the console, so that its refreshing does
 * not reach a later test.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.license.ReplicaLog;

/** The replica console, opened from the main menu, shows the replicator's log and the operations queued for it. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaConsoleActivityTest {

    @Test
    public void showsTheReplicatorsLogAndAQueuedOperation() throws Exception {
        Host host = MainEntryTest.logOn();
        IXoneCollection customers = xoneApp.getAppData().GetCollection("Clientes");
        IXoneObject created = customers.CreateObject();
        created.put("NOMBRE", "Diego Gil");
        // The count of 1 checked below depends on this save succeeding.
        assertTrue(created.Save());
        // Written before the console opens, so the console must show lines logged before it
        // started.
        ReplicaLog.logInfo("Replicando demo");

        // Clicks the options menu item on the top activity's shadow, as a user picking it from the
        // menu.
        shadowOf(host.top()).clickMenuItem(ResIds.menu_replica);
        assertTrue("console", host.runUntil(h -> h.top() instanceof ReplicaConsoleActivity, 10000));
        // Count and log line are polled together within one 10000 ms wait, since they may fill in
        // at different moments.
        assertTrue("queue and log", host.runUntil(h -> "1".contentEquals(
                ((TextView) h.top().findViewById(ResIds.replicaQueueCount)).getText())
                && MainEntryTest.texts(h.top().findViewById(ResIds.replicaLog)).stream()
                        .anyMatch(line -> line.contains("Replicando demo")), 10000));
        leave(host.top());
    }

    @Test
    public void withoutALogTheConsoleStillShowsTheQueue() throws Exception {
        Host host = MainEntryTest.logOn();
        IXoneObject created = xoneApp.getAppData().GetCollection("Clientes").CreateObject();
        created.put("NOMBRE", "Diego Gil");
        assertTrue(created.Save());

        shadowOf(host.top()).clickMenuItem(ResIds.menu_replica);
        // No log line is written in this test, so only the console being on top and the queue
        // count are awaited.
        assertTrue("queue", host.runUntil(h -> h.top() instanceof ReplicaConsoleActivity && "1".contentEquals(
                ((TextView) h.top().findViewById(ResIds.replicaQueueCount)).getText()), 10000));
        leave(host.top());
    }

    /** The user leaves the console, as Android pauses and destroys it: its refresh stops and reaches no later test. */
    public static void leave(Activity console) {
        ((ReplicaConsoleActivity) console).onPause();
        ((ReplicaConsoleActivity) console).onDestroy();
    }
}

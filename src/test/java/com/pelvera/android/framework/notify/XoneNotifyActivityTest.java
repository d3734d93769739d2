/*
 * Builds XoneNotifyActivity with a notifycollections list naming one collection, as a replica
 * notification does, and taps its only row. The list must hold one entry, and the tap must finish
 * the activity. A Host is wrapped around the finished activity to poll for the
 * MainListCollectionActivity the tap starts, whose list must show a customer of that collection.
 */
package com.pelvera.android.framework.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The replica's notification names collections; a tap on one opens its list. */
@RunWith(RobolectricTestRunner.class)
public class XoneNotifyActivityTest {

    @Test
    public void aTapOnANotifiedCollectionOpensItsList() throws Exception {
        // Logs on first, so the collection named in the intent can be opened.
        MainEntryTest.logOn();
        // as the replica's showNotification builds it
        Intent intent = new Intent().setClass(xoneApp.getInstance(), XoneNotifyActivity.class)
                .putStringArrayListExtra("notifycollections", new ArrayList<>(List.of("Clientes")));
        XoneNotifyActivity notify = Robolectric.buildActivity(XoneNotifyActivity.class, intent).setup().get();

        ListView list = notify.findViewById(ResIds.notifyList);
        // One row for each collection named in the extra.
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is the only row.
        shadowOf(list).performItemClick(0);
        assertTrue(notify.isFinishing());

        // The Host wraps the finished activity to poll until the list screen it started is on top.
        Host host = new Host(notify);
        assertTrue("list", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && MainEntryTest.texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz"), 10000));
    }
}

package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Text shared into the app from another one, as Android delivers ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void aShareWithNoAppLoadedStartsTheLauncherCarryingIt() {
        ReflectionHelpers.setStaticField(xoneApp.class, "appData", null);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "pedido 42")
                .setClass(xoneApp.getInstance(), ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(share.isFinishing());

        Intent launch = shadowOf(xoneApp.getInstance()).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("executeOnRecovery", false));
        Intent carried = launch.getParcelableExtra("shareIntent");
        assertEquals(Intent.ACTION_SEND, carried.getAction());
        assertEquals("pedido 42", carried.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Checks a deep link end to end: the package manager must resolve a browsable view intent with the
 * app's link to `DeepLinkActivity`. The activity, built with that intent after log on, finishes at
 * once and leaves an edit form with the linked record on top. The log on comes first, so the link
 * is handled by a loaded app.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A deep link clicked elsewhere, as Android routes it to the activity that the manifest declares for it. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Test
    public void aDeepLinkRunsTheCompanysNodeThatOpensWhatItNames() throws Exception {
        Host host = MainEntryTest.logOn();
        // `CATEGORY_BROWSABLE` makes the intent look like one clicked in another app, so it
        // resolves only through a manifest filter that accepts it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xone://abrir?pedido=2")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = xoneApp.getInstance().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkActivity.class.getName(), target.activityInfo.name);

        // `setup` runs the whole start of the activity; it finishes right away instead of staying
        // on screen.
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        assertTrue(activity.isFinishing());
        // The form it opens shows up on the host's top activity, not on the finished deep link
        // activity.
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && MainEntryTest.texts(h.top().getWindow().getDecorView()).contains("Bruno Diaz"), 10000));
    }
}

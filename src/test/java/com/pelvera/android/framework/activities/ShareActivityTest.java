/*
 * Delivers ACTION_SEND intents to ShareActivity in two app states. With xoneApp's static appData
 * cleared, the activity finishes and starts mainEntry with executeOnRecovery and the whole
 * incoming intent under shareIntent. With a logged-on app, a JPEG in the cache directory is
 * offered through the FileProvider with some text. The test then waits for an EditViewHyper form
 * whose object holds that text and the path of a share_ copy of the file in the app's files.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Text and files shared into the app from another one, as Android delivers ACTION_SEND. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void aShareWithNoAppLoadedStartsTheLauncherCarryingIt() {
        // Nulls the static app data, so the share arrives as if no app were loaded.
        ReflectionHelpers.setStaticField(xoneApp.class, "appData", null);
        // setClass targets ShareActivity directly; whether the manifest routes shares to it is
        // checked only in the second test.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "pedido 42")
                .setClass(xoneApp.getInstance(), ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertTrue(share.isFinishing());

        Intent launch = shadowOf(xoneApp.getInstance()).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("executeOnRecovery", false));
        // The incoming intent is carried whole as a Parcelable extra, so its action and text come
        // back unchanged.
        Intent carried = launch.getParcelableExtra("shareIntent");
        assertEquals(Intent.ACTION_SEND, carried.getAction());
        assertEquals("pedido 42", carried.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFileSharedIntoTheLoadedAppReachesTheCompanysNode() throws Exception {
        Host host = MainEntryTest.logOn();
        xoneApp app = xoneApp.getInstance();
        File photo = new File(app.getCacheDir(), "obra.jpg");
        // Three known bytes let the final check compare the copy byte for byte.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The file goes out as a content URI from the FileProvider with this authority, with read
        // permission granted, as another app would send it; getUriForFile throws for an authority
        // or path the provider does not declare.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "Obra norte")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, "com.pelvera.android.framework.provider", photo))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Resolving the intent through the package manager checks that an image share reaches
        // ShareActivity by the manifest alone.
        assertEquals(ShareActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        Robolectric.buildActivity(ShareActivity.class, send).setup();

        // The node makes a card of the text with the file that was copied into the app's files.
        File copy = new File(app.getFilesPath(), "share_obra.jpg");
        // The form appears asynchronously; isDataLoaded must be true before getDataObject is read.
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && ((EditViewHyper) h.top()).isDataLoaded(), 10000));
        IXoneObject card = ((EditViewHyper) host.top()).getDataObject();
        assertEquals("Obra norte", card.GetPropertyValue("NOMBRE"));
        // The attachment field holds the copy's full path under getFilesPath, named share_ plus
        // the original file name.
        assertEquals(copy.getPath(), card.GetPropertyValue("ADJUNTO"));
        // Same bytes as written, so the copy holds the shared content rather than an empty file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }
}

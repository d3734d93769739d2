/*
 * Queries the content provider at the data authority's empresa path through the application's
 * ContentResolver after logon and checks the first row. The EMPRESA column must exist, since
 * getColumnIndexOrThrow throws otherwise, and must hold the demo company's name.
 * try-with-resources closes the cursor.
 */
package com.pelvera.android.framework.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.pelvera.android.framework.MainEntryTest;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app queries the provider that the manifest declares; the company's node answers. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void aQueryReturnsWhatTheCompanysNodeAdds() throws Exception {
        MainEntryTest.logOn();
        Uri uri = Uri.parse("content://com.pelvera.android.framework.data/empresa");
        try (Cursor rows = xoneApp.getInstance().getContentResolver().query(uri, new String[]{"EMPRESA"}, null, null, null)) {
            // moveToFirst is false on an empty cursor, so this also asserts that at least one row
            // came back.
            assertTrue(rows.moveToFirst());
            assertEquals("Demo", rows.getString(rows.getColumnIndexOrThrow("EMPRESA")));
        }
    }
}

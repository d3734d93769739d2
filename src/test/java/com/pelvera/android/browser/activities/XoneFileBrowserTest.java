/*
 * Builds folders and files under the app's files directory and starts XoneFileBrowser on them
 * through intent extras. The tests then check the adapter's list, open a text file through a view
 * holder, and build TextFileViewerActivity from the intent that was started. The second test
 * checks that tryMoveItem refuses to move a folder into its own subfolder.
 */
package com.pelvera.android.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.filebrowser.entry.FileEntry;
import app.filebrowser.entry.FileEntryViewHolder;
import resources.IdResources;

/** The file browser lists a folder, and the text viewer shows a file picked from the list. */
@RunWith(RobolectricTestRunner.class)
public class XoneFileBrowserTest {
    @Test
    public void listsTheFolderAndOpensATextFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "browse");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // data.bin does not match the *.txt filter, so it must stay out of the list.
        Files.write(new File(dir, "data.bin").toPath(), new byte[]{1, 2});

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XoneFileBrowser.class)
                .putExtra("path", dir.getAbsolutePath())
                .putExtra("extensions", "*.txt")
                .putExtra("readAllowed", true);
        XoneFileBrowser browser = Robolectric.buildActivity(XoneFileBrowser.class, intent).setup().get();
        // Waits up to about 5 seconds (500 turns of 10 ms), idling the main looper each turn, so
        // items that reach the adapter later are counted.
        for (int i = 0; i < 500 && browser.adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Two entries, the folder sub and notes.txt; data.bin is filtered out.
        assertEquals(2, browser.adapter.getItemCount());
        // The folder is listed before the file.
        assertEquals("sub", browser.adapter.getItem(0).getName());
        assertEquals("notes.txt", browser.adapter.getItem(1).getName());

        // A bare LinearLayout is enough as the parent for building the holder; view type 0.
        FileEntryViewHolder holder = browser.adapter.onCreateViewHolder(new LinearLayout(browser), 0);
        // Position 1 binds the holder to notes.txt, which openInTextViewer then opens.
        browser.adapter.onBindViewHolder(holder, 1);
        holder.openInTextViewer();
        // Robolectric only records the started intent, so the viewer is built from it by hand.
        Intent shown = Shadows.shadowOf(browser).getNextStartedActivity();
        assertNotNull(shown);
        TextFileViewerActivity viewer = Robolectric.buildActivity(TextFileViewerActivity.class, shown).setup().get();
        // The editor shows the file's bytes as written, "hello".
        assertEquals("hello", ((EditText) viewer.findViewById(IdResources.text_viewer_editor)).getText().toString());
    }

    @Test
    public void aFolderIsNotMovedIntoItsOwnSubfolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "moved");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        Files.write(new File(dir, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // The browser shows "sub", and the folder above it is confirmed there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XoneFileBrowser.class)
                .putExtra("path", sub.getAbsolutePath());
        XoneFileBrowser browser = Robolectric.buildActivity(XoneFileBrowser.class, intent).setup().get();
        // tryMoveItem returns false for the folder that holds the current one.
        assertFalse(browser.tryMoveItem(new FileEntry(dir, true, true, false, false)));
        // notes.txt still in place and no moved folder inside sub show that nothing was moved.
        assertTrue(new File(dir, "notes.txt").exists());
        assertFalse(new File(sub, "moved").exists());
    }
}

/*
 * Checks AppListAdapter against files in the app's files directory: removing the only app named in
 * lastexecuted.ini deletes the file, and an app folder whose app.ini holds only a title is listed
 * as Untitled.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Removing an app from the setup list clears its entries in lastexecuted.ini. */
@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {

    @Test
    public void theLastEntriesRemovedDeleteTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File ini = new File(context.getFilesDir(), "lastexecuted.ini");
        try (FileWriter out = new FileWriter(ini)) {
            // Both lines belong to demo, one as a demo## prefixed key, so removing demo leaves no
            // entry and the file itself goes.
            out.write("demo##user=admin\r\nappname=demo\r\n");
        }
        new AppListAdapter(context).removeFromLastExecuted("demo");
        assertFalse(ini.exists());
    }

    @Test
    public void anAppWhoseIniHasNoNameIsListedAsUntitled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "app_sinnombre");
        // The folder sits under the files directory and is passed to addApp and findApp as it is.
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "app.ini"))) {
            out.write("title=Sin nombre\r\n");
        }
        AppListAdapter adapter = new AppListAdapter(context);
        adapter.addApp(folder);
        assertEquals("Untitled", adapter.findApp(folder).getName());
    }
}

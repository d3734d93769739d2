/*
 * Tests the two start-up tasks. Setup copies the demo app from the assets, selects it and creates
 * its app data; each test then runs LoadAppTask or a second copy and checks the outcome. Both
 * tasks return failure as an exception value instead of throwing, so the tests assert on what call
 * returns.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.model.CollectionPanel;
import exceptions.AppWizardException;

/** The start-up tasks copy the demo app from the assets and load it: mappings, main menu and database. */
@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {
    private xoneApp app;

    @Before
    public void copyDemoApp() {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c2e9b7d4e31");
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        app.createAppData();
    }

    @Test
    public void loadAppTaskLoadsMappingsMenuAndDatabase() {
        Exception failure = new LoadAppTask().call();
        // The returned exception is rethrown inside an AssertionError so a failed load shows its
        // cause in the report.
        if (failure != null) {
            throw new AssertionError(failure);
        }

        assertTrue(app.closing);
        // The login config's menu is a CollectionPanel tree, and its first child is expected to
        // point at the Clientes collection.
        CollectionPanel menu = app.selectLoginConfig(null);
        CollectionPanel entry = (CollectionPanel) menu.getChildren().get(0);
        assertEquals("Clientes", entry.getProperties().getCollectionName());
        assertTrue(xoneApp.getAppData().GetCollection("Clientes").LoadAll());
        // The copied demo database is expected to hold three Clientes rows.
        assertEquals(3, xoneApp.getAppData().GetCollection("Clientes").getCount());
    }

    @Test
    public void missingAppWizardStopsTheLoad() {
        // The delete must succeed, which also shows that the copy placed appwizard.xml in the app
        // path.
        assertTrue(new File(app.getAppPath(), "appwizard.xml").delete());

        Exception result = new LoadAppTask().call();

        // String.valueOf(result) is the message, so a null or different failure is printed.
        assertTrue(String.valueOf(result), result instanceof AppWizardException);
    }

    @Test
    public void copyKeepsTheLicenceSavedOnTheDeviceWhenTheBundledFileHasNone() throws Exception {
        File license = new File(app.getAppPath(), "license.ini");
        // A licence file with a saved key is written before copying again. The copy has to keep
        // that key rather than replace the file's contents outright.
        Files.write(license.toPath(), "ConnString=bd/gestion.db\nlicense=SAVED-KEY\n".getBytes(StandardCharsets.UTF_8));

        assertNull(new CreateAppFromAssetsTask(null).call());

        String copied = new String(Files.readAllBytes(license.toPath()), StandardCharsets.UTF_8);
        assertTrue(copied, copied.contains("SAVED-KEY"));
        // Both the saved key and the connection string must survive the copy.
        assertTrue(copied, copied.contains("bd/gestion.db"));
    }
}

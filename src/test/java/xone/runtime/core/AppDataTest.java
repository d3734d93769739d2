package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.task3.CreateAppFromAssetsTask;

/** The data model loads the app that the start copies from assets, and reads and writes its records. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        appData = (XoneApplication) app.createAppData();
        File dir = new File(app.getAppPath());
        try (InputStream license = new FileInputStream(new File(dir, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(license));
        }
        // As AppLoader.loadMappings: the script engine starts before the mappings load.
        com.pelvera.android.javascript.XOneJavascript.getEngine(app);
        try (InputStream appXml = new FileInputStream(new File(dir, "app.xml"));
             InputStream mappings = new FileInputStream(new File(dir, "mappings.xml"))) {
            assertNotNull(appData.LoadConfigFile(dir.getAbsolutePath(), appXml, mappings, false, 1));
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize(appData.getMainConnectionString()));
    }

    @Test
    public void collectionLoadsTheRecordsOfItsTable() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        assertEquals(3, customers.count());
        assertEquals("Ana Torres", customers.get(0).getValue("NOMBRE"));
    }
}

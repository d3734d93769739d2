package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.task.CreateAppFromAssetsTask;

/**
 * Loads the demo app as the start does; the given XML (connection nodes) goes into its app node.
 */
public final class DemoApp {
    private DemoApp() {
    }

    public static XoneApplication load(String appNodeChildren) throws Exception {
        return load(appNodeChildren, null);
    }

    /** The second XML goes into the Clientes collection. */
    public static XoneApplication load(String appNodeChildren, String clientesChildren) throws Exception {
        return load(appNodeChildren, clientesChildren, null);
    }

    /** The third XML holds collections that join the demo's. */
    public static XoneApplication load(String appNodeChildren, String clientesChildren, String collections) throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // As in a new process: no context or script engine is kept from an earlier test's application,
        com.pelvera.android.utils.Utils.appContext = null;
        com.pelvera.android.javascript.XOneJavascript.closeEngines();
        // Nor a database connection: it would write on in the file that the assets' copy replaces.
        if (xoneApp.getAppPath() != null) {
            connections.ConnectionFactory.close(new File(xoneApp.getAppPath(), "bd/gestion.db"));
        }
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        XoneApplication appData = (XoneApplication) app.createAppData();
        File dir = new File(app.getAppPath());
        try (InputStream license = new FileInputStream(new File(dir, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(license));
        }
        // As AppLoader.loadMappings: the script engine starts before the mappings load.
        com.pelvera.android.javascript.XOneJavascript.getEngine(app);
        String appXml = new String(Files.readAllBytes(new File(dir, "app.xml").toPath()), StandardCharsets.UTF_8);
        if (appNodeChildren != null) {
            appXml = appXml.trim().replaceAll("/>$", ">" + appNodeChildren + "</app>");
        }
        String mappingsXml = new String(Files.readAllBytes(new File(dir, "mappings.xml").toPath()), StandardCharsets.UTF_8);
        if (clientesChildren != null) {
            int end = mappingsXml.indexOf("</coll>", mappingsXml.indexOf("<coll name=\"Clientes\""));
            mappingsXml = mappingsXml.substring(0, end) + clientesChildren + mappingsXml.substring(end);
        }
        if (collections != null) {
            mappingsXml = mappingsXml.replace("</collprops>", collections + "</collprops>");
        }
        try (InputStream appStream = new ByteArrayInputStream(appXml.getBytes(StandardCharsets.UTF_8));
             InputStream mappings = new ByteArrayInputStream(mappingsXml.getBytes(StandardCharsets.UTF_8))) {
            assertNotNull(appData.LoadConfigFile(dir.getAbsolutePath(), appStream, mappings, false, 1));
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize(appData.getMainConnectionString()));
        return appData;
    }
}

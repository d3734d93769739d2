/*
 * Robolectric tests that load the demo app with an extra node holding a runscript action, run that
 * node on the first customer and check the field the script changed. Scripts read and write the
 * object through self and reach the app through appData. The helper writes an include or message
 * file into the app's folder after loading the app and before loading the collection. The last
 * test runs includeJavascript on a new thread after releasing the engine, then starts the engine
 * again in finally.
 */
package script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/** A JavaScript node of the demo app's customers runs on Rhino with the object bound as self. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {

    @Test
    public void nodeScriptChangesTheObjectsField() throws Exception {
        // The second argument to load is the node XML; its script adds 10 to SALDO through self.
        XoneApplication app = DemoApp.load(null,
                "<subir><action name=\"runscript\"><script language=\"javascript\">self.setValue(\"SALDO\", self.getValue(\"SALDO\") + 10);</script></action></subir>");
        XoneDataCollection customers = app.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        XoneDataObject customer = customers.get(0);
        // SALDO is read as a Number, so the check holds whatever numeric type the field returns.
        double before = ((Number) customer.getValue("SALDO")).doubleValue();

        assertTrue(customer.ExecuteNode("subir", null));

        assertEquals(before + 10, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
    }

    /** The first client of the demo loaded with the node, once the named file is written in the app's folder. */
    private static XoneDataObject firstClientWithFile(String node, String fileName, String text) throws Exception {
        XoneApplication app = DemoApp.load(null, node);
        java.io.File file = new java.io.File(((com.pelvera.android.framework.xoneApp) org.robolectric.RuntimeEnvironment.getApplication()).getAppPath(), fileName);
        // Written after DemoApp.load and before the node runs, so the file only has to be there
        // when the script reads it.
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        XoneDataCollection customers = app.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        return customers.get(0);
    }

    @Test
    public void nodeScriptCallsAFunctionOfAJavascriptIncludeFile() throws Exception {
        // The script loads doble.js first, so the function doble exists when the setValue
        // statement calls it.
        XoneDataObject customer = firstClientWithFile(
                "<doblar><action name=\"runscript\"><script language=\"javascript\">appData.loadIncludeFile(\"doble.js\", \"javascript\");"
                        + " self.setValue(\"SALDO\", doble(self.getValue(\"SALDO\")));</script></action></doblar>",
                "doble.js", "function doble(x) { return x * 2; }");
        double before = ((Number) customer.getValue("SALDO")).doubleValue();

        assertTrue(customer.ExecuteNode("doblar", null));

        // A doubled SALDO shows that doble ran on the field's current value.
        assertEquals(before * 2, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
    }

    @Test
    public void nodeScriptReadsAMessageOfTheAppsMessageFile() throws Exception {
        XoneDataObject customer = firstClientWithFile(
                "<saludar><action name=\"runscript\"><script language=\"javascript\">appData.loadMessageFile(\"es\", \"mensajes.txt\");"
                        + " self.setValue(\"NOMBRE\", appData.getMessage(\"SALUDO\", \"?\"));</script></action></saludar>",
                "mensajes.txt", "SALUDO=Hola, bienvenido\n");

        assertTrue(customer.ExecuteNode("saludar", null));

        // The file defines SALUDO, so getMessage returns its text and not the fallback "?".
        assertEquals("Hola, bienvenido", customer.getValue("NOMBRE"));
    }

    @Test
    public void includeWithCompileFalseRunsInterpretedEvenWhenDelayed() throws Exception {
        XoneApplication app = DemoApp.load(null);
        com.pelvera.android.framework.xoneApp appContext = (com.pelvera.android.framework.xoneApp) org.robolectric.RuntimeEnvironment.getApplication();
        // The script's last expression, 3 * 7, is its result, so the include should yield 21.
        java.nio.file.Files.write(new java.io.File(appContext.getAppPath(), "triple.js").toPath(), "3 * 7;".getBytes("UTF-8"));
        app.loadCount = 9;
        // No debug session: contexts take the app's optimization level, as after the debugger leaves.
        com.pelvera.android.javascript.XOneJavascript.releaseEngine();
        try {
            // delay-compilation="true" compile="false": run interpreted, compile nothing.
            // On a thread of its own, so that its script context is a new one.
            java.util.concurrent.FutureTask<Object> include = new java.util.concurrent.FutureTask<>(() ->
                    app.includeJavascript("triple.js", "UTF-8", true, false, new app.data.QueryParams((XoneDataCollection) null)));
            new Thread(include).start();
            // Waits up to 30 seconds for the thread, so a stuck include fails the test instead of
            // hanging it.
            assertEquals(21, ((Number) include.get(30, java.util.concurrent.TimeUnit.SECONDS)).intValue());
        } finally {
            // Starts the engine again even if the include throws, so later tests in the run still
            // have it.
            com.pelvera.android.javascript.XOneJavascript.startEngine(appContext);
        }
    }
}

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
        XoneApplication app = DemoApp.load(null,
                "<subir><action name=\"runscript\"><script language=\"javascript\">self.setValue(\"SALDO\", self.getValue(\"SALDO\") + 10);</script></action></subir>");
        XoneDataCollection customers = app.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        XoneDataObject customer = customers.get(0);
        double before = ((Number) customer.getValue("SALDO")).doubleValue();

        assertTrue(customer.ExecuteNode("subir", null));

        assertEquals(before + 10, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
    }

    @Test
    public void nodeScriptCallsAFunctionOfAJavascriptIncludeFile() throws Exception {
        XoneApplication app = DemoApp.load(null,
                "<doblar><action name=\"runscript\"><script language=\"javascript\">appData.loadIncludeFile(\"doble.js\", \"javascript\");"
                        + " self.setValue(\"SALDO\", doble(self.getValue(\"SALDO\")));</script></action></doblar>");
        java.io.File include = new java.io.File(((com.pelvera.android.framework.xoneApp) org.robolectric.RuntimeEnvironment.getApplication()).getAppPath(), "doble.js");
        java.nio.file.Files.write(include.toPath(), "function doble(x) { return x * 2; }".getBytes("UTF-8"));
        XoneDataCollection customers = app.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        XoneDataObject customer = customers.get(0);
        double before = ((Number) customer.getValue("SALDO")).doubleValue();

        assertTrue(customer.ExecuteNode("doblar", null));

        assertEquals(before * 2, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
    }
}

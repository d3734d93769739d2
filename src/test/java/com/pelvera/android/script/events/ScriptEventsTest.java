/*
 * Opens the first customer's edit form and has a script bind callbacks to fields of its data
 * object. One test runs the onclick callback directly through EventCallbackAsyncTask. The other
 * types into the CIUDAD field and expects the ontextchanged callback. Results come back through
 * script globals declared beforehand and read with waitFor.
 */
package com.pelvera.android.script.events;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.script.runtimeobjects.ScriptHarness;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.data.KeyValue;

/**
 * A script binds a callback to the click of a field of the object that an edit form shows; the
 * click runs it through EventCallbackAsyncTask, as the form's controller does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptEventsTest {
    private ScriptHarness h;

    @Before
    public void loadDemoApp() throws Exception {
        h = new ScriptHarness();
    }

    @Test
    public void clickRunsTheCallbackThatTheScriptBound() throws Exception {
        EditViewHyper form = h.openEditForm("Clientes", 0);
        IXoneObject customer = form.getDataObject();

        // Declared as a global so the callback's assignment can be read back from the test with
        // waitFor.
        h.declareGlobal("pulsado");
        h.run("self.bind('NOMBRE', 'onclick', function(e) { pulsado = e.eventName + ':' + e.objItem.getValue('NOMBRE'); });",
                Collections.<String, Object>singletonMap("self", customer));
        EventOnClick click = new EventOnClick(h.appData, customer, "NOMBRE", null);
        // The event object is passed as a KeyValue named e, which the callback receives as its e
        // argument. SERIAL_EXECUTOR runs the task in order with other tasks, and waitFor below
        // blocks until the global is set.
        new EventCallbackAsyncTask(form, customer, form.getHandler(), customer.getEventCallback("onclick", "NOMBRE"),
                new Object[]{new KeyValue("e", click)}, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        assertEquals("NOMBRE:Ana Torres", h.waitFor("pulsado"));
    }

    @Test
    public void textChangedCallbackGetsTheKeyTypedAtTheEndOfTheText() throws Exception {
        EditViewHyper form = h.openEditForm("Clientes", 0);
        h.declareGlobal("tecla");
        h.run("self.bind('CIUDAD', 'ontextchanged', function(e) { tecla = e.keyPressed; });",
                Collections.<String, Object>singletonMap("self", form.getDataObject()));
        // The form is refreshed first so the CIUDAD view exists and reacts to the binding.
        // Appending "z" then counts as a key typed at the end of the text.
        form.refresh();
        ((XOneEditText) form.getWindow().getDecorView().findViewWithTag("CIUDAD")).getEditableFieldView().append("z");

        assertEquals("z", h.waitFor("tecla"));
    }
}

package com.pelvera.android.framework;

import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.activities.EditViewHyper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The script object "ui": a script opens an edit view of a new object and shows a toast. */
@RunWith(RobolectricTestRunner.class)
public class XoneGlobalUITest {

    @Test
    public void aScriptOpensANewClientsEditViewAndShowsAToast() throws Exception {
        Host host = MainEntryTest.logOn();
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        ExecutorService script = Executors.newSingleThreadExecutor();

        script.submit(() -> ui.openEditView("Clientes"));
        // The collection's create node has set the new client's city.
        assertTrue("edit view", host.runUntil(h -> h.top() instanceof EditViewHyper
                && MainEntryTest.texts(h.top().getWindow().getDecorView()).contains("Sevilla"), 10000));

        script.submit(() -> ui.showToast("Cliente nuevo")).get(5, TimeUnit.SECONDS);
        assertTrue("toast", host.runUntil(h -> "Cliente nuevo".equals(ShadowToast.getTextOfLatestToast()), 5000));
        script.shutdown();
    }
}

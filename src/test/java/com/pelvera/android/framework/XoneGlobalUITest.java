/*
 * Checks the script object "ui" against a logged-on demo app: opening an edit view, a toast, a
 * mail intent, a language switch, font scaling and a print job through a print server service.
 * Calls that a script would make run on a single-thread executor, off the main thread. Meanwhile
 * `Host.runUntil` keeps the UI going until the effect shows. Each test starts from
 * `MainEntryTest.logOn` and gets the UI object from `xoneApp.getAppData().getUserInterface()`.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.print.server.XonePrintServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The script object "ui": a script opens an edit view of a new object and shows a toast, and prints through the print server. */
@RunWith(RobolectricTestRunner.class)
public class XoneGlobalUITest {

    @Test
    public void aScriptOpensANewClientsEditViewAndShowsAToast() throws Exception {
        Host host = MainEntryTest.logOn();
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        // A script thread of its own: these calls come from off the main thread and must not block
        // it while the host runs.
        ExecutorService script = Executors.newSingleThreadExecutor();

        // The future is not awaited; the edit view is waited for through the host instead.
        script.submit(() -> ui.openEditView("Clientes"));
        // The collection's create node has set the new client's city.
        assertTrue("edit view", host.runUntil(h -> h.top() instanceof EditViewHyper
                && MainEntryTest.texts(h.top().getWindow().getDecorView()).contains("Sevilla"), 10000));

        // Waiting on the future makes sure the call has returned before the toast is looked for.
        script.submit(() -> ui.showToast("Cliente nuevo")).get(5, TimeUnit.SECONDS);
        assertTrue("toast", host.runUntil(h -> "Cliente nuevo".equals(ShadowToast.getTextOfLatestToast()), 5000));
        script.shutdown();
    }

    @Test
    public void aMailToOneRecipientOpensTheMailChooser() throws Exception {
        MainEntryTest.logOn();
        XoneGlobalUI.sendMail("ana@example.com");

        // The mail is started through a chooser, so the started intent is the chooser and the mail
        // intent sits in its `EXTRA_INTENT`.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // A single address comes through as a one-element array under `EXTRA_EMAIL`.
        assertEquals("ana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * The language chosen reloads the app, installing the bundled one again where the installed one differs, at its main
     * menu with no error, and stays chosen; switching back works too.
     */
    @Test
    public void aScriptsLanguageChangeReloadsTheMainMenu() throws Exception {
        Host host = MainEntryTest.logOn();
        ExecutorService script = Executors.newSingleThreadExecutor();
        // Switches to one language and then back to the other, checking the same things each
        // round.
        for (String language : new String[] {"fr", "en"}) {
            Activity before = host.top();
            File mappings = new File(xoneApp.getInstance().getAppPath(), "mappings.xml");
            // Makes the installed mappings differ from the bundled ones before each switch, so
            // every reload installs the bundled app again.
            Files.writeString(mappings.toPath(), Files.readString(mappings.toPath()) + "<!-- older -->");
            // Read again each round, since the reload may replace the app data and its UI object.
            XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
            script.submit(() -> ui.setLanguage(language)).get(5, TimeUnit.SECONDS);
            // The main menu must be on a new activity, not the one from before the switch.
            assertTrue("main menu", host.runUntil(h -> h.top() != before && h.top().findViewById(ResIds.main_menu_view) != null, 10000));
            assertNull(Host.dialog());
            // The language must show both in the resources' locale and in the app's preferences,
            // under the app name's preference file.
            assertEquals(language, host.top().getResources().getConfiguration().locale.getLanguage());
            assertEquals(language, host.top().getSharedPreferences("demo", 0).getString("XOneAppLanguage", ""));
        }
        script.shutdown();
    }

    @Test
    public void aScriptTurnsFontScalingOn() throws Exception {
        MainEntryTest.logOn();
        ((XoneGlobalUI) xoneApp.getAppData().getUserInterface()).setScaleFontSize("true");
        assertTrue(xoneApp.getInstance().isScaleFontSize());
    }

    @Test
    public void aPrintJobReachesThePrintServerAndFinishes() throws Exception {
        Host host = MainEntryTest.logOn();
        XoneGlobalUI ui = (XoneGlobalUI) xoneApp.getAppData().getUserInterface();
        // The print server app is installed, and binding its service gives that service's binder.
        Intent server = new Intent().setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");
        // Registering a package with the print server's name lets the app find the server
        // installed.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.pelvera.print.server";
        shadowOf(xoneApp.getContext().getPackageManager()).installPackage(app);
        // The real service is built and bound once; its binder is both handed to the app and kept
        // here to read what it received.
        XonePrintServerService.PrintJob printer = (XonePrintServerService.PrintJob)
                Robolectric.buildService(XonePrintServerService.class, server).create().get().onBind(server);
        // Makes every `bindService` for this intent connect to that binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(server, server.getComponent(), printer);

        ExecutorService script = Executors.newSingleThreadExecutor();
        // The whole job runs on the script thread in order: start, a text line, a barcode, then
        // the end with its argument, whose result is returned.
        Future<Integer> printed = script.submit(() -> {
            ui.startPrint("datecs");
            ui.print("Pedido 42");
            ui.printBarcode("4711", "code128", 200, 60);
            return ui.endPrint(5);
        });
        // The future is polled through the host so the main thread keeps running while the job
        // binds and prints.
        assertTrue(host.runUntil(h -> printed.isDone(), 30000));
        assertEquals(0, (int) printed.get());
        // The service records one entry per item, in the order sent.
        assertEquals(Arrays.asList("text Pedido 42", "barcode code128 200x60 4711"), printer.entries);
        script.shutdown();
    }
}

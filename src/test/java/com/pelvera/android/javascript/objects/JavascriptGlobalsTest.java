/*
 * Runs scripts through a fresh ScriptHarness per test and checks each global the engine provides.
 * Asynchronous globals are checked by declaring a global, letting the script set it later, and
 * reading it back with waitFor. The KeyStore tests first place a real PKCS12 file made by keytool
 * in the app's files folder, or point the network-time preference at a local SNTP server. The
 * prompt test runs its script on a separate thread, because prompt blocks until the dialog on the
 * main looper is answered.
 */
package com.pelvera.android.javascript.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.XoneGlobalUI;

import com.pelvera.android.script.runtimeobjects.ScriptHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import localservers.SntpServer;

/**
 * The globals that the script engine gives every app script: console, setTimeout, Promise, DOMParser and XMLSerializer,
 * KeyStore (with its network date), prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptGlobalsTest {
    private ScriptHarness h;

    @Before
    public void loadDemoApp() throws Exception {
        h = new ScriptHarness();
    }

    @Test
    public void consoleWritesToTheLog() {
        // Clears log entries from earlier work so only this script's output can match.
        ShadowLog.clear();
        h.run("console.log('pedido enviado');");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log entry whose message equals the text counts, whatever its tag or level.
            logged |= "pedido enviado".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    public void setTimeoutRunsTheCallbackLater() throws Exception {
        h.declareGlobal("timedOut");
        // The callback fires about 50 ms later; waitFor waits for the global to get a value.
        h.run("setTimeout(function() { timedOut = 'hecho'; }, 50);");
        assertEquals("hecho", h.waitFor("timedOut"));
    }

    @Test
    public void promiseHandsTheResolvedValueToThen() throws Exception {
        h.declareGlobal("doubled");
        h.run("new Promise(function(resolve, reject) { resolve(21); }).then(function(v) { doubled = v * 2; });");
        // The engine may give back a Double, so the value is compared as an int: 21 doubled is 42.
        assertEquals(42, ((Number) h.waitFor("doubled")).intValue());
    }

    @Test
    public void domParserGivesAnXmlNodeThatTheScriptWalksAndXmlSerializerWritesBack() {
        // Traced: two linea nodes, the second has producto "te", nota's parent is pedido with id
        // 7, and the serializer writes empty elements as " />".
        assertEquals("2:te:7:<pedido id=\"7\"><linea producto=\"cafe\" /><linea producto=\"te\" /><nota>Urgente</nota></pedido>",
                h.run("var pedido = new DOMParser().parseFromString('<pedido id=\"7\"><linea producto=\"cafe\"/>"
                        + "<linea producto=\"te\"/><nota>Urgente</nota></pedido>', 'text/xml');"
                        + " var lineas = pedido.selectNodes('linea');"
                        + " lineas.count() + ':' + lineas.get(1).getAttribute('producto') + ':'"
                        + " + pedido.selectSingleNode('nota').getParent().getAttribute('id') + ':'"
                        + " + new XMLSerializer().serializeToString(pedido);"));
    }

    @Test
    public void keyStoreOpensAStoreAndListsItsAliases() throws Exception {
        // A key pair with its certificate, made as a user makes one with the JDK's keytool.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy", "-genkeypair",
                "-keystore", certificate().getAbsolutePath(), "-storetype", "PKCS12", "-storepass", "clave1",
                "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=demo").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        // The script names only the file, which it finds under the app's files folder where
        // certificate() put it.
        assertEquals("firma", h.run("var ks = createObject('KeyStore').open({ file: 'claves.p12', password: 'clave1' });"
                + "String(ks.getAliases()[0]);"));
    }

    @Test
    public void keyStoreTakesTheNetworkDateFromTheTimeServerThatTheSettingNames() throws Exception {
        SntpServer server = SntpServer.start();
        try {
            // commit() writes synchronously, so the setting is in place before the script reads
            // the time-server host.
            h.app.getSharedPreferences("OverridenBuildValues", Context.MODE_PRIVATE).edit().putString("NtpHost", server.getHost()).commit();
            Object time = h.run("createObject('KeyStore').getNetworkDate().getTime();");
            // The date from the local server must be within 2 seconds of the host clock.
            assertTrue(Math.abs(((Number) time).longValue() - System.currentTimeMillis()) < 2000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void promptWithOnlyAMessageShowsItAndGivesTheTypedAnswer() throws Exception {
        h.appData.setUserInterface(new XoneGlobalUI());
        // The prompt is shown on an open edit form of the Clientes collection, so one is opened
        // first.
        h.openEditForm("Clientes", 0);
        ExecutorService script = Executors.newSingleThreadExecutor();

        Future<Object> answer = script.submit(() -> h.run("prompt('Nombre del cliente');"));

        // Polls for up to 5 seconds, idling the main looper each time so the dialog posted from
        // the script thread is shown.
        for (int i = 0; i < 100 && !(Host.dialog() instanceof AlertDialog); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no prompt shown", Host.dialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals("Nombre del cliente", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("Ana Torres");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The script thread returns the prompt's answer once the click has been processed; the
        // wait is limited to 5 seconds.
        assertEquals("Ana Torres", answer.get(5, TimeUnit.SECONDS));
        script.shutdown();
    }

    /**
     * Creates the files folder under the app path if needed and returns the store's path inside
     * it.
     */
    private File certificate() {
        File folder = new File(h.app.getAppPath(), "files");
        folder.mkdirs();
        return new File(folder, "claves.p12");
    }
}

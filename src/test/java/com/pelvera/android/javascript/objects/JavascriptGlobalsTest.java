package com.pelvera.android.javascript.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvera.android.script.runtimeobjects.ScriptHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import localservers.SntpServer;

/**
 * The globals that the script engine gives every app script: console, setTimeout, Promise, DOMParser and XMLSerializer,
 * KeyStore (with its network date).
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
        ShadowLog.clear();
        h.run("console.log('pedido enviado');");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= "pedido enviado".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    public void setTimeoutRunsTheCallbackLater() throws Exception {
        h.declareGlobal("timedOut");
        h.run("setTimeout(function() { timedOut = 'hecho'; }, 50);");
        assertEquals("hecho", h.waitFor("timedOut"));
    }

    @Test
    public void promiseHandsTheResolvedValueToThen() throws Exception {
        h.declareGlobal("doubled");
        h.run("new Promise(function(resolve, reject) { resolve(21); }).then(function(v) { doubled = v * 2; });");
        assertEquals(42, ((Number) h.waitFor("doubled")).intValue());
    }

    @Test
    public void domParserGivesAnXmlNodeThatTheScriptWalksAndXmlSerializerWritesBack() {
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
        assertEquals("firma", h.run("var ks = createObject('KeyStore').open({ file: 'claves.p12', password: 'clave1' });"
                + "String(ks.getAliases()[0]);"));
    }

    @Test
    public void keyStoreTakesTheNetworkDateFromTheTimeServerThatTheSettingNames() throws Exception {
        SntpServer server = SntpServer.start();
        try {
            h.app.getSharedPreferences("OverridenBuildValues", Context.MODE_PRIVATE).edit().putString("NtpHost", server.getHost()).commit();
            Object time = h.run("createObject('KeyStore').getNetworkDate().getTime();");
            assertTrue(Math.abs(((Number) time).longValue() - System.currentTimeMillis()) < 2000);
        } finally {
            server.stop();
        }
    }

    private File certificate() {
        File folder = new File(h.app.getAppPath(), "files");
        folder.mkdirs();
        return new File(folder, "claves.p12");
    }
}

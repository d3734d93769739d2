/*
 * Drives the script debugger over the hotswap WebSocket. The first test writes a three-line
 * script, connects a WebSocket client to the hotswap server and sends the debug actions init,
 * addBreakpoint, go and end, checking the session, the breakpoint table, the pause message and the
 * script's result along the way. Incoming frames collect in received, and next() idles the main
 * looper between polls of that queue. The script runs on its own thread so it can stop at the
 * breakpoint while the test keeps reading frames. The second test checks that the app's own debug
 * socket is bound to loopback and accepts a connection there.
 */
package app.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import app.callback.HotswapServer;
import app.callback.HotswapServerTest;
import app.data.QueryParams;
import app.debug.DebugSession;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import websocket.WebSocketClient;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * A debugger client on the hotswap socket (127.0.0.1, port from the setting) starts a debug session
 * on the app's script engine, sets a breakpoint in it, sees the script stop there and ends the session again.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugBridgeTest {
    /**
     * Text frames from the debugger connection in arrival order; the client's string handler fills
     * it and next() drains it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    public void debuggerOnTheSocketStopsTheScriptAtItsBreakpointShowingThatLineAndEndsTheSession() throws Exception {
        ScriptHarness h = new ScriptHarness();
        File pausa = new File(h.app.getAppPath(), "pausa.js");
        // The breakpoint lands on the second line, and the script's value is b + 1 = 3.
        Files.write(pausa.toPath(), "var a = 1;\nvar b = a + 1;\nb + 1;\n".getBytes("UTF-8"));
        Application app = RuntimeEnvironment.getApplication();
        // The hotswap server is stopped in finally, through the app's request queue.
        int port = HotswapServerTest.startHotswapServer(app);
        WebSocketClient debugger = new WebSocketClient(URI.create("ws://127.0.0.1:" + port + "/hotswap"), null, error -> { });
        // Not started yet: it runs only after the breakpoint is set, on a thread of its own.
        FutureTask<Object> script = new FutureTask<>(() -> h.appData.includeJavascript("pausa.js", "UTF-8", false, false,
                new QueryParams((XoneDataCollection) null)));
        try {
            // The handler is set before connect so the server_hello frame is not missed.
            debugger.setStringHandler(received::add);
            debugger.connect();
            assertEquals("server_hello", next().getString("command"));

            debugger.send(new JSONObject().put("command", "debug").put("action", "init").toString());
            // The reply to init is consumed unchecked; the session type is checked instead.
            next();
            assertTrue(XOneJavascript.getDebugger() instanceof DebugSession);

            // The debugger counts lines from 0: its line 1 is the script's second line.
            debugger.send(new JSONObject().put("command", "debug").put("action", "addBreakpoint")
                    .put("source", pausa.getPath()).put("line", 1).toString());
            next();
            assertTrue(((List<?>) DebugSession.breakpointsByScript.get(pausa.getPath())).contains(1));

            new Thread(script).start();
            JSONObject paused = next();
            // Frames without the debug flag are skipped until the pause frame arrives.
            while (!paused.optBoolean("debug")) {
                paused = next();
            }
            assertEquals(2, paused.getInt("line"));
            assertEquals("var b = a + 1;", paused.getString("text"));
            debugger.send(new JSONObject().put("command", "debug").put("action", "go").toString());
            // go resumes the script, which finishes with a = 1, b = 2 and b + 1 = 3 within ten
            // seconds.
            assertEquals(3, ((Number) script.get(10, TimeUnit.SECONDS)).intValue());

            debugger.send(new JSONObject().put("command", "debug").put("action", "end").toString());
            // The end of the session shows when the debugger is cleared; reading frames meanwhile
            // keeps the main looper running.
            while (XOneJavascript.getDebugger() != null) {
                next();
            }
            // Ending the session also drops every breakpoint.
            assertTrue(DebugSession.breakpointsByScript.isEmpty());
        } finally {
            debugger.close();
            ((HotswapServer) ((xoneApp) app).getRequestQueue()).closeWebSocket().stop();
        }
    }

    @Test
    public void appsDebugSocketTakesConnectionsOnTheDevicesLoopbackAddressOnly() throws Exception {
        XoneApplication appData = DemoApp.load(null);
        appData.startServerSocket();
        try {
            assertTrue(appData.serverSocket.getInetAddress().isLoopbackAddress());
            // A plain socket to appData.port on loopback must be accepted.
            new Socket(InetAddress.getLoopbackAddress(), appData.port).close();
        } finally {
            // In finally, so the socket is stopped even when an assertion fails.
            appData.StopDebugging();
        }
    }

    private JSONObject next() throws Exception {
        String message = null;
        // Up to 1000 rounds of idling the main looper plus a 10 ms poll, about ten seconds, before
        // the null message fails the assertion.
        for (int i = 0; i < 1000 && message == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            message = received.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        return new JSONObject(message);
    }
}

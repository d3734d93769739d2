package app.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import app.callback.HotswapServer;
import app.callback.HotswapServerTest;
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

import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import websocket.WebSocketClient;

/**
 * A debugger client on the hotswap socket (127.0.0.1, port from the setting) starts a debug session
 * on the app's script engine, sets a breakpoint in it and ends the session again.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugBridgeTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    public void debuggerOnTheSocketStartsSetsABreakpointInAndEndsTheScriptDebugSession() throws Exception {
        new ScriptHarness().run("0;");
        Application app = RuntimeEnvironment.getApplication();
        int port = HotswapServerTest.startHotswapServer(app);
        WebSocketClient debugger = new WebSocketClient(URI.create("ws://127.0.0.1:" + port + "/hotswap"), null, error -> { });
        try {
            debugger.setStringHandler(received::add);
            debugger.connect();
            assertEquals("server_hello", next().getString("command"));

            debugger.send(new JSONObject().put("command", "debug").put("action", "init").toString());
            next();
            assertTrue(XOneJavascript.getDebugger() instanceof DebugSession);

            debugger.send(new JSONObject().put("command", "debug").put("action", "addBreakpoint")
                    .put("source", "main.js").put("line", 4).toString());
            next();
            assertTrue(((List<?>) DebugSession.breakpointsByScript.get("main.js")).contains(4));

            debugger.send(new JSONObject().put("command", "debug").put("action", "end").toString());
            next();
            assertNull(XOneJavascript.getDebugger());
            assertTrue(DebugSession.breakpointsByScript.isEmpty());
        } finally {
            debugger.close();
            ((HotswapServer) ((xoneApp) app).getRequestQueue()).closeWebSocket().stop();
        }
    }

    private JSONObject next() throws Exception {
        String message = null;
        for (int i = 0; i < 1000 && message == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            message = received.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        return new JSONObject(message);
    }
}

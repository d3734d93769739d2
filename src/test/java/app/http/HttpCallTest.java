package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.script.runtimeobjects.ScriptHarness;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;


/** An HTTP call of an app script against a server on 127.0.0.1; its callbacks run in the script engine. */
@RunWith(RobolectricTestRunner.class)
public class HttpCallTest {
    private ScriptHarness h;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        h = new ScriptHarness();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer joins "recibido", the method, the body and the X-Tienda header with spaces,
        // so a POST of id=7 with header centro gives "recibido POST id=7 centro".
        server.createContext("/pedidos", exchange -> {
            byte[] body = ("recibido " + exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Tienda")).getBytes(StandardCharsets.UTF_8);
            // 201 rather than 200, so the status the success callback reports is visibly the
            // server's own code.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/roto", exchange -> {
            byte[] body = "sin stock".getBytes(StandardCharsets.UTF_8);
            // A 500 that carries a body, so the error callback gets both the status and the text.
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsTheBodyAndHeadersAndHandsTheAnswerToTheSuccessCallback() throws Exception {
        h.declareGlobal("respuesta");
        // The callback stores the body and status in the declared global respuesta, which the test
        // then waits for.
        Object onSuccess = h.run("(function(body, headers, status) { respuesta = body + ' -> ' + status; });");
        // Besides method, URL and the two 5000 timeouts, only body id=7, the X-Tienda header and
        // the success callback are set.
        run(new HttpCall(h.app, HttpMethod.POST, url("/pedidos"), false, null, 5000, 5000, "id=7",
                new JSONObject().put("X-Tienda", "centro"), null, null, null, onSuccess, null, null, null, false, false, false));
        assertEquals("recibido POST id=7 centro -> 201", h.waitFor("respuesta"));
    }

    @Test
    public void aServerErrorGoesToTheErrorCallbackWithItsStatusAndText() throws Exception {
        h.declareGlobal("fallo");
        Object onError = h.run("(function(status, message) { fallo = status + ': ' + message; });");
        run(new HttpCall(h.app, HttpMethod.GET, url("/roto"), false, null, 5000, 5000, null,
                null, null, null, null, null, onError, null, null, false, false, false));
        String fallo = (String) h.waitFor("fallo");
        // The message only has to contain the body; other text may surround it after "500: ".
        assertTrue(fallo, fallo.startsWith("500: ") && fallo.contains("sin stock"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** As a script's call: the call runs on its own thread and knows its future. */
    private static void run(HttpCall call) {
        FutureTask<Object> task = new FutureTask<Object>(call);
        // The future is set before the thread starts, so the call has it from its first step.
        call.setFuture(task);
        new Thread(task).start();
    }
}

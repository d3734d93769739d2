/*
 * Drives the hotswap server end to end on this machine. Before each test, startHotswapServer marks
 * the app debuggable, grants the internet permission, picks a free port, stores it with secure
 * connection off, and hands the push service the intent that starts the server. After each test
 * the WebSocket client, the local HTTP file server and the hotswap server's socket are stopped.
 * download plays both sides of a DF command: a local HTTP server lists and serves the files, while
 * a WebSocket client on the server's /hotswap path waits for the hello, sends the command and
 * returns the next status message. The tests check installation, opening the listed app, a path
 * outside the app folder, and the file_download route.
 */
package app.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.config.FrameworkPushService;
import app.settings.AppPreferences;
import app.settings.StringIds;
import app.task.CreateAppFromAssetsTask;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.hotswap.activities.SetupActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import websocket.WebSocketClient;

/**
 * A setup push starts the hotswap server on 127.0.0.1 (its port is a setting); its client (the
 * studio) asks for an app, whose files come from a stand-in cloud server; the setup screen lists
 * the app and a tap opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class HotswapServerTest {
    /**
     * The demo app's files, read from assets; bd/gestion.db checks that a file in a subfolder
     * keeps its folder.
     */
    private static final String[] DEMO_FILES = {"app.xml", "mappings.xml", "appwizard.xml", "license.ini", "runtime.app", "bd/gestion.db"};

    private Application app;
    private int port;
    private HttpServer cloud;
    private WebSocketClient studio;
    /**
     * Every text message from the server in arrival order; download takes the hello and then the
     * status from it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = startHotswapServer(app);
    }

    /** Starts the hotswap server as the studio's push does, on a free port of this machine; returns the port. */
    public static int startHotswapServer(Application app) throws IOException {
        int port;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // A ServerSocket on port 0 gets a free port from the system and is closed at once, leaving
        // the port for the hotswap server to bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        AppPreferences.setPort(app, port);
        AppPreferences.setSecureConnection(app, false);
        // Handling this intent, with source cloudstudio and start_hotswap_server true, is what
        // starts the server on the stored port.
        new FrameworkPushService(app).handlePushIntent(new Intent()
                .putExtra("source", "cloudstudio").putExtra("start_hotswap_server", "true"));
        return port;
    }

    @After
    public void stopServer() {
        // studio and cloud stay null in a test that never calls download, so only what was created
        // is closed.
        if (studio != null) {
            studio.close();
        }
        if (cloud != null) {
            cloud.stop(0);
        }
        ((HotswapServer) ((xoneApp) app).getRequestQueue()).closeWebSocket().stop();
    }

    @Test
    public void downloadCommandInstallsTheAppAndItsListEntryOpensIt() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // app.ini is inserted first, and the LinkedHashMap keeps that order. It names the app
        // hotswapdemo, which gives the folder app_hotswapdemo and the appname extra checked below.
        files.put("app.ini", "name=hotswapdemo\ntitle=Hotswap demo\n".getBytes(StandardCharsets.UTF_8));
        for (String name : DEMO_FILES) {
            try (InputStream in = app.getAssets().open("app_demo/" + name)) {
                files.put(name, in.readAllBytes());
            }
        }
        // The setup screen is created before the download, so its list is live when the download
        // ends and posts its refresh.
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();

        JSONObject status = download("HotswapDemo", files);

        // The status holds a state per command; DF at end means the download finished.
        assertEquals("end", status.getJSONObject("state").getString("DF"));
        File appDir = new File(app.getApplicationInfo().dataDir, "app_hotswapdemo");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each file must land byte for byte under the app folder at its listed path,
            // bd/gestion.db included, in its subfolder.
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(appDir, file.getKey()).toPath()));
        }
        RecyclerView list = setup.get().getRecyclerView();
        // The download thread posts its end and the list's refresh to the main thread; the list may
        // already hold the app, as Untitled, from a scan that found its app.ini still empty.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0 || setup.get().downloading); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView creates no child views until it is measured and laid out, so it is given
        // a 480 by 800 size before its first row is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), opened.getComponent().getClassName());
        assertEquals("hotswapdemo", opened.getStringExtra("appname"));
        setup.destroy();
    }

    @Test
    public void fileThatLeavesTheAppFolderFailsTheDownload() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("app.ini", "name=evil\n".getBytes(StandardCharsets.UTF_8));
        // ../outside.ini resolves to the data folder, one level above the app folder. The download
        // must fail with an IOException and leave no file there.
        files.put("../outside.ini", "x".getBytes(StandardCharsets.UTF_8));

        JSONObject status = download("Evil", files);

        assertFalse(status.getBoolean("result"));
        assertEquals("IOException", status.getString("exceptionClass"));
        assertFalse(new File(app.getApplicationInfo().dataDir, "outside.ini").exists());
    }

    @Test
    public void fileDownloadRouteServesOnlyTheFilesOfAnApp() throws Exception {
        // Installs the demo app from assets under the name demo, which the route's appName refers
        // to.
        new CreateAppFromAssetsTask(null).call();
        String base = "http://127.0.0.1:" + port + "/file_download?appName=demo&file=";
        try (InputStream in = app.getAssets().open("app_demo/license.ini")) {
            assertArrayEquals(in.readAllBytes(), get(base + "license.ini"));
        }
        // A path climbing out of the app folder toward the preferences file must get the
        // file-not-found text, and nothing of that file, such as its port_number key.
        String outside = new String(get(base + "../shared_prefs/hotswap_preferences.xml"), StandardCharsets.UTF_8);
        assertTrue(outside.contains(app.getString(StringIds.fileNotFound)));
        assertFalse(outside.contains("port_number"));
    }

    /** The stand-in cloud lists the files (the token of each is its path) and serves them by token. */
    private JSONObject download(String appName, Map<String, byte[]> files) throws Exception {
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The listing splits each path at its last slash into filename and folder, with the whole
        // path as token. For example, bd/gestion.db gives filename gestion.db, folder bd and token
        // bd/gestion.db, while app.ini gives an empty folder.
        cloud.createContext("/files", exchange -> {
            exchange.getRequestBody().readAllBytes();
            JSONObject answer = new JSONObject();
            try {
                JSONArray list = new JSONArray();
                for (String path : files.keySet()) {
                    int slash = path.lastIndexOf('/');
                    list.put(new JSONObject().put("filename", path.substring(slash + 1))
                            .put("folder", slash < 0 ? "" : path.substring(0, slash)).put("token", path));
                }
                answer.put("data", new JSONObject().put("appname", appName).put("files", list));
            } catch (Exception e) {
                // A handler may throw only IOException, so the checked JSONException is wrapped.
                throw new IOException(e);
            }
            reply(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        cloud.createContext("/df", exchange -> reply(exchange,
                files.get(android.net.Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("tk"))));
        cloud.start();
        String cloudUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();

        // Connection errors are ignored here; a failure shows up when the hello poll below finds
        // nothing.
        studio = new WebSocketClient(URI.create("ws://127.0.0.1:" + port + "/hotswap"), null, error -> { });
        studio.setStringHandler(received::add);
        studio.connect();
        assertEquals("server_hello", new JSONObject(received.poll(10, TimeUnit.SECONDS)).getString("command"));
        // The DF command gives the listing URL and the file URL on the local HTTP server, an id
        // and a token, and a data object with pid and u.
        studio.send(new JSONObject().put("command", "DF").put("url", cloudUrl + "/files").put("urlDF", cloudUrl + "/df")
                .put("id", "s1").put("token", "t1").put("data", new JSONObject().put("pid", "p1").put("u", "admin")).toString());
        String status = null;
        // Up to 1000 rounds of a looper run plus a 10 ms poll, so work the server posts to the
        // main thread can proceed while the test waits for the status.
        for (int i = 0; i < 1000 && status == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            status = received.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(status);
        return new JSONObject(status);
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // A null body, as for an unknown token, answers 404 with no body (length -1); otherwise
        // 200 with the exact length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

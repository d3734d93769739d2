package app.bugreport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.script.runtimeobjects.ScriptHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The bug reporter zips the report of an error and uploads it to the report server (here on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class BugReporterTest {

    @Test
    public void reportReachesTheServerAsAZipWithTheErrorText() throws Exception {
        ScriptHarness h = new ScriptHarness();
        AtomicReference<byte[]> received = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bugreport", exchange -> {
            received.set(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            BugReporter reporter = new BugReporter(h.app, "Fallo al guardar el pedido", "java.lang.IllegalStateException: sin red",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/bugreport");
            assertTrue(reporter.send());
        } finally {
            server.stop(0);
        }

        String log = zipEntry(received.get(), "log.txt");
        assertNotNull(log);
        assertTrue(log, log.contains("Fallo al guardar el pedido") && log.contains("sin red"));
    }

    private static String zipEntry(byte[] body, String name) throws java.io.IOException {
        int start = new String(body, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(name)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}

package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

/** Script objects that read and write the app's files: IniParser, FileManager, SqlManager, BarcodeGenerator. */
@RunWith(RobolectricTestRunner.class)
public class ScriptFileObjectsTest {
    private ScriptHarness h;

    @Before
    public void loadDemoApp() throws Exception {
        h = new ScriptHarness();
    }

    @Test
    public void iniParserParsesChangesAndSavesAnIniFile() throws Exception {
        // The script parses text, changes port, saves, and then parses the saved file again, so
        // the returned value shows the save kept both keys.
        Object value = h.run("var ini = createObject('IniParser');"
                + "ini.parseFromString('[server]\\nhost=a.example\\nport=80\\n');"
                + "ini.setValueBySection('server', 'port', '8080');"
                + "ini.save('./settings.ini');"
                + "var again = createObject('IniParser').parseFromFile('./settings.ini');"
                + "again.getValueBySection('server', 'host') + ':' + again.getValueBySection('server', 'port');");
        assertEquals("a.example:8080", value);
        // The saved file is also read straight from disk to check that its text holds port=8080.
        String saved = new String(Files.readAllBytes(h.findFile("settings.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("port=8080"));
    }

    @Test
    public void sqlManagerInsertsAndReadsRowsOfTheAppDatabase() {
        // insert returns the new row's id, which the query uses as its bound parameter. The result
        // joins both columns with the row count, which must be 1.
        Object value = h.run("var sql = createObject('SqlManager');"
                + "sql.openDatabase({ databasePath: './bd/gestion.db' });"
                + "var id = sql.insert({ tableName: 'gen_clientes', fields: { NOMBRE: 'Eva Gil', CIUDAD: 'Soria' } });"
                + "var c = sql.doRawQuery('SELECT NOMBRE, CIUDAD FROM gen_clientes WHERE ID = ?', id);"
                + "c.moveToFirst();"
                + "var row = c.getString('NOMBRE') + '/' + c.getString('CIUDAD') + '/' + c.getCount();"
                + "c.close(); sql.close(); row;");
        assertEquals("Eva Gil/Soria/1", value);
    }

    @Test
    public void scriptCursorReadsALongColumnWhole() {
        // 5000000000 is above the 32-bit int range, so getLong must return it whole rather than
        // cut to an int.
        Object value = h.run("var sql = createObject('SqlManager');"
                + "sql.openDatabase({ databasePath: './bd/gestion.db' });"
                + "var c = sql.doRawQuery('SELECT 5000000000 AS N'); c.moveToFirst();"
                + "var n = c.getLong('N'); c.close(); sql.close(); n;");
        assertEquals(5000000000L, ((Number) value).longValue());
    }

    /** The lookup that XOneNFC's MDM code takes finds the generator too. */
    @Test
    public void barcodeGeneratorDrawsAQrCodeThatReadsBack() throws Exception {
        assertTrue(h.appData.createObject("BarcodeGenerator") instanceof com.pelvera.interfaces.BarcodeGenerator);
        h.run("var g = BarcodeGenerator; g.setType('qrcode'); g.setResolution(200, 200); g.setMargin(1);"
                + "g.setDestinationFile('./codigo.png'); g.generate('pedido 42');");
        // The PNG is decoded and fed to a QR reader, so the round trip checks the encoded text
        // rather than exact pixels.
        Bitmap image = BitmapFactory.decodeFile(h.findFile("codigo.png").getPath());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // ARGB pixels are copied row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("pedido 42", new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void fileManagerSavesCopiesAndReadsFiles() throws Exception {
        // The script's last expression, the copy's text, is the value run returns; the copy is
        // then also read from disk.
        assertEquals("linea 1\n", h.run("var fm = createObject('FileManager');"
                + "fm.saveFile('./notas/pedido.txt', 'linea 1\\n');"
                + "fm.copy('./notas/pedido.txt', './notas/copia.txt');"
                + "fm.readFile('./notas/copia.txt');"));
        assertEquals("linea 1\n", new String(Files.readAllBytes(h.findFile("copia.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileManagerListsTheNewestFileFirstByDateDesc() throws Exception {
        h.run("var fm = createObject('FileManager'); fm.saveFile('./lista/viejo.txt', 'a'); fm.saveFile('./lista/nuevo.txt', 'b');");
        // Modification times are set after both writes, with the later one on nuevo.txt, so the
        // order comes from these times and not from write order. Both calls must succeed.
        assertTrue(h.findFile("viejo.txt").setLastModified(1000000000000L) && h.findFile("nuevo.txt").setLastModified(1700000000000L));
        // Takes the first entry of the list and strips everything up to its last slash, leaving
        // the file name; date_desc must put nuevo.txt first.
        assertEquals("nuevo.txt", h.run("String(createObject('FileManager').listFiles({ source: './lista', orderBy: 'date_desc',"
                + " dateFrom: '01/01/2000' })[0]).replace(/.*\\//, '');"));
    }

    @Test
    public void fileManagerDownloadsAFileFromTheServer() throws Exception {
        // With a null content type, the handler sets no Content-Type header of its own.
        HttpServer server = serveTarifas(null, "codigo;precio\nA1;10\n");
        try {
            h.declareGlobal("bajado");
            h.run("createObject('FileManager').download({ source: 'http://127.0.0.1:" + server.getAddress().getPort() + "/tarifas.csv',"
                    + " target: './bajadas/tarifas.csv', onSuccess: function() { bajado = 'si'; } });");
            // onSuccess sets the global, and the downloaded file must then hold exactly the served
            // body.
            assertEquals("si", h.waitFor("bajado"));
            assertEquals("codigo;precio\nA1;10\n", new String(Files.readAllBytes(h.findFile("tarifas.csv").toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileManagerDownloadOfAnotherTypeThanTheAcceptedOneCallsOnError() throws Exception {
        // The server answers text/html while the script accepts only text/csv. onError must get
        // the HTTP status 200, so the rejection comes from the type and not from the request.
        HttpServer server = serveTarifas("text/html", "<html></html>");
        try {
            h.declareGlobal("bajado");
            h.run("createObject('FileManager').download({ source: 'http://127.0.0.1:" + server.getAddress().getPort() + "/tarifas.csv',"
                    + " target: './bajadas/tarifas.csv', mimeType: 'text/csv', onSuccess: function() { bajado = 'si'; },"
                    + " onError: function(code) { bajado = 'error ' + code; } });");
            assertEquals("error 200", h.waitFor("bajado"));
        } finally {
            server.stop(0);
        }
    }

    /** A download that allows unsafe certificates trusts the server's own certificate for itself alone. */
    @Test
    public void fileManagerAllowsAnUnsafeCertificateForThatDownloadOnly() throws Exception {
        HttpsServer server = serveTarifasOverTls();
        try {
            // The common download call is left open so each run can close it with or without
            // allowUnsafeCertificates.
            String download = "createObject('FileManager').download({ source: 'https://127.0.0.1:" + server.getAddress().getPort()
                    + "/tarifas.csv', target: './bajadas/tarifas.csv', onSuccess: function() { bajado = 'si'; },"
                    + " onError: function(code) { bajado = 'error ' + code; }";
            h.declareGlobal("bajado");
            h.run(download + ", allowUnsafeCertificates: true });");
            assertEquals("si", h.waitFor("bajado"));
            // Declared again before the second download, whose result is then waited for
            // separately.
            h.declareGlobal("bajado");
            h.run(download + " });");
            // Without the flag the download must fail, and onError gets 0 rather than an HTTP
            // status.
            assertEquals("error 0", h.waitFor("bajado"));
        } finally {
            server.stop(0);
        }
    }

    /** downloadIfUpdated connects with the app's TLS context (as a secure WebSocket's extra CAs set it). */
    @Test
    public void fileManagerDownloadIfUpdatedUsesTheAppsTlsContext() throws Exception {
        HttpsServer server = serveTarifasOverTls();
        // The server's own TLS context is installed on the app's login helper so that
        // downloadIfUpdated accepts the server; finally sets it back to null.
        app.http.HttpClient.getInstance().getLoginHelper().setSslContext(server.getHttpsConfigurator().getSSLContext());
        try {
            // The script's return value must be 0, and the file must then hold the server's body.
            assertEquals(0, ((Number) h.run("createObject('FileManager').downloadIfUpdated('https://127.0.0.1:"
                    + server.getAddress().getPort() + "/tarifas.csv', './bajadas/tarifas.csv');")).intValue());
            assertEquals("A1", new String(Files.readAllBytes(h.findFile("tarifas.csv").toPath()), StandardCharsets.UTF_8));
        } finally {
            app.http.HttpClient.getInstance().getLoginHelper().setSslContext(null);
            server.stop(0);
        }
    }

    /** A local HTTPS server, on a new key pair that names 127.0.0.1, that answers /tarifas.csv with "A1". */
    private HttpsServer serveTarifasOverTls() throws Exception {
        // Key material for the server goes under a tls folder in the app's cache directory.
        File work = new File(h.app.getCacheDir(), "tls");
        work.mkdirs();
        SSLContext tls = app.tls.PinnedJsonConnectionTest.tlsContext(
                app.tls.PinnedJsonConnectionTest.newKeyPair(work, "server", new File(work, "server.crt")));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/tarifas.csv", exchange -> {
            // The length 2 matches the two-byte body exactly.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("A1".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A local server that answers /tarifas.csv with the text, of the content type when one is given. */
    private static HttpServer serveTarifas(String contentType, String text) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tarifas.csv", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // Status and body length are sent before the body is written, the order HttpExchange
            // requires.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void fileManagerUploadsAFileWithItsParametersToTheServer() throws Exception {
        // AtomicReference carries what the server's handler thread received over to the test
        // thread.
        java.util.concurrent.atomic.AtomicReference<String> received = new java.util.concurrent.atomic.AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/subir", exchange -> {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the request body in 4096-byte chunks until read returns no more bytes.
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // Content-Type and body are kept in one string so a single check covers the multipart
            // boundary, the file name, the file's text and the pedido field.
            received.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
            byte[] answer = "guardado".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            h.declareGlobal("subido");
            // The file is saved first so uploadFile has something to send; onSuccess receives the
            // server's reply text.
            h.run("var fm = createObject('FileManager'); fm.saveFile('./notas/albaran.txt', 'albaran 12');"
                    + "fm.uploadFile({ url: 'http://127.0.0.1:" + server.getAddress().getPort() + "/subir', file: './notas/albaran.txt',"
                    + " parameters: { pedido: '7' }, onSuccess: function(respuesta) { subido = respuesta; } });");
            assertEquals("guardado", h.waitFor("subido"));
        } finally {
            server.stop(0);
        }
        // Read after the server has stopped, once the handler has stored the request.
        String request = received.get();
        assertTrue(request, request.startsWith("multipart/form-data; boundary=") && request.contains("filename=\"albaran.txt\"")
                && request.contains("albaran 12") && request.contains("name=\"pedido\"") && request.contains("7"));
    }
}

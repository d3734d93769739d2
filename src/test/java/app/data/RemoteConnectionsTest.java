/*
 * Checks that each kind of remote connection declared in the app answers statements and queries
 * served from this machine. Before each test, a JDK HttpServer on a free loopback port gets fixed
 * handlers for the feed, XML-RPC, SOAP and plain HTTP paths, and a separate JSON service server is
 * started. Their URLs go into the connstrings passed to DemoApp.load. Each test looks up its
 * connection by name with getConnection2, runs SQL through it and reads the Recordset row by row.
 * The location and content-provider tests first set up their Android sources through Robolectric
 * shadows, and both servers are stopped after every test.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import localservers.JsonServiceServer;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The remote connections that an app declares in its app node (JSON service, feed, XML-RPC, SOAP,
 * location, content provider) answer queries from their servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionsTest {
    /**
     * Serves the /feed, /rpc, /soap and /http/ contexts, and is created anew for each test.
     */
    private HttpServer server;
    /**
     * Backs the json connection; tests create tables through its execSql directly, outside the
     * connection.
     */
    private JsonServiceServer jsonServer;
    /**
     * Loaded from the connection nodes built in startServersAndApp, so each test reaches a
     * connection only by its name.
     */
    private XoneApplication app;

    @Before
    public void startServersAndApp() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress when the
        // connstrings are built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Fixed RSS 2.0 answer with two items; every request to /feed gets it, whatever table the
        // query names.
        server.createContext("/feed", ex -> answer(ex, "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Demo</title>"
                + "<item><title>Primera</title><link>http://example.org/1</link></item>"
                + "<item><title>Segunda</title><link>http://example.org/2</link></item></channel></rss>"));
        // The /rpc and /soap handlers parse the request body, while the other contexts answer
        // without reading it.
        server.createContext("/rpc", this::xmlRpc);
        server.createContext("/soap", this::soap);
        // substring(6) drops the six characters of "/http/", so a request to
        // /http/getClientes?CIUDAD=Madrid echoes METHOD getClientes and ARGS CIUDAD=Madrid.
        server.createContext("/http/", ex -> answer(ex, "application/json", "[{\"METHOD\":\"" + ex.getRequestURI().getPath().substring(6)
                + "\",\"ARGS\":\"" + ex.getRequestURI().getQuery() + "\"}]"));
        server.start();
        jsonServer = JsonServiceServer.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Common prefix of every connstring; each connection appends its own progid and, where it
        // has one, a data source.
        String remote = "provider=jaltemex remote provider;progid=";
        // The soa connstring also carries the namespace that the SOAP handler's response declares,
        // and gps has no data source at all.
        app = DemoApp.load(
                "<connection name=\"json\" connstring=\"" + remote + "com.pelvera.db.json.JSONConnection;data source=" + jsonServer.getUrl() + "\"/>"
                + "<connection name=\"rss\" connstring=\"" + remote + "cgsrss.cproxy;data source=" + local + "/feed\"/>"
                + "<connection name=\"rpc\" connstring=\"" + remote + "com.pelvera.db.impl.xmlrpc.XMLRPCConnection;data source=" + local + "/rpc\"/>"
                + "<connection name=\"soa\" connstring=\"" + remote + "com.pelvera.db.soa.SOAConnection;data source=" + local + "/soap;namespace=http://demo.local/\"/>"
                + "<connection name=\"gps\" connstring=\"" + remote + "cgssocketce.connectce\"/>"
                + "<connection name=\"http\" connstring=\"" + remote + "cgsproxy.cproxy;data source=" + local + "/http\"/>"
                + "<connection name=\"content\" connstring=\"" + remote + "cgscontent.provider;data source=content://demo.items\"/>");
    }

    @After
    public void stopServers() {
        // Delay 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
        jsonServer.stop();
    }

    @Test
    public void jsonServiceRunsStatementsAndQueries() {
        // The table exists only on the service, so the INSERT and the SELECT below both have to
        // reach it through the connection.
        jsonServer.execSql("CREATE TABLE items (ID INTEGER, NAME TEXT)");
        XoneConnectionData json = app.getConnection2("json");
        json.ExecuteSqlString("INSERT INTO items (ID, NAME) VALUES (1, 'uno')");
        Recordset rs = json.CreateRecordset("SELECT NAME FROM items WHERE ID = 1");
        assertTrue(rs.next());
        assertEquals("uno", rs.getString("NAME"));
        // The service's error answer comes back as the statement's failure.
        try {
            // A query on a missing table has to throw DbException; if it returns normally, fail()
            // ends the test.
            json.CreateRecordset("SELECT NAME FROM nada");
            fail();
        } catch (DbException ex) {
            // The message doubles as the assertion text, so a mismatch shows what the service
            // actually said.
            assertTrue(ex.getMessage(), ex.getMessage().contains("no such table"));
        }
    }

    @Test
    public void feedGivesOneRowPerItem() {
        // Two feed items give two rows, with each item's child elements as columns.
        Recordset rs = app.getConnection2("rss").CreateRecordset("SELECT * FROM feed");
        assertTrue(rs.next());
        assertEquals("Primera", rs.getString("title"));
        assertTrue(rs.next());
        assertEquals("http://example.org/2", rs.getString("link"));
        // The third next() returning false shows exactly one row per item.
        assertFalse(rs.next());
    }

    /** The table is the remote method and the WHERE values its arguments, for XML-RPC, SOAP and HTTP alike. */
    @Test
    public void xmlRpcSoapAndHttpCallTheTableAsMethod() {
        // The XML-RPC handler echoes the method name and the first string parameter, so the table
        // becomes METHOD and the WHERE value 'Madrid' becomes ARG.
        Recordset rs = app.getConnection2("rpc").CreateRecordset("SELECT * FROM getClientes WHERE CIUDAD='Madrid'");
        assertTrue(rs.next());
        assertEquals("getClientes", rs.getString("METHOD"));
        assertEquals("Madrid", rs.getString("ARG"));

        // The SOAP handler reads CIUDAD from the body's first element and answers two items, Ana
        // then Eva, both with that city.
        rs = app.getConnection2("soa").CreateRecordset("SELECT * FROM getClientes WHERE CIUDAD = 'Madrid'");
        assertTrue(rs.next());
        assertEquals("Ana", rs.getString("NOMBRE"));
        assertEquals("Madrid", rs.getString("CIUDAD"));
        assertTrue(rs.next());
        assertEquals("Eva", rs.getString("NOMBRE"));

        // Through this connection the WHERE clause becomes the query string, echoed back unchanged
        // in ARGS.
        rs = app.getConnection2("http").CreateRecordset("SELECT * FROM getClientes WHERE CIUDAD='Madrid'");
        assertTrue(rs.next());
        assertEquals("getClientes", rs.getString("METHOD"));
        assertEquals("CIUDAD=Madrid", rs.getString("ARGS"));
    }

    @Test
    public void locationSourceGivesTheLastFix() {
        Context context = RuntimeEnvironment.getApplication();
        // Grants fine location and enables GPS on the location manager's shadow; simulateLocation
        // then makes fix that provider's latest location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        Recordset rs = app.getConnection2("gps").CreateRecordset("SELECT * FROM gps");
        assertTrue(rs.next());
        // 40.5 and -3.25 are exact in binary floating point, so their text form carries no
        // rounding digits.
        assertEquals("40.5", rs.getString("LATITUD"));
        assertEquals("-3.25", rs.getString("LONGITUD"));
    }

    /** The content provider's rows: a statement's table is a path below the connection's content URI. */
    @Test
    public void contentProviderRunsStatementsAndQueries() {
        // Authority demo.items matches the content connection's data source; each call builds a
        // new provider, so onCreate starts a fresh empty database.
        Robolectric.setupContentProvider(Items.class, "demo.items");
        XoneConnectionData content = app.getConnection2("content");
        // Insert answers with the provider's URI: the table path items with the new row id 1
        // appended by ContentUris.withAppendedId.
        assertEquals("content://demo.items/items/1", content.ExecuteSqlString("INSERT INTO items (ID, NAME) VALUES (1, 'uno')"));
        content.ExecuteSqlString("INSERT INTO items (ID, NAME) VALUES (2, 'dos')");
        // Update answers with the provider's count of changed rows, here the single row with ID 2.
        assertEquals(1, content.ExecuteSqlString("UPDATE items SET NAME = 'tres' WHERE ID = 2"));
        // Ordered by NAME, 'tres' sorts before 'uno', so the updated row comes first.
        Recordset rs = content.CreateRecordset("SELECT * FROM items WHERE ID > 0 ORDER BY NAME");
        assertTrue(rs.next());
        assertEquals("tres", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals("uno", rs.getString("NAME"));
        assertFalse(rs.next());
    }

    /** A new object saved on the provider learns its row's id, so saving it again updates that row. */
    @Test
    public void contentProviderNewObjectLearnsItsId() throws Exception {
        Robolectric.setupContentProvider(Items.class, "demo.items");
        // Pointing the collection's connection at the provider makes its objects save into the
        // provider's gen_clientes table.
        XoneDataCollection vecinos = app.GetCollection("Vecindario");
        vecinos.connection = app.getConnection2("content");
        XoneDataObject ana = vecinos.CreateObject();
        ana.put("NOMBRE", "Ana");
        // The first save inserts a row; the second must update that same row rather than add
        // another.
        assertTrue(ana.Save());
        ana.put("CIUDAD", "Madrid");
        assertTrue(ana.Save());
        XoneDataObject eva = vecinos.CreateObject();
        eva.put("NOMBRE", "Eva");
        assertTrue(eva.Save());
        // Ids follow the INTEGER PRIMARY KEY order of insertion: Ana 1, Eva 2.
        assertEquals(1, ana.getId());
        assertEquals(2, eva.getId());
        // Reads Ana's row directly through the connection to see the CIUDAD written by the second
        // save.
        Recordset rs = vecinos.connection.CreateRecordset("SELECT * FROM gen_clientes WHERE ID = 1");
        assertTrue(rs.next());
        assertEquals("Madrid", rs.getString("CIUDAD"));
    }

    /** A provider whose tables are those of an SQLite database in memory. */
    public static class Items extends ContentProvider {
        /**
         * Set in onCreate; SQLiteDatabase.create(null) makes an in-memory database that lives only
         * as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // INTEGER PRIMARY KEY makes inserted rows take ids 1, 2 and so on, which insert then
            // returns in its URI.
            db.execSQL("CREATE TABLE items (ID INTEGER PRIMARY KEY, NAME TEXT)");
            db.execSQL("CREATE TABLE gen_clientes (ID INTEGER PRIMARY KEY, NOMBRE TEXT, CIUDAD TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new rowid, or -1 when the insert fails, and that number is
            // appended to the request URI as it is.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Returns the number of rows the update changed.
            return db.update(uri.getLastPathSegment(), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getLastPathSegment(), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }

    /** Answers an array with one struct naming the called method and its first argument. */
    private void xmlRpc(HttpExchange ex) throws IOException {
        // Only the first methodName and the first string element of the call are read.
        Document call = parse(ex);
        String method = call.getElementsByTagName("methodName").item(0).getTextContent();
        NodeList values = call.getElementsByTagName("string");
        // With no string parameter the argument is empty instead of failing.
        String arg = values.getLength() == 0 ? "" : values.item(0).getTextContent();
        // An array holding one struct, which the connection turns into one row with METHOD and ARG
        // columns.
        answer(ex, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data><value><struct>"
                + "<member><name>METHOD</name><value><string>" + method + "</string></value></member>"
                + "<member><name>ARG</name><value><string>" + arg + "</string></value></member>"
                + "</struct></value></data></array></value></param></params></methodResponse>");
    }

    /** Answers two customers of the city that the call's CIUDAD parameter names. */
    private void soap(HttpExchange ex) throws IOException {
        Document envelope = parse(ex);
        // The wildcard namespace finds Body whatever envelope namespace the client used.
        Element body = (Element) envelope.getElementsByTagNameNS("*", "Body").item(0);
        // The body's first element is the called operation; its local name also names the response
        // element.
        Element method = firstElement(body);
        // CIUDAD is looked up in any namespace, anywhere below the operation element.
        String city = method.getElementsByTagNameNS("*", "CIUDAD").item(0).getTextContent();
        StringBuilder items = new StringBuilder();
        for (String name : new String[]{"Ana", "Eva"}) {
            items.append("<item><NOMBRE>").append(name).append("</NOMBRE><CIUDAD>").append(city).append("</CIUDAD></item>");
        }
        // The response element is the operation's local name plus Response, for example
        // getClientesResponse, in the namespace given in the soa connstring.
        answer(ex, "text/xml", "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + method.getLocalName() + "Response xmlns=\"http://demo.local/\">" + items + "</" + method.getLocalName() + "Response>"
                + "</soap:Body></soap:Envelope>");
    }

    private static Element firstElement(Element parent) {
        // Skips text and whitespace nodes, which getFirstChild can return before the first tag.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        // A parent with no element child is an error whose message names the parent tag.
        throw new IllegalStateException("empty " + parent.getTagName());
    }

    private static Document parse(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is what lets soap use getElementsByTagNameNS and getLocalName;
            // without it getLocalName returns null.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(ex.getRequestBody());
        } catch (Exception e) {
            // Parser errors are wrapped as IOException, the one checked exception the handlers
            // declare.
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange ex, String type, String text) throws IOException {
        // The length sent is that of the UTF-8 bytes, not the string, because sendResponseHeaders
        // needs the exact byte count.
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        // Closing the body stream completes the response.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

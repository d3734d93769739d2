/*
 * Runs one HTTP context on the loopback address: start() creates the server and its in-memory
 * database, and stop() shuts both down. Each request goes through handle. readFields merges the
 * URL query with the body, read as a JSON object or else as form pairs, and later keys overwrite
 * earlier ones. answer then runs the action, one request at a time because it is synchronized. A
 * runtime or JSON failure becomes an error object, and answers, errors included, are sent with
 * status 200.
 */
package localservers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for a JSON web service that a "json" connection of an app talks to, on this machine
 * only (127.0.0.1, a free port): the connection string's "data source" is pointed at getUrl().
 * It keeps its data in an in-memory SQLite database and answers the requests of the framework's
 * JSON statements: the fields "Action" (query, execute, transaction or auth) and "sql", sent as a
 * form or as one JSON object. A query answers {"hasError": false, "rows": [...]}, an execute
 * {"hasError": false, "result": changed rows}, a transaction runs the statements of its JSON array
 * in one SQLite transaction; auth answers a token for any user. SQL errors answer
 * {"hasError": true, "error": message}.
 */
public final class JsonServiceServer {
    private final HttpServer server;
    private final SQLiteDatabase database;

    private JsonServiceServer(HttpServer server, SQLiteDatabase database) {
        this.server = server;
        this.database = database;
    }

    public static JsonServiceServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        JsonServiceServer instance = new JsonServiceServer(server, SQLiteDatabase.create(null));
        server.createContext("/", instance::handle);
        server.start();
        return instance;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Runs SQL on the server's data, for setting it up.
     */
    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public void stop() {
        server.stop(0);
        database.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> fields = readFields(exchange);
            answer = answer(fields);
        } catch (RuntimeException | JSONException ex) {
            answer = new JSONObject();
            try {
                answer.put("hasError", true);
                answer.put("error", String.valueOf(ex.getMessage()));
            } catch (JSONException ignored) {
                // cannot happen for these values
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(Map<String, String> fields) throws JSONException {
        String action = fields.containsKey("Action") ? fields.get("Action") : fields.get("action");
        JSONObject answer = new JSONObject();
        answer.put("hasError", false);
        if ("auth".equals(action)) {
            answer.put("token", "local-token-" + fields.get("user"));
            answer.put("expiration_token", 0);
            return answer;
        }
        String sql = fields.get("sql");
        if ("query".equals(action)) {
            JSONArray rows = new JSONArray();
            try (Cursor cursor = database.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(cursor.getColumnName(i), JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(cursor.getColumnName(i), cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(cursor.getColumnName(i), cursor.getDouble(i));
                                break;
                            default:
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                    rows.put(row);
                }
            }
            answer.put("rows", rows);
        } else if ("transaction".equals(action)) {
            JSONArray statements = new JSONArray(sql);
            database.beginTransaction();
            try {
                for (int i = 0; i < statements.length(); i++) {
                    database.execSQL(statements.getString(i));
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            answer.put("result", statements.length());
        } else if ("execute".equals(action)) {
            database.execSQL(sql);
            try (Cursor cursor = database.rawQuery("SELECT changes()", null)) {
                answer.put("result", cursor.moveToFirst() ? cursor.getInt(0) : 0);
            }
        } else {
            throw new IllegalArgumentException("Unknown action " + action);
        }
        return answer;
    }

    private static Map<String, String> readFields(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, fields);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                bos.write(buffer, 0, read);
            }
        }
        String body = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                fields.put(key, json.optString(key));
            }
        } else if (!body.isEmpty()) {
            parseForm(body, fields);
        }
        return fields;
    }

    private static void parseForm(String text, Map<String, String> fields) throws IOException {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(key, value);
        }
    }
}

/*
 * Runs SQL against a JSON web service. Each public call fills a field map, and call adds the
 * connection's credentials and turns a hasError answer into a DbException. Inside call, request
 * builds the URL and body, waits for the connection's download within its timeout and parses the
 * reply, and result or rows then shapes that reply for the caller. Between beginTrans and commit,
 * execute only queues statements, and commit sends them together in one request.
 */
package jsonapi;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.json.JSONConnection;
import com.pelvera.interfaces.IXoneObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import sql.ParsedSql;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A statement of a JSON web service connection.
 * <p>
 * Each call is one request to the connection's address (with "/endpoint" added when one is set),
 * made with the connection's method. Its fields are the action (under the connection's action
 * name, "Action" by default: "query", "execute", "transaction" or "object"), "sql" (the statement,
 * or a JSON array of statements for a transaction), "session" (the connection's session id) and,
 * when set, "user" and "pass". With a JSON content type they are sent as one JSON object,
 * otherwise as a form. A token, when there is one, goes as "Authorization: Bearer ...".
 * <p>
 * The answer is JSON: {"hasError": true, "error": "..."} for a failure; otherwise the rows of a
 * query as an array of objects, either the whole answer or under "rows" (or "data"), and for the
 * other actions an object whose "result" is returned.
 */
public class JsonStatement implements DbStatement {
    private final JSONConnection connection;
    /**
     * Non-null only between beginTrans and commit or rollback; while it is set, execute queues
     * statements instead of sending them.
     */
    private List<String> transaction;

    public JsonStatement(JSONConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
    }

    public void beginTrans() {
        // Calling beginTrans again drops any statements already queued.
        transaction = new ArrayList<>();
    }

    public Object commit() {
        // With no open transaction, commit sends nothing and answers null.
        if (transaction == null) {
            return null;
        }
        JSONArray statements = new JSONArray();
        for (String sql : transaction) {
            statements.put(sql);
        }
        // Cleared before the request, so a failing call still ends the transaction and its
        // statements are not sent again by a later commit.
        transaction = null;
        Map<String, Object> fields = new LinkedHashMap<>();
        // The statements travel as the array's JSON text in the sql field; two statements A and B
        // give ["A","B"].
        fields.put("sql", statements.toString());
        return result(call("transaction", fields));
    }

    public void rollback() {
        transaction = null;
    }

    @Override
    public Object execute(String sql) {
        if (transaction != null) {
            // A queued statement is not run yet, so the caller gets TRUE instead of the service's
            // result.
            transaction.add(sql);
            return Boolean.TRUE;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("sql", sql);
        return result(call("execute", fields));
    }

    @Override
    public Object execute(ParsedSql sql) {
        return execute(sql.buildSql());
    }

    public Recordset executeQuery(ParsedSql sql) {
        return executeSqlQuery(sql.buildSql(), 0);
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        return executeSqlQuery(sql, maxRows);
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        return executeSqlQuery(sql, maxRows);
    }

    public Recordset executeSqlQuery(String sql, int maxRows) {
        // Checked before any request is made.
        if (connection.isSqlQueryDisabled()) {
            throw new DbException("SQL queries are disabled for this connection");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("sql", sql);
        List<Map<String, Object>> rows = rows(call("query", fields));
        // Rows are trimmed locally after the whole answer arrives: with maxRows 10 and 25 rows
        // returned, rows 0 to 9 are kept. A maxRows of 0 or below keeps every row.
        if (maxRows > 0 && rows.size() > maxRows) {
            rows = rows.subList(0, maxRows);
        }
        return new ListRecordset(rows);
    }

    /**
     * Sends the object's values (field name to value) and answers the rows that come back.
     */
    public Recordset executeObject(IXoneObject object) {
        JSONObject values = new JSONObject();
        try {
            for (Object entry : app.xmlrpc.XoneObjectMaps.objectToMap(object).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                // A null value is stored as JSONObject.NULL so that its key still appears in the
                // sent object.
                values.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
        } catch (JSONException ex) {
            throw new DbException(ex);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("object", values.toString());
        return new ListRecordset(rows(call("object", fields)));
    }

    /**
     * Asks the service for a token with the authentication action; the answer is returned as it
     * came ("token", "expiration_token", "ck", "sk", or "hasError").
     */
    public JSONObject authenticate(String user, String password) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Null credentials are sent as empty strings.
        fields.put("user", user == null ? "" : user);
        fields.put("pass", password == null ? "" : password);
        // Uses the auth action name, action "auth" and no bearer token, and bypasses call, so a
        // hasError answer comes back to the caller instead of throwing. Any answer that is not an
        // object, such as an array, gives an empty object.
        Object answer = request(connection.getAuthAction(), "auth", fields, false);
        return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject();
    }

    private Object call(String action, Map<String, Object> fields) {
        // The connection's credentials are added only when a user name is set, and they replace
        // any user or pass field that the caller put in.
        if (!TextUtils.isEmpty(connection.getUserName())) {
            fields.put("user", connection.getUserName());
            fields.put("pass", connection.getUserPass());
        }
        Object answer = request(connection.getAction(), action, fields, true);
        // Only an object with hasError true fails; an array answer passes through unchecked.
        if (answer instanceof JSONObject && ((JSONObject) answer).optBoolean("hasError", false)) {
            throw new DbException(((JSONObject) answer).optString("error", "The web service reported an error"));
        }
        return answer;
    }

    private Object request(String actionName, String action, Map<String, Object> fields, boolean withToken) {
        String url = connection.getUrlAddress();
        String endpoint = connection.getEndPoint();
        if (!TextUtils.isEmpty(endpoint)) {
            url = url.endsWith("/") || endpoint.startsWith("/") ? url + endpoint : url + "/" + endpoint;
        }
        Map<String, Object> all = new LinkedHashMap<>();
        all.put(TextUtils.isEmpty(actionName) ? "Action" : actionName, action);
        all.put("session", connection.getSessionId());
        // Caller fields go in last, so a caller field with the same key replaces the action or
        // session value.
        all.putAll(fields);

        String contentType = connection.getContentType();
        // Any content type containing "json" in any case, such as "application/json;
        // charset=utf-8", sends a JSON body; every other type, or none, sends a form.
        boolean json = contentType != null && contentType.toLowerCase(java.util.Locale.US).contains("json");
        String body = json ? new JSONObject(all).toString() : formEncode(all);

        List<Pair<String, String>> headers = new ArrayList<>();
        if (withToken) {
            String token = connection.getToken();
            // Falls back to the connection's auth token when no plain token is set; with neither,
            // no Authorization header is sent.
            if (TextUtils.isEmpty(token)) {
                TokenData tokenData = connection.getAuthToken();
                token = tokenData == null ? null : tokenData.getToken();
            }
            if (!TextUtils.isEmpty(token)) {
                headers.add(new Pair<>("Authorization", "Bearer " + token));
            }
        }

        String method = connection.getMethod();
        if ("GET".equalsIgnoreCase(method)) {
            // For GET, every field moves into the query string, joined with "&" when the URL
            // already has a "?", and the body is dropped.
            url = url + (url.contains("?") ? "&" : "?") + formEncode(all);
            body = null;
        }
        Future<byte[]> future = connection.download(connection.getContext(), url, method, body, headers,
                connection.isCertificatePinningEnabled(), connection.getLocalCertPath(),
                connection.isAllowingUnsafeCertificates(), contentType);
        // The future stays in the connection's holder only while this waits; the finally block
        // takes it out on every outcome.
        connection.getHolder().add(0, future);
        byte[] data;
        try {
            // The timeout is in seconds. On timeout the download is cancelled before the error is
            // thrown, and an ExecutionException is unwrapped to its cause when it has one.
            data = future.get(connection.getTimeout(), TimeUnit.SECONDS);
        } catch (CancellationException | InterruptedException ex) {
            throw new DbException("Request cancelled", ex);
        } catch (TimeoutException ex) {
            future.cancel(true);
            throw new DbException("Request timed out: " + url, ex);
        } catch (ExecutionException ex) {
            throw new DbException(ex.getCause() == null ? ex : ex.getCause());
        } finally {
            connection.getHolder().remove(0, future);
        }
        // An empty or missing reply becomes an empty object, so result answers TRUE and rows
        // answers an empty list.
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        try {
            // Only the first JSON value is read; it may be an object, an array or a plain value
            // such as a string, which result returns as it is.
            return new JSONTokener(text).nextValue();
        } catch (JSONException ex) {
            throw new DbException("The web service answer is not JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * Both keys and values are URL-encoded as UTF-8, with null sent as an empty value:
     * Action=query and sql "a b" give "Action=query&sql=a+b". UTF-8 is always supported, so the
     * catch does not fire in practice.
     */
    private static String formEncode(Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
        return sb.toString();
    }

    private static Object result(Object answer) {
        if (answer instanceof JSONObject) {
            Object result = ((JSONObject) answer).opt("result");
            // A missing or JSON-null result counts as success and answers TRUE.
            return result == null || result == JSONObject.NULL ? Boolean.TRUE : result;
        }
        return answer;
    }

    private static List<Map<String, Object>> rows(Object answer) {
        JSONArray array = null;
        if (answer instanceof JSONArray) {
            array = (JSONArray) answer;
        } else if (answer instanceof JSONObject) {
            JSONObject object = (JSONObject) answer;
            array = object.optJSONArray("rows");
            if (array == null) {
                array = object.optJSONArray("data");
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (array == null) {
            return rows;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                // Array elements that are not objects are skipped.
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = item.opt(key);
                // JSON null becomes a Java null in the row map.
                row.put(key, value == JSONObject.NULL ? null : value);
            }
            rows.add(row);
        }
        return rows;
    }
}

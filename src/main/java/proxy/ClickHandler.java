/*
 * Turns a SQL query into an HTTP request and the JSON answer into rows. executeQuery parses the
 * statement with ParsedSql and builds the address and query string from its table name and WHERE
 * text. It downloads through the connection and hands the text, decoded as UTF-8, to toRows, which
 * keeps only JSON objects as rows. query makes the same call, close does nothing, and both execute
 * methods throw UnsupportedOperationException.
 */
package proxy;

import android.text.TextUtils;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.commons.Recordset;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statement of an HTTP connection. A query "SELECT ... FROM name WHERE a='1' AND b=2" calls the
 * connection's address with "/name" added (when a name is given) and the parameters a=1&b=2. The
 * answer is JSON: an array of objects (one row each), or an object whose first array holds the
 * rows, or a single object as one row.
 */
public class ClickHandler implements DbStatement {
    /**
     * Matches name=value pairs anywhere in the WHERE text. A name is word characters and dots, and
     * a value is either a single-quoted string (doubled quotes allowed inside) or a run up to a
     * space or ")". Other operators and the joining AND/OR are not matched, so "a='1' OR b>2"
     * yields only the a pair.
     */
    private static final Pattern CONDITION = Pattern.compile("(?i)([\\w.]+)\\s*=\\s*('(?:[^']|'')*'|[^\\s)]+)");

    private final CGSProxyConnection connection;

    public ClickHandler(CGSProxyConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        ParsedSql parsed = new ParsedSql("ROWID");
        String url = connection.getUrlAddress();
        String params = "";
        // A statement that does not parse as a SELECT is sent to the bare address with no
        // parameters.
        if (parsed.parse(sql) == ParsedSql.SELECT) {
            String table = parsed.getTableName();
            if (!TextUtils.isEmpty(table)) {
                url = url.endsWith("/") ? url + table : url + "/" + table;
            }
            params = toParams(parsed.getWhere());
        }
        byte[] data = connection.downloadData(url, params);
        // A null download gives an empty recordset.
        List<Map<String, Object>> rows = data == null ? new ArrayList<>() : toRows(new String(data, StandardCharsets.UTF_8));
        if (maxRows > 0 && rows.size() > maxRows) {
            // subList keeps the first maxRows rows. A maxRows of zero or less keeps all of them.
            rows = rows.subList(0, maxRows);
        }
        return new ListRecordset(rows);
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        return executeQuery(sql, maxRows);
    }

    private static String toParams(String where) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(where)) {
            return "";
        }
        Matcher m = CONDITION.matcher(where);
        while (m.find()) {
            String name = m.group(1);
            // Only the part after the last dot is sent, so t.code='7' is sent under the name code.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            String value = ParsedSql.unquote(m.group(2));
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                // Name and value are URL-encoded as UTF-8, so a space becomes "+".
                sb.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // Every Java platform must support UTF-8, so this branch is not reached in
                // practice.
                throw new IllegalStateException(ex);
            }
        }
        return sb.toString();
    }

    /**
     * Rows of a JSON answer; an empty answer gives no rows.
     */
    public static List<Map<String, Object>> toRows(String text) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            return rows;
        }
        try {
            // Only the first JSON value in the text is read.
            Object value = new JSONTokener(text.trim()).nextValue();
            JSONArray array = null;
            if (value instanceof JSONArray) {
                array = (JSONArray) value;
            } else if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // The first key, in the order keys() gives, whose value is an array supplies the
                // rows. For example, {"total":2,"items":[...]} takes its rows from items.
                for (Iterator<String> it = object.keys(); it.hasNext() && array == null; ) {
                    Object child = object.opt(it.next());
                    if (child instanceof JSONArray) {
                        array = (JSONArray) child;
                    }
                }
                if (array == null) {
                    // An object that holds no array is itself the single row.
                    rows.add(toRow(object));
                    return rows;
                }
            }
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    // Array items that are not objects, such as numbers or nested arrays, are
                    // skipped. A top-level scalar such as 5 gives no rows at all.
                    if (item instanceof JSONObject) {
                        rows.add(toRow((JSONObject) item));
                    }
                }
            }
            return rows;
        } catch (JSONException ex) {
            // Malformed text comes out as an IllegalArgumentException that carries the parser's
            // message.
            throw new IllegalArgumentException("The server answer is not JSON: " + ex.getMessage(), ex);
        }
    }

    private static Map<String, Object> toRow(JSONObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = object.opt(key);
            // JSONObject.NULL becomes Java null, so a JSON null reads as a null column. Nested
            // objects and arrays stay as JSON values.
            row.put(key, value == JSONObject.NULL ? null : value);
        }
        return row;
    }

    @Override
    public Object execute(String sql) {
        throw new UnsupportedOperationException("Unsupported feature.");
    }

    @Override
    public Object execute(ParsedSql sql) {
        throw new UnsupportedOperationException("Unsupported feature.");
    }
}

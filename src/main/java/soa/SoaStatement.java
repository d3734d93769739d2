package soa;

import android.util.Pair;

import app.xmlrpc.XoneObjectMaps;

import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.soa.SOAConnection;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import soap.SoapRequest;

import sql.ParsedSql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement of a SOAP connection. A statement becomes one SOAP call: the table it names is the
 * method, and its values are the parameters (the fields of an insert or update, then the
 * "field = value" conditions of its WHERE, quotes removed). The answer gives the rows of a query:
 * the first level of the answer that holds several elements gives one row per element (its
 * children as columns); an answer with one level is one row; a plain text answer is a row with the
 * column "RESULT". Between beginTrans and commitTrans, statements are kept and sent in order on
 * commit.
 */
public class SoaStatement implements DbStatement {
    private static final Pattern CONDITION = Pattern.compile("(?i)([\\w.]+)\\s*=\\s*('(?:[^']|'')*'|[^\\s)]+)");

    private final SOAConnection connection;
    private List<ParsedSql> transaction;

    public SoaStatement(SOAConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
    }

    public void beginTrans() {
        transaction = new ArrayList<>();
    }

    public Object commitTrans() {
        List<ParsedSql> pending = transaction;
        transaction = null;
        Object result = null;
        if (pending != null) {
            for (ParsedSql sql : pending) {
                result = call(sql);
            }
        }
        return result;
    }

    public void rollback() {
        transaction = null;
    }

    @Override
    public Object execute(String sql) {
        ParsedSql parsed = new ParsedSql("ROWID");
        parsed.parse(sql);
        return execute(parsed);
    }

    @Override
    public Object execute(ParsedSql sql) {
        if (transaction != null) {
            transaction.add(new ParsedSql(sql));
            return Boolean.TRUE;
        }
        return call(sql);
    }

    private Object call(ParsedSql sql) {
        List<Pair<String, String>> params = new ArrayList<>();
        for (Object key : sql.getFields().keySet()) {
            String value = ParsedSql.unquote((String) sql.getFields().get(key));
            params.add(new Pair<>((String) key, value == null ? "" : value));
        }
        params.addAll(conditions(sql.getWhere()));
        return connection.downloadData(sql.getTableName(), params);
    }

    public Recordset queryWithLimit(String sql, int maxRows) {
        ParsedSql parsed = new ParsedSql("ROWID");
        parsed.parse(sql);
        List<Map<String, Object>> rows = rows(connection.downloadData(parsed.getTableName(), conditions(parsed.getWhere())));
        if (maxRows > 0 && rows.size() > maxRows) {
            rows = rows.subList(0, maxRows);
        }
        return new ListRecordset(rows);
    }

    @Override
    public Recordset executeQuery(String sql, int maxRows) {
        return queryWithLimit(sql, maxRows);
    }

    @Override
    public Recordset query(String sql, int maxRows) {
        return queryWithLimit(sql, maxRows);
    }

    public Recordset executeQuery(ParsedSql sql) {
        return queryWithLimit(sql.buildSql(), 0);
    }

    /**
     * Calls the method named after the object's collection with the object's values.
     */
    public Recordset executeObject(IXoneObject object) {
        List<Pair<String, String>> params = new ArrayList<>();
        for (Object entry : XoneObjectMaps.objectToMap(object).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            params.add(new Pair<>(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue())));
        }
        IXoneCollection collection = object.getOwnerCollection();
        String method = collection == null ? "" : collection.getName();
        return new ListRecordset(rows(connection.downloadData(method, params)));
    }

    private static List<Pair<String, String>> conditions(String where) {
        List<Pair<String, String>> params = new ArrayList<>();
        if (where == null || where.isEmpty()) {
            return params;
        }
        Matcher m = CONDITION.matcher(where);
        while (m.find()) {
            String name = m.group(1);
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            String value = ParsedSql.unquote(m.group(2));
            params.add(new Pair<>(name, value == null ? "" : value));
        }
        return params;
    }

    private static List<Map<String, Object>> rows(Object answer) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (answer == null) {
            return rows;
        }
        if (!(answer instanceof SoapRequest)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("RESULT", answer);
            rows.add(row);
            return rows;
        }
        SoapRequest level = (SoapRequest) answer;
        // Goes down while a level holds a single nested element.
        while (level.getPropertyCount() == 1 && level.getProperty(0) instanceof SoapRequest) {
            level = (SoapRequest) level.getProperty(0);
        }
        boolean nested = false;
        for (int i = 0; i < level.getPropertyCount(); i++) {
            if (level.getProperty(i) instanceof SoapRequest) {
                nested = true;
                break;
            }
        }
        if (!nested) {
            rows.add(toRow(level));
            return rows;
        }
        for (int i = 0; i < level.getPropertyCount(); i++) {
            Object item = level.getProperty(i);
            if (item instanceof SoapRequest) {
                rows.add(toRow((SoapRequest) item));
            }
        }
        return rows;
    }

    private static Map<String, Object> toRow(SoapRequest item) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < item.getPropertyCount(); i++) {
            String name = item.getPropertyName(i);
            if (!row.containsKey(name)) {
                row.put(name, item.getProperty(i));
            }
        }
        return row;
    }
}

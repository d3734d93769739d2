package app.xmlrpc;

import com.pelvera.db.commons.ListRecordset;
import com.pelvera.db.impl.xmlrpc.XMLRPCConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of an XML-RPC answer, read as the connection string says ("data level list",
 * "data level", "data column"...):
 * <ul>
 * <li>the answer is first entered through the struct members named by the level list, then, for
 * "data level" times, through the first element of an array;</li>
 * <li>an array gives one row per element: a struct gives its members as columns, an array its
 * values as columns "##0##", "##1##"... (the names that statements use for positional values),
 * anything else a column "RESULT";</li>
 * <li>a struct whose members are arrays gives, with flag 2 ("data column"), one row per index of
 * those arrays; any other struct is one row;</li>
 * <li>a single value is one row with the column "RESULT"; no answer gives no rows.</li>
 * </ul>
 */
public class RpcResultSet extends ListRecordset {
    public static final int FLAG_COLUMNS = 2;

    public RpcResultSet(XmlRpcDatabase database, Object result, int flags, int level) {
        super(toRows(database == null ? null : database.getConnection(), result, flags, level));
    }

    private static List<Map<String, Object>> toRows(XMLRPCConnection connection, Object result, int flags, int level) {
        Object current = result;
        if (connection != null) {
            String[] levels = connection.getLevelList();
            if (levels != null) {
                for (String name : levels) {
                    if (current instanceof Map) {
                        current = ((Map) current).get(name.trim());
                    }
                }
            }
            for (int i = 0; i < connection.getDataInLevel() + level; i++) {
                List list = asList(current);
                if (list == null || list.isEmpty()) {
                    break;
                }
                current = list.get(0);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (current == null) {
            return rows;
        }
        List list = asList(current);
        if (list != null) {
            for (Object item : list) {
                rows.add(toRow(item));
            }
        } else if (current instanceof Map && (flags & FLAG_COLUMNS) != 0) {
            Map<?, ?> columns = (Map<?, ?>) current;
            int count = 0;
            for (Object value : columns.values()) {
                List column = asList(value);
                count = Math.max(count, column == null ? 1 : column.size());
            }
            for (int i = 0; i < count; i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : columns.entrySet()) {
                    List column = asList(e.getValue());
                    row.put(String.valueOf(e.getKey()), column == null ? e.getValue() : (i < column.size() ? column.get(i) : null));
                }
                rows.add(row);
            }
        } else {
            rows.add(toRow(current));
        }
        return rows;
    }

    private static List asList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            return (List) value;
        }
        return null;
    }

    private static Map<String, Object> toRow(Object item) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (item instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                row.put(String.valueOf(e.getKey()), e.getValue());
            }
            return row;
        }
        List list = asList(item);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                row.put("##" + i + "##", list.get(i));
            }
            return row;
        }
        row.put("RESULT", item);
        return row;
    }
}

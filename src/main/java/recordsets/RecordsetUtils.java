package recordsets;

import com.pelvera.db.commons.Recordset;

/**
 * Reads a field of a recordset's current row by name, in the type codes of Recordset.getValue
 * (0 long, 1 text).
 */
public final class RecordsetUtils {
    private RecordsetUtils() {
    }

    public static Object getValue(Recordset recordset, String fieldName) {
        return recordset.getFieldValue(fieldName, 1);
    }

    public static String getFieldString(Recordset recordset, String fieldName) {
        Object value = recordset.getFieldValue(fieldName, 1);
        return value == null ? null : value.toString();
    }

    /** The field as a number; 0 when it is null. */
    public static long getLong(Recordset recordset, String fieldName) {
        Object value = recordset.getFieldValue(fieldName, 0);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(value.toString().trim());
    }
}

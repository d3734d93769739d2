package app.license.operation;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Pattern;

import sql.ParsedSql;

/**
 * One replicated operation (INSERT = 1, DELETE = 2, UPDATE = 3) as its SQL text, parsed into
 * table, field values (SQL literals) and condition, under the names the replicator uses.
 */
public class ReplicaOperation extends ParsedSql {
    /** A plain SQL literal: a quoted text, a number or NULL. Anything else is a formula. */
    private static final Pattern LITERAL = Pattern.compile("(?is)^\\s*('(?:[^']|'')*'|[-+]?\\d+(?:\\.\\d+)?|NULL)\\s*$");

    public final String rowIdColumn;

    public ReplicaOperation(String rowIdColumn) {
        super(rowIdColumn);
        this.rowIdColumn = TextUtils.isEmpty(rowIdColumn) ? "ROWID" : rowIdColumn;
    }

    public String getRowIdColumn() {
        return rowIdColumn;
    }

    public boolean hasValue(String field) {
        return getFieldValue(field) != null;
    }

    public String getValue(String field) {
        return getFieldValue(field);
    }

    public void setValue(String field, String value) {
        setFieldValue(field, value);
    }

    public Map getValues() {
        return getFields();
    }

    public void setOperationType(int type) {
        setType(type);
    }

    /** Adds a condition given as " WHERE ..." (or without the keyword) to the operation's own. */
    public void appendWhere(String condition) {
        final String current = getWhere();
        final String added = condition.trim().replaceFirst("(?i)^WHERE\\s+", "");
        setWhere(TextUtils.isEmpty(current) ? added : "(" + current + ") AND (" + added + ")");
    }

    public String getSqlText() {
        return buildSql();
    }

    /** The operation's condition, as the statement for an update or delete applies it. */
    public String getFormulas() {
        return getWhere();
    }

    /** The where argument for an update or delete; null (all rows) when there is no condition. */
    public static String buildStatement(String condition) {
        return TextUtils.isEmpty(condition) ? null : condition;
    }

    /**
     * The values for a direct insert or update, or null when a value is a formula or function
     * that only the full SQL text can carry.
     */
    public static ContentValues toContentValues(Map fields) {
        if (fields != null) {
            for (Object value : fields.values()) {
                if (value != null && !LITERAL.matcher((String) value).matches()) {
                    return null;
                }
            }
        }
        return ParsedSql.toContentValues(fields);
    }
}

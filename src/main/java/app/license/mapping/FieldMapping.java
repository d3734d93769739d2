package app.license.mapping;

import android.text.TextUtils;

/**
 * How one field of a replicated table refers to a row of another table: the field holds the id
 * of a row of remoteTable found by remoteColumn. A conditional mapping applies instead when the
 * condition (remoteField=value, column naming the same condition field) matches: then the row
 * is in conditionTable, found by conditionColumn.
 */
public final class FieldMapping {
    public final String field;
    public final String column;
    public final String remoteTable;
    public final String remoteColumn;
    public final String remoteField;
    public final String condition;
    public final String conditionTable;
    public final String conditionColumn;

    public FieldMapping(String field, String column, String remoteTable, String remoteColumn,
                        String remoteField, String condition, String conditionTable, String conditionColumn) {
        this.field = field;
        this.column = column;
        this.remoteTable = remoteTable;
        this.remoteColumn = remoteColumn;
        this.remoteField = remoteField;
        this.condition = condition;
        this.conditionTable = conditionTable;
        this.conditionColumn = conditionColumn;
    }

    public boolean hasRemote() {
        return !TextUtils.isEmpty(remoteField);
    }

    public String getRemoteField() {
        return remoteField;
    }

    /** True when the condition text ("FIELD=value") is this mapping's condition. */
    public boolean matches(String conditionText) {
        return !TextUtils.isEmpty(condition) && conditionText != null
                && condition.replace(" ", "").equalsIgnoreCase(conditionText.replace(" ", ""));
    }
}

package app.license.mapping;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The field mappings of one replicated table, by field name in lower case.
 */
public final class TableMapping {
    public final String tableName;
    public final Map<String, FieldMapping> fieldMappings = new LinkedHashMap<String, FieldMapping>();

    public TableMapping(String tableName) {
        this.tableName = tableName;
    }

    public void add(FieldMapping mapping) {
        fieldMappings.put(mapping.field.toLowerCase(Locale.US), mapping);
    }

    public Map getFieldMappings() {
        return fieldMappings;
    }

    public FieldMapping get(String field) {
        return field == null ? null : fieldMappings.get(field.toLowerCase(Locale.US));
    }

    public boolean hasField(String field) {
        return get(field) != null;
    }

    public String getColumn(String field) {
        final FieldMapping mapping = get(field);
        return mapping == null ? null : mapping.column;
    }

    public String getRemoteTable(String field) {
        final FieldMapping mapping = get(field);
        return mapping == null ? null : mapping.remoteTable;
    }

    public String getRemoteColumn(String field) {
        final FieldMapping mapping = get(field);
        return mapping == null ? null : mapping.remoteColumn;
    }

    /** The table of the conditional mapping when the condition matches, else null. */
    public String getRemoteTable(String field, String condition) {
        final FieldMapping mapping = get(field);
        return mapping != null && mapping.matches(condition) ? mapping.conditionTable : null;
    }

    /** The column of the conditional mapping when the condition matches, else null. */
    public String getSelectColumn(String field, String condition) {
        final FieldMapping mapping = get(field);
        return mapping != null && mapping.matches(condition) ? mapping.conditionColumn : null;
    }
}

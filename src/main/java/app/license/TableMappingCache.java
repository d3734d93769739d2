/*
 * Loads the field mappings of a replicated SQLite database once, in the constructor, into a map
 * keyed by lower-cased table name. Each row of master_replica_maps becomes a FieldMapping added to
 * its table's TableMapping, and getMapping then looks tables up without regard to case.
 */
package app.license;

import app.license.mapping.FieldMapping;
import app.license.mapping.TableMapping;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.Recordset;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The field mappings of the replicated database, read once from its master_replica_maps table
 * (TBL, FLD, MAPTBL, MAPFLD and, for a conditional mapping, CNDFLD, CND, CNDTBL, CNDMAPFLD). A
 * database without that table has no mappings.
 */
public final class TableMappingCache {
    /**
     * Keys are TBL values lower-cased with Locale.US; a row with a null TBL is stored under ""
     * because getString turns null into "".
     */
    public final Map<String, TableMapping> mappings = new HashMap<String, TableMapping>();

    public TableMappingCache(SqliteConnection con) {
        // Probes sqlite_master first, so a database without the mapping table leaves the map empty
        // instead of failing on the SELECT.
        final Recordset tables = con.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='master_replica_maps'");
        final boolean exists;
        try {
            exists = tables.next();
        } finally {
            tables.close();
        }
        if (!exists) {
            return;
        }
        final Recordset rs = con.executeQuery("SELECT * FROM master_replica_maps");
        try {
            while (rs.next()) {
                final String table = ReplicaDbUtils.getString(rs, "TBL");
                // Rows of the same table, in any case, share one TableMapping; a repeated FLD for
                // a table replaces the earlier one, since TableMapping.add keys by lower-cased
                // field.
                TableMapping mapping = mappings.get(table.toLowerCase(Locale.US));
                if (mapping == null) {
                    mapping = new TableMapping(table);
                    mappings.put(table.toLowerCase(Locale.US), mapping);
                }
                final String field = ReplicaDbUtils.getString(rs, "FLD");
                // CNDFLD is passed both as column and as remoteField; null columns arrive as "".
                mapping.add(new FieldMapping(field, ReplicaDbUtils.getString(rs, "CNDFLD"),
                        ReplicaDbUtils.getString(rs, "MAPTBL"), ReplicaDbUtils.getString(rs, "MAPFLD"),
                        ReplicaDbUtils.getString(rs, "CNDFLD"), ReplicaDbUtils.getString(rs, "CND"),
                        ReplicaDbUtils.getString(rs, "CNDTBL"), ReplicaDbUtils.getString(rs, "CNDMAPFLD")));
            }
        } finally {
            rs.close();
        }
    }

    /**
     * Returns null for a null name or for a table with no mappings.
     */
    public TableMapping getMapping(String tableName) {
        return tableName == null ? null : mappings.get(tableName.toLowerCase(Locale.US));
    }
}

package dbviewer;

import android.database.Cursor;

import app.dbcipher.DatabaseWrapper;

import async.AsyncTask2;

import java.util.ArrayList;
import java.util.List;

import tree.ExpandItem;

/**
 * Loads one level of the database tree in the background: with no parent the tables, under a
 * table its columns, under a column its first values; the rows reach the adapter on the UI
 * thread.
 */
public final class LoadTreeTask implements AsyncTask2 {
    private static final int MAX_VALUES = 100;

    public final DatabaseTreeAdapter adapter;
    public final DatabaseWrapper database;
    public final ExpandItem parent;

    public LoadTreeTask(DatabaseTreeAdapter adapter, DatabaseWrapper database, ExpandItem parent) {
        this.adapter = adapter;
        this.database = database;
        this.parent = parent;
    }

    @Override
    public Object call() {
        final List<ExpandItem> children = new ArrayList<ExpandItem>();
        if (parent == null) {
            try (Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null)) {
                while (c.moveToNext()) {
                    children.add(new ExpandItem(c.getString(0), 0, c.getString(0), null));
                }
            }
        } else if (parent.getDepth() == 0) {
            try (Cursor c = database.rawQuery("PRAGMA table_info(" + quote(parent.table) + ")", null)) {
                while (c.moveToNext()) {
                    final String column = c.getString(c.getColumnIndexOrThrow("name"));
                    final String type = c.getString(c.getColumnIndexOrThrow("type"));
                    children.add(new ExpandItem(column + " " + type, 1, parent.table, column));
                }
            }
        } else {
            try (Cursor c = database.rawQuery("SELECT " + quote(parent.column) + " FROM " + quote(parent.table) + " LIMIT " + MAX_VALUES, null)) {
                while (c.moveToNext()) {
                    children.add(new ExpandItem(String.valueOf(c.getString(0)), 2, parent.table, parent.column));
                }
            }
        }
        postToUiThread(() -> adapter.setChildren(parent, children));
        return null;
    }

    /** A table or column name as a quoted SQL identifier. */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}

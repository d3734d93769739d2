/*
 * Runs simple SQL text against the Android calendar events provider. Each statement is parsed into
 * a ParsedSql, and execute(ParsedSql) turns its type into an insert, update, delete or query on
 * CalendarContract.Events.CONTENT_URI. The parsed fields become the column values and the WHERE
 * text becomes the selection.
 */
package calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.pelvera.android.calendarlink.CalendarConnection;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.DbStatementDefaults;
import com.pelvera.db.commons.Recordset;

import sql.ParsedSql;

public final class CalendarDatabase implements DbStatement {
    public final CalendarConnection calendarConnection;

    public CalendarDatabase(CalendarConnection conn) {
        this.calendarConnection = conn;
    }

    @Override
    public final void close() {}

    @Override
    public final Recordset executeQuery(String sql, int option) {
        // The option argument is ignored.
        return this.execute(sql);
    }

    @Override
    public final void setOption(int flags) {
        DbStatementDefaults.setOption(this, flags);
    }

    @Override
    public final Object executeSql(String sqlStatement) {
        ParsedSql parsedSql = new ParsedSql("ROWID");
        parsedSql.parse(sqlStatement);
        return this.execute(parsedSql);
    }

    @Override
    public final Recordset execute(String sqlStatement) {
        ParsedSql parsedSql = new ParsedSql("ROWID");
        parsedSql.parse(sqlStatement);
        // Only a SELECT yields a Recordset; the other statement types return a String or an
        // Integer, so the cast throws for them and writes must go through executeSql.
        return (Recordset)this.execute(parsedSql);
    }

    @Override
    public final Object execute(ParsedSql parsedSql) {
        int statementType = parsedSql.getStatementType();
        ContentValues values = ParsedSql.toContentValues(parsedSql.getFields());
        String selection = parsedSql.getWhere();
        ContentResolver contentResolver = this.calendarConnection.getContentResolver();

        switch (statementType) {
            case ParsedSql.INSERT:
                Uri eventUrl = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
                // Returns the new event's URI as text, or an empty string when the provider
                // returns none.
                if (eventUrl != null)
                    return eventUrl.toString();
                return "";
            case ParsedSql.UPDATE:
                // Update and delete return the number of affected rows; selection arguments are
                // always null, so values must be written into the WHERE text itself.
                return contentResolver.update(CalendarContract.Events.CONTENT_URI, values, selection, null);
            case ParsedSql.DELETE:
                return contentResolver.delete(CalendarContract.Events.CONTENT_URI, selection, null);
            case ParsedSql.SELECT:
                // All columns are returned; a null cursor still yields a CalendarCursor, which
                // then reads as empty.
                Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, null, selection, null, null);
                return new CalendarCursor(cursor);
            default:
                throw new IllegalArgumentException("Unknown SQL type");
        }
    }
}

/*
 * Loads the demo app, takes its connection data, and opens a new DbConnection, which must be a
 * SqliteConnection. Statements run through the XoneConnectionData methods, with that DbConnection
 * passed in. The assertions expect the demo table gen_clientes to start with three rows. The count
 * helper reads COUNT(*) under the alias N.
 */
package com.jaltemex.db.impl.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sql.ParsedSql;
import xone.runtime.core.DemoApp;

/** The demo app's own SQLite connection runs SQL, parsed SQL with set values, recordsets and transactions. */
@RunWith(RobolectricTestRunner.class)
public class SqliteConnectionTest {

    @Test
    public void appConnectionRunsSqlRecordsetsAndTransactions() throws Exception {
        XoneConnectionData conn = DemoApp.load(null).GetConnection();
        DbConnection db = conn.GetNewConnection(false);
        assertTrue(db instanceof SqliteConnection);

        // A parsed statement whose value is set apart from its text.
        ParsedSql update = new ParsedSql("ROWID");
        update.parse("UPDATE gen_clientes SET CIUDAD = 'Cadiz' WHERE NOMBRE = 'Ana Torres'");
        // The value set here takes the place of Cadiz from the parsed text. It is an SQL literal
        // with its quotes, and the read-back gives Sevilla.
        update.setFieldValue("CIUDAD", "'Sevilla'");
        conn.ExecuteParsedSql(db, update, false);
        Recordset rs = conn.CreateRecordset(db, "SELECT CIUDAD FROM gen_clientes WHERE NOMBRE = 'Ana Torres'");
        assertTrue(rs.next());
        assertEquals("Sevilla", rs.getString("CIUDAD"));
        // The recordset is closed before the transactions below start on the same connection.
        rs.close();

        // A rolled back delete leaves the rows; a committed insert stays.
        db.beginTrans();
        conn.ExecuteSqlString(db, "DELETE FROM gen_clientes", false);
        db.rollback();
        // The rollback undoes the delete, so all three rows are still there.
        assertEquals(3, count(conn, db));
        db.beginTrans();
        conn.ExecuteSqlString(db, "INSERT INTO gen_clientes (NOMBRE) VALUES ('Luis Gil')", false);
        db.commit();
        // After the commit the inserted row stays, so three becomes four.
        assertEquals(4, count(conn, db));
    }

    @Test
    public void parsedReplaceKeepsItsConflictClause() throws Exception {
        XoneConnectionData conn = DemoApp.load(null).GetConnection();
        DbConnection db = conn.GetNewConnection(false);
        ParsedSql replace = new ParsedSql("ROWID");
        replace.parse("INSERT OR REPLACE INTO gen_clientes (ID, NOMBRE) VALUES (2, 'Bruno Gil')");
        conn.ExecuteParsedSql(db, replace, false);
        // The count stays at three, so the row with ID 2 was replaced and not added; this shows
        // the OR REPLACE clause kept its effect after parsing.
        assertEquals(3, count(conn, db));
    }

    @Test
    public void selectExpressionWithoutAliasStaysWhole() {
        ParsedSql select = new ParsedSql("ROWID");
        select.parse("SELECT SALDO + LATITUD, CASE WHEN SALDO > 0 THEN 1 ELSE 0 END FROM gen_clientes");
        // With no alias, the whole expression is kept and is not split at its spaces.
        assertEquals("SALDO + LATITUD", select.getSelectFields().get(0).getExpression());
        // The CASE expression has no AS, so its alias is empty.
        assertEquals("", select.getSelectFields().get(1).getAlias());
    }

    private static int count(XoneConnectionData conn, DbConnection db) {
        Recordset rs = conn.CreateRecordset(db, "SELECT COUNT(*) AS N FROM gen_clientes");
        assertTrue(rs.next());
        int n = rs.getInt("N");
        // The recordset is closed before returning, so each call leaves no open cursor behind.
        rs.close();
        return n;
    }
}

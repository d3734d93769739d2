/*
 * Wraps one passphrase-protected SQLite database file as a DbConnection. open() checks the file,
 * fetches its passphrase and builds a DatabaseWrapper, attaching any "_split" sibling databases
 * under derived aliases. A reference count lets several users share the connection until the last
 * close(). Statements, queries and writes all go through the same wrapper. The last inserted row
 * id and rows-affected count are kept per thread, so concurrent callers never see each other's
 * results. Authentication, crypto and process calls are passed to ConnectionHelper with this
 * connection.
 */
package com.jaltemex.db.impl.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import app.dbcipher.DatabaseWrapper;
import app.dbcipher.SqlCipherHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionHelper;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.TokenData;

import sql.ParsedSql;

import statement.SqliteStatement;

import errors.ExceptionWrapper;

import activitysupport.ObjectHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SqliteConnection implements DbConnection {
   private final Context context;
   private DatabaseWrapper database;
   private final File fDatabase;
   /**
    * Counts open() calls not yet matched by close(); the database is closed only when this drops
    * to zero or below, or on forceClose.
    */
   private final AtomicInteger nOpenInstances;
   /**
    * Results of the last write, kept per thread; -1 means there is no result.
    */
   private final ThreadLocal<Long> nLastInsertedRowId;
   private final ThreadLocal<Long> nLastRecordAffected;

   public SqliteConnection(Context context, File file) {
      this.context = context.getApplicationContext();
      fDatabase = file;
      nOpenInstances = new AtomicInteger(0);
      nLastInsertedRowId = new ThreadLocal<>();
      // A ThreadLocal value set here belongs only to the constructing thread; other threads start
      // at null, which the getters turn into -1.
      nLastInsertedRowId.set(-1L);
      nLastRecordAffected = new ThreadLocal<>();
      nLastRecordAffected.set(-1L);
   }

   /**
    * Accepts only regular files with a non-empty name ending in ".db", so "extra.db" passes but a
    * directory or "extra.db-wal" does not.
    */
   private static boolean filterDatabases(File file) {
      if (file.isFile()) {
         String name = file.getName();
         if (TextUtils.isEmpty(name)) {
            return false;
         } else {
            return name.endsWith(".db");
         }
      } else {
         return false;
      }
   }

   private String getNameWithoutExtension(File file) {
      String name = file.getName();
      // 46 is the char code of '.', so only the last extension is stripped: "orders.v2.db" gives
      // "orders.v2", and a name with no dot is returned whole.
      int i = name.lastIndexOf(46);
      return i == -1 ? name : name.substring(0, i);
   }

   // Extra databases live in a "<database path>_split" directory next to the main file
   private static File[] getSplitDatabases(File file) {
      File split = new File(file.getAbsolutePath() + "_split");
      if (split.exists() && split.isDirectory()) {
         File[] listed = split.listFiles(file1 -> filterDatabases(file1));
         // An empty or unlistable directory is reported as null, the same as a missing directory,
         // so callers have one case to check.
         return (listed == null || listed.length == 0) ? null : listed;
      } else {
         return null;
      }
   }

   /**
    * Joins both names, without extension and with remaining dots removed, using "_": main "app.db"
    * and split "extra.v1.db" give "app_extrav1".
    */
   private String getSplitDbAlias(File mainDatabase, File splitDatabase) {
      String base = getNameWithoutExtension(mainDatabase).replace(".", "");
      String attach = getNameWithoutExtension(splitDatabase).replace(".", "");
      return base + "_" + attach;
   }

   @Override
   public long LastInsertedRowId() {
      Long nsValue = nLastInsertedRowId.get();
      // Null means this thread has not written yet; storing -1 makes later reads on this thread
      // skip this branch.
      if (nsValue == null) {
         nLastInsertedRowId.set(-1L);
         return -1L;
      }
      return nsValue;
   }

   @Override
   public long LastRowsAffected() {
      Long nsValue = nLastRecordAffected.get();
      if (nsValue == null) {
         nLastRecordAffected.set(-1L);
         return -1L;
      }
      return nsValue;
   }

   @Override
   public boolean acceptsEmptyQueries() {
      return ConnectionHelper.acceptsEmptyQueries(this);
   }

   @Override
   @SuppressLint({"NewApi"})
   public void beginTrans() {
      if (database != null) {
         database.beginTransaction();
      }
   }

   @Override
   public void cancelProcesses(int processId) {
      ConnectionHelper.cancelProcesses(this, processId);
   }

   @Override
   public void clearAuthenticationToken() {
      ConnectionHelper.clearAuthenticationToken(this);
   }

   @Override
   public synchronized void close() {
      // Decrements first, so each close() consumes one open(); only the call that brings the count
      // to zero or below closes the wrapper, and a null or already closed wrapper is left alone.
      if (nOpenInstances.decrementAndGet() <= 0) {
         if (database == null) {
            return;
         }

         if (!database.isOpen()) {
            return;
         }

         Utils.closeSafely(database);
         Utils.log("XOneAndroidFramework", "Database closed.");
      }
   }

   @Override
   public Object commit() {
      try {
         if (database != null) {
            // endTransaction sits in finally, so the transaction is ended even if marking success
            // throws; that exception is only printed, and commit returns null.
            database.setTransactionSuccessful();
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      } finally {
         if (database != null) {
            database.endTransaction();
         }
      }
      return null;
   }

   @Override
   public DbStatement createStatement() {
      try {
         // Yields null rather than throwing when open() has not succeeded, so callers must check
         // the result.
         return database == null ? null : new SqliteStatement(this);
      } catch (Exception ex) {
         throw new DbException(ex);
      }
   }

   @Override
   public String decryptBlock(String key, String value) {
      return ConnectionHelper.decryptBlock(this, key, value);
   }

   @Override
   public Object execute(ParsedSql sql) {
      return execute(sql.getSql());
   }
   @Override
   public Object execute(String sql) {
      if (database == null) return null;
      database.execSql(sql);
      // Returns true once execSql returns, or null with no database; SQL errors are not wrapped in
      // DbException here, unlike in executeUpdate.
      return true;
   }

   @Override
   public Object execute(ObjectHolder objectHolder, int type) {
      return null;
   }

   @Override
   public int executeOperation(int type, String table, ContentValues values, String where) {
      long rc;
      try {
         // Resetting both results first means a failed, unknown or no-database operation leaves -1
         // for this thread instead of an earlier result.
         nLastInsertedRowId.set(-1L);
         nLastRecordAffected.set(-1L);

         if (database == null) {
            return 0;
         }

         // Type 1 inserts and records the new row id; types 2 (delete) and 3 (update) record rows
         // affected; any other type does nothing and returns 0.
         switch (type) {
            case 1:
               rc = database.insertOrThrow(table, null, values);
               nLastInsertedRowId.set(rc);
               break;
            case 2:
               rc = database.delete(table, where, null);
               nLastRecordAffected.set(rc);
               break;
            case 3:
               rc = database.update(table, values, where, null);
               nLastRecordAffected.set(rc);
               break;
            default:
               rc = 0L;
               break;
         }
      } catch (Exception ex) {
         throw new DbException(ex);
      }
      // The long result is narrowed to int, so for inserts the returned row id is truncated to 32
      // bits.
      return (int)rc;
   }

   @Override
   public Recordset executeQuery(ParsedSql sql) {
      return executeQuery(sql.getSql());
   }
   @Override
   public Recordset executeQuery(String sql) {
      // Each query builds a new SqliteStatement over this connection, without the null-database
      // check that createStatement makes.
      return new SqliteStatement(this).query(sql, 100);
   }

   public int executeUpdate(ParsedSql parsedSql) {
      return executeUpdate(parsedSql.getSql());
   }

   public int executeUpdate(String sql) {
      try {
         nLastInsertedRowId.set(-1L);
         nLastRecordAffected.set(-1L);

         if (database == null) {
            return 0;
         } else {
            database.execSql(sql);
            // Reports 1 on success whatever number of rows the SQL changed, and both per-thread
            // results stay -1.
            return 1;
         }
      } catch (Exception ex) {
         throw new DbException(ex);
      }
   }

   public synchronized void forceClose() {
      // Resets the count and closes no matter how many open() calls are outstanding; later close()
      // calls just take the count below zero.
      nOpenInstances.set(0);
      Utils.closeSafely(database);
      Utils.log("XOneAndroidFramework", "Database force closed.");
   }

   public Map getCryptoData() {
      return ConnectionHelper.getCryptoData(this);
   }

   public DatabaseWrapper getDatabase() {
      return database;
   }

   @Override
   public TokenData getTokenFromAuth(String login, String password) {
      return ConnectionHelper.getTokenFromAuth(this, login, password);
   }

   /**
    * Called by this connection's statements after an insert, update or delete.
    */
   public void setLastResults(long insertedRowId, long rowsAffected) {
      nLastInsertedRowId.set(insertedRowId);
      nLastRecordAffected.set(rowsAffected);
   }

   public void incrementOpenInstanceCount() {
      nOpenInstances.incrementAndGet();
   }

   public boolean isClosed() {
      // Counts as closed when open() never succeeded, failed, or the wrapper has since been
      // closed.
      if (database != null && database.isOpen()) return false;
      return true;
   }

   @Override
   public boolean isCryptoSupported() {
      return ConnectionHelper.isCryptoSupported(this);
   }

   @Override
   public boolean acceptsParsedSentences() {
      return true;
   }

   public boolean outerJoinsSupported() {
      return true;
   }

   public void open() {
      if (fDatabase == null) {
         throw new IllegalArgumentException("Empty database file parameter");
      } else if (!fDatabase.exists()) {
         throw new IllegalArgumentException("Database file " + fDatabase.getAbsolutePath() + " not found");
      } else if (!fDatabase.isFile()) {
         throw new IllegalArgumentException("Path " + fDatabase.getAbsolutePath() + " is not a database file");
      } else {
         try {
            String encPassword = SqlCipherHelper.getPassphrase(context, fDatabase);
            database = open(fDatabase, encPassword);
            // The count is raised only after the wrapper is built, so a failed open does not count
            // as an instance.
            incrementOpenInstanceCount();
         } catch (Exception ex) {
            // After a failure, any existing wrapper is closed and the field cleared, so isClosed
            // reports true and createStatement returns null.
            Utils.closeSafely(database);
            database = null;
            throw ExceptionWrapper.wrap(ex);
         }
      }
   }

   @Override
   public TokenData refreshAuthenticationToken() {
      return ConnectionHelper.refreshAuthenticationToken(this);
   }

   @Override
   public void rollback() {
      if (database != null) {
         // Ends the transaction without the setTransactionSuccessful call that commit makes.
         database.endTransaction();
      }
   }

   @Override
   public void setCryptoData(Map map) {
      ConnectionHelper.setCryptoData(this, map);
   }

   @Override
   public void setOnTokenExpiredCallback(Object function) {
      ConnectionHelper.setOnTokenExpiredCallback(this, function);
   }

   private DatabaseWrapper open(File fDatabase, String encPassword) {
      File[] databases = getSplitDatabases(fDatabase);
      // Stays null when there are no split files, so nothing is attached.
      Map attachedDatabases = null;
      if (databases != null) {
         attachedDatabases = new HashMap();
         for (File database : databases) {
            // Split files whose names differ only in dots get the same alias, and the later one
            // replaces the earlier in the map.
            attachedDatabases.put(getSplitDbAlias(fDatabase, database), database);
         }
      }
      // Runs on the main file before the wrapper is built, with the same passphrase the wrapper
      // then uses.
      SqlCipherHelper.encryptDatabase(fDatabase, encPassword);

      // The corruption callback only logs the database path.
      return new DatabaseWrapper.Builder()
         .setFile(fDatabase)
         .setPassword(encPassword)
         .setNoLocalizedCollators(true)
         .setEnableWal(true)
         .setAttachedDatabases(attachedDatabases)
         .setCallback(dbw -> Utils.log("XOneAndroidFramework",
            "Database corruption detected: " + dbw.getPath()))
         .build();
   }

}

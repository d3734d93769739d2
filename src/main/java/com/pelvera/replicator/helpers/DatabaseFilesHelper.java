/*
 * Keeps an SQLite queue of files to replicate, keyed by absolute path, replica type and license,
 * plus a per-app log of the last command, its error and the last successful sync. Every public
 * static method is synchronized on the class and reaches the database through one lazily created
 * instance, so calls from different threads run one at a time. Files enter through addFileToQueue,
 * then get their block counts, transferred block and status through updates that match on the
 * stored path. getFileList reads the rows not at status 201, and cleanFilesDatabase deletes the
 * rows that are. Schema changes go through onCreate, the fall-through switch in onUpgrade, and
 * onDowngrade, which copies the files aside and rebuilds the tables.
 */
package com.pelvera.replicator.helpers;

import app.files.FileList;
import app.files.PendingFile;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.dbcipher.DatabaseWrapper;
import app.dbcipher.DatabaseHelper;
import app.license.AppDescriptor;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ReplicaFilesManager;

import data.ReplicaFileType;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Passes FILES_DATABASE and DB_VERSION to DatabaseHelper and overrides its onCreate, onUpgrade and
 * onDowngrade; the ReplicaFilesManager methods delegate to the static queue methods.
 */
@Keep
public final class DatabaseFilesHelper extends DatabaseHelper implements ReplicaFilesManager {

	private static final String TAG = "DatabaseFilesHelper";
	private static final String FILES_DATABASE = "files.db";
	/**
	 * Raising this needs a matching case in onUpgrade, whose switch takes stored versions 1 to 6
	 * up to the schema built by onCreate.
	 */
	private static final int DB_VERSION = 7;

	/* Constants */
	public static final String MASTER_REPLICA_FILES_TABLE_NAME = "master_replica_files";
	public static final String MASTER_REPLICA_CMDLOG_TABLE_NAME = "master_replica_cmdlog";

	/* Column names */
	public static final String ID_COLUMN = "ID";
	public static final String FILENAME_COLUMN = "FILENAME";
	public static final String IDSERVER_COLUMN = "IDSERVER";
	public static final String BLOCKSIZE_COLUMN = "BLOCKSIZE";
	public static final String STATUS_COLUMN = "STATUS";
	public static final String MAXRETRY_COLUMN = "MAXRETRY";
	public static final String DELAY_COLUMN = "DELAY";
	public static final String TMPFILE_COLUMN = "TMPFILE";
	public static final String BLOCK_COLUMN = "BLOCK";
	public static final String COMPRESS_COLUMN = "COMPRESS";
	public static final String TIMESTAMP_COLUMN = "TIMESTAMP";
	public static final String BLOCKS_COLUMN = "BLOCKS";
	public static final String MID_COLUMN = "MID";
	public static final String MIDF_COLUMN = "MIDF";
	public static final String FILENAMEF_COLUMN = "FILENAMEF";
	public static final String CPX_COLUMN = "CPX";
	public static final String LICENSE_COLUMN = "LICENSE";
	public static final String HASH_COLUMN = "HASH";
	public static final String REPLICATYPE_COLUMN = "REPLICATYPE";
	public static final String APPNAME_COLUMN = "APPNAME";
	public static final String HASERROR_COLUMN = "HASERROR";
	public static final String LASTCMD_COLUMN = "LASTCMD";
	public static final String LASTERROR_COLUMN = "LASTERROR";
	public static final String CMDTIME_COLUMN = "CMDTIME";
	public static final String LASTSYNCOKTIME_COLUMN = "LASTSYNCOKTIME";

	private static final String SQL_TYPE_TEXT = "TEXT";
	private static final String SQL_TYPE_DATE = "DATE";
	private static final String SQL_TYPE_INTEGER = "INTEGER";

	/**
	 * The column order here is the order MASTER_REPLICA_FILES_SQL_FIELDS lists, so a SELECT built
	 * from that list returns columns in table order.
	 */
	private static final String MASTER_REPLICA_FILES_TABLE_CREATE =
			"CREATE TABLE " + MASTER_REPLICA_FILES_TABLE_NAME +
					"(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					FILENAME_COLUMN + " " + SQL_TYPE_TEXT + "," +
					MID_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					STATUS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					BLOCK_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					TMPFILE_COLUMN + " " + SQL_TYPE_TEXT + "," +
					TIMESTAMP_COLUMN + " " + SQL_TYPE_TEXT + "," +
					BLOCKS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					MAXRETRY_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					BLOCKSIZE_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					MIDF_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					FILENAMEF_COLUMN + " " + SQL_TYPE_TEXT + "," +
					DELAY_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					IDSERVER_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					HASH_COLUMN + " " + SQL_TYPE_TEXT + "," +
					COMPRESS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					CPX_COLUMN + " " + SQL_TYPE_TEXT + "," +
					REPLICATYPE_COLUMN + " " + SQL_TYPE_INTEGER + "," +
					LICENSE_COLUMN + " " + SQL_TYPE_TEXT + "," +
					APPNAME_COLUMN + " " + SQL_TYPE_TEXT + ")";

	private static final String MASTER_REPLICA_FILES_SQL_FIELDS =
			ID_COLUMN + "," + FILENAME_COLUMN + "," + MID_COLUMN + "," +
			STATUS_COLUMN + "," + BLOCK_COLUMN + "," + TMPFILE_COLUMN + "," +
			TIMESTAMP_COLUMN + "," + BLOCKS_COLUMN + "," + MAXRETRY_COLUMN + "," +
			BLOCKSIZE_COLUMN + "," + MIDF_COLUMN + "," + FILENAMEF_COLUMN + "," +
			DELAY_COLUMN + "," + IDSERVER_COLUMN + "," + HASH_COLUMN + "," +
			COMPRESS_COLUMN + "," + CPX_COLUMN + "," + REPLICATYPE_COLUMN + "," +
			LICENSE_COLUMN + "," + APPNAME_COLUMN;

	/**
	 * Names all twenty columns explicitly rather than using *, so getFileList's cursor has these
	 * columns in this order.
	 */
	private static final String MASTER_REPLICA_FILES_SQL_SELECT =
			"SELECT " + MASTER_REPLICA_FILES_SQL_FIELDS +
			" FROM " + MASTER_REPLICA_FILES_TABLE_NAME;

	/**
	 * Yields IX_MASTER_REPLICA_FILES_LICENSE; IF NOT EXISTS lets the same statement run from both
	 * onCreate and onUpgrade.
	 */
	private static final String MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE =
			"CREATE INDEX IF NOT EXISTS IX_" + MASTER_REPLICA_FILES_TABLE_NAME.toUpperCase(Locale.US) +
					"_LICENSE ON " + MASTER_REPLICA_FILES_TABLE_NAME + "(" + LICENSE_COLUMN + ")";

	/**
	 * Already contains APPNAME, which is why onUpgrade adds that column only when the stored
	 * version is 5: a table recreated from this text would reject a second APPNAME column.
	 */
	private static final String MASTER_REPLICA_CMDLOG_TABLE_CREATE =
			"CREATE TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME +
					"(" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					HASERROR_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL," +
					LASTCMD_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL," +
					LASTERROR_COLUMN + " " + SQL_TYPE_TEXT + "," +
					CMDTIME_COLUMN + " " + SQL_TYPE_DATE + " NOT NULL," +
					LASTSYNCOKTIME_COLUMN + " " + SQL_TYPE_DATE + "," +
					APPNAME_COLUMN + " " + SQL_TYPE_TEXT + ")";

	private static final String MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME =
			"ALTER TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME +
					" ADD " + APPNAME_COLUMN + " " + SQL_TYPE_TEXT;

	private static final String MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE =
			"CREATE INDEX IF NOT EXISTS IX_" + MASTER_REPLICA_CMDLOG_TABLE_NAME.toUpperCase(Locale.US) +
					"_APPNAME ON " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" + APPNAME_COLUMN + ")";

	/**
	 * Single shared helper, created on first use by getInstance and never cleared here; it holds
	 * the Context passed on that first call.
	 */
	private static DatabaseFilesHelper instance;

	private DatabaseFilesHelper(Context context) {
		super(context, FILES_DATABASE, DB_VERSION);
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls still build one helper; later calls
	 * ignore their context argument.
	 */
	@Keep
	private static synchronized DatabaseFilesHelper getInstance(@NonNull Context context) {
		if (instance == null) {
			instance = new DatabaseFilesHelper(context);
		}

		return instance;
	}

	/**
	 * Unpacks the descriptor's app name, license and files path into the full overload, so both
	 * entry points share the same checks.
	 */
	public static synchronized void addFileToQueue(
			@NonNull Context context,
			@NonNull String file,
			@NonNull ReplicaFileType type,
			@NonNull AppDescriptor appDescriptor) {
		addFileToQueue(context, file, type, appDescriptor.getAppName(), appDescriptor.getLicense(), appDescriptor.getFilesPath());
	}

	public static synchronized void addFileToQueue(
			@NonNull Context context,
			@NonNull String file,
			@NonNull ReplicaFileType type,
			@NonNull String appName,
			@NonNull String license,
			@NonNull String basePath) {
		DatabaseWrapper db;
		Cursor cursor = null;
		String filePath;
		File localFile;
		Date rightNow;
		ContentValues initialValues;

		// Skips blanks, the literal text NULL and anything of two characters or fewer; for example
		// "'a'" (length 3) passes and becomes a, while "''" is dropped.
		if (TextUtils.isEmpty(file) || TextUtils.equals("NULL", file) || file.length() <= 2)
			return;

		db = getInstance(context).getWritableDatabase();

		// Quotes are removed only when present at both ends; a value starting with a quote but not
		// ending with one keeps it.
		if (file.startsWith("'") && file.endsWith("'"))
			filePath = file.substring(1, file.length() - 1);
		else
			filePath = file;

		// The stored name is filePath resolved against basePath, for example basePath /data/app
		// and filePath img/x.png give /data/app/img/x.png.
		localFile = new File(basePath, filePath);

		/* Should not add file if it exists */
		cursor = db.rawQuery(
				"SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME + " " +
						"WHERE " + FILENAME_COLUMN + "=? " +
						"AND " + REPLICATYPE_COLUMN + "=? " +
						"AND " + LICENSE_COLUMN + "=? " +
						"AND " + STATUS_COLUMN + "!=201",
				new String[]{localFile.getAbsolutePath(), String.valueOf(type.getValue()), String.valueOf(license)}
		);
		// A row with the same path, type and license that is not at status 201 counts as a
		// duplicate and ends the method, so a file can be queued again once its earlier row
		// reaches 201; if reading the cursor throws, the error is printed and the insert still
		// goes ahead.
		try {
			if (cursor.moveToFirst())
				return;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeCursor(cursor);
		}

		// New rows start at STATUS 0 and MAXRETRY 0; TIMESTAMP uses the device's default-locale
		// date-time format, unlike the fixed yyyy-MM-dd HH:mm:ss text in the cmdlog table.
		rightNow = new GregorianCalendar().getTime();
		initialValues = new ContentValues();
		// Each backslash in the path is stored as two.
		initialValues.put(FILENAME_COLUMN, localFile.getAbsolutePath().replace("\\", "\\\\"));
		initialValues.put(STATUS_COLUMN, 0);
		initialValues.put(MAXRETRY_COLUMN, 0);
		initialValues.put(TIMESTAMP_COLUMN, DateFormat.getDateTimeInstance().format(rightNow));
		initialValues.put(LICENSE_COLUMN, license);
		initialValues.put(REPLICATYPE_COLUMN, type.getValue());
		initialValues.put(APPNAME_COLUMN, appName);

		// insert reports failure as -1 rather than throwing, so the method turns that into an
		// SQLiteException for the caller.
		if (db.insert(MASTER_REPLICA_FILES_TABLE_NAME, null, initialValues) == -1)
			throw new SQLiteException("addFileToQueue(): Error inserting new row!");
	}

	/**
	 * Generic insert into any table; insertOrThrow raises on failure, and the returned value is
	 * the new row ID.
	 */
	public static synchronized long insert(@NonNull Context ctx, @NonNull String table, @NonNull ContentValues initialValues) {
		return getInstance(ctx).getWritableDatabase().insertOrThrow(table, null, initialValues);
	}

	/**
	 * Matches rows by exact FILENAME text, and every row with that name gets the status; zero
	 * matches raise an SQLiteException instead of passing silently.
	 */
	public static synchronized void markFileWithStatus(@NonNull Context context, @NonNull String filePath, int status) {
		DatabaseWrapper db = getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATUS_COLUMN, status);

		/* Mark file in queue with a given status */
		if (db.update(
				MASTER_REPLICA_FILES_TABLE_NAME,
				values,
				FILENAME_COLUMN + "=?",
				new String[] {filePath}) > 0)
			return;

		throw new SQLiteException("markFileWithStatus(): No rows were affected!");
	}

	/**
	 * Removes only this license's rows at status 201, the same rows getFileList hides, and returns
	 * how many were deleted; rows of other licenses stay.
	 */
	@Keep
	public static synchronized int cleanFilesDatabase(@NonNull Context context, @NonNull String licenseGuid) {
		DatabaseWrapper db = getInstance(context).getWritableDatabase();

		/* Delete rows */
		return db.delete(
				MASTER_REPLICA_FILES_TABLE_NAME,
				LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "=?",
				new String[] {licenseGuid, "201"}
		);
	}

	/**
	 * Sets STATUS back to 0 on every row of the license, including rows at 201, so getFileList
	 * lists them again; returns the number of rows changed.
	 */
	@Keep
	public static synchronized int resetFilesDatabaseStatus(@NonNull Context context, @NonNull String licenseGuid) {
		DatabaseWrapper db = getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATUS_COLUMN, 0);

		return db.update(MASTER_REPLICA_FILES_TABLE_NAME, values, LICENSE_COLUMN + "=?", new String[]{licenseGuid});
	}

	/**
	 * No selection arguments are bound, so whereClause must carry its values as literal SQL; the
	 * result is the updated row count.
	 */
	public static synchronized int update(
			@NonNull Context ctx,
			@NonNull String table,
			@NonNull ContentValues values,
			@NonNull String whereClause) {

		return getInstance(ctx).getWritableDatabase().update(table, values, whereClause, null);
	}

	/**
	 * Returns without change when no row has the old path or the lookup throws; otherwise it
	 * rewrites FILENAME to the new absolute path.
	 */
	public static synchronized void renameFileInQueue(@NonNull Context context, @NonNull File oldFile, @NonNull File newFile) {
		ContentValues values;
		boolean exists;

		// @NonNull is only an annotation and does not stop a null argument at run time, hence the
		// explicit check.
		if (oldFile == null || newFile == null)
			throw new NullPointerException("renameFileInQueue(): Paths must not be null");

		DatabaseWrapper db = getInstance(context).getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME + " " +
						"WHERE " + FILENAME_COLUMN + "=?", new String[]{oldFile.getAbsolutePath()});

		/* The file must exist in queue */
		try {
			exists = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			Utils.closeCursor(cursor);
		}

		if (!exists)
			return;

		/* Update columns */
		values = new ContentValues();
		// The new name gets the same backslash doubling as addFileToQueue.
		values.put(FILENAME_COLUMN, newFile.getAbsolutePath().replace("\\", "\\\\"));

		/* Only one row must exist with the given file */
		int rowsAffected = db.update(
				MASTER_REPLICA_FILES_TABLE_NAME,
				values,
				FILENAME_COLUMN + "=?",
				new String[]{oldFile.getAbsolutePath()});

		// Zero or several matched rows throw, and the update itself has already been applied by
		// the time this check runs.
		if (rowsAffected != 1) {
			throw new SQLiteException("Error in renameFileInQueue(), rows affected == " + rowsAffected);
		}
	}

	/**
	 * Rows at status 201 are left out. Each PendingFile is built while the cursor sits on
	 * its row, and the cursor is closed before the list is returned.
	 */
	public static synchronized FileList getFileList(@NonNull Context context, @NonNull String licenseGuid) {
		// licenseGuid is bound as a selection argument; STATUS<>201 also excludes rows whose
		// STATUS is NULL, since an SQL comparison with NULL is never true.
		String sqlString = MASTER_REPLICA_FILES_SQL_SELECT + " " +
				"WHERE " + LICENSE_COLUMN + "=? AND " +
				STATUS_COLUMN + "<>201";

		FileList fileList;
		Cursor cursor = null;
		// A readable handle suffices because the method only queries.
		DatabaseWrapper db = getInstance(context).getReadableDatabase();

		try {
			cursor = db.rawQuery(sqlString, new String[]{String.valueOf(licenseGuid)});
			fileList = new FileList();

			// moveToNext starts before the first row, so an empty result returns an empty
			// FileList.
			while (cursor.moveToNext()) {
				fileList.add(new PendingFile(cursor));
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		return fileList;
	}

	/**
	 * Runs one statement with no result and no bound arguments through the writable handle.
	 */
	public static synchronized void execute(@NonNull Context context, @NonNull String sql) {
		getInstance(context).getWritableDatabase().execSql(sql);
	}

	/**
	 * Copies the full result of sql into an in-memory MatrixCursor so the database cursor can be
	 * closed before returning; the rows the caller gets no longer depend on the database.
	 */
	@SuppressLint("InlinedApi")
    public static synchronized MatrixCursor executeSqlWithMemoryCursor(@NonNull Context context, @NonNull String sql) {

		Cursor c = null;
		Object[] contentArray;
		MatrixCursor memoryMC;
		String[] columnNames;
		int[] originalColumnsIndex;

		try {
			DatabaseWrapper db = getInstance(context).getWritableDatabase();
			c = db.rawQuery(sql, null);

			columnNames = c.getColumnNames();
			originalColumnsIndex = new int[columnNames.length];

			/* Fill array with original columns index */
			for (int i = 0, l = columnNames.length; i < l; i++) {
				// Looks each name back up to get its index in the source cursor, and the copy loop
				// reads through this table.
				originalColumnsIndex[i] = c.getColumnIndex(columnNames[i]);
			}

			memoryMC = new MatrixCursor(columnNames);

			// An empty result still returns a cursor that has the column names and no rows.
			if (!c.moveToFirst()) {
				return memoryMC;
			}

			do {
				contentArray = new Object[columnNames.length];

				for (int i = 0, l = contentArray.length; i < l; i++) {
					final int colIdx = originalColumnsIndex[i];
					// The type is read per cell, because SQLite types values rather than columns,
					// so one column can yield different Java types from row to row.
					final int colType = c.getType(colIdx);
					switch (colType) {
						case Cursor.FIELD_TYPE_NULL:
							contentArray[i] = null;
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							// INTEGER cells are read with getInt and arrive as Integer objects;
							// FLOAT cells likewise become Float.
							contentArray[i] = c.getInt(colIdx);
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							contentArray[i] = c.getFloat(colIdx);
							break;
						case Cursor.FIELD_TYPE_STRING:
							contentArray[i] = c.getString(colIdx);
							break;
						case Cursor.FIELD_TYPE_BLOB:
							contentArray[i] = c.getBlob(colIdx);
							break;
						default:
							/* Use string by default */
							contentArray[i] = c.getString(colIdx);
							break;
					}
				}

				memoryMC.addRow(contentArray);

			} while (c.moveToNext());

			return memoryMC;
		} finally {
			// Runs on every exit, including the early empty return and any exception.
			Utils.closeCursor(c);
		}
	}

	/**
	 * Like update, whereClause is used as written with no bound arguments; returns the number of
	 * deleted rows.
	 */
	public static synchronized int delete(@NonNull Context ctx, @NonNull String table, @NonNull String whereClause) {
		DatabaseWrapper db = getInstance(ctx).getWritableDatabase();

		/* Delete rows */
		return db.delete(table, whereClause, null);
	}

	/**
	 * Stores the block count and block size on every row whose FILENAME equals theFilePath
	 * exactly, and throws when none matches.
	 */
	public static synchronized void setBlocksData(
			@NonNull Context context,
			@NonNull String theFilePath,
			int blocks, int blockSize) {
		DatabaseWrapper db = getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(BLOCKS_COLUMN, blocks);
		values.put(BLOCKSIZE_COLUMN, blockSize);

		if (db.update(
				MASTER_REPLICA_FILES_TABLE_NAME,
				values,
				FILENAME_COLUMN + "=?",
				new String[] {theFilePath}) > 0)
			return;

		throw new SQLiteException("setBlocksData(): No rows were affected!");
	}

	/**
	 * Records theBlock in BLOCK for the rows found by the file's absolute path; no match throws an
	 * SQLiteException.
	 */
	public static synchronized void setBlocksTransferred(@NonNull Context context, @NonNull File theFile, int theBlock) {
		DatabaseWrapper db = getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(BLOCK_COLUMN, theBlock);

		if (db.update(
				MASTER_REPLICA_FILES_TABLE_NAME,
				values,
				FILENAME_COLUMN + "=?",
				new String[] {theFile.getAbsolutePath()}) > 0)
			return;

		throw new SQLiteException("setBlocksTransferred(): No rows were affected!");
	}

	/**
	 * Keeps one cmdlog row per app: it looks up an ID by APPNAME, inserts when none is found, and
	 * otherwise updates every row with that APPNAME.
	 */
	public static synchronized void updateMasterReplicaCmdLog(@NonNull Context context, @NonNull String lastCommand, boolean hasError, String lastError, @NonNull String appName) {
		String createdAt;
		DatabaseWrapper db;
		ContentValues initialValues;
		Cursor cursor = null;
		int existingId = -1;
		int rowsAffected;

		/* Create new or update current row */
		db = getInstance(context).getWritableDatabase();
		createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

		initialValues = new ContentValues();
		initialValues.put(HASERROR_COLUMN, hasError ? 1 : 0);
		initialValues.put(CMDTIME_COLUMN, createdAt);
		initialValues.put(LASTCMD_COLUMN, lastCommand);

		// LASTERROR is written only on error, so a successful command updates the time and command
		// text but leaves the earlier error text in place; HASERROR shows which applies.
		if (hasError)
			initialValues.put(LASTERROR_COLUMN, lastError);

		/* Current structure */
		try {
			cursor = db.queryWithLimit(
					MASTER_REPLICA_CMDLOG_TABLE_NAME,
					new String[]{ID_COLUMN},
					APPNAME_COLUMN + "=?",
					new String[]{appName},
					null,
					null,
					null,
					null
			);
			if (cursor != null && cursor.moveToFirst())
				existingId = cursor.getInt(0); /* 0: Column index */

		} finally {
			Utils.closeCursor(cursor);
		}

		// APPNAME is added only for the insert; the update branch matches on it and leaves it
		// unchanged.
		if (existingId == -1) {
			/* Does not exist, insert info in database */
			initialValues.put(APPNAME_COLUMN, appName);
			db.insertOrThrow(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, initialValues);
			return;
		}

		/* Update info */
		rowsAffected = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, initialValues, APPNAME_COLUMN + "=?", new String[]{appName});

		// Several rows for one app are logged rather than thrown, unlike updateLastSyncOk.
		if (rowsAffected != 1)
			Utils.logMessage("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + rowsAffected);
	}

	/**
	 * Success variant: HASERROR 0 and no error text.
	 */
	public static synchronized void updateMasterReplicaCmdLog(@NonNull Context context, @NonNull String lastCommand, @NonNull String appName) {
		updateMasterReplicaCmdLog(context, lastCommand, false, null, appName);
	}

	/**
	 * Updates every cmdlog row because there is no WHERE clause; it never inserts, so with an
	 * empty table it changes nothing and logs a count of 0.
	 */
	public static synchronized void updateMasterReplicaCmdLogForAllApps(@NonNull Context context, @NonNull String lastCommand, boolean hasError, String lastError) {
		String createdAt;
		DatabaseWrapper db;
		ContentValues values;
		int rowsAffected;

		/* Update the rows of all apps */
		db = getInstance(context).getWritableDatabase();
		createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		values = new ContentValues();
		values.put(HASERROR_COLUMN, hasError ? 1 : 0);
		values.put(CMDTIME_COLUMN, createdAt);
		values.put(LASTCMD_COLUMN, lastCommand);

		if (hasError)
			values.put(LASTERROR_COLUMN, lastError);

		rowsAffected = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, values, null, null);
		Utils.logMessage("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + rowsAffected);
	}

	/**
	 * Always records an error: HASERROR 1 with lastError.
	 */
	public static synchronized void updateStatus(@NonNull Context context, @NonNull String lastCommand, @NonNull String lastError, @NonNull String appName) {
		updateMasterReplicaCmdLog(context, lastCommand, true, lastError, appName);
	}

	/**
	 * Logs a successful logon command for one app.
	 */
	public static synchronized void updateLogonStatus(@NonNull Context context, @NonNull String appName) {
		updateMasterReplicaCmdLog(context, "logon", appName);
	}

	/**
	 * Records a failed logon; a null lastError writes NULL into LASTERROR.
	 */
	public static synchronized void updateLogonStatus(@NonNull Context context, String lastError, @NonNull String appName) {
		updateMasterReplicaCmdLog(context, "logon", true, lastError, appName);
	}

	/**
	 * Marks a failed logon on every app's row at once.
	 */
	public static synchronized void updateLogonStatusForAllApps(@NonNull Context context, String lastError) {
		updateMasterReplicaCmdLogForAllApps(context, "logon", true, lastError);
	}

	/**
	 * Only updates an existing row, so an app with no cmdlog row yet gets no sync time; zero rows
	 * is accepted, while two or more throw.
	 */
	public static synchronized void updateLastSyncOk(@NonNull Context context, @NonNull String appName) {
		DatabaseWrapper db;
		ContentValues initialValues;
		String createdAt;
		int rowsAffected;

		db = getInstance(context).getWritableDatabase();
		createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		initialValues = new ContentValues();
		initialValues.put(LASTSYNCOKTIME_COLUMN, createdAt);
		rowsAffected = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, initialValues, APPNAME_COLUMN + "=?", new String[]{appName});

		if (rowsAffected != 0 && rowsAffected != 1) {
			throw new RuntimeException("Inconsistent number of rows in " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
		}
	}

	/**
	 * Passes the file's absolute path into addFileToQueue, which resolves it against basePath and
	 * applies the same checks; the rows go through the shared instance, and this is returned for
	 * chaining.
	 */
	@Override
	public ReplicaFilesManager addFile(
			@NonNull Context context,
			@NonNull File file,
			@NonNull ReplicaFileType type,
			@NonNull String appName,
			@NonNull String license,
			@NonNull String basePath) {
		addFileToQueue(context, file.getAbsolutePath(), type, appName, license, basePath);
		return this;
	}

	@Override
	public ReplicaFilesManager addFiles(
			@NonNull Context context,
			@NonNull File[] files,
			@NonNull ReplicaFileType type,
			@NonNull String appName,
			@NonNull String license,
			@NonNull String basePath) {
		// Each file is queued separately, so a throw midway leaves the earlier files queued; an
		// empty array does nothing.
		for (File file : files)
			addFileToQueue(context, file.getAbsolutePath(), type, appName, license, basePath);
		return this;
	}

	@Override
	public void onCreate(DatabaseWrapper db) {
		// A null handle is only logged, and the database is left without tables.
		if (db == null) {
			Utils.logMessage(TAG, "Error creating database helper, SQLiteDatabase is null!");
			return;
		}

		// Both tables are created before their indexes, since an index needs its table to exist.
		db.execSql(MASTER_REPLICA_FILES_TABLE_CREATE);

		db.execSql(MASTER_REPLICA_CMDLOG_TABLE_CREATE);

		/* Add indexes */
		db.execSql(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
		db.execSql(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
	}

	/**
	 * Runs when the stored version is higher than DB_VERSION: it copies the database, WAL and
	 * shared-memory files aside under a versioned name, drops every master_ table and recreates
	 * the current schema, so the queue and log start empty.
	 */
	@Override
	public void onDowngrade(DatabaseWrapper db, int oldVersion, int newVersion) {
		final String pathSrc = db.getPath();

		Utils.logMessage("XOneAndroidFramework", "Oops, onDowngrade called for database " + pathSrc + " from version " + oldVersion + " to version " + newVersion + ". This is bad and probably means that this framework version has replaced a newer one. We will now copy the newer database and create a new one.");

		File src = new File(pathSrc);
		// For files.db stored at version 8 this gives the base name files and copies named
		// files_v8.db, files_v8.db-wal and files_v8.db-shm next to the originals.
		String fileName = src.getName().substring(0, src.getName().lastIndexOf('.'));
		String fileNameDest = fileName + "_v" + oldVersion + ".db";
		String fileNameWalSrc = src.getAbsolutePath() + "-wal";
		String fileNameWalDest = fileName + "_v" + oldVersion + ".db-wal";
		String fileNameShmSrc = src.getAbsolutePath() + "-shm";
		String fileNameShmDest = fileName + "_v" + oldVersion + ".db-shm";

		File srcWal = new File(fileNameWalSrc);
		File srcShm = new File(fileNameShmSrc);
		File dest = new File(src.getParent(), fileNameDest);
		File destWal = new File(srcWal.getParent(), fileNameWalDest);
		File destShm = new File(srcShm.getParent(), fileNameShmDest);

		boolean copyDbResult;
		boolean copyWalResult;
		boolean copyShmResult;

		Utils.logMessage("XOneAndroidFramework", "Closing newer database...");

		/* Collect the tables to drop before copying the files */
		final List<String> tableNames = getTableNames(db);

		// Copy results are only logged; the drops below go ahead even if a copy failed.
		copyDbResult = Utils.copyFileSafe(src, dest);
		copyWalResult = Utils.copyFileSafe(srcWal, destWal);
		copyShmResult = Utils.copyFileSafe(srcShm, destShm);

		Utils.logInfo("XOneAndroidFramework", "Copy result:\n" + src.getAbsolutePath() + " " + copyDbResult + "\n" + srcWal.getAbsolutePath() + " " + copyWalResult + "\n" + srcShm.getAbsolutePath() + " " + copyShmResult);

		for (String tableName : tableNames) {
			Utils.logMessage("XOneAndroidFramework", "Dropping table " + tableName + " if exists...");
			db.execSql("DROP TABLE IF EXISTS " + tableName);
		}

		// Rebuilds both tables and their indexes at the current version.
		onCreate(db);
	}

	/**
	 * Each case falls through into the next, so a database at any stored version from 1 to 6 runs
	 * every later step in order.
	 */
	@Override
	public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
		switch(oldVersion) {
			case 1:
				/* Add APPNAME column to database */
				db.execSql("ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD COLUMN APPNAME TEXT");

				/* Fall through */
			case 2:
			case 3:
			case 4:
				/* Create cmdlog table */
				db.execSql("DROP TABLE IF EXISTS " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
				db.execSql(MASTER_REPLICA_CMDLOG_TABLE_CREATE);

				/* Fall through */
			case 5:
				/* Reset cmdlog */
				db.delete(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, null);
				// From versions 1 to 4 the cmdlog table was just recreated with APPNAME, so only
				// version 5 keeps its old table and needs the column; from 5 the steps are: delete
				// the rows, add APPNAME, create the indexes.
				if (oldVersion == 5) {
					db.execSql(MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME);
				}

				/* Fall through */
			case 6:
				/* Add indexes */
				db.execSql(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
				db.execSql(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
				// Version 6 needs only the two indexes; a stored version outside 1 to 6 matches no
				// case, and nothing runs.
				break;
		}
	}

	/**
	 * Lists table names from sqlite_master that start with master_, ignoring case, so both tables
	 * here qualify and sqlite_sequence, created for AUTOINCREMENT, is left alone; an empty result
	 * gives an empty list.
	 */
	private List<String> getTableNames(@NonNull DatabaseWrapper db) {
		List<String> tables;
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

		try {
			if (!cursor.moveToFirst())
				return new ArrayList<>();

			tables = new ArrayList<>();
			String tempName;

			do {
				tempName = cursor.getString(0);
				if (tempName.toLowerCase(Locale.US).startsWith("master_"))
					tables.add(tempName);
			} while (cursor.moveToNext());

		} finally {
			Utils.closeCursor(cursor);
		}

		return tables;
	}
}

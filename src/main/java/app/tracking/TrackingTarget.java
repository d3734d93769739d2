/*
 * Stores location fixes and provider status changes in a database opened through DatabaseHelper,
 * and can also queue each one as a SQL INSERT in master_replica_queue. Table names come from the
 * license ini file; the accuracy threshold and the save and replicate flags come from the app ini
 * file. The constructor creates the two tables when their names are set. Each insert method writes
 * a local row when saveLocally is on, and builds a replica statement for insertReplicaRow when
 * replicate is on. Row and operation ids come from the static generators, seeded with LicenseInfo
 * values.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.dbcipher.DatabaseHelper;
import app.dbcipher.DatabaseWrapper;

import utils.IniFile;
import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public final class TrackingTarget extends DatabaseHelper {
    /**
     * Empty when the license file lacks the key. An empty name skips both table creation and every
     * insert for that table.
     */
    public final String trackingTable;
    public final String statusTable;
    /**
     * The default of -1 turns off the filter in isAccurate; any other value is the largest
     * accuracy accepted.
     */
    public final float minimumAccuracy;
    /**
     * saveLocally defaults to false and replicate to true, so with no settings only the replica
     * queue is written.
     */
    public final boolean saveLocally;
    public final boolean replicate;
    public final LicenseInfo license;

    public TrackingTarget(final Context context,
                          final File file,
                          final IniFile ifhApp,
                          final IniFile ifhLicense) throws FileNotFoundException {

        // The helper is built with version 1 before the arguments are checked, so a null ifhApp is
        // reported only after super runs.
        super(context, file, 1);

        if (ifhApp == null) {
            throw new NullPointerException("ifhApp == null");
        }

        if (ifhLicense == null) {
            throw new NullPointerException("ifhLicense == null");
        }

        // LicenseInfo throws when the license string is missing or not 24 characters, so a bad
        // license stops construction here.
        this.license = new LicenseInfo(context, ifhLicense);

        this.trackingTable = StringUtils.orDefault(ifhLicense.getValue("LocationTrackingTableName"), "");
        this.statusTable = StringUtils.orDefault(ifhLicense.getValue("LocationTrackingStatusTableName"), "");
        // The double is cast to float, so the -1.0 default becomes -1F, the exact value isAccurate
        // compares against.
        this.minimumAccuracy = (float) NumberUtils.parseDouble(ifhApp.getValue("LocationTrackingMinimumAccuracy"), -1.0);
        this.saveLocally = NumberUtils.parseBoolean(ifhApp.getValue("LocationTrackingSaveOnLocalDatabase"), false);
        this.replicate = NumberUtils.parseBoolean(ifhApp.getValue("LocationTrackingReplicate"), true);

        // The database file must already exist and be a regular file; otherwise construction stops
        // before any database is opened.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath() + " does not exist");
        }
        else if (file.isDirectory()) {
            throw new FileNotFoundException(file.getAbsolutePath() + " is a directory");
        }

        setWriteAheadLoggingEnabled(true);

        // Table creation takes the instance lock, the same lock held by the synchronized insert
        // methods.
        synchronized (this) {
            DatabaseWrapper database = getWritableDatabase();

            final StringBuilder stringBuilder = new StringBuilder();

            // CREATE TABLE IF NOT EXISTS makes repeated construction harmless. The table name is
            // concatenated unquoted, so it has to be a plain SQL identifier.
            if (!TextUtils.isEmpty(trackingTable)) {
                stringBuilder.setLength(0);
                stringBuilder
                        .append("CREATE TABLE IF NOT EXISTS ")
                        .append(trackingTable)
                        .append("(")
                        .append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                        .append("PROVIDER TEXT, ")
                        .append("ACCURACY REAL, ")
                        .append("ALTITUDE REAL, ")
                        .append("LATITUDE REAL, ")
                        .append("LONGITUDE REAL, ")
                        .append("BEARING REAL, ")
                        .append("SPEED REAL, ")
                        .append("DATE TEXT, ")
                        .append("TIME TEXT")
                        .append(")");

                database.execSql(stringBuilder.toString());
            }

            if (!TextUtils.isEmpty(statusTable)) {
                // The builder is shared with the tracking-table statement, so it is cleared first.
                stringBuilder.setLength(0);
                stringBuilder
                        .append("CREATE TABLE IF NOT EXISTS ")
                        .append(statusTable)
                        .append("(")
                        .append("ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                        .append("PROVIDER TEXT, ")
                        .append("STATUS TEXT, ")
                        .append("DATE TEXT, ")
                        .append("TIME TEXT")
                        .append(")");

                database.execSql(stringBuilder.toString());
            }
        }

    }

    /**
     * The tables are created in the constructor, so the create and upgrade hooks do nothing.
     */
    @Override
    public void onCreate(final DatabaseWrapper database) {

    }

    @Override
    public void onUpgrade(final DatabaseWrapper db, final int oldVersion, final int newVersion) {

    }

    /**
     * With minimumAccuracy 20, a fix with accuracy 15 passes, one with 25 fails, and one without
     * accuracy fails. With -1, every fix passes.
     */
    public boolean isAccurate(final Location location) {
        if (minimumAccuracy == -1F) {
            return true;
        }

        if (!location.hasAccuracy()) {
            return false;
        }

        return location.getAccuracy() <= minimumAccuracy;
    }

    /**
     * Appends '-' to the prefix, then adds 32-hex-digit random chunks while the length is below
     * maxLength, then truncates. Prefix "AB" with maxLength 10 gives "AB-" plus 7 hex digits. With
     * maxLength 3 it gives just "AB-"; with 2, the prefix itself is cut to "AB".
     */
    public static String generateOperationId(String prefix, int maxLength) {
        StringBuilder result = new StringBuilder().append(prefix).append('-');
        while(result.length() < maxLength) {
            result.append(UUID.randomUUID().toString().replace("-", ""));
        }

        if(result.length() > maxLength) {
            result.delete(maxLength, result.length());
        }

        return result.toString();
    }

    /**
     * Builds "pin-mid-1-" followed by random hex, cuts it to 35 characters and uppercases it. One
     * UUID gives 32 hex digits, so the loop adds a second, making 64. With pin 45 and mid 123, the
     * prefix "45-123-1-" has 9 characters, leaving 26 hex digits.
     */
    public static String generateRowId(int pin, int mid) {
        String prefix = String.format(Locale.US, "%d-%d-1-", pin, mid);
        UUID uuid = UUID.randomUUID();
        StringBuilder result = new StringBuilder(uuid.toString().replaceAll("-", ""));
        while(result.length() < 35) {
            result.append(UUID.randomUUID().toString().replace("-", ""));
        }

        return (prefix + result).substring(0, 35).toUpperCase();
    }

    // Doubles single quotes so a value can sit inside a SQL string literal
    private static String escapeSql(String value) {
        // A null input stays null, and StringBuilder then writes the four characters null between
        // the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    @SuppressLint("SimpleDateFormat")
    public synchronized void insertProviderStatusRow(String sProvider, String sStatus) throws IOException {
        // Without a status table name nothing is stored or queued. A missing provider or status is
        // only logged, never thrown.
        if (TextUtils.isEmpty(statusTable)) {
            return;
        }

        if (TextUtils.isEmpty(sProvider)) {
            TrackingUtils.logMessage("insertProviderStatusRow(): Error, sProvider == null");
            return;
        }

        if (TextUtils.isEmpty(sStatus)) {
            TrackingUtils.logMessage("insertProviderStatusRow(): Error, sStatus == null");
            return;
        }

        // Formats as dd/MM/yyyy and HH:mm:ss from a single current Date, so the date and time
        // parts always agree.
        final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        final java.util.Date date = new java.util.Date();

        final String sDate = dateFormat.format(date);
        final String sTime = timeFormat.format(date);

        final DatabaseWrapper database = getWritableDatabase();

        long nId;

        if (saveLocally) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("PROVIDER", sProvider);
            contentValues.put("STATUS", sStatus);
            contentValues.put("DATE", sDate);
            contentValues.put("TIME", sTime);

            nId = database.insert(statusTable, null, contentValues);
            // A failed local insert returns early and skips replication too. When saveLocally is
            // off, replication goes ahead with no local row.
            if (nId == -1L) {
                TrackingUtils.logMessage("insertProviderEnabledRow(): Error inserting new tracking row, nId == -1");
                return;
            }
        }

        if (replicate) {
            // One fresh id serves as both the ROWID in the statement and the queue row's ROWID,
            // and it is the seed of the operation id.
            String sRowId = generateRowId(license.getPin(), license.getMid());
            // The statement is stored as text, so text values are quoted and escaped here and MID
            // stays unquoted. The LICENSE column gets the full license string, and the PIN column
            // gets the device id.
            String sSentence = new StringBuilder()
                    .append("INSERT INTO ")
                    .append(statusTable)
                    .append("(")
                    .append("ROWID,")
                    .append("PROVIDER,")
                    .append("STATUS,")
                    .append("DATE,")
                    .append("TIME,")
                    .append("MID,")
                    .append("LICENSE,")
                    .append("PIN")
                    .append(") VALUES (")
                    .append("'").append(sRowId).append("',")
                    .append("'").append(escapeSql(sProvider)).append("',")
                    .append("'").append(escapeSql(sStatus)).append("',")
                    .append("'").append(sDate).append("',")
                    .append("'").append(sTime).append("',")
                    .append(license.getMid()).append(",")
                    .append("'").append(escapeSql(license.getLicenseNumber())).append("',")
                    .append("'").append(escapeSql(license.getDeviceId())).append("'")
                    .append(")")
                    .toString();

            insertReplicaRow(database, statusTable, sRowId, sSentence);
        }
    }

    /**
     * Queues one row holding the caller's ROWID, an operation id built from it, the current
     * timestamp, OPER 1, MID, the SQL text and the table name. Unlike a failed local insert in the
     * callers, a failure here throws IOException.
     */
    public final synchronized void insertReplicaRow(DatabaseWrapper database, String sTableName, String sRowId, String sSentence) throws IOException {
        String stringTs = StringUtils.currentTimestamp();
        // A 35-character row id with OperIdLength 100 becomes the row id, "-" and 64 hex digits:
        // exactly 100 characters, so nothing is trimmed.
        String stringOperId = generateOperationId(sRowId, license.getOperIdLength());

        final ContentValues contentValues = new ContentValues();
        contentValues.put("ROWID", sRowId);
        contentValues.put("OPERID", stringOperId);
        contentValues.put("TIMESTAMP", stringTs);
        contentValues.put("OPER", 1);
        contentValues.put("MID", license.getMid());
        contentValues.put("SQL", sSentence);
        contentValues.put("TBL", sTableName);

        long nId = database.insert("master_replica_queue", null, contentValues);
        if (nId == -1L) {
            throw new IOException("insertRowInReplicaQueue(): Error inserting replica row, nId == -1");
        }
    }

    @SuppressLint("SimpleDateFormat")
    public synchronized void insertTrackingRow(final Location location) throws IOException {
        // The early exits mirror insertProviderStatusRow: no table name means nothing is stored or
        // queued, and a null location is logged and dropped.
        if (TextUtils.isEmpty(trackingTable)) {
            return;
        }

        if (location == null) {
            TrackingUtils.logMessage("insertTrackingRow(): Error, location == null");
            return;
        }

        final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // Date and time come from the fix's own timestamp, not from the current clock as for
        // status rows.
        final java.util.Date date = new java.util.Date(location.getTime());

        final String sDate = dateFormat.format(date);
        final String sTime = timeFormat.format(date);

        final DatabaseWrapper database = getWritableDatabase();

        final String sProvider = location.getProvider();
        // Accuracy, bearing and speed are read even when the fix lacks them; Location then reports
        // 0.0, which is stored unchanged.
        final float fltAccuracy = location.getAccuracy();
        final double dblAltitude = location.getAltitude();
        final double dblLatitude = location.getLatitude();
        final double dblLongitude = location.getLongitude();
        final float fltBearing = location.getBearing();
        final float fltSpeed = location.getSpeed();

        long nId;

        if (saveLocally) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("PROVIDER", sProvider);
            contentValues.put("ACCURACY", fltAccuracy);
            contentValues.put("ALTITUDE", dblAltitude);
            contentValues.put("LATITUDE", dblLatitude);
            contentValues.put("LONGITUDE", dblLongitude);
            contentValues.put("BEARING", fltBearing);
            contentValues.put("SPEED", fltSpeed);
            contentValues.put("DATE", sDate);
            contentValues.put("TIME", sTime);

            nId = database.insert(trackingTable, null, contentValues);
            if (nId == -1L) {
                TrackingUtils.logMessage("insertTrackingRow(): Error inserting new tracking row, nId == -1");
                return;
            }
        }

        if (replicate) {
            String sRowId = generateRowId(license.getPin(), license.getMid());
            // Floats and doubles are appended in Java's toString form, so small values can appear
            // as 1.0E-5, which SQL also reads as a number.
            String sSentence = new StringBuilder()
                    .append("INSERT INTO ")
                    .append(trackingTable)
                    .append("(")
                    .append("ROWID,")
                    .append("PROVIDER,")
                    .append("ACCURACY,")
                    .append("ALTITUDE,")
                    .append("LATITUDE,")
                    .append("LONGITUDE,")
                    .append("BEARING,")
                    .append("SPEED,")
                    .append("DATE,")
                    .append("TIME,")
                    .append("MID,")
                    .append("LICENSE,")
                    .append("PIN")
                    .append(") VALUES (")
                    .append("'").append(sRowId).append("',")
                    .append("'").append(escapeSql(sProvider)).append("',")
                    .append(fltAccuracy).append(",")
                    .append(dblAltitude).append(",")
                    .append(dblLatitude).append(",")
                    .append(dblLongitude).append(",")
                    .append(fltBearing).append(",")
                    .append(fltSpeed).append(",")
                    .append("'").append(sDate).append("',")
                    .append("'").append(sTime).append("',")
                    .append(license.getMid()).append(",")
                    .append("'").append(escapeSql(license.getLicenseNumber())).append("',")
                    .append("'").append(escapeSql(license.getDeviceId())).append("'")
                    .append(")")
                    .toString();

            insertReplicaRow(database, trackingTable, sRowId, sSentence);
        }
    }
}

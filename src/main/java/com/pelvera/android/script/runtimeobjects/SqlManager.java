/*
 * Exposes one SQLite database connection to scripts through a single shared database field.
 * OpenDatabase fills that field, either by reusing a connection that ConnectionFactory already has
 * open for the file or by building a new DatabaseWrapper from an options object. The query, write
 * and settings methods then pass through doDatabaseOpenCheck and forward to the wrapper. Invoke
 * maps lower-cased member names onto those Java methods, and GetTypeInfo answers from a static
 * table built once per class. Calling the object as a script function returns a fresh instance
 * with no database, so OpenDatabase must be called on it before anything else.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import connections.ConnectionFactory;
import app.dbcipher.DatabaseWrapper;
import app.dbcipher.SqlCipherHelper;
import sql.ParsedSql;
import typeinfo.FunctionInfoBuilder;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import activitysupport.ErrorReporter;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ExecutionContext;
import activitysupport.ScriptRuntime2;
import activitysupport.ScreenController;
import activitysupport.AppContext;

/**
 * Extends BaseFunction so scripts can call it like a function (see call), and implements
 * IRuntimeObject so the script runtime can describe and invoke its members by name.
 */
@Keep
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class SqlManager extends BaseFunction
        implements IRuntimeObject
{
    /**
     * Shared by every instance and built once when the class loads. Keys are lower-cased names,
     * and values carry each member's name and parameter declarations.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    /**
     * Only used by getScope, which casts it to ScriptRuntime2, and by call, which hands it to the
     * new instance.
     */
    private final IXoneApp appData;
    /**
     * Supplies the user agent and files path for resolving database files. It is also cast to an
     * Android Context for passphrase lookup and used to reach the fragment manager when reporting
     * corruption errors.
     */
    private final AppContext app;

    /**
     * Null until OpenDatabase succeeds. Close does not reset it, so after Close, IsOpen answers
     * from the wrapper's own isOpen().
     */
    private DatabaseWrapper database;

    public SqlManager(AppContext app, IXoneApp xoneApp)
    {
        this.app = app;
        this.appData = xoneApp;

        // Runs for every instance, including those created through call.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds one FunctionInfoBuilder per script method. The numeric second argument of
     * addParameter is passed through unchanged as the parameter's declared type, and the boolean
     * is the same for every parameter here.
     */
    private static Map<String, NamedNode> createTypeInfoData()
    {
        Map<String, NamedNode> mapTypeInfo = new Hashtable<>();

        FunctionInfoBuilder info;

        // OpenDatabase(@Data)
        info = new FunctionInfoBuilder("OpenDatabase", Modes.MODE_SINGLE);
        info.addParameter("Data", 8, false);
        mapTypeInfo.put(info.getName(), info);

        // DoRawQuery(RawQuery)
        info = new FunctionInfoBuilder("DoRawQuery", Modes.MODE_SINGLE);
        info.addParameter("RawQuery", 1, false);
        mapTypeInfo.put(info.getName(), info);

        // Insert(@Data)
        info = new FunctionInfoBuilder("Insert", Modes.MODE_SINGLE);
        info.addParameter("Data", 8, false);
        mapTypeInfo.put(info.getName(), info);

        // Update(@Data)
        info = new FunctionInfoBuilder("Update", Modes.MODE_SINGLE);
        info.addParameter("Data", 8, false);
        mapTypeInfo.put(info.getName(), info);

        // Delete(@Data)
        info = new FunctionInfoBuilder("Delete", Modes.MODE_SINGLE);
        info.addParameter("Data", 8, false);
        mapTypeInfo.put(info.getName(), info);

        // GetVersion()
        info = new FunctionInfoBuilder("GetVersion", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // SetVersion(Version)
        info = new FunctionInfoBuilder("SetVersion", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // IsReadOnly()
        info = new FunctionInfoBuilder("IsReadOnly", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // IsInTransaction()
        info = new FunctionInfoBuilder("IsInTransaction", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // IsDatabaseIntegrityOk()
        info = new FunctionInfoBuilder("IsDatabaseIntegrityOk", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // GetAttachedDbs()
        info = new FunctionInfoBuilder("GetAttachedDbs", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // SetLocale(LanguageTag)
        info = new FunctionInfoBuilder("SetLocale", Modes.MODE_SINGLE);
        info.addParameter("LanguageTag", 1, false);
        mapTypeInfo.put(info.getName(), info);

        // SetMaxSqlCacheSize(Size)
        info = new FunctionInfoBuilder("SetMaxSqlCacheSize", Modes.MODE_SINGLE);
        info.addParameter("Size", 2, false);
        mapTypeInfo.put(info.getName(), info);

        // SetForeignKeyConstraintsEnabled(Enabled)
        info = new FunctionInfoBuilder("SetForeignKeyConstraintsEnabled", Modes.MODE_SINGLE);
        info.addParameter("Enabled", 6, false);
        mapTypeInfo.put(info.getName(), info);

        // IsWriteAheadLoggingEnabled()
        info = new FunctionInfoBuilder("IsWriteAheadLoggingEnabled", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // EnableWriteAheadLogging()
        info = new FunctionInfoBuilder("EnableWriteAheadLogging", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // DisableWriteAheadLogging()
        info = new FunctionInfoBuilder("DisableWriteAheadLogging", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // DoWalCheckpoint()
        info = new FunctionInfoBuilder("DoWalCheckpoint", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // DropIndex(IndexName)
        info = new FunctionInfoBuilder("DropIndex", Modes.MODE_SINGLE);
        info.addParameter("IndexName", 1, false);
        mapTypeInfo.put(info.getName(), info);

        // DropAllIndexes()
        info = new FunctionInfoBuilder("DropAllIndexes", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // IsOpen()
        info = new FunctionInfoBuilder("IsOpen", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // Close()
        info = new FunctionInfoBuilder("Close", Modes.MODE_SINGLE);
        mapTypeInfo.put(info.getName(), info);

        // Keyed by lower-cased name, as GetTypeInfo looks names up.
        Map<String, NamedNode> lowerCased = new Hashtable<>();
        // Uses Locale.US so that lower-casing gives the same key on any device locale. For
        // example, "DoWalCheckpoint" becomes "dowalcheckpoint", which is the form GetTypeInfo
        // produces from the caller's name.
        for (Map.Entry<String, NamedNode> entry : mapTypeInfo.entrySet())
            lowerCased.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
        return lowerCased;
    }

    /**
     * Only tests for null, not whether the wrapper is still open. The message names the calling
     * script method, for example "Insert(): Database is not open yet".
     */
    private void doDatabaseOpenCheck(String method)
    {
        if (database == null)
        {
            throw new IllegalStateException(method + "(): Database is not open yet");
        }
    }

    /**
     * Resolves a script-supplied path against the app files path. The user agent, flag and
     * trailing number are passed to Utils.getFile as they are.
     */
    private File getDatabaseFile(String databasePath)
    {
        return Utils.getFile(
                app.getUserAgent(),
                app.getAppFilesPath(),
                databasePath,
                false,
                4);
    }

    // <editor-fold defaultstate="collapsed" desc="IRuntimeObject implementation">
    @Override
    public NamedNode GetTypeInfo(String memberName)
    {
        // Makes lookups case-insensitive: "getversion", "GetVersion" and "GETVERSION" all reach
        // the same entry. Unknown names give null.
        memberName = memberName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(memberName))
        {
            return mapTypeInfo.get(memberName);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args)
    {
        // This object exposes no properties, so there is never a property manager to return.
        return null;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return "SqlManager";
    }

    @Override
    public ExecutionContext getScope()
    {
        // Requires the IXoneApp given to the constructor to also be a ScriptRuntime2; otherwise
        // this cast throws ClassCastException.
        return ((ScriptRuntime2) this.appData).getExecutionContext();
    }

    @Override
    public Object Invoke(String memberName, int invokeType, Object[] args)
    {
        // A non-zero invokeType is a property access, and this object exposes only methods.
        if (invokeType != 0)
        {
            throw new UnsupportedOperationException("This object has no properties, only methods");
        }

        // The same Locale.US lower-casing as the type table, so the switch labels below must stay
        // all lower-case to match.
        String methodName = memberName.toLowerCase(Locale.US);

        switch (methodName)
        {
            case "opendatabase":
                return openDatabase(args);
            case "dorawquery":
                return doRawQuery(args);
            case "insert":
                return insert(args);
            case "update":
                return update(args);
            case "delete":
                return delete(args);
            // Methods that take no parameters are called without args, so any extra script
            // arguments are dropped.
            case "getversion":
                return getVersion();
            case "setversion":
                return setVersion(args);
            case "isreadonly":
                return isReadOnly();
            case "isintransaction":
                return isInTransaction();
            case "isdatabaseintegrityok":
                return isDatabaseIntegrityOk();
            case "getattacheddbs":
                return getAttachedDbs();
            case "setlocale":
                return setLocale(args);
            case "setmaxsqlcachesize":
                return setMaxSqlCacheSize(args);
            case "setforeignkeyconstraintsenabled":
                return setForeignKeyConstraintsEnabled(args);
            case "iswriteaheadloggingenabled":
                return isWriteAheadLoggingEnabled();
            case "enablewriteaheadlogging":
                return enableWriteAheadLogging();
            case "disablewriteaheadlogging":
                return disableWriteAheadLogging();
            case "dowalcheckpoint":
                return doWalCheckpoint();
            case "dropindex":
                return dropIndex(args);
            case "dropallindexes":
                return dropAllIndexes();
            case "isopen":
                return isOpen();
            case "close":
                return close();
        }

        // Reached for any name without a case above, including a misspelled one. The message keeps
        // the caller's original spelling.
        throw new UnsupportedOperationException("Method " + memberName + " not implemented");
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="BaseFunction implementation">
    @Override
    public Object call(Context context,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args)
    {
        // Script arguments are ignored. The new instance shares app and appData but starts with
        // database null, so it needs its own OpenDatabase call.
        return new SqlManager(app, appData);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Script methods">
    @ScriptAllowed
    public SqlManager openDatabase(Object... args)
    {
        // Used only as the prefix of error messages, so they name the script-facing method.
        String methodName = "OpenDatabase";
        // Together with the count check below, requires exactly one non-null argument: the options
        // object.
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // The options must be a plain script object; any other argument type fails here with
        // ClassCastException.
        NativeObject data = (NativeObject) args[0];

        String databasePath = ScriptObjectUtils.getString(data, "databasePath");
        // Defaults when a key is absent: WAL on, read-write, no create, localized collators kept,
        // new connection, and an empty password that triggers the stored-passphrase lookup below.
        boolean enableWal = ScriptObjectUtils.getBoolean(data, "enableWal", true);
        boolean readOnly = ScriptObjectUtils.getBoolean(data, "readOnly", false);
        boolean createIfNeeded = ScriptObjectUtils.getBoolean(data, "createIfNeeded", false);
        boolean noLocalizedCollators = ScriptObjectUtils.getBoolean(data, "noLocalizedCollators", false);
        boolean useExistingConnection = ScriptObjectUtils.getBoolean(data, "useExistingConnection", false);
        String password = ScriptObjectUtils.getString(data, "password", "");

        // Optional script callable. It is captured as final so the corruption listener lambda can
        // use it later, after this method has returned.
        final Object onCorrupted = ScriptObjectUtils
                .getValue(data, "onDatabaseCorrupted", null);

        // Because enableWal defaults to true, a read-only open must also pass enableWal:false. For
        // example, {databasePath:"a.db", readOnly:true} is rejected here.
        if (enableWal && readOnly)
        {
            throw new IllegalArgumentException(methodName
                    + "(): WAL mode cannot be used when a read only connection is requested");
        }

        if (TextUtils.isEmpty(databasePath))
        {
            throw new IllegalArgumentException(methodName + "(): Empty database path");
        }

        // The file must already exist as a regular file at this point, whatever createIfNeeded
        // says, because this check runs before any connection is built.
        File databaseFile = getDatabaseFile(databasePath);
        if (!databaseFile.exists() || !databaseFile.isFile())
        {
            throw new IllegalArgumentException(
                    methodName + "(): File " + databaseFile.getAbsolutePath() + " doesn't exist");
        }

        if (useExistingConnection)
        {
            // In this branch the password, readOnly, WAL, collator and onDatabaseCorrupted options
            // are not applied; the found connection is used as it is.
            database = ConnectionFactory.findOpenConnection(databaseFile);
            if (database == null)
            {
                throw new IllegalStateException(methodName + "(): Cannot find an open connection");
            }
        }
        else
        {
            if (TextUtils.isEmpty(password))
            {
                // An empty or missing password falls back to a passphrase stored for this file.
                // The cast requires app to be an Android Context.
                password = SqlCipherHelper.readStoredPassphrase((android.content.Context) this.app, databaseFile);
            }

            final DatabaseWrapper.Builder builder = new DatabaseWrapper.Builder()
                    .setDatabaseFile(databaseFile).setPassword(password)
                    .setReadOnly(readOnly)
                    .setCreateIfNeeded(createIfNeeded)
                    .setNoLocalizedCollators(noLocalizedCollators)
                    .setWriteAheadLoggingEnabled(enableWal)
                    .setOnCorruptionListener((db) -> {
                        // Runs the script callback when the database is reported as corrupted
                        try
                        {
                            // With no callback, this SQLException is thrown and at once caught
                            // below, so corruption still reaches the same error reporting as a
                            // failing callback.
                            if (onCorrupted == null)
                            {
                                throw new SQLException(
                                        "Error, database " + db.getPath() + " is corrupted");
                            }

                            XOneJavascript.callObject(onCorrupted);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // Errors go to the screen controller's handleError when a fragment
                            // manager is available, and are only printed otherwise.
                            ErrorReporter er = (ScreenController) app.getFragmentManager();
                            if (er != null)
                            {
                                er.handleError(e);
                            }
                            else e.printStackTrace();
                        }
                    });

            // May yield null, which the check below turns into an IllegalStateException.
            database = builder.build();
        }

        // The reuse branch has already rejected null, so in practice this guards the builder's
        // result.
        if (database == null)
        {
            throw new IllegalStateException(methodName + "(): Error opening database file");
        }

        // Returns this so a script can chain calls, for example openDatabase({...}).getVersion().
        return this;
    }

    @ScriptAllowed
    public ScriptCursorWrapper doRawQuery(Object... args)
    {
        String methodName = "DoRawQuery";
        Utils.checkNullParameters(methodName, args);
        Utils.checkMinParameterCount(methodName, args, 1);

        // Trimmed so that SQL made only of whitespace counts as empty and is rejected below.
        String rawQuery = StringUtils.valueOf(args[0], "").trim();
        String[] bindArgs = null;

        // Every argument after the SQL becomes a positional bind value in order. For example,
        // ("SELECT * FROM t WHERE a=? AND b=?", "x", "y") gives bindArgs ["x","y"]. With only the
        // SQL, bindArgs stays null.
        int length = args.length;
        if (length > 1)
        {
            bindArgs = new String[length - 1];
            for (int i = 1; i < length; i++)
            {
                bindArgs[i - 1] = StringUtils.valueOf(args[i]);
            }
        }

        // Input is validated before the open check, so an empty query reports that error even when
        // no database is open.
        if (TextUtils.isEmpty(rawQuery))
        {
            throw new IllegalArgumentException(methodName + "(): Empty SQL parameter");
        }

        doDatabaseOpenCheck(methodName);

        // The cursor is not closed here; it is handed to ScriptCursorWrapper, so its lifetime
        // follows the returned wrapper.
        Cursor cursor = database.rawQuery(rawQuery, bindArgs);

        return new ScriptCursorWrapper(cursor);
    }

    @ScriptAllowed
    public long insert(Object... args)
    {
        String methodName = "Insert";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // Expects {tableName, fields}, where fields maps column names to values.
        NativeObject data = (NativeObject) args[0];

        String tableName = ScriptObjectUtils.getString(data, "tableName");
        if (TextUtils.isEmpty(tableName))
        {
            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        NativeObject fields = ScriptObjectUtils.getNativeObject(data, "fields");
        if (fields == null)
        {
            throw new IllegalArgumentException(methodName + "(): Empty fields object");
        }

        // Conversion runs before the open check, so input errors are reported even when no
        // database is open.
        ContentValues cv = getValues(fields);

        doDatabaseOpenCheck("Insert");

        // Passes null as the null-column hack and returns whatever the wrapper's insert returns.
        return database.insert(tableName, null, cv);
    }

    @ScriptAllowed
    public long update(Object... args)
    {
        String methodName = "Update";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        NativeObject data = (NativeObject) args[0];

        String tableName = ScriptObjectUtils.getString(data, "tableName");
        if (TextUtils.isEmpty(tableName))
        {
            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        // Both the where clause and its arguments are optional and stay null when the keys are
        // absent. whereArguments fill the ? placeholders in whereClause in order.
        String whereClause = ScriptObjectUtils.getString(data, "whereClause", null);
        String[] whereArgs = ScriptObjectUtils.getStringArray(data, "whereArguments", null);
        NativeObject fields = ScriptObjectUtils.getNativeObject(data, "fields");
        if (fields == null)
        {
            throw new IllegalArgumentException(methodName + "(): Empty fields object");
        }

        ContentValues cv = getValues(fields);

        doDatabaseOpenCheck(methodName);

        return database.update(tableName, cv, whereClause, whereArgs);
    }

    /**
     * Copies each property of the script object into ContentValues, choosing the put overload by
     * the value's runtime class. A value of any class not tested below, such as Long or a nested
     * script object, is left out without error.
     */
    private static ContentValues getValues(NativeObject fields)
    {
        ContentValues cv = new ContentValues();

        for (Map.Entry entry : fields.entrySet())
        {
            String key = entry.getKey().toString();
            Object obj = entry.getValue();
            if (obj == null)
            {
                // An explicit null value writes SQL NULL for that column, which differs from
                // leaving the key out.
                cv.putNull(key);
            }
            else if (obj instanceof CharSequence)
            {
                // CharSequence rather than String, so any script string value that is not a
                // java.lang.String is also stored as text.
                cv.put(key, obj.toString());
            }
            else if (obj instanceof Integer)
            {
                cv.put(key, (Integer) obj);
            }
            else if (obj instanceof Short)
            {
                cv.put(key, (Short) obj);
            }
            else if (obj instanceof Float)
            {
                cv.put(key, (Float) obj);
            }
            else if (obj instanceof Double)
            {
                cv.put(key, (Double) obj);
            }
            else if (obj instanceof Boolean)
            {
                cv.put(key, (Boolean) obj);
            }
            else if (obj instanceof Byte)
            {
                cv.put(key, (Byte) obj);
            }
            else if (obj instanceof byte[])
            {
                cv.put(key, (byte[]) obj);
            }
        }

        return cv;
    }

    @ScriptAllowed
    public long delete(Object... args)
    {
        String methodName = "Delete";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // Takes the same tableName, whereClause and whereArguments keys as Update, but no fields.
        NativeObject data = (NativeObject) args[0];

        String tableName = ScriptObjectUtils.getString(data, "tableName");
        if (TextUtils.isEmpty(tableName))
        {
            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        String whereClause = ScriptObjectUtils.getString(data, "whereClause", null);
        String[] whereArgs = ScriptObjectUtils.getStringArray(data, "whereArguments", null);

        doDatabaseOpenCheck(methodName);

        // Returns the wrapper's delete result widened to long.
        return database.delete(tableName, whereClause, whereArgs);
    }

    @ScriptAllowed
    public int getVersion()
    {
        String methodName = "GetVersion";

        doDatabaseOpenCheck(methodName);

        return database.getVersion();
    }

    @ScriptAllowed
    public SqlManager setVersion(Object... args)
    {
        String methodName = "SetVersion";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // Unlike Insert and Update, the open check here runs before the argument is converted, so
        // with no database a bad version reports "not open" first.
        doDatabaseOpenCheck(methodName);

        // A value NumberUtils cannot turn into an integer gives null and is rejected below.
        Integer version = NumberUtils.toInteger(args[0], null);
        if (version == null)
        {
            throw new IllegalArgumentException(methodName + "(): Empty version argument");
        }

        database.setVersion(version);

        return this;
    }

    @ScriptAllowed
    public boolean isReadOnly()
    {
        String methodName = "IsReadOnly";

        doDatabaseOpenCheck(methodName);

        return database.isReadOnly();
    }

    @ScriptAllowed
    public boolean isInTransaction()
    {
        String methodName = "IsInTransaction";

        doDatabaseOpenCheck(methodName);

        return database.inTransaction();
    }

    @ScriptAllowed
    public boolean isDatabaseIntegrityOk()
    {
        String methodName = "isDatabaseIntegrityOk";

        doDatabaseOpenCheck(methodName);

        return database.isDatabaseIntegrityOk();
    }

    @ScriptAllowed
    public NativeArray getAttachedDbs()
    {
        String methodName = "GetAttachedDbs";

        doDatabaseOpenCheck(methodName);

        // Each entry maps a database name to its path. An empty map gives an empty array.
        Map<String, String> mapAttachedDbs = database.getAttachedDbs();
        Set<Map.Entry<String, String>> setDbs = mapAttachedDbs.entrySet();
        NativeArray jsArr = new NativeArray(setDbs.size());
        int index = 0;
        for (Map.Entry<String, String> dbInfo : setDbs)
        {
            String dbName = dbInfo.getKey();
            String dbPath = dbInfo.getValue();

            // Each entry becomes {name, path} at the next array index, in the map's iteration
            // order.
            NativeObject jsObject = new NativeObject();
            ScriptableObject.putProperty(jsObject, "name", dbName);
            ScriptableObject.putProperty(jsObject, "path", dbPath);

            ScriptableObject.putProperty(jsArr, index++, jsObject);
        }

        return jsArr;
    }

    @ScriptAllowed
    public SqlManager setLocale(Object... args)
    {
        String methodName = "SetLocale";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // Splits on '-' or '_' so "en-US" and "en_US" both give Locale("en", "US"). A single part
        // such as "en" gives a language-only Locale, and parts after the second are ignored.
        String sLocale = StringUtils.valueOf(args[0]);
        String[] localeParts = sLocale.split("[-_]");
        Locale locale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(sLocale);

        doDatabaseOpenCheck(methodName);

        database.setLocale(locale);

        return this;
    }

    @ScriptAllowed
    public SqlManager setMaxSqlCacheSize(Object... args)
    {
        String methodName = "SetMaxSqlCacheSize";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // The size is converted by NumberUtils.toInt before the open check and passed to the
        // wrapper without a range check.
        int maxSqlCacheSize = NumberUtils.toInt(args[0]);

        doDatabaseOpenCheck(methodName);

        database.setMaxSqlCacheSize(maxSqlCacheSize);

        return this;
    }

    @ScriptAllowed
    public SqlManager setForeignKeyConstraintsEnabled(Object... args)
    {
        String methodName = "SetForeignKeyConstraintsEnabled";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // NumberUtils.toBoolean decides how numbers, strings or booleans from the script map to
        // the flag.
        boolean enabled = NumberUtils.toBoolean(args[0]);

        doDatabaseOpenCheck(methodName);

        database.setForeignKeyConstraintsEnabled(enabled);

        return this;
    }

    @ScriptAllowed
    public boolean isWriteAheadLoggingEnabled()
    {
        String methodName = "IsWriteAheadLoggingEnabled";

        doDatabaseOpenCheck(methodName);

        return database.isWriteAheadLoggingEnabled();
    }

    @ScriptAllowed
    public SqlManager enableWriteAheadLogging()
    {
        String methodName = "EnableWriteAheadLogging";

        doDatabaseOpenCheck(methodName);

        database.enableWriteAheadLogging();

        return this;
    }

    @ScriptAllowed
    public SqlManager disableWriteAheadLogging()
    {
        String methodName = "DisableWriteAheadLogging";

        doDatabaseOpenCheck(methodName);

        database.disableWriteAheadLogging();

        return this;
    }

    @ScriptAllowed
    public boolean doWalCheckpoint()
    {
        String methodName = "DoWalCheckpoint";

        doDatabaseOpenCheck(methodName);

        // Rejects read-only connections before calling walCheckpoint, which needs write access.
        if (database.isReadOnly())
        {
            throw new IllegalStateException(methodName + "(): Database is open in read-only mode. " +
                    "WAL checkpointing requires write access");
        }

        return database.walCheckpoint();
    }

    @ScriptAllowed
    public SqlManager dropIndex(Object... args)
    {
        String methodName = "DropIndex";
        Utils.checkNullParameters(methodName, args);
        // Accepts one or more index names, each as a separate argument.
        Utils.checkParameterCountRange(methodName, args, 1, -1);

        // Null or empty names are skipped. If none remain, the method returns without checking
        // that a database is open.
        List<String> indexNames = new ArrayList<>(args.length);
        for (Object indexNameObj : args)
        {
            String indexName = StringUtils.valueOf(indexNameObj, null);
            if (!TextUtils.isEmpty(indexName))
            {
                indexNames.add(indexName);
            }
        }
        if (indexNames.isEmpty())
        {
            return this;
        }

        doDatabaseOpenCheck(methodName);

        // All drops share one transaction. If any DROP INDEX throws, setTransactionSuccessful is
        // skipped, and the finally block ends the transaction without the success mark.
        database.beginTransaction();
        try
        {
            for (String indexName : indexNames)
            {
                // Names are placed into the statement text as given, so each must already be a
                // valid index identifier.
                database.execSQL("DROP INDEX " + indexName);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        return this;
    }

    @ScriptAllowed
    public SqlManager dropAllIndexes()
    {
        String methodName = "DropAllIndexes";

        doDatabaseOpenCheck(methodName);

        // Lists every index recorded in sqlite_master for the main database.
        Cursor indexCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type == 'index'", null);

        List<String> indexNames;

        try
        {
            // An empty result returns early; the finally block still closes the cursor on these
            // early returns.
            int count = indexCursor.getCount();
            if (count <= 0)
            {
                return this;
            }

            if (!indexCursor.moveToFirst())
            {
                return this;
            }

            int indexNameIdx = indexCursor.getColumnIndexOrThrow("name");

            // Every name is collected and the cursor closed before any index is dropped, so no
            // query is left open while the DDL runs.
            indexNames = new ArrayList<>(count);
            do
            {
                String indexName = indexCursor.getString(indexNameIdx);
                if (!TextUtils.isEmpty(indexName))
                {
                    indexNames.add(indexName);
                }
            }
            while (indexCursor.moveToNext());
        }
        finally
        {
            Utils.closeSafely(indexCursor);
        }

        // Uses the same all-in-one transaction pattern as DropIndex.
        database.beginTransaction();
        try
        {
            for (String indexName : indexNames)
            {
                database.execSQL("DROP INDEX " + indexName);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        return this;
    }

    @ScriptAllowed
    public boolean isOpen()
    {
        // The only script method that works without an open database; it reports false instead of
        // throwing.
        if (database == null)
        {
            return false;
        }

        return database.isOpen();
    }

    @ScriptAllowed
    public SqlManager close()
    {
        String methodName = "Close";

        doDatabaseOpenCheck(methodName);

        // Leaves database set, so later calls pass the open check and reach the closed wrapper.
        database.close();

        return this;
    }

    @ScriptAllowed
    public void doBatchParseSqls(Object... args)
    {
        String methodName = "DoBatchParseSqls";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        // Null and undefined are rejected separately; any other non-array value fails at the
        // NativeArray cast below.
        Object sqlArgument = args[0];
        if (sqlArgument == null)
        {
            throw new IllegalArgumentException(methodName + "(): Empty SQL parameter");
        }
        else if (sqlArgument instanceof Undefined)
        {
            throw new IllegalArgumentException(
                    methodName + "(): SQL parameter must not be undefined");
        }

        NativeArray jsSqls = (NativeArray) sqlArgument;

        int numObjects = jsSqls.size();

        for (int i = 0; i < numObjects; i++)
        {
            Object obj = jsSqls.get(i);
            String rawQuery;
            // A null element stops the whole batch, reporting its zero-based position.
            if (obj == null)
            {
                throw new IllegalArgumentException(
                        methodName + "(): Null SQL sentence at array position " + i);
            }

            rawQuery = obj.toString();

            if (TextUtils.isEmpty(rawQuery))
            {
                throw new IllegalArgumentException(
                        methodName + "(): Empty SQL sentence at array position " + i);
            }

            // A fresh parser per sentence, so nothing parsed earlier affects the next one.
            int parseResult = new ParsedSql("ROWID").parse(rawQuery);
            if (parseResult == -1)
            {
                throw new IllegalArgumentException("Error parsing " + parseResult);
            }
        }
    }

    @ScriptAllowed
    public void doBatchRawQueries(Object... args)
    {
        // Runs each SQL string in the array with execSQL, in array order, inside one transaction.
        String methodName = "DoBatchRawQueries";
        Utils.checkNullParameters(methodName, args);
        Utils.checkParameterCount(methodName, args, 1);

        NativeArray jsSqls = (NativeArray) args[0];
        if (jsSqls == null)
        {
            throw new IllegalArgumentException(
                    methodName + "(): Empty SQL parameter");
        }

        // The open check comes before the transaction begins, so an unopened database fails
        // without touching any transaction.
        doDatabaseOpenCheck(methodName);

        int numObjects = jsSqls.size();
        String rawQuery;

        // A null or empty element throws in the middle of the loop. For example, ["CREATE TABLE
        // a(x)", ""] runs element 0 and then throws at position 1, so setTransactionSuccessful is
        // skipped for the whole batch.
        database.beginTransaction();
        try
        {
            for (int i = 0; i < numObjects; i++)
            {
                Object obj = jsSqls.get(i);
                if (obj == null)
                {
                    throw new IllegalArgumentException(
                            methodName + "(): Null SQL sentence at array position " + i);
                }

                rawQuery = obj.toString();

                if (TextUtils.isEmpty(rawQuery))
                {
                    throw new IllegalArgumentException(
                            methodName + "(): Empty SQL sentence at array position " + i);
                }

                database.execSQL(rawQuery);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            // Always runs, so the transaction begun above is ended on both the success and the
            // failure path.
            database.endTransaction();
        }
    }
    // </editor-fold>
}

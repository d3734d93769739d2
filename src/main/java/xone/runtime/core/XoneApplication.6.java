package xone.runtime.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import cache.ExpressionCache;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptConverters;
import dbutils.RecordsetUtils;

import exceptions.ScriptException2;
import exceptions.XoneException;

import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.IntentSource;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XoneActivityHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;

import app.data2.QueryParams;
import scripting.ScriptContextHolder;

import utils.LanguageBundle;
import utils.NumberUtils;
import utils.StringUtils;

import app.xml2.NodeUtils;
import app.xml2.XmlDocument;

import xone.runtime.events.EventOnPushRegistered;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
    public String appName;
    public String entIdColl;
    public boolean initialized;
    public XmlNode appNode;
    public String userIdColl;
    public boolean userIdCollExplicit;
    public String currentCollName;
    public String currentFieldName;
    public int currentRow;
    public ExpressionCache appMachineLearningData;
    public boolean active;
    public boolean enabled;
    public boolean debugAttached;
    public String activeContextName;
    public int mid;
    public String encodedData;
    public int dbId;
    public String securityMode;
    public int tabsMode;
    public Map collections3;
    public Map bindings;
    public boolean replicating;
    public String description;
    public String datemask;
    public Map collectionCache;
    public Map collPropValueCache;
    public boolean cacheEnabled;
    public XoneDataObject company2;
    public String appPath = "";
    public String filesPath = "";
    public Map cachedValues;
    public final Map cachedResults;
    public final Set runningThreads;
    public ResourceLoader2 fileSystem;
    public StringBuilder buffer;
    public final Vector errorList;
    public ThreadLocal contextLocal;
    public ThreadLocal contextHolder;
    public Map hashtableMap;
    public ResourceLoader debuggerHandler;
    public boolean debuggerEnabled;
    public Map runtimeObjects;
    public Context context;
    public boolean charWidthCompatibility;

    // Collects the ids of the entity and of all its descendants, comma separated.
    public final String getEntIdColl2(String parentId) {
        try {
            if (!company2.FieldExists("IDPADRE")) {
                return parentId;
            }
            String sql = "SELECT " + currentFieldName + " FROM ##PREF##" + currentCollName + " WHERE IDPADRE=" + parentId + " AND " + currentFieldName + " <>" + parentId;
            XoneConnectionData connection = company2.getOwnerCollection().getConnection();
            Recordset recordset = connection.CreateRecordset(connection.PrepareSqlString(sql));
            String result;
            try {
                if (recordset == null) {
                    String msg = debuggerHandler.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateEntIdColl");
                    throw new XoneException(-7676, msg);
                }
                result = "";
                while (recordset.next()) {
                    String childId = String.format("%d", RecordsetUtils.getLong(recordset, currentFieldName));
                    if (!StringUtils.isEmpty(result)) {
                        result = result + ",";
                    }
                    result = result + getEntIdColl2(childId);
                }
                recordset.close();
            } catch (Exception e) {
                if (recordset != null) {
                    try {
                        recordset.close();
                    } catch (DbException ignored) {
                    }
                }
                throw e;
            }
            if (StringUtils.isEmpty(result)) {
                result = parentId;
            }
            return result.contains(",") ? StringUtils.appendToList(result, parentId) : result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public boolean setReplicationState(boolean replicating, int mid, int dbId) {
        this.replicating = replicating;
        if (replicating) {
            XoneConnectionData conn = GetConnection();
            if (conn == null) {
                this.mid = mid;
                this.dbId = dbId;
            } else {
                conn.setMID(mid);
                conn.setDBID(dbId);
                conn.setIsReplicating(true);
            }
        }
        return true;
    }

    public Object runExecuteSql(Object[] sql) {
        checkParamsPresent("ExecuteSQL", sql);
        checkParamCount("ExecuteSQL", sql, 1);
        XoneConnectionData conn = GetConnection();
        String sqlStatement = expandPlaceholders(StringUtils.asString(sql[0]));
        return conn.ExecuteSqlString(sqlStatement);
    }

    public final void onPushRegistered(String pushToken, XoneDataObject userContext, List deviceIDs) {
        try {
            if (pushToken == null) {
                Utils.logMessage("XOneAndroidFramework", "XoneApplication.registerPush(): onSuccess invoked with empty result. Ignoring.");
                return;
            }
            if (deviceIDs.isEmpty()) {
                return;
            }
            for (Object idInfo : deviceIDs) {
                Pair pair = (Pair) idInfo;
                EventOnPushRegistered ev = new EventOnPushRegistered();
                ev.pushToken = pushToken;
                executeScriptFunction("registerPush", pair.first, new QueryParams(userContext), ev);
            }
        } catch (Exception ex) {
            AppContext app = getAndroidApp();
            if (app == null) {
                ex.printStackTrace();
                return;
            }
            Activity currentActivity = app.getActivity();
            if (currentActivity instanceof ErrorReporter) {
                ((ErrorReporter) currentActivity).showError(ex);
                return;
            }
            ex.printStackTrace();
        }
    }

    @Override
    public void addEntryPointCollection(XmlNode cond, String collName) {
        if (collectionCache == null) {
            collectionCache = new HashMap();
        }
        NodeUtils.buildConditionMap(collectionCache, cond, collName);
    }

    @Override
    public void addLoginCollection(XmlNode cond, String collName) {
        if (collPropValueCache == null) {
            collPropValueCache = new HashMap();
        }
        NodeUtils.buildConditionMap(collPropValueCache, cond, collName);
    }

    @Override
    public void addToRunningThreads(AsyncTask task) {
        if (task == null) {
            return;
        }
        runningThreads.add(task);
    }

    @Override
    public String evaluate(String message, String defaultValue) {
        return debuggerHandler.fetch(message, defaultValue);
    }

    // Builds the id list from the entity's siblings up through its chain of parents.
    public final String getEntIdLevel2(String rootId) throws Exception {
        String result = rootId;
        XoneDataObject company = this.company2;
        if (company == null) {
            return rootId;
        }
        if (!company.FieldExists("IDPADRE")) {
            return rootId;
        }
        Object parentValue = this.company2.getProperty("IDPADRE");
        if (parentValue == null) {
            return rootId;
        }
        String currID = this.company2.formatValue(parentValue);
        if (StringUtils.isEmpty(currID)) {
            return rootId;
        }
        if (currID.charAt(0) != '\'') {
            if (NumberUtils.toLong(parentValue) == 0L) {
                return rootId;
            }
        } else if (currID.length() == 2) {
            return rootId;
        }
        String sql = String.format("SELECT %s FROM ##PREF##%s WHERE IDPADRE=%s AND ID<>%s", currentFieldName, currentCollName, currID, rootId);
        XoneConnectionData connection = this.company2.getOwnerCollection().getConnection();
        String preparedSql = connection.PrepareSqlString(sql);
        Recordset recordset = null;
        try {
            recordset = connection.CreateRecordset(preparedSql);
            if (recordset == null) {
                throw new Exception(debuggerHandler.fetch("SYS_MSG_APP_ENTIDLEVELFAILED_01",
                        "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
            }
            while (recordset.next()) {
                Object siblingValue = recordset.getValue(currentFieldName, currentRow);
                String siblingId = this.company2.formatValue(siblingValue);
                if (!StringUtils.isEmpty(result)) {
                    result = result + ",";
                }
                result = result + siblingId;
            }
            recordset.close();
            recordset = null;

            do {
                result = StringUtils.appendToList(result, currID);
                if (recordset != null) {
                    recordset.close();
                    recordset = null;
                }

                recordset = connection.CreateRecordset(connection.PrepareSqlString("SELECT IDPADRE FROM ##PREF##" + currentCollName
                        + " WHERE " + currentFieldName + "=" + currID));
                if (recordset == null) {
                    throw new Exception(debuggerHandler.fetch("SYS_MSG_APP_ENTIDLEVELFAILED_01",
                            "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
                }

                if (recordset.next()) {
                    Object valueIdPadre = recordset.getValue("IDPADRE", currentRow);
                    if (valueIdPadre == null) {
                        break;
                    }

                    String valueIdString = this.company2.formatValue(valueIdPadre);
                    if (StringUtils.isEmpty(valueIdString)) {
                        break;
                    }

                    if (valueIdString.charAt(0) == '\'') {
                        if (valueIdString.length() == 2) {
                            break;
                        }

                        if (valueIdString.equals(currID)) {
                            break;
                        }
                    } else if (NumberUtils.toLong(valueIdPadre) == 0L || valueIdPadre.equals(NumberUtils.parseNumber(currID))) {
                        break;
                    }

                    currID = valueIdString;
                }
            } while (recordset.next());

            recordset.close();
            return result;
        } catch (Exception ex) {
            if (recordset != null) {
                try {
                    recordset.close();
                } catch (DbException ignored) {
                }
            }
            throw ex;
        }
    }

    public final boolean isAllowed(XmlNode node) {
        boolean allowed = true;
        return allowed;
    }

    public final Object runFailWithMessage(Object[] os) {
        checkParamsPresent("FailWithMessage", os);
        checkParamCount("FailWithMessage", os, 2);
        setError(NumberUtils.toInt(os[0]), StringUtils.asString(os[1]));
        return null;
    }

    public final void reportScriptError(Exception wrappedEx) {
        Utils.logMessage("XOneAndroidFramework", "Internal stack trace:");
        wrappedEx.printStackTrace();
        String errorMsg = wrappedEx.getMessage();
        String format = this.debuggerHandler.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::RunScript");
        if (errorMsg != null) {
            format = format.concat(errorMsg);
        }
        format = format.concat("\r\n");
        Utils.logMessage("XOneAndroidFramework", "RunScript() exception message:");
        this.appendConsole(format);
    }

    @ScriptAllowed
    public void bind(Object... os) {
        Utils.checkNullParams("bind", os);
        int i = 2;
        Utils.checkParamCount("bind", os, 2);
        if (bindings == null) {
            bindings = new ConcurrentHashMap<>();
        }
        String name = StringUtils.asString(os[0]);
        List list;
        if (bindings.containsKey(name)) {
            list = (List) bindings.get(name);
        } else {
            list = null;
        }
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            bindings.put(name, list);
        }
        Object callback = os[1];
        ArrayList arguments = new ArrayList<>();
        if (os.length > 2) {
            for (; i < os.length; i++) {
                arguments.add(ScriptConverters.convert(os[i]));
            }
        }
        list.add(new Pair(callback, arguments));
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return ((ScriptContextHolder) contextHolder.get()).getExecutionContext();
    }

    public Object runGetCollection(Object[] os) {
        if (os == null) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", "AppData::GetCollection");
            throw new XoneException(-90107, msg);
        }
        if (os.length != 1) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "AppData::GetCollection");
            throw new XoneException(-90108, msg);
        }
        Object name = os[0];
        if (!(name instanceof String)) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH",
                    "AppData::GetCollection(): Invalid parameter of type " + os[0].getClass().getSimpleName());
            throw new XoneException(-90109, msg);
        }
        return GetCollection(name.toString());
    }

    public void setBufferText(String text) {
        if (this.buffer == null) {
            this.buffer = new StringBuilder();
        } else {
            this.buffer.setLength(0);
        }

        if (!StringUtils.isEmpty(text)) {
            this.buffer.append(text);
        }
    }

    @Override
    public boolean checkStackValueClass(Class param) {
        if (param != null && this.errorList != null) {
            if (this.errorList.isEmpty()) {
                return false;
            } else {
                Object errorObject = this.errorList.elementAt(0);
                return errorObject == null ? false : param.isInstance(errorObject);
            }
        } else {
            return false;
        }
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCollPropValueCaches();
    }

    @ScriptAllowed
    public XoneDataCollection createCollection(Object... os) {
        return createCollection2("createCollection", os);
    }

    @ScriptAllowed
    public Object createObject(String databaseId) {
        RuntimeObjectFactory currentStack = getCallStack();
        return currentStack == null ? null : currentStack.lookupRuntimeObject(databaseId);
    }

    @Override
    public InputStream openAsset(String name, boolean cached) {
        return XoneApplication.class.getResourceAsStream(name);
    }

    public final String getParentIdString() {
        XoneDataObject company = this.company2;
        if (company == null) {
            return "";
        }
        long parentId = company.GetLong("IDPADRE");
        if (parentId == 0L) {
            return this.company2.GetObjectIdString();
        }
        return String.format("%d", parentId);
    }

    // Names that the script runtime reserves for its own objects.
    public final boolean isReservedName(String name) {
        String[] reserved = {"this", "thisdatacoll", "user", "err", "ui", "application"};
        for (int i = 0; i < 6; i++) {
            if (name.equalsIgnoreCase(reserved[i])) {
                return true;
            }
        }
        return false;
    }

    public final String runGetMessage(Object[] os) {
        checkParamsPresent("GetMessage", os);
        int length = os.length;
        String defaultValue;
        if (length != 1) {
            if (length != 2) {
                String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "GetMessage");
                throw new XoneException(-92123, msg);
            }
            defaultValue = StringUtils.asString(os[1]);
        } else {
            defaultValue = "";
        }
        String key = StringUtils.asString(os[0]);
        return debuggerHandler.fetch(key, defaultValue);
    }

    public void setLanguage(String language) {
        ResourceLoader messages = debuggerHandler;
        if (messages == null) {
            debuggerHandler = new LanguageBundle(language);
            return;
        }
        if (!messages.getLanguage().equals(language)) {
            debuggerHandler = new LanguageBundle(language);
        }
    }

    @ScriptAllowed
    public String decryptString(Object... os) {
        return decryptString2(os);
    }

    @Override
    public void setContextState(int state) {
        ScriptContextHolder holder = (ScriptContextHolder) contextHolder.get();
        if (holder != null) {
            holder.setState(state);
        }
    }

    // Builds the comma-separated ids of the users that the given user may see.
    public String generateUserIdString(String idList, long userId) {
        XoneDataCollection collection = getAliasedCollection("Usuarios");
        boolean listEmpty = StringUtils.isEmpty(idList);
        String emptyText = "";
        String userIdText;
        boolean hasParentField;
        String result;
        if (listEmpty) {
            userIdText = String.format("%d", userId);
            if (collection == null) {
                return userIdText;
            }
            hasParentField = collection.FieldExists("IDPADRE");
            result = userIdText;
        } else {
            result = null;
            userIdText = "";
            hasParentField = true;
        }
        boolean fullAccess;
        if (collection != null) {
            result = String.format("%d", userId);
            XoneDataObject user = collection.get(result);
            if (user != null) {
                fullAccess = (NumberUtils.toLong(user.getProperty("DERECHOS")) & 0xffL) == 255L;
                if (!fullAccess && NumberUtils.toLong(user.GetPropertyValue("%LEVEL3")) != 0L) {
                    fullAccess = true;
                }
            } else {
                fullAccess = false;
            }
        } else {
            fullAccess = false;
        }
        String sql;
        if (fullAccess) {
            sql = "SELECT " + collection.getIdFieldName() + " FROM " + collection.getTableName() + " WHERE ID <>" + userId;
        } else {
            if (!hasParentField) {
                return userIdText;
            }
            sql = "SELECT " + collection.getIdFieldName() + " FROM " + collection.getTableName() + " WHERE IDPADRE=" + userId;
        }
        try {
            Recordset recordset = collection.getConnection().CreateRecordset(sql);
            if (recordset == null) {
                String msg = debuggerHandler.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
                        .replace("{0}", "CXoneApplication::GenerateUserIdString");
                throw new XoneException(-18181, msg);
            }
            while (recordset.next()) {
                long childId = recordset.getLong(collection.getIdFieldName());
                String childIdText = String.format("%d", childId);
                if (!fullAccess) {
                    result = generateUserIdString(result, childId);
                } else {
                    if (!StringUtils.isEmpty(result)) {
                        result = result + ",";
                    }
                    result = result + childIdText;
                }
            }
            recordset.close();
            String prefix;
            if (!StringUtils.isEmpty(idList) && !StringUtils.isEmpty(result)) {
                prefix = idList + ",";
            } else {
                prefix = idList;
            }
            return (prefix != null ? prefix : emptyText) + result;
        } catch (XoneException ex) {
            throw ex;
        } catch (Exception ex) {
            String message = ex.getMessage();
            String msg = debuggerHandler.fetch("SYS_MSG_GENERALFAIL", "{0} failed. ")
                    .replace("{0}", "CXoneApplication::GenerateUserIdString");
            String fullMessage = !TextUtils.isEmpty(message) ? msg.concat(message) : msg;
            throw new XoneException(-10111, ex, fullMessage);
        }
    }

    public boolean loadApp(String appName, InputStream in, boolean bindingFlag) {
        XmlDocument doc = XmlDocument.create();
        doc.load(context, appName, in, bindingFlag);
        XmlNode node = doc.getXmlNode();
        appNode = node.createTextNode("app");
        if (appNode == null && node.getName().equals("app")) {
            appNode = node;
        }
        return this.loadMappings(appNode);
    }

    public Object runGlobalMacro(Object[] os) {
        if (os == null) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", "GlobalMacro");
            throw new XoneException(-90104, msg);
        }
        if (os.length != 1) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "GlobalMacro");
            throw new XoneException(-90105, msg);
        }
        return resolveSpecialValue(StringUtils.asString(os[0]));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @ScriptAllowed
    public String encryptString(Object... os) {
        return encryptString2(os);
    }

    @ScriptAllowed
    public XoneError error() {
        return getError();
    }

    @ScriptAllowed
    public Object executeSql(Object... os) {
        return runExecuteSql(os);
    }

    @ScriptAllowed
    public void exit(Object... os) {
        AppContext androidApp = getAndroidApp();
        int resultCode = 0;
        Utils.checkParamCountRange("Exit", os, 0, 2);
        if (androidApp == null) {
            return;
        }
        XoneActivityHost host = androidApp.getActivityHost();
        if (host == null) {
            return;
        }
        if (os != null) {
            String result = StringUtils.asStringOrDefault(os[0], "OK");
            Intent targetIntent = ((IntentSource) os[1]).getTargetIntent();
            // OK maps to -1, CANCELLED to 0 and FIRST_USER to 1
            if (result.compareTo("OK") == 0) {
                resultCode = -1;
            } else if (result.compareTo("CANCELLED") != 0) {
                if (result.compareTo("FIRST_USER") != 0) {
                    throw new IllegalArgumentException("Exit(): Unknown result code " + result);
                }
                resultCode = 1;
            }
            host.setResultAndFinish(resultCode, targetIntent);
        } else {
            host.finish();
        }
    }

    @Override
    public void pushRuntimeObject(IRuntimeObject object) {
        ((ScriptContextHolder) contextHolder.get()).addRuntimeObject(object);
    }

    public void buildUserIdColl(long userId) {
        if (!userIdCollExplicit) {
            userIdColl = generateUserIdString(null, userId);
        }
    }

    public final void loadMessages() throws IOException, JSONException {
        InputStream in = fileSystem.openAsset("app_ml.json", cacheEnabled);
        if (in == null) {
            return;
        }

        try {
            appMachineLearningData = new ExpressionCache(in, appPath);
        } finally {
            Utils.closeSafely(in);
        }
    }

    public final boolean runLoadMessageFile(Object[] os) {
        checkParamsPresent("LoadMessageFile", os);
        checkParamCount("LoadMessageFile", os, 2);
        String language = StringUtils.asString(os[0]);
        String fileName = StringUtils.asString(os[1]);
        setLanguage(language);
        InputStream stream = fileSystem.openAsset(fileName, cacheEnabled);
        return debuggerHandler.load(stream);
    }

    @ScriptAllowed
    public Object failWithMessage(Object... os) {
        Utils.checkParams("FailWithMessage", os, 2);
        int code = NumberUtils.toIntOrDefault(os[0], 0);
        String message = StringUtils.asStringOrDefault(os[1], "");
        setError(code, message);
        throw new ScriptException2(code, message);
    }

    @Override
    public void log(int errCode, String errDesc) {
        XoneError callStackError = this.getError();
        if (callStackError == null) {
            return;
        }

        callStackError.setNumber(errCode);
        callStackError.setDescription(errDesc);
        callStackError.setFailedSql((String) null);
    }

    public final byte[] getDecodedBytes(byte[] data) {
        byte[] result = null;
        try {
            if (!StringUtils.isEmpty(encodedData)) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                StringUtils.decodeTo(encodedData, stream);
                result = stream.toByteArray();
            }
        } catch (Exception e) {
            // A value that cannot be decoded yields null.
        }
        return result;
    }
}

package xone.runtime.core;

import activitysupport.ArgumentValidator;
import activitysupport.Constants;
import activitysupport.ContentProvider2;
import activitysupport.CssParseException;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptRuntime2;
import activitysupport.SecurityContext;
import activitysupport.StyleSheet;
import activitysupport.ValueProvider;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import app.debug.DebugFrame;
import app.debug.PropertyDumper;
import activitysupport.ScriptDebugger;

import vbs.runtime.EvaluationStatement;
import vbs.runtime.VariableSymbol;
import vbs.runtime2.NamedIntSet;
import vbs.runtime2.ObjectScope;

import session.DebugSession;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.data2.DebugConnection;
import app.data2.TextState;

import engine.ScriptEngineHolder;

import exceptions.ExceptionWrapper;

import expressions.ExpressionCache;

import extensions.Extension;

import helpers.CalendarUtils;
import helpers.LanguageBundle;
import helpers.NumberUtils;
import helpers.StringUtils;
import helpers.ValueFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import errors.XoneException;

import app.xml2.NodeUtils;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2,
        Resettable, ContentProvider2, Parcelable {
    public static final HashSet connectionKeywords = buildConnectionKeywords();

    public static final HashSet fieldKeywords = buildFieldKeywords();

    public static final AtomicInteger idCounter = new AtomicInteger(268435456);

    public static final ParcelCreator CREATOR = new ParcelCreator();

    public IRuntimeObject ownerObject;

    public XoneDataObject company;

    public String entryPointName;

    public XoneDataObject currentUser;

    public String startCollName;

    public String entIdColl;

    public boolean exiting;

    public String entIdLevel;

    public boolean loggedOn;

    public XmlNode rootNode;

    public String entIdOwner;

    public boolean restarting;

    public String languageCode;

    public String connString;

    public String datemask;

    public boolean initialized;

    public String currentCollName;

    public String currentFieldName;

    public int currentRow;

    public String license;

    public boolean replicaDebugMode;

    public Map collections;

    public DebugSession securityConfig;

    public boolean busy;

    public ExpressionCache appMachineLearningData;

    public boolean busy2;

    public boolean debugBreakAtStart;

    public String downloadFileURL;

    public boolean debugFlag;

    public boolean isInitialized;

    public boolean cssLoaded;

    public String tempName;

    public int configFormat;

    public String fbMapPath;

    public int loadCount;

    public boolean forceUpdate;

    public String securityMode;

    public int tabsMode;

    public VariableSymbol timeValue;

    public Map collectionSets;

    public VariableSymbol dateValue;

    public VariableSymbol sourceFiles;

    public Map connections;

    public VariableSymbol scriptFiles;

    public Map cachedResults;

    public ObjectScope networkState;

    public ServerSocket serverSocket;

    public Map cachedObjects;

    public Map cacheMap;

    public Extension extension;

    public boolean loadVB;

    public boolean debugMode;

    public boolean cssExtendsDefaultNodes;

    public int currentLevel;

    public String lastError;

    public boolean loaded;

    public String blockExpr;

    public XmlNode appNode;

    public boolean syncing;

    public Map openTransactions;

    public XmlNode mappingsNode;

    public Map hashTables;

    public int pendingCount;

    public TextState debugContext;

    public boolean cacheEnabled;

    public XoneDataObject currentEnterprise;

    public String appPath = "";

    public String appVersion = "";

    public String scriptLanguage = "VBScript";

    public final String platform;

    public Map hashtableMap;

    public final Map cachedValues;

    public String dataVersion;

    public int maxItems;

    public int depth;

    public boolean autoCommit;

    public boolean replicating;

    public boolean autoCommitEnabled;

    public final Set runningThreads;

    public ResourceLoader2 fileSystem;

    public boolean compressed;

    public String applicationName;

    public Map connectionMap;

    public final Map collections4;

    public final Map collIndexFiles;

    public final Map collPropValueCache;

    public ValueFormatter executor;

    public StringBuilder buffer;

    public final Vector errorList;

    public ThreadLocal contextLocal;

    public ThreadLocal contextHolder;

    public Map nodeEndLine;

    public Map globalMacros;

    public final int port;

    public final Semaphore executionLock;

    public final Object debugLock;

    public List debugContexts;

    public ThreadLocal debugContextLocal;

    public List breakpointList;

    public final AtomicInteger callCounter;

    public ResourceLoader debuggerHandler;

    public List cssFiles;

    public Map cachedValues2;

    public Map conditionalCssFiles;

    public String visualConditions;

    public String defaultVisualCondition;

    public final List collections2;

    public boolean charWidthCompatibility;

    public final Map conditionLists;

    public Map nodeCache;

    public Map macroCache;

    public boolean loggingEnabled;

    public Context context;

    public RuntimeObjectFactory eventSink;

    public boolean debugAttached;

    public XoneApplication(ResourceLoader2 fileSystem, Context context, RuntimeObjectFactory eventSink) {
        this.platform = "android";
        this.hashtableMap = new Hashtable<>();
        this.cachedValues = new ConcurrentHashMap<>();
        this.dataVersion = "1";
        this.maxItems = 100;
        this.depth = 35;
        this.autoCommit = true;
        this.replicating = false;
        this.autoCommitEnabled = true;
        this.runningThreads = new HashSet<>();
        Utils.logMessage("XOneAndroidFramework", "A new AppData is being instantiated.");
        this.fileSystem = fileSystem;
        if (fileSystem == null) {
            this.fileSystem = this;
        }

        this.context = context;
        this.compressed = false;
        this.eventSink = eventSink;
        this.applicationName = "XOne Android  Application";

        this.connectionMap = new Hashtable<>();
        this.collections4 = new Hashtable<>();
        this.collIndexFiles = new Hashtable<>();
        this.collPropValueCache = new Hashtable<>();
        this.executor = new ValueFormatter();
        this.buffer = new StringBuilder();
        this.errorList = new Vector<>();
        this.contextLocal = new ThreadLocal<>();
        this.contextHolder = new ThreadLocal<>();
        this.nodeEndLine = new Hashtable<>();
        this.globalMacros = new Hashtable<>();
        this.port = 7797;
        this.executionLock = new Semaphore(1);
        this.debugLock = new Object();
        this.debugContexts = new ArrayList<>();
        (this.debugContextLocal = new ThreadLocal<>()).set(new TextState("MainThread"));
        this.getDebugContext().setMaxLines(4);
        this.debugContexts.add(this.getDebugContext());
        this.breakpointList = new ArrayList<>();
        this.callCounter = new AtomicInteger(0);
        this.debuggerHandler = new LanguageBundle("EN");
        this.cssFiles = new ArrayList<>();
        this.cachedValues2 = new Hashtable<>();
        this.conditionalCssFiles = new Hashtable<>();
        this.visualConditions = "";
        this.defaultVisualCondition = "";
        this.collections2 = new ArrayList<>();
        this.charWidthCompatibility = false;
        this.debugAttached = false;
        this.conditionLists = new Hashtable<>();
        this.nodeCache = new Hashtable<>();
        this.macroCache = new Hashtable<>();
        this.loggingEnabled = true;
        this.runningThreads.clear();
    }

    public static int nextId() {
        return idCounter.addAndGet(1);
    }

    public static ScriptEngineHolder currentEngine() {
        try {
            return ScriptEngineHolder.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Resolves built-in script objects such as Timer, Now, Date and Time.
     */
    private IRuntimeObject resolveRuntimeObject(String name) {
        if (this.networkState == null) {
            this.networkState = new ObjectScope(this);
        }

        if (this.networkState.hasObject(name)) {
            return this.networkState;
        }
        RuntimeObjectFactory factory = this.eventSink;
        if (factory != null && factory.getRuntimeObject(name) != null) {
            return this.eventSink.getRuntimeObject(name);
        }
        String lowerName = name.toLowerCase();
        if (lowerName.equals("timer")) {
            if (this.scriptFiles == null) {
                this.scriptFiles = new VariableSymbol(name, null, this);
            }

            VariableSymbol timer = this.scriptFiles;

            try {
                timer.setValue(this.secondsSinceMidnight());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return timer;
        }
        if (!lowerName.equals("now") && !lowerName.equals("date") && !lowerName.equals("time")) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        VariableSymbol result;
        if (lowerName.equals("date")) {
            CalendarUtils.truncateToDate(calendar);
            if (this.dateValue == null) {
                this.dateValue = new VariableSymbol(name, null, this);
            }

            try {
                this.dateValue.setValue(calendar);
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = this.dateValue;
        } else if (lowerName.equals("time")) {
            calendar.set(5, 0);
            calendar.set(2, 0);
            calendar.set(1, 0);
            if (this.sourceFiles == null) {
                this.sourceFiles = new VariableSymbol(name, null, this);
            }

            try {
                this.sourceFiles.setValue(calendar);
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = this.sourceFiles;
        } else {
            if (this.timeValue == null) {
                this.timeValue = new VariableSymbol(name, null, this);
            }

            try {
                this.timeValue.setValue(calendar);
            } catch (Exception e) {
            }

            result = this.timeValue;
        }

        try {
            result.setValue(calendar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static class ParcelCreator implements Parcelable.Creator {
        @Override
        public XoneApplication createFromParcel(Parcel parcel) {
            return new XoneApplication(parcel);
        }

        @Override
        public XoneApplication[] newArray(int size) {
            return new XoneApplication[size];
        }
    }

    public static HashSet buildFieldKeywords() {
        HashSet keywords = new HashSet();
        keywords.add("mapcol");
        keywords.add("mapfld");
        keywords.add("bit");
        keywords.add("formula");
        keywords.add("name");
        keywords.add("group");
        keywords.add("frame");
        keywords.add("type");
        keywords.add("linkedto");
        keywords.add("linkedfield");
        return keywords;
    }

    public static int parseDayPart(String value) {
        int result;
        if (TextUtils.isEmpty(value)) {
            result = 0;
        } else {
            result = NumberUtils.toInt(value.substring(22, 24));
        }

        return result;
    }

    public static int parseYearPart(String value) {
        int result;
        if (TextUtils.isEmpty(value)) {
            result = 0;
        } else {
            result = NumberUtils.toInt(value.substring(18, 22));
        }

        return result;
    }

    public static StyleSheet findStyleSheet(String name, List styleSheets) {
        for (StyleSheet styleSheet : (List<StyleSheet>) styleSheets) {
            if (name.compareTo(styleSheet.getName()) == 0) {
                return styleSheet;
            }
        }

        return null;
    }

    public static HashSet buildConnectionKeywords() {
        HashSet keywords = new HashSet();
        keywords.add("connection");
        keywords.add("objname");
        keywords.add("updateobj");
        keywords.add("progid");
        keywords.add("stringkey");
        keywords.add("loadall");
        keywords.add("withopen");
        keywords.add("idfieldname");
        keywords.add("useextdata");
        return keywords;
    }

    public Object secondsSinceMidnight() {
        long now = Calendar.getInstance().getTime().getTime();
        Calendar midnight = Calendar.getInstance();
        midnight.set(11, 0);
        midnight.set(12, 0);
        midnight.set(13, 0);
        midnight.set(14, 0);
        long midnightTime = midnight.getTime().getTime();
        long seconds = (now - midnightTime) / 1000L;
        return Long.valueOf(seconds).doubleValue();
    }

    @Override
    public XoneDataObject LogonUser(String login, String password, String messageText) throws Exception {
        return this.LogonUser(login, password, messageText, false);
    }

    @Override
    public XoneError getError() {
        ThreadLocal errorLocal = this.contextLocal;
        if (errorLocal == null) {
            return null;
        } else {
            XoneError error = (XoneError) errorLocal.get();
            if (error == null) {
                error = new XoneError();
                this.contextLocal.set(error);
            }

            return error;
        }
    }

    @Override
    public void AddBreakpoint(String name, int line) {
        NamedIntSet breakpoints = this.findCollectionDescriptor(name);
        if (breakpoints == null) {
            breakpoints = this.findCollectionDescriptor(name);
            if (breakpoints == null) {
                breakpoints = new NamedIntSet(name);
                this.breakpointList.add(breakpoints);
            }
        }

        breakpoints.addValue(line);
    }

    @Override
    public void AddNewCssParserByFileName(StyleSheet styleSheet) {
        if (styleSheet != null) {
            this.cssFiles.add(styleSheet);
        }
    }

    @Override
    public void AddVisualCondition(String condition) {
        if (!StringUtils.isEmpty(condition)) {
            StringBuilder builder = new StringBuilder();
            builder.append(this.visualConditions);
            builder.append(":");
            builder.append(condition);
            this.visualConditions = builder.toString();
            this.cachedValues.clear();
            this.cachedValues2.clear();
            Iterator iterator = this.collections4.keySet().iterator();

            XoneDataCollection collection;
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                collection = (XoneDataCollection) this.collections4.get(key);
                if (collection != null) {
                    collection.ClearCaches();
                }
            }

            this.rebuildVisualConditions();
        }

    }

    public final boolean setDebugStep(int mode) {
        this.getDebugContext().setMaxLines(mode);
        return true;
    }

    public String resolveSpecialValue(String key) {
        if (this.globalMacros == null) {
            this.globalMacros = new Hashtable();
        }

        String cached = (String) this.globalMacros.get(key);
        String result;
        if (cached != null) {
            result = cached;
        } else if ("##MID##".equals(key)) {
            XoneConnectionData connection = this.GetConnection();
            if (connection != null) {
                String mid = String.valueOf(connection.getMID());
                this.globalMacros.put("##MID##", mid);
                result = mid;
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public XoneDataObject LogonUser(String login, String password, String messageText, boolean skipPasswordCheck) throws Exception {
        XoneDataCollection users = this.getAliasedCollection("Usuarios");
        if (users == null) {
            throw new Exception(this.debuggerHandler.translate("SYS_MSG_APP_LOGONNOUSERCOLL", messageText));
        }
        if (users.getConnection() instanceof DebugConnection) {
            users.getConnection().addExtendedProperty("logincall", "true");
        }

        XoneDataObject user = users.get("LOGIN", login);
        users.getConnection().removeExtendedProperty("logincall");
        if (user == null) {
            throw new Exception(this.debuggerHandler.translate("SYS_MSG_APP_LOGONUSERNOTFOUND", messageText).replace("{0}", login));
        }
        if (!skipPasswordCheck) {
            ArgumentValidator validator;
            if (user instanceof ArgumentValidator) {
                validator = (ArgumentValidator) user;
            } else {
                validator = null;
            }
            if (validator != null) {
                if (!validator.validate(new Object[]{password})) {
                    return null;
                }
            } else {
                String storedPassword = (String) user.get("PWD");
                if (StringUtils.isEmpty(password)) {
                    if (!StringUtils.isEmpty(storedPassword)) {
                        return null;
                    }
                } else if (!password.equals(storedPassword)) {
                    return null;
                }
            }
        }

        this.currentUser = user;
        if (users.getConnection() instanceof DebugConnection) {
            try {
                if (this.currentUser != null) {
                    users.getConnection().addExtendedProperty("xoneuser", this.currentUser.GetRawStringField("LOGIN"));
                    users.getConnection().addExtendedProperty("xonepass", this.currentUser.GetRawStringField("PWD"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        XoneDataObject enterprise = user.getMappedObject("IDEMPRESA");
        if (enterprise == null) {
            return user;
        }
        this.setCurrentEnterprise(enterprise);
        return user;
    }

    public SecurityContext getSecurityContext() {
        return null;
    }

    @Override
    public void Break(boolean pressed) {
        TextState debugState = this.getDebugContext();
        debugState.setSelectable(true);
        debugState.setVisible(true);
        debugState.setPressed(pressed);
        debugState.setMaxLines(1);
    }

    public String mapUserClassName(String className) {
        String result;
        if (StringUtils.isEmpty(this.securityMode)) {
            result = className;
        } else if (!this.securityMode.equalsIgnoreCase("strong")) {
            result = className;
        } else {
            result = className;
            if (className.equals("XoneUser")) {
                result = "XoneStrongUser";
            }
        }

        return result;
    }

    public void runLogonActions() {
        XmlNode collProps = this.appNode.createTextNode("collprops");
        if (collProps != null) {
            XmlNodeList collNodes = collProps.getElementsByName("coll");

            for (int i = 0; i < collNodes.count(); ++i) {
                XmlNode collNode = collNodes.get(i);
                if (collNode.createTextNode("onlogon") != null) {
                    String collName = NodeUtils.getAttribute(collNode, "name");
                    XoneDataCollection collection = this.GetCollection(collName);
                    if (collection != null) {
                        collection.ExecuteCollAction("onlogon");
                    }
                }
            }
        }

    }

    public Set collectParentSets(XoneDataCollection collection) {
        if (this.collectionSets == null) {
            return null;
        } else {
            String name = collection.getName();
            Set ownSet = (Set) this.collectionSets.get(name);
            XoneDataCollection parent = collection.getParentCollection();
            if (parent == null) {
                return ownSet;
            } else {
                Set parentSet = this.collectParentSets(parent);
                if (parentSet == null) {
                    return ownSet;
                } else if (ownSet == null) {
                    return parentSet;
                } else {
                    ownSet.addAll(parentSet);
                    return ownSet;
                }
            }
        }
    }

    @Override
    public boolean CheckBreakpoint(String name, int line) {
        if (this.debugContext != null) {
            TextState currentState = this.getDebugContext();
            if (!this.debugContext.equals(currentState)) {
                return false;
            }
        }

        NamedIntSet breakpoints = this.findCollectionDescriptor(name);
        boolean result;
        if (breakpoints == null) {
            result = false;
        } else {
            result = breakpoints.containsValue(line);
        }

        return result;
    }

    @Override
    public void ClearCollPropValueCache(String collName) {
        if (this.autoCommitEnabled) {
            if (!this.cachedValues.containsKey(collName)) {
                ConcurrentHashMap cache = new ConcurrentHashMap();
                this.cachedValues.put(collName, cache);
            } else {
                Map cache = (Map) this.cachedValues.get(collName);
                if (cache != null) {
                    cache.clear();
                }
            }
        }

    }

    @Override
    public void ClearCollPropValueCaches() {
        if (this.autoCommitEnabled) {
            this.cachedValues.clear();
            this.cachedValues2.clear();
        }

    }

    @Override
    public boolean ContainsError() {
        ThreadLocal errorLocal = this.contextLocal;
        return errorLocal == null ? false : errorLocal.get() != null;
    }

    public final void checkParamCount(String functionName, Object[] params, int expectedCount) {
        if (params.length != expectedCount) {
            String message = this.debuggerHandler.translate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", functionName);
            throw new XoneException(-92119, message);
        }
    }

    public final StyleSheet loadCssFile2(File sourceFile, File cacheFile, String path, String condition, boolean replaceDefaults) {
        try {
            InputStream stream = this.fileSystem.openAsset(path, this.cacheEnabled);
            if (stream == null) {
                throw new XoneException(-100, "File not Found: " + path);
            } else {
                StringBuilder message;
                StyleSheet styleSheet;
                try {
                    styleSheet = new StyleSheet(path, stream, condition, replaceDefaults);
                } catch (CssParseException e) {
                    throw e;
                } catch (Exception e) {
                    String summary = Utils.getExceptionSummary(e);
                    message = new StringBuilder();
                    message.append("Error loading CSS file: ");
                    message.append(path);
                    message.append("\r\n");
                    message.append(summary);
                    throw new XoneException(-100, e, message.toString());
                }

                PersistableBundleCompat bundle = new PersistableBundleCompat();
                String crc = Utils.computeFileDigest(sourceFile, "crc", false);
                bundle.putString("crc", crc);
                bundle.putParcelable("data", styleSheet);
                bundle.saveToBinaryFile(cacheFile, 2);
                return styleSheet;
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public String DevelopObjectValue(Object value, String format) {
        return this.executor.format(value, format, true);
    }

    public final void checkParamsPresent(String functionName, Object[] params) {
        if (params == null) {
            StringBuilder message = new StringBuilder();
            message.append("Error de ejecución. Faltan parámetros para '");
            message.append(functionName);
            message.append("'");
            throw new XoneException(-92113, message.toString());
        }
    }

    public final byte[] getLocalVariables() {
        byte[] result;
        if (this.contextHolder == null) {
            result = null;
        } else {
            Utils.logMessage("XOneAndroidFramework", " +++ GetLocalVariables Enter.");
            TextState pausedState = null;
            synchronized (this.debugLock) {
                TextState state = this.debugContext;
                if (state != null && state.isBatching()) {
                    pausedState = this.debugContext;
                }
            }

            if (pausedState != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (pausedState.getPriority() == 2) {
                    ScriptDebugger debugger = (ScriptDebugger) XOneJavascript.getEngineState();
                    if (debugger != null) {
                        DebugFrame frame = debugger.getPausedContext().getFrame();
                        if (frame != null) {
                            PropertyDumper.dumpProperties(stream, debugger, frame.getActivationObject(), 0);
                        }
                    }
                } else {
                    List names = pausedState.getSpan().getScope().getVariableNames();
                    if (names != null) {
                        for (int i = 0; i < names.size(); ++i) {
                            String name = (String) names.get(i);
                            ValueProvider provider = (ValueProvider) pausedState.getSpan().getScope().lookup(name, Constants.ENABLED_VALUE);
                            Object value = null;
                            try {
                                value = provider.getValue();
                            } catch (Exception e) {
                            }

                            String text = "Empty";
                            if (value != null) {
                                text = value.toString();
                            }

                            try {
                                StringUtils.writeString(name, stream);
                                stream.write(0);
                                StringUtils.writeString(text, stream);
                                stream.write(0);
                            } catch (IOException e) {
                            }
                        }
                    }
                }

                result = stream.toByteArray();
                Utils.closeQuietly(stream);
                Utils.logMessage("XOneAndroidFramework", " +++ GetLocalVariables Out.");
            } else {
                result = null;
            }
        }

        return result;
    }

    public final void rebuildVisualConditions() {
        String key = this.visualConditions.trim();
        if (!StringUtils.isEmpty(key)) {
            if (!this.conditionLists.containsKey(key)) {
                String[] conditions = this.visualConditions.split(":");
                int end = conditions.length - 1;
                ArrayList subsequences = new ArrayList();

                for (int start = 0; start <= end; ++start, --end) {
                    this.collectAllSubsequences(conditions, start, end, subsequences);
                }

                this.conditionLists.put(key, subsequences);
            }
        }
    }

    public String getCurrentForm() {
        return this.entIdColl;
    }

    public final void clearCurrentState() {
        this.entIdColl = null;
        this.entIdLevel = null;
        this.entIdOwner = null;
        this.currentEnterprise = null;
        this.currentCollName = null;
        this.currentFieldName = null;
        this.currentRow = 0;
        this.company = null;
    }

    public final EvaluationStatement getVbFunction(String name) {
        EvaluationStatement result;
        if (this.collections.containsKey("vbscript")) {
            Map functions = (Map) this.collections.get("vbscript");
            if (functions == null) {
                result = null;
            } else if (functions.containsKey(name)) {
                result = (EvaluationStatement) functions.get(name);
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    public String expandPlaceholders(String text) {
        String result;
        if (!text.contains("##")) {
            result = text;
        } else {
            Iterator iterator = this.globalMacros.keySet().iterator();

            String value;
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                value = (String) this.globalMacros.get(key);
                text = text.replaceAll(key, value);
            }

            text = this.replaceUserTokens(text);
            result = text;
        }

        return result;
    }
}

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
import vbs.runtime.NamedIntSet;
import vbs.runtime.ObjectScope;

import app.debug.DebugSession;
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

import app.data.DebugConnection;
import app.data.TextState;

import activitysupport.ScriptEngine;

import errors.ExceptionWrapper;

import data.ExpressionCache;

import extensions.Extension;

import utils.CalendarUtils;
import helpers.LanguageBundle;
import utils.NumberUtils;
import utils.StringUtils;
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

import exceptions.XoneException;

import app.xml.NodeUtils;
import vbs.runtime.DebugEvaluateStatement;
import vbs.runtime.NamedRuntimeObject;
import parsing.ContentNodeLookup;
import appsupport.UserInterfaceObject;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import activitysupport.ScriptMethod;
import activitysupport.StyleRule;
import activitysupport.SourceLocatedException;
import activitysupport.NamedNode;
import appsupport.SqlDataSource;
import app.data.GpsConnectionData;
import app.data.RssConnectionData;
import appsupport.ProxyConnectionData;
import parsing.ConnectionStringParser;
import app.state.AppState;
import vbs.runtime.PropertyRuntimeObject;
import activitysupport.Modes;
import typeinfo.FunctionInfoBuilder;
import activitysupport.JavaCompilerLoader;
import activitysupport.ScriptDebugController;
import activitysupport.StepAction;
import vbs.runtime.ReservedWords;
import app.data.QueryParams;
import app.data.FooterHelper;
import debugger.ExecutionLog;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import lombok.SneakyThrows;
import org.mozilla.javascript.ScriptableObject;
import errors.XoneScriptException;
import app.script.ScriptConverters;
import app.xml.TreeNode;
import activitysupport.Disposable;
import activitysupport.ScriptNode;
import vbs.runtime.FunctionSymbol;
import vbs.runtime.ScriptFunction;
import app.script.IncludeFile;
import android.os.AsyncTask;
import android.util.Pair;
import java.util.Date;
import org.mozilla.javascript.Scriptable;
import android.app.Activity;
import android.content.Intent;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import recordsets.RecordsetUtils;
import exceptions.ScriptException2;
import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.IntentSource;
import activitysupport.XoneActivityHost;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import app.xml.XmlDocument;
import xone.runtime.events.EventOnPushRegistered;
import java.util.Arrays;
import app.script.ScriptObjectUtils;
import protocol.PacketWriter;
import engine.CollectionLoadException;
import android.util.Log;
import com.android.xone.statesaver.StateBundle;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArraySet;
import org.mozilla.javascript.NativeObject;
import app.http.HttpClient;
import activitysupport.ActivityLauncher;
import xone.runtime.callbacks.GoogleSignInTask;
import app.script.JsUtils;
import security.PolicyEntry;
import security.PolicyMap;
import security.SecurityConfig;
import security.SecurityPolicy;
import vbs.runtime.ScriptElement;
import vbs.runtime.StatementBlock;
import vbs.runtime.StatementCompiler;
import hostrules.ValueSet;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StrictMode;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.runtime.activities.RestartActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import framework.ScriptModule;
import security.DomainConfig;
import security.NetworkConfig;
import security.SslConfig;
import streams.IntByteStream;
import utils.IniFile;
import util.ParcelHelper;
import org.mozilla.javascript.Wrapper;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2,
        Resettable, ContentProvider2, Parcelable {
    /**
     * Holds the same nine words as blockedNames but comes from a separate call to
     * buildConnectionKeywords, so the two are distinct sets and a change to one does not reach the
     * other.
     */
    public static final HashSet connectionKeywords = buildConnectionKeywords();

    /**
     * Holds the same words as collectionKeywords but comes from a separate call to
     * buildFieldKeywords, so it is a distinct set.
     */
    public static final HashSet fieldKeywords = buildFieldKeywords();

    /**
     * Shared by every instance because it is static. nextId increments before it reads, so the
     * first id handed out in a process is 268435457 and ids keep rising from there.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(268435456);

    /**
     * Parcelable requires this public static field; the platform calls it to rebuild an instance
     * through the Parcel constructor.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator();

    public IRuntimeObject ownerObject;

    /**
     * The object that setCurrentObject finds through the IDMONEDA field of the current object;
     * getCurrency returns it and clearCurrentState nulls it.
     */
    public XoneDataObject company;

    public String entryPointName;

    public XoneDataObject currentUser;

    public String startCollName;

    /**
     * Comma-separated ids that getEntIdColl2 builds from the current object and its descendants.
     * When setEntIdColl gives a non-empty value, entIdCollExplicit keeps setCurrentObject from
     * overwriting it.
     */
    public String entIdColl;

    public boolean exiting;

    /**
     * Id list that getEntIdLevel2 builds from siblings and ancestors. A non-empty value from
     * setEntIdLevel sets loaded, which stops setCurrentObject from clearing or recomputing it.
     */
    public String entIdLevel;

    public boolean loggedOn;

    /**
     * Root of the configuration document that LoadConfigFile parses. loadCollection,
     * getOrCreateCollection and GetConfigurationNode read its collprops child, so they depend on
     * LoadConfigFile having run.
     */
    public XmlNode rootNode;

    /**
     * Parent id text from getParentIdString, unless setEntIdOwner set it explicitly.
     */
    public String entIdOwner;

    public boolean restarting;

    public String languageCode;

    /**
     * Database path from the master ini file: the ConnString value with backslashes turned into
     * slashes, or bd/gestion.db when empty. getDataBasePath returns it and getMainConnectionString
     * resolves it into a sqlite connection string.
     */
    public String connString;

    /**
     * Date mask that createConnectionData forces on the main connection and gives to any other
     * connection that has none of its own.
     */
    public String datemask;

    /**
     * Set from the app node's sql-profiler attribute; isSqlProfilerMode reports it.
     */
    public boolean initialized;

    /**
     * Object name of the current object. getEntIdColl2 and getEntIdLevel2 build their table names
     * from it, so setCurrentObject must have set it before they run.
     */
    public String currentCollName;

    /**
     * Id field name of the current object, used as the selected and compared column in the entity
     * id queries.
     */
    public String currentFieldName;

    /**
     * 1 when the owner collection's stringkey property parses as true, otherwise 0; getEntIdLevel2
     * passes it as the second argument of Recordset.getValue.
     */
    public int currentRow;

    public String license;

    public boolean replicaDebugMode;

    /**
     * Maps the lower-case script language to a map from include path to compiled statement. It is
     * null until loadIncludeFiles creates it, and runScript and LoadConfigFile call
     * loadIncludeFiles whenever they find it null.
     */
    public Map collections;

    /**
     * Built by loadSecurityConfig only when the app node has include-security-config nodes; while
     * it is null, applySecurityPolicy does nothing.
     */
    public SecurityConfig securityConfig;

    /**
     * Initialize sets it to true once a connection to the main database has opened; isReady
     * returns it.
     */
    public boolean busy;

    /**
     * Parsed from app_ml.json by loadMessages; stays null when that file is absent.
     */
    public ExpressionCache appMachineLearningData;

    public boolean busy2;

    public boolean debugBreakAtStart;

    public String downloadFileURL;

    /**
     * Set from the app node's log-memory-usage attribute; when true, runScript logs a memory
     * report at each stage of a VBScript run.
     */
    public boolean debugFlag;

    /**
     * Set to true at the start of TerminateApp and back to false if termination fails;
     * isTerminating returns it.
     */
    public boolean isInitialized;

    public boolean cssLoaded;

    public String tempName;

    /**
     * File format given to LoadConfigFile. A value of 2 makes loadCollectionNode look for .xne
     * collection files before .xml ones, and the value is also the version given to collections
     * built from inline nodes.
     */
    public int configFormat;

    public String fbMapPath;

    /**
     * Script optimization level. It comes from the script-optimization-level attribute, otherwise
     * -1 for a debuggable app and 9 for others, and is then clamped to the range -1..13.
     */
    public int loadCount;

    public boolean forceUpdate;

    /**
     * When it equals strong, ignoring case, mapUserClassName turns XoneUser into XoneStrongUser;
     * an empty or different value leaves class names as given.
     */
    public String securityMode;

    public int tabsMode;

    /**
     * Symbol returned for the name Now; resolveRuntimeObject creates it once and refreshes its
     * value at every lookup.
     */
    public VariableSymbol timeValue;

    /**
     * Maps a collection name to the set of form names that addListener registered;
     * collectParentSets unions these sets along the parent chain.
     */
    public Map collectionSets;

    /**
     * Symbol returned for Date, created once and refreshed at every lookup.
     */
    public VariableSymbol dateValue;

    /**
     * Symbol returned for Time, created once and refreshed at every lookup.
     */
    public VariableSymbol sourceFiles;

    /**
     * Maps a connection name to its connection data. The main connection sits under
     * XoneConnectionData.MAIN_CONNECTION, which is the key GetConnection reads, and
     * registerConnection replaces any entry of the same name.
     */
    public Map connections = new Hashtable();

    /**
     * Symbol returned for Timer, created once and refreshed at every lookup.
     */
    public VariableSymbol scriptFiles;

    /**
     * Maps a file name from collindex.xml to that file's parsed root node. loadPreloadedConfig
     * fills it lazily, so each file is parsed once until loadCollIndex starts a new map.
     */
    public Map cachedResults;

    /**
     * Created on first use by resolveRuntimeObject and consulted before any other source, so a
     * name it holds shadows both the runtime object factory and the built-in date symbols.
     */
    public ObjectScope networkState;

    /**
     * Loopback listening socket for the debugger, null when not listening. startServerSocket opens
     * it; StopDebugging and the end of reset close it.
     */
    public ServerSocket serverSocket;

    /**
     * Maps a cache key to a Hashtable that getOrCreateTable creates on the first request.
     */
    public Map cachedObjects = new Hashtable();

    /**
     * Maps a system collection name to the collection name given by the app node's syscoll-name
     * entries; resolveAlias falls back to the name itself when no entry exists.
     */
    public Map cacheMap = new Hashtable();

    public Extension extension;

    public boolean loadVB;

    /**
     * Set from the app node's debug attribute; isDebugMode reports it.
     */
    public boolean debugMode;

    /**
     * Set from the css-extends-default-nodes attribute, default false; inheritsCollectionClass
     * reports it.
     */
    public boolean cssExtendsDefaultNodes;

    public int currentLevel;

    /**
     * Holds the object prefix set while no main connection exists. Initialize copies it to the
     * connection it creates, and getObjectPrefix returns it while there is still no connection.
     */
    public String lastError;

    /**
     * True when setEntIdLevel received a non-empty value; it then stops setCurrentObject from
     * clearing or recomputing entIdLevel.
     */
    public boolean loaded;

    public String blockExpr;

    /**
     * The app element of the configuration; include, connection, style and security nodes are read
     * from it.
     */
    public XmlNode appNode;

    public boolean syncing;

    public Map openTransactions;

    public XmlNode mappingsNode;

    public Map hashTables;

    public int pendingCount;

    /**
     * The thread context the debugger follows. It is read and replaced under debugLock, claimed by
     * the first script that starts while it is null, and released when that run ends; null means
     * no thread is being followed.
     */
    public TextState debugContext;

    /**
     * Passed as the second argument of every openAsset and loadText call; setIsEncrypt sets it and
     * isEncryptFiles reports it.
     */
    public boolean cacheEnabled;

    /**
     * The logged-on user object that LogonUser stores. Scripts see it as User in VBScript and user
     * in JavaScript, and replaceUserTokens resolves ##USER_ tokens against it.
     */
    public XoneDataObject currentEnterprise;

    /**
     * Application folder. setAppPath also derives filesPath from it, and registerPush looks for
     * google-services.json inside it.
     */
    public String appPath = "";

    public String appVersion = "";

    /**
     * Language used for include nodes that have no language attribute; loadMappings replaces this
     * initial value with the default-language attribute, or javascript when that is missing.
     */
    public String scriptLanguage = "VBScript";

    public final String platform;

    /**
     * Maps a resolved script path to the IncludeFile that includeJavascript registered. It is
     * passed to every JavaScript evaluation, and TerminateApp releases each entry.
     */
    public Map hashtableMap;

    /**
     * Maps a collection name to that collection's nested cache maps, which getCollPropValueCache
     * builds by category and property name. Every change of visual conditions or CSS clears it,
     * because cached values may depend on them.
     */
    public final Map cachedValues;

    /**
     * The value GetApplicationId returns.
     */
    public String dataVersion;

    /**
     * Operation id length for the main connection, from the OperIdLength ini value, default 100.
     */
    public int maxItems;

    /**
     * Row id length for the main connection, from the RowIdLength ini value, default 35.
     */
    public int depth;

    /**
     * Set from the css-get-node-attrs-from-coll-class attribute, default true; isDebugging returns
     * this field.
     */
    public boolean autoCommit;

    /**
     * Replication flag; createConnectionData copies it into a new main connection and
     * setIsReplicating copies it into the existing one.
     */
    public boolean replicating;

    /**
     * Gate for the property value caches. While it is false, clearing does nothing and
     * getConditionalSet and getCollectionValues return null.
     */
    public boolean autoCommitEnabled;

    /**
     * AsyncTasks registered through addToRunningThreads; cancelTasks cancels each one with
     * interruption and then empties the set.
     */
    public final Set runningThreads;

    /**
     * Source of every asset and path lookup. When the constructor receives null it is this object,
     * whose openAsset reads class resources and whose loadText resolves no path.
     */
    public ResourceLoader2 fileSystem;

    /**
     * The push-exit flag. pushValue3 and setPushExit set it, getPushExit reports it, and it is the
     * one boolean written to a Parcel.
     */
    public boolean compressed;

    public String applicationName;

    /**
     * Maps a name to a runtime object; runScript binds each one into every VBScript scope under
     * that same name.
     */
    public Map connectionMap;

    /**
     * Loaded collections by name. GetCollection returns an entry whenever the key is present, even
     * a null one, and loads from the configuration otherwise.
     */
    public final Map collections4;

    /**
     * Maps a collection name to the mapping file collindex.xml names for it. It is null until
     * loadCollIndex runs, which loadCollectionNode triggers.
     */
    public Map collIndexFiles;

    /**
     * Maps a visual condition descriptor to a login collection name, filled by addLoginCollection;
     * ##DEFAULT## holds the name used when no descriptor matches.
     */
    public Map collPropValueCache;

    /**
     * Formatter behind DevelopObjectValue; toDisplayValue uses it when there is no main
     * connection.
     */
    public ValueFormatter executor;

    /**
     * Console text: appendConsole adds to it, setBufferText replaces it and getOutput returns it.
     */
    public StringBuilder buffer;

    /**
     * Value stack of PushValue and PopValue with the top at index 0, so values come back last in,
     * first out.
     */
    public final Vector errorList;

    /**
     * Holds each thread's XoneError, which getError creates lazily.
     */
    public ThreadLocal contextLocal;

    /**
     * Holds each thread's FooterHelper script context for the VBScript run in progress. runScript
     * installs a new one and restores the caller's one when it ends, so nested runs form a chain.
     */
    public ThreadLocal contextHolder;

    public Map nodeEndLine;

    /**
     * Maps a global macro name to its text, for example ##VERSION## set by loadMappings;
     * expandPlaceholders replaces every key it finds in a text.
     */
    public Map globalMacros;

    /**
     * Port on which the debugger's listening socket binds to the loopback address.
     */
    public final int port;

    /**
     * One-permit semaphore; getStatusBytes releases a permit each time it answers.
     */
    public final Semaphore executionLock;

    /**
     * Guards reads and writes of debugContext across script threads and the debugger thread.
     */
    public final Object debugLock;

    /**
     * Every thread context the debugger can list or select. getDebugContext adds each new thread's
     * context, and runScript removes non-main ones after a top-level run.
     */
    public List debugContexts;

    /**
     * Holds each thread's TextState; the constructor creates the main thread's one under the name
     * MainThread.
     */
    public ThreadLocal debugContextLocal;

    /**
     * One NamedIntSet of line numbers per module name; findCollectionDescriptor finds an entry by
     * exact name.
     */
    public List breakpointList;

    /**
     * Counts the VBScript executions in progress through verifyDebugStatus, nested ones included;
     * each run increments it and decrements it however it ends.
     */
    public final AtomicInteger callCounter;

    /**
     * Message bundle for runtime messages. fetch and translate return the text for a key or the
     * given default, and setLanguage replaces the bundle when the language changes.
     */
    public LanguageBundle debuggerHandler;

    /**
     * Style sheets that apply whatever the visual conditions are. Lookups walk the list from the
     * last entry to the first, so a sheet loaded later takes priority.
     */
    public List cssFiles;

    /**
     * Maps a collection name to a set of names recorded for it, created by getConditionalSet or
     * getMissingCollProperties and cleared together with the other caches.
     */
    public Map cachedValues2;

    /**
     * Maps the condition string of a style node to the sheets loaded under it;
     * FindStylesheetByClassName tries these before cssFiles whenever visual conditions are set.
     */
    public Map conditionalCssFiles;

    /**
     * Active visual conditions joined by colons, for example tablet:horizontal. The is... query
     * methods split it on colons and compare whole tokens.
     */
    public String visualConditions;

    /**
     * Conditions kept from the last replacing SetVisualConditions call; later appending calls
     * start from it.
     */
    public String defaultVisualCondition;

    /**
     * Collections registered through addCollection, each one at most once.
     */
    public final List collections2;

    public boolean charWidthCompatibility;

    /**
     * Maps a trimmed visual condition string to its descriptor list from rebuildVisualConditions,
     * which is computed once per distinct string.
     */
    public final Map conditionLists;

    /**
     * Maps a script name starting with @ to its parsed statement (see verifyDebugStatus);
     * loadNodeFile also stores parsed documents here under their file name.
     */
    public Map nodeCache;

    public Map macroCache;

    /**
     * Returned by isReady2; both constructors set it to true.
     */
    public boolean loggingEnabled;

    public Context context;

    /**
     * Runtime object factory given by the host. It is consulted for names and reserved objects and
     * returned by getCallStack; TerminateApp nulls it.
     */
    public RuntimeObjectFactory eventSink;

    /**
     * Returned by isImageValuePriorized and set by setImageValuePriorized; TerminateApp clears it.
     */
    public boolean debugAttached;

    /**
     * Builds an empty runtime in which every map and list exists and the main thread's debug
     * context is registered, but nothing is loaded yet; LoadConfigFile and InitMasterData fill it
     * later.
     */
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
        // Without a loader the instance serves as its own, which finds only class-path resources.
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
        this.collPropValueCache = new HashMap<>();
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
        // The main thread's context starts with maxLines 4. This call comes after
        // debugContextLocal holds that context, so getDebugContext returns it instead of creating
        // a second one.
        this.getDebugContext().setMaxLines(4);
        // getDebugContext only registers the contexts it creates itself, so this one, which was
        // set directly, is added here.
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

    /**
     * Returns the next value of the shared counter; the first call in a process returns 268435457.
     */
    public static int nextId() {
        return idCounter.addAndGet(1);
    }

    /**
     * Returns null when the JavaScript engine is not available and getEngine throws
     * IllegalStateException.
     */
    public static ScriptEngine currentEngine() {
        try {
            return XOneJavascript.getEngine(null);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Resolves built-in script objects such as Timer, Now, Date and Time.
     */
    private IRuntimeObject resolveRuntimeObject(String name) {
        // Lookup order is this scope, then the host's factory, then the built-ins Timer, Date,
        // Time and Now; the first hit wins.
        if (this.networkState == null) {
            this.networkState = new ObjectScope(this);
        }

        if (this.networkState.hasObject(name)) {
            return this.networkState;
        }
        RuntimeObjectFactory factory = this.eventSink;
        // The factory is asked twice, once to test and once to return, so it must answer the same
        // way both times.
        if (factory != null && factory.getRuntimeObject(name) != null) {
            return this.eventSink.getRuntimeObject(name);
        }
        String lowerName = name.toLowerCase();
        // Timer gives the seconds since midnight as a double, for example 3723.0 at 01:02:03.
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
        // Any other name is not a built-in and yields null, so the caller keeps searching.
        if (!lowerName.equals("now") && !lowerName.equals("date") && !lowerName.equals("time")) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        VariableSymbol result;
        if (lowerName.equals("date")) {
            // Date keeps only the day; clearTime removes the time of day.
            CalendarUtils.clearTime(calendar);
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
            // Time zeroes the day, month and year fields, so only the time of day differs between
            // lookups.
            calendar.set(Calendar.DAY_OF_MONTH, 0);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.YEAR, 0);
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

        // Each branch hands back one cached symbol per name, so a script holding that symbol sees
        // its value refreshed at every lookup of the name.
        try {
            result.setValue(calendar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds instances from a Parcel; writeToParcel decides what survives the trip.
     */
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

    /**
     * Keys that a style lookup refuses for prop classes. FindStylesheetByClassName returns null
     * for any of them when the class is prop or starts with prop., before it looks at any sheet.
     */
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

    /**
     * Reads characters 22 and 23 of the value as an int. An empty or null value gives 0, and a
     * value shorter than 24 characters throws StringIndexOutOfBoundsException.
     */
    public static int parseDayPart(String value) {
        int result;
        if (TextUtils.isEmpty(value)) {
            result = 0;
        } else {
            result = NumberUtils.toInt(value.substring(22, 24));
        }

        return result;
    }

    /**
     * Reads characters 18 to 21 of the value as an int. An empty or null value gives 0, and a
     * value shorter than 22 characters throws.
     */
    public static int parseYearPart(String value) {
        int result;
        if (TextUtils.isEmpty(value)) {
            result = 0;
        } else {
            result = NumberUtils.toInt(value.substring(18, 22));
        }

        return result;
    }

    /**
     * Returns the first sheet whose name equals the given one exactly, case included, or null when
     * there is none; a null name throws.
     */
    public static StyleSheet findStyleSheet(String name, List styleSheets) {
        for (StyleSheet styleSheet : (List<StyleSheet>) styleSheets) {
            if (name.compareTo(styleSheet.getName()) == 0) {
                return styleSheet;
            }
        }

        return null;
    }

    /**
     * Keys that a style lookup refuses for coll classes, used through blockedNames.
     */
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

    /**
     * Counts whole seconds since local midnight. The integer division drops the milliseconds, so
     * 01:02:03.900 gives 3723.0.
     */
    public Object secondsSinceMidnight() {
        long now = Calendar.getInstance().getTime().getTime();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long midnightTime = midnight.getTime().getTime();
        long seconds = (now - midnightTime) / 1000L;
        return Long.valueOf(seconds).doubleValue();
    }

    /**
     * Logs on with the password check enabled.
     */
    @Override
    public XoneDataObject LogonUser(String login, String password, String messageText) throws Exception {
        return this.LogonUser(login, password, messageText, false);
    }

    /**
     * Returns the calling thread's error object, creating an empty one the first time; it is null
     * only after TerminateApp has removed the thread local.
     */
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

    /**
     * Adds a breakpoint line to the module's set and creates the set on first use;
     * processBreakpointRequest calls it for debugger command 13.
     */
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

    /**
     * Appends a parsed sheet to the unconditional list and ignores null. Unlike cacheCssFile, it
     * does not replace an existing sheet of the same name.
     */
    @Override
    public void AddNewCssParserByFileName(StyleSheet styleSheet) {
        if (styleSheet != null) {
            this.cssFiles.add(styleSheet);
        }
    }

    /**
     * Appends a condition with a colon, so tablet plus dark gives tablet:dark. Starting from an
     * empty string gives :dark, whose leading empty token splits out as an empty condition.
     */
    @Override
    public void AddVisualCondition(String condition) {
        if (!StringUtils.isEmpty(condition)) {
            StringBuilder builder = new StringBuilder();
            builder.append(this.visualConditions);
            builder.append(":");
            builder.append(condition);
            this.visualConditions = builder.toString();
            // Cached values may depend on the conditions, so both caches and every loaded
            // collection's caches are cleared before the descriptor list is rebuilt.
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

    /**
     * The maxLines of the calling thread's context doubles as its step mode; this always returns
     * true.
     */
    public final boolean setDebugStep(int mode) {
        this.getDebugContext().setMaxLines(mode);
        return true;
    }

    /**
     * Returns a cached macro value. For ##MID## it returns the main connection's MID, cached on
     * first use, so later MID changes are not seen; any other unknown key gives null.
     */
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

    /**
     * Finds the user by LOGIN in the collection that the Usuarios alias resolves to, and checks
     * the password unless the check is skipped. It then makes the user current and its IDEMPRESA
     * object the current company.
     */
    @Override
    public XoneDataObject LogonUser(String login, String password, String messageText, boolean skipPasswordCheck) throws Exception {
        XoneDataCollection users = this.getAliasedCollection("Usuarios");
        // Without a users collection the logon fails with a translated message, using messageText
        // as the default text.
        if (users == null) {
            throw new Exception(this.debuggerHandler.translate("SYS_MSG_APP_LOGONNOUSERCOLL", messageText));
        }
        // Debug connections are told that a logon lookup is running. The flag is removed again on
        // every connection type once the lookup returns.
        if (users.getConnection() instanceof DebugConnection) {
            users.getConnection().addExtendedProperty("logincall", "true");
        }

        XoneDataObject user = users.get("LOGIN", login);
        users.getConnection().removeExtendedProperty("logincall");
        if (user == null) {
            // An unknown login throws, with {0} in the message replaced by the login.
            throw new Exception(this.debuggerHandler.translate("SYS_MSG_APP_LOGONUSERNOTFOUND", messageText).replace("{0}", login));
        }
        if (!skipPasswordCheck) {
            ArgumentValidator validator;
            // A user object that validates arguments decides by itself. It receives the password
            // as its single argument, and a false answer returns null.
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
                // Otherwise the PWD field is compared exactly. An empty password passes only when
                // the stored one is also empty, and a non-empty one must match character for
                // character. A failed check returns null rather than throwing.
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

        // The user becomes current before the enterprise lookup, so it stays logged on even when
        // it has no IDEMPRESA object.
        this.currentEnterprise = user;
        // Debug connections receive the user's raw LOGIN and PWD values; a failure while reading
        // them is printed and ignored.
        if (users.getConnection() instanceof DebugConnection) {
            try {
                if (this.currentEnterprise != null) {
                    users.getConnection().addExtendedProperty("xoneuser", this.currentEnterprise.GetRawStringField("LOGIN"));
                    users.getConnection().addExtendedProperty("xonepass", this.currentEnterprise.GetRawStringField("PWD"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setCurrentEnterprise runs setCurrentObject on the enterprise, which recomputes the
        // entity id lists and may run database queries.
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

    /**
     * Asks the calling thread's context to stop at the next statement. maxLines 1 is step mode 1,
     * and pressed carries the caller's flag; terminate calls this with true.
     */
    @Override
    public void Break(boolean pressed) {
        TextState debugState = this.getDebugContext();
        debugState.setSelectable(true);
        debugState.setVisible(true);
        debugState.setPressed(pressed);
        debugState.setMaxLines(1);
    }

    /**
     * Only XoneUser is renamed, and only in strong security mode; every other name passes through
     * unchanged.
     */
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

    /**
     * Runs the onlogon action of every coll node under collprops that has an onlogon child.
     * Collections that cannot be found are skipped, and nothing runs when there is no collprops
     * node.
     */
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

    /**
     * Returns the union of the form-name sets of a collection and all its ancestors. A stored set
     * comes back as is when only one level has a set, and a new HashSet when both do, so stored
     * sets are not changed here. Returns null when no listener was ever added.
     */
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
                    Set merged = new HashSet(ownSet);
                    merged.addAll(parentSet);
                    return merged;
                }
            }
        }
    }

    /**
     * True only when the module has a breakpoint on the line and, if the debugger follows a
     * thread, the caller is that thread; other threads run past breakpoints.
     */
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

    /**
     * Empties the cache of one collection, or creates an empty one when it is absent; does nothing
     * while caching is disabled.
     */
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

    /**
     * Drops every collection's cached values and recorded sets at once, unless caching is
     * disabled.
     */
    @Override
    public void ClearCollPropValueCaches() {
        if (this.autoCommitEnabled) {
            this.cachedValues.clear();
            this.cachedValues2.clear();
        }

    }

    /**
     * True once the thread has any error object. getError creates one even when no error occurred,
     * and the error number is not checked here.
     */
    @Override
    public boolean ContainsError() {
        ThreadLocal errorLocal = this.contextLocal;
        return errorLocal == null ? false : errorLocal.get() != null;
    }

    /**
     * Throws XoneException -92119 with a translated message when the argument count differs from
     * expectedCount.
     */
    public final void checkParamCount(String functionName, Object[] params, int expectedCount) {
        if (params.length != expectedCount) {
            String message = this.debuggerHandler.translate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", functionName);
            throw new XoneException(-92119, message);
        }
    }

    /**
     * Parses a CSS asset into a StyleSheet and writes it, together with the source file's crc, to
     * cacheFile so that cacheCssFile can reuse it. The fourth argument goes to the StyleSheet
     * constructor, and cacheCssFile passes the encoding there.
     */
    public final StyleSheet loadCssFile2(File sourceFile, File cacheFile, String path, String condition, boolean replaceDefaults) {
        try {
            InputStream stream = this.fileSystem.openAsset(path, this.cacheEnabled);
            if (stream == null) {
                // A missing asset gives code -100 together with the path.
                throw new XoneException(-100, "File not Found: " + path);
            } else {
                StringBuilder message;
                StyleSheet styleSheet;
                try {
                    styleSheet = new StyleSheet(path, stream, condition, replaceDefaults);
                } catch (CssParseException e) {
                    // Parse errors keep their own type so callers can tell them apart from other
                    // failures, which are wrapped with the path and a summary.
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
                // The crc of the source file is stored with the sheet; cacheCssFile compares it
                // with a fresh crc to decide whether the cached copy still matches the source.
                String crc = Utils.computeFileDigest(sourceFile, "crc", false);
                bundle.putString("crc", crc);
                bundle.putParcelable("data", styleSheet);
                // Version 2 here must match the version cacheCssFile uses when it reads the file
                // back.
                bundle.saveToBinaryFile(cacheFile, 2);
                return styleSheet;
            }
        } catch (Exception e) {
            // Any failure, including the ones above, leaves as an unchecked exception.
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Formats a value with the given format through the shared formatter.
     */
    @Override
    public String DevelopObjectValue(Object value, String format) {
        return this.executor.format(value, format, true);
    }

    /**
     * Throws XoneException -92113 when no argument array was given at all.
     */
    public final void checkParamsPresent(String functionName, Object[] params) {
        if (params == null) {
            StringBuilder message = new StringBuilder();
            message.append("Error de ejecución. Faltan parámetros para '");
            message.append(functionName);
            message.append("'");
            throw new XoneException(-92113, message.toString());
        }
    }

    /**
     * Debugger command 9: the local variables of the followed thread while it is paused, as pairs
     * of NUL-terminated name and value strings, so a variable x holding abc gives x, NUL, abc,
     * NUL. Returns null when there is no script context or nothing is paused.
     */
    public final byte[] getLocalVariables() {
        byte[] result;
        if (this.contextHolder == null) {
            result = null;
        } else {
            Utils.logMessage("XOneAndroidFramework", " +++ GetLocalVariables Enter.");
            TextState pausedState = null;
            // The followed context is read under debugLock, and only a context in a batch counts
            // as paused.
            synchronized (this.debugLock) {
                TextState state = this.debugContext;
                if (state != null && state.isBatching()) {
                    pausedState = this.debugContext;
                }
            }

            if (pausedState != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Priority 2 marks a JavaScript context; for it, PropertyDumper dumps the paused
                // frame's activation object instead.
                if (pausedState.getPriority() == 2) {
                    DebugSession debugger = (DebugSession) XOneJavascript.getEngineState();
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
                            // A variable whose value cannot be read, or is null, is written as
                            // Empty.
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

    /**
     * Builds, once per distinct condition string, the list of descriptors that style lookups try
     * in order. The calls pair start and end moving inward: for a:b:c it runs (0,2) and then
     * (1,1), giving a:b:c, a:b, a, b:c, c and then b, so the longest runs come first.
     */
    public final void rebuildVisualConditions() {
        String key = this.visualConditions.trim();
        if (!StringUtils.isEmpty(key)) {
            // The list is kept under the trimmed key, so setting the same condition string again
            // reuses it.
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

    /**
     * Forgets the current enterprise, the entity lists and the current object position. company2
     * and the explicit flags set by setEntIdColl, setEntIdLevel and setEntIdOwner keep their
     * values.
     */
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

    /**
     * Looks up a compiled VBScript include in the vbscript map, whose keys are the include paths
     * that loadVbsIncludeFile stored. Returns null when nothing was compiled under that key;
     * collections must already be loaded.
     */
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

    /**
     * Replaces global macros and then ##USER_ tokens, but only when the text contains ##. For
     * example, with ##VERSION## set to 2.1, v##VERSION## becomes v2.1; each macro key is replaced
     * literally wherever it occurs.
     */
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
                text = text.replace(key, value);
            }

            text = this.replaceUserTokens(text);
            result = text;
        }

        return result;
    }
    /**
     * Connection-level keys that FindStylesheetByClassName refuses for coll classes.
     */
    public static final HashSet blockedNames = buildConnectionKeywords();

    /**
     * Field-level keys that FindStylesheetByClassName refuses for prop classes.
     */
    public static final HashSet collectionKeywords = buildFieldKeywords();

    /**
     * User interface runtime object. Initialize creates it when it is missing, scripts see it as
     * UI in VBScript and ui in JavaScript, and TerminateApp disposes of it.
     */
    public IRuntimeObject userInterface;

    public XoneDataObject currentDataObject;

    /**
     * True when setUserIdColl received a non-empty id list.
     */
    public boolean enabled;

    public String busyReason;

    public String definitionXml;

    public String appLabel;

    public AppState appState;

    public boolean terminated;

    /**
     * Replication MID that setReplicationState keeps while no main connection exists; when it is
     * above 0, createConnectionData applies it, together with dbId, to the main connection.
     */
    public int mid;

    public int dbId;

    public String sourcePath;

    /**
     * Document that GetDbmsNode searches; while it is null, GetDbmsNode returns null.
     */
    public XmlNode formNode;

    /**
     * Files folder; setAppPath sets it to the app path followed by files/.
     */
    public String filesPath = "";

    // Looks for an InterruptedException in the throwable, its cause or the target of an invocation;
    // restores the thread's interrupt flag when it was found in a cause.
    public final InterruptedException findInterruptedException(Throwable e) {
        // An InterruptedException passed in directly is returned as is; only one found inside a
        // cause restores the thread's interrupt flag.
        if (e instanceof InterruptedException) {
            return (InterruptedException) e;
        }
        Throwable cause = e.getCause();
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException) cause;
        }
        // One level of InvocationTargetException is unwrapped, so an interruption raised inside a
        // reflectively called method is still found.
        if (cause instanceof InvocationTargetException) {
            cause = cause.getCause();
        }
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException) cause;
        }
        return null;
    }

    /**
     * Returns the first unconditional sheet that has exactly this name.
     */
    @Override
    public StyleSheet FindCssParserByFileName(String name) {
        return findCssParser(name, cssFiles);
    }

    /**
     * Finds the rule of a style class that holds a given property while honouring the active
     * visual conditions, in the steps below.
     */
    @Override
    public StyleRule FindStylesheetByClassName(String className, String key) {
        // Connection keys are never styled for coll classes, so a call such as (coll.orders,
        // connection) returns null before any sheet is read.
        if (className.startsWith("coll.") || className.equals("coll"))
        {
            if(blockedNames.contains(key))
                return null;
        } else if (className.startsWith("prop.") || className.equals("prop"))
        {
            if (collectionKeywords.contains(key))
                return null;
        }
        // With no active conditions, only the unconditional sheets are searched.
        if(StringUtils.isNullOrEmpty(visualConditions))
            return findStylesheet(className, key, cssFiles);
        if(conditionalCssFiles != null && !conditionalCssFiles.isEmpty()) {
            StyleRule style = null;
            List conditional = null;

            String visual = visualConditions.trim();
            // Descriptors come from rebuildVisualConditions in order, longest runs first, and the
            // first conditional sheet list that yields the property wins. When no list exists for
            // the current string, the result is null and the unconditional sheets are not tried.
            conditional = (List)conditionLists.get(visual);
            if (conditional == null)
                return null;
            for (Object aConditional : conditional) {
                String conditionId = (String) aConditional;
                if (conditionalCssFiles.containsKey(conditionId)) {
                    style = findStylesheet(className, key, (List) conditionalCssFiles.get(conditionId));
                    if (style != null)
                        return style;
                }
            }

        }
        // Falls back to the unconditional sheets when no conditional sheet holds the property or
        // none are loaded.
        return findStylesheet(className, key, cssFiles);
    }

    /**
     * Searches only the sheets whose name equals fileName exactly, the last loaded first, and
     * returns the first rule for the class whatever properties it holds; extends is not followed.
     */
    @Override
    public StyleRule FindStylesheetByFileAndClassName(String fileName, String className) {


        List cssElements = cssFiles;
        ArrayList cssFile = new ArrayList();
        for (Object element : cssElements) {
            StyleSheet cssItem = (StyleSheet) element;

            if (fileName.compareTo(cssItem.getName()) == 0) {
                cssFile.add(element);
            }
        }

        return findStylesheetInList(className, cssFile);
    }

    /**
     * Clears the thread's error only when an error object exists, so no object is created just to
     * be cleared.
     */
    public void clearError() {
        if(this.ContainsError()) {
            getError().Clear();
        }
    }

	
    /**
     * Debugger command 12: the names of the variables of the function's owner, each
     * NUL-terminated; null when the function is unknown or has no owner.
     */
    public final byte[] getFunctionBytes(byte[] nameBytes) {
        String functionName = StringUtils.bytesToString(nameBytes);
        ScriptMethod vbFunction = getVbFunction(functionName);
		
        if(vbFunction == null) {
            return null;
        }
		
        if(!vbFunction.isOwned()) {
            return null;
        }
		
        int count = vbFunction.getOwner().getVariables().getCount();
		
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        String info;
		
        for(int i = 0; i < count; ++i) {
            info = vbFunction.getOwner().getVariableName(i);
            try {
                StringUtils.writeString(info,  outStream);
                outStream.write(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
        byte[] output = outStream.toByteArray();
        Utils.closeQuietly(outStream);
        return output;
    }

    /**
     * Resolves ##USER_ tokens against the current user. Any failure, including having no current
     * user, returns the text unchanged.
     */
    public String replaceUserTokens(final String fileName)
    {
        if(!fileName.contains("##USER_"))
            return fileName;
        try
        {
            return currentEnterprise.replaceMacros(fileName, "##USER_");
        }
        catch(Exception ignored)
        {
        }
        return fileName;
    }

	
	
    public boolean isReplicating2() {
        return replicating;
    }

    @Override
    public String GetApplicationId()
    {
        return dataVersion;
    }

    /**
     * The collprops element of the configuration, or null before a configuration is loaded.
     */
    @Override
    public XmlNode GetConfigurationNode()
    {
        if(rootNode == null)
            return null;
        return rootNode.getChildNode("collprops");
    }

    @Override
    public String GetCurrentVisualConditions()
    {
        return visualConditions;
    }

    /**
     * Descriptor list for the current condition string, or null until rebuildVisualConditions has
     * stored one under that exact string.
     */
    @Override
    public List GetCurrentVisualConditionsDescriptors(){
        return conditionLists.containsKey(visualConditions) ? (List)conditionLists.get(visualConditions) : null;
    }

    /**
     * Wraps the dbms element whose name attribute equals key in a SqlDataSource; returns null when
     * there is no form document or no such element.
     */
    @Override
    public Object GetDbmsNode(String key)
    {
        if(formNode == null)
            return null;
        XmlNode xmlnode = formNode.createChildElement("//dbms", "name", key);
        if(xmlnode == null)
            return null;
        else
            return new SqlDataSource(xmlnode);
    }

    /**
     * Returns a property object for the name that carries the given arguments, with type
     * information from GetTypeInfo.
     */
    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        PropertyRuntimeObject propertyruntimeobject = new PropertyRuntimeObject(name, this, this, GetTypeInfo(name));
        propertyruntimeobject.setArgs(args);
        return propertyruntimeobject;
    }

    /**
     * Signature of an application member, served through the per-class cache.
     */
    @Override
    public NamedNode GetTypeInfo(String data)
    {
        return getCachedStylesheet("XoneApplication", data);
    }

    @Override
    public Map GetVisualConditionsDescriptors()
    {
        return conditionLists;
    }

    /**
     * Creates or replaces a collection from an XML node. Any existing collection of that name is
     * dropped, the node replaces or joins the coll entries in collprops, and a new collection is
     * loaded from it.
     */
    public XoneDataCollection getOrCreateCollection(String collName, XmlNode collNode, int maxSize)
    {
        // An empty name is taken from the node's name attribute; when both are empty, null is
        // returned.
        if(StringUtils.isNullOrEmpty(collName))
            collName = collNode.getAttribute("name");

        if(StringUtils.isNullOrEmpty(collName))
            return null;

        if(collections4.containsKey(collName))
        {
            XoneDataCollection xonedatacollection = (XoneDataCollection)collections4.get(collName);
            // The old collection leaves the map before loading, so if the load below fails, no
            // collection remains under that name.
            collections4.remove(collName);
        }



        XmlNode tmpNode = rootNode.getChildNode("collprops");
        // Without a loaded configuration there is no collprops node, and null is returned.
        if(tmpNode == null)
            return null;

        XmlNode collPropsNode = tmpNode.createChildElement("coll", "name", collName);
        // An existing coll node of that name is swapped for the new node; otherwise the new node
        // is inserted.
        if(collPropsNode != null)
            tmpNode.swapChild(collPropsNode, collNode);
        else
            tmpNode.insertElementBefore(collNode, collNode.getName(), "name", collName);

        // maxSize becomes the collection's version; createCollection2 passes configFormat.
        XoneDataCollection collection = new XoneDataCollection(this, collNode, maxSize);
        if(! collection.loadProperties())
            return null;
        else
        {
            collections4.put(collName, collection);
            return collection;
        }
    }

    /**
     * Debugger command 11: the keys of the vbscript map, which are include paths, each
     * NUL-terminated; null when no VBScript include was compiled.
     */
    public final byte[] getVbScriptBytes() {
        if(!collections.containsKey("vbscript"))
            return null;
		
        Map map = (Map)collections.get("vbscript");
		
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		
        Set set = map.keySet();

        for(Iterator iterator = set.iterator(); iterator.hasNext();) {
            String vbfuncName = (String)iterator.next();
            try {
                StringUtils.writeString(vbfuncName, outStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            outStream.write(0);
        }
		
		
        byte[] bytes = outStream.toByteArray();
		
        Utils.closeQuietly(outStream);
		
        return bytes;
    }

	
    /**
     * Debugger commands 13 and 15 add or remove a breakpoint; the reply is always null.
     */
    public final byte[] processBreakpointRequest(byte[] request, boolean deletebp) {
		
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Enter.");
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(request);
        ContentNodeLookup node = null;

        int line = 0;
        try
        {
            // The first int of the request is the line; an IOException while reading it is logged
            // and the request is ignored.
            node = new ContentNodeLookup(byteInputStream);
            line = node.readInt();
            node.close();
            byteInputStream.close();
        }
        catch(IOException ioexception)
        {
            Utils.logMessage("XOneDebug.log", "ProcessAddBreakpoint Error=" + ioexception.getMessage());
            return null;
        }
		
        // Layout of request: the first 4 bytes hold the line, read above, and the module name
        // starts at offset 4.
        String moduleName = StringUtils.readString(request, 4, -1);
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + moduleName + " Line=" + String.valueOf(line));
        // deletebp selects removal, which setLineBreakpoint performs; an unknown module is ignored
        // there.
        if(deletebp) {
            setLineBreakpoint(moduleName, line);
        }  else {
            AddBreakpoint(moduleName, line);
        }
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Out.");
        return null;
    }

	
	
    public boolean isDebugging() {
        return autoCommit;
    }

	
    /**
     * Debugger command 14: compiles the expression as an assignment to xpr_debug_result, runs it
     * in the first paused thread's script context, and returns the value as text. A null result
     * gives Empty, and errors give their message.
     */
    public final byte[] evaluateExpression(byte[] expression) {
        String exprText = StringUtils.bytesToString(expression);
        // The CRLF lines around the assignment let the compiler read it as one statement of the
        // function named ###evaluate###.
        exprText = "\r\nxpr_debug_result=" + exprText + "\r\n";
        StatementCompiler compiler = new StatementCompiler("###evaluate###", debuggerHandler);
        compiler.addSource(exprText);
		
        EvaluationStatement statement = null;
        try {
            statement = compiler.getFunction("###evaluate###");
            // A statement that does not compile yields the reply Expression Syntax Error; a
            // located syntax error yields its own message.
            if (statement == null)
            {
                String error = "Expression Syntax Error";
                byte replyBytes[] = new byte[error.length()];
                StringUtils.copyToBytes(error, replyBytes, 0);
				
                return replyBytes;
            }
        } catch(SourceLocatedException ex) {
            String error = ex.getMessage();
            byte replyBytes[] = new byte[error.length()];
            StringUtils.copyToBytes(error, replyBytes, 0);
            return replyBytes;
        }
		
        // The expression runs in the first debug context that is currently stopped
        TextState context = null;
        try
        {
            int count = debugContexts.size();
            for(int i = 0; i < count; ++i)
            {
                context = (TextState)debugContexts.get(i);
                if (context.isBatching()) {
                    break;
                }
                context = null;
            }

            // The paused thread's span is installed in the calling thread's context holder only
            // for the call and then removed, so the expression sees that thread's variables.
            if(context != null && context.isBatching()) {
                contextHolder.set(context.getSpan());
                statement.execute(this);
                contextHolder.remove();
            }
        } catch(Exception ex) {
            // A failure without a message is reported as Null Pointer.
            if(ex.getMessage() == null) {
                return "Null Pointer.".getBytes();
            } else {
                return ex.getMessage().getBytes();
            }
        }
		
        // Only a DebugEvaluateStatement carries a result; any other statement answers Unknown.
        if(!(statement instanceof DebugEvaluateStatement))	{
            String reply = "Unknown";
            byte replyBytes[] = new byte[reply.length()];
            StringUtils.copyToBytes(reply, replyBytes, 0);
            return replyBytes;
        }
        Object result = ((DebugEvaluateStatement)statement).getDebugResult();
        String reply;
        if (result == null)	{
            reply = "Empty";
        }  else {
            reply = result.toString();
        }
        // copyToBytes fills one byte per character of the reply.
        byte replyBytes[] = new byte[reply.length()];
        StringUtils.copyToBytes(reply, replyBytes, 0);
        return replyBytes;
    }

    /**
     * The main connection's prefix, or the prefix stored while there was no connection.
     */
    public String getObjectPrefix()
    {
        XoneConnectionData conn =  GetConnection();
        if(conn != null)
            return conn.getPrefix();
        return lastError;
    }

    /**
     * Reads master data from a file. A missing file gives -1; otherwise the result is that of the
     * stream overload.
     */
    @Override
    public int InitMasterData(File params) {
        try {
            FileInputStream stream = new FileInputStream(params);
            try {
                return InitMasterData(stream);
            } finally {
                Utils.closeQuietly(stream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Prepares the main connection. It creates the connection from the connection string when it
     * is absent, or fills in an empty connection string, then opens a connection to prove that it
     * works.
     */
    @Override
    public boolean Initialize(String conString)
    {
        // The user interface object is created once and kept across calls.
        if(userInterface == null)
            userInterface = new UserInterfaceObject(this);

        XoneConnectionData conn = GetConnection();
        if(conn == null)
        {
            conn = createConnectionData(null);
            conn.setConnString(conString);
            // A prefix set through setObjectPrefix before any connection existed is applied now.
            if(!StringUtils.isNullOrEmpty(lastError))
                conn.setPrefix(lastError);
            registerConnection(conn);
        } else {
            if(StringUtils.isNullOrEmpty(conn.getConnString()))
                conn.setConnString(conString);
        }
        // A failed open throws XoneException -9001 naming the connection string; only a successful
        // open sets busy.
        if(conn.GetNewConnection(10, true) == null)
        {
            String errorMsg = debuggerHandler.fetch("SYS_MSG_APP_OPENCONNERROR", "Cannot open connection. ConnString='{0}'").replace("{0}", conn.getConnString());
            throw new XoneException(-9001, errorMsg);
        }
        busy = true;
        return true;
    }

    /**
     * Called after each statement. When the calling thread is the followed, paused one, this
     * clears underlined, sets visible if trimmed was set, and sets centered, which ends the wait
     * loops in stepInto and stepOver; the step mode returns to 0.
     */
    @Override
    public void InstructionCompleted()
    {
        TextState textstate = getDebugContext();
        synchronized (debugLock)
        {
            if(debugContext != null && textstate.equals(debugContext) && debugContext.isBatching())
            {
                debugContext.setUnderlined(false);
                if(debugContext.isTrimmed())
                    debugContext.setVisible(true);
                debugContext.setCentered(true);
                debugContext.setStrikethrough(false);
                setDebugStep(0);
            }
        }
    }

    /**
     * Called before each statement. The followed paused context gets underlined, which stepInto
     * and stepOver require before stepping, and step mode 1 when visible is set, otherwise 0.
     */
    @Override
    public void InstructionReady()
    {
        synchronized (debugLock)
        {
            if(debugContext != null && debugContext.isBatching())
            {
                debugContext.setUnderlined(true);
                setDebugStep(!debugContext.isVisible() ? 0 : 1);
            }
        }
    }

    /**
     * Dispatches a script call by member name, ignoring case. Property names go to accessProperty
     * with the access type, method names go to their handlers, and any other name throws
     * XoneException -90101.
     */
    @Override
    public Object Invoke(String key, int accessType, Object[] args)
    {
        String lowerCase = key.toLowerCase(Locale.US);
        switch (lowerCase)
        {
            case "sdcardpath":
            case "filespath":
            case "apppath":
            case "objectprefix":
            case "connstring":
            case "allowedusers":
            case "allowedenterprises":
            case "error":
            case "isreplicating":
            case "consoleoutput":
            case "userinterface":
            case "popvalue":
            case "selectivereplication":
            case "replicationid":
            case "getcollectioncount":
            case "datemask":
                return accessProperty(key, accessType, args);
            case "decryptstring":
                return DecryptString(args);
            case "encryptstring":
                return EncryptString(args);
            case "createcollection":
                return createCollection2(key, args);
            case "pushvalue":
                return pushValue2(args);
            case "currententerprise":
                return getCurrentEnterprise2(args);
            case "varianttostring":
                return variantToString2(args);
            case "failwithmessage":
                return vbsFailWithMessage(args);
            case "pushvalueandexit":
                return pushValueAndExit2(args);
            case "getmessage":
                return vbsGetMessage(args);
            case "loadincludefile":
                return WrapLoadIncludeFile(args);
            case "globalmacro":
                return vbsGlobalMacro(args);
            case "writeconsolestring":
                return writeConsoleString2(args);
            case "loadmessagefile":
                return vbsLoadMessageFile(args);
            case "saferound":
                return safeRound2(args);
            case "executesql":
                return runExecuteSql(args);
            case "getcollection":
                return vbsGetCollection(args);
            default:
        }

        String errorMsg = debuggerHandler.fetch("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", key);
        throw new XoneException(-90101, errorMsg);
    }

    /**
     * True when any conditional sheet key contains the condition as a substring, so tab matches a
     * key tablet:dark; an empty condition throws IllegalArgumentException.
     */
    @Override
    public boolean IsConditionalCssLoaded(String conditionId)
    {
        if(StringUtils.isNullOrEmpty(conditionId))
            throw new IllegalArgumentException("Empty condition argument");
        if(conditionalCssFiles == null || conditionalCssFiles.isEmpty())
            return false;
        Iterator iterator = conditionalCssFiles.keySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            String key = (String)iterator.next();
            if(!StringUtils.isNullOrEmpty(key) && key.contains(conditionId))
                return true;
        } while(true);
        return false;
    }

    /**
     * Builds connection data from a connection node, or the main database connection when node is
     * null; registering it is left to the caller.
     */
    public final XoneConnectionData createConnectionData(XmlNode node) {
        XoneConnectionData conn = null;
        String name = null;
        if(node != null)
            name = NodeUtils.getAttribute(node, "name");
        // A node without a name, or no node at all, gives the main connection's name.
        if(StringUtils.isNullOrEmpty(name))
            name = XoneConnectionData.MAIN_CONNECTION;
        // Without a node this is always the main local database connection. It gets the id lengths
        // from the master data and, when its connection string is empty, the sqlite path from
        // getMainConnectionString.
        if(node == null)	{
            conn = new XoneDbConnectionData(context, name, this);
            if(name.compareTo(XoneConnectionData.MAIN_CONNECTION) == 0) {
                conn.setOperIdLength(maxItems);
                conn.setRowIdLength(depth);
                if(TextUtils.isEmpty(conn.getConnString()))
                    conn.setConnString(getMainConnectionString());
            }
        } else	{
            Map<String, String> map = null;
            String conStrings = node.getAttribute("connstring");
            // The connstring attribute is parsed into key/value pairs, and its provider decides
            // the connection class.
            map = ConnectionStringParser.parse(conStrings);
            String provider = map.get("provider");
            if(!TextUtils.isEmpty(provider))
            {
                // Remote providers pick their class by progid, compared in lower case. An unknown
                // progid becomes a generic connection that also receives the current user's LOGIN
                // and PWD.
                if(provider.compareToIgnoreCase("jaltemex remote provider") == 0 || provider.compareToIgnoreCase("xone remote provider") == 0)
                {
                    String progId = map.get("progid");
                    if(progId == null)
                        progId = "";

                    String lowerProgId = progId.toLowerCase(Locale.US);

                    switch (lowerProgId)
                    {
                        case "cgscalendar.provider":
                            conn = new DebugConnection("com.pelvera.android.calendarlink.CalendarConnection", name, this, context);
                            break;

                        case "cgscontent.provider":
                            conn = new CXoneContentProviderConnection(context, name, this);
                            break;

                        case "cgsproxy.cproxy":
                            conn = new ProxyConnectionData(name, this);
                            break;

                        case "cgsrss.cproxy":
                            conn = new RssConnectionData(name, this, context);
                            break;

                        case "cgssocketce.connectce":
                            conn = new GpsConnectionData(context, name, this);
                            break;

                        default:
                            conn = new DebugConnection(progId, name, this, context);
                            try {
                                if(currentEnterprise != null) {
                                    conn.addExtendedProperty("xoneuser", currentEnterprise.GetRawStringField("LOGIN"));
                                    conn.addExtendedProperty("xonepass", currentEnterprise.GetRawStringField("PWD"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                }
                // A non-empty provider that is neither of the two remote names gives a proxy
                // connection.
                if(conn == null)
                    conn = new ProxyConnectionData(name, this);
            }
            // Non-database connections take the datemask, rowidfieldname and sqlfieldname
            // attributes from the node when they are present.
            if(conn != null) {
                String attrValue = node.getAttribute("datemask");
                if(!TextUtils.isEmpty(attrValue))
                    conn.setDatemask(attrValue);

                attrValue = node.getAttribute("rowidfieldname");
                if(!TextUtils.isEmpty(attrValue))
                    conn.setRowIdFieldName(attrValue);

                attrValue = node.getAttribute("sqlfieldname");
                if(!TextUtils.isEmpty(attrValue))
                    conn.setSqlFieldName(attrValue);
            }
            // A node with no provider gives a local database connection.
            if(conn == null)	{
                conn = new XoneDbConnectionData(context, name, this);
            }

        }
        conn.SetPlatform(getPlatform());
        conn.setNodeData(node);
        // The main connection always takes the application's date mask, replacing any from its
        // node, along with the replication flag; other connections take the application mask only
        // when they have none.
        if(conn.getName().equals(XoneConnectionData.MAIN_CONNECTION))	{
            conn.setIsReplicating(replicating);
            conn.setDatemask(datemask);
        }
        if(StringUtils.isNullOrEmpty(conn.getDatemask())) {
            conn.setDatemask(datemask);
        }
        // Replication ids stored while no main connection existed are applied here, and any MID
        // above 0 turns replication on.
        if(conn.getName().equals(XoneConnectionData.MAIN_CONNECTION))
            if(mid > 0)	{
                conn.setMID(mid);
                conn.setDBID(dbId);
                conn.setIsReplicating(true);
            }
        return conn;
    }

    /**
     * Returns the table cached under the key, creating and storing an empty one on the first
     * request.
     */
    public Map getOrCreateTable(String cacheKey) {
        Map result = null;
        if(cachedObjects.containsKey(cacheKey))	{
            result = (Map)cachedObjects.get(cacheKey);
        } else {
            result = new Hashtable();
            cachedObjects.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Pushes onto the value stack, so after pushing 1 and then 2, PopValue returns 2 first.
     */
    public void insertStackValue(Object value)
    {
        errorList.insertElementAt(value, 0);
    }

    public String getPlatform()
    {
        return "android";
    }

    /**
     * Describes the script signature of a member of one of the built-in script object types,
     * or returns null when the member is not known.
     */
    public final NamedNode findMethodSignature(String owner, String name) {
        // Member names are lower-cased with a fixed locale and owner names are compared ignoring
        // case, so CreateCollection and CREATECOLLECTION find the same entry.
        name = name.toLowerCase(Locale.US);
        boolean isApplication = owner.equalsIgnoreCase("xoneapplication");
        FunctionInfoBuilder retVal = null;
        // Members of the application object.
        if (isApplication) {
            if (name.equals("allowedenterprises")) {
                return new FunctionInfoBuilder("AllowedEnterprises", Modes.MODE_MULTI);
            }
            if (name.equals("allowedusers")) {
                return new FunctionInfoBuilder("AllowedUsers", Modes.MODE_MULTI);
            }
            if (name.equals("apppath")) {
                return new FunctionInfoBuilder("AppPath", Modes.MODE_MULTI);
            }
            if (name.equals("connstring")) {
                return new FunctionInfoBuilder("ConnString", Modes.MODE_MULTI);
            }
            if (name.equals("consoleoutput")) {
                return new FunctionInfoBuilder("ConsoleOutput", Modes.MODE_MULTI);
            }
            if (name.equals("currententerprise")) {
                return new FunctionInfoBuilder("CurrentEnterprise", Modes.MODE_MULTI);
            }
            if (name.equals("createcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CreateCollection", Modes.MODE_SINGLE);
                signature.addParameter("Name", 1, false);
                signature.addParameter("Node", 8, false);
                return signature;
            }
            if (name.equals("datemask")) {
                return new FunctionInfoBuilder("DateMask", Modes.MODE_MULTI);
            }
            if (name.equals("decryptstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("DecryptString", Modes.MODE_SINGLE);
                signature.addParameter("Source", 1, false);
                signature.addParameter("Flags", 3, false);
                return signature;
            }
            if (name.equals("executesql")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteSQL", Modes.MODE_SINGLE);
                signature.addParameter("CommandString", 1, false);
                return signature;
            }
            if (name.equals("encryptstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("EncryptString", Modes.MODE_SINGLE);
                signature.addParameter("Source", 1, false);
                signature.addParameter("Flags", 3, false);
                return signature;
            }
            if (name.equals("error")) {
                return new FunctionInfoBuilder("Error", Modes.MODE_MULTI);
            }
            if (name.equals("failwithmessage")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FailWithMessage", Modes.MODE_SINGLE);
                signature.addParameter("Code", 3, false);
                signature.addParameter("Message", 1, false);
                return signature;
            }
            if (name.equals("filespath")) {
                return new FunctionInfoBuilder("FilesPath", Modes.MODE_MULTI);
            }
            if (name.equals("sdcardpath")) {
                return new FunctionInfoBuilder("SDCardPath", Modes.MODE_MULTI);
            }
            if (name.equals("getcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetCollection", Modes.MODE_SINGLE);
                signature.addParameter("Name", 1, false);
                return signature;
            }
            if (name.equals("getcollectioncount")) {
                return new FunctionInfoBuilder("GetCollectionCount", Modes.MODE_MULTI);
            }
            if (name.equals("getmessage")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetMessage", Modes.MODE_SINGLE);
                signature.addParameter("Key", 1, false);
                signature.addParameter("Default", 1, true);
                return signature;
            }
            if (name.equals("isreplicating")) {
                return new FunctionInfoBuilder("IsReplicating", Modes.MODE_MULTI);
            }
            if (name.equals("loadmessagefile")) {
                // This branch, like the ones for loadincludefile and saferound, sets retVal
                // instead of returning; no later test matches the same name, so the signature
                // reaches the final return.
                retVal = new FunctionInfoBuilder("LoadMessageFile", Modes.MODE_SINGLE);
                retVal.addParameter("Language", 1, false);
                retVal.addParameter("Filename", 1, false);
            }
            if (name.equals("loadincludefile")) {
                retVal = new FunctionInfoBuilder("LoadIncludeFile", Modes.MODE_SINGLE);
                retVal.addParameter("Filename", 1, false);
                retVal.addParameter("ScriptLanguage", 1, false);
                retVal.addParameter("Encoding", 1, true);
            }
            if (name.equals("objectprefix")) {
                return new FunctionInfoBuilder("ObjectPrefix", Modes.MODE_MULTI);
            }
            if (name.equals("popvalue")) {
                return new FunctionInfoBuilder("PopValue", Modes.MODE_MULTI);
            }
            if (name.equals("pushvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PushValue", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                return signature;
            }
            if (name.equals("pushvalueandexit")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PushValueAndExit", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                return signature;
            }
            if (name.equals("varianttostring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("VariantToString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                signature.addParameter("Flags", 3, true);
                return signature;
            }
            if (name.equals("globalmacro")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GlobalMacro", Modes.MODE_SINGLE);
                signature.addParameter("Macro", 0xFF, false);
                return signature;
            }
            if (name.equals("writeconsolestring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("WriteConsoleString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 1, false);
                return signature;
            }
            if (name.equals("replicationid")) {
                return new FunctionInfoBuilder("ReplicationID", Modes.MODE_MULTI);
            }
            if (name.equals("saferound")) {
                retVal = new FunctionInfoBuilder("SafeRound", Modes.MODE_MULTI);
                retVal.addParameter("Value", 5, false);
                retVal.addParameter("Digits", 2, false);
            }
            if (name.equals("selectivereplication")) {
                return new FunctionInfoBuilder("SelectiveReplication", Modes.MODE_MULTI);
            }
            if (name.equals("userinterface")) {
                return new FunctionInfoBuilder("UserInterface", Modes.MODE_MULTI);
            }
        }
        // Members of a data collection.
        if (owner.equalsIgnoreCase("xonedatacollection")) {
            if (name.equals("accessstring")) {
                return new FunctionInfoBuilder("AccessString", Modes.MODE_MULTI);
            }
            if (name.equals("additem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("AddItem", Modes.MODE_SINGLE);
                signature.addParameter("Item", 8, false);
                signature.addParameter("Index", 2, true);
                return signature;
            }
            if (name.equals("browsedeleteall")) {
                return new FunctionInfoBuilder("BrowseDeleteAll", Modes.MODE_SINGLE);
            }
            if (name.equals("browsedeletewithnorules")) {
                return new FunctionInfoBuilder("BrowseDeleteWithNoRules", Modes.MODE_SINGLE);
            }
            if (name.equals("browselength")) {
                return new FunctionInfoBuilder("BrowseLength", Modes.MODE_MULTI);
            }
            if (name.equals("clear")) {
                return new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE);
            }
            if (name.equals("collpropertyvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CollPropertyValue", Modes.MODE_SINGLE);
                signature.addParameter("AttrName", 1, false);
                return signature;
            }
            if (name.equals("count")) {
                return new FunctionInfoBuilder("Count", Modes.MODE_MULTI);
            }
            if (name.equals("createclone")) {
                return new FunctionInfoBuilder("CreateClone", Modes.MODE_SINGLE);
            }
            if (name.equals("createobject")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CreateObject", Modes.MODE_SINGLE);
                signature.addParameter("NewObj", 6, true);
                return signature;
            }
            if (name.equals("currentitem")) {
                return new FunctionInfoBuilder("CurrentItem", Modes.MODE_MULTI);
            }
            if (name.equals("deleteall")) {
                return new FunctionInfoBuilder("DeleteAll", Modes.MODE_SINGLE);
            }
            if (name.equals("deleteitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("DeleteItem", Modes.MODE_SINGLE);
                signature.addParameter("ObjectKey", 1, false);
                return signature;
            }
            if (name.equals("executesqlstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteSqlString", Modes.MODE_SINGLE);
                signature.addParameter("Sentence", 1, false);
                return signature;
            }
            if (name.equals("developedaccessstring")) {
                return new FunctionInfoBuilder("DevelopedAccessString", Modes.MODE_MULTI);
            }
            if (name.equals("developedfilter")) {
                return new FunctionInfoBuilder("DevelopedFilter", Modes.MODE_MULTI);
            }
            if (name.equals("developedlinkfilter")) {
                return new FunctionInfoBuilder("DevelopedLinkFilter", Modes.MODE_MULTI);
            }
            if (name.equals("endbrowse")) {
                return new FunctionInfoBuilder("EndBrowse", Modes.MODE_SINGLE);
            }
            if (name.equals("filter")) {
                return new FunctionInfoBuilder("Filter", Modes.MODE_MULTI);
            }
            if (name.equals("findobject")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FindObject", Modes.MODE_SINGLE);
                signature.addParameter("SearchCriteria", 1, false);
                return signature;
            }
            if (name.equals("full")) {
                return new FunctionInfoBuilder("Full", Modes.MODE_MULTI);
            }
            if (name.equals("getproperties")) {
                return new FunctionInfoBuilder("GetProperties", Modes.MODE_SINGLE);
            }
            if (name.equals("generaterowid")) {
                return new FunctionInfoBuilder("GenerateRowId", Modes.MODE_SINGLE);
            }
            if (name.equals("group")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Group", Modes.MODE_SINGLE);
                signature.addParameter("Index", 2, false);
                return signature;
            }
            if (name.equals("groupcount")) {
                return new FunctionInfoBuilder("GroupCount", Modes.MODE_MULTI);
            }
            if (name.equals("idfieldname")) {
                return new FunctionInfoBuilder("IdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("idoutcurrency")) {
                return new FunctionInfoBuilder("IDOutCurrency", Modes.MODE_MULTI);
            }
            if (name.equals("isbrowsing")) {
                return new FunctionInfoBuilder("IsBrowsing", Modes.MODE_MULTI);
            }
            if (name.equals("islocked")) {
                return new FunctionInfoBuilder("IsLocked", Modes.MODE_MULTI);
            }
            if (name.equals("item")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Item", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                signature.addParameter("Val", 1, true);
                return signature;
            }
            if (name.equals("swapitems")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("SwapItems", Modes.MODE_SINGLE);
                signature.addParameter("nPreviousIndex", 2, false);
                signature.addParameter("nNextIndex", 2, false);
                return signature;
            }
            if (name.equals("linkfilter")) {
                return new FunctionInfoBuilder("LinkFilter", Modes.MODE_MULTI);
            }
            if (name.equals("loadall")) {
                return new FunctionInfoBuilder("LoadAll", Modes.MODE_SINGLE);
            }
            if (name.equals("lock")) {
                return new FunctionInfoBuilder("Lock", Modes.MODE_SINGLE);
            }
            if (name.equals("macro")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Macro", Modes.MODE_MULTI);
                signature.addParameter("Name", 0xFF, false);
                return signature;
            }
            if (name.equals("macrocount")) {
                return new FunctionInfoBuilder("MacroCount", Modes.MODE_MULTI);
            }
            if (name.equals("movefirst")) {
                return new FunctionInfoBuilder("MoveFirst", Modes.MODE_SINGLE);
            }
            if (name.equals("movelast")) {
                return new FunctionInfoBuilder("MoveLast", Modes.MODE_SINGLE);
            }
            if (name.equals("moveprevious")) {
                return new FunctionInfoBuilder("MovePrevious", Modes.MODE_SINGLE);
            }
            if (name.equals("movenext")) {
                return new FunctionInfoBuilder("MoveNext", Modes.MODE_SINGLE);
            }
            if (name.equals("multiplekey")) {
                return new FunctionInfoBuilder("MultipleKey", Modes.MODE_MULTI);
            }
            if (name.equals("objectindex")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ObjectIndex", Modes.MODE_SINGLE);
                signature.addParameter("Item", 8, false);
                return signature;
            }
            if (name.equals("name")) {
                return new FunctionInfoBuilder("Name", Modes.MODE_MULTI);
            }
            if (name.equals("ownerapp")) {
                return new FunctionInfoBuilder("OwnerApp", Modes.MODE_MULTI);
            }
            if (name.equals("ownerobject")) {
                return new FunctionInfoBuilder("OwnerObject", Modes.MODE_MULTI);
            }
            if (name.equals("propertycount")) {
                return new FunctionInfoBuilder("PropertyCount", Modes.MODE_MULTI);
            }
            if (name.equals("propertyname")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyName", Modes.MODE_SINGLE);
                signature.addParameter("Index", 2, false);
                return signature;
            }
            if (name.equals("propertytitle")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyTitle", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propertygroup")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyGroup", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("proptype")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropType", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propvisibility")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropVisibility", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("reload")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Reload", Modes.MODE_SINGLE);
                signature.addParameter("Node", 8, false);
                return signature;
            }
            if (name.equals("removeitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("RemoveItem", Modes.MODE_SINGLE);
                signature.addParameter("Index", 0xFF, false);
                return signature;
            }
            if (name.equals("saveall")) {
                return new FunctionInfoBuilder("SaveAll", Modes.MODE_SINGLE);
            }
            if (name.equals("sort")) {
                return new FunctionInfoBuilder("Sort", Modes.MODE_MULTI);
            }
            if (name.equals("startbrowse")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("StartBrowse", Modes.MODE_SINGLE);
                signature.addParameter("Count", 6, true);
                return signature;
            }
            if (name.equals("stringkey")) {
                return new FunctionInfoBuilder("StringKey", Modes.MODE_MULTI);
            }
            if (name.equals("unlock")) {
                return new FunctionInfoBuilder("Unlock", Modes.MODE_SINGLE);
            }
            if (name.equals("updateidfieldname")) {
                return new FunctionInfoBuilder("UpdateIdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("variables")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Variables", Modes.MODE_MULTI);
                signature.addParameter("Item", 0xFF, false);
                return signature;
            }
            if (name.equals("varianttostring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("VariantToString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                signature.addParameter("Flags", 3, true);
                return signature;
            }
        }
        // Members of a data object.
        if (owner.equalsIgnoreCase("xonedataobject")) {
            if (name.equals("clearallvariables")) {
                return new FunctionInfoBuilder("ClearAllVariables", Modes.MODE_SINGLE);
            }
            if (name.equals("clone")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Clone", Modes.MODE_SINGLE);
                signature.addParameter("CopyId", 6, true);
                return signature;
            }
            if (name.equals("contents")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Contents", Modes.MODE_MULTI);
                signature.addParameter("Name", 0xFF, true);
                return signature;
            }
            if (name.equals("contentscount")) {
                return new FunctionInfoBuilder("ContentsCount", Modes.MODE_MULTI);
            }
            if (name.equals("create")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Create", Modes.MODE_SINGLE);
                signature.addParameter("Params", 7, false);
                return signature;
            }
            if (name.equals("deleteobject")) {
                return new FunctionInfoBuilder("DeleteObject", Modes.MODE_SINGLE);
            }
            if (name.equals("dirty")) {
                return new FunctionInfoBuilder("Dirty", Modes.MODE_MULTI);
            }
            if (name.equals("executenode")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteNode", Modes.MODE_SINGLE);
                signature.addParameter("NodeName", 1, false);
                return signature;
            }
            if (name.equals("fieldpropertyvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FieldPropertyValue", Modes.MODE_MULTI);
                signature.addParameter("FieldName", 1, false);
                signature.addParameter("AttrName", 1, false);
                return signature;
            }
            if (name.equals("idfieldname")) {
                return new FunctionInfoBuilder("IdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("invokemethod")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("InvokeMethod", Modes.MODE_SINGLE);
                signature.addParameter("MethodName", 1, false);
                return signature;
            }
            if (name.equals("item")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Item", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                return signature;
            }
            if (name.equals("loadall")) {
                return new FunctionInfoBuilder("LoadAll", Modes.MODE_SINGLE);
            }
            if (name.equals("objectitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ObjectItem", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                signature.addParameter("SearchCollName", 1, true);
                return signature;
            }
            if (name.equals("olditem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("OldItem", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                return signature;
            }
            if (name.equals("objectindex")) {
                return new FunctionInfoBuilder("ObjectIndex", Modes.MODE_SINGLE);
            }
            if (name.equals("ownerapp")) {
                return new FunctionInfoBuilder("OwnerApp", Modes.MODE_MULTI);
            }
            if (name.equals("ownercollection")) {
                return new FunctionInfoBuilder("OwnerCollection", Modes.MODE_MULTI);
            }
            if (name.equals("propertygroup")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyGroup", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propertytitle")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyTitle", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("refresh")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Refresh", Modes.MODE_SINGLE);
                signature.addParameter("Sentence", 1, true);
                return signature;
            }
            if (name.equals("save")) {
                return new FunctionInfoBuilder("Save", Modes.MODE_SINGLE);
            }
            if (name.equals("setownercoll")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("SetOwnerColl", Modes.MODE_SINGLE);
                signature.addParameter("NewColl", 1, false);
                return signature;
            }
            if (name.equals("variables")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Variables", Modes.MODE_MULTI);
                signature.addParameter("Key", 0xFF, false);
                return signature;
            }
            if (name.equals("bind")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("bind", Modes.MODE_SINGLE);
                signature.addParameter("propName", 1, false);
                signature.addParameter("eventName", 1, false);
                signature.addParameter("functionName", 0xFF, false);
                return signature;
            }
        }
        // Members of the error object.
        if (owner.equalsIgnoreCase("xoneerror")) {
            if (name.equals("number")) {
                return new FunctionInfoBuilder("Number", Modes.MODE_MULTI);
            }
            if (name.equals("description")) {
                return new FunctionInfoBuilder("Description", Modes.MODE_MULTI);
            }
            if (name.equals("failedsql")) {
                return new FunctionInfoBuilder("FailedSQL", Modes.MODE_MULTI);
            }
            if (name.equals("clear")) {
                return new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE);
            }
        }
        // Members of the user interface object.
        if (owner.equalsIgnoreCase("xoneuserinterface")) {
            if (name.equals("msgbox")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBox", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("msgboxex")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBoxEx", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("openmenu")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("OpenMenu", Modes.MODE_SINGLE);
                signature.addParameter("CollName", 1, false);
                signature.addParameter("Mask", 3, false);
                signature.addParameter("Mode", 3, false);
                return signature;
            }
            if (name.equals("showcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ShowCollection", Modes.MODE_SINGLE);
                signature.addParameter("CollName", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("getinputstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetInputString", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("msgboxwithsound")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBoxWithSound", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                signature.addParameter("Sound", 1, false);
                signature.addParameter("Vibrate", 1, false);
                signature.addParameter("Repeat", 3, false);
                return signature;
            }
            if (name.equals("playsoundandvibrate")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PlaySoundAndVibrate", Modes.MODE_SINGLE);
                signature.addParameter("Sound", 1, false);
                signature.addParameter("Vibrate", 1, false);
                signature.addParameter("Repeat", 3, false);
                return signature;
            }
            if (name.equals("stopplaysoundandvibrate")) {
                return new FunctionInfoBuilder("StopPlaySoundAndVibrate", Modes.MODE_SINGLE);
            }
            if (name.equals("startgps")) {
                return new FunctionInfoBuilder("StartGPS", Modes.MODE_SINGLE);
            }
            if (name.equals("stopgps")) {
                return new FunctionInfoBuilder("StopGPS", Modes.MODE_SINGLE);
            }
            if (name.equals("signdataobject")) {
                return new FunctionInfoBuilder("SignDataObject", Modes.MODE_SINGLE);
            }
            if (name.equals("openfile")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("openfile", Modes.MODE_SINGLE);
                signature.addParameter("path", 1, false);
                return signature;
            }
            if (name.equals("openurl")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("openurl", Modes.MODE_SINGLE);
                signature.addParameter("path", 1, false);
                return signature;
            }
            if (name.equals("ensurevisible")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ensurevisible", Modes.MODE_SINGLE);
                signature.addParameter("target", 1, false);
                signature.addParameter("targettype", 1, false);
                return signature;
            }
            if (name.equals("startscanner")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("startscanner", Modes.MODE_SINGLE);
                signature.addParameter("scanertype", 1, false);
                signature.addParameter("barcodetype", 1, true);
                return signature;
            }
        }
        // Null for unknown owners or names, except for the three signatures held in retVal.
        return retVal;
    }

    public String sourceName;

    /**
     * Selective replication flag; setPaused sets it, and isActive and the selectivereplication
     * property read it back.
     */
    public boolean active;

    /**
     * SD card path from setSDCardPath, returned by getSessionId and by the sdcardpath property.
     */
    public String appName;

    /**
     * Name of the context selected by debugger command 17; cleared when that thread's top-level
     * run ends.
     */
    public String activeContextName;

    public VariableSymbol variableSymbol;

    public Map settingsMap;

    /**
     * Debugger thread started by StartDebugging. While it is non-null, isDebugActive is true and
     * script runs register their contexts with the debugger.
     */
    public ExecutionLog debugSession;

    /**
     * Entry point collection set by setOverridenEntryPoint; when non-empty,
     * getEntryPointCollection returns it before any condition lookup.
     */
    public String description;

    /**
     * The current object set by setCurrentObject. The entity id queries read its fields and
     * connection, and getCompany and getCurrentCompany return it.
     */
    public XoneDataObject company2;

    public Map propertiesMap;

    public boolean started;

    /**
     * Pushes a value and also sets the push-exit flag that getPushExit reports.
     */
    public void pushValue3(Object value) {
        errorList.insertElementAt(value, 0);
        compressed = true;
    }

    /**
     * Collects, without duplicates, the colon-joined runs of segments start..end that begin at
     * start and those that end at end. For a, b, c with start 0 and end 2 it adds a:b:c, a:b and
     * a, then b:c and c; a single segment adds only itself.
     */
    public final void collectAllSubsequences(String[] segments, int start, int end, List results) {
        // Primera combinación: desde el "start" hasta el "end" en orden decreciente
        if (start == end) {
            // contains keeps each descriptor once, at its first position in the list.
            if (!results.contains(segments[start])) {
                results.add(segments[start]);
            }
            return;
        }

        for (int i = end; i >= start; i--) {
            StringBuilder sb = new StringBuilder();
            for (int j = i; j >= start; j--) {
                if (sb.length() > 0) {
                    sb.insert(0, ":");
                }
                sb.insert(0, segments[j]);
            }
            if (!results.contains(sb.toString())) {
                results.add(sb.toString());
            }
        }

        // Segunda combinación: desde el "start" hasta el "end" en orden creciente
        for (int i = start; i <= end; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = i; j <= end; j++) {
                if (sb.length() > 0) {
                    sb.append(":");
                }
                sb.append(segments[j]);
            }
            if (!results.contains(sb.toString())) {
                results.add(sb.toString());
            }
        }
    }

    /**
     * The built-in loader resolves no names to files.
     */
    @Override
    public String loadText(String name, boolean create) {
        return null;
    }

    /**
     * Removes a breakpoint line; a module without breakpoints is ignored.
     */
    public final void setLineBreakpoint(String sourceFile, int debugLine) {
        NamedIntSet lineSet = findCollectionDescriptor(sourceFile);
        if (lineSet == null) {
            // Retry the lookup once
            lineSet = findCollectionDescriptor(sourceFile);
            if (lineSet == null) return;
        }
        lineSet.removeValue(debugLine);
    }

    /**
     * Returns the SD card path that setSDCardPath stored.
     */
    public String getSessionId() {
        return this.appName;
    }

    public String checkNotBlank(String value, int targetSize) {
        StringUtils.isEmpty(value);
        return value;
    }

    /**
     * Unregisters a collection that was added with addCollection.
     */
    public void removeCollection(XoneDataCollection collection) {
        collections2.remove(collection);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Produces the display text for a value: the main connection's formatting when there is one,
     * otherwise the local formatter with the application date mask.
     */
    public String toDisplayValue(Object value) {
        String convertedValue = null;

        XoneConnectionData connection = this.GetConnection();
        if (connection != null) {
            // Delegate to connection if available
            convertedValue = connection.DevelopObjectValue(value);
        } else {
            // Use the local method to convert to string with date format
            convertedValue = DevelopObjectValue(value, datemask);

        }
        return convertedValue;
    }

    /**
     * Calls an already compiled JavaScript function with the same bindings that runScript builds.
     * savedMaxLines holds the debug context's line count from before the call so it can be restored
     * on return or on failure.
     */
    public Object executeScriptFunction(String functionName, Object functionObj, QueryParams context, Object... args) {
        int savedMaxLines = 0;
        TextState dbgContext = null;
        try {
            // Debug registration happens only while a debugger session exists.
            if (isDebugActive()) {
                dbgContext = getDebugContext();
                savedMaxLines = dbgContext.getMaxLines();
                writeOutput(dbgContext, functionName);
            }

            Map bindings = buildScopeMap(context);
            // The compiled function object is called directly, with the same binding map that
            // runScript builds.
            Object retValue = XOneJavascript.invokeWithContext(this.context, functionObj, bindings, args);

            if (isDebugActive()) {
                releaseDebugContext(dbgContext, savedMaxLines);
            }

            return retValue;
        } catch (Exception e) {
            if (isDebugActive()) {
                // On failure the saved step mode is put back before the exception propagates.
                setDebugStep(savedMaxLines);
            }
            throw e;
        }
    }

    /**
     * Fetches the expected "self" scope object (XoneDataObject or null) from the JavaScript global
     * scope, if available, otherwise return null as fallback.
     *
     * @return expected XoneDataObject, or null
     */
    public final XoneDataObject getSelfDataObject () {
        ScriptableObject jsScope = XOneJavascript.getGlobalScope();
        if (jsScope == null)
            return null;

        // Reads self from the global scope; anything that is not a data object gives null.
        Object thisObj = jsScope.get("self");
        if (thisObj instanceof XoneDataObject) {
            return (XoneDataObject)thisObj;
        }

        return null;
    }

    public boolean hasPendingChange(String collName, String attrName, long dbKey) {
        return false;
    }

    /**
     * Runs a script in the named language. JavaScript runs through the engine with a binding map,
     * VBScript through a fresh per-thread context chained to any caller's context, and Java only
     * fails. Errors other than interruptions and ScriptException2 are reported to the console
     * before being rethrown.
     */
    @SneakyThrows
    public Object runScript(String scriptName, String scriptLanguage, String scriptCode, QueryParams localsContext) {
        int savedMaxLines = 0;
        // Null or blank code returns null at once, without touching any script or debug state.
        if (null == scriptCode || TextUtils.isEmpty(scriptCode.toString().trim())) {
            return null;
        }

        FooterHelper parentContext = null;
        TextState dbgContext = null;
        try {
            String lowerLanguage = scriptLanguage.toString().toLowerCase();
            if (lowerLanguage.compareToIgnoreCase("javascript") == 0) {
                // self and selfDataColl are saved so the finally block can put back the caller's
                // values, which this call's bindings may replace.
                ScriptableObject jsScope = XOneJavascript.getGlobalScope();
                Object selfScope = null;
                Object selfCollScope = null;
                if (jsScope != null) {
                    selfScope = ScriptableObject.getProperty(jsScope, "self");
                    selfCollScope = ScriptableObject.getProperty(jsScope, "selfDataColl");
                }
                try {
                    if (isDebugActive()) {
                        dbgContext = getDebugContext();
                        savedMaxLines = dbgContext.getMaxLines();
                        writeOutput(dbgContext, scriptName);
                    }

                    Map bindings = buildScopeMap(localsContext);
                    // The evaluation receives the include map, so included modules are visible to
                    // the code.
                    Object retValue = XOneJavascript.evaluateScript(context, scriptName, scriptCode, bindings, hashtableMap);

                    if (isDebugActive()) {
                        releaseDebugContext(dbgContext, savedMaxLines);
                    }

                    return retValue;
                } catch (RuntimeException re) {
                    // Unwrap an interruption carried by the runtime exception
                    restoreDebugMode(savedMaxLines);
                    // An interruption wrapped in a runtime exception is rethrown as the
                    // InterruptedException itself.
                    InterruptedException interruptEx = extractInterruptedException(re);
                    if (interruptEx != null) {
                        throw interruptEx;
                    } else {
                        throw re;
                    }
                } catch (Exception e) {
                    restoreDebugMode(savedMaxLines);
                    // The interrupt flag is set again so code further up the stack can still see
                    // it.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();   // Restore the interrupt flag
                    }
                    throw e;
                } finally {
                    // Restore scope to the way we found it (if present)
                    if (jsScope != null) {
                        ScriptableObject.putProperty(jsScope, "self", selfScope);
                        ScriptableObject.putProperty(jsScope, "selfDataColl", selfCollScope);
                    }
                }
            } else if (lowerLanguage.compareToIgnoreCase("vbscript") == 0) {
                // VBScript needs the compiled includes; a failed load aborts the run with
                // XoneScriptException -1.
                if (collections == null) {
                    if (debugFlag) {
                        Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "Start Memory Include Files:"));
                    }
                    boolean succeed = loadIncludeFiles(appNode);
                    if (!succeed) {
                        throw new XoneScriptException(-1, "Script execution failed when loading app node include files");
                    }
                }

                // A non-null context here means this is a nested call made by a script already
                // running on the same thread.
                parentContext = (FooterHelper) contextHolder.get();

                // Only top-level calls clear an error left by an earlier run; nested calls keep
                // their caller's error.
                if (parentContext == null && ContainsError()) {
                    getError().Clear();
                }

                if (debugFlag) {
                    Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "Start Script Initial context:"));
                }
                // Every run gets a new context, and both the success and the failure paths below
                // restore the caller's one.
                contextHolder.set(new FooterHelper(this));

                FooterHelper current = (FooterHelper) contextHolder.get();

                // While debugging, the thread's context is registered and pointed at this run's
                // context so the debugger can read its source and variables.
                if (isDebugActive()) {
                    dbgContext = getDebugContext();
                    if (!debugContexts.contains(dbgContext)) {
                        debugContexts.add(dbgContext);
                    }
                    dbgContext.setSpan(current);
                }

                // Every compiled VBScript include joins the run's items, so its functions are
                // callable, followed by the caller's own items.
                if (collections.containsKey(lowerLanguage)) { // Store global items of this language
                    Map langCollections = (Map) collections.get(lowerLanguage);
                    Set globalCollectionItems = langCollections.keySet();
                    Iterator globalCollectionIterator = globalCollectionItems.iterator();
                    while (globalCollectionIterator.hasNext()) {
                        String globalCollectionName = (String) globalCollectionIterator.next();
                        EvaluationStatement item = (EvaluationStatement) langCollections.get(globalCollectionName);
                        current.addItem(item);
                    }
                }

                for (int i = 0; i < localsContext.getItems().size(); i++) { // Store collection items in local context
                    EvaluationStatement item = (EvaluationStatement) localsContext.getItems().elementAt(i);
                    current.addItem(item);
                }

                try {
                    if (debugFlag) {
                        Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "Start Script Add Global Item:"));
                    }
                    clearError();
                    // These fixed scope names match isReservedName, which is why caller parameters
                    // may not reuse them.
                    addGlobalObject(this);
                    putScopeObject("This", localsContext.getDataObject());
                    putScopeObject("ThisDataColl", localsContext.getCollection());
                    putScopeObject("User", currentEnterprise);
                    putScopeObject("Err", getError());

                    IRuntimeObject ui = userInterface;
                    if (ui != null) {
                        putScopeObject("UI", ui);
                    }
                    putScopeObject("Application", this);
                    // Each named runtime object from connectionMap is bound under its own name.
                    String[] keys = (String[]) connectionMap.keySet().toArray(new String[0]);
                    for (String key : keys) {
                        IRuntimeObject connection = (IRuntimeObject) connectionMap.get(key);
                        putScopeObject(key, connection);
                    }
                    Map params = localsContext.getValues();
                    if (params != null) {
                        keys = (String[]) params.keySet().toArray(new String[0]);
                        // A parameter name must be neither a language reserved word (-1990) nor a
                        // runtime name (-1991). Runtime objects are bound directly, and other
                        // values are wrapped in a variable symbol.
                        for (String key : keys) {
                            //validate if variable name is reserved
                            if (ReservedWords.isReserved(key)) {
                                throw new SourceLocatedException("Invalid use of reserved word '" + key + "'", -1990, 0);
                            }
                            if (isReservedName(key)) {
                                throw new SourceLocatedException("Invalid use of reserved word '" + key + "'", -1991, 0);
                            }
                            Object value = params.get(key);
                            if (value instanceof IRuntimeObject) {
                                putScopeObject(key, (IRuntimeObject) value);
                            } else {
                                VariableSymbol variable = new VariableSymbol(key, null, this);
                                variable.setValue(value);
                                putScopeObject(key, variable);
                            }
                        }
                    }
                    List fireCols = new ArrayList();
                    // Only a top-level run starts a batch on the thread's context and makes it the
                    // followed context when none is followed.
                    if (parentContext == null) { // Top level call
                        for (int i = 0; i < collections2.size(); i++) {
                            fireCols.add((XoneDataCollection) collections2.get(i));
                        }
                        if (dbgContext != null) {
                            dbgContext.startBatch();
                            synchronized (debugLock) {
                                if (debugContext == null) {
                                    debugContext = dbgContext;
                                }
                            }
                        }
                    }
                    if (debugFlag) {
                        Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "START Executing Script:"));
                    }
                    // Parses and executes the code; see verifyDebugStatus.
                    verifyDebugStatus(scriptName, scriptCode);
                    if (dbgContext != null) {
                        // A top-level run ends its batch, gives up the followed context if it held
                        // it, and drops its span; a nested run hands the span back to the caller's
                        // context.
                        if (parentContext == null) {
                            dbgContext.endBatch();
                            synchronized (debugLock) {
                                if (debugContext == dbgContext) {
                                    debugContext = null;
                                }
                            }
                            dbgContext.setSpan(null);
                        } else {
                            dbgContext.setSpan(parentContext);
                        }
                    }
                    if (debugFlag) {
                        Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "END Executing Script:"));
                    }
                    // The caller's context, or null at top level, is put back on the thread.
                    contextHolder.set(parentContext);
                    // Contexts of threads other than the main thread are forgotten after a
                    // top-level run, and a debugger selection naming that thread is cleared.
                    if (parentContext == null && dbgContext != null && !dbgContext.isMainThread()) {
                        debugContexts.remove(dbgContext);
                        if (!StringUtils.isEmpty(activeContextName) && activeContextName.equals(dbgContext.getName())) {
                            activeContextName = null;
                        }
                    }
                    // An error set during the run becomes an exception. For example,
                    // FailWithMessage(5, x) in VBScript only sets the error, and this line then
                    // throws XoneException 5 with the description x.
                    if (getError().getNumber() != 0)
                        throw new XoneException(getError().getNumber(), getError().getDescription());
                    return null;
                } catch (Exception e) {
                    // On failure, the batch is ended and the caller's context restored before
                    // rethrowing, as on success.
                    if (dbgContext != null) {
                        dbgContext.endBatch();
                        if (!dbgContext.isMainThread() && debugContexts != null) {
                            debugContexts.remove(dbgContext);
                        }
                    }
                    if (contextHolder != null) {
                        contextHolder.set(parentContext);
                    }
                    throw e;
                }
            } else if (lowerLanguage.compareToIgnoreCase("java") == 0) {
                // Java code never runs: after the compiler loads, an IllegalStateException always
                // follows.
                JavaCompilerLoader.loadCompiler();

                throw new IllegalStateException("Java compiler not present on this build");
            } else {
                throw new IllegalArgumentException("RunScript(): Unknown script language " + lowerLanguage);
            }
        } catch (InterruptedException interruptEx) {
            // Interruptions pass through without a report.
            throw interruptEx;
        } catch (Exception e) {
            // ScriptException2 is rethrown without being reported
            if (!(e instanceof exceptions.ScriptException2)) {
                // The report goes to the console buffer with a translated prefix; the exception is
                // rethrown either way.
                reportScriptError(e);
            }
            throw e;
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    public String validateText(String text, int targetSize) {
        StringUtils.isEmpty(text);
        return text;
    }

    /**
     * Adds to the calling thread's script context, so it works only while a VBScript run is in
     * progress on that thread; otherwise the context is null and this throws.
     */
    public void addScopeObject(IRuntimeObject obj) {
        FooterHelper current = (FooterHelper) contextHolder.get();
        current.addObject(obj);
    }

    @Override
    public XoneDataObject getUser() {
        return currentEnterprise;
    }

    /**
     * Pops the top of the value stack; an empty stack gives null, which cannot be told apart from
     * a pushed null.
     */
    @Override
    public Object PopValue() {
        if (errorList.isEmpty()) {
            return null;
        }
        Object obj = errorList.elementAt(0);
        errorList.removeElementAt(0);
        return obj;
    }

    /**
     * Runs one debugger command by code and returns its reply bytes, or null when there is no
     * reply; unknown codes such as 4 reply null.
     */
    @Override
    public byte[] ProcessDebuggingCommand(int opCode, byte[] arguments) {

        byte[] retObj = null;
        // Codes 6, 8 and 10 are not logged.
        if (opCode != 8) {
            if (opCode != 10) {
                if (opCode != 6) {
                    Utils.logMessage("XOneDebug.log", "ProcessDebuggingCommand Enter. CommandCode=" + opCode);
                }
            }
        }

        switch (opCode) {
            case 0:
                retObj = terminate();
                break;
            case 1:
                retObj = readDebugStatus();
                break;
            case 2:
                retObj = stepOver();
                break;
            case 3:
                retObj = stepInto();
                break;
            case 5:
                retObj = resetDebugState();
                break;
            case 6:
                retObj = getTokenBytes();
                break;
            case 7:
                retObj = readSourceBytes();
                break;
            case 8:
                retObj = getStatusBytes();
                break;
            case 9:
                retObj = getLocalVariables();
                break;
            case 10:
                retObj = readScriptBytes();
                break;
            case 11:
                retObj = getVbScriptBytes();
                break;
            case 12:
                retObj = getFunctionBytes(arguments);
                break;
            case 13:
                retObj = processBreakpointRequest(arguments, false);
                break;
            case 14:
                retObj = evaluateExpression(arguments);
                break;
            case 15:
                retObj = processBreakpointRequest(arguments, true);
                break;
            case 16:
                retObj = encodeActiveContextNames(arguments);
                break;
            case 17:
                retObj = selectDebugContext(arguments);
                break;
            case 18:
                retObj = getDecodedBytes(arguments);
                break;

        }

        // After every command italic is cleared on every context, which ends the waits in
        // SyncExecution.
        for (int i = 0; i < debugContexts.size(); i++) {
            ((TextState) debugContexts.get(i)).setItalic(false);
        }

        if (opCode != 8) {
            Utils.logMessage("XOneDebug.log", "ProcessDebuggingCommand Out.");
        }
        return retObj;
    }

    /**
     * Debugger command 3, step into. JavaScript contexts delegate to the engine's controller and
     * reply null; VBScript contexts must have underlined set by InstructionReady, otherwise
     * nothing happens.
     */
    public final byte[] stepInto() {
        TextState dbgContext = null;
        synchronized (debugLock) {
            if (debugContext != null && debugContext.isBatching()) {
                dbgContext = debugContext;
            }
        }
        if (dbgContext != null) {
            if (dbgContext.getPriority() == 2) {
                final ScriptDebugController scriptController = XOneJavascript.getEngineState();
                if (scriptController != null) {
                    scriptController.step(StepAction.StepInto);
                }
                return null;
            } else if (dbgContext.isUnderlined()) {
                // Sets the step flags and polls every 10 ms until InstructionCompleted sets
                // centered or ScopeChanged sets strikethrough; an interruption stops the wait.
                // Unlike stepOver, this sets pressed.
                dbgContext.setTrimmed(true);
                dbgContext.setCentered(false);
                dbgContext.setPressed(true);
                dbgContext.setVisible(false);

                while (!dbgContext.isCentered() && !dbgContext.isStrikethrough()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                return null;
            }
        }
        // The reply is the new position from getTokenBytes, or four zero bytes when no context is
        // paused.
        return getTokenBytes();
    }

    /**
     * Binding map without any caller values.
     */
    public final Map buildDefaultScope() {
        return buildScopeMap(null);
    }

    /**
     * Debugger command 2, step over; it works like stepInto but clears pressed.
     */
    public final byte[] stepOver() {
        TextState dbgContext = null;
        synchronized (debugLock) {
            if (debugContext != null && debugContext.isBatching()) {
                dbgContext = debugContext;
            }
        }

        if (dbgContext != null) {
            if (dbgContext.getPriority() == 2) { // JavaScript engine context
                final ScriptDebugController scriptController = XOneJavascript.getEngineState();
                if (scriptController != null) {
                    scriptController.step(StepAction.StepOver);
                }
                return null;
            } else if (dbgContext.isUnderlined()) { // Visual Basic engine context
                dbgContext.setTrimmed(true);
                dbgContext.setCentered(false);
                dbgContext.setPressed(false);
                dbgContext.setVisible(false);

                while (!dbgContext.isCentered() && !dbgContext.isStrikethrough()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                return null;
            }
        }
        return getTokenBytes();
    }

    /**
     * Builds the JavaScript bindings: appData, then ui and user when present, err, and then self,
     * selfDataColl and each caller parameter. Lists are turned into arrays, so a parameter ids
     * holding 1 and 2 arrives as an Object array of two elements.
     */
    public final Map buildScopeMap (QueryParams queryParams) {
        final Map bindings = new HashMap();
        bindings.put("appData", this);

        // Add extras.
        IRuntimeObject ui = getUserInterface();
        if (ui != null)
            bindings.put("ui", ui);

        XoneDataObject user = currentEnterprise;
        if (user != null)
            bindings.put("user", user);

        // Include Err object by default.
        bindings.put("err", getError());

        if (queryParams == null)
            return bindings;

        XoneDataObject self = queryParams.getDataObject();
        if (self != null)
            bindings.put("self", self);

        XoneDataCollection selfColl = queryParams.getCollection();
        if (selfColl != null)
            bindings.put("selfDataColl", selfColl);

        // Include any parameters
        Map params = queryParams.getValues();
        if (params == null)
            return bindings;

        String[] paramNames = (String[]) params.keySet().toArray(new String[0]);
        for (int i = 0; i < paramNames.length; i++) {
            Object param = params.get(paramNames[i]);
            if (param instanceof List) {
                // Lists are passed as arrays
                bindings.put(paramNames[i], ((List)param).toArray());
            } else {
                bindings.put(paramNames[i], param);
            }
        }

        return bindings;
    }

    /**
     * Removes the first occurrence of one condition, so tablet:dark minus dark gives tablet. When
     * the condition is absent nothing changes and no cache is cleared.
     */
    @Override
    public void RemoveVisualCondition(String condition) {
        if (StringUtils.isEmpty(condition))
            return;

        if (StringUtils.isEmpty(visualConditions))
            return;
        String[] visualConditionArray = visualConditions.split(":");
        List visualConditionList = new ArrayList();
        Collections.addAll(visualConditionList, visualConditionArray);
        if (!visualConditionList.remove(condition))
            return;
        visualConditions = String.join(":", visualConditionList);

        cachedValues.clear();
        cachedValues2.clear();
        String[] keys = (String[]) collections4.keySet().toArray(new String[0]);
        for (String key : keys) {
            XoneDataCollection coll = (XoneDataCollection) collections4.get(key);
            if (coll != null)
                coll.ClearCaches();
        }

        rebuildVisualConditions();
    }

    /**
     * Debugger command 16: the names of contexts in a batch, preceded by their count as
     * NumberUtils bytes and each NUL-terminated; the argument is ignored.
     */
    public final byte[] encodeActiveContextNames(byte[] tracedBytes) {
        byte[] retObj;
        List list = new ArrayList();
        for (int i = 0; i < debugContexts.size(); i++) {
            TextState dbgTextState = (TextState) debugContexts.get(i);
            if (dbgTextState.isBatching()) {
                list.add(dbgTextState.getName());
            }
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(NumberUtils.toBytes(list.size()));
            for (int i = 0; i < list.size(); i++) {
                String name = (String) list.get(i);
                StringUtils.writeString(name, bos);
                bos.write(0);
            }
            retObj = bos.toByteArray();
        } catch (Exception e) {
            retObj = null;
        }
        return retObj;
    }

    // Remove matching entries in any property array holding stylesheets
    public final void removeMatchingEntries(String name) {
        // Always try to remove from base set of files
        if (cssFiles != null) {
            // Find the entry that matches this name
            StyleSheet sheet = findStyleSheet(name, cssFiles);
            if (sheet != null) {
                // Remove from base set
                cssFiles.remove(sheet);
            }
        }

        if (conditionalCssFiles != null) {
            // Need to iterate by value
            Collection values = conditionalCssFiles.values();
            for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
                // Only the first sheet of that name is removed from each list.
                List list = (List) iterator.next();
                if (list == null || list.isEmpty())
                    // Skip
                    continue;

                StyleSheet sheet = findStyleSheet(name, list);
                if (sheet != null) {
                    list.remove(sheet);
                }
            }
        }
    }

    /**
     * Returns cssLoaded, which loadMappings and loadCssFile set once a sheet has loaded.
     */
    public boolean hasVisualConditions() {
        return this.cssLoaded;
    }

    /**
     * Called when the running scope changes. Setting strikethrough on the followed context ends a
     * pending step wait and makes getTokenBytes report -1.
     */
    @Override
    public void ScopeChanged() {
        synchronized (debugLock) {
            if (debugContext != null && debugContext.isBatching()) {
                debugContext.setStrikethrough(true);
            }
        }
    }

    @Override
    public void SetVisualConditions(String conditions, boolean replaceConditions) {
        // Avoid null conditions
        if (StringUtils.isEmpty(conditions)) {
            conditions = "";
        }

        // Should replace all or append?
        if (replaceConditions) {
            // Replacing also makes the new conditions the base for later appending calls, so a
            // default of phone with dark appended gives phone:dark.
            this.visualConditions = conditions;
            this.defaultVisualCondition = conditions;
        } else {
            this.visualConditions = this.defaultVisualCondition + ":" + conditions;
        }

        // Uncache all values that could depend on visual conditions
        this.cachedValues.clear();
        this.cachedValues2.clear();
        String[] collKeys = (String[]) this.collections4.keySet().toArray(new String[0]);
        for (String collKey : collKeys) {
            XoneDataCollection coll = (XoneDataCollection) this.collections4.get(collKey);
            if (coll != null)
                coll.ClearCaches();
        }

        rebuildVisualConditions();
    }

    /**
     * Starts the debugger thread once; a second call while one exists does nothing.
     */
    @Override
    public void StartDebugging() {
        if (debugSession != null) {
            return;
        }
        debugSession = new ExecutionLog(this);
        debugSession.start();
    }

    /**
     * Stops the debugger. Setting bold on every context ends the reset loop and any SyncExecution
     * wait, closing the socket ends a blocked accept, and the thread is interrupted.
     */
    @Override
    public void StopDebugging() {
        if (debugContexts != null) {
            for (int i = 0; i < debugContexts.size(); i++) {
                ((TextState) debugContexts.get(i)).setBold(true);
            }
        }
        Utils.closeServerSocket(serverSocket);
        serverSocket = null;
        if (debugSession != null) {
            debugSession.interrupt();
        }
        debugSession = null;
    }

    /**
     * Blocks on each context in a batch until a debugger command clears its italic flag or
     * StopDebugging sets bold, checking every 100 ms; interruptions do not end the wait. Always
     * returns true.
     */
    @Override
    public boolean SyncExecution() {
        for (int i = 0; i < debugContexts.size(); i++) {
            TextState dbgTextState = (TextState) debugContexts.get(i);
            if (dbgTextState.isBatching()) {
                dbgTextState.setItalic(true);
                while (dbgTextState.isItalic() && !dbgTextState.isBold()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return true;
    }

	public XoneDataObject userObject;

	public boolean entIdCollExplicit;

	public VariableSymbol parentName;

	public VariableSymbol parentCollection;

	/**
	 * Values read from the master ini (passphrase, salt, isv, logonkey and mask), each with a
	 * built-in default; TerminateApp clears them.
	 */
	public Map cryptoData;

	public String id;

	public Map xmlNodeMap;

	/**
	 * Second argument of the openAsset call that WrapLoadIncludeFile makes for VBScript files.
	 */
	public boolean loadFromAssets;

	/**
	 * Maps a lower-case type name to a map from member name to cached signature; registerEntry
	 * fills it.
	 */
	public Map collections3 = new Hashtable();


	/**
	 * Runs a script, reusing the parsed tree of scripts whose name starts with "@"
	 * @return <code>false</code> if the script could not be parsed
	 */
	public final boolean verifyDebugStatus(String script, String source){
		boolean succeeded=false;
		// The step mode on entry is restored after the script runs, whether it returns or throws.
		int previousStatus=getDebugContext().getMaxLines();
		// A selectable context becomes trimmed and not visible, and a trimmed one runs in step
		// mode 1 from here on.
		if(getDebugContext().isSelectable()){
			getDebugContext().setTrimmed(true);
			getDebugContext().setVisible(false);
		}
		setDebugStep(getDebugContext().isTrimmed() ? 1 : 0);
		// The statement the thread was executing is saved, so a nested run gives the caller's
		// position back to the debugger.
		EvaluationStatement lastConditional=getExecutionState().getCurrentStatement();
		try
		{
			callCounter.incrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));

			EvaluationStatement preparedScript=null;
			// Names starting with @ keep their parsed tree in nodeCache, so @onload, for instance,
			// is parsed only on its first run; other names are parsed every time.
			boolean caching=script.startsWith("@");
			if(caching && nodeCache.containsKey(script)){
				preparedScript=(EvaluationStatement) nodeCache.get(script);
			}
			if(preparedScript==null){
				// A parse failure returns false with the counter restored.
				if(!((FooterHelper)contextHolder.get()).parse(script, source)){
					callCounter.decrementAndGet();
					Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
					return false;
				}
				if(caching){
					this.nodeCache.put(script,((FooterHelper)contextHolder.get()).getMainScript());
				}
			}else{
				((FooterHelper)contextHolder.get()).setScript(preparedScript);
			}
			try{
				getExecutionState().setCurrentStatement(((FooterHelper)contextHolder.get()).getMainScript());
				((FooterHelper)contextHolder.get()).getMainScript().execute(this);
			}catch (Exception e) {
				setDebugStep(previousStatus);
				getExecutionState().setCurrentStatement(lastConditional);
				setDebugStep(previousStatus);
				throw e;
			}
			setDebugStep(previousStatus);
			getExecutionState().setCurrentStatement(lastConditional);
			callCounter.decrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
			// After a run that did not stay in step mode 1, a selectable context becomes trimmed
			// and no longer selectable.
			if(getDebugContext().getMaxLines()!=1&&(getDebugContext().isSelectable())){
				getDebugContext().setTrimmed(true);
				getDebugContext().setSelectable(false);
			}
			succeeded=true;
		}catch (Exception e) {
			setDebugStep(previousStatus);
			getExecutionState().setCurrentStatement(lastConditional);
			setDebugStep(previousStatus);
			callCounter.decrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
			throw e;
		}

		return succeeded;
	}

	/**
	 * Formats with no flags, giving plain display text.
	 */
	public String formatDefault(Object value)
	{
		return formatValue(value, 0);
	}

	/**
	 * Marks a context as running the named script. It joins the debugger list while debugging,
	 * gets state 2, the text and step mode 2, claims the followed context when that is free, and
	 * becomes trimmed and not visible if it was selectable.
	 */
	public final void registerDebugContext(TextState newContext, CharSequence text){
		if(isDebugActive()&&newContext!=null&&!debugContexts.contains(newContext)){
			debugContexts.add(newContext);
		}
		if(newContext!=null){
			newContext.setState(2);
			newContext.setText(text);
			newContext.setMaxLines(2);
			newContext.apply();
			synchronized (debugLock) {
				if(debugContext==null){
					debugContext=newContext;
				}
			}
			if(newContext.isSelectable()){
				newContext.setTrimmed(true);
				newContext.setVisible(false);
			}
		}
	}

	/**
	 * Tears the application down: it marks itself as terminating, cancels tasks and the debugger,
	 * terminates every connection, empties and nulls most maps, closes the JavaScript engines and
	 * removes the calling thread's locals. Many maps are null afterwards.
	 */
	@Override
	public void TerminateApp() {
		try{
		Utils.logMessage("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());

		// Set first, so isTerminating reports true while the teardown runs.
		isInitialized=true;

		cancelTasks();
		StopDebugging();

		company2=null;
		currentEnterprise=null;

		// Each connection is terminated before the map is cleared.
		for (String key:(Set<String>) connections.keySet())
		{
			XoneConnectionData conn=(XoneConnectionData) connections.get(key);
			if (conn!=null){
				conn.Terminate();
			}
		}
		connections.clear();
		if(cryptoData!=null){
			cryptoData.clear();
			cryptoData=null;
		}
		collections4.clear();
		errorList.removeAllElements();
		cachedObjects.clear();
		cacheMap.clear();
		cssFiles.clear();
		conditionalCssFiles.clear();
		// A disposable user interface is disposed of before it is dropped.
		if (userInterface != null) {
			if (userInterface instanceof Disposable){
				((Disposable) userInterface).dispose();
			}
			userInterface = null;
		}

		eventSink=null;
		if(connectionMap!=null){
			connectionMap.clear();
			connectionMap=null;
		}
		if(nodeCache!=null){
			nodeCache.clear();
			nodeCache=null;
		}
		if(cachedValues2!=null){
			cachedValues2.clear();
			cachedValues2=null;
		}

		if (breakpointList != null) {
			breakpointList.clear();
			breakpointList=null;
		}

		cachedValues.clear();
		if(collectionSets!=null){
			collectionSets.clear();
			collectionSets=null;
		}
		if(globalMacros!=null){
			globalMacros.clear();
			globalMacros=null;
		}

		// collections4 is emptied but kept, so GetCollection still answers afterwards; with
		// rootNode null it then logs and returns null.
		collections4.clear();

		if (conditionalCssFiles!=null){
			conditionalCssFiles.clear();
			conditionalCssFiles=null;
		}

		if (connections!=null){
			connections.clear();
			connections=null;
		}
		if (cssFiles!=null){
			cssFiles.clear();
			cssFiles=null;
		}
		if (this.debugContexts != null) {
			this.debugContexts.clear();
			this.debugContexts=null;
		}

		if (collections!=null){
			Iterator iter = collections.entrySet().iterator();
			while (iter.hasNext())
			{
				// Each language's compiled file map is emptied before its entry is removed.
				Map perCollectionHash = (Map) ((Map.Entry) iter.next()).getValue();
				perCollectionHash.clear();
				iter.remove();
			}
			collections.clear();

			collections=null;
		}
		if (hashtableMap!=null){
			// Each JavaScript include releases its resources first.
			Iterator<IncludeFile> iter= hashtableMap.values().iterator();
			while(iter.hasNext()){
				iter.next().release();
			}
			hashtableMap.clear();
			hashtableMap=null;
		}
		appMachineLearningData=null;
		securityConfig=null;
		XOneJavascript.closeEngines();
		appNode=null;

		rootNode=null;
		formNode=null;

		collections3.clear();
		collections3 = null;
		parentCollection=null;

		sourceFiles=null;
		parentName=null;
		scriptFiles=null;
		// Only the calling thread's script context and error are removed; other threads'
		// thread-local values stay with those threads.
		if(contextHolder!=null){
			FooterHelper scriptContext = (FooterHelper) contextHolder.get();
			if (scriptContext!=null){
				scriptContext.dispose();
			}
			contextHolder.remove();
			contextHolder=null;
		}
		// The followed context is dropped only when it carries a script context, which is disposed
		// of along with it.
		if(debugContext!=null){
			FooterHelper scriptContext=debugContext.getScriptContext();
			if(scriptContext!=null){
				scriptContext.dispose();
				debugContext=null;
			}
		}
		if(this.debugContextLocal!=null){
			try {
				this.debugContextLocal.remove();
			}catch (Exception e) {
				e.printStackTrace();
			}
			this.debugContextLocal=null;
		}

		context=null;
		fileSystem=null;
		executor=null;
		networkState=null;
		if(contextLocal!=null){
			try {
				XoneError err = (XoneError) contextLocal.get();
				if (err!=null){
					contextLocal.remove();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			contextLocal=null;
		}

		company2=null;
		debugAttached=false;
	}
	catch (Exception e)
	{
		// A failure resets the terminating flag and is rethrown unchecked.
		debugAttached=false;
		isInitialized=false;
		throw ExceptionWrapper.wrap(e);
	}
	}

	/**
	 * Formats a value for display. For dates, flag 1 or 2 moves the time to midnight, flag 4
	 * (without 1 or 2) moves it to 23:59:59, and flag 8 strips quotes from any result. A date at
	 * 14:30:10 with flags 4 shows 23:59:59 of the same day, and milliseconds are kept.
	 */
	public String formatValue(Object value,int formatFlags)
	{
		// JavaScript dates are converted first, so they get the same treatment.
		if(ScriptConverters.isScriptDate(value)){
			value=ScriptConverters.toJavaDate((Scriptable) value);
		}
		boolean isDate=value instanceof Date;
		boolean appendTime=false;
		if(isDate&&formatFlags!=0){
			Calendar calendar=CalendarUtils.toCalendar(value);
			value=calendar;
			if((formatFlags&3)!=0){
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				if((formatFlags&1)!=0){
					appendTime=true;
				}
			}else if((formatFlags&4)!=0){
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
			}
		}
		String result=toDisplayString(value);
		if(appendTime){
			StringUtils.appendSuffix(result, " 00:00:00");
		}
		return (formatFlags&8)!=0 ? Utils.stripQuotes(result) : result;
	}

	/**
	 * Cancels all running AsyncTask elements
	 */
	public final void cancelTasks(){
		for(AsyncTask task:(Set<AsyncTask>) runningThreads){
			task.cancel(true);
		}
		runningThreads.clear();
	}

	public void setError(int errNum, String error)
	{
		XoneError errInfo=getError();
		errInfo.setNumber(errNum);
		errInfo.setDescription(error);
	}

	public final String resolveAlias(String collectionName){
		return (!cacheMap.containsKey(collectionName)? collectionName: (String) cacheMap.get(collectionName));
	}

	/**
	 * Waits up to 30 seconds for the active debug context and returns its state as bytes
	 */
	public final byte[] getDebuggerStatus(){
		byte[] result={0,0,0,0};
		TextState pending;
		synchronized (debugLock) {
			TextState current=debugContext;
			pending=current!=null&&current.isBatching() ? debugContext : null;
		}
		if(pending!=null){
			int timeout=30000;
			while(!debugContext.isUnderlined()){
				try {
					Thread.sleep(100L);
					timeout-=100;
					if(timeout>0){
						continue;
					}
				} catch (InterruptedException e) {}
				break;
			}
			int status=debugContext.isUnderlined() ? 1 : 0;
			ByteArrayOutputStream stream=new ByteArrayOutputStream();
			try {
				stream.write(NumberUtils.toBytes(status));
				result=stream.toByteArray();
				stream.close();
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
		}
		return result;
	}

	public boolean isDebugActive(){
		return debugSession!=null;
	}

	public XoneDataCollection getAliasedCollection(String name){
		return GetCollection((resolveAlias(name)));
	}

	public XoneDataCollection createCollection2(String collection, Object[] params) {
		checkParamsPresent(collection, params);
		checkParamCount(collection, params, 2);
		String collName=StringUtils.valueOf(params[0]);
		if(StringUtils.isEmpty(collName)){
			throw new IllegalArgumentException(collection+"(): Invalid argument (1) for XoneApplication."+collection+". Name must not be empty.");
		}
		Object o=params[1];
		if(o==null){
			throw new NullPointerException(collection + "(): Empty XML node argument");
		}
		XmlNode xmlContent;
		if(o instanceof TreeNode){
			xmlContent = (TreeNode)o;
		}else if(o instanceof XoneXmlObjectWrapper){
			xmlContent = ((XoneXmlObjectWrapper)o).getNode();
		}else{
			throw new IllegalArgumentException(collection + "(): Invalid parameter type " + params[1].getClass().getSimpleName());
		}
		return getOrCreateCollection(collName, xmlContent, configFormat);
	}

	public final void sendPush(XoneDataObject event, List pushNodes,String appHash) {
		onPushRegistered(appHash, event, pushNodes);
	}

	@Override
	@SneakyThrows
	public boolean WrapLoadIncludeFile(Object[] params) {
		checkParamsPresent("LoadIncludeFile",params);
		Utils.checkArgRange("LoadIncludeFile", params, 2, 5);

		String path=StringUtils.valueOf(params[0]);
		String language=StringUtils.valueOf(params[1]);
		if(TextUtils.isEmpty(path)||TextUtils.isEmpty(language)){
			return false;
		}
		String charset=params.length>=3 ? StringUtils.valueOf(params[2]) : null;
		String encoding=TextUtils.isEmpty(charset)?"ISO-8859-1":charset;
		boolean forceParse=params.length>=4 ? StringUtils.parseBoolean(params[3].toString(), false) : false;
		boolean autoClose=params.length>=5 ? StringUtils.parseBoolean(params[4].toString(), true) : true;

		if (language.compareToIgnoreCase("vbscript")==0){
			if(loadVbsIncludeFile(path, this.fileSystem.openAsset(path, loadFromAssets), language, encoding)==null){
				throw new Exception("LoadIncludeFile(): Error loading vbscript include file "+path);
			}
		}else{
			if(language.compareToIgnoreCase("javascript")!=0){
				throw new Exception("LoadIncludeFile(): Unknown script language "+language);
			}
			includeJavascript(path, encoding, forceParse, autoClose, new QueryParams((XoneDataCollection) null));
		}
		return true;
	}

	/**
	 * Seeks for a stylesheet rule, following "extends" declarations
	 * @return CSS rule holding the property, <code>null</code> if not found
	 */
	public final StyleRule findStylesheet(String className, String propName, List sheets) {
		if (sheets == null){
			return null;
		}
		int n =sheets.size();
		while(n>0){
			n--;
			StyleSheet sheet=(StyleSheet) sheets.get(n);
			StyleRule result=sheet.getRule(className);
			if (result != null){
				if (result.hasProperty(propName))
					return result;
				if (result.hasProperty("extends")) {
					StyleRule parentRule=FindStylesheetByClassName(result.getProperty("extends"), propName);
					if (parentRule != null){
						return parentRule;
					}
				}
			}
		}
		return null;
	}

	public NamedNode getCachedStylesheet(String className, String propName) {
		String trimmedName=className.trim();
		Locale locale=Locale.US;
		String normalizedName=trimmedName.toLowerCase(locale);
		Map classGrp;
		if(!collections3.containsKey(normalizedName)){
			classGrp=new Hashtable<>();
			collections3.put(normalizedName, classGrp);
		}else{
			classGrp=(Map) collections3.get(normalizedName);
		}

		String normalizedProp=propName.trim().toLowerCase(locale);
		if(classGrp.containsKey(normalizedProp)){
			return (NamedNode) classGrp.get(normalizedProp);
		}
		NamedNode result=findMethodSignature(normalizedName,propName);
		if(result==null){
			return null;
		}
		registerEntry(className, result);
		return result;
	}

	public XoneDataObject getCurrentEnterprise2(Object[] params) {
		if(params != null && params.length > 0)
		{
			String strError=debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
			strError=strError.replace("{0}", "CurrentEnterprise");
			throw new XoneException(-90106, strError);
		}
		return getCompany();
	}

	/*
	 * Signals an error to registerPush scripts
	 */
	public final void notifyPushError(XoneDataObject event, List pushNodes,Exception e) {
		sendPushError(e, event, pushNodes);
	}

	public final StyleRule findStylesheetInList(String className, ArrayList sheets) {
		int n=sheets.size();
		while(n>0){
			n--;
			StyleRule result=((StyleSheet) sheets.get(n)).getRule(className);
			if(result!=null){
				return result;
			}
		}
		return null;
	}

	public String DecryptString(Object[] params) {
		checkParamsPresent("DecryptString", params);
		checkParamCount("DecryptString", params, 2);
		return decrypt(params[0].toString(), NumberUtils.toInt(params[1]));
	}

	public final void setDebugId(int step){
		if(isDebugActive()){
			setDebugStep(step);
		}
	}

	public final byte[] resetDebugState(){
		TextState textElement=debugContext;
		if(textElement!=null&&textElement.isBatching()&&debugContext.getPriority()==2){
			ScriptDebugController controller=XOneJavascript.getEngineState();
			if(controller!=null){
				controller.step(StepAction.Go);
			}
			getDebugContext().setMaxLines(0);
			return null;
		}
		int countDebug=0;
		while(countDebug<debugContexts.size()){
			textElement=(TextState) debugContexts.get(countDebug);
			if(textElement.isBatching()&&textElement.isUnderlined()){
				textElement.setPressed(false);
				textElement.setTrimmed(false);
				textElement.setCentered(false);
				textElement.setVisible(false);
				textElement.setSelectable(false);
			}
			countDebug++;
		}
		return null;
	}

	/** No cipher for these flags stands anywhere in the program: the call is left out of reach. */
	private String encrypt(String source, int flags) {
		throw new XoneException(-90101, "EncryptString is not available in this runtime");
	}

	/** No cipher for these flags stands anywhere in the program: the call is left out of reach. */
	private String decrypt(String source, int flags) {
		throw new XoneException(-90101, "DecryptString is not available in this runtime");
	}

	public String getNullString(int hScriptCode) {
		return null;
	}

	public String EncryptString(Object[] params) {
		checkParamsPresent("EncryptString", params);
		checkParamCount("EncryptString", params, 2);
		return encrypt(params[0].toString(), NumberUtils.toInt(params[1]));
	}

	/**
	 * Sends an error signaling through registerPush scripts
	 */
	public final void sendPushError(Exception e,XoneDataObject event,List pushNodes){
		if(pushNodes.isEmpty()){
			return;
		}
		try{
			for(Pair pair:(List<Pair>) pushNodes){
				if(pair.first==null){
					continue;
				}
				String execData =Utils.stackTraceToString(e);
				executeScriptFunction("registerPush", pair.first, new QueryParams(event), execData);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public IRuntimeObject findRuntimeObject(String objectName,int type) {
		if(((FooterHelper)contextHolder.get()).getScope()!=null){
			IRuntimeObject result1=((FooterHelper)contextHolder.get()).getScope().findRuntimeObject(objectName, type);
			if(result1!=null){
				return result1;
			}
			if(!((FooterHelper)contextHolder.get()).getScope().isIsolated()&&((FooterHelper)contextHolder.get()).getParentScope()!=null){
				IRuntimeObject result2=((FooterHelper)contextHolder.get()).getParentScope().findRuntimeObject(objectName, type);
				if(result2!=null){
					return result2;
				}
			}
		}
		if(type==Constants.ENABLED_VALUE){
			IRuntimeObject result1=resolveRuntimeObject(objectName);
			if(result1!=null){
				return result1;
			}
			// Global functions
			for(int i=0;i<((FooterHelper) contextHolder.get()).getMainScript().getChildren().size();i++){
				ScriptNode statement=(EvaluationStatement) ((FooterHelper)contextHolder.get()).getMainScript().getChildren().elementAt(i);
				if(!(statement instanceof FunctionSymbol)){
					continue;
				}
				FunctionSymbol functionDecl=(FunctionSymbol)statement;
				if(functionDecl.getOwner()==null){
					functionDecl.setOwner(statement.getOwner());
				}
				if(functionDecl.getName().equalsIgnoreCase(objectName)){
					return new ScriptFunction(objectName, statement, this);
				}
			}
			// Functions of nested scripts
			for(int i=0;i<((FooterHelper) contextHolder.get()).getNestedScripts().size();i++){
				EvaluationStatement parent=(EvaluationStatement) ((FooterHelper)contextHolder.get()).getNestedScripts().elementAt(i);
				for(int k=0;k<parent.getChildren().size();k++){
					EvaluationStatement child=(EvaluationStatement) parent.getChildren().elementAt(k);
					if(child instanceof FunctionSymbol&&((FunctionSymbol)child).getName().equalsIgnoreCase(objectName)){
						return new ScriptFunction(objectName, child, this);
					}
				}
			}
		}
		return null;
	}

    public String userIdColl;

    public boolean userIdCollExplicit;

    public String encodedData;

    public Map bindings;

    public Map collectionCache;

    public boolean debuggerEnabled;

    public Map runtimeObjects;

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
                return parentId;
            }
            return StringUtils.appendToList(result, parentId);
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
                } else {
                    break;
                }
            } while (true);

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

    public final Object runFailWithMessage(Object[] args) {
        checkParamsPresent("FailWithMessage", args);
        checkParamCount("FailWithMessage", args, 2);
        setError(NumberUtils.toInt(args[0]), StringUtils.asString(args[1]));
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
        Utils.checkArgsNotNull("bind", os);
        int i = 2;
        Utils.checkArgCount("bind", os, 2);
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
                arguments.add(ScriptConverters.unwrapValue(os[i]));
            }
        }
        list.add(new Pair(callback, arguments));
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return ((FooterHelper) contextHolder.get()).getExecutionContext();
    }

    public Object runGetCollection(Object[] args) {
        if (args == null) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", "AppData::GetCollection");
            throw new XoneException(-90107, msg);
        }
        if (args.length != 1) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "AppData::GetCollection");
            throw new XoneException(-90108, msg);
        }
        Object name = args[0];
        if (!(name instanceof String)) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_PARAMTYPEMISMATCH",
                    "AppData::GetCollection(): Invalid parameter of type " + args[0].getClass().getSimpleName());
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
    public boolean checkStackValueClass(Class valueClass) {
        if (valueClass != null && this.errorList != null) {
            if (this.errorList.isEmpty()) {
                return false;
            } else {
                Object errorObject = this.errorList.elementAt(0);
                return errorObject == null ? false : valueClass.isInstance(errorObject);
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

    public final String runGetMessage(Object[] args) {
        checkParamsPresent("GetMessage", args);
        int length = args.length;
        String defaultValue;
        if (length != 1) {
            if (length != 2) {
                String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "GetMessage");
                throw new XoneException(-92123, msg);
            }
            defaultValue = StringUtils.asString(args[1]);
        } else {
            defaultValue = "";
        }
        String key = StringUtils.asString(args[0]);
        return debuggerHandler.fetch(key, defaultValue);
    }

    public void setLanguage(String language) {
        LanguageBundle messages = debuggerHandler;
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
        return DecryptString(os);
    }

    @Override
    public void setState(int state) {
        FooterHelper holder = (FooterHelper) contextHolder.get();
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
                long childId = RecordsetUtils.getLong(recordset, collection.getIdFieldName());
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

    public Object runGlobalMacro(Object[] args) {
        if (args == null) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", "GlobalMacro");
            throw new XoneException(-90104, msg);
        }
        if (args.length != 1) {
            String msg = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "GlobalMacro");
            throw new XoneException(-90105, msg);
        }
        return resolveSpecialValue(StringUtils.asString(args[0]));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @ScriptAllowed
    public String encryptString(Object... os) {
        return EncryptString(os);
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
        Utils.checkArgRange("Exit", os, 0, 2);
        if (androidApp == null) {
            return;
        }
        XoneActivityHost host = androidApp.getActivityHost();
        if (host == null) {
            return;
        }
        if (os != null && os.length > 0) {
            String result = StringUtils.asStringOrDefault(os[0], "OK");
            Intent targetIntent = os.length > 1 ? ((IntentSource) os[1]).getTargetIntent() : null;
            // OK maps to -1, CANCELLED to 0 and FIRST_USER to 1
            if (result.compareTo("OK") == 0) {
                resultCode = -1;
            } else if (result.compareTo("CANCELLED") != 0) {
                if (result.compareTo("FIRST_USER") != 0) {
                    throw new IllegalArgumentException("Exit(): Unknown result code " + result);
                }
                resultCode = 1;
            }
            // The host is the activity that runs the app (mainEntry).
            ((Activity) host).setResult(resultCode, targetIntent);
            ((Activity) host).finish();
        } else {
            ((Activity) host).finish();
        }
    }

    @Override
    public void addObject(IRuntimeObject object) {
        ((FooterHelper) contextHolder.get()).addRuntimeObject(object);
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

    public final boolean runLoadMessageFile(Object[] args) {
        checkParamsPresent("LoadMessageFile", args);
        checkParamCount("LoadMessageFile", args, 2);
        String language = StringUtils.asString(args[0]);
        String fileName = StringUtils.asString(args[1]);
        setLanguage(language);
        InputStream stream = fileSystem.openAsset(fileName, cacheEnabled);
        return debuggerHandler.load(stream);
    }

    @ScriptAllowed
    public String getMessage(Object... os) {
        return runGetMessage(os);
    }

    @ScriptAllowed
    public boolean loadMessageFile(Object... os) {
        return runLoadMessageFile(os);
    }

    @ScriptAllowed
    public Object failWithMessage(Object... os) {
        Utils.checkArgCount("FailWithMessage", os, 2);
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

	public XmlNode appNode2;

	public boolean entIdOwnerExplicit;

	public int currentPeriod;

	public String appId;

	public Map propertyMap;

	public Map objectMap;

	// accessType 1 sets the property, 2 reads it
	public final Object accessProperty(String propertyName, int accessType, Object[] values) {
		String lowerName = propertyName.toLowerCase();
		switch (accessType) {
			case 1:
				this.checkParamsPresent(propertyName, values);
				this.checkParamCount(propertyName, values, 1);
				switch (lowerName) {
					case "sdcardpath":
					case "filespath":
					case "allowedusers":
					case "allowedenterprises":
					case "error":
					case "popvalue":
					case "replicationid":
					case "getcollectioncount":
						String message = this.debuggerHandler.fetch("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", propertyName);
						throw new XoneException(-92107, message);
					case "apppath":
						this.setAppPath(values[0].toString());
						break;
					case "objectprefix":
						this.setObjectPrefix(values[0].toString());
						break;
					case "connstring":
						this.GetConnection().setConnString(values[0].toString());
						break;
					case "datemask":
						this.setDatemask(values[0].toString());
						break;
					case "isreplicating":
						this.setIsReplicating(NumberUtils.toBoolean(values[0]));
						break;
					case "consoleoutput":
						this.setBufferText(StringUtils.normalize(values[0].toString()));
						break;
					case "userinterface":
						this.setUserInterface(values[0]);
						break;
					case "selectivereplication":
						this.setPaused(NumberUtils.toBoolean(values[0]));
					default:
						break;
				}
				break;
			case 2:
				switch (lowerName) {
					case "sdcardpath":
						return this.getSessionId();
					case "filespath":
						return this.getFilesPath();
					case "apppath":
						return this.getAppPath();
					case "objectprefix":
						return this.getObjectPrefix();
					case "connstring":
						return this.GetConnection().getConnString();
					case "allowedusers":
						return this.getUserIdColl();
					case "allowedenterprises":
						return this.getEntIdColl();
					case "error":
						return this.getError();
					case "isreplicating":
						return this.isReplicating2();
					case "consoleoutput":
						return this.getOutput();
					case "userinterface":
						return this.getUserInterface();
					case "popvalue":
						return this.PopValue();
					case "selectivereplication":
						return this.isActive();
					case "replicationid":
						return this.GetConnection().getMID();
					case "getcollectioncount":
						return this.collections4.size();
					case "datemask":
						return this.getDatemask();
				}
			default:
				break;
		}

		return null;
	}

	@ScriptAllowed
	public org.mozilla.javascript.NativeObject getAllGlobalMacros() {
		return ScriptConverters.mapToScriptObject(this.getGlobalMacroMap());
	}

	@ScriptAllowed
	public String getAllowedEnterprises() {
		return this.getEntIdColl();
	}

	@ScriptAllowed
	public String getAllowedUsers() {
		return this.getUserIdColl();
	}

	@Override
	public AppContext getAndroidApp() {
		if (this.context == null) {
			return null;
		} else {
			return (AppContext) this.context.getApplicationContext();
		}
	}

	@Override
	public ExpressionCache getAppMachineLearningData() {
		return this.appMachineLearningData;
	}

	@ScriptAllowed
	public String getAppName() {
		return this.appId;
	}

	@Override
	public XmlNode getAppNode() {
		return this.appNode2;
	}

	@Override
	@ScriptAllowed
	public String getAppPath() {
		return this.appPath;
	}

	@Override
	public String getApplicationName() {
		return this.appId;
	}

	@Override
	public boolean getBreakPending() {
		TextState current = this.getDebugContext();
		if (current.equals(this.debugContext)) {
			return current.isVisible();
		} else {
			return false;
		}
	}

	@Override
	public boolean getCodeChanged() {
		return this.getDebugContext().isStrikethrough();
	}

	@ScriptAllowed
	public XoneDataCollection getCollection(Object... args) {
		return (XoneDataCollection) this.vbsGetCollection(args);
	}

	@ScriptAllowed
	public int getCollectionCount() {
		return this.collectionCount();
	}

	@Override
	public XmlNode getConfigFile() {
		return this.rootNode;
	}

	@ScriptAllowed
	public String getConnString() {
		return this.GetConnection().getConnString();
	}

	@ScriptAllowed
	public XoneConnectionData getConnection(String name) {
		return this.getConnection2(name);
	}

	@Override
	public Map getCryptoData() {
		return this.cryptoData;
	}

	@Override
	public Object getCurrency() {
		return this.company;
	}

	@Override
	public Object getCurrentBlock() {
		Object lock = this.debugLock;
		synchronized (lock) {
			if (this.debugContext != null && this.debugContext.isBatching()) {
				return this.debugContext.getLayout();
			} else {
				return null;
			}
		}
	}

	@ScriptAllowed
	public XoneDataObject getCurrentEnterprise() {
		return this.getCurrentEnterprise2((Object[]) null);
	}

	@Override
	public String getDataBasePath() {
		return this.connString;
	}

	@Override
	public String getDatemask() {
		return this.datemask;
	}

	@Override
	public ScriptDebugger getDebugger() {
		if (this.debugSession == null) {
			return null;
		} else {
			return this;
		}
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getDefaultScriptLanguage() {
		return this.scriptLanguage;
	}

	@Override
	public String getDownloadFileURL() {
		return this.downloadFileURL;
	}

	@Override
	public String getEntIdColl() {
		return this.entIdColl;
	}

	@Override
	public String getEntIdLevel() {
		return this.entIdLevel;
	}

	@Override
	public String getEntIdOwner() {
		return this.entIdOwner;
	}

	@Override
	public String getEntryPointCollection(String conditions) {
		if (!TextUtils.isEmpty(this.description)) {
			return this.description;
		} else {
			if (!StringUtils.isEmpty(conditions)) {
				for (String descriptor : (List<String>) this.GetCurrentVisualConditionsDescriptors()) {
					if (this.collectionCache.containsKey(descriptor)) {
						return (String) this.collectionCache.get(descriptor);
					}
				}
			}

			if (this.collectionCache.containsKey("##DEFAULT##")) {
				return (String) this.collectionCache.get("##DEFAULT##");
			} else {
				return null;
			}
		}
	}

	@Override
	@ScriptAllowed
	public String getFilesPath() {
		return this.filesPath;
	}

	@ScriptAllowed
	public String getGlobalMacro(Object... args) {
		return (String) this.vbsGlobalMacro(args);
	}

	@Override
	public String getLicense() {
		String value = this.license;
		return value == null ? "" : value;
	}

	@Override
	public String getLoginCollectionName(String conditions) {
		if (!StringUtils.isEmpty(conditions)) {
			for (String descriptor : (List<String>) this.GetCurrentVisualConditionsDescriptors()) {
				if (this.collPropValueCache.containsKey(descriptor)) {
					return (String) this.collPropValueCache.get(descriptor);
				}
			}
		}

		String defaultName = (String) this.collPropValueCache.get("##DEFAULT##");
		if (!TextUtils.isEmpty(defaultName)) {
			return defaultName;
		} else {
			XmlNode loginNode = this.getConfigFile().getChild("collprops").findChild("coll", "login-coll", "true");
			return loginNode != null ? loginNode.getAttribute("name") : null;
		}
	}

	@Override
	public String getMainConnectionString() {
		AppContext app = this.getAndroidApp();
		if (app == null) {
			return null;
		} else {
			File file = new File(app.resolveResourcePath(this.getDataBasePath()));
			return !file.exists() ? null : "sqlite:" + file.getAbsolutePath();
		}
	}

	@Override
	public int getMappingVersion() {
		return this.configFormat;
	}

	@Override
	public ResourceLoader getMessageHolder() {
		return this.debuggerHandler;
	}

	@Override
	public String getName() {
		return "AppData";
	}

	@Override
	public boolean getPropagateBreak() {
		return this.getDebugContext().isPressed();
	}

	@Override
	public boolean getPushExit() {
		return this.compressed;
	}

	@ScriptAllowed
	public int getReplicationId() {
		return this.GetConnection().getMID();
	}

	/** The reserved object of that name, as the runtime object factory that the host gave serves it. */
	private Object loadReservedObject(String name) {
		return this.eventSink == null ? null : this.eventSink.getReservedObject(name);
	}

	@ScriptAllowed
	public Object getReservedObject(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		} else {
			return name.compareTo("pushMessage") != 0 && name.compareTo("replica") != 0 && name.compareTo("codeScanner") != 0 ? null : this.loadReservedObject(name);
		}
	}

	@Override
	public String getRootPath() {
		String value = this.rootPath;
		return value == null ? "" : value;
	}

	@Override
	public ExecutionContext getScope() {
		return ((FooterHelper) this.contextHolder.get()).getScope();
	}

	@Override
	public int getScriptOptimizationLevel() {
		return this.loadCount;
	}

	@Override
	public SecurityConfig getSecurityConfig() {
		return this.securityConfig;
	}

	@Override
	public int getTabsMode() {
		return this.tabsMode;
	}

	@Override
	public String getUserIdColl() {
		return this.userIdColl;
	}

	@Override
	public IRuntimeObject getUserInterface() {
		return this.userInterface;
	}

	@ScriptAllowed
	public String getVisualConditions() {
		return TextUtils.isEmpty(this.visualConditions) ? "" : this.visualConditions;
	}

	@Override
	public void setAttributes(String name, int[] values) {
		this.addScopeObject(new VariableSymbol(name, values, this));
	}

	public Map getGlobalMacroMap() {
		HashMap<String, String> macros = new HashMap();
		if (this.globalMacros != null && !this.globalMacros.isEmpty()) {
			for (Object item : this.globalMacros.entrySet()) {
				Map.Entry entry = (Map.Entry) item;

				macros.put((String) entry.getKey(), (String) entry.getValue());
			}
		}
		return macros;
	}

	public final boolean loadMappings(XmlNode appNode) {
		if (appNode == null) {
			return true;
		} else {
			this.appNode2 = appNode;
			String value = NodeUtils.getAttribute(appNode, "name");
			if (!StringUtils.isEmpty(value)) {
				this.appId = value;
			}

			this.scriptLanguage = StringUtils.defaultIfEmpty(NodeUtils.getAttribute(appNode, "default-language"), "javascript");
			this.debugMode = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "debug"), false);
			this.initialized = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "sql-profiler"), false);
			this.debugFlag = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "log-memory-usage"), false);
			value = NodeUtils.getAttribute(appNode, "script-optimization-level");
			if (TextUtils.isEmpty(value)) {
				if (Utils.isAppDebuggable(this.context)) {
					this.loadCount = -1;
				} else {
					this.loadCount = 9;
				}
			} else {
				this.loadCount = NumberUtils.parseInt(value, 9);
			}

			if (this.loadCount < -1) {
				this.loadCount = -1;
			} else if (this.loadCount > 13) {
				this.loadCount = 13;
			}

			value = NodeUtils.getAttribute(appNode, "version");
			this.setGlobalMacro("##VERSION##", StringUtils.isEmpty(value) ? "1.0" : value);
			XmlNodeList nodes = appNode.getElementsByName("connection");

			for (int i = 0; i < nodes.count(); ++i) {
				XoneConnectionData data = this.createConnectionData(nodes.get(i));
				if (data != null) {
					this.registerConnection(data);
				}
			}

			value = NodeUtils.getAttribute(appNode, "prefix");
			if (!StringUtils.isEmpty(value)) {
				XoneConnectionData data = this.GetConnection();
				if (data == null) {
					data = this.createConnectionData((XmlNode) null);
					if (data == null) {
						return false;
					}

					this.registerConnection(data);
				}

				data.setPrefix(value);
			}

			this.setPaused(StringUtils.parseBoolean(appNode.getAttribute("selective-replication"), false));
			nodes = appNode.getElementsByName("syscoll-name");

			for (int i = 0; i < nodes.count(); ++i) {
				XmlNode node = nodes.get(i);
				value = NodeUtils.getAttribute(node, "system-name");
				String collectionName = NodeUtils.getAttribute(node, "collection-name");
				if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(collectionName)) {
					this.cacheMap.put(value, collectionName);
				}
			}

			nodes = appNode.getElementsByName("style");

			for (int i = 0; i < nodes.count(); ++i) {
				XmlNode node = nodes.get(i);
				String encoding = node.getAttribute("encoding");
				String url = node.getAttribute("url");
				String conditions = node.getAttribute("conditions");
				boolean strictMode = StringUtils.parseBoolean(node.getAttribute("strict-mode"), false);

				if (!this.cacheCssFile(encoding, url, conditions, strictMode)) {
					return false;
				}

				this.cssLoaded = true;
			}

			this.autoCommit = StringUtils.parseBoolean(appNode.getAttribute("css-get-node-attrs-from-coll-class"), true);
			this.cssExtendsDefaultNodes = StringUtils.parseBoolean(appNode.getAttribute("css-extends-default-nodes"), false);
			return true;
		}
	}

	public Object pushValue2(Object[] args) {
		this.checkParamsPresent("PushValue", args);
		this.checkParamCount("PushValue", args, 1);
		this.insertStackValue(args[0]);
		return null;
	}

	@Override
	public int getDepth() {
		FooterHelper helper = (FooterHelper) this.contextHolder.get();
		return helper != null ? helper.getDepth() : -1;
	}

	public final XoneDataCollection loadCollection(String name) {
		if (this.rootNode == null) {
			if (TextUtils.isEmpty(name)) {
				Utils.logMessage("XOneAndroidFramework", "AppData.LoadCollection(): Error loading collection, empty collection name parameter, mappings xml object is null. AppData hashCode: " + this.hashCode());
			} else {
				Utils.logMessage("XOneAndroidFramework", "AppData.LoadCollection(): Error loading collection " + name + ", mappings xml object is null. AppData hashCode: " + this.hashCode());
			}

			return null;
		} else {
			XmlNode collProps = this.rootNode.getChild("collprops");
			XmlNode collNode = null;
			if (collProps != null) {
				collNode = collProps.findChild("coll", "name", name);
			}

			int version = this.configFormat;
			if (collNode == null) {
				Pair pair = this.loadCollectionConfig(name);
				if (pair == null) {
					Utils.logMessage("XOneAndroidFramework", "AppData.LoadCollection(): Collection " + name + " not found as an external file. AppData hashCode: " + this.hashCode());
					return null;
				}

				collNode = (XmlNode) pair.second;
				version = (Integer) pair.first;
			}

			XoneDataCollection collection = new XoneDataCollection(this, collNode, version);
			if (!collection.loadProperties()) {
				Utils.logMessage("XOneAndroidFramework", "AppData.LoadCollection(): Collection " + name + " found but DataCollection.Load() failed. AppData hashCode: " + this.hashCode());
				return null;
			} else {
				this.collections4.put(name, collection);
				return collection;
			}
		}
	}

	public Object pushValueAndExit2(Object[] args) {
		this.checkParamsPresent("PushValueAndExit", args);
		this.checkParamCount("PushValueAndExit", args, 1);
		this.pushValue3(args[0]);
		return null;
	}

	@Override
	public boolean isCharWidthCompatibility() {
		return this.charWidthCompatibility;
	}

	@Override
	public boolean isDebugMode() {
		return this.debugMode;
	}

	@Override
	public boolean isEncryptFiles() {
		return this.cacheEnabled;
	}

	@ScriptAllowed
	public boolean isHiPhone() {
		boolean result = false;
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			List<String> strings = Arrays.asList(this.visualConditions.split(":"));
			if (strings.contains("hiphone")) {
				result = true;
			}

			return result;
		}
	}

	@ScriptAllowed
	public boolean isHorizontal() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("horizontal");
		}
	}

	@Override
	public boolean isImageValuePriorized() {
		return this.debugAttached;
	}

	@ScriptAllowed
	public boolean isMidPhone() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("phone");
		}
	}

	@ScriptAllowed
	public boolean isMiniPhone() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("mini");
		}
	}

	@ScriptAllowed
	public boolean isPhone() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			List conditions = Arrays.asList(this.visualConditions.split(":"));
			return conditions.contains("mini") || conditions.contains("phone") || conditions.contains("hiphone");
		}
	}

	@Override
	public boolean isReady() {
		return this.busy;
	}

	@Override
	public boolean isReplicaDebugMode() {
		return this.replicaDebugMode;
	}

	@ScriptAllowed
	public boolean isReplicating() {
		return this.isReplicating2();
	}

	@Override
	public boolean isSqlProfilerMode() {
		return this.initialized;
	}

	@ScriptAllowed
	public boolean isTablet() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("tablet");
		}
	}

	@Override
	public boolean isTerminating() {
		return this.isInitialized;
	}

	@ScriptAllowed
	public boolean isVertical() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("vertical");
		}
	}

	@ScriptAllowed
	public boolean isWatch() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			List conditions = Arrays.asList(this.visualConditions.split(":"));
			return conditions.contains("watchround") || conditions.contains("watchsquare");
		}
	}

	@ScriptAllowed
	public boolean isWatchRound() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("watchround");
		}
	}

	@ScriptAllowed
	public boolean isWatchSquare() {
		if (TextUtils.isEmpty(this.visualConditions)) {
			return false;
		} else {
			return Arrays.asList(this.visualConditions.split(":")).contains("watchsquare");
		}
	}

	@Override
	public boolean isbusy() {
		return this.busy2;
	}

	@Override
	public RuntimeObjectFactory getCallStack() {
		return this.eventSink;
	}

	public final NamedIntSet findCollectionDescriptor(String collectionName) {
		for (int i = 0; i < this.breakpointList.size(); ++i) {
			NamedIntSet namedIntSet = (NamedIntSet) this.breakpointList.get(i);
			if (namedIntSet.getName().equals(collectionName)) {
				return namedIntSet;
			}
		}
		return null;
	}

	public final void setCurrentObject(XoneDataObject collection) throws Exception {
		if (!this.entIdCollExplicit) {
			this.entIdColl = null;
		}
		if (!this.loaded) {
			this.entIdLevel = null;
		}
		if (!this.entIdOwnerExplicit) {
			this.entIdOwner = null;
		}
		this.company2 = collection;
		if (collection != null) {
			this.currentCollName = collection.getObjectName();
			this.currentFieldName = collection.getIdFieldName();
			this.currentRow = StringUtils.parseBoolean(collection.getOwnerCollection().CollPropertyValue("stringkey"), false) ? 1 : 0;
			if (!this.entIdCollExplicit) {
				this.entIdColl = this.getEntIdColl2(this.company2.getKeyText(true));
			}

			if (!this.loaded) {
				this.entIdLevel = this.getEntIdLevel2(this.company2.getKeyText(true));
			}
			if (!this.entIdOwnerExplicit) {
				this.entIdOwner = this.getParentIdString();
			}
		}

		this.company2 = collection;
		this.company = collection.getMappedObject("IDMONEDA");
		XoneDataObject user = this.currentEnterprise;
		if (user != null) {
			this.company2.put("MAP_IDCURRENTUSER", user.getId());
		}
	}

	public Double safeRound2(Object[] args) {
		this.checkParamsPresent("SafeRound", args);
		this.checkParamCount("SafeRound", args, 2);
		return NumberUtils.round(NumberUtils.toDouble(args[0]), NumberUtils.toInt(args[1]));
	}

    public int entityLevel;

    public final File getCssCacheDirectory() throws IOException {
        File directory = new File(context.getCacheDir(), "css/" + getApplicationName());

        if (directory.exists() || directory.mkdirs())
            return directory;
        else
            throw new IOException("Cannot create CSS cache directory");
    }

    @Override
    public XmlDocument LoadConfigFile(String entryPoint, InputStream xone, InputStream nonXone, boolean strictMode, int fileFormat) throws JSONException, IOException {
        configFormat = fileFormat;
        XmlDocument doc = XmlDocument.create();

        doc.load(context, entryPoint, nonXone, strictMode);
        rootNode = doc.getXmlNode();

        if (xone != null) {
            if (!loadApp(entryPoint, xone, strictMode)) {
                return null;
            }
        } else if (!loadMappings(rootNode.createTextNode("app"))) {
            return null;
        }

        if (collections == null && !loadIncludeFiles(appNode)) {
            throw new XoneException(-11015, "Cannot load script files. Check include node.");
        }

        loadSecurityConfig(appNode, entryPoint, strictMode);

        loadMessages();

        return doc;
    }

    public Object variantToString2(Object[] args) {
        if (args == null) {
            String errorMessage = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS",
                    "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "VariantToString");

            throw new XoneException(-90104, errorMessage);
        }

        int numParams = args.length;
        Object result;

        switch (numParams) {
            case 1:
                result = toDisplayString(args[0]);
                break;

            case 2:
                result = formatValue(args[0], NumberUtils.toInt(args[1]));
                break;

            default:
                String errorMessage = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "VariantToString");

                throw new XoneException(-90105, errorMessage);
        }

        return result;
    }

    @Override
    public void clearState() {
        FooterHelper runTimeErrState = (FooterHelper) contextHolder.get();

        runTimeErrState.clear();
    }

    public String getObjectTypeName(String name) {
        if (StringUtils.isEmpty(name)) {
            return "XoneDataObject";
        }

        return mapUserClassName(name);
    }

    public boolean hasValidConnection(XmlNode entryPoint) {
        XoneConnectionData connectionData = createConnectionData(entryPoint);

        if (connectionData == null) {
            return false;
        } else {
            return registerConnection(connectionData);
        }
    }

    public Object writeConsoleString2(Object[] args) {
        if (args == null) {
            String errorMessage = debuggerHandler.fetch("SYS_MSG_VBS_NULLPARAMS",
                    "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "WriteConsoleString");

            throw new XoneException(-90102, errorMessage);
        }

        int numParams = args.length;

        if (numParams != 1) {
            String errorMessage = debuggerHandler.fetch("SYS_MSG_VBS_BADPARAMCOUNT",
                    "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "WriteConsoleString");

            throw new XoneException(-90103, errorMessage);
        }

        appendConsole(args[0].toString());
        return null;
    }

    @ScriptAllowed
    public void loadCssFile(Object... args) {
        String conditions;

        Utils.checkNullParameters("LoadCssFile", args);
        Utils.checkParameterCountRange("LoadCssFile", args, 1, 4);

        String name;
        String encoding;
        boolean strict;

        if ((args[0] instanceof NativeObject)) {
            NativeObject params = (NativeObject) args[0];

            name = ScriptObjectUtils.getString(params, "name", "");
            encoding = ScriptObjectUtils.getString(params, "encoding", "UTF-8");
            conditions = ScriptObjectUtils.getString(params, "conditions", "");

            strict = ScriptObjectUtils.getBoolean(params, "strictMode", false);
        } else {
            name = Utils.getStringParameter(args, 0, "");

            encoding = Utils.getStringParameter(args, 1, "UTF-8");

            conditions = Utils.getStringParameter(args, 2, "");
            strict = Utils.getBooleanArg(args, 3, false);
        }

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("LoadCssFile" + "(): Empty name argument");
        }

        ClearCollPropValueCaches();

        if (!cacheCssFile(encoding, name, conditions, strict)) {
            throw new IllegalArgumentException("LoadCssFile(): Cannot load file " + name);
        }

        cssLoaded = true;
    }

    @ScriptAllowed
    public void loadIncludeFile(Object... args) {
        WrapLoadIncludeFile(args);
    }

    @ScriptAllowed
    public void login(Object... args) throws InterruptedException {
        AppContext app = getAndroidApp();

        if (app == null) {
            throw new NullPointerException("Error, app == null");
        }

        Utils.checkNullParameters("Login", args);
        Utils.checkParameterCount("Login", args, 1);

        NativeObject params = (NativeObject) args[0];
        String userName;
        String password;
        boolean isGoogleSignOn;
        boolean noAuth;
        String entryPoint;
        XoneDataObject user = null;
        Object onSuccessCallback;
        Object onLoginFailed;
        Object onLoginCallResults;

        userName = ScriptObjectUtils.getString(params, "userName", null);
        password = ScriptObjectUtils.getString(params, "password", null);

        isGoogleSignOn = ScriptObjectUtils.getBoolean(params, "isGoogleSignOn", false);

        noAuth = ScriptObjectUtils.getBoolean(params, "noAuth", false);

        entryPoint = ScriptObjectUtils.getString(params, "entryPoint",
                getEntryPointCollection(GetCurrentVisualConditions()));

        onSuccessCallback = ScriptObjectUtils.getValue(params, "onLoginSuccessful", null);

        onLoginFailed = ScriptObjectUtils.getValue(params, "onLoginFailed", null);

        onLoginCallResults = ScriptObjectUtils.getValue(params, "onLoginCallResults", null);

        GoogleSignInAccount googleSignInResult = null;

        if (!isGoogleSignOn) {
            if (userName == null) {
                throw new IllegalArgumentException("Login" + "(): Null user name parameter");
            }

            if (!noAuth && (password == null)) {
                throw new IllegalArgumentException("Login" + "(): Null password parameter");
            }
        }

        if (TextUtils.isEmpty(entryPoint)) {
            throw new IllegalArgumentException("Login" +
                    "(): Empty entry point parameter");
        }

        if (GetCollection(entryPoint) == null) {
            throw new IllegalArgumentException("Login(): Entry point collection " + entryPoint + " not found");
        }

        setOverridenEntryPoint(entryPoint);

        if (getUser() != null) {
            Utils.logDebug("XOneAndroidFramework", "Login" + "(): User is already logged in");
        }

        if (isGoogleSignOn) {
            ActivityLauncher activity = (ActivityLauncher) app.getCurrentActivity();
            if (activity == null) {
                throw new IllegalStateException("Login" +
                        "(): No edit view is visible, cannot perform Google Sign In");
            }

            GoogleSignInTask task = new GoogleSignInTask(activity);
            googleSignInResult = task.get();

            if (googleSignInResult != null) {
                userName = googleSignInResult.getEmail();
            }

            if (onLoginCallResults != null) {
                Map scope = buildDefaultScope();

                XOneJavascript.invokeWithContext(context, onLoginCallResults, scope, task);
                return;
            }
        }

        Exception loginError = null;
        try {
            user = LogonUser(userName, password, "", noAuth);
        } catch (Exception ex) {
            loginError = ex;
        }

        Map scope = buildDefaultScope();

        if (user != null) {
            Utils.savePreference(context, userName, appId + "##user");

            if (onSuccessCallback != null) {
                XOneJavascript.invokeWithContext(context, onSuccessCallback, scope);
            }

            app.resume();
        } else if (onLoginFailed != null) {
            String errMsg = (loginError != null) ? Utils.getExceptionSummary(loginError) : "Login failed";

            XOneJavascript.invokeWithContext(context, onLoginFailed, scope, errMsg);
        }
    }

    @ScriptAllowed
    public void logout(Object... args) {
        XoneDataObject user = getUser();

        if (user == null) {
            throw new IllegalStateException("Logout" + "(): User is not logged in");
        }

        XoneDataCollection collection = user.getOwnerCollection();

        if (collection != null) {
            collection.Clear();
        }

        currentEnterprise = null;

        clearCurrentState();

        AppContext app = getAndroidApp();

        if (app != null) {
            app.flushLogs();
        }
    }

    @Override
    public void reset() {
        Utils.logDebug("XOneDebug.log", "DebuggingThread Enter.");

        startServerSocket();
        final TextState current_ctx = getDebugContext();

        while (!current_ctx.isBold()) {
            Socket clientSocket = null;
            try {
                if (this.serverSocket == null) {
                    startServerSocket();
                }
                ServerSocket serverSocket = this.serverSocket;
                if (serverSocket == null) {
                    Utils.logDebug("XOneDebug.log", "DebuggingThread Stopped.");

                    return;
                }
                clientSocket = serverSocket.accept();
                clientSocket.setSoTimeout(300000); //5 minutes
            } catch (IOException ex) {
                // Accept failed, wait for the next connection
            }

            if (current_ctx.isBold()) {
                break;
            }

            if (clientSocket == null) {
                continue;
            }

            // Each request holds a command id, the payload size and the payload;
            // the reply holds the result size and the result.
            while (!current_ctx.isBold()) {
                int step = 1;

                try {
                    ContentNodeLookup input = new ContentNodeLookup(clientSocket.getInputStream());

                    int cmdType = input.readInt();

                    int cmdSize = input.readInt();
                    step = 2;

                    byte[] payload = null;
                    if (cmdSize > 0) {
                        payload = readPayload(input, cmdSize);
                    }
                    input.close();
                    step = 3;

                    byte[] cmdOut = this.ProcessDebuggingCommand(cmdType, payload);

                    step = 4;

                    if (current_ctx.isBold())
                        break;

                    int outSize = (cmdOut == null) ? 0 : cmdOut.length;

                    step = 5;
                    PacketWriter output = new PacketWriter();

                    output.setSize(outSize);

                    if (cmdOut != null) {
                        step = 6;
                        output.write(cmdOut);
                    }
                    step = 7;
                    if (current_ctx.isBold())
                        break;
                    byte[] buffer = output.toByteArray();
                    output.close();

                    OutputStream stream = clientSocket.getOutputStream();

                    stream.write(buffer);
                    stream.flush();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }
                    Thread.yield();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logDebug("XOneDebug.log", "DebuggingThread Error=" + Utils.getExceptionSummary(ex) + ": " + "step " + step);
                    break;
                }
            }

            Utils.closeSocket(clientSocket);
        }

        Utils.closeServerSocket(serverSocket);
        serverSocket = null;

        current_ctx.setRunning(false);
        debugSession = null;
    }

    private static byte[] readPayload(ContentNodeLookup input, int size) throws IOException {
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int read = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read <= 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    public final boolean cacheCssFile(String encoding, String name, String conditions, boolean strictMode) {
        try {
            boolean isMatchName = StringUtils.isEmpty(conditions);
            String cachedFileSrc = this.fileSystem.loadText(name, this.cacheEnabled);
            File src = new File(cachedFileSrc);
            File dest;
            StyleSheet sheet;
            String crc;

            dest = new File(getCssCacheDirectory(), name);

            if (!dest.exists()) {
                sheet = loadCssFile2(src, dest, name, encoding, strictMode);
            } else {
                try {
                    StateBundle cacheBundle = PersistableBundleCompat.restoreFromBinaryFile(dest, 2);

                    crc = cacheBundle.getString("crc");

                    if (TextUtils.equals(crc, Utils.computeFileDigest(src, "crc", false))) {
                        sheet = (StyleSheet) cacheBundle.getParcelable("data");

                        if (sheet.isStrict() != strictMode) {
                            sheet = loadCssFile2(src, dest, name, encoding, strictMode);
                        }
                    } else {
                        sheet = loadCssFile2(src, dest, name, encoding, strictMode);
                    }
                } catch (CssParseException ex) {
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (dest.delete()) {
                        sheet = loadCssFile2(src, dest, name, encoding, strictMode);
                    } else {
                        throw new IOException("Cannot delete cached CSS file!");
                    }
                }
            }

            if (isMatchName) {
                StyleSheet old = findCssFile(name, cssFiles);

                if (old != null) {
                    cssFiles.remove(old);
                }
                cssFiles.add(sheet);
            } else {
                List list = (List) conditionalCssFiles.get(conditions);

                if (list == null) {
                    list = new ArrayList();
                    conditionalCssFiles.put(conditions, list);
                } else {
                    StyleSheet old = findCssFile(name, list);

                    if (old != null) {
                        list.remove(old);
                    }

                }
                list.add(sheet);
            }

            return true;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void appendConsole(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The console buffer is kept at about 100000 characters.
        if (text.length() > 100000) {
            return;
        }

        if (buffer.length() > 100000) {
            buffer.delete(0, text.length());
        }

        buffer.append(text);

        Log.v("XOneConsole", text);
    }

    @Override
    public ContentProvider2 getScope2(){
        return this;
    }

    public Set getConditionalSet(String key) {
        if (!autoCommitEnabled) {
            return null;
        }

        if (cachedValues2 == null) {
            return null;
        }

        if (cachedValues2.containsKey(key)) {
            return (Set) cachedValues2.get(key);
        } else {
            Set result = new HashSet();
            cachedValues2.put(key, result);
            return result;
        }
    }

    public final boolean loadNodeFile(String fileName) {
        try {
            InputStream stream = fileSystem.openAsset(fileName, cacheEnabled);

            if (stream == null) {
                return true;
            }

            XmlDocument doc = XmlDocument.create();

            try {
                doc.load(context, null, stream, true);
            } finally {
                Utils.closeQuietly(stream);
            }

            TreeNode node = doc.getXmlNode();

            if (node == null) {
                return false;
            }

            nodeCache.put(fileName, node);
            return true;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void logError(Throwable ex) {
        if (ex == null) {
            return;
        }

        Log.e("Xone Console", Utils.getStackTraceString(ex));
    }

    public Map getCollectionValues(String name) {
        if (!autoCommitEnabled) {
            return null;
        }

        return getCollPropValueCache(name, "coll", "values");
    }

    public final Pair loadCollectionNode(String name) {
        if (collIndexFiles == null) {
            loadCollectionIndex();
        }

        if (collIndexFiles.containsKey(name)) {
            return loadIndexedCollectionNode(name);
        }

        int format = this.configFormat;
        String fileName = name + (format == 2 ? ".xne" : ".xml");
        new File(fileName);
        InputStream stream = fileSystem.openAsset(fileName, cacheEnabled);

        if (stream == null) {
            if (this.configFormat != 2) {
                throw new CollectionLoadException(-1024, "Collection " + name + " cannot be loaded or is missing.", name);
            }

            // Binary collection missing, fall back to the XML file
            String xmlFileName = name + ".xml";
            stream = fileSystem.openAsset(xmlFileName, cacheEnabled);

            if (stream == null) {
                throw new CollectionLoadException(-1024, "Collection " + name + " cannot be loaded or is missing.", name);
            }

            format = 1;
        }

        XmlDocument doc;
        try {
            doc = XmlDocument.create();
            doc.load(context, null, stream, true);
        } finally {
            Utils.closeQuietly(stream);
        }

        XmlNode node = doc.getXmlNode();

        if (node == null) {
            return null;
        }

        if (node.getName().equals("coll")) {
            if (!isCollectionNodeValid(node)) {
                return null;
            }

            return new Pair<>(format, node);
        }

        if (node.getName().equals("xml")) {
            XmlNode collNode = node.findChild("coll", "name", name);

            if (collNode == null) {
                return null;
            }

            if (!isCollectionNodeValid(collNode)) {
                return null;
            }

            return new Pair<>(format, collNode);
        }

        return null;
    }

    public void addListener(String name, String formName) {
        if (collectionSets == null) {
            collectionSets = new Hashtable();
        }

        Set set = (Set) collectionSets.get(name);

        if (set == null) {
            set = new CopyOnWriteArraySet();
            collectionSets.put(name, set);
        }

        set.add(formName);
    }

    public Map getCollPropValueCache(String collName, String category, String collPropName) {
        if (TextUtils.isEmpty(collName)) {
            throw new NullPointerException("Empty collection name parameter passed to GetCollPropValueCache");
        }

        if (!cachedValues.containsKey(collName)) {
            ConcurrentHashMap newColl = new ConcurrentHashMap();

            cachedValues.put(collName, newColl);
        }

        Map map = (Map) cachedValues.get(collName);

        if (map == null) {
            map = new ConcurrentHashMap();
            cachedValues.put(collName, map);
        }

        if (!map.containsKey(category)) {
            map.put(category, new ConcurrentHashMap());
        }

        Map categoryMap = (Map) map.get(category);

        if (categoryMap == null) {
            categoryMap = new ConcurrentHashMap();
            map.put(category, categoryMap);
        }

        if (TextUtils.isEmpty(collPropName)) {
            throw new NullPointerException("Empty node name parameter passed to GetCollPropValueCache");
        }

        if (!categoryMap.containsKey(collPropName)) {
            categoryMap.put(collPropName, new ConcurrentHashMap());
        }

        return (Map) categoryMap.get(collPropName);
    }

    public void refreshDisplay() {
        applySecurityPolicy(HttpClient.getInstance());
    }

    @ScriptAllowed
    public Object popValue() {
        return PopValue();
    }

    @ScriptAllowed
    public Object pushValue(Object... args) {
        return pushValueImpl(args);
    }

    @ScriptAllowed
    public Object pushValueAndExit(Object... args) {
        return pushValueAndExitImpl(args);
    }

    public final byte[] selectDebugContext(byte[] data) {
        try {
            activeContextName = "";
            String ctxName = StringUtils.fromBytes(data);
            int ctxFound = 0;
            if (!StringUtils.isEmpty(ctxName)) {
                for (int index = 0; index < debugContexts.size(); index++) {
                    TextState ctx = (TextState) debugContexts.get(index);

                    if (ctx.getName().equals(ctxName)) {
                        debugContext = ctx;
                        activeContextName = ctxName;
                        ctxFound = 1;
                        break;
                    }
                }
            }
            return NumberUtils.toBytes(ctxFound);
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public XoneDataCollection GetCollection(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Empty collection name argument in appData.getCollection()");
        }

        if (collections4.containsKey(name)) {
            XoneDataCollection collection = (XoneDataCollection) collections4.get(name);

            if (collection == null) {
                Utils.logDebug("XOneAndroidFramework",
                        "AppData.GetCollection(): Collection list contains a key for " + name
                        + " but it is null. AppData hashCode: " + hashCode());
            }

            return collection;
        }

        return loadCollection(name);
    }

    public String rootPath;

    public XoneDataObject selfDataObject;

    public Map collectionProperties;

    public final Pair findCollection(String collName) {
        String fileName = (String) collIndexFiles.get(collName);

        if (!cachedResults.containsKey(fileName) && !loadPreloadedConfig(fileName)) {
            return null;
        }

        XmlNode rootNode = (XmlNode) cachedResults.get(fileName);
        if (rootNode == null) {
            return null;
        }

        int type = fileName.toLowerCase().endsWith(".xne") ? 2 : 1;

        if (rootNode.getName().equals("coll")) {
            if (!isAllowed(rootNode)) {
                return null;
            }
            return new Pair<>(type, rootNode);
        }
        if (rootNode.getName().equals("xml")) {
            // file format is xml
            XmlNode collPropNode = rootNode.createTextNode("collprops");
            if (collPropNode == null) {
                collPropNode = rootNode;
            }

            XmlNode collNode = collPropNode.createChildElement("coll", "name", collName);
            if (collNode == null) {
                return null;
            }
            if (!isAllowed(collNode)) {
                return null;
            }
        }
        XmlNode collPropNode = rootNode.createTextNode("collprops");

        XmlNode collNode = collPropNode != null ? collPropNode.createChildElement("coll", "name", collName) :
                rootNode.createChildElement("coll", "name", collName);

        if (collNode == null) {
            return null;
        }
        if (!isAllowed(collNode)) {
            return null;
        }

        return new Pair<>(type, collNode);
    }

    public void applySecurityPolicy(HttpClient client) {
        SecurityConfig session = getSecurityConfig();
        if (session == null) {
            return;
        }

        SecurityPolicy policy = session.getPolicy();

        if (!policy.isCleartextTrafficPermitted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StrictMode.VmPolicy currentPolicy = StrictMode.getVmPolicy();
            StrictMode.VmPolicy.Builder builder = currentPolicy != null ? new StrictMode.VmPolicy.Builder(currentPolicy) : new StrictMode.VmPolicy.Builder();

            builder.detectCleartextNetwork();
            builder.penaltyDeathOnCleartextNetwork();
            StrictMode.setVmPolicy(builder.build());
        }

        PolicyMap hostAllowlist = policy.getHostRules();
        if (hostAllowlist == null) {
            return;
        }

        for (PolicyEntry entry : hostAllowlist.getEntries()) {
            String host = entry.getHost();
            Set allowedHosts = entry.getValues();

            client.getRules().addRule(host, new ValueSet(allowedHosts));
        }
    }

    public int collectionCount() {
        return collections4.size();
    }

    public final void startServerSocket() {
        try {
            if (serverSocket != null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Tags this thread's socket traffic for network statistics
                TrafficStats.getAndSetThreadStatsTag(1002);
            }
            serverSocket = new ServerSocket();
            // The device's loopback address only: a debugger reaches it through a forwarded port.
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);

            serverSocket.bind(socketAddress);
        } catch (IOException e) {
            serverSocket = null;
            e.printStackTrace();
            debugSession = null;
        }
    }

    @ScriptAllowed
    public void registerPush(Object... varArgs) throws Exception {
        if (bindings == null)
            bindings = new ConcurrentHashMap<>();

        List pushBindings = (List) bindings.get("onPushRegistered");
        if (pushBindings == null) {
            pushBindings = new CopyOnWriteArrayList();
            bindings.put("onPushRegistered", pushBindings);
        }

        List failureBindings = (List) bindings.get("onPushRegistrationFailure");
        if (failureBindings == null) {
            failureBindings = new CopyOnWriteArrayList();
            bindings.put("onPushRegistrationFailure", failureBindings);
        }

        FirebaseOptions options = null;
        if (varArgs != null) {
            Utils.checkArgRange("RegisterPush", varArgs, 1, 3);
            if (varArgs.length == 1) {
                Object firstArg = varArgs[0];
                if (firstArg == null) {
                    throw new IllegalArgumentException("RegisterPush" + "(): Empty argument");
                } else if (firstArg instanceof Function) {
                    pushBindings.add(new Pair(firstArg, new ArrayList()));
                } else if (firstArg.getClass().getSimpleName().equals("V8ValueFunction")) {
                    pushBindings.add(new Pair<>(firstArg, new ArrayList()));
                } else if (firstArg instanceof String) {
                    // String arguments are accepted and ignored
                } else if (firstArg instanceof org.mozilla.javascript.NativeObject) {
                    org.mozilla.javascript.NativeObject scriptObject = (org.mozilla.javascript.NativeObject) firstArg;
                    Object onSuccess = JsUtils.getValue(scriptObject, "onSuccess", null);
                    Object onFailure = JsUtils.getValue(scriptObject, "onFailure", null);
                    String googleServicesJson = JsUtils.getString(scriptObject, "googleServicesJson", "google-services.json");
                    String applicationId = JsUtils.getString(scriptObject, "applicationId", "");
                    String apiKey = JsUtils.getString(scriptObject, "apiKey", "");
                    String databaseUrl = JsUtils.getString(scriptObject, "databaseUrl", "");
                    String storageBucket = JsUtils.getString(scriptObject, "storageBucket", "");
                    String gcmSenderId = JsUtils.getString(scriptObject, "projectId", "");

                    if (onSuccess != null) {
                        pushBindings.add(new Pair(onSuccess, new ArrayList()));
                    }
                    if (onFailure != null) {
                        failureBindings.add(new Pair(onFailure, new ArrayList()));
                    }

                    if (!TextUtils.isEmpty(googleServicesJson)) {
                        File googleServicesFile = new File(appPath, googleServicesJson);
                        if (googleServicesFile.exists()) {
                            JSONObject jsonObject = Utils.readJsonObject(googleServicesFile);
                            JSONObject jsonProjectInfo = jsonObject.getJSONObject("project_info");

                            if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(apiKey)) {
                                String packageName = context.getPackageName();
                                JSONArray jsonClients = jsonObject.getJSONArray("client");
                                for (int i = 0; i < jsonClients.length(); i++) {
                                    JSONObject jsonClient = jsonClients.getJSONObject(i);
                                    JSONObject clientInfo = jsonClient.getJSONObject("client_info");

                                    if (!TextUtils.equals(packageName, clientInfo.getJSONObject("android_client_info").getString("package_name"))) {
                                        continue;
                                    }

                                    if (TextUtils.isEmpty(applicationId)) {
                                        applicationId = clientInfo.getString("mobilesdk_app_id");
                                    }

                                    if (TextUtils.isEmpty(apiKey)) {
                                        apiKey = jsonClient.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                                    }
                                    break;
                                }

                                if (TextUtils.isEmpty(applicationId)) {
                                    throw new IllegalArgumentException("RegisterPush()" + ": Package name " + packageName + " not found on " + googleServicesJson + " file. Make sure that this is the correct one and that you have updated it correctly on Firebase Console.");
                                } else if (TextUtils.isEmpty(apiKey)) {
                                    throw new IllegalArgumentException("RegisterPush()" + ": API key for package " + packageName + " not found on " + googleServicesJson + " file. Make sure that this is the correct one and that you have updated it correctly on Firebase Console.");
                                }
                            }

                            if (TextUtils.isEmpty(databaseUrl)) {
                                databaseUrl = jsonProjectInfo.getString("firebase_url");
                            }

                            if (TextUtils.isEmpty(storageBucket)) {
                                storageBucket = jsonProjectInfo.getString("storage_bucket");
                            }

                            if (TextUtils.isEmpty(gcmSenderId)) {
                                gcmSenderId = jsonProjectInfo.getString("project_id");
                            }
                        }
                    }
                    options = new FirebaseOptions.Builder()
                            .setApplicationId(applicationId)
                            .setApiKey(apiKey)
                            .setDatabaseUrl(databaseUrl)
                            .setStorageBucket(storageBucket)
                            .setProjectId(gcmSenderId)
                            .build();
                } else {
                    throw new IllegalArgumentException("RegisterPush" + "(): Incorrect parameter type");
                }
            } else if (varArgs.length == 2) {
                if ((varArgs[0] instanceof Function) && (varArgs[1] instanceof Function)) {
                    pushBindings.add(new Pair(varArgs[0], new ArrayList()));
                    failureBindings.add(new Pair(varArgs[1], new ArrayList()));
                } else if (varArgs[1] instanceof Function) {
                    pushBindings.add(new Pair(varArgs[1], new ArrayList()));
                } else {
                    throw new IllegalArgumentException("RegisterPush" + "(): Incorrect parameter type");
                }
            }
        }

        if (pushBindings.isEmpty()) {
            throw new Exception("RegisterPush" + "(): Error, onPushRegistered not set");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("RegisterPush" + "(): Empty app name");
        }

        if (getFirebaseApp() == null && options != null)
            FirebaseApp.initializeApp(context, options);

        XoneDataObject selfObject = getSelfDataObject();

        final List successBindings = pushBindings;
        final List errorBindings = failureBindings;
        Task<String> getTokenTask = FirebaseMessaging.getInstance().getToken();
        getTokenTask.addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, token -> sendPush(selfObject, successBindings, token));

        getTokenTask.addOnFailureListener(AsyncTask.SERIAL_EXECUTOR, e -> notifyPushError(selfObject, errorBindings, e));
    }

    /** The FirebaseApp already initialized in this process, or null. */
    private FirebaseApp getFirebaseApp() {
        return FirebaseApp.getApps(context).isEmpty() ? null : FirebaseApp.getInstance();
    }

    @Override
    public void removeFromRunningThreads(AsyncTask task) {
        if (task == null) return;
        runningThreads.remove(task);
    }

    @ScriptAllowed
    public void restart(Object... finish) {
        AppContext activityContext = getAndroidApp();
        Utils.checkArgRange("Restart", finish, 0, 2);

        if (activityContext == null)
            return;
        exit(finish);

        RestartActivity.restartApp((Context) activityContext);
    }

    public final boolean registerConnection(XoneConnectionData connection) {
        if (connection != null) {
            connections.put(connection.getName(), connection);
        }
        return true;
    }

    /** The host's context; it is the content that this application provides. */
    @Override
    public Object getContent() {
        return getContext();
    }

    public Context getContext() {
        return context;
    }

    @ScriptAllowed
    public Double safeRound(Object... varArgs) {
        return safeRound2(varArgs);
    }

    @Override
    public void setAppPath(String value) {
        appPath = value;
        filesPath = value;

        if (!value.endsWith("/")) {
            filesPath += "/";
        }

        filesPath += "files/";
    }

    @Override
    public void setApplicationName(String name) {
        appId = name;
    }

    @Override
    public void setCharWidthCompatibility(boolean value) {
        charWidthCompatibility = value;
    }

    @ScriptAllowed
    public void setConnString(String strConexion) {
        XoneConnectionData connection = GetConnection();
        connection.setConnString(strConexion);
    }

    @Override
    public void setCurrentBlock(Object value) {
        StatementBlock currentLayout = null;
        if (value != null) {
            if (!(value instanceof StatementBlock)) {
                return;
            }

            currentLayout = (StatementBlock) value;
        }
        TextState currentContext = getDebugContext();
        synchronized (debugLock) {
            TextState debugContext = this.debugContext;
            if ((debugContext == null) || !debugContext.isBatching() || !currentContext.equals(debugContext)) {
                return;
            }

            this.debugContext.setLayout(currentLayout);
        }
    }

    @Override
    public void setDatemask(String datemask) {
        this.datemask = datemask;
    }

    @Override
    public void setEntIdColl(String value) {
        entIdColl = value;
        entIdCollExplicit = !StringUtils.isNullOrEmpty(value);
    }

    @Override
    public void setEntIdLevel(String value) {
        entIdLevel = value;
        loaded = !StringUtils.isNullOrEmpty(value);
    }

    @Override
    public void setEntIdOwner(String value) {
        entIdOwner = value;
        entIdOwnerExplicit = !StringUtils.isNullOrEmpty(value);
    }

    @Override
    @ScriptAllowed
    public void setFilesPath(String value) {
        filesPath = value;
    }

    @Override
    public void setGlobalMacro(String name, String value) {
        if (globalMacros == null) {
            globalMacros = new Hashtable();
        }

        globalMacros.put(name, value);
    }

    @Override
    public void setImageValuePriorized(boolean value) {
        debugAttached = value;
    }

    @Override
    public void setIsEncrypt(boolean encrypt) {
        cacheEnabled = encrypt;
    }

    @ScriptAllowed
    public void setIsReplicating(boolean isReplicating) {
        replicating = isReplicating;

        XoneConnectionData connection = GetConnection();
        if (connection == null) return;

        connection.setIsReplicating(replicating);
    }

    @Override
    public void setObjectPrefix(String prefix) {

        XoneConnectionData connection = GetConnection();
        if (connection != null) {
            connection.setPrefix(prefix);
        } else {
            lastError = prefix;
        }
    }

    @Override
    public void setOverridenEntryPoint(String scriptFile) {
        description = scriptFile;
    }

    @Override
    public synchronized void setPushExit(boolean value) {
        compressed = value;
    }

    @Override
    public void setReplicaDebugMode(boolean option) {
        replicaDebugMode = option;
    }

    @Override
    public void setRootPath(String value) {
        rootPath = value;
    }

    @Override
    public void setSDCardPath(String value) {
        appName = value;
    }

    @Override
    public void setTabsMode(int mode) {
        tabsMode = mode;
    }

    @Override
    public void setUserIdColl(String value) {
        userIdColl = value;
        enabled = !StringUtils.isNullOrEmpty(value);
    }

    @Override
    public void setUserInterface(Object userInterface) {
        this.userInterface = (IRuntimeObject) userInterface;
    }

    @Override
    public void setisbusy(boolean isBusy) {
        busy2 = isBusy;
    }

    public void pushScopeObject(IRuntimeObject value) {
        FooterHelper context = (FooterHelper) contextHolder.get();
        context.getScope().push(value);
    }

    @Override
    public XoneConnectionData GetConnection() {

        return getConnection2(XoneConnectionData.MAIN_CONNECTION);
    }

    public final boolean loadCollIndex() {
        try {
            collIndexFiles = new Hashtable();
            cachedResults = new Hashtable();

            InputStream inputStream = fileSystem.openAsset("collindex.xml", cacheEnabled);
            if (inputStream == null) {
                // Without an index file there is nothing to load
                return true;
            }

            XmlDocument doc = XmlDocument.create();
            doc.load(context, null, inputStream, true);
            inputStream.close();

            XmlNode xmlNode = doc.getXmlNode();
            if (xmlNode == null) {
                return false;
            }

            XmlNodeList childNodes = xmlNode.getChildNodes();
            for (int i = 0; i < childNodes.count(); i++) {
                XmlNode child = childNodes.get(i);
                if (child.getName().equals("coll")) {
                    String collName = child.getAttribute("name");
                    String collFile = child.getAttribute("file");
                    collIndexFiles.put(collName, collFile);
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public final void releaseDebugContext(TextState ctx, int previousMaxLines) {
        if (ctx == null) {
            return;
        }
        ctx.restorePreviousText();
        ctx.setMaxLines(previousMaxLines);
        if (ctx.getMaxLines() != 1 && ctx.isSelectable()) {
            ctx.setTrimmed(true);
            ctx.setSelectable(false);
        }
        ctx.endBatch();

        synchronized (debugLock) {
            if (debugContext == ctx) {
                debugContext = null;
            }
        }

        ctx.setSpan(null);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "App." + getName() + ".@" + Integer.toHexString(hashCode());
    }

    public final void putScopeObject(String name, IRuntimeObject value) {
        FooterHelper context = (FooterHelper) contextHolder.get();
        context.getScope().put(name, value);
    }

    public XoneConnectionData getConnection2(String name) {
        if (StringUtils.isNullOrEmpty(name))
            name = XoneConnectionData.MAIN_CONNECTION;

        if (!connections.containsKey(name))
            return null;

        return (XoneConnectionData) connections.get(name);
    }

    public EvaluationStatement loadVbsIncludeFile(String accesiblePath, InputStream inputStream, String className, String encoding) {
        try {
            String normalizedName = className.toLowerCase();
            Map compiledFiles;
            if (!collections.containsKey(normalizedName)) {
                compiledFiles = new Hashtable();
                collections.put(normalizedName, compiledFiles);
            } else {
                compiledFiles = (Map) collections.get(normalizedName);
            }

            if (compiledFiles == null)
                throw new NullPointerException("Error loading vbscript include file, scriptMap is null");

            if (context instanceof AppContext && ((AppContext) context).isActive()) {
                compiledFiles.remove(accesiblePath);
            }

            // Returns immediately if the file was already loaded and compiled
            if (compiledFiles.containsKey(accesiblePath)) {
                if (inputStream != null) inputStream.close();
                return (EvaluationStatement) compiledFiles.get(accesiblePath);
            }

            if (inputStream == null) {
                // A leading "/" or "\" is stripped before opening, e.g. "/scripts/a.vbs" opens
                // normalizePath("scripts/a.vbs", true).
                boolean isPrefixedPath = accesiblePath.startsWith("/") || accesiblePath.startsWith("\\");
                if (isPrefixedPath)
                    accesiblePath = Utils.normalizePath(accesiblePath.substring(1), true);

                inputStream = fileSystem.openAsset(accesiblePath, cacheEnabled);
                if (inputStream == null) return null;
            }

            if (TextUtils.isEmpty(encoding))
                encoding = "ISO-8859-1";

            // The file is read into a string buffer
            InputStreamReader streamReader = new InputStreamReader(inputStream, encoding);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder content = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line).append("\r\n");
            }
            streamReader.close();

            content.append("\r\n");

            StatementCompiler scriptCompiler = new StatementCompiler(accesiblePath, debuggerHandler);
            scriptCompiler.append("\r\n");
            scriptCompiler.append(content.toString());

            EvaluationStatement node = scriptCompiler.compile();
            if (node == null) return null;

            Vector rootElements = node.getElements();

            for (int i = 0; i < rootElements.size(); i++) {
                ((ScriptElement) rootElements.elementAt(i)).setSourcePath(accesiblePath);
            }

            compiledFiles.put(accesiblePath, node);
            return node;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @ScriptAllowed
    public void unloadCssFile(Object... varArgs) {
        Utils.checkArgsNotNull("UnloadCssFile", varArgs);
        Utils.checkArgCount("UnloadCssFile", varArgs, 1);
        String name = StringUtils.asString(varArgs[0], "");
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("UnloadCssFile" + "(): Empty name argument");
        removeCssFile(name);
        ClearCollPropValueCaches();
    }

    public void addCollection(XoneDataCollection collection) {
        if (!collections2.contains(collection)) {
            collections2.add(collection);
        }
    }

	public boolean debugStepOut;

	public boolean debugPending;

	public final byte[] readSourceBytes() {
		boolean visible = false;
		synchronized (debugLock) {
			if (debugContext != null && debugContext.isBatching()) {
				visible = true;
			}
		}
		if (visible) {
			ScriptModule view;
			if (debugContext.getSpan().getPrimary().getStatement() != null) {
				view = debugContext.getSpan().getPrimary().getStatement();
			}
			else {
				view = debugContext.getSpan().getSecondary();
			}
			if (view == null) {
				return null;
			}
			if (!view.isComplete()) {
				return null;
			}
			int i = 0;
			int count = view.getOwner().getItems().getCount();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (i < count) {
				String name = view.getOwner().getEntry(i);
				try {
					StringUtils.writeTo(name, out);
					out.write(0);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				i++;
			}
			byte[] result = out.toByteArray();
			Utils.closeQuietly(out);
			debugContext.setReleased(false);
			return result;
		}
		return null;
	}

	@SneakyThrows
	public final boolean loadIncludeFiles(XmlNode baseNode) {
		ArrayList files = new ArrayList();
		collections = new Hashtable();
		if (hashtableMap == null) {
			hashtableMap = new Hashtable();
		}
		else {
			hashtableMap.clear();
		}
		if (baseNode != null) {
			int i;
			XmlNodeList nodes = baseNode.getElementsByName("include");
			for (i = 0; i < nodes.count(); i++) {
				XmlNode node = nodes.get(i);
				String fileName = node.getAttribute("file");
				if (!TextUtils.isEmpty(fileName)) {
					if (fileName.startsWith("/") || fileName.startsWith("\\"))
						fileName = Utils.normalizePath(fileName.substring(1), true);
					String language = node.getAttribute("language");
					String encoding = node.getAttribute("encoding");
					boolean cacheLater = StringUtils.parseBoolean(node.getAttribute("delay-compilation"), false);
					boolean compileAfterwards = StringUtils.parseBoolean(node.getAttribute("compile"), true);

					if (TextUtils.isEmpty(encoding)) {
						encoding = "ISO-8859-1";   // default encoding
					}
					if (StringUtils.isBlank(language)) {
						language = scriptLanguage;
					}
					if (!files.contains(fileName)) {
						if (language.compareToIgnoreCase("javascript") == 0) {
							includeJavascript(fileName, encoding, cacheLater, compileAfterwards, new QueryParams((XoneDataCollection) null));
						} else if (language.compareToIgnoreCase("vbscript") == 0) {
							if (TextUtils.isEmpty(fileName)) {
								throw new IllegalArgumentException("Empty file name argument for vbscript include node");
							}
							InputStream vbsInputStream = fileSystem.openAsset(fileName, cacheEnabled);
							if (vbsInputStream == null) {
								throw new IOException("Error loading vbscript include file " + fileName);
							}
							if (loadVbsIncludeFile(fileName, vbsInputStream, language, encoding) == null) {
								return false;
							}
						} else if (language.compareToIgnoreCase("java") == 0) {
							if (TextUtils.isEmpty(fileName)) {
								throw new IllegalArgumentException("Empty file name argument for java include node");
							}
							fileSystem.loadText(fileName, cacheEnabled);
							InputStream javaInputStream = fileSystem.openAsset(fileName, cacheEnabled);
							try {
								JavaCompilerLoader.loadCompiler();
								throw new IllegalStateException("Java compiler not present on this build");

							} finally {
								Utils.closeQuietly(javaInputStream);
							}
						} else {
							throw new XoneException(0, "LoadIncludeFiles(): Error loading include file " + fileName + ", script language " + language + " not implemented");
						}
						files.add(fileName);
					}
				}
				else
					throw new IllegalArgumentException("Empty file name argument for include node");
			}
		}
		getAliasedCollection("Empresas");

		return true;
	}

	@Override
	public XoneDataObject getCompany() {
		return company2;
	}

	@ScriptAllowed
	public Object variantToString(Object... args) {
		return variantToString2(args);
	}

	public final void registerEntry(String type, NamedNode scriptName) {
		String typeName = type.trim().toLowerCase();
		if (!collections3.containsKey(typeName)) {
			collections3.put(typeName, new Hashtable());
		}
		Map group = (Map) collections3.get(typeName);
		String userKey = scriptName.getName().trim().toLowerCase();
		group.put(userKey, scriptName);
	}

	public final byte[] getTokenBytes() {
		byte[] tokenBytes = new byte[] { 0, 0, 0, 0 };
		TextState ctx;
		synchronized (debugLock) {
			ctx = debugContext;
			if (ctx != null) {
				int offset;
				if (ctx.getPriority() == 2) {
					DebugSession scriptDebugController = (DebugSession) XOneJavascript
							.getEngineState();
					if (scriptDebugController != null) {
						DebugFrame frame = scriptDebugController.getPausedContext().getFrame();
						offset = frame != null ? frame.getLineNumber() : -1;
					}
					else {
						offset = -1;
					}
				}
				else {
					offset = debugContext.getIndex() > 0
							? debugContext.getIndex()
							: debugContext.getSpan().getCount();
					if (offset > 0 && debugContext.isStrikethrough()) {
						offset = -1;
					}
				}
				IntByteStream stream = new IntByteStream();
				try {
					stream.writeInt(offset);
					tokenBytes = stream.toByteArray();
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return tokenBytes;
	}

	public XmlDocument loadIncludeLayout(XmlNode node) {
		String layoutRelPath = node.getAttribute("file");
		if (TextUtils.isEmpty(layoutRelPath)) {
			throw new IllegalArgumentException("LoadIncludeLayoutFile(): Missing file path attribute");
		}

		String assetPath = layoutRelPath;
		if (layoutRelPath.startsWith("/") || layoutRelPath.startsWith("\\")) {
			assetPath = Utils.normalizePath(layoutRelPath.substring(1), true);
		}
		InputStream stream = fileSystem.openAsset(assetPath, cacheEnabled);
		try {
			if (stream != null) {
				XmlDocument layoutDoc = XmlDocument.create();
				layoutDoc.load(null, null, stream, false);
				return layoutDoc;
			}
			throw new NullPointerException("LoadIncludeLayoutFile(): Cannot load file " + layoutRelPath);
		} finally {
			Utils.closeQuietly(stream);
		}
	}

	public String getOutput() {
		return buffer.toString();
	}

	@ScriptAllowed
	public Object writeConsoleString(Object... args) {
		return writeConsoleString2(args);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(compressed ? 1 : 0);
		dest.writeString(appId);
		ParcelHelper.writeMap(dest, collections4);
	}

	public final byte[] readScriptBytes() {
		if (contextHolder == null) {
			return null;
		}
		FooterHelper span = null;
		synchronized (debugLock) {
			if (debugContext != null && debugContext.isBatching()) {
				if (debugContext.getPriority() == 2) {
					DebugSession scriptDebugController = (DebugSession) XOneJavascript
							.getEngineState();
					if (scriptDebugController == null) {
						return null;
					}
					DebugFrame debugFrame = scriptDebugController.getPausedContext().getFrame();
					if (debugFrame == null) {
						return null;
					}
					return debugFrame.getSourceUrl().getBytes();
				}
				if (TextUtils.isEmpty(debugContext.getText())) {
					span = debugContext.getSpan();
				}
			}
		}
		if (span == null) {
			return null;
		}
		EvaluationStatement view;
		if (span.getPrimary().getStatement() != null) {
			view = span.getPrimary().getStatement();
		}
		else {
			view = span.getSecondary();
		}
		if (view == null) {
			return null;
		}
		if (!view.isComplete()) {
			return null;
		}
		String source = view.getSource();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			StringUtils.writeTo(source, out);
			byte[] result = out.toByteArray();
			out.close();
			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public Object includeJavascript(String fileName, String currentEncoding, boolean mustCache,
			boolean mayCheckLoader, QueryParams params) {
		if (TextUtils.isEmpty(fileName))
			throw new IllegalArgumentException("Empty file name argument for javascript include node");

		if (TextUtils.isEmpty(currentEncoding)) {
			currentEncoding = "UTF-8";   // default encoding
		}
		String pathName = fileSystem.loadText(fileName, cacheEnabled);
		if (TextUtils.isEmpty(pathName)) {
			throw ExceptionWrapper.error("Error loading javascript include node, file " + fileName + " not found in include files path");
		}
		// invalidate existing include
		AppContext appContext = (AppContext) context;
		if ((appContext != null) && (appContext.isActive())) {
			hashtableMap.remove(pathName);
		}
		boolean moduleExists = hashtableMap.containsKey(pathName);
		if (moduleExists) {
			return null;
		}
		IncludeFile includeFile = new IncludeFile(appContext, pathName, fileName, cacheEnabled, currentEncoding, mustCache, mayCheckLoader);
		hashtableMap.put(pathName, includeFile);
		return XOneJavascript.executeScript(context, buildScopeMap(params), includeFile);
	}

	@Override
	public XoneDataObject getCurrentCompany() {
		return company2;
	}

	public final byte[] terminate() {
		Break(true);
		debugBreakAtStart = true;
		debugPending = true;
		debugStepOut = true;
		final ScriptDebugController controller = XOneJavascript.getEngineState();
		if (controller != null)
			controller.stepOver();
		return null;
	}

	public boolean isReady2() {
		return loggingEnabled;
	}

	public FooterHelper getThreadContext() {
		return (FooterHelper) contextHolder.get();
	}

	public final byte[] getStatusBytes() {
		byte[] result = new byte[] { 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int maxLines;
			synchronized (debugLock) {
				if (debugContext == null || (!debugContext.isBatching())) {
					maxLines = -1;
				}
				else {
					maxLines = debugContext.getMaxLines();
				}
			}
			executionLock.release();
			out.write(NumberUtils.intToBytes(maxLines));
			result = out.toByteArray();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public final void loadSecurityConfig(XmlNode siteNode, String streamEncoding, boolean isXhtml) {
		if (siteNode == null) {
			return;
		}

		XmlNodeList nodes = siteNode.getElementsByName("include-security-config");
		if (nodes.count() <= 0) {
			return;
		}

		securityConfig = new SecurityConfig();

		for (XmlNode node : (Iterable<XmlNode>) nodes) {
			String layoutRelPath = node.getAttribute("file");
			if (layoutRelPath.startsWith("/") || layoutRelPath.startsWith("\\")) {
				layoutRelPath = Utils.normalizePath(layoutRelPath.substring(1), true);
			}
			XmlDocument layoutDoc = XmlDocument.create();
			InputStream stream;
			stream = fileSystem.openAsset(layoutRelPath, cacheEnabled);
			try {
				if (stream != null) {
					layoutDoc.load(context, streamEncoding, stream, isXhtml);
				}
				else {
					throw new NullPointerException("Cannot load security config file " + layoutRelPath);
				}
			} finally {
				Utils.closeQuietly(stream);
			}

			XmlNode levelsNode = layoutDoc.getXmlNode();
			if (levelsNode == null)
				throw new NullPointerException("Cannot load security config file " + layoutRelPath + ", root node is empty");

			XmlNode networkNode = levelsNode.getChild("network");
			if (networkNode != null) {
				NetworkConfig networkConfig = new NetworkConfig();
				XmlNode allowCleartextNode = networkNode.getChild("allow-cleartext-traffic");
				if (allowCleartextNode != null) {
					networkConfig.setAllowCleartext(allowCleartextNode.getBoolean(true));
				}

				XmlNode sslConfigNode = networkNode.getChild("ssl-config");
				if (sslConfigNode != null) {
					SslConfig sslConfig = new SslConfig();
					for (XmlNode domainNode : (Iterable<XmlNode>) sslConfigNode.getElementsByName("domain")) {
						String domainValue = domainNode.getAttribute("value");
						DomainConfig domainConfig = new DomainConfig(domainValue);
						for (XmlNode allowedHost : (Iterable<XmlNode>) domainNode.getElementsByName("allowed-hostname")) {
							String hostname = allowedHost.getAttribute("value");
							domainConfig.addHostname(hostname);
						}
						for (XmlNode cert : (Iterable<XmlNode>) domainNode.getElementsByName("certificate-pin")) {
							String pin = cert.getAttribute("value");
							domainConfig.addPin(pin);
						}
						sslConfig.addDomain(domainConfig);
					}

					networkConfig.setSslConfig(sslConfig);
				}

				securityConfig.addNetwork(networkConfig);
			}
		}
		refreshDisplay();
	}

	@Override
	public TextState getDebugContext() {
		if (debugContextLocal == null) {
			debugContextLocal = new ThreadLocal();
		}
		TextState threadContext = (TextState) debugContextLocal.get();
		if (threadContext == null) {
			debugContextLocal.set(new TextState("Thread:" + StringUtils.asString(Thread.currentThread().getName())));
			threadContext = (TextState) debugContextLocal.get();
			debugContexts.add(threadContext);
		}

		boolean pending = debugPending;
		if (pending) {
			threadContext.setVisible(pending);
			threadContext.setSelectable(debugBreakAtStart);
			threadContext.setPressed(debugStepOut);
			threadContext.setMaxLines(1);
			debugStepOut = false;
			debugBreakAtStart = false;
			debugPending = false;
		}
		return threadContext;
	}

	@ScriptAllowed
	public Object writeConsoleString(org.mozilla.javascript.JavaScriptException exception) {
		Object value;

		if (exception == null) {
			return null;
		}
		value = exception.getValue();
		if (value instanceof Wrapper)
			value = ((Wrapper) value).unwrap();
		if (value != null) {
			logError((Throwable) value);
		}
		return null;
	}

	@Override
	public int InitMasterData(InputStream inputStream) {
		IniFile ini = new IniFile();
		try {
			ini.load(inputStream);
		} catch (IOException e) {
			return -1;
		}
		return InitMasterData(ini);
	}

	@Override
	public void ClearCollPropValueCaches(String collName, String toPropName, String fromPropName) {
		if (!cachedValues.containsKey(collName)) {
			cachedValues.put(collName, new ConcurrentHashMap());
		}
		Map collCaches = (Map) cachedValues.get(collName);
		if (!collCaches.containsKey(toPropName)) {
			collCaches.put(toPropName, new ConcurrentHashMap());
		}
		Map toPropCaches = (Map) collCaches.get(toPropName);
		if (!toPropCaches.containsKey(fromPropName)) {
			toPropCaches.put(fromPropName, new ConcurrentHashMap());
		}
		Map fromPropCache = (Map) toPropCaches.get(fromPropName);
		if (fromPropCache != null) {
			fromPropCache.clear();
		}
	}

	@ScriptAllowed
	public Object setGlobalMacro(Object... args) {
		Utils.checkArgsNotNull("SetGlobalMacro", args);
		Utils.checkArgCount("SetGlobalMacro", args, 2);
		String macroName = StringUtils.asString(args[0]);
		String value = StringUtils.asString(args[1]);
		if (TextUtils.isEmpty(macroName)) {
			throw new NullPointerException("SetGlobalMacro" + "(): Empty macro name");
		}
		setGlobalMacro(macroName, value);
		return null;
	}

	@Override
	public int InitMasterData(IniFile ini) {
		String license = ini.getValue("License");

		//First validate the license
		if ((!TextUtils.isEmpty(license)) && (license.length() != 24)) {
			return -2;
		}

		try {
			downloadFileURL = ini.getValue("FileDownloadURL");
			connString = ini.getValue("ConnString");
			if (TextUtils.isEmpty(connString))
				connString = "bd/gestion.db";
			else
				connString = connString.replace("\\", "/");
			maxItems = NumberUtils.parseIntOrDefault(ini.getValue("OperIdLength"), 100);
			depth = NumberUtils.parseIntOrDefault(ini.getValue("RowIdLength"), 35);
			cryptoData = new HashMap<>();
			cryptoData.put("passphrase", StringUtils.stringOrDefault(ini.getValue("PassPhrase"), "PASSPHRASE_PLACEHOLDER_000000000"));
			cryptoData.put("salt", StringUtils.bytesOrDefault(ini.getValue("Salt"), "SALT_PLACEHOLDER".getBytes(), 16));
			cryptoData.put("isv", StringUtils.bytesOrDefault(ini.getValue("ISV"), "ISV_PLACEHOLDER_".getBytes(), 16));
			cryptoData.put("logonkey", StringUtils.stringOrDefault(ini.getValue("LogonKey"), "LOGONKEY_PLACEHOLDER_00000000000"));
			cryptoData.put("mask", NumberUtils.parseIntOrDefault(ini.getValue("Mask"), 1));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			downloadFileURL = null;
		}
		this.license = license;

		return setReplicationState(true, parsePrimaryId(license), parseReplicaId(this.license)) ? 0 : -1;
	}

	/**
	 * The replication ids that a licence holds. How a licence codes them stands nowhere in this
	 * program, so no licence can be verified here: a licence that is given is refused; no licence
	 * gives no ids (0).
	 */
	private int parsePrimaryId(String license) {
		if (TextUtils.isEmpty(license)) {
			return 0;
		}
		throw new XoneException(-2, "License: this runtime cannot verify a license");
	}

	/** As parsePrimaryId. */
	private int parseReplicaId(String license) {
		return parsePrimaryId(license);
	}

	public XoneApplication(Parcel parcel) {
		this.platform = "android";
		hashtableMap = new Hashtable();
		cachedValues = new ConcurrentHashMap();
		dataVersion = "1";
		maxItems = 100;
		depth = 35;
		autoCommit = true;
		cssExtendsDefaultNodes = false;
		autoCommitEnabled = true;
		runningThreads = new HashSet();
		fileSystem = this;

		this.compressed = parcel.readInt() == 0 ? false : true;
		this.appId = parcel.readString();
		this.connections = new Hashtable();
		collections4 = ParcelHelper.readMap(parcel, XoneDataCollection.class);
		for (Object o : collections4.values()) {
			((XoneDataCollection) o).attachApplication(this);
		}

		this.cacheMap = new Hashtable();
		this.cachedObjects = new Hashtable();
		this.executor = new ValueFormatter();
		this.buffer = new StringBuilder();
		this.errorList = new Vector();
		this.contextLocal = new ThreadLocal();
		this.contextHolder = new ThreadLocal();
		this.collections3 = new Hashtable();
		this.globalMacros = new Hashtable();
		this.port = 7797;
		this.executionLock = new Semaphore(1);
		this.debugLock = new Object();
		this.debugContexts = new ArrayList();
		this.debugContextLocal = new ThreadLocal();
		debugContextLocal.set(new TextState("MainThread"));
		getDebugContext().setMaxLines(4);
		debugContexts.add(getDebugContext());
		this.breakpointList = new ArrayList();
		this.callCounter = new AtomicInteger(0);
		this.debuggerHandler = new LanguageBundle("EN");
		this.cssFiles = new ArrayList();
		this.cachedValues2 = new Hashtable();
		this.conditionalCssFiles = new Hashtable();
		this.visualConditions = "";
		this.defaultVisualCondition = "";
		this.collections2 = new ArrayList();
		this.charWidthCompatibility = false;
		this.conditionLists = new Hashtable();
		this.nodeCache = new Hashtable();
		this.connectionMap = new Hashtable();

		this.loggingEnabled = true;

		runningThreads.clear();
	}

	@Override
	public boolean IsScriptExecute() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

    // ------------------------------------------------------------------
    // The script entry points and helpers under the names that Invoke and the other callers use.

    public final Object vbsGetCollection(Object[] args) {
        return runGetCollection(args);
    }

    public final Object vbsGetMessage(Object[] args) {
        return runGetMessage(args);
    }

    public final Object vbsGlobalMacro(Object[] args) {
        return runGlobalMacro(args);
    }

    public final Object vbsLoadMessageFile(Object[] args) {
        return runLoadMessageFile(args);
    }

    public final Object vbsFailWithMessage(Object[] args) {
        return runFailWithMessage(args);
    }

    public final Object pushValueImpl(Object[] args) {
        return pushValue2(args);
    }

    public final Object pushValueAndExitImpl(Object[] args) {
        return pushValueAndExit2(args);
    }

    public final StyleSheet findCssParser(String name, List styleSheets) {
        return findStyleSheet(name, styleSheets);
    }

    public final StyleSheet findCssFile(String name, List styleSheets) {
        return findStyleSheet(name, styleSheets);
    }

    public final XoneConnectionData getNamedConnection(String name) {
        return getConnection2(name);
    }

    /** Whether the application replicates its data (collections replicate only then). */
    public boolean isReplicationEnabled() {
        return isReplicating2();
    }

    public String getPlatformName() {
        return getPlatform();
    }

    public boolean hasStylesheets() {
        return cssFiles != null && !cssFiles.isEmpty();
    }

    public final boolean loadCollectionIndex() {
        return loadCollIndex();
    }

    public final String toDisplayString(Object value) {
        return toDisplayValue(value);
    }

    /** The cached property values of a collection, by property name. */
    public Map getCollPropertyCache(String collName) {
        Map cache = (Map) cachedValues.get(collName);
        if (cache == null) {
            cache = new ConcurrentHashMap();
            cachedValues.put(collName, cache);
        }
        return cache;
    }

    /** The names of the properties that a collection was seen not to have. */
    public Set getMissingCollProperties(String collName) {
        Set missing = (Set) cachedValues2.get(collName);
        if (missing == null) {
            missing = ConcurrentHashMap.newKeySet();
            cachedValues2.put(collName, missing);
        }
        return missing;
    }

    public static int nextObjectKind() {
        return nextId();
    }

    public static RuntimeException sneakyThrow(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    public static RuntimeException rethrowUnchecked(Throwable e) {
        return ExceptionWrapper.wrap(e);
    }

    /** The qualified field names that a collection has resolved, by field. */
    public Map getQualifiedFieldCache(String collName) {
        return getCollPropValueCache(collName, "##QUALIFIED##", "##QUALIFIED##");
    }

    public final void setCurrentEnterprise(XoneDataObject enterprise) throws Exception {
        setCurrentObject(enterprise);
    }

    /** Sets the selective replication flag, which isActive reports. */
    public void setPaused(boolean selective) {
        active = selective;
    }

    /** The application's date mask, in which dates are shown and read. */
    /**
     * The text of a "TW" field's number. Which words (language, form) stand nowhere in the
     * program, so this is left out of reach.
     */
    public String getTextWord(int value) {
        throw new UnsupportedOperationException("Field type TW is not available in this runtime");
    }

    public String getDisplayDatemask() {
        return getDatemask();
    }

    public String getDateFormat() {
        return getDatemask();
    }

    public String getDateFormatSettings() {
        return getDatemask();
    }

    public final Pair loadCollectionConfig(String name) {
        return loadCollectionNode(name);
    }

    public final Pair loadIndexedCollectionNode(String name) {
        return findCollection(name);
    }

    public final boolean isCollectionNodeValid(XmlNode node) {
        return isAllowed(node);
    }

    /** Reads a mapping file named in collindex.xml and keeps its root node; false when it cannot be read. */
    public final boolean loadPreloadedConfig(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        InputStream stream = fileSystem.openAsset(fileName, cacheEnabled);
        if (stream == null) {
            return false;
        }
        try {
            XmlDocument doc = XmlDocument.create();
            doc.load(context, null, stream, true);
            XmlNode root = doc.getXmlNode();
            if (root == null) {
                return false;
            }
            cachedResults.put(fileName, root);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            Utils.closeQuietly(stream);
        }
    }

    /** Unloads the style sheet of that file name. */
    public final void removeCssFile(String name) {
        StyleSheet sheet = findStyleSheet(name, cssFiles);
        if (sheet != null) {
            cssFiles.remove(sheet);
        }
    }

    /** The object type that a collection's progid names. */
    public String resolveTypeName(String progId) {
        return getObjectTypeName(progId);
    }

    /** Shows that the debug context now runs the named script or function. */
    public final void writeOutput(TextState context, String scriptName) {
        registerDebugContext(context, scriptName);
    }

    /** Gives the thread's debug context back its state from before the script ran. */
    public final void restoreDebugMode(int previousMaxLines) {
        if (isDebugActive()) {
            releaseDebugContext(getDebugContext(), previousMaxLines);
        }
    }

    public final InterruptedException extractInterruptedException(RuntimeException e) {
        return findInterruptedException(e);
    }

    /** Puts the application in the scope of the script about to run. */
    public final void addGlobalObject(XoneApplication app) {
        addScopeObject(app);
    }

    public final byte[] readDebugStatus() {
        return getDebuggerStatus();
    }

    /** The current user changed its id: the ids of the users it may see are built again. */
    public void setCurrentUserId(long userId) {
        buildUserIdColl(userId);
    }

    /** Property values cached for the previous user no longer hold. */
    public void onCurrentUserChanged() {
        ClearCollPropValueCaches();
    }

    /** An object overrode a field property: the collection's cached property values no longer hold. */
    public void onFieldOverrideChanged(String collName, String key) {
        ClearCollPropValueCache(collName);
    }

    /** Whether fields without a style class take their collection's (the css extends-default setting). */
    public boolean inheritsCollectionClass() {
        return cssExtendsDefaultNodes;
    }

    /** The script context of the calling thread, whose statement the debugger follows. */
    public FooterHelper getExecutionState() {
        return getThreadContext();
    }
}

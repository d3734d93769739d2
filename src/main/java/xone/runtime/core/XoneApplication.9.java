package xone.runtime.core;

import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ResourceLoader2;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import scripting.JsUtils;

import security.PolicyEntry;
import security.PolicyMap;
import security.SecurityConfig;
import security.SecurityPolicy;

import debugserver.ExecutionLog;

import app.data2.FooterHelper;
import app.data2.TextState;
import app.xml2.XmlDocument;

import vbs.runtime.EvaluationStatement;
import vbs.runtime.ScriptElement;
import vbs.runtime.StatementBlock;
import vbs.runtime.StatementCompiler;

import httpclient.HttpClient;
import hostrules.ValueSet;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.runtime.activities.RestartActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import strings.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {

    public ResourceLoader debuggerHandler;
    public Map bindings;
    public final List collections2;
    public XmlNode rootNode;
    public String lastError;
    public boolean loaded;
    public String appName;
    public String description;
    public String appId;
    public String appPath = "";
    public String filesPath = "";
    public String rootPath;
    public String scriptLanguage = "VBScript";
    public boolean cacheEnabled;
    public String entIdLevel;
    public String entIdColl;
    public String userIdColl;
    public String entIdOwner;
    public boolean entIdCollExplicit;
    public boolean entIdOwnerExplicit;
    public boolean enabled;
    public boolean replicating;
    public boolean busy2;
    public boolean compressed;
    public final int port;
    public ServerSocket serverSocket;
    public ExecutionLog debugSession;
    public Map collections;
    public boolean charWidthCompatibility;
    public Map connections;
    public Map globalMacros;
    public String datemask;
    public XmlNode formNode;
    public boolean replicaDebugMode;
    public int tabsMode;
    public boolean debugFlag;
    public IRuntimeObject userInterface;
    public boolean debugAttached;
    public final Set runningThreads;
    public ThreadLocal contextHolder;
    public Map collIndexFiles;
    public Map cachedResults;
    public final Map collections4;
    public Context context;
    public final Map cachedObjects;
    public ResourceLoader2 fileSystem;
    public String activeContextName;
    public boolean debugBreakAtStart;
    public final Object debugLock;
    public TextState debugContext;
    public List debugContexts;
    public XoneDataObject selfDataObject;

    public Map collPropValueCache;
    public Map collectionProperties;

    public final Pair findCollection(String collName) {
        String fileName = (String) collIndexFiles.get(collName);

        // A file not cached yet must load here, otherwise the collection is treated as absent.
        if (!cachedResults.containsKey(fileName) && !loadPreloadedConfig(fileName)) {
            return null;
        }

        XmlNode rootNode = (XmlNode) cachedResults.get(fileName);
        if (rootNode == null) {
            return null;
        }

        // Type 2 for ".xne" files, 1 otherwise, e.g. "Orders.XNE" gives 2 and "orders.xml" gives
        // 1.
        int type = fileName.toLowerCase().endsWith(".xne") ? 2 : 1;

        // A file whose root is itself "coll" is returned whole once it passes the allow check.
        if (rootNode.getName().equals("coll")) {
            if (!isAllowed(rootNode)) {
                return null;
            }
            return new Pair<>(type, rootNode);
        }
        if (rootNode.getName().equals("xml")) {
            // file format is xml
            XmlNode collPropNode = rootNode.createTextNode("collprops");
            // When no collprops node is found, the coll entry is searched directly under the root.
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

        // Non-"xml" roots get the same lookup: under collprops if present, otherwise under the
        // root.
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

        // On API 23+ the existing VM policy is extended rather than replaced, so earlier
        // detections stay active. Any cleartext connection from then on kills the process.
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

        for (PolicyEntry entry : (Set<PolicyEntry>) hostAllowlist.getEntries()) {
            String host = entry.getHost();
            Set allowedHosts = entry.getValues();

            // One rule per host entry, holding that entry's value set.
            client.getRules().addRule(host, new ValueSet(allowedHosts));
        }
    }

    public int collectionCount() {
        return collections4.size();
    }

    public final void startServerSocket() {
        try {
            // Does nothing while a socket is already open, so repeated calls bind only once.
            if (serverSocket != null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Tags this thread's socket traffic for network statistics
                TrafficStats.getAndSetThreadStatsTag(1002);
            }
            serverSocket = new ServerSocket();
            // Port only, so the socket binds on the wildcard address.
            InetSocketAddress socketAddress = new InetSocketAddress(port);

            serverSocket.bind(socketAddress);
        } catch (IOException e) {
            // A failed bind leaves no socket and ends the debug session, so a later call can try
            // again.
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
            // Callback lists are copy-on-write so listeners can iterate them while a later
            // RegisterPush call appends. Each call only appends, so handlers from earlier calls
            // stay registered and fire again.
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
                } else if (firstArg instanceof org.mozilla.javascript.u0_2) {
                    org.mozilla.javascript.u0_2 scriptObject = (org.mozilla.javascript.u0_2) firstArg;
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
                        // The JSON file is resolved against appPath. When it is absent, options
                        // are built from the script-supplied values alone.
                        File googleServicesFile = new File(appPath, googleServicesJson);
                        if (googleServicesFile.exists()) {
                            JSONObject jsonObject = Utils.readJsonObject(googleServicesFile);
                            JSONObject jsonProjectInfo = jsonObject.getJSONObject("project_info");

                            // Blank applicationId or apiKey are filled from the first client entry
                            // whose package_name equals this app's package. That entry's first
                            // api_key supplies current_key. With no matching entry, the throws
                            // below fire.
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

                            // The options object's "projectId" key lands in gcmSenderId, and a
                            // blank one falls back to the file's project_id.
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
                // With two arguments, two Functions register success and failure handlers. If only
                // the second is a Function it becomes the success handler and the first is not
                // used.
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

        // Checked after argument parsing, so handlers left by an earlier call satisfy this even
        // when this call passes none.
        if (pushBindings.isEmpty()) {
            throw new Exception("RegisterPush" + "(): Error, onPushRegistered not set");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("RegisterPush" + "(): Empty app name");
        }

        // Options are used only when no FirebaseApp exists yet. Once one is initialized, a later
        // options object changes nothing but its callbacks.
        if (getFirebaseApp() == null && options != null)
            FirebaseApp.initializeApp(context, options);

        XoneDataObject selfObject = getSelfDataObject();

        final List successBindings = pushBindings;
        final List errorBindings = failureBindings;
        Task<String> getTokenTask = FirebaseMessaging.getInstance().getToken();
        // Token callbacks run on the serial executor, so success and failure handlers run one at a
        // time and in the order they are delivered. pushBindings is reassigned above, so these
        // final copies are what the lambdas capture.
        getTokenTask.addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, token -> notifySuccess(this, selfObject, successBindings, (String) token));

        getTokenTask.addOnFailureListener(AsyncTask.SERIAL_EXECUTOR, e -> notifyPushError(selfObject, errorBindings, e));
    }

    @Override
    public void removeFromRunningThreads(AsyncTask task) {
        if (task == null) return;
        runningThreads.remove(task);
    }

    @ScriptAllowed
    public void restart(Object... finish) {
        AppContext activityContext = getAndroidApp();
        // The argument count is checked before the context, so 3 or more arguments throw even when
        // there is no app context.
        Utils.checkArgRange("Restart", finish, 0, 2);

        if (activityContext == null)
            return;
        // The app is exited first, then the restart activity relaunches it.
        exit(finish);

        RestartActivity.restartApp((Context) activityContext);
    }

    /**
     * Null is ignored and a connection with the same name replaces the earlier one. The result is
     * always true.
     */
    public final boolean registerConnection(XoneConnectionData connection) {
        if (connection != null) {
            connections.put(connection.getName(), connection);
        }
        return true;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @ScriptAllowed
    public Double safeRound(Object... varArgs) {
        return safeRound2(varArgs);
    }

    /**
     * filesPath is appPath plus "files/", with a separator added only when missing. "/data/app"
     * and "/data/app/" both give "/data/app/files/". A later setFilesPath call overrides it.
     */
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
            // A non-null value that is not a StatementBlock is ignored. Null clears the layout.
            if (!(value instanceof StatementBlock)) {
                return;
            }

            currentLayout = (StatementBlock) value;
        }
        TextState currentContext = getDebugContext();
        synchronized (debugLock) {
            TextState debugContext = this.debugContext;
            // The layout is set only while the shared debug context is batching and is the same
            // one this thread sees. Otherwise the call does nothing.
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
        // The explicit flag is true only for a non-empty value. The same rule sets loaded and
        // enabled below.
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
            // Both maps are replaced on every call, so results cached from a previous index are
            // discarded.
            collIndexFiles = new Hashtable();
            cachedResults = new Hashtable();

            InputStream inputStream = fileSystem.openAsset("collindex.xml", cacheEnabled);
            // A missing collindex.xml still counts as success and leaves the index empty.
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
                // Only "coll" children are indexed. A repeated name keeps the last file.
                if (child.getName().equals("coll")) {
                    String collName = child.getAttribute("name");
                    String collFile = child.getAttribute("file");
                    collIndexFiles.put(collName, collFile);
                }
            }
            return true;
        } catch (Throwable thrown) {
            // Checked exceptions leave this method unchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    public final void releaseDebugContext(TextState ctx, int previousMaxLines) {
        if (ctx == null) {
            return;
        }
        ctx.restorePreviousText();
        ctx.setMaxLines(previousMaxLines);
        // Restored multi-line text that is still selectable becomes trimmed and non-selectable
        // before the batch ends.
        if (ctx.getMaxLines() != 1 && ctx.isSelectable()) {
            ctx.setTrimmed(true);
            ctx.setSelectable(false);
        }
        ctx.endBatch();

        // Shared state is cleared only if it still points at this context, since another context
        // may have taken its place.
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
        // Produces e.g. "App.MyApp.@1b6d3586".
        return "App." + getName() + ".@" + Integer.toHexString(hashCode());
    }

    public final void putScopeObject(String name, IRuntimeObject value) {
        FooterHelper context = (FooterHelper) contextHolder.get();
        context.getScope().put(name, value);
    }

    /**
     * Null or empty name means the main connection. An unknown name gives null.
     */
    public XoneConnectionData getConnection2(String name) {
        if (StringUtils.isNullOrEmpty(name))
            name = XoneConnectionData.MAIN_CONNECTION;

        if (!connections.containsKey(name))
            return null;

        return (XoneConnectionData) connections.get(name);
    }

    public EvaluationStatement loadVbsIncludeFile(String accesiblePath, InputStream inputStream, String className, String encoding) {
        try {
            // The cache is keyed by lowercased class name, so "Orders" and "ORDERS" share one map
            // of compiled files keyed by path.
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

            // While the context is an active AppContext, the cached compile is dropped so the file
            // is read and compiled again on every call.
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
                // fixPath2("scripts/a.vbs", true).
                boolean isPrefixedPath = accesiblePath.startsWith("/") || accesiblePath.startsWith("\\");
                if (isPrefixedPath)
                    accesiblePath = Utils.fixPath2(accesiblePath.substring(1), true);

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
            // Lines are rejoined with CRLF whatever the source used, and one more CRLF is appended
            // after the last line.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line).append("\r\n");
            }
            streamReader.close();

            content.append("\r\n");

            StatementCompiler scriptCompiler = new StatementCompiler(accesiblePath, debuggerHandler);
            scriptCompiler.append("\r\n");
            scriptCompiler.append(content.toString());

            EvaluationStatement node = scriptCompiler.compile();
            // A failed compile returns null and is not cached, so the next call compiles again.
            if (node == null) return null;

            Vector rootElements = node.getElements();

            // Each top-level element records the path it came from.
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
        // Exactly one non-null argument that is not empty as a string. Cached collection property
        // values are cleared after the file is removed.
        Utils.checkArgsNotNull("UnloadCssFile", varArgs);
        Utils.checkArgCount("UnloadCssFile", varArgs, 1);
        String name = StringUtils.asString(varArgs[0], "");
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("UnloadCssFile" + "(): Empty name argument");
        removeCssFile(name);
        ClearCollPropValueCaches();
    }

    public void addCollection(XoneDataCollection collection) {
        // Duplicates by equals are skipped, so each collection appears once.
        if (!collections2.contains(collection)) {
            collections2.add(collection);
        }
    }
}

package xone.runtime.core;

import app.script.ScriptObjectUtils;
import vbs.runtime.VariableSymbol;

import protocol.ContentNodeLookup;
import protocol.PacketWriter;
import engine.CollectionLoadException;
import engine.FooterHelper;
import app.data2.TextState;
import engine.TypeNames;
import logging.ExecutionLog;
import cache.ExpressionCache;
import vbs.runtime2.ObjectScope;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.android.xone.statesaver.StateBundle;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import helpers.NumberUtils;
import helpers.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.mozilla.javascript.u0_2;

import errors.XoneException;

import net.HttpClient;
import activitysupport.ActivityLauncher;
import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import activitysupport.CssParseException;
import framework.MessageProvider;
import activitysupport.Resettable;
import activitysupport.ResourceLoader;
import activitysupport.ScriptRuntime2;
import activitysupport.StyleSheet;
import activitysupport.XmlNode;
import app.xml2.TreeNode;
import app.xml2.XmlDocument;

import xone.runtime.callbacks.GoogleSignInTask;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader, Resettable, ContentProvider2, Parcelable {
    public static final AtomicInteger idCounter = new AtomicInteger(268435456);
    public XoneDataObject currentEnterprise;
    public String datemask;
    public XmlNode appNode;
    public String entIdLevel;
    public boolean cssLoaded;
    public Map collections;
    public ExpressionCache appMachineLearningData;
    public String activeContextName;
    public int entityLevel;
    public Map collectionSets;
    public VariableSymbol scriptFiles;
    public Map collIndexFiles;
    public VariableSymbol sourceFiles;
    public Map nodeCache;
    public ObjectScope networkState;
    public ServerSocket serverSocket;
    public Map collectionCache;
    public ExecutionLog debugSession;
    public boolean debugAttached;
    public String appName;
    public XmlNode rootNode;
    public Map cachedResults;
    public int configFormat;
    public TextState debugContext;
    public boolean cacheEnabled;
    public String appPath = "";
    public String scriptLanguage = "VBScript";
    public final Map cachedValues;
    public boolean autoCommitEnabled;
    public final Set runningThreads;
    public ResourceLoader fileSystem;
    public String appId;
    public final Map loadedCollections;
    public StringBuilder buffer;
    public ThreadLocal contextHolder;
    public final int port;
    public List debugContexts;
    public MessageProvider debuggerHandler;
    public List styleSheets;
    public Map cachedValues2;
    public Map conditionalStyleSheets;
    public Map bindings;
    public boolean debugFlag;
    public Context context;
    public boolean loggingEnabled;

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

        if (collections == null && !isAllowed(appNode)) {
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

        return getTypeName(TypeNames.normalize(name));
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

        if ((args[0] instanceof u0_2)) {
            u0_2 params = (u0_2) args[0];

            name = ScriptObjectUtils.getString(params, "name", "");
            encoding = ScriptObjectUtils.getString(params, "encoding", "UTF-8");
            conditions = ScriptObjectUtils.getString(params, "conditions", "");

            strict = ScriptObjectUtils.getBoolean(params, "strictMode", false);
        } else {
            name = Utils.getStringParameter(args, 0, "");

            encoding = Utils.getStringParameter(args, 1, "UTF-8");

            conditions = Utils.getStringParameter(args, 2, "");
            strict = Utils.getBooleanParameter(args, 3, false);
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

        u0_2 params = (u0_2) args[0];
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
            ActivityLauncher activity = (ActivityLauncher) app.getActiveEditView();
            if (activity == null) {
                throw new IllegalStateException("Login" +
                        "(): No edit view is visible, cannot perform Google Sign In");
            }

            GoogleSignInTask task = new GoogleSignInTask(activity);
            googleSignInResult = task.get();

            if (googleSignInResult != null) {
                userName = googleSignInResult.v1();
            }

            if (onLoginCallResults != null) {
                Map scope = buildDefaultScope();

                XOneJavascript.invokeFunction(context, onLoginCallResults, scope, task);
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
                XOneJavascript.invokeFunction(context, onSuccessCallback, scope);
            }

            app.resume();
        } else if (onLoginFailed != null) {
            String errMsg = (loginError != null) ? Utils.getThrowableMessage(loginError) : "Login failed";

            XOneJavascript.invokeFunction(context, onLoginFailed, scope, errMsg);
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
                int objects = 1;

                try {
                    ContentNodeLookup input = new ContentNodeLookup(clientSocket.getInputStream());

                    int cmdType = input.readInt();

                    int cmdSize = input.readInt();
                    objects = 2;

                    byte[] in = null;
                    if (cmdSize > 0) {
                        in = readPayload(input, cmdSize);
                    }
                    input.close();
                    objects = 3;

                    byte[] cmdOut = this.ProcessDebuggingCommand(cmdType, in);

                    objects = 4;

                    if (current_ctx.isBold())
                        break;

                    int outSize = (cmdOut == null) ? 0 : cmdOut.length;

                    objects = 5;
                    PacketWriter output = new PacketWriter();

                    output.setSize(outSize);

                    if (cmdOut != null) {
                        objects = 6;
                        output.write(cmdOut);
                    }
                    objects = 7;
                    if (current_ctx.isBold())
                        break;
                    byte[] buffer = output.toByteArray();
                    output.close();

                    OutputStream stream = clientSocket.getOutputStream();

                    stream.write(buffer);
                    stream.flush();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception dx) {
                    }
                    Thread.yield();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logDebug("XOneDebug.log", "DebuggingThread Error=" + Utils.getThrowableMessage(ex) + ": " + StringUtils.getStateName(objects));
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
                    StateBundle ext = PersistableBundleCompat.restoreFromBinaryFile(dest, 2);

                    crc = ext.getString("crc");

                    if (TextUtils.equals(crc, Utils.getFileChecksum(src, "crc", false))) {
                        sheet = (StyleSheet) ext.getParcelable("data");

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
                StyleSheet old = findCssFile(name, styleSheets);

                if (old != null) {
                    styleSheets.remove(old);
                }
                styleSheets.add(sheet);
            } else {
                List list = (List) conditionalStyleSheets.get(conditions);

                if (list == null) {
                    list = new ArrayList();
                    conditionalStyleSheets.put(conditions, list);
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
            InputStream stream = fileSystem.openStream(fileName, cacheEnabled);

            if (stream == null) {
                return true;
            }

            XmlDocument doc = XmlDocument.create();

            doc.load(context, null, stream, true);
            stream.close();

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

        Log.e("Xone Console", Utils.getStackTrace(ex));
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
        InputStream stream = fileSystem.openStream(fileName, cacheEnabled);

        if (stream == null) {
            if (this.configFormat != 2) {
                throw new CollectionLoadException(-1024, "Collection " + name + " cannot be loaded or is missing.", name);
            }

            // Binary collection missing, fall back to the XML file
            String xmlFileName = name + ".xml";
            stream = fileSystem.openStream(xmlFileName, cacheEnabled);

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
            Utils.closeStream(stream);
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

        if (loadedCollections.containsKey(name)) {
            XoneDataCollection collection = (XoneDataCollection) loadedCollections.get(name);

            if (collection == null) {
                Utils.logDebug("XOneAndroidFramework",
                        "AppData.GetCollection(): Collection list contains a key for " + name
                        + " but it is null. AppData hashCode: " + hashCode());
            }

            return collection;
        }

        return loadCollection(name);
    }
}

/*
 * Runs JavaScript through Rhino for the app. It lazily builds one global scope holding native
 * functions and getter-backed objects, then executes include files, script strings and script
 * functions against that scope. The public execution methods enter a Rhino Context through
 * prepareContext or getContext and exit it in a finally block around the execution. When the
 * context's optimization level is not negative, a script is looked up first in memory, then
 * through a merged dex class loader, then as a per-script dex file. On a miss it is compiled to
 * class bytes, converted to dex, written to the code cache, loaded and cached. Rhino errors from
 * includes and script strings are rewritten into messages that carry source, line, column and
 * include or node location before being rethrown.
 */
package script;

import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.CreateObjectGetter;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativeJavascriptObjectGetter;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.NativeTimeout;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.javascript.objects.promises.Promise;
import com.pelvera.android.javascript.objects.xml.parser.NativeDOMParser;
import com.pelvera.android.javascript.objects.xml.serializer.NativeXMLSerializer;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.DexClassLoader;

import errors.ExceptionWrapper;
import common.Logger;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import activitysupport.AppContext;

import compiler.CompiledResult;
import compiler.ScriptCompiler;

import app.debug.DebugSession;

import errors.StackOverflowWrapper;

import exceptions.ScriptAbortException;
import exceptions.ScriptControlException;
import exceptions.ScriptException;

import app.script.ContextSetup;
import app.script.DexLoaderCache;
import app.script.IncludeFile;
import app.script.ScriptContextFactory;
import app.script.ScriptConverters;
import app.script.ScriptHash;
import app.script.ScriptResources;
import sources.ScriptLocation;

/**
 * Holds the per-engine state that the public methods read and fill lazily: global scope, compiled
 * script map, debug session and merged dex loader. Apart from app and the two initialized finals,
 * the constructor sets none of these fields.
 */
public class ScriptEngine implements activitysupport.ScriptEngine {

    public final AppContext app;

    /**
     * Maps a ScriptHash cache name to a loaded Script instance. It is created by the first
     * cacheScript call, so it stays null until a script has been compiled or loaded; start()
     * empties it.
     */
    public Map compiledScripts;
    /**
     * Rhino context factory installed by needsStandardObjects. While it is null, the one-time
     * factory setup and the registration of the ContextSetup listener have not yet run.
     */
    public ScriptContextFactory contextHolder;
    /**
     * Debug session that reset() creates and attaches to contextHolder, and that initialize()
     * detaches and drops.
     */
    public DebugSession runtimeManager;
    /**
     * Loader over the merged dex file. loadFromClassLoader creates it once and reuses it for every
     * later lookup.
     */
    public DexClassLoader classLoader;

    //Global scope
    public ScriptableObject scope;

    public final Map classCache = new ConcurrentHashMap<>();

    /**
     * Number passed to the loading message resource. It is incremented only when the loading
     * activity's static method is found, so each call that reaches the screen passes the next
     * number.
     */
    public int messageCounter;
    /**
     * Reflective handle to Throwable's private detailMessage. wrapError uses it to rewrite an
     * exception's message in place, keeping the exception's own type.
     */
    public final Field detailMessageField = ReflectionUtils.findField(Throwable.class, "detailMessage");

    /**
     * Only app is required up front; the factory, scope and caches are all set up on the first
     * script call.
     */
    public ScriptEngine(AppContext app) {
        if (app == null) {
            throw new IllegalArgumentException("app == null");
        }

        this.app = app;
    }

    /**
     * Gives the dex optimization level: 9 when there is no app or no IXoneApp, otherwise the app's
     * configured level. callRemote and compileInclude also compile to native code when this value
     * is 11 or more, so the default of 9 never does.
     */
    public final int getOptimizationLevel(AppContext app) {
        if (app == null) {
            return 9;
        }

        IXoneApp xOneApp = app.getXoneApp();

        return (xOneApp == null) ? 9 : xOneApp.getScriptOptimizationLevel();
    }

    /**
     * Looks up, by class name and through reflection, a static updateMessages(Object) on the
     * loading activity. If found, it passes the resource string formatted with the current
     * counter; if the class or method is absent, the call does nothing.
     */
    public final void notifyLoading() {
        if (app == null) {
            return;
        }

        Method method = ReflectionUtils.findMethod("com.pelvera.android.framework.activities.LoadAppActivity", "updateMessages", Object.class);
        if (method != null) {
            ReflectionUtils.invokeStatic(method, app.getString(ScriptResources.resId, messageCounter++));
        }
    }

    /**
     * Detaches and discards the debug session; reset() builds a fresh one the next time it runs.
     */
    @Override
    public void initialize() {
        if (runtimeManager != null) {
            runtimeManager.detach();
        }
        runtimeManager = null;
    }

    @Override
    public void reset() {
        // Installs the context factory first when needed, so that the new DebugSession below is
        // attached to a real factory rather than to null.
        if (contextHolder == null) {
            needsStandardObjects(app);
        }

        if (runtimeManager == null) {
            runtimeManager = new DebugSession(app);
            runtimeManager.attach(contextHolder);
        }
    }

    public final void logMessage(CharSequence message) {
        // Null or empty messages are dropped here instead of producing blank log lines.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Utils.logInfo("XOneJavaScript", message);

    }

    @Override
    public DebugSession getDebugController() {
        return runtimeManager;
    }

    public final ScriptContextFactory getContextHolder() {

        // Once a global factory has been set explicitly, later calls take the cast branch below
        // and share that same ScriptContextFactory instance.
        if (!ContextFactory.hasExplicitGlobal()) {
            ScriptContextFactory contextFactory = new ScriptContextFactory();

            ContextFactory.getGlobalSetter().setContextFactoryGlobal(contextFactory);

            return contextFactory;
        }

        return ((ScriptContextFactory) ContextFactory.getGlobal());
    }

    /**
     * Empties only the in-memory script map. Dex files in the code cache remain, so later lookups
     * can reload them through loadFromClassLoader or loadFromDexFile.
     */
    @Override
    public void start() {
        if (compiledScripts == null) {
            return;
        }
        compiledScripts.clear();
    }

    /**
     * Dropping the scope makes the next prepareContext see scope == null, which rebuilds the
     * standard objects and every getter-backed global.
     */
    @Override
    public void close() {
        scope = null;
    }

    @Override
    public ScriptableObject getResult() {
        return scope;
    }

    /**
     * Runs one include file in the global scope. prepareContext returns with a Context already
     * entered, so the null-scope branch must call Context.exit itself before throwing; the finally
     * block covers the normal path.
     */
    @Override
    public Object evaluateScript(Map scriptParams, IncludeFile includeFile) {

        if (includeFile == null) {
            throw new NullPointerException("Error, empty include file argument");
        }

        Context context = prepareContext(app, scriptParams);
        ScriptableObject scope = this.scope;

        if (scope == null) {
            Context.exit();
            throw new NullPointerException("Error, cannot obtain global javascript execution scope");
        }

        Object answer;

        try {
            answer = executeInclude(includeFile, context, scope);
        } catch (RhinoException ex) {
            throw new ScriptException(formatIncludeError(includeFile, ex), ex);
        } finally {
            Context.exit();
        }

        return answer;
    }

    /**
     * Executes a script string. Its parameters are bound twice: on the global scope by
     * prepareContext, and on a fresh object created in that scope, which serves as the script's
     * this object.
     */
    @Override
    public Object callRemote(String scriptType, String scriptSource, Map scriptParams, Map includeFiles) {

        Context context = prepareContext(app, scriptParams);
        try {
            Scriptable thisObject = context.newObject(scope);
            putScopeValues(thisObject, scriptParams);

            Logger.debug("Executing script: " + scriptType);

            // A negative level means interpreted mode. The source is compiled to an interpreted
            // Script on every call, and nothing is cached or written to disk.
            if (context.getOptimizationLevel() < 0) {
                return context.compileString(scriptSource, "", 1, null).exec(context, thisObject);
            }

            // The cache key comes from a ScriptHash built on the source text. That key names the
            // compiled class, the dex file and the compiledScripts entry.
            ScriptHash info = new ScriptHash(scriptSource);
            String key = info.getCacheName();
            Script script = findCompiledScript(info);

            if (script != null) {
                return script.exec(context, thisObject);
            }

            // On a cache miss the pipeline runs in order: Rhino class bytes named by the key, dex
            // conversion at the app's level, a .dex file in the code cache, then loading the class
            // by the same key.
            long started = System.currentTimeMillis();

            CompilerEnvirons compilerEnv = new CompilerEnvirons();
            compilerEnv.initFromContext(context);

            ScriptCompiler compiler = new ScriptCompiler(compilerEnv);
            CompiledResult compiled = compiler.compileString(scriptSource, "", 1, key);

            byte[] classBytes = compiled.getClassBytes();
            int optimizationLevel = getOptimizationLevel(app);
            byte[] bytecode = XOneJavascript.getDexCompiler().compile(classBytes, optimizationLevel, key);

            File target = writeDexFile(app, bytecode, key);

            // Levels from 11 on also compile the dex file to native code
            if (optimizationLevel >= 11) {
                XOneJavascript.compileDexToNative(target, key, optimizationLevel);
            }

            // The class is instantiated with its no-arg constructor and cached before it runs, so
            // a script that throws during exec is still available compiled on the next call.
            Class<?> clazz = DexLoaderCache.loadClass(target, key);
            script = (Script) clazz.newInstance();

            cacheScript(key, script);

            logMessage("Compilation of " + scriptType + " took " +
                    (System.currentTimeMillis() - started) + " ms.");

            return script.exec(context, thisObject);

        } catch (StackOverflowError | WrappedException e) {
            throw wrapError(e, null, scriptType, scriptSource);
        } catch (JavaScriptException | ScriptAbortException | ScriptControlException ex) {
            throw ex;
        } catch (RhinoException ex) {
            // An error whose source name matches the tail of an include-file key is reported
            // against that include; otherwise the script type and source text locate it.
            IncludeFile includeFile = findIncludeFile(ex, includeFiles);
            if (includeFile != null) {
                throw new ScriptException(formatIncludeError(includeFile, ex), ex);
            }

            ScriptLocation location = new ScriptLocation(scriptType, scriptSource);
            throw new ScriptException(formatNodeError(location, ex), ex);
        } catch (IllegalAccessException | InstantiationException ex) {
            throw ExceptionWrapper.wrap(ex);
        } finally {
            // Runs on every path out of the try block, so the Context entered by prepareContext is
            // exited even when compilation or execution throws.
            Logger.debug("End executing script: " + scriptType);
            Context.exit();
        }
    }

    /**
     * Calls a script function with parameters bound as in callRemote; a null args array becomes an
     * empty one. fn must be a Rhino Function. The cast happens before any Context is entered, so a
     * wrong type fails without needing an exit.
     */
    @Override
    public Object invokeWithArgs(Object fn, Map scriptParams, Object... args) {

        if (args == null) {
            args = new Object[0];
        }

        Function callee = (Function) fn;
        Context context = prepareContext(app, scriptParams);

        try {
            Scriptable thisObject = context.newObject(scope);
            putScopeValues(thisObject, scriptParams);

            return callee.call(context, thisObject, null, args);

        } catch (StackOverflowError | WrappedException e) {
            throw wrapError(e, callee, null, null);
        } catch (JavaScriptException ex) {
            throw ex;
        } catch (RhinoException ex) {
            // Rhino errors other than script throws are wrapped without the location formatting
            // used for includes and script strings.
            throw new ScriptException(ex);
        } finally {
            Context.exit();
        }
    }

    /**
     * Enters a Rhino Context on the current thread through the shared factory; every caller has to
     * pair this with Context.exit.
     */
    public final Context getContext() {
        return getContextHolder().enterContext();
    }

    /**
     * Returns an entered Context and leaves scope set. On the first call (scope null) it creates
     * the standard objects, binds the parameters, then installs the native classes and getters.
     * Later calls only bind parameters, so values bound by earlier calls stay on the global scope
     * unless a new call overwrites them.
     */
    public final Context prepareContext(AppContext app, Map scriptParams) {

        boolean first = needsStandardObjects(app);
        Context context = getContext();
        ScriptableObject globalScope = scope;

        if (first) {
            scope = globalScope = context.initStandardObjects();

            putScopeValues(globalScope, scriptParams);
            initScope(app, globalScope);
        } else {
            putScopeValues(globalScope, scriptParams);
        }
        return context;
    }

    /**
     * Each value goes through ScriptConverters first. Anything that is still not a Scriptable is
     * wrapped with Context.javaToJS, so plain Java values become script values. Keys are read as
     * Strings. A null or empty map adds nothing.
     */
    public final void putScopeValues(Scriptable scope, Map scriptParams) {
        if (scriptParams == null) {
            return;
        }
        if (scriptParams.isEmpty()) {
            return;
        }

        Set<Map.Entry> keys = scriptParams.entrySet();

        for (Map.Entry<String, Object> entry : keys) {
            String key = entry.getKey();
            Object val = entry.getValue();

            val = ScriptConverters.toScriptValue(val);

            if (val instanceof Scriptable) {
                ScriptableObject.putProperty(scope, key, val);
            } else {
                val = Context.javaToJS(val, scope);
                ScriptableObject.putProperty(scope, key, val);
            }
        }
    }

    /**
     * Performs the one-time factory setup; because it is guarded by contextHolder being null, the
     * ContextSetup listener is registered only once. It then reports whether the global scope
     * still has to be built.
     */
    public final boolean needsStandardObjects(AppContext app) {
        if (contextHolder == null) {
            XOneJavascript.getCodeCacheDirectory(app);
            contextHolder = getContextHolder();
            contextHolder.addListener(new ContextSetup(app));
        }

        return (scope == null);
    }

    /**
     * Any Rhino error raised while defining the globals is rethrown as ScriptException.
     * prepareContext calls this only when it has just created the scope.
     */
    public final void initScope(AppContext app, ScriptableObject globalScope) {
        try {
            defineNativeClasses(app, globalScope);
            defineGlobalGetters(app, globalScope);
            defineReservedObjects(app, globalScope);
        } catch (RhinoException ex) {
            throw new ScriptException(ex);
        }
    }

    /**
     * Each name becomes a property on the global scope whose value comes from a
     * CreateObjectGetter, so reading the name from script calls the getter instead of reading a
     * stored value. Defining the same name again replaces the earlier getter.
     */
    public final void defineGlobalGetters(AppContext app, ScriptableObject globalScope) {

        defineCreateObjectGetter(app, globalScope, "FileManager");
        defineCreateObjectGetter(app, globalScope, "WebSocket");
        defineCreateObjectGetter(app, globalScope, "XOneNFC");
        defineCreateObjectGetter(app, globalScope, "DebugTools");
        defineCreateObjectGetter(app, globalScope, "ImageDrawing");
        defineCreateObjectGetter(app, globalScope, "BluetoothSerialPort");
        defineCreateObjectGetter(app, globalScope, "SerialPort");
        defineCreateObjectGetter(app, globalScope, "AndroidIntent");
        defineCreateObjectGetter(app, globalScope, "Bundle");
        defineCreateObjectGetter(app, globalScope, "IniParser");
        defineCreateObjectGetter(app, globalScope, "WifiManager");
        defineCreateObjectGetter(app, globalScope, "WifiConfiguration");
        defineCreateObjectGetter(app, globalScope, "WifiP2p");
        defineCreateObjectGetter(app, globalScope, "Animation");
        defineCreateObjectGetter(app, globalScope, "SqlManager");
        defineCreateObjectGetter(app, globalScope, "SerialPort");
        defineCreateObjectGetter(app, globalScope, "SystemDebug");
        defineCreateObjectGetter(app, globalScope, "AccountManager");
        defineCreateObjectGetter(app, globalScope, "GpsTools");
        defineCreateObjectGetter(app, globalScope, "Worker");
        defineCreateObjectGetter(app, globalScope, "OAuth2");
        defineCreateObjectGetter(app, globalScope, "IrManager");
        defineCreateObjectGetter(app, globalScope, "Socket");
        defineCreateObjectGetter(app, globalScope, "EncodingUtils");
        defineCreateObjectGetter(app, globalScope, "XOnePrinter");
        defineCreateObjectGetter(app, globalScope, "XOnePDF");
        defineCreateObjectGetter(app, globalScope, "BarcodeGenerator");
        defineCreateObjectGetter(app, globalScope, "QRGenerator");
        defineCreateObjectGetter(app, globalScope, "XOneOCR");
        defineCreateObjectGetter(app, globalScope, "XOneTwitter");
        defineCreateObjectGetter(app, globalScope, "XOneSigner");
        defineCreateObjectGetter(app, globalScope, "KeyStore");
        defineCreateObjectGetter(app, globalScope, "AccessibilityManager");
        defineCreateObjectGetter(app, globalScope, "PinpadPayment");
        defineCreateObjectGetter(app, globalScope, "Loomis");
        defineCreateObjectGetter(app, globalScope, "TensorFlow");
        defineCreateObjectGetter(app, globalScope, "VeridasManager");
        defineCreateObjectGetter(app, globalScope, "RTCClient");
        defineCreateObjectGetter(app, globalScope, "GeoTabKeyless");
        defineCreateObjectGetter(app, globalScope, "IloqManager");
        defineCreateObjectGetter(app, globalScope, "MobbSign");
        defineCreateObjectGetter(app, globalScope, "BeaconyManager");
        defineCreateObjectGetter(app, globalScope, "SoundManager");
        defineCreateObjectGetter(app, globalScope, "VibrationManager");
        defineCreateObjectGetter(app, globalScope, "WearableConnection");
        defineCreateObjectGetter(app, globalScope, "ItronDeviceManager");
        defineCreateObjectGetter(app, globalScope, "DeviceManager");
    }

    /**
     * Uses the same getter mechanism as defineGlobalGetters, but NativeJavascriptObjectGetter
     * receives the Java class behind each global (console, dialogs, XML parsing, Promise, timers)
     * rather than a name.
     */
    public final void defineNativeClasses(AppContext app, ScriptableObject scope) {

        defineNativeGetter(app, scope, NativeConsole.class,             "console");
        defineNativeGetter(app, scope, NativeCreateObjectFunction.class,"createObject");
        defineNativeGetter(app, scope, NativeAlertFunction.class,       "alert");
        defineNativeGetter(app, scope, NativePromptFunction.class,      "prompt");
        defineNativeGetter(app, scope, NativeConfirmFunction.class,     "confirm");
        defineNativeGetter(app, scope, NativeDOMParser.class,           "DOMParser");
        defineNativeGetter(app, scope, NativeXMLSerializer.class,       "XMLSerializer");
        defineNativeGetter(app, scope, Promise.class,                   "Promise");
        defineNativeGetter(app, scope, NativeTimeout.SetTimeoutFunction.class, "setTimeout");
        defineNativeGetter(app, scope, NativeTimeout.ClearTimeoutFunction.class, "clearTimeout");
        defineNativeGetter(app, scope, NativeTimeout.SetIntervalFunction.class, "setInterval");
        defineNativeGetter(app, scope, NativeTimeout.ClearIntervalFunction.class, "clearInterval");
    }

    /**
     * Getter-backed globals served by ReservedObjectGetter. Like the other groups they are defined
     * only when the scope is built, so a name added here shows up after close() or in a new
     * engine.
     */
    public final void defineReservedObjects(AppContext app, ScriptableObject globalScope) {

        defineReservedGetter(app, globalScope, "codeScanner");
        defineReservedGetter(app, globalScope, "replica");
        defineReservedGetter(app, globalScope, "push");
        defineReservedGetter(app, globalScope, "pushMessage");
        defineReservedGetter(app, globalScope, "$http");
        defineReservedGetter(app, globalScope, "live");
        defineReservedGetter(app, globalScope, "systemSettings");
        defineReservedGetter(app, globalScope, "fingerprintManager");
        defineReservedGetter(app, globalScope, "biometricsManager");
        defineReservedGetter(app, globalScope, "clipboard");
        defineReservedGetter(app, globalScope, "packageManager");
        defineReservedGetter(app, globalScope, "deviceInfo");
        defineReservedGetter(app, globalScope, "smsService");
        defineReservedGetter(app, globalScope, "serial");
        defineReservedGetter(app, globalScope, "bluetoothSerial");
        defineReservedGetter(app, globalScope, "bleSerial");
        defineReservedGetter(app, globalScope, "bleManager");
        defineReservedGetter(app, globalScope, "crypto");
        defineReservedGetter(app, globalScope, "sensorManager");
        defineReservedGetter(app, globalScope, "efiDiagItv");
        defineReservedGetter(app, globalScope, "paymentManager");
        defineReservedGetter(app, globalScope, "appBroadcastManager");
        defineReservedGetter(app, globalScope, "ml");
    }

    public final void defineCreateObjectGetter(AppContext app, ScriptableObject globalScope, String objectName) {
        // Passing false installs the callable as the property's getter; no setter is defined.
        globalScope.setGetterOrSetter(objectName, 0,
                new CreateObjectGetter(app, objectName), false);
    }

    public final void defineReservedGetter(AppContext app, ScriptableObject globalScope, String objectName) {
        // Uses the same getter installation as defineCreateObjectGetter, with ReservedObjectGetter
        // as the callable.
        globalScope.setGetterOrSetter(objectName, 0,
                new ReservedObjectGetter(app, objectName), false);
    }

    public final void defineNativeGetter(AppContext app, ScriptableObject globalScope, Class clazz, String objectName) {
        // Installs a getter that is built from the given class, under the given global name.
        globalScope.setGetterOrSetter(objectName, 0,
                new NativeJavascriptObjectGetter(app, clazz), false);
    }

    //Check if a script is compiled and return loaded class
    public final Script findCompiledScript(ScriptHash info) {

        // Lookups run cheapest first. Both disk paths put what they load into compiledScripts, so
        // a second lookup for the same key is answered from memory.
        Script retval = findCachedScript(info);

        if (retval != null) {
            return retval;
        }

        retval = loadFromClassLoader(info);

        if (retval != null) {
            return retval;
        }

        return loadFromDexFile(info);
    }

    /**
     * Rejects null data before touching any file. Any existing file with the same key is removed
     * and rewritten. Write failures are rethrown through ExceptionWrapper, and the stream is
     * closed in every case.
     */
    public final File writeDexFile(AppContext app, byte[] data, String key) {
        if (data == null) {
            throw new NullPointerException("Error, empty dex bytecode array");
        }

        File dexFile = new File(XOneJavascript.getCodeCacheDirectory(app), key + ".dex");
        if (dexFile.exists()) {
            dexFile.delete();
        }

        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(dexFile);
            stream.write(data);

        } catch (IOException ex) {
            throw ExceptionWrapper.wrap(ex);
        } finally {
            Utils.closeQuietly(stream);
        }

        return dexFile;
    }

    /**
     * Returns null whenever the merged loader cannot answer: no dex files in the code cache, no
     * merged file, no loader, or no class with that key. findCompiledScript then falls through to
     * loadFromDexFile; only instantiation failures throw.
     */
    public final Script loadFromClassLoader(ScriptHash info) {

        //No dex files in the application code cache
        if (XOneJavascript.listDexFiles(XOneJavascript.getCodeCacheDirectory(null)).isEmpty()) {
            return null;
        }

        // Built once and kept, so later lookups use this loader even if the code cache changes
        // afterwards.
        if (classLoader == null) {

            File dexFile = XOneJavascript.getMergedDexFile();
            if (!dexFile.exists()) {
                return null;
            }

            DexClassLoader dexClassLoader = DexLoaderCache.obtainLoader(dexFile, true);
            if (dexClassLoader == null) {
                return null;
            }

            classLoader = dexClassLoader;
        }

        String key = info.getCacheName();
        Class<?> clazz;

        try {
            clazz = classLoader.loadClass(key);
        } catch (ClassNotFoundException ex) {
            return null;
        }

        try {
            Script script = (Script) clazz.newInstance();
            cacheScript(key, script);

            return script;

        } catch (IllegalAccessException | InstantiationException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * A per-script dex file that fails to load or instantiate for any reason is deleted and null
     * is returned, so the caller compiles the script again and writes a fresh file.
     */
    public final Script loadFromDexFile(ScriptHash info) {

        String key = info.getCacheName();

        //Check if a dex file for this script exists in the code cache
        File dexFile = new File(XOneJavascript.getCodeCacheDirectory(null), key + ".dex");

        if (!dexFile.exists()) {
            return null;
        }

        Script script;

        try {
            Class<?> clazz = DexLoaderCache.loadClass(dexFile, key);
            script = (Script) clazz.newInstance();
        } catch (Exception ex) {

            //Put a log error
            String errMessage = "Error loading compiled file " + dexFile.getAbsolutePath() +
                    ". We will delete the file and recompile it.";

            logMessage(errMessage);

            ex.printStackTrace();

            //Delete the dex file so that the script gets compiled again
            boolean deleted = dexFile.delete();
            if (!deleted) {
                logMessage("Cannot delete compiled file " + dexFile.getAbsolutePath());
            }

            return null;
        }

        cacheScript(key, script);

        return script;
    }

    /**
     * Creates the concurrent map on first use. A second script stored under the same key replaces
     * the first.
     */
    public final void cacheScript(String key, Script script) {

        if (compiledScripts == null) {
            compiledScripts = new ConcurrentHashMap();
        }

        compiledScripts.put(key, script);
    }

    public final Script findCachedScript(ScriptHash info) {

        // A null map means nothing has been cached yet, so the method answers without computing
        // the key.
        if (compiledScripts == null) {
            return null;
        }

        String key = info.getCacheName();

        return (Script) compiledScripts.get(key);
    }

    /**
     * Runs an include either interpreted or from compiled dex. A non-optimizable include lowers
     * the level to -1 and takes the interpreted path; that level stays on this entered Context for
     * the rest of the call.
     */
    public final Object executeInclude(IncludeFile includeFile, Context context, Scriptable global) {

        File file = includeFile.getFile();
        boolean optimized = includeFile.isOptimizable();
        boolean async = includeFile.isBackgroundCompile();

        if (!optimized) {
            context.setOptimizationLevel(-1);
        }

        if (context.getOptimizationLevel() < 0) {
            return executeIncludeSource(includeFile, context, global);
        }

        ScriptHash info = new ScriptHash(file);
        Script script = findCompiledScript(info);

        if (script != null) {
            return script.exec(context, global);
        }

        // The compiler settings are copied from the context before the async branch lowers the
        // level, so background compilation keeps the optimized level.
        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.initFromContext(context);

        if (async) {
            // Run interpreted now and compile in the background for later runs
            Object result;
            // The previous level is saved and restored in finally, so later executions in this
            // Context use the optimized level again even if the interpreted run throws.
            int optimizationLevel = context.getOptimizationLevel();

            try {
                context.setOptimizationLevel(-1);
                result = executeIncludeSource(includeFile, context, global);
            } finally {
                context.setOptimizationLevel(optimizationLevel);
            }

            // Runs on another thread and its result is not used here. Its dex file is picked up by
            // findCompiledScript on a later call. Each call that misses the cache schedules its
            // own compile.
            XOneJavascript.runAsync(() -> compileInBackground(includeFile, compilerEnv, info));

            return result;
        }

        // Synchronous path: updates the loading screen, compiles, then runs the new class. This
        // instance is not stored in compiledScripts, so the next call reloads it from disk through
        // findCompiledScript.
        notifyLoading();

        Class<?> clazz = compileInclude(includeFile, compilerEnv, info);

        try {
            script = (Script) clazz.newInstance();
            return script.exec(context, global);
        } catch (IllegalAccessException | InstantiationException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /**
     * Names the worker thread after the include so the thread shows which file it compiles, then
     * returns the compiled class as the task result.
     */
    public final Object compileInBackground(IncludeFile includeFile, CompilerEnvirons compilerEnv, ScriptHash info) {

        Thread.currentThread().setName("ScriptCompilationCallable##" + includeFile.getName());
        return compileInclude(includeFile, compilerEnv, info);
    }

    /**
     * Builds a dex-backed class for one include. It validates the arguments, then compiles the
     * include's source with the given environment under the cache key as class name. It converts
     * and writes the dex file, compiles to native when the level is 11 or more, and loads the
     * class. The logged time covers all of these steps.
     */
    public Class compileInclude(IncludeFile includeFile, CompilerEnvirons compilerEnv, ScriptHash info) {
        if (includeFile == null) {
            throw new IllegalArgumentException("Empty includeFile argument");
        }

        if (compilerEnv == null) {
            throw new IllegalArgumentException("Empty compilerEnv argument");
        }

        if (info == null) {
            throw new IllegalArgumentException("Empty checksum data argument");
        }

        String key = info.getCacheName(); //Calculate file hash
        long started = System.currentTimeMillis();

        String file = includeFile.getName();
        String asset = includeFile.getAssetPath();
        boolean external = includeFile.isExternal();

            //Load the reader from asset

        InputStream stream = null;
        CompiledResult compiled;

            try {

                stream = app.openAsset(asset, external);
                // A missing asset aborts compilation with a NullPointerException that names the
                // asset path.
                if (stream == null) {
                    throw new NullPointerException("Cannot load file " + asset);
                }

                StringBuilder sb = includeFile.getSource();

                ScriptCompiler compiler = new ScriptCompiler(compilerEnv);
                compiled = compiler.compileStringBuilder(sb, file, 1, key);
            } finally {
                Utils.closeQuietly(stream);
            }

            byte[] classBytes = compiled.getClassBytes();
            // The dex level comes from the app settings, not from compilerEnv, so the Rhino and
            // dex stages can run at different levels.
            int optimizationLevel = getOptimizationLevel(app);

            byte[] bytecode = XOneJavascript.getDexCompiler().compile(classBytes, optimizationLevel, key);
            File target = XOneJavascript.writeDexFile(app, bytecode, key);

            if (optimizationLevel >= 11) {
                XOneJavascript.compileDexToNative(target, key, optimizationLevel);
            }

            Class<?> clazz = DexLoaderCache.loadClass(target, key);
            Utils.log("XOneJavaScript", "Compilation of " + asset + " took " + (System.currentTimeMillis() - started) + " ms.");
            return clazz;
    }

    /**
     * Interprets an include straight from its asset stream using the include's encoding. The asset
     * path becomes the source name in Rhino errors. An unsupported encoding is an IOException and
     * is rethrown through ExceptionWrapper.
     */
    public final Object executeIncludeSource(IncludeFile includeFile, Context context, Scriptable global) {

        Object retval;
        String asset = includeFile.getAssetPath();
        boolean external = includeFile.isExternal();
        String encoding = includeFile.getEncoding();

        InputStream stream = null;
            InputStreamReader reader = null;

        try {
            stream = app.openAsset(asset, external);
            if (stream == null) {
                throw new NullPointerException("Cannot load file " + asset);
            }
            reader = new InputStreamReader(stream, encoding);

            retval = context.compileReader(reader, asset, 1, null).exec(context, global);
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        } finally {
            // Closes both the reader and the stream on every path, including a compile or runtime
            // error.
            Utils.closeAll(reader, stream);
        }

        return retval;
    }

    /**
     * Calls a function with no parameter binding. Unlike invokeWithArgs, only StackOverflowError
     * is rewritten here, so WrappedException and other Rhino errors reach the caller unchanged.
     */
    @Override
    public Object invoke(Object fn, Object... args) {
       Function callee = (Function) fn;
       Context context = getContext();

        try {
            Scriptable thisObject = context.newObject(scope);
            return callee.call(context, thisObject, null, args);
        } catch (StackOverflowError e) {
            throw wrapError(e, callee, null, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Always throws; the RuntimeException return type only lets callers write throw
     * wrapError(...). Only StackOverflowError and WrappedException are accepted. A stack overflow
     * is first wrapped in StackOverflowWrapper inside a new WrappedException, so both inputs
     * continue with the same rewrapped and cause pair.
     */
    public final RuntimeException wrapError(Throwable cause, Function fn, String scriptFile, String src) {

        WrappedException rewrapped;

        if (cause instanceof StackOverflowError) {
            cause = new StackOverflowWrapper((StackOverflowError) cause);
            rewrapped = new WrappedException(cause);
            cause = rewrapped.getWrappedException();
        } else if (cause instanceof WrappedException) {
            rewrapped = (WrappedException) cause;
            cause = rewrapped.getWrappedException();
        } else {
            throw new RuntimeException("Dead code!");
        }

        // Abort and control exceptions are rethrown as they are, so they keep their meaning for
        // callers instead of becoming generic errors.
        if (cause instanceof ScriptAbortException || cause instanceof ScriptControlException) {
            throw (RuntimeException) cause;
        }

        // An Error cause is rethrown inside its WrappedException, with no message rewrite.
        if (cause instanceof Error) {
            throw rewrapped;
        }

        // Builds the header from the WrappedException and then names the function. A named
        // BaseFunction adds "In function: name", for example "In function: load"; an unnamed
        // function, or no function at all, adds "In anonymous function".
        StringBuilder message = buildErrorHeader(rewrapped);
        String fnName = null;

        if (fn instanceof BaseFunction) {
            fnName = ((BaseFunction) fn).getFunctionName();
        } else if (scriptFile != null && src != null) {
            ScriptLocation location = new ScriptLocation(scriptFile, src);
            String detailMessage = formatNodeError(location, rewrapped);

            ReflectionUtils.setField(cause, detailMessageField, detailMessage);
        }

        if (!TextUtils.isEmpty(fnName)) {
            message.append("\nIn function: ");
            message.append(fnName);
        } else {
            message.append("\nIn anonymous function");
        }

        // The text is written into the cause itself, so getMessage on the original exception type
        // returns the header plus the function line.
        ReflectionUtils.setField(cause, detailMessageField, message.toString());

        // Rethrow order: unchecked exceptions as themselves, checked exceptions through
        // ExceptionWrapper, any other Throwable inside a RuntimeException, and the
        // WrappedException itself only when there is no cause.
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }

        if (cause instanceof Exception) {
            throw ExceptionWrapper.wrap(cause);
        }

        if (cause != null) {
            throw new RuntimeException(cause);
        }

        throw rewrapped;
    }

    public static String formatIncludeError(IncludeFile includeFile, RhinoException ex) {

        StringBuilder message = buildErrorHeader(ex);

        String lineText = includeFile.getLine(ex.lineNumber());

        if (!TextUtils.isEmpty(lineText)) {
            message.append('\n');
            message.append("Line: ");
            message.append(lineText);
        }

        message.append('\n');
        message.append("In include file: ");
        message.append(includeFile.getName());

        return message.toString();
    }

    /**
     * Uses the same layout as formatIncludeError, but places the error in a script node: optional
     * line text, optional collection name, then either the onchange field name or the node name.
     * The node name is dereferenced, so it must not be null.
     */
    public static String formatNodeError(ScriptLocation location, RhinoException ex) {
        StringBuilder message = buildErrorHeader(ex);

        String collectionName = location.getCollectionName();
        String nodeName = location.getNodeName();
        String lineText = location.getLine(ex.lineNumber());

        if (!TextUtils.isEmpty(lineText)) {
            message.append('\n');
            message.append("Line: ");
            message.append(lineText);
        }
        if (!TextUtils.isEmpty(collectionName)) {
            message.append('\n');
            message.append("In collection name: ");
            message.append(collectionName);
        }
        message.append('\n');

        if (nodeName.equals("onchange")) {
            message.append("In <onchange> node field: ");
            message.append(location.getFieldName());
        } else {
            message.append("In node: ");
            message.append(nodeName);
        }

        return message.toString();
    }

    public static StringBuilder buildErrorHeader(RhinoException ex) {
        String source = ex.sourceName();
        int lineNumber = ex.lineNumber();
        int columnNumber = ex.columnNumber();
        boolean nativeCall = ex instanceof WrappedException;
        String clazz = null;
        String details = null;

        if (nativeCall) {
            Throwable cause = ((WrappedException) ex).getWrappedException();
            clazz = cause.getClass().getSimpleName();
            details = cause.getMessage();
        }

        if (TextUtils.isEmpty(details)) {
            details = ex.details();
        }

        StringBuilder message = new StringBuilder();

        if (nativeCall) {
            message.append("Javascript runtime exception in native method.");
        } else if (ex instanceof EvaluatorException) {
            message.append("Javascript evaluator exception.");
        } else if (ex instanceof EcmaError) {
            message.append("Javascript runtime exception.");
        } else {
        message.append("Javascript exception.");
        }

        message.append('\n');

        if (!TextUtils.isEmpty(clazz)) {
            message.append("Exception type: ");
            message.append(clazz);
            message.append('\n');
        }

        // A source named exactly "XOneScript" is left out of the header.
        if (!TextUtils.isEmpty(source) && source.compareTo("XOneScript") != 0) {
            message.append("Source: ");
            message.append(source);
            message.append('\n');
        }

        if (!TextUtils.isEmpty(details)) {
            message.append("Cause: ");
            message.append(details);
            message.append('\n');
        }

        // A line or column of 0 is omitted. The newline after the line number is added only when a
        // column follows, so a header with a line and no column ends on the line number.
        if (lineNumber != 0) {
            message.append("Line number: ");
            message.append(lineNumber);

            if (columnNumber != 0) {
                message.append('\n');
            }
        }

        if (columnNumber != 0) {
            message.append("Column number: ");
            message.append(columnNumber);
        }

        return message;
    }

    /**
     * Returns the include whose map key ends with the exception's source name, taking the first
     * match in the map's key order. For example, source name "lib.js" matches the key
     * "scripts/lib.js". Keys must be Strings; an empty source name or a null map gives null.
     */
    public final IncludeFile findIncludeFile(RhinoException ex, Map includeFiles) {

        String sourceName = ex.sourceName();
        if (TextUtils.isEmpty(sourceName) || includeFiles == null) {
            return null;
        }

        for (Object o : includeFiles.keySet()) {
            String key = (String) o;

            if (key.endsWith(sourceName)) {
                return (IncludeFile) includeFiles.get(key);
            }

        }

        return null;
    }

    /**
     * Installs each given Method as a property named after it, wrapped in
     * BaseFunctionJavaMethodWrapper. Overloads share a name, so the one put last replaces the
     * others. A null or empty list does nothing.
     */
    public void registerMethods(List exposedMethods, Scriptable scriptable) {
        if (exposedMethods == null) {
            return;
        }

        if (exposedMethods.isEmpty()) {
            return;
        }

        Iterator it = exposedMethods.iterator();
        while (it.hasNext()) {
            Method method = (Method) it.next();
            String name = method.getName();

            ScriptableObject.putProperty(scriptable, name, new BaseFunctionJavaMethodWrapper(scriptable, method));
        }
    }

    public void exposeMethods(Scriptable scriptable) {

        if (scriptable == null) {
            return;
        }

        List exposedMethods;

        Class scriptClass = scriptable.getClass();
        String className = scriptClass.getName();

        exposedMethods = (List) classCache.get(className);

        if (exposedMethods == null) {
            exposedMethods = findScriptAllowedMethods(scriptClass);

            classCache.put(className, exposedMethods);
        }

        if (exposedMethods.isEmpty()) {
            return;
        }

        for (Object o : exposedMethods) {
            Method method = (Method) o;

            ScriptableObject.putProperty(scriptable, method.getName(), new BaseFunctionJavaMethodWrapper(scriptable, method));
        }
    }


    /**
     * Counts only methods declared directly on the class, since getDeclaredMethods leaves out
     * inherited ones. Synthetic methods are skipped even when the annotation is present on them.
     */
    public final List findScriptAllowedMethods(Class clazz) {
        List methods;
        methods = new ArrayList();

        Method[] metodos = clazz.getDeclaredMethods();
        Method metodo;
        int i = 0;

        for (i = 0; i < metodos.length; i++) {
            metodo = metodos[i];
            if (metodo.isSynthetic()) {
                continue;
            }

            if (metodo.isAnnotationPresent(ScriptAllowed.class)) {
                methods.add(metodo);
            }
        }

        return methods;
    }
}

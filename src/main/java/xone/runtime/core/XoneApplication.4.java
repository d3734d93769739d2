package xone.runtime.core;

import activitysupport.JavaCompilerLoader;
import activitysupport.Resettable;
import activitysupport.ContentProvider2;
import activitysupport.ResourceLoader;
import activitysupport.ScriptDebugController;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import activitysupport.StepAction;
import activitysupport.StyleSheet;
import activitysupport.XmlNode;
import activitysupport.ResourceLoader2;

import vbs.runtime.EvaluationStatement;
import vbs.runtime.VariableSymbol;
import vbs.runtime.ReservedWords;

import app.data2.QueryParams;
import app.data2.FooterHelper;
import app.data2.TextState;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import vbs.runtime2.NamedIntSet;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import debugger.ExecutionLog;
import expression.ExpressionCache;

import utils.NumberUtils;
import utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import lombok.SneakyThrows;
import org.mozilla.javascript.N0_2;

import exceptions.XoneException;
import exceptions.XoneScriptException;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
    public IRuntimeObject userInterface;
    public XoneDataObject company;
    public XoneDataObject currentEnterprise;
    public boolean debugAttached;
    public XmlNode appNode;
    public String currentCollName;
    public String currentFieldName;
    public int currentRow;
    public String sourceName;
    public boolean cssLoaded;
    public Map collections;
    public ExpressionCache appMachineLearningData;
    public boolean active;
    public boolean autoCommit;
    public String appName;
    public String activeContextName;
    public Map globalMacros;
    public VariableSymbol variableSymbol;
    public Map collectionSets;
    public ServerSocket serverSocket;
    public Map settingsMap;
    public ExecutionLog debugSession;
    public boolean debugFlag;
    public String datemask;
    public String description;
    public XmlNode rootNode;
    public XmlNode formNode;
    public int depth;
    public TextState debugContext;
    public XoneDataObject company2;
    public String filesPath = "";
    public String scriptLanguage = "VBScript";
    public Map hashtableMap;
    public final Map cachedValues;
    public int configFormat;
    public boolean loaded;
    public boolean compressed;
    public final Map collections4;
    public StringBuilder buffer;
    public final Vector errorList;
    public ThreadLocal contextHolder;
    public Map propertiesMap;
    public final Object debugLock;
    public List debugContexts;
    public ThreadLocal debugContextLocal;
    public List breakpointList;
    public ResourceLoader debuggerHandler;
    public List cssFiles;
    public Map cachedValues2;
    public Map conditionalCssFiles;
    public String visualConditions;
    public String defaultVisualCondition;
    public final List collections2;
    public boolean charWidthCompatibility;
    public Map connectionMap;
    public Context context;
    public boolean started;

    /**
     * Inserts at index 0, and PopValue also takes from index 0, so errorList works as a last-in,
     * first-out stack.
     */
    public void pushValue3(Object value) {
        errorList.insertElementAt(value, 0);
        compressed = true;
    }

    /**
     * Adds the ":"-joined runs of segments[start..end] that begin at start or end at end, skipping
     * any already in results. For example, ["a","b","c"] with 0..2 gives a:b:c, a:b, a, b:c, c. A
     * middle-only run such as "b" is never added, and start > end adds nothing.
     */
    public final void collectAllSubsequences(String[] segments, int start, int end, List results) {
        // Primera combinación: desde el "start" hasta el "end" en orden decreciente
        if (start == end) {
            // A single segment is added once and not joined.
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

    @Override
    public String loadText(String name, boolean create) {
        return null;
    }

    /**
     * Removes debugLine from the source file's line set. If no descriptor is found, nothing
     * changes.
     */
    public final void setLineBreakpoint(String sourceFile, int debugLine) {
        NamedIntSet pSet = findCollectionDescriptor(sourceFile);
        if (pSet == null) {
            // Retry the lookup once
            pSet = findCollectionDescriptor(sourceFile);
            if (pSet == null) return;
        }
        pSet.removeValue(debugLine);
    }

    public String getSessionId() {
        return this.appName;
    }

    public String checkNotBlank(String value, int targetSize) {
        StringUtils.isEmpty(value);
        return value;
    }

    public void removeCollection(XoneDataCollection collection) {
        collections2.remove(collection);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The connection's conversion takes precedence. datemask is used only when there is no
     * connection.
     */
    public String toDisplayValue(Object val) {
        String convertedValue = null;

        XoneConnectionData connection = this.GetConnection();
        if (connection != null) {
            // Delegate to connection if available
            convertedValue = connection.DevelopObjectValue(val);
        } else {
            // Use the local method to convert to string with date format
            convertedValue = DevelopObjectValue(val, datemask);

        }
        return convertedValue;
    }

    /**
     * Calls an already compiled JavaScript function with the same bindings that runScript builds.
     * pad holds the debug context's line count from before the call so it can be restored on
     * return or on failure.
     */
    public Object executeScriptFunction(String functionName, Object functionObj, QueryParams context, Object... args) {
        int pad = 0;
        TextState dbgContext = null;
        try {
            if (isDebugActive()) {
                dbgContext = getDebugContext();
                pad = dbgContext.getMaxLines();
                writeOutput(dbgContext, functionName);
            }

            Map bindings = buildScopeMap(context);
            Object retValue = XOneJavascript.invokeWithContext(this.context, functionObj, bindings, args);

            if (isDebugActive()) {
                releaseDebugContext(dbgContext, pad);
            }

            return retValue;
        } catch (Exception e) {
            if (isDebugActive()) {
                setDebugStep(pad);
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
        N0_2 jsScope = XOneJavascript.getGlobalScope();
        if (jsScope == null)
            return null;

        Object thisObj = jsScope.get("self");
        if (thisObj instanceof XoneDataObject) {
            return (XoneDataObject)thisObj;
        }

        return null;
    }

    public boolean hasPendingChange(String collName, String attrName, long dbKey) {
        return false;
    }

    @SneakyThrows
    public Object runScript(String scriptName, String scriptLanguage, String scriptCode, QueryParams localsContext) {
        int pad = 0;
        if (null == scriptCode || TextUtils.isEmpty(scriptCode.toString().trim())) {
            return null;
        }

        FooterHelper parentContext = null;
        TextState dbgContext = null;
        try {
            String scriptLanguage2 = scriptLanguage.toString().toLowerCase();
            if (scriptLanguage2.compareToIgnoreCase("javascript") == 0) {
                N0_2 jsScope = XOneJavascript.getGlobalScope();
                Object selfScope = null;
                Object selfCollScope = null;
                if (jsScope != null) {
                    selfScope = N0_2.getProperty(jsScope, "self");
                    selfCollScope = N0_2.getProperty(jsScope, "selfDataColl");
                }
                try {
                    if (isDebugActive()) {
                        dbgContext = getDebugContext();
                        pad = dbgContext.getMaxLines();
                        writeOutput(dbgContext, scriptName);
                    }

                    Map bindings = buildScopeMap(localsContext);
                    Object retValue = XOneJavascript.evaluateScript(context, scriptName, scriptCode, bindings, hashtableMap);

                    if (isDebugActive()) {
                        releaseDebugContext(dbgContext, pad);
                    }

                    return retValue;
                } catch (RuntimeException re) {
                    // Unwrap an interruption carried by the runtime exception
                    restoreDebugMode(pad);
                    InterruptedException interruptEx = extractInterruptedException(re);
                    if (interruptEx != null) {
                        throw interruptEx;
                    } else {
                        throw re;
                    }
                } catch (Exception e) {
                    restoreDebugMode(pad);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();   // Restore the interrupt flag
                    }
                    throw e;
                } finally {
                    // Restore scope to the way we found it (if present)
                    if (jsScope != null) {
                        N0_2.putProperty(jsScope, "self", selfScope);
                        N0_2.putProperty(jsScope, "selfDataColl", selfCollScope);
                    }
                }
            } else if (scriptLanguage2.compareToIgnoreCase("vbscript") == 0) {
                // Include files are loaded on the first VBScript run only, while collections is
                // still null. A failed load aborts the run.
                if (collections == null) {
                    if (debugFlag) {
                        Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "Start Memory Include Files:"));
                    }
                    boolean succeed = loadIncludeFiles(appNode);
                    if (!succeed) {
                        throw new XoneScriptException(-1, "Script execution failed when loading app node include files");
                    }
                }

                // A non-null value here means this call is nested inside another VBScript run on
                // the same thread. Only a top-level call clears a pending error, claims the shared
                // debug context and removes its debug context afterwards.
                parentContext = (FooterHelper) contextHolder.get();

                if (parentContext == null && ContainsError()) {
                    getError().Clear();
                }

                if (debugFlag) {
                    Utils.logMessage("XOneScript", Utils.getMemoryReport(context, "Start Script Initial context:"));
                }
                // Each run gets a fresh scope holder. The parent is kept in a local so it can be
                // put back on both the success and the failure path, letting the outer script
                // resume with its own scope.
                contextHolder.set(new FooterHelper(this));

                FooterHelper current = (FooterHelper) contextHolder.get();

                if (isDebugActive()) {
                    dbgContext = getDebugContext();
                    if (!debugContexts.contains(dbgContext)) {
                        debugContexts.add(dbgContext);
                    }
                    dbgContext.setSpan(current);
                }

                // Global items of this language are added before the caller's local items.
                if (collections.containsKey(scriptLanguage2)) { // Store global items of this language
                    Map langCollections = (Map) collections.get(scriptLanguage2);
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
                    String[] keys = (String[]) connectionMap.keySet().toArray(new String[0]);
                    for (String key : keys) {
                        IRuntimeObject connection = (IRuntimeObject) connectionMap.get(key);
                        putScopeObject(key, connection);
                    }
                    Map params = localsContext.getValues();
                    if (params != null) {
                        keys = (String[]) params.keySet().toArray(new String[0]);
                        for (String key : keys) {
                            //validate if variable name is reserved
                            if (ReservedWords.isReserved(key)) {
                                throw new SourceLocatedException("Invalid use of reserved word '" + key + "'", -1990, 0);
                            }
                            if (isReservedName(key)) {
                                throw new SourceLocatedException("Invalid use of reserved word '" + key + "'", -1991, 0);
                            }
                            Object value = params.get(key);
                            // Runtime objects are bound directly. Any other value is wrapped in a
                            // VariableSymbol so the script sees it as a variable.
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
                    if (parentContext == null) { // Top level call
                        for (int i = 0; i < collections2.size(); i++) {
                            fireCols.add((XoneDataCollection) collections2.get(i));
                        }
                        // Only the first top-level run becomes the shared debug context. A second
                        // thread keeps its own batch but does not take over the field that
                        // stepping and ScopeChanged act on.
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
                    executeScript(scriptName, scriptCode);
                    if (dbgContext != null) {
                        if (parentContext == null) {
                            dbgContext.endBatch();
                            synchronized (debugLock) {
                                // The shared field is released only if this run still owns it, so
                                // another thread's context is never cleared.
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
                    contextHolder.set(parentContext);
                    // Main-thread contexts stay registered between runs. Others are dropped, and
                    // the active name is cleared if it pointed at the dropped context.
                    if (parentContext == null && dbgContext != null && !dbgContext.isMainThread()) {
                        debugContexts.remove(dbgContext);
                        if (!StringUtils.isEmpty(activeContextName) && activeContextName.equals(dbgContext.getName())) {
                            activeContextName = null;
                        }
                    }
                    if (getError().getNumber() != 0)
                        throw new XoneException(getError().getNumber(), getError().getDescription());
                    return null;
                } catch (Exception e) {
                    // On failure the batch is ended and the thread's context is removed. The scope
                    // holder is restored the same way as on success.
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
            } else if (scriptLanguage2.compareToIgnoreCase("java") == 0) {
                JavaCompilerLoader.loadCompiler();

                throw new IllegalStateException("Java compiler not present on this build");
            } else {
                throw new IllegalArgumentException("RunScript(): Unknown script language " + scriptLanguage2);
            }
        } catch (InterruptedException interruptEx) {
            throw interruptEx;
        } catch (Exception e) {
            // ScriptException2 is rethrown without being reported
            if (!(e instanceof exceptions.ScriptException2)) {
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

    public void addScopeObject(IRuntimeObject obj) {
        FooterHelper current = (FooterHelper) contextHolder.get();
        current.addObject(obj);
    }

    @Override
    public XoneDataObject getUser() {
        return currentEnterprise;
    }

    /**
     * Returns null when the stack is empty, so a pushed null cannot be told apart from an empty
     * stack.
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

    @Override
    public byte[] ProcessDebuggingCommand(int opCode, byte[] arguments) {

        byte[] retObj = null;
        // Opcodes 6, 8 and 10 are not logged on entry, and opcode 8 is not logged on exit either.
        // An opcode not listed below, such as 4, returns null.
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
                retObj = getScriptBytes(arguments);
                break;

        }

        // Clearing italic on every context after any command releases the threads waiting in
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
     * Steps into the next call of the shared debug context, but only while that context is
     * batching. Priority 2 hands the step to the JavaScript engine and returns null. An underlined
     * context is signalled through flags and then polled until it reports back.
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
                dbgContext.setTrimmed(true);
                dbgContext.setCentered(false);
                // Setting pressed to true is the only difference from stepOver.
                dbgContext.setPressed(true);
                dbgContext.setVisible(false);

                // The poll ends when the script thread sets centered, when ScopeChanged sets
                // strikethrough, or when this thread is interrupted. Each check sleeps 10 ms.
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

    public final Map buildDefaultScope() {
        return buildScopeMap(null);
    }

    /**
     * Same protocol as stepInto, except pressed is set to false. With no batching context, it goes
     * straight to returning the token bytes.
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
     * Builds the JavaScript bindings. appData and err are always present, and ui, user, self and
     * selfDataColl only when non-null. Parameters are added last, so a parameter with one of those
     * names replaces the built-in entry.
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

        // A null queryParams gives only the application-level bindings; buildDefaultScope relies
        // on this.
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
     * Removes only the first matching ":"-separated entry. For example, "a:b:a" without "a"
     * becomes "b:a". If nothing matched, caches are left untouched and nothing is rebuilt.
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

        // Cached values and collection caches may depend on the active conditions, so they are
        // cleared before the conditions are rebuilt.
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
     * Reply layout: the count from NumberUtils.toBytes, then each batching context's name written
     * by StringUtils.writeString and followed by a 0 byte. Any write failure returns null.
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

    public boolean hasVisualConditions() {
        return this.cssLoaded;
    }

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

    @Override
    public void StartDebugging() {
        // Calling this again while a session exists does nothing.
        if (debugSession != null) {
            return;
        }
        debugSession = new ExecutionLog(this);
        debugSession.start();
    }

    /**
     * Setting bold on every context ends the SyncExecution waits before the socket is closed and
     * the session is interrupted.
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
     * Marks each batching context italic and polls every 100 ms until ProcessDebuggingCommand
     * clears the flag or StopDebugging sets bold. Interrupts do not end this wait. Always returns
     * true.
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
}

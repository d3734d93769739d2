package xone.runtime.core;

import app.data2.FooterHelper;
import app.data2.QueryParams;
import app.data2.TextState;
import app.script.ScriptConverters;
import app.xml2.TreeNode;
import activitysupport.Constants;
import activitysupport.ContentProvider2;
import activitysupport.Disposable;
import activitysupport.IScriptEngine;
import activitysupport.MessageProvider;
import activitysupport.NamedNode;
import activitysupport.ResourceLoader2;
import activitysupport.Resettable;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptDebugController;
import activitysupport.ScriptNode;
import activitysupport.StepAction;
import activitysupport.StyleRule;
import activitysupport.StyleSheet;
import activitysupport.XmlNode;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.FunctionSymbol;
import vbs.runtime.VariableSymbol;
import vbs.runtime2.ObjectScope;
import vbs.runtime2.ScriptFunction;

import debugging.DebugSession;

import debugger.ExecutionLog;

import includes.ExpressionCache;
import includes.IncludeFile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import helpers.CalendarUtils;
import helpers.NumberUtils;
import helpers.StringUtils;
import helpers.ValueFormatter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import lombok.SneakyThrows;
import org.mozilla.javascript.h0_2;

import exceptions.XoneException;

import errors.ExceptionWrapper;

@ScriptAllowed
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public final class XoneApplication implements IXoneApp, IScriptEngine, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable
{
	public static final HashSet blockedNames = buildConnectionKeywords();
	public static final AtomicInteger idCounter=new AtomicInteger(268435456);
	public IRuntimeObject userInterface;
	public XoneDataObject userObject;
	public XoneDataObject currentEnterprise;
	public String description;
	public boolean enabled;
	public XmlNode appNode;
	public String datemask;
	public boolean active;
	public String entIdOwner;
	public int currentRow;
	public Map collections;
	public DebugSession securityConfig;
	public boolean busy;
	public ExpressionCache appMachineLearningData;
	public boolean busy2;
	public boolean cacheEnabled;
	public String entIdColl;
	public boolean debugAttached;
	public boolean entIdCollExplicit;
	public boolean isInitialized;
	public VariableSymbol parentName;
	public Map collectionSets;
	public VariableSymbol parentCollection;
	public VariableSymbol sourceFiles;
	public VariableSymbol scriptFiles;
	public ObjectScope networkState;
	public Map cryptoData;
	public ExecutionLog debugSession;
	public String id;
	public String lastError;
	public XmlNode rootNode;
	public XmlNode formNode;
	public Map xmlNodeMap;
	public int configFormat;
	public TextState debugContext;
	public boolean loadFromAssets;
	public XoneDataObject company2;
	public Map hashtableMap;
	public final Map cachedValues;
	public final Set runningThreads;
	public ResourceLoader2 fileSystem;
	public Map connections;
	public final Map collections4;
	public final Map cacheMap;
	public final Map cachedObjects;
	public ValueFormatter executor;
	public final Vector errorList;
	public ThreadLocal contextLocal;
	public ThreadLocal contextHolder;
	public Map collections3;
	public Map globalMacros;
	public final Object debugLock;
	public List debugContexts;
	public ThreadLocal debugContextLocal;
	public List breakpointList;
	public final AtomicInteger callCounter;
	public MessageProvider messages;
	public List cssFiles;
	public Map cachedValues2;
	public Map conditionalCssFiles;
	public final List collections2;
	public Map nodeCache;
	public Map connectionMap;
	public Context context;
	public RuntimeObjectFactory eventSink;
	public boolean initialized;

	/**
	 * Runs a script, reusing the parsed tree of scripts whose name starts with "@"
	 * @return <code>false</code> if the script could not be parsed
	 */
	public final boolean verifyDebugStatus(String script, String source){
		boolean flag=false;
		// The current max-lines value is saved here and passed back to setDebugStep on every exit
		// after a parse, so a nested script cannot leave the caller's debug step changed.
		int previousStatus=getDebugContext().getMaxLines();
		if(getDebugContext().isSelectable()){
			getDebugContext().setTrimmed(true);
			getDebugContext().setVisible(false);
		}
		setDebugStep(getDebugContext().isTrimmed() ? 1 : 0);
		// The caller's current statement is saved so it can be restored once this script finishes
		// or throws.
		EvaluationStatement lastConditional=(EvaluationStatement) getExecutionState().getCurrentStatement();
		try
		{
			// callCounter counts scripts currently running, nested calls included. Every exit path
			// below decrements it again, so the logged value returns to its earlier level.
			callCounter.incrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));

			EvaluationStatement preparedScript=null;
			// Names starting with "@" are cached in nodeCache after their first successful parse,
			// so later runs skip parsing; any other script is parsed again on every call.
			boolean caching=script.startsWith("@");
			if(caching && nodeCache.containsKey(script)){
				preparedScript=(EvaluationStatement) nodeCache.get(script);
			}
			if(preparedScript==null){
				// A parse failure is reported by returning false, not by throwing.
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
				callCounter.decrementAndGet();
				Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
				throw e;
			}
			setDebugStep(previousStatus);
			getExecutionState().setCurrentStatement(lastConditional);
			callCounter.decrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
			// After a successful run, a selectable context whose max lines is not 1 is switched to
			// trimmed and made non-selectable.
			if(getDebugContext().getMaxLines()!=1&&(getDebugContext().isSelectable())){
				getDebugContext().setTrimmed(true);
				getDebugContext().setSelectable(false);
			}
			flag=true;
		}catch (Exception e) {
			setDebugStep(previousStatus);
			getExecutionState().setCurrentStatement(lastConditional);
			setDebugStep(previousStatus);
			callCounter.decrementAndGet();
			Utils.logMessage("Script Counter", String.valueOf(callCounter.get()));
			throw e;
		}

		return flag;
	}

	public String formatDefault(Object value)
	{
		return formatValue(value, 0);
	}

	public final void registerDebugContext(TextState newContext, CharSequence text){
		// A context is added to debugContexts only while a debug session exists, and never twice.
		if(isDebugActive()&&newContext!=null&&!debugContexts.contains(newContext)){
			debugContexts.add(newContext);
		}
		if(newContext!=null){
			newContext.setState(2);
			newContext.setText(text);
			newContext.setMaxLines(2);
			newContext.apply();
			// Only the first context registered becomes debugContext; later ones do not replace
			// it. The check and the assignment share debugLock with getDebuggerStatus.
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

	@Override
	public void TerminateApp() {
		try{
		Utils.logMessage("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());

		// isInitialized is set at the start of teardown. If any step throws, it is reset to false
		// and the error is rethrown wrapped.
		isInitialized=true;

		cancelTasks();
		StopDebugging();

		company2=null;
		currentEnterprise=null;

		// Each connection is terminated before the map is cleared, because clearing alone only
		// drops the references.
		for (String key:(Set<String>) connections.keySet())
		{
			XoneConnectionData val=(XoneConnectionData) connections.get(key);
			if (val!=null){
				val.Terminate();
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
		if (userInterface != null) {
			if (userInterface instanceof Disposable){
				Disposable temp = (Disposable) userInterface;
				temp.dispose();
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
				// Each per-collection map is emptied before its entry is removed.
				Map perCollectionHash = (Map) ((Map.Entry) iter.next()).getValue();
				perCollectionHash.clear();
				iter.remove();
			}
			collections.clear();

			collections=null;
		}
		if (hashtableMap!=null){
			Iterator<IncludeFile> iter= hashtableMap.values().iterator();
			while(iter.hasNext()){
				IncludeFile temp =iter.next();
				temp.release();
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
		// A ThreadLocal only holds the calling thread's value, so only this thread's script
		// context is disposed and removed here.
		if(contextHolder!=null){
			FooterHelper scriptContext = (FooterHelper) contextHolder.get();
			if (scriptContext!=null){
				scriptContext.dispose();
			}
			contextHolder.remove();
			contextHolder=null;
		}
		// debugContext is nulled only when it has a script context to dispose.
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
		debugAttached=false;
		isInitialized=false;
		throw ExceptionWrapper.wrap(e);
	}
	}

	public String formatValue(Object value,int formatFlags)
	{
		if(value instanceof h0_2){
			value=ScriptConverters.toJavaDate((h0_2) value);
		}
		boolean isDate=value instanceof Date;
		boolean appendTime=false;
		if(isDate&&formatFlags!=0){
			Calendar calendar=CalendarUtils.toCalendar(value);
			value=calendar;
			// Flag bits: 1 or 2 moves the date to 00:00:00, and bit 1 also asks for a time suffix.
			// Bit 4 moves it to 23:59:59, but only when bits 1 and 2 are clear; for example, flags
			// 5 give midnight. Bit 8 strips quotes. Flags 0 leave a date unchanged.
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
		// cancel(true) lets running tasks be interrupted. The set is cleared afterwards, so the
		// tasks are no longer tracked.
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
		// A name with no alias entry is returned unchanged.
		return (!cacheMap.containsKey(collectionName)? collectionName: (String) cacheMap.get(collectionName));
	}

	/**
	 * Waits up to 30 seconds for the active debug context and returns its state as bytes
	 */
	public final byte[] getDebuggerStatus(){
		// Four zero bytes are returned when no context is batching; otherwise the encoded status
		// is 1 if the context ended up underlined and 0 if it did not.
		byte[] result={0,0,0,0};
		TextState pending;
		synchronized (debugLock) {
			TextState current=debugContext;
			pending=current!=null&&current.isBatching() ? debugContext : null;
		}
		if(pending!=null){
			int timeout=30000;
			// Polls every 100 ms until the context is underlined, giving up after 30000 ms (300
			// polls). An interrupt also ends the wait early.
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
		// The first argument must be a non-empty name. The second must be a TreeNode or an
		// XoneXmlObjectWrapper; null raises NullPointerException and any other type raises
		// IllegalArgumentException.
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
		// An empty path or language returns false without raising an error.
		if(TextUtils.isEmpty(path)||TextUtils.isEmpty(language)){
			return false;
		}
		String charset=params.length>=3 ? StringUtils.valueOf(params[2]) : null;
		// Defaults for the optional arguments: encoding ISO-8859-1, forceParse false, autoClose
		// true.
		String encoding=TextUtils.isEmpty(charset)?"ISO-8859-1":charset;
		boolean forceParse=params.length>=4 ? StringUtils.parseBoolean(params[3].toString(), false) : false;
		boolean autoClose=params.length>=5 ? StringUtils.parseBoolean(params[4].toString(), true) : true;

		// Language names are compared without regard to case. Only vbscript and javascript are
		// accepted; any other name throws.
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
		// Sheets are searched from last to first, so a later sheet overrides an earlier one. If a
		// rule lacks the property, its "extends" parent is tried. When that parent lookup finds
		// nothing, the search goes on with earlier sheets.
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
		// Names are lowercased with Locale.US, so the cache keys do not depend on the device's
		// locale case rules.
		Locale locale=Locale.US;
		String normalizedName=trimmedName.toLowerCase(locale);
		Map classGrp;
		// The per-class group is created on the first lookup even if it then misses. Misses are
		// not cached, so the next lookup searches again.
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
		// Takes no arguments; passing any raises XoneException -90106 with the localized message.
		if(params != null && params.length > 0)
		{
			String strError=messages.getString("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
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
		// Later sheets take precedence here too, but "extends" is not followed.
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
		// When the active context is batching at priority 2, the JavaScript engine is resumed with
		// Go and max lines is reset to 0. Otherwise every batching, underlined context has its
		// flags cleared. Both paths return null.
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
		// Entries whose first element is null are skipped. The try surrounds the whole loop, so
		// one failing registerPush call stops the remaining ones, and its exception is only
		// printed.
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
		}catch (Exception e3) {
			e3.printStackTrace();
		}
	}

	@Override
	public IRuntimeObject findRuntimeObject(String objectName,int type) {
		// Lookup order: current scope, then the parent scope unless the current one is isolated.
		// After that, only for type ENABLED_VALUE: script properties, functions declared in the
		// main script, then functions in nested scripts.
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
			IRuntimeObject result1=findScriptProperty(objectName);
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
				// Function names are matched without regard to case, and a new ScriptFunction
				// wrapper is created for each match.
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
}

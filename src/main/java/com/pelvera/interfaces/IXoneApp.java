/*
 * Declares the script-visible application contract. It extends ScriptDebugger and covers user
 * logon, configuration and XML nodes, paths, entity settings, visual conditions and stylesheet
 * lookups. It also covers breakpoints and debugging, master data loading, collection access,
 * tracking of running async tasks and shutdown.
 */
package com.pelvera.interfaces;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import utils.IniFile;

import data.ExpressionCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import activitysupport.ScriptDebugger;
import activitysupport.ResourceLoader;
import activitysupport.StyleSheet;
import activitysupport.StyleRule;
import activitysupport.XmlNodeProvider;
import activitysupport.XmlNode;
import activitysupport.AppContext;
import activitysupport.TextStateHolder;
import activitysupport.SqlErrorInfo;

import security.SecurityConfig;

@ScriptAllowed
@Keep
public interface IXoneApp extends ScriptDebugger {

	ScriptDebugger getDebugger();
	int getTabsMode();
	void setTabsMode(int mode);
	boolean isbusy();
	void setisbusy(boolean bisbusy);
	boolean getPushExit();

	void setPushExit(boolean bPushExit);

	boolean getCodeChanged();
	String getApplicationName();
	void setApplicationName(String applicationName);
	SqlErrorInfo getError();
	boolean ContainsError();
	ExpressionCache getAppMachineLearningData();

	AppContext getAndroidApp();

    XmlNode getConfigFile();

	boolean Initialize(String value);
	/**
	 * Both LogonUser overloads return the logged-on user object and declare Exception; the
	 * four-argument form adds a boolean force flag.
	 */
	IXoneObject LogonUser(
			String user,
			String pass,
			String company
	) throws Exception;
	IXoneObject LogonUser(
			String p_sUser,
			String p_sPass,
			String p_sCompany,
			boolean p_bForce
	) throws Exception;
	String getLoginCollectionName(String sUserName);

	IXoneObject getUser();
	IXoneObject getCompany();
	IXoneObject getCurrentCompany();
	Object getCurrency();
	TextStateHolder getDebugContext();

	XmlNode getAppNode();

	/**
	 * Cache clearing comes in three forms: for one collection, for a collection/property/value
	 * triple, and with no arguments.
	 */
	void ClearCollPropValueCache(String coll);
	void ClearCollPropValueCaches(String coll, String prop, String value);
	
	boolean isDebugMode();
	boolean isReplicaDebugMode();
	void setReplicaDebugMode(boolean debugMode);

	boolean isImageValuePriorized();
	void setImageValuePriorized(boolean prioritized);

	boolean isCharWidthCompatibility();
	void setCharWidthCompatibility(boolean compatible);
	
	boolean isEncryptFiles();
	String getDatemask();
	void setDatemask(String value);
	String getFilesPath();
	String getEntIdLevel();
	void setEntIdLevel(String value);
	String getEntIdOwner();
	void setEntIdOwner(String value);
	String getEntIdColl();
	void setEntIdColl(String value);
	String getUserIdColl();
	void setUserIdColl(String value);
	String getDataBasePath();
	int getScriptOptimizationLevel();
	/**
	 * Maps each descriptor name to a list of strings; the current selection is set as a string
	 * through SetVisualConditions and read back through GetCurrentVisualConditions.
	 */
	Map<String, List<String>> GetVisualConditionsDescriptors();
	void SetVisualConditions(String ht, boolean bIsVisualConditionApply);
	String GetCurrentVisualConditions();
	void AddVisualCondition(String value);
	void RemoveVisualCondition(String value);
	boolean IsConditionalCssLoaded(String strCSS);
	void ClearCollPropValueCaches();
	void addLoginCollection(XmlNode p_oParentNode, String p_sName);
	void addEntryPointCollection(XmlNode p_oParentNode, String p_sName);
	String getEntryPointCollection(String sAppName);
	void setOverridenEntryPoint(String sAppName);
	List<String> GetCurrentVisualConditionsDescriptors();
	@Override
	Object getCurrentBlock();
	@Override
	void setCurrentBlock(Object o);

	XmlNode GetConfigurationNode();

	void setSDCardPath(String sSDCardPath);

	void setFilesPath(String sFilesPath);

	void setRootPath(String sRootPath);

	boolean isSqlProfilerMode();

	String getLicense();

	void StartDebugging();

	void StopDebugging();

	@Override
	void Break(boolean value);

	@Override
	boolean getPropagateBreak();

	@Override
	void InstructionReady();

	@Override
	void InstructionCompleted();

	boolean checkStackValueClass(Class<?> p_cClass);

	@Override
	boolean CheckBreakpoint(String script, int nLine);

	void AddBreakpoint(String script, int nLine);

	boolean IsScriptExecute();

	String getDefaultScriptLanguage();

	@Override
	boolean getBreakPending();

	/**
	 * Takes a numeric command code with a byte payload and returns the reply as bytes.
	 */
	byte[] ProcessDebuggingCommand(final int nCmd, final byte[] p_baData);

	void AddNewCssParserByFileName(StyleSheet oStyleSheet);

	/**
	 * Style rules can be found by namespace and class or by stylesheet file and class;
	 * AddNewCssParserByFileName registers a sheet that FindCssParserByFileName can look up.
	 */
	StyleRule FindStylesheetByClassName(final String p_sNameSpace, final String p_sClassName);
	StyleRule FindStylesheetByFileAndClassName(final String p_sCssFileName, final String p_sClassName);
	StyleSheet FindCssParserByFileName(String sFileName);

	ResourceLoader getMessageHolder();

	String getRootPath();
	String getAppPath();

	void setAppPath(String p_sAppPath);

	String getMainConnectionString();

	String GetApplicationId();

	/**
	 * Master data can come from a File, an InputStream or an IniFile; each overload returns an
	 * int.
	 */
	int InitMasterData(File p_oPath);
	int InitMasterData(InputStream p_oPath);
	int InitMasterData(IniFile p_oIni);

	boolean SyncExecution();

	String DevelopObjectValue(
			Object p_oObject,
			String p_sFieldName);

	IXoneCollection GetCollection(String name);

	/**
	 * Loading takes a startup file name, two input streams, a slave flag and a minicache sync
	 * direction, and may fail with IOException or JSONException.
	 */
	XmlNodeProvider LoadConfigFile(
			String sStartupFileName,
			InputStream oAppInputStream,
			InputStream oAppConfigInputStream,
			boolean bFromSlave,
			int oMinicacheSyncDirection
	) throws IOException, JSONException;

	/**
	 * Pairs with addToRunningThreads to track AsyncTask instances the app has started.
	 */
	void removeFromRunningThreads(AsyncTask<?, ?, ?> p_oTask);

	void addToRunningThreads(AsyncTask<?, ?, ?> triggerThread);

	void setObjectPrefix(String p_sPrefix);

	String getDownloadFileURL();

	boolean isReady();

	boolean isTerminating();
	void TerminateApp();
	@Override
	void ScopeChanged();

	Map<String, Object> getCryptoData();

	void setGlobalMacro(String p_sName,	String p_sValue);

	boolean WrapLoadIncludeFile(Object[] oArgs);

	int getMappingVersion();

	public void setIsEncrypt(boolean value);

	Object GetConnection();

	Object GetDbmsNode(String sName);

	Object PopValue();

	SecurityConfig getSecurityConfig();

	IRuntimeObject getUserInterface();

	void setUserInterface(Object userInterface);

}

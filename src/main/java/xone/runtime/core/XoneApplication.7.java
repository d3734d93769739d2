package xone.runtime.core;

import vbs.runtime.VariableSymbol;

import security.DebugSession;
import app.data2.FooterHelper;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import vbs.runtime2.NamedIntSet;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;
import utils.StringUtils;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import errors.XoneException;

import activitysupport.Resettable;
import activitysupport.ContentProvider2;
import activitysupport.ResourceLoader;
import activitysupport.ExecutionContext;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.AppContext;
import activitysupport.ResourceLoader2;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScriptDebugger;
import app.script.ScriptConverters;
import app.xml2.NodeUtils;
import app.data2.TextState;
import machinelearning.ExpressionCache;
import debugger.ExecutionLog;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
	public IRuntimeObject userInterface;
	public XoneDataObject company;
	public String license;
	public XoneDataObject currentEnterprise;
	public String entIdColl;
	public boolean entIdCollExplicit;
	public String entIdLevel;
	public boolean loaded;
	public XmlNode appNode2;
	public String entIdOwner;
	public boolean entIdOwnerExplicit;
	public String downloadFileURL;
	public String userIdColl;
	public String connString;
	public String currentCollName;
	public String currentFieldName;
	public int currentRow;
	public boolean cssLoaded;
	public DebugSession securityConfig;
	public boolean debugMode;
	public ExpressionCache appMachineLearningData;
	public boolean initialized;
	public boolean busy;
	public boolean busy2;
	public boolean isInitialized;
	public int currentPeriod;
	public boolean replicaDebugMode;
	public int tabsMode;
	public Map bindings;
	public VariableSymbol dateValue;
	public Map collectionSets;
	public Map cryptoData;
	public ExecutionLog debugSession;
	public boolean debugFlag;
	public boolean loggingEnabled;
	public int loadCount;
	public String datemask;
	public String description;
	public XmlNode rootNode;
	public Map collectionCache;
	public Map collPropValueCache;
	public int configFormat;
	public TextState debugContext;
	public boolean cacheEnabled;
	public XoneDataObject company2;
	public String appPath = "";
	public String filesPath = "";
	public String scriptLanguage = "VBScript";
	public boolean autoCommit;
	public boolean cssExtendsDefaultNodes;
	public boolean compressed;
	public String appId;
	public final Map collections4;
	public final Map cacheMap;
	public ThreadLocal contextLocal;
	public ThreadLocal contextHolder;
	public Map globalMacros;
	public final Object debugLock;
	public List debugContexts;
	public List breakpointList;
	public ResourceLoader debuggerHandler;
	public Map cachedValues;
	public String visualConditions;
	public boolean charWidthCompatibility;
	public Map propertyMap;
	public Map objectMap;
	public boolean debugBreakAtStart;
	public Context context;
	public RuntimeObjectFactory eventSink;
	public boolean debugAttached;

	// accessType 1 sets the property, 2 reads it
	public final Object accessProperty(String propertyName, int accessType, Object[] values) {
		String lowerName = propertyName.toLowerCase();
		switch (accessType) {
			case 1:
				this.checkParamsPresent(propertyName, values);
				this.checkParamCount(propertyName, values, 1);
				// A listed name with no branch here, such as "popvalue", is rejected as read-only.
				// An unknown name is silently ignored.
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
						// Error code -92107 is what scripts get for any attempt to write a
						// read-only property.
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
				// Names are matched after lowercasing, so "AppPath" and "apppath" are the same
				// property.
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
	public org.mozilla.javascript.u0_2 getAllGlobalMacros() {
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
		// A break counts as pending only when the thread's current debug context is the stored
		// one. A break raised in another context reads as false.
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
		// Reads under debugLock so debugContext cannot be swapped between the null check and
		// getLayout().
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
		// The application is its own debugger, but only while a debug session exists.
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
		// A non-empty description always wins over any configured entry-point mapping.
		if (!TextUtils.isEmpty(this.description)) {
			return this.description;
		} else {
			if (!StringUtils.isEmpty(conditions)) {
				// Descriptors are tried in the order returned, and the first one with a cached
				// entry wins. "##DEFAULT##" is only a fallback, and null means nothing matched.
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

		// An empty default entry is treated as absent. Lookup then falls back to the first
		// collprops "coll" whose "login-coll" is "true".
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
			// Yields null when there is no Android application or the database file does not exist
			// yet. Otherwise it is the absolute path with a "sqlite:" prefix.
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

	@ScriptAllowed
	public Object getReservedObject(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		} else {
			// Only "pushMessage", "replica" and "codeScanner" are served, matched
			// case-sensitively. Any other name gives null without loading anything.
			return name.compareTo("pushMessage") != 0 && name.compareTo("replica") != 0 && name.compareTo("codeScanner") != 0 ? null : this.loadReservedObject(name);
		}
	}

	@Override
	public String getRootPath() {
		String value = this.rootPath();
		// Never returns null, so callers can concatenate without checking.
		return value == null ? "" : value;
	}

	@Override
	public ExecutionContext getScope() {
		// Assumes a FooterHelper was set for the calling thread, unlike getDepth, which tolerates
		// its absence.
		return ((FooterHelper) this.contextHolder.get()).getScope();
	}

	@Override
	public int getScriptOptimizationLevel() {
		return this.loadCount;
	}

	@Override
	public DebugSession getSecurityConfig() {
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
		// Returns a new map, so callers may change it without touching globalMacros. It is empty
		// when no macros exist.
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
		// A null node counts as success and leaves every setting unchanged, including the
		// "VBScript" default language.
		if (appNode == null) {
			return true;
		} else {
			this.appNode2 = appNode;
			String value = NodeUtils.getAttribute(appNode, "name");
			if (!StringUtils.isEmpty(value)) {
				this.appId = value;
			}

			// Once mappings load, the language defaults to "javascript" when the attribute is
			// missing or empty.
			this.scriptLanguage = StringUtils.defaultIfEmpty(NodeUtils.getAttribute(appNode, "default-language"), "javascript");
			this.debugMode = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "debug"), false);
			this.initialized = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "sql-profiler"), false);
			this.debugFlag = StringUtils.parseBoolean(NodeUtils.getAttribute(appNode, "log-memory-usage"), false);
			value = NodeUtils.getAttribute(appNode, "script-optimization-level");
			// With no attribute, debuggable builds get -1 and others get 9. A non-numeric value
			// also becomes 9.
			if (TextUtils.isEmpty(value)) {
				if (Utils.isAppDebuggable(this.context)) {
					this.loadCount = -1;
				} else {
					this.loadCount = 9;
				}
			} else {
				this.loadCount = NumberUtils.parseInt(value, 9);
			}

			// Clamped to the range -1..13, so "20" becomes 13 and "-5" becomes -1.
			if (this.loadCount < -1) {
				this.loadCount = -1;
			} else if (this.loadCount > 13) {
				this.loadCount = 13;
			}

			value = NodeUtils.getAttribute(appNode, "version");
			// Scripts always see a ##VERSION## macro, which is "1.0" when the attribute is absent.
			this.setGlobalMacro("##VERSION##", StringUtils.isEmpty(value) ? "1.0" : value);
			XmlNodeList nodes = appNode.getElementsByName("connection");

			for (int i = 0; i < nodes.count(); ++i) {
				// Connections that fail to build are skipped rather than failing the whole load.
				XoneConnectionData data = this.createConnectionData(nodes.get(i));
				if (data != null) {
					this.registerConnection(data);
				}
			}

			value = NodeUtils.getAttribute(appNode, "prefix");
			if (!StringUtils.isEmpty(value)) {
				XoneConnectionData data = this.GetConnection();
				// A prefix needs a connection to hold it. If none was declared, a default one is
				// created, and the load fails only if that cannot be built.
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
				// Entries missing either name are ignored. A repeated system name keeps the last
				// collection name.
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

				// A failed stylesheet aborts the load with false. Everything set above, including
				// registered connections, stays applied.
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
		// -1 means no FooterHelper is bound to the calling thread.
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
			// Inline definitions under "collprops" take precedence over an external file. Only the
			// external file supplies its own format version.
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
			// Only collections whose properties load are cached in collections4. A failed load is
			// retried on the next call.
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
		// Visual conditions are ':'-separated tokens matched exactly. With "tablet:horizontal",
		// isTablet and isHorizontal are true and isVertical is false.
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
			// Only the exact "phone" token counts, so "hiphone" or "mini" alone give false here,
			// although isPhone accepts all three.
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
		// Linear scan returning the first exact, case-sensitive name match, or null.
		for (int i = 0; i < this.breakpointList.size(); ++i) {
			NamedIntSet namedIntSet = (NamedIntSet) this.breakpointList.get(i);
			if (namedIntSet.getName().equals(collectionName)) {
				return namedIntSet;
			}
		}
		return null;
	}

	public final void setCurrentObject(XoneDataObject collection) throws Exception {
		// Derived enterprise fields are cleared first, so no stale values survive a change of
		// object. Fields set explicitly are never touched.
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
			// currentRow is 1 when the owner collection's "stringkey" property is true, otherwise
			// 0.
			this.currentRow = StringUtils.parseBoolean(collection.getOwnerCollection().CollPropertyValue("stringkey"), false) ? 1 : 0;
			if (!this.entIdCollExplicit) {
				// Recomputed from the new object's key text only when not set explicitly.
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
		// The current-user mapping is written only while a current enterprise exists.
		if (user != null) {
			this.company2.put("MAP_IDCURRENTUSER", user.getId());
		}
	}

	public Double safeRound2(Object[] args) {
		this.checkParamsPresent("SafeRound", args);
		// Exactly two arguments are required, the value and then the digit count, both converted
		// before rounding.
		this.checkParamCount("SafeRound", args, 2);
		return NumberUtils.round(NumberUtils.toDouble(args[0]), NumberUtils.toInt(args[1]));
	}
}

package xone.runtime.core;

import app.debug.DebugFrame;
import debug.DebugSession;
import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import framework.ISelectableValueProvider;
import activitysupport.JavaCompilerLoader;
import activitysupport.NamedNode;
import activitysupport.Resettable;
import activitysupport.ResourceLoader2;
import activitysupport.ScriptDebugController;
import framework.ScriptModule;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import scripting.FooterHelper;
import app.data2.QueryParams;
import app.data2.TextState;
import vbs.runtime.EvaluationStatement;
import app.xml2.XmlDocument;

import security.DomainConfig;
import security.NetworkConfig;
import security.SecurityConfig;
import security.SslConfig;

import streams.IntByteStream;

import includes.IncludeFile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import common.AlertDialogHelper;
import common.IniFile;
import common.NumberUtils;
import common.SelectableView;
import common.StringUtils;

import helpers.ExceptionWrapper;
import helpers.ParcelHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import lombok.SneakyThrows;
import org.mozilla.javascript.j1_2;

import errors.XoneException;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {

	public boolean debugBreakAtStart;
	public boolean debugStepOut;
	public boolean debugPending;

	public final AtomicInteger callCounter;

	public String downloadFileURL;
	public String connString;

	public int maxItems;
	public int depth;
	public boolean cacheEnabled;
	public int configFormat;
	public boolean autoCommit;
	public String dataVersion;
	public boolean autoCommitEnabled;
	public Map connections;
	public Map collections;
	public Map collections3;
	public final Map collections4;

	public Map hashtableMap;

	public String scriptLanguage = "VBScript";
	public String appId;
	public String license;
	public boolean initialized;
	public String appName;
	public String description;
	public Map cryptoData;

	public ResourceLoader2 fileSystem;

	public final List collections2;

	public StringBuilder buffer;
	public XoneDataObject company2;
	public final Semaphore executionLock;

	public ISelectableValueProvider debuggerHandler;

	public Context context;

	public final Object debugLock;
	public List debugContexts;
	public ThreadLocal debugContextLocal;
	public List breakpointList;

	public Map globalMacros;
	public final int port;

	public final Vector errorList;
	public boolean loggingEnabled;

	public boolean loaded;

	public final Set runningThreads;

	public final Map cachedValues;
	public Map cachedValues2;
	public List cssFiles;
	public Map conditionalCssFiles;

	public final String platform;

	public ThreadLocal contextLocal;
	public ThreadLocal contextHolder;

	public String datemask;
	public String defaultVisualCondition;
	public String visualConditions;

	public boolean charWidthCompatibility;

	public Map nodeCache;

	public final Map cacheMap;
	public final Map cachedObjects;

	public AlertDialogHelper executor;

	public boolean compressed;

	public final Map conditionLists;

	public Map connectionMap;

	public Map collPropValueCache;

	public static final HashSet blockedNames = buildConnectionKeywords();

	public static final HashSet collectionKeywords = buildFieldKeywords();

	public static final AtomicInteger idCounter = new AtomicInteger(268435456);

	public boolean cssExtendsDefaultNodes;

	public TextState debugContext;

	public SecurityConfig securityConfig;

	/**
	 * Returns the owner's entry names, each followed by a 0 byte, or null unless a batching debug
	 * context has a complete statement.
	 */
	public final byte[] readSourceBytes() {
		boolean visible = false;
		synchronized (debugLock) {
			if (debugContext != null && debugContext.isBatching()) {
				visible = true;
			}
		}
		if (visible) {
			ScriptModule view;
			// The primary's statement takes precedence. The secondary span is used only when the
			// primary has none.
			if (debugContext.getSpan().getPrimary().getStatement() != null) {
				view = (EvaluationStatement) debugContext.getSpan().getPrimary().getStatement();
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
			int l = view.getOwner().getItems().getCount();
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			while (i < l) {
				String name = view.getOwner().getEntry(i);
				try {
					StringUtils.writeTo(name, s);
					// A reader splits on 0, so names must not contain a 0 character.
					s.write(0);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				i++;
			}
			byte[] result = s.toByteArray();
			Utils.closeQuietly(s);
			debugContext.setReleased(false);
			return result;
		}
		return null;
	}

	@SneakyThrows
	public final boolean loadIncludeFiles(XmlNode baseNode) {
		ArrayList files = new ArrayList();
		// Every call starts from an empty include cache, so all JavaScript includes run again.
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
				String filenameB = node.getAttribute("file");
				if (!TextUtils.isEmpty(filenameB)) {
					if (filenameB.startsWith("/") || filenameB.startsWith("\\"))
						filenameB = Utils.fixPath2(filenameB.substring(1), true);
					String language = node.getAttribute("language");
					String encoding = node.getAttribute("encoding");
					boolean cacheLater = StringUtils.parseBoolean(node.getAttribute("delay-compilation"), false);
					boolean compileAfterwards = StringUtils.parseBoolean(node.getAttribute("compile"), true);

					if (TextUtils.isEmpty(encoding)) {
						// JavaScript includes loaded from here also get ISO-8859-1 when no
						// encoding is given, because includeJavascript only falls back to UTF-8
						// for an empty encoding.
						encoding = "ISO-8859-1";   // default encoding
					}
					if (StringUtils.isBlank(language)) {
						language = scriptLanguage;
					}
					// A file named twice in one call is loaded only once. It is recorded only
					// after its load returns.
					if (!files.contains(filenameB)) {
						if (language.compareToIgnoreCase("javascript") == 0) {
							includeJavascript(filenameB, encoding, cacheLater, compileAfterwards, new QueryParams((XoneDataCollection) null));
						} else if (language.compareToIgnoreCase("vbscript") == 0) {
							if (TextUtils.isEmpty(filenameB)) {
								throw new IllegalArgumentException("Empty file name argument for vbscript include node");
							}
							InputStream vbsInputStream = fileSystem.openAsset(filenameB, cacheEnabled);
							if (vbsInputStream == null) {
								throw new IOException("Error loading vbscript include file " + filenameB);
							}
							// A failed VBScript load stops the loop with false. Includes already
							// loaded stay loaded.
							if (loadVbsIncludeFile(filenameB, vbsInputStream, language, encoding) == null) {
								return false;
							}
						} else if (language.compareToIgnoreCase("java") == 0) {
							if (TextUtils.isEmpty(filenameB)) {
								throw new IllegalArgumentException("Empty file name argument for java include node");
							}
							fileSystem.loadText(filenameB, cacheEnabled);
							InputStream javaInputStream = fileSystem.openAsset(filenameB, cacheEnabled);
							try {
								JavaCompilerLoader.loadCompiler();
								throw new IllegalStateException("Java compiler not present on this build");

							} finally {
								Utils.closeQuietly(javaInputStream);
							}
						} else {
							throw new XoneException(0, "LoadIncludeFiles(): Error loading include file " + filenameB + ", script language " + language + " not implemented");
						}
						files.add(filenameB);
					}
				}
				else
					throw new IllegalArgumentException("Empty file name argument for include node");
			}
		}
		// Runs even when baseNode is null.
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
		// Type and name are trimmed and lowercased, so registration is case-insensitive and a
		// later entry with the same name replaces the earlier one.
		String typeName = type.trim().toLowerCase();
		if (!collections3.containsKey(typeName)) {
			collections3.put(typeName, new Hashtable());
		}
		Map group = (Map) collections3.get(typeName);
		String userKey = scriptName.getName().trim().toLowerCase();
		group.put(userKey, scriptName);
	}

	/**
	 * Returns a 4-byte int offset. It stays all zeros when there is no debug context or writing
	 * fails.
	 */
	public final byte[] getTokenBytes() {
		byte[] tokenBytes = new byte[] { 0, 0, 0, 0 };
		TextState ctx;
		synchronized (debugLock) {
			ctx = debugContext;
			if (ctx != null) {
				int offset;
				// For priority 2 the offset is the paused JavaScript frame's line number, or -1
				// without a debugger or a frame.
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
					// Uses the index when positive, else the span count. A positive offset becomes
					// -1 while strikethrough.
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
			assetPath = Utils.fixPath2(layoutRelPath.substring(1), true);
		}
		// The stream is closed in finally even after a successful load. A missing asset throws
		// NullPointerException.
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

	/**
	 * Only compressed, appId and collections4 are written. Any change to this order or set of
	 * fields must be mirrored in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(compressed ? 1 : 0);
		dest.writeString(appId);
		ParcelHelper.writeMap(dest, collections4);
	}

	/**
	 * Returns source bytes for the paused statement, or null when there is none.
	 */
	public final byte[] readScriptBytes() {
		if (contextHolder == null) {
			return null;
		}
		FooterHelper s = null;
		synchronized (debugLock) {
			if (debugContext != null && debugContext.isBatching()) {
				// For priority 2 the paused frame's source URL is returned from inside the lock,
				// in the platform default charset.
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
				// The span's source is read only when the context has no text of its own.
				if (TextUtils.isEmpty(debugContext.getText())) {
					s = debugContext.getSpan();
				}
			}
		}
		if (s == null) {
			return null;
		}
		EvaluationStatement view;
		if (s.getPrimary().getStatement() != null) {
			view = (EvaluationStatement) s.getPrimary().getStatement();
		}
		else {
			view = s.getSecondary();
		}
		if (view == null) {
			return null;
		}
		if (!view.isComplete()) {
			return null;
		}
		String source = view.getSource();
		ByteArrayOutputStream s1 = new ByteArrayOutputStream();
		try {
			StringUtils.writeTo(source, s1);
			byte[] result = s1.toByteArray();
			s1.close();
			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public Object includeJavascript(String filenameB, String currentEncoding, boolean mustCache,
			boolean mayCheckLoader, QueryParams params) {
		if (TextUtils.isEmpty(filenameB))
			throw new IllegalArgumentException("Empty file name argument for javascript include node");

		if (TextUtils.isEmpty(currentEncoding)) {
			currentEncoding = "UTF-8";   // default encoding
		}
		String pathName = fileSystem.loadText(filenameB, cacheEnabled);
		if (TextUtils.isEmpty(pathName)) {
			throw ExceptionWrapper.wrap("Error loading javascript include node, file " + filenameB + " not found in include files path");
		}
		// invalidate existing include
		AppContext appContext = (AppContext) context;
		// The context must be an AppContext or null, otherwise the cast above throws. While it is
		// active, the cached entry is dropped so the file runs again on every include.
		if ((appContext != null) && (appContext.isActive())) {
			hashtableMap.remove(pathName);
		}
		// Otherwise a path already in hashtableMap is not run again, and null is returned.
		boolean moduleExists = hashtableMap.containsKey(pathName);
		if (moduleExists) {
			return null;
		}
		IncludeFile overrideContext = new IncludeFile(appContext, pathName, filenameB, cacheEnabled, currentEncoding, mustCache, mayCheckLoader);
		// The entry is stored before the script runs, so a nested include of the same path returns
		// null instead of running again, unless the context is active.
		hashtableMap.put(pathName, overrideContext);
		return XOneJavascript.executeScript(context, buildScopeMap(params), overrideContext);
	}

	@Override
	public XoneDataObject getCurrentCompany() {
		return company2;
	}

	/**
	 * Sets all three pending flags so the next getDebugContext call applies break-at-start and
	 * step-out, then steps the JavaScript engine if one exists. Always returns null.
	 */
	public final byte[] terminate() {
		Break(true);
		debugBreakAtStart = true;
		debugPending = true;
		debugStepOut = true;
		final ScriptDebugController response = XOneJavascript.getEngineState();
		if (response != null)
			response.stepOver();
		return null;
	}

	public boolean isReady2() {
		return loggingEnabled;
	}

	public FooterHelper getThreadContext() {
		return (FooterHelper) contextHolder.get();
	}

	/**
	 * Returns maxLines as 4 bytes, or -1 when no batching debug context exists.
	 */
	public final byte[] getStatusBytes() {
		byte[] result = new byte[] { 0, 0, 0, 0 };
		ByteArrayOutputStream s = new ByteArrayOutputStream();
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
			// Gives back one permit of executionLock on every status request, whether or not a
			// debug context is batching.
			executionLock.release();
			s.write(NumberUtils.intToBytes(maxLines));
			result = s.toByteArray();
			s.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public final void loadSecurityConfig(XmlNode siteNode, String streamEncoding, boolean isXhtml) {
		if (siteNode == null) {
			return;
		}

		// With no site node or no include-security-config element, any earlier securityConfig is
		// kept.
		XmlNodeList nodes = siteNode.getElementsByName("include-security-config");
		if (nodes.count() <= 0) {
			return;
		}

		// A fresh config replaces the previous one, and every listed file adds its networks to it.
		securityConfig = new SecurityConfig();

		for (XmlNode node : (Iterable<XmlNode>) nodes) {
			String layoutRelPath = node.getAttribute("file");
			// Each node needs a file attribute. A missing asset or an empty root throws
			// NullPointerException.
			if (layoutRelPath.startsWith("/") || layoutRelPath.startsWith("\\")) {
				layoutRelPath = Utils.fixPath2(layoutRelPath.substring(1), true);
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
		// Each thread gets its own context the first time it asks, and that context is recorded in
		// debugContexts.
		if (debugContextLocal == null) {
			debugContextLocal = new ThreadLocal();
		}
		TextState object = (TextState) debugContextLocal.get();
		if (object == null) {
			debugContextLocal.set(new TextState("Thread:" + StringUtils.asString(Thread.currentThread().getName())));
			object = (TextState) debugContextLocal.get();
			debugContexts.add(object);
		}

		// The pending flags are one-shot. The first thread to ask for its context after terminate
		// takes them, gets maxLines 1, and resets them for every other thread.
		boolean b = debugPending;
		if (b) {
			object.setVisible(b);
			object.setSelectable(debugBreakAtStart);
			object.setPressed(debugStepOut);
			object.setMaxLines(1);
			debugStepOut = false;
			debugBreakAtStart = false;
			debugPending = false;
		}
		return object;
	}

	@ScriptAllowed
	public Object writeConsoleString(org.mozilla.javascript.i0_2 arguments) {
		Object args;

		if (arguments == null) {
			return null;
		}
		args = arguments.X();
		if (args instanceof j1_2)
			args = ((j1_2) args).b();
		if (args != null) {
			// The unwrapped value must be a Throwable, or the cast throws.
			logError((Throwable) args);
		}
		return null;
	}

	@Override
	public int InitMasterData(InputStream inputStream) {
		IniFile ini = new IniFile();
		if (!ini.load(inputStream)) {
			return -1;
		}
		return InitMasterData(ini);
	}

	@Override
	public void ClearCollPropValueCaches(String collName, String toPropName, String fromPropName) {
		// Creates any missing level so that collName, toPropName and fromPropName always end on an
		// empty map. These maps reject null keys.
		if (!cachedValues.containsKey(collName)) {
			Map group1 = new ConcurrentHashMap();
			cachedValues.put(collName, group1);
		}
		Map group2 = (Map) cachedValues.get(collName);
		if (!group2.containsKey(toPropName)) {
			Map item = new ConcurrentHashMap();
			group2.put(toPropName, item);
		}
		Map group3 = (Map) group2.get(toPropName);
		if (!group3.containsKey(fromPropName)) {
			Map item2 = new ConcurrentHashMap();
			group3.put(fromPropName, item2);
		}
		Map group4 = (Map) group3.get(fromPropName);
		if (group4 != null) {
			group4.clear();
		}
	}

	@ScriptAllowed
	public Object setGlobalMacro(Object... args) {
		// Needs exactly two non-null arguments. An empty macro name throws.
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
			// OperIdLength defaults to 100 and RowIdLength to 35, the same values the constructor
			// sets.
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

		// Returns 0 when setReplicationState succeeds, else -1. Both ids are parsed from the same
		// license string.
		return setReplicationState(true, parsePrimaryId(license), parseReplicaId(this.license)) ? 0 : -1;
	}

	public static class ParcelCreator implements Parcelable.Creator {

		@Override
		public XoneApplication createFromParcel(Parcel parcel) {
			return new XoneApplication(parcel);
		}

		@Override
		public XoneApplication[] newArray(int i) {
			return new XoneApplication[i];
		}
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them: an int flag, appId, then the
	 * collections4 map. Everything else is rebuilt from defaults, so license, connString,
	 * cryptoData and company2 are unset after unparcelling until InitMasterData runs again.
	 */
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
		// Collections read from the parcel are bound to this instance before they are used.
		for (Object o : collections4.values()) {
			((XoneDataCollection) o).attachApplication(this);
		}

		this.cacheMap = new Hashtable();
		this.cachedObjects = new Hashtable();
		this.executor = new AlertDialogHelper();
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
		// The creating thread gets a context named "MainThread" rather than a "Thread:" one, so
		// the getDebugContext call below finds it and does not add it to debugContexts. The next
		// line adds it.
		debugContextLocal.set(new TextState("MainThread"));
		getDebugContext().setMaxLines(4);
		debugContexts.add(getDebugContext());
		this.breakpointList = new ArrayList();
		this.callCounter = new AtomicInteger(0);
		this.debuggerHandler = new SelectableView("EN");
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

}

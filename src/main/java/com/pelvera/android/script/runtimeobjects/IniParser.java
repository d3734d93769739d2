/*
 * Wraps an INI document for scripts: a parse call loads content from a string or from a file under
 * the app's files path into one IniFile, after which values are read and changed by key or by
 * section and key, and the result is serialized to a string or saved to a file. The object holds
 * one document at a time, and each successful parse replaces it. Calling the script-side
 * constructor function goes through call, which returns a new parser sharing the same app objects
 * but starting with no document. Invoke dispatches script calls case-insensitively to the public
 * methods named in the type-info map.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.IniFile;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.AppContext;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class IniParser extends BaseFunction implements IRuntimeObject {
	private static final String TAG = "IniParser";

	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();
	/**
	 * Application context whose user agent and app files path resolve relative INI paths in
	 * ParseFromFile and Save.
	 */
	private final AppContext app;
	/**
	 * Kept for getScope, which casts it to ScriptRuntime2, and passed on to each parser created by
	 * call.
	 */
	private final IXoneApp appData;
	/**
	 * Stays null until a parse call runs. Save, Serialize, GetValue, SetValue and SetValueBySection
	 * check for this, through checkIfOpen.
	 */
	private IniFile iniDocument;

	public IniParser(final AppContext app, final IXoneApp appData) {
		this.app = app;
		this.appData = appData;
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Guards members that need a loaded document; the method name goes into the message, so an
	 * early GetValue fails with "GetValue(): Not open yet".
	 */
	private void checkIfOpen(final String methodName) {
		if (iniDocument == null)
			throw new IllegalStateException(methodName + "(): Not open yet");
	}

	/**
	 * Registers each script-visible member with its parameter names; names are stored lower-cased
	 * so GetTypeInfo can match any casing.
	 */
	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> m = new Hashtable<String, NamedNode>();
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("parsefromstring", Modes.MODE_SINGLE);
			sig.addParameter("inistring", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("parsefromfile", Modes.MODE_SINGLE);
			sig.addParameter("inifile", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("serialize", Modes.MODE_SINGLE);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("save", Modes.MODE_SINGLE);
			sig.addParameter("inifile", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("getvalue", Modes.MODE_SINGLE);
			sig.addParameter("key", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("setvalue", Modes.MODE_SINGLE);
			sig.addParameter("key", 1, false);
			sig.addParameter("value", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("getvaluebysection", Modes.MODE_SINGLE);
			sig.addParameter("section", 1, false);
			sig.addParameter("key", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("setvaluebysection", Modes.MODE_SINGLE);
			sig.addParameter("section", 1, false);
			sig.addParameter("key", 1, false);
			sig.addParameter("value", 1, false);
			m.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		return m;
	}

	private AppContext getApp() {
		return app;
	}

	@Override
	public NamedNode GetTypeInfo(final String memberName) {
		final String key = memberName.toLowerCase(Locale.US);
		if (mapTypeInfo.containsKey(key))
			return mapTypeInfo.get(key);
		return null;
	}

	@Override
	public Object Invoke(final String methodOrFunctionName, final int type, final Object[] inArg) {
		// Names are lower-cased with Locale.US so "SetValue" and "setvalue" reach the same case
		// regardless of device locale; unknown names throw IllegalArgumentException.
		final String key = methodOrFunctionName.toLowerCase(Locale.US);

		switch (key) {
		case "parsefromstring":
			return parseFromString(inArg);

		case "parsefromfile":
			return parseFromFile(inArg);

		case "serialize":
			return serialize();

		case "save":
			return save(inArg);

		case "getvalue":
			return getValue(inArg);

		case "setvalue":
			return setValue(inArg);

		case "getvaluebysection":
			return getValueBySection(inArg);

		case "setvaluebysection":
			return setValueBySection(inArg);

		default:
			throw new IllegalArgumentException(getName() + ": Function/method/property " + methodOrFunctionName + " not implemented");
		}
	}

	@Override
	public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		return new IniParser(app, appData);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public ExecutionContext getScope() {
		// The execution context comes from appData, which must be a ScriptRuntime2 or this cast
		// throws ClassCastException.
		return ((ScriptRuntime2) appData).getExecutionContext();
	}

	@ScriptAllowed
	public String getValue(final Object... inArg) {
		checkIfOpen("GetValue");
		Utils.checkArgsNotNull("GetValue", inArg);
		Utils.checkArgCount("GetValue", inArg, 1);

		// The key is converted to a string first; TextUtils.isEmpty then rejects both a null and a
		// zero-length result.
		final String key = StringUtils.asString(inArg[0]);
		if (TextUtils.isEmpty(key))
			throw new IllegalArgumentException("GetValue(): Empty key paramenter");

		return iniDocument.getValue(key);
	}

	@ScriptAllowed
	public String getValueBySection(final Object... inArg) {
		Utils.checkArgsNotNull("GetValueBySection", inArg);
		Utils.checkArgCount("GetValueBySection", inArg, 2);

		// Unlike the key, the section string is not checked for emptiness here and is passed to
		// IniFile as converted.
		final String section = StringUtils.asString(inArg[0]);
		final String key = StringUtils.asString(inArg[1]);

		if (TextUtils.isEmpty(key))
			throw new IllegalArgumentException("GetValueBySection(): Empty key paramenter");

		return iniDocument.getValueBySection(section, key);
	}

	@ScriptAllowed
	public IniParser parseFromFile(final Object... inArg) {
		Utils.checkArgsNotNull("ParseFromFile", inArg);
		Utils.checkArgCount("ParseFromFile", inArg, 1);

		final AppContext app = getApp();
		// The script path is resolved through buildPathInternal relative to the app files path; a
		// null argument stays null going into the resolution.
		final String iniPath = Utils.buildPathInternal(app.getUserAgent(), app.getAppFilesPath(), StringUtils.asStringOrDefault(inArg[0], null), false, 1);
		if (TextUtils.isEmpty(iniPath))
			throw new IllegalArgumentException("ParseFromFile(): Please specify INI file path");

		final File iniFile = new File(iniPath);
		// A directory at the resolved path is rejected just like a missing file.
		if (!iniFile.exists() || !iniFile.isFile())
			throw new IllegalArgumentException("ParseFromFile(): INI file does not exist");

		// The previous document, if any, is discarded and replaced by the newly loaded one.
		iniDocument = new IniFile();
		iniDocument.load(iniFile);
		return this;
	}

	@ScriptAllowed
	public IniParser parseFromString(final Object... inArg) {
		Utils.checkArgsNotNull("ParseFromString", inArg);
		Utils.checkArgCount("ParseFromString", inArg, 1);

		// Null or empty input is rejected before a new document is created, so this failure leaves
		// any earlier document in place.
		final String iniContent = StringUtils.asStringOrDefault(inArg[0], null);
		if (TextUtils.isEmpty(iniContent))
			throw new IllegalArgumentException("ParseFromString(): Empty INI string");

		final StringReader source = new StringReader(iniContent);
		try {
			iniDocument = new IniFile();
			iniDocument.load(source);
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		} finally {
			// The StringReader is closed in finally whether or not load throws; an IOException is
			// rethrown unchecked.
			Utils.closeQuietly(source);
		}

		return this;
	}

	@ScriptAllowed
	public IniParser save(final Object... inArg) {
		checkIfOpen("Save");
		Utils.checkArgsNotNull("Save", inArg);
		Utils.checkArgCount("Save", inArg, 1);

		final AppContext app = getApp();
		final String iniPath = Utils.buildPathInternal(app.getUserAgent(), app.getAppFilesPath(), StringUtils.asStringOrDefault(inArg[0], null), false, 1);
		if (TextUtils.isEmpty(iniPath))
			throw new IllegalArgumentException("Save(): Please specify INI file path");

		final File iniFile = new File(iniPath);
		// An existing regular file at the target path is deleted before writing, and a failed
		// delete aborts with an error instead of writing.
		if (iniFile.exists() && iniFile.isFile() && !iniFile.delete())
			throw ExceptionWrapper.createError("Save(): Cannot overwrite existing file");

		try {
			iniDocument.save(iniFile);
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}

		return this;
	}

	@ScriptAllowed
	public String serialize() {
		checkIfOpen("Serialize");
		try {
			return iniDocument.serialize();
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	@ScriptAllowed
	public IniParser setValue(final Object... inArg) {
		checkIfOpen("SetValue");
		Utils.checkArgsNotNull("SetValue", inArg);
		Utils.checkArgCount("SetValue", inArg, 2);

		final String key = StringUtils.asString(inArg[0]);
		final String value = StringUtils.asString(inArg[1]);

		if (TextUtils.isEmpty(key))
			throw new IllegalArgumentException("SetValue(): Empty key paramenter");

		// Returns this so script calls can chain, such as SetValue("a", "1").Save("out.ini").
		iniDocument.setValue(key, value);
		return this;
	}

	@ScriptAllowed
	public IniParser setValueBySection(final Object... inArg) {
		checkIfOpen("SetValueBySection");
		Utils.checkArgsNotNull("SetValueBySection", inArg);
		Utils.checkArgCount("SetValueBySection", inArg, 3);

		final String section = StringUtils.asString(inArg[0]);
		final String keyName = StringUtils.asString(inArg[1]);
		final String keyValue = StringUtils.asString(inArg[2]);

		// Only the key name must be non-empty; section and value are passed through as converted.
		if (TextUtils.isEmpty(keyName))
			throw new IllegalArgumentException("SetValueBySection(): Empty key paramenter");

		iniDocument.setValueBySection(section, keyName, keyValue);
		return this;
	}

	@ScriptAllowed
	@Override
	public String toString() {
		return TAG;
	}

	@Override
	public Object GetPropertyManager(final String memberName, final Object[] args) {
		return null;
	}
}

/*
 * Exposes NFC operations to the JavaScript runtime as a callable Rhino object. Most tag operations
 * check their script arguments and, on API 19 and later, start reader mode on the foreground
 * screen with a per-operation callback object. Below API 19 they instead record the pending
 * operation as string entries in one private SharedPreferences file, read back through the public
 * static getValue methods. It also builds device-owner provisioning payloads (an NDEF message for
 * Beam, tag emulation or tag writing, or JSON for a QR code), drives the DNIe reader, and reports
 * adapter and antenna state. Invoke dispatches by case-insensitive name, and GetTypeInfo serves
 * parameter metadata from a static map built once at class load.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.AvailableNfcAntenna;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAntennaInfo;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.dnie.errors.ChannelSetupException;
import app.dnie.errors.InvalidPasswordException;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeGenerator;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import util.JsonUtils;
import utils.NumberUtils;
import utils.StringUtils;

import emulation.NdefEmulationBuilder;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import mifare.MifareKeys;

import ndef.NdefMessageFactory;

import readers.MdmWriteCallback;
import readers.MifareClassicReadCallback;
import readers.MifareClassicWriteCallback;
import readers.MifareUltralightReadCallback;
import readers.MifareUltralightWriteCallback;
import readers.NdefReadCallback;
import readers.NdefWriteCallback;
import readers.NfcFormatCallback;
import readers.TagDiscoveredCallback;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.RuntimeObjectFactory;
import activitysupport.ScreenController;
import activitysupport.ScriptRuntime2;
import activitysupport.SelectableSource;
import activitysupport.SourceLocatedException;

import dnie.DnieCallback;
import dnie.DnieReader;
import reader.DnieReadData;
import com.pelvera.android.dniemanager.ScriptDnieReadResult;

import typeinfo.FunctionInfoBuilder;

/**
 * Extending BaseFunction makes the instance callable from scripts; call() answers with a fresh
 * instance built from the same context and app data. DnieCallback is implemented so the DNIe
 * reader can report results, errors and progress back to the script callbacks stored by
 * enableDnieReader.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
@Keep
@ScriptAllowed
public final class XoneNFCRuntime extends BaseFunction implements IRuntimeObject, DnieCallback
{
	/**
	 * Preference key for the block list of a pending pre-KitKat operation. MIFARE Classic stores
	 * the indexes joined with ';' (for example "4;5"); MIFARE Ultralight reads store the single
	 * page index.
	 */
	public static final String BLOCKS_TAG					= "com.pelvera.nfc.ViewTag.blocks";
	public static final int BYTEARRAY_FORMAT					= 2;
	/**
	 * Preference key for the callback node name that the script passed to an async read or write.
	 */
	public static final String CALLBACK_NODE_TAG 			= "com.pelvera.nfc.ViewTag.CallBackNode";
	/**
	 * Base preference key for write payloads. MIFARE writes store one entry per index as DATA_TAG
	 * + "." + i; NDEF and NdefFormatable writes store the whole payload under the bare key.
	 */
	public static final String DATA_TAG 						= "com.pelvera.nfc.ViewTag.data";
	/**
	 * Upper bound on the CAN string length accepted by enableDnieReader. Lengths 1 through 6 pass
	 * this check before the numeric parse and range check.
	 */
	private static final int DNIE_CAN_NUMBER_LENGTH 			= 6;
	/**
	 * Error codes handed to the onDnieReadError script callback: 1000 by default, 1001 for
	 * ChannelSetupException, 1002 for InvalidPasswordException.
	 */
	private static final int ERROR_CODE_DNIE_GENERIC 		= 1000;
	private static final int ERROR_CODE_DNIE_INVALID_CAN 	= 1001;
	private static final int ERROR_CODE_DNIE_INVALID_DNIE_PASSWORD = 1002;
	public static final int HEX_FORMAT 						= 1;
	/**
	 * Preference key for the full text of the MIFARE keys file, stored with pending pre-KitKat
	 * Classic operations only when a keys file was given.
	 */
	public static final String MIFARE_KEYS 					= "com.pelvera.nfc.mifare.keys";
	/**
	 * Preference key for the class name of the tag technology that a pending operation targets,
	 * for example the MifareClassic class name.
	 */
	public static final String NFC_TYPE 						= "com.pelvera.nfc.type";
	/**
	 * Preference key marking the pending operation's direction: "1" for writes and "0" for reads.
	 */
	public static final String NFC_WRITE_CHECK 				= "com.pelvera.nfc.ViewTag.check";

	/**
	 * Name of the private preferences file that holds every pending-operation entry;
	 * clearAllPendingOperations empties it completely.
	 */
	private static final String PREFERENCES_TAG 				= "com.pelvera.nfc.ViewTag";
	public static final int STRING_FORMAT 					= 0;
	public static final String TAG_ID_FIELD = "id";

	/**
	 * Escape conversions for java property formatting. Non printable and
	 * non-ASCII chars are written as unicode escapes.
	 *
	 * @param text   Text to escape
	 * @param asKey  True if text is a property key, false if it's a property value
	 * @return  Escaped text
	 */
	private static String escape(String text, boolean asKey)
	{
		int length = text.length();

		int capacity = 2 * length;

		// For strings longer than Integer.MAX_VALUE / 2 the doubled length wraps negative, which
		// would make the StringBuilder constructor throw, so the capacity is clamped instead.
		if (capacity < 0)
			capacity = Integer.MAX_VALUE;

		StringBuilder out = new StringBuilder(capacity);

		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);

			// Chars 62 ('>') through 126 ('~') are printable and carry no separator meaning, so
			// they are copied as-is. The one exception is backslash, which is doubled so a loader
			// does not read it as an escape; "a\b" becomes "a\\b".
			if ((c > 61) && (c < 127))
			{
				if (c == '\\')
				{
					out.append('\\');
					out.append('\\');
				}
				else
					out.append(c);
			}
			else
			switch (c)
			{
				// A space is escaped anywhere in a key, and in a value only when it comes first.
				// This keeps a loader from ending the key at the space or stripping leading
				// whitespace from the value; key "a b" becomes "a\ b" and value " x" becomes "\
				// x".
				case ' ':	if ((i == 0) || (asKey))
								out.append('\\');

							out.append(' ');

							break;
				// Tab, newline, carriage return and form feed become two-character escapes, so
				// each entry stays on a single line.
				case '\t':	out.append('\\');
							out.append('t');
							break;

				case '\n':	out.append('\\');
							out.append('n');
							break;

				case '\r':	out.append('\\');
							out.append('r');
							break;

				case '\f':  out.append('\\');
							out.append('f');
							break;

				// Key/value separators and comment markers get a backslash so they are read as
				// literal text; for example "a=b" becomes "a\=b", and a leading '#' cannot start a
				// comment.
				case '=':
				case ':':
				case '#':
				case '!': 	out.append('\\');
							out.append(c);
							break;

				default:	if (((c < ' ') || (c > '~')))
							{
								out.append('\\');
								out.append('u');
								// Nibbles are emitted from the highest to the lowest; for 0x20AC
								// this yields '2', '0', 'A', 'C'.
								out.append(toHex((c >> 12) & 0xF));
								out.append(toHex((c >> 8) & 0xF));
								out.append(toHex((c >> 4) & 0xF));
								out.append(toHex(c & 0xF));
							}
							else
								out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Appends the UTF-8 bytes of text, boxed one by one, to the accumulator that store builds its
	 * output in.
	 */
	private static void addAll(List<Byte> bytes, String text)
	{
		byte[] rawBytes;

		// KitKat and later use the StandardCharsets constant. Older levels look up the charset by
		// name, and the resulting checked exception is rethrown through ExceptionWrapper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			rawBytes = text.getBytes(StandardCharsets.UTF_8);
		else
		try
		{
			rawBytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw ExceptionWrapper.wrap(e);
		}


		int len = rawBytes.length;

		for (int i = 0; i < len; i++)
			bytes.add(Byte.valueOf(rawBytes[i]));
	}
	/**
	 * Unboxes the accumulated bytes into a primitive array of the same length and order.
	 */
	private static byte[] toByteArray(List<Byte> v)
	{
		int size = v.size();

		byte[] result = new byte[size];

		for (int i = 0; i < size; i++)
			result[i] = v.get(i).byteValue();

		return result;
	}
	/**
	 * Masking keeps the index within 0..15, so any int maps to a digit; 11 gives 'B' and 0x1B also
	 * gives 'B'.
	 */
	private static char toHex(int nibble)
	{
		return hexDigit[(nibble & 0xF)];
	}
	private static final char[] hexDigit =
	{
		//0123456789ABCDEF
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	/**
	 * Serializes the JSON object and turns each "\/" back into "/", so URLs in the QR payload read
	 * literally. A null object yields "".
	 */
	private static String unescapeSlashes(JSONObject o)
	{
		if (o == null)
			return "";

		return unescapeSlashes(o.toString());
	}
	/**
	 * Only the two-character sequence backslash-slash is replaced; other escapes stay as they are.
	 * A null or empty input yields "".
	 */
	private static String unescapeSlashes(CharSequence s)
	{
		if (TextUtils.isEmpty(s))
			return "";

		return s.toString().replace("\\/", "/");
	}

	/**
	 * Function metadata keyed by the lowercase function name, so GetTypeInfo lookups ignore case.
	 * The map is filled once in the static initializer below.
	 */
	private static final Map<String, NamedNode> mapTypeInfo;
	/**
	 * Context used for preferences, file and package lookups and the DNIe reader, kept as passed
	 * to the constructor.
	 */
	private final Context context;
	/**
	 * App data passed to TagDiscoveredCallback and cast to ScriptRuntime2 in getScope. MDM payload
	 * building reads app data through getAppData instead.
	 */
	private final IXoneApp appData;
	/**
	 * Set by the three-argument constructor and replaced by enableDnieReader with the current
	 * foreground activity, which then starts the DNIe reader.
	 */
	private Activity activity;
	/**
	 * Script callbacks for the DNIe reader, stored by enableDnieReader and invoked from
	 * onDnieRead, onDnieReadError and onProgressUpdated.
	 */
	private Object jsOnDnieRead;
	private Object jsOnDnieReadError;
	private Object jsOnProgressUpdated;
	/**
	 * The script's global "self" captured when the DNIe reader is enabled; invokeCallback installs
	 * it while a DNIe callback runs.
	 */
	private IXoneObject selfObject;
	static
	{
		mapTypeInfo = createTypeInfoData();
	}
	/**
	 * Registers this object with the JavaScript layer. Below KitKat it also enables the NFC driver
	 * activity component, which serves the preference-based pending operations.
	 */
	@Keep
	public XoneNFCRuntime(Context context, IXoneApp appData)
	{
		this.context = context;
		this.appData = appData;

		XOneJavascript.addFunctions(this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			enableNfcActivity();
	}
	/**
	 * Delegates to the two-argument constructor first, so registration and component enabling
	 * happen before the activity is recorded.
	 */
	@Keep
	public XoneNFCRuntime(Context context, IXoneApp appData, Activity activity) {
		this(context, appData);
		this.activity = activity;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			enableNfcActivity();
	}

	/**
	 * Converts each extra to a string, serializes the set with Properties.store and stores the
	 * resulting text as one property under the admin-extras bundle key. The provisioning payload
	 * therefore carries a nested properties document as a value.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addAdminExtras(Properties properties, Map<String, Object> adminExtras)
	{
		Set<String> keys = adminExtras.keySet();
		Properties adminExtrasProperties = new Properties();

		for (String key : keys)
		{
			// Extras that convert to null are skipped, because a Properties table rejects null
			// values.
			String value = StringUtils.asStringOrDefault(adminExtras.get(key), null);

			if (value == null)
				continue;

			adminExtrasProperties.put(key, value);
		}

		StringWriter writer = new StringWriter();

		try
		{
			// With a null comment, Properties.store writes only its timestamp comment line before
			// the entries.
			adminExtrasProperties.store(writer, null);
		}
		catch (IOException e)
		{
			throw ExceptionWrapper.wrap(e);
		}

		properties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
			writer.toString());

	}
	/**
	 * JSON counterpart for the QR payload: each extra is stored as a string in a nested JSON
	 * object under the admin-extras bundle key.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addAdminExtras(JSONObject extras, Map<String, Object> adminExtras)
	{
		Set<String> keys = adminExtras.keySet();
		JSONObject adminExtrasJson = new JSONObject();

		for (String key : keys)
			JsonUtils.putString(adminExtrasJson, key, StringUtils.asStringOrDefault(adminExtras.get(key), null));

		JsonUtils.putObject(extras, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtrasJson);
	}
	/**
	 * Builds the type metadata for script functions. Each entry holds the display name, a mode
	 * and, per parameter, a name, a numeric type code and an optional flag. The code and flag go
	 * to FunctionInfoBuilder unchanged.
	 */
	private static Map<String, NamedNode> createTypeInfoData()
	{
		Map<String, NamedNode> map;

		map = new Hashtable<>();

		// ReadMifareClassicAsync
		FunctionInfoBuilder readMifareClassicAsync;

		readMifareClassicAsync = new FunctionInfoBuilder("ReadMifareClassicAsync", Modes.MODE_SINGLE);
		readMifareClassicAsync.addParameter("ReadBlocks", 7, false);
		readMifareClassicAsync.addParameter("CallBackNode", 1, false);
		// KeysFile is the only optional parameter here, matching the argument range of 2 to 3
		// checked by readMifareClassicAsync.
		readMifareClassicAsync.addParameter("KeysFile", 1, true);
		map.put(readMifareClassicAsync.getName().toLowerCase(Locale.US), readMifareClassicAsync);

		// ReadMifareUltralightAsync
		FunctionInfoBuilder readMifareUltralightAsync;

		readMifareUltralightAsync = new FunctionInfoBuilder("ReadMifareUltralightAsync", Modes.MODE_SINGLE);
		readMifareUltralightAsync.addParameter("Page", 1, false);
		readMifareUltralightAsync.addParameter("CallBackNode", 1, false);
		map.put(readMifareUltralightAsync.getName().toLowerCase(Locale.US), readMifareUltralightAsync);

		// WriteMifareClassicAsync
		FunctionInfoBuilder writeMifareClassicAsync;

		writeMifareClassicAsync = new FunctionInfoBuilder("WriteMifareClassicAsync", Modes.MODE_SINGLE);
		writeMifareClassicAsync.addParameter("WriteBlocks", 7, false);
		writeMifareClassicAsync.addParameter("WriteData", 7, false);
		writeMifareClassicAsync.addParameter("CallBackNode", 1, false);
		// The optional fourth KeysFile matches the argument range of 3 to 4 checked by
		// writeMifareClassicAsync.
		writeMifareClassicAsync.addParameter("KeysFile", 1, true);
		map.put(writeMifareClassicAsync.getName().toLowerCase(Locale.US), writeMifareClassicAsync);

		FunctionInfoBuilder writeMifareUltralightAsync;

		// WriteMifareUltralightAsync
		writeMifareUltralightAsync = new FunctionInfoBuilder("WriteMifareUltralightAsync", Modes.MODE_SINGLE);
		writeMifareUltralightAsync.addParameter("WriteData", 7, false);
		writeMifareUltralightAsync.addParameter("CallBackNode", 1, false);
		map.put(writeMifareUltralightAsync.getName().toLowerCase(Locale.US), writeMifareUltralightAsync);

		// WriteNdefMessageAsync
		FunctionInfoBuilder writeNdefAsync;

		writeNdefAsync = new FunctionInfoBuilder("WriteNdefMessageAsync", Modes.MODE_SINGLE);
		writeNdefAsync.addParameter("Message", 1, false);
		writeNdefAsync.addParameter("CallBackNode", 1, false);
		map.put(writeNdefAsync.getName().toLowerCase(Locale.US), writeNdefAsync);

		// WriteNdefFormatableAsync
		FunctionInfoBuilder writeNdefFormatableAsync;

		writeNdefFormatableAsync = new FunctionInfoBuilder("WriteNdefFormatableAsync", Modes.MODE_SINGLE);
		writeNdefFormatableAsync.addParameter("Message", 1, false);
		writeNdefFormatableAsync.addParameter("CallBackNode", 1, false);
		map.put(writeNdefFormatableAsync.getName().toLowerCase(Locale.US), writeNdefFormatableAsync);

		// SetOnTagDiscoveredCallback
		FunctionInfoBuilder setOnTagDiscoveredCallback;

		setOnTagDiscoveredCallback = new FunctionInfoBuilder("SetOnTagDiscoveredCallback", Modes.MODE_SINGLE);
		setOnTagDiscoveredCallback.addParameter("CallBackNode", 1, false);
		map.put(setOnTagDiscoveredCallback.getName().toLowerCase(Locale.US), setOnTagDiscoveredCallback);

		// ReadNdefMessageAsync
		FunctionInfoBuilder readNdefAsync;

		readNdefAsync = new FunctionInfoBuilder("ReadNdefMessageAsync", Modes.MODE_SINGLE);
		readNdefAsync.addParameter("CallBackNode", 1, false);
		map.put(readNdefAsync.getName().toLowerCase(Locale.US), readNdefAsync);

		FunctionInfoBuilder installMdm;

		// InstallMdm
		installMdm = new FunctionInfoBuilder("InstallMdm", Modes.MODE_SINGLE);
		// InstallMdm and WriteMdmTag each take a single script object holding the provisioning
		// properties that getMdmNdefMessage reads.
		installMdm.addParameter("Parameters", 8, false);
		map.put(installMdm.getName().toLowerCase(Locale.US), installMdm);

		// WriteMdmTag
		FunctionInfoBuilder writeMdmTag;

		writeMdmTag = new FunctionInfoBuilder("WriteMdmTag", Modes.MODE_SINGLE);
		writeMdmTag.addParameter("Parameters", 8, false);
		map.put(writeMdmTag.getName().toLowerCase(Locale.US), writeMdmTag);

		// EnableDnieReader
		FunctionInfoBuilder enableDnieReader;

		enableDnieReader = new FunctionInfoBuilder("EnableDnieReader", Modes.MODE_SINGLE);
		enableDnieReader.addParameter("Params", 8, false);
		map.put(enableDnieReader.getName().toLowerCase(Locale.US), enableDnieReader);

		// DisableDnieReader
		FunctionInfoBuilder disableDnieReader = new FunctionInfoBuilder("DisableDnieReader", Modes.MODE_SINGLE);
		map.put(disableDnieReader.getName().toLowerCase(Locale.US), disableDnieReader);

		// StartNdefTagEmulation
		FunctionInfoBuilder startEmulateNdefTag;

		startEmulateNdefTag = new FunctionInfoBuilder("StartNdefTagEmulation", Modes.MODE_SINGLE);
		startEmulateNdefTag.addParameter("Params", 8, false);
		map.put(startEmulateNdefTag.getName().toLowerCase(Locale.US), startEmulateNdefTag);

		// StopNdefTagEmulation
		FunctionInfoBuilder stopEmulateNdefTag;

		stopEmulateNdefTag = new FunctionInfoBuilder("StopNdefTagEmulation", Modes.MODE_SINGLE);
		map.put(stopEmulateNdefTag.getName().toLowerCase(Locale.US), stopEmulateNdefTag);

		FunctionInfoBuilder clearAllPendingOperations;
		FunctionInfoBuilder isEnabled;
		FunctionInfoBuilder getAntennaInfo;

		// ClearAllPendingOperations
		clearAllPendingOperations = new FunctionInfoBuilder("ClearAllPendingOperations", Modes.MODE_SINGLE);
		map.put(clearAllPendingOperations.getName().toLowerCase(Locale.US), clearAllPendingOperations);

		// IsEnabled
		isEnabled = new FunctionInfoBuilder("IsEnabled", Modes.MODE_SINGLE);
		map.put(isEnabled.getName().toLowerCase(Locale.US), isEnabled);

		// GetAntennaInfo
		getAntennaInfo = new FunctionInfoBuilder("GetAntennaInfo", Modes.MODE_SINGLE);
		map.put(getAntennaInfo.getName().toLowerCase(Locale.US), getAntennaInfo);

		return map;
	}
	/**
	 * Switches the NFC driver activity component to enabled. DONT_KILL_APP keeps the running
	 * process alive while the component state changes.
	 */
	private void enableNfcActivity()
	{
		PackageManager pm = getPackageManager();


		pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), XoneNFCDriverActivity.class),
			  PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	/**
	 * Reads the receivers declared in the APK archive and returns, as package name plus receiver
	 * class, the first receiver that requires BIND_DEVICE_ADMIN. Throws when the archive cannot be
	 * parsed, declares no receivers, or has no such receiver.
	 */
	private ComponentName findDeviceAdminReceiver(File mdmExecutable)
	{
		Context context = getContext();
		PackageManager packageManager = context.getPackageManager();
		String path = mdmExecutable.getAbsolutePath();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_RECEIVERS);


		// getPackageArchiveInfo returns null when the file cannot be parsed as a package.
		if (packageInfo == null)
			throw new IllegalStateException("Cannot obtain info from APK file " + path);

		ActivityInfo[] activityInfos = packageInfo.receivers;

		if ((activityInfos == null) || (activityInfos.length == 0))
			throw new IllegalArgumentException("Error, APK is not a DPC");

		// Null entries in the receiver array are skipped instead of failing the search.
		for (ActivityInfo activityInfo : activityInfos)
		{
			// The device admin receiver is the one protected by BIND_DEVICE_ADMIN
			if (activityInfo != null)
			if (TextUtils.equals(activityInfo.permission, android.Manifest.permission.BIND_DEVICE_ADMIN))
			return new ComponentName(packageInfo.packageName, activityInfo.name);
		}

		throw new IllegalArgumentException("Error, APK is not a DPC");
	}
	/**
	 * Turns a script list into a Java list: a SelectableSource contributes its selection list and
	 * a Rhino NativeArray its elements. Any other value, such as a plain string, yields an empty
	 * list.
	 */
	private List<?> fromScriptArray(Object param)
	{
		List<Object> list;

		list = new ArrayList<>();

		if (param instanceof SelectableSource)
		{
			Vector<?> v;

			try
			{
				v = ((SelectableSource) param).getSelectionList();
			}
			catch (SourceLocatedException e)
			{
				throw ExceptionWrapper.wrap(e);
			}

			// A null selection list leaves the result empty rather than failing.
			if (v != null)
				list.addAll(v);
		}
		else if (param instanceof NativeArray)
		{
			NativeArray jsArray = (NativeArray) param;

			list.addAll(jsArray);
		}


		return list;
	}
	/**
	 * Requires the application context to be an AppContext; any other type makes the cast throw
	 * ClassCastException.
	 */
	private AppContext getApp()
	{
		return (AppContext) getApplicationContext();
	}
	private IXoneApp getAppData()
	{
		return getApp().getXoneApp();
	}
	private Context getApplicationContext()
	{
		return getContext().getApplicationContext();
	}
	private Context getContext()
	{
		return context;
	}
	/**
	 * Validates the script's provisioning settings and returns them as a JSON object for the QR
	 * code. Checks run in order and the first failure throws, so an empty URL is reported before a
	 * missing APK. Unlike the NDEF variant, this version requires a server source and websocket
	 * URL when kiosk mode is off. In kiosk mode it writes every kiosk field, encoding absent ones
	 * as empty text.
	 */
	@SuppressLint("InlinedApi")
	private JSONObject getMdmJson(String callerId, NativeObject o)
	{
		IXoneApp appData = getAppData();
		String projectName = appData.getApplicationName();
		String appPath = appData.getAppPath();
		// The script object is converted to JSON once, and every setting below is read from that
		// copy.
		JSONObject _o = ScriptObjectUtils.toJsonObjectUnchecked(o);

		String downloadUrl = JsonUtils.getString(_o, "downloadUrl", null);
		String mdmExecutablePath = JsonUtils.getString(_o, "mdmExecutablePath", null);
		String fileChecksum = JsonUtils.getString(_o, "fileChecksum", null);
		String wifiSsid = JsonUtils.getString(_o, "wifiSsid", null);
		String wifiPassword = JsonUtils.getString(_o, "wifiPassword", null);
		String wifiSecurityType = JsonUtils.getString(_o, "wifiSecurityType", null);
		boolean isWifiSsidHidden = JsonUtils.getBoolean(_o, "isWifiSsidHidden", false);
		boolean skipEncryption = JsonUtils.getBoolean(_o, "skipEncryption", false);
		// Config
		String source = JsonUtils.getString(_o, "serverSource", null);
		String wsTransportUrl = JsonUtils.getString(_o, "wsTransportUrl", null);

		// Kiosk mode config
		boolean isKioskModeEnabled = JsonUtils.getBoolean(_o, "kioskMode", false);
		boolean isKioskPremiumEnabled = JsonUtils.getBoolean(_o, "kioskPremiumEnabled", false);
		boolean isAdminModeEnabled = JsonUtils.getBoolean(_o, "kioskAdminMode", false);
		String kioskAdminPassword = JsonUtils.getString(_o, "kioskAdminPassword", null);
		boolean isDpcLauncherEnabled = JsonUtils.getBoolean(_o, "enableDpcLauncher", false);
		String kioskUrl = JsonUtils.getString(_o, "kioskUrl", null);
		String idsUrl = JsonUtils.getString(_o, "idsUrl", null);
		String idsClientId = JsonUtils.getString(_o, "idsClientId", null);
		String idsClientSecret = JsonUtils.getString(_o, "idsClientSecret", null);
		String idsScope = JsonUtils.getString(_o, "idsScope", null);

		if (TextUtils.isEmpty(downloadUrl))
			throw new IllegalArgumentException(callerId + "(): Download URL is empty");
		else
		if (!URLUtil.isNetworkUrl(downloadUrl))
			throw new IllegalArgumentException(callerId + "(): Invalid URL");
		else
		{
			String mdmExecutableAbsolutePath;

			// Resolves the configured APK path against the application name and path; an empty
			// result counts as no APK given.
			mdmExecutableAbsolutePath = Utils.buildPathInternal(projectName, appPath, mdmExecutablePath, false, 1);

			if (TextUtils.isEmpty(mdmExecutableAbsolutePath))
				throw new IllegalArgumentException(callerId + "(): MDM executable path is empty");

			File mdmExecutable = new File(mdmExecutableAbsolutePath);

			// A missing APK or a directory in its place is reported through ExceptionWrapper, not
			// IllegalArgumentException.
			if (!mdmExecutable.exists() || !mdmExecutable.isFile())
				throw ExceptionWrapper.create(callerId + "(): MDM executable not found on path "
					+ mdmExecutable.getAbsolutePath());
			else
			if (TextUtils.isEmpty(fileChecksum))
				throw new IllegalArgumentException(callerId + "(): File checksum is empty");
			else
			if (TextUtils.isEmpty(wifiSsid))
				throw new IllegalArgumentException(callerId + "(): WiFi SSID is empty");
			else
			{
				// Remove potential starting/ending double or quotes
				wifiSsid = prepareSsid(wifiSsid);
			}

			if (TextUtils.isEmpty(wifiPassword))
				throw new IllegalArgumentException(callerId + "(): WiFi password is empty");
			else
			if (TextUtils.isEmpty(wifiSecurityType))
				throw new IllegalArgumentException(callerId + "(): WiFi security type is empty");
			else
			{
				// Uppercasing lets "wpa" or "Wep" pass the check below and keeps the uppercase
				// form in the payload.
				wifiSecurityType = wifiSecurityType.toUpperCase();

				// Only NONE, WEP and WPA are accepted after uppercasing; any other value, such as
				// "WPA2", throws.
				if (!("NONE".compareTo(wifiSecurityType) == 0) &&
					!("WEP".compareTo(wifiSecurityType) == 0) &&
					!("WPA".compareTo(wifiSecurityType) == 0))
					throw new IllegalArgumentException(callerId + "(): Unknown WiFi security "
						+ wifiSecurityType);
			}

			// Outside kiosk mode the server source and websocket URL are required; in kiosk mode
			// both are optional.
			if (!isKioskModeEnabled)
			{
				if (TextUtils.isEmpty(source))
					throw new IllegalArgumentException(callerId + "(): Server source is empty");
				if (TextUtils.isEmpty(wsTransportUrl))
					throw new IllegalArgumentException(callerId + "(): Websocket transport URL is empty");
			}

			// The admin component comes from the local APK, while the device downloads the package
			// from downloadUrl and checks it against the checksum the caller supplied. The code
			// does not compute that checksum.
			ComponentName componentName = findDeviceAdminReceiver(mdmExecutable);
			String deviceAdminPackageName = componentName.getPackageName();

			JSONObject extras = new JSONObject();

			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
					deviceAdminPackageName);
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
					componentName.flattenToShortString());
			// Local time is the current epoch milliseconds as a decimal string.
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME,
					String.valueOf(System.currentTimeMillis()));
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
					downloadUrl);
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
					fileChecksum);
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID,
					wifiSsid);
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD,
					wifiPassword);
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE,
					wifiSecurityType);
			// The hidden flag is written as the text "true" or "false". skipEncryption below is
			// stored as a JSON boolean.
			JsonUtils.putString(extras, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN,
					String.valueOf(isWifiSsidHidden));
			JsonUtils.putBoolean(extras, DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
					skipEncryption);

			Map<String, Object> adminExtras = new HashMap<>();

			// kioskMode is always present, so the receiving app can tell which branch produced the
			// other extras.
			adminExtras.put("kioskMode", isKioskModeEnabled);

			if (isKioskModeEnabled)
			{
				adminExtras.put("kioskPremiumEnabled", isKioskPremiumEnabled);
				adminExtras.put("kioskAdminMode", isAdminModeEnabled);
				// String settings are Base64 encoded in URL-safe form; a null value encodes as
				// empty text, so the key is still present.
				adminExtras.put("kioskAdminPassword", toBase64(kioskAdminPassword));
				adminExtras.put("enableDpcLauncher", isDpcLauncherEnabled);
				adminExtras.put("kioskUrl", toBase64(kioskUrl));
				adminExtras.put("idsUrl", toBase64(idsUrl));
				adminExtras.put("idsClientId", toBase64(idsClientId));
				adminExtras.put("idsClientSecret", toBase64(idsClientSecret));
				adminExtras.put("idsScope", toBase64(idsScope));

				// In kiosk mode the websocket URL is added only when set, while outside kiosk mode
				// it was already required above.
				if (!TextUtils.isEmpty(wsTransportUrl))
					adminExtras.put("wsTransportUrl", toBase64(wsTransportUrl));
			}
			else
			{
				adminExtras.put("source", toBase64(source));
				adminExtras.put("wsTransportUrl", toBase64(wsTransportUrl));
			}

			// Nests the admin extras as a JSON object inside the provisioning JSON.
			addAdminExtras(extras, adminExtras);

			return extras;
		}
	}
	/**
	 * Runs the same ordered checks as getMdmJson, but does not require a server source or
	 * websocket URL in either mode. It writes the provisioning values into a Properties table and
	 * adds admin extras only when they are non-empty. It returns a one-record NDEF message whose
	 * MIME payload is the properties text produced by store.
	 */
	@SuppressLint("InlinedApi")
	private NdefMessage getMdmNdefMessage(String callerId, NativeObject o)
	{
		IXoneApp appData = getAppData();
		String projectName = appData.getApplicationName();
		String appPath = appData.getAppPath();

		String downloadUrl = ScriptObjectUtils.getString(o, "downloadUrl", null);
		String mdmExecutablePath = ScriptObjectUtils.getString(o, "mdmExecutablePath", null);
		String fileChecksum = ScriptObjectUtils.getString(o, "fileChecksum", null);
		String wifiSsid = ScriptObjectUtils.getString(o, "wifiSsid", null);
		String wifiPassword = ScriptObjectUtils.getString(o, "wifiPassword", null);
		String wifiSecurityType = ScriptObjectUtils.getString(o, "wifiSecurityType", null);
		boolean isWifiSsidHidden = ScriptObjectUtils.getBoolean(o, "isWifiSsidHidden", false);
		boolean skipEncryption = ScriptObjectUtils.getBoolean(o, "skipEncryption", false);
		// Config
		String source = ScriptObjectUtils.getString(o, "serverSource", null);
		String wsTransportUrl = ScriptObjectUtils.getString(o, "wsTransportUrl", null);

		// Kiosk mode config
		Boolean isKioskModeEnabled = ScriptObjectUtils.getBooleanObject(o, "kioskMode", Boolean.FALSE);
		Boolean isAdminModeEnabled = ScriptObjectUtils.getBooleanObject(o, "kioskAdminMode", Boolean.FALSE);
		Boolean isDpcLauncherEnabled = ScriptObjectUtils.getBooleanObject(o, "enableDpcLauncher", Boolean.FALSE);
		String kioskUrl = ScriptObjectUtils.getString(o, "kioskUrl", null);
		String idsUrl = ScriptObjectUtils.getString(o, "idsUrl", null);
		String idsClientId = ScriptObjectUtils.getString(o, "idsClientId", null);
		String idsClientSecret = ScriptObjectUtils.getString(o, "idsClientSecret", null);
		String idsScope = ScriptObjectUtils.getString(o, "idsScope", null);

		if (TextUtils.isEmpty(downloadUrl))
			throw new IllegalArgumentException(callerId + "(): Download URL is empty");
		else
		if (!URLUtil.isNetworkUrl(downloadUrl))
			throw new IllegalArgumentException(callerId + "(): Invalid URL");
		else
		{
			String mdmExecutableAbsolutePath;

			mdmExecutableAbsolutePath = Utils.buildPathInternal(projectName, appPath, mdmExecutablePath, false, 1);

			if (TextUtils.isEmpty(mdmExecutableAbsolutePath))
				throw new IllegalArgumentException(callerId + "(): MDM executable path is empty");

			File mdmExecutable = new File(mdmExecutableAbsolutePath);

			if (!mdmExecutable.exists() || !mdmExecutable.isFile())
					throw ExceptionWrapper.create(callerId + "(): MDM executable not found on path "
						+ mdmExecutable.getAbsolutePath());
			else
			if (TextUtils.isEmpty(fileChecksum))
				throw new IllegalArgumentException(callerId + "(): File checksum is empty");
			else
			if (TextUtils.isEmpty(wifiSsid))
				throw new IllegalArgumentException(callerId + "(): WiFi SSID is empty");
			else
			{
				// Remove potential starting/ending double or quotes
				wifiSsid = prepareSsid(wifiSsid);
			}

			if (TextUtils.isEmpty(wifiPassword))
				throw new IllegalArgumentException(callerId + "(): WiFi password is empty");
			else
			if (TextUtils.isEmpty(wifiSecurityType))
				throw new IllegalArgumentException(callerId + "(): WiFi security type is empty");
			else
			{
				wifiSecurityType = wifiSecurityType.toUpperCase();

				if (!("NONE".compareTo(wifiSecurityType) == 0) &&
					!("WEP".compareTo(wifiSecurityType) == 0) &&
					!("WPA".compareTo(wifiSecurityType) == 0))
					throw new IllegalArgumentException(callerId + "(): Unknown WiFi security "
						+ wifiSecurityType);
			}

			// Reads the device admin receiver from the APK only after every argument check has
			// passed.
			ComponentName componentName = findDeviceAdminReceiver(mdmExecutable);
			String deviceAdminPackageName = componentName.getPackageName();

			Properties provisioningProps;

			provisioningProps = new Properties();
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
					deviceAdminPackageName);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
					componentName.flattenToShortString());
			// Epoch milliseconds at the time the message is built, as a decimal string.
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME,
					String.valueOf(System.currentTimeMillis()));
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
				downloadUrl);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
			  fileChecksum);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID,
			  wifiSsid);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD,
			  wifiPassword);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE,
			  wifiSecurityType);
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN,
			  String.valueOf(isWifiSsidHidden));
			// Every provisioning value goes in as a string, because Properties entries are written
			// as text by store.
			provisioningProps.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
			  String.valueOf(skipEncryption));

			Map<String, Object> adminExtras = new HashMap<>();

			// If the stored value is null, addAdminExtras drops it when it turns the extras into
			// strings.
			adminExtras.put("kioskMode", isKioskModeEnabled);

			// Kiosk extras are added only when set; an empty kiosk URL, for example, leaves the
			// kioskUrl key out entirely.
			if ((isKioskModeEnabled != null) && (isKioskModeEnabled))
			{
				if (isAdminModeEnabled != null)
					adminExtras.put("kioskAdminMode", isAdminModeEnabled);

				if (isDpcLauncherEnabled != null)
					adminExtras.put("enableDpcLauncher", isDpcLauncherEnabled);

				if (!TextUtils.isEmpty(kioskUrl))
					adminExtras.put("kioskUrl", toBase64(kioskUrl));

				if (!TextUtils.isEmpty(idsUrl))
					adminExtras.put("idsUrl", toBase64(idsUrl));

				if (!TextUtils.isEmpty(idsClientId))
					adminExtras.put("idsClientId", toBase64(idsClientId));

				if (!TextUtils.isEmpty(idsClientSecret))
					adminExtras.put("idsClientSecret", toBase64(idsClientSecret));

				if (!TextUtils.isEmpty(idsScope))
					adminExtras.put("idsScope", toBase64(idsScope));
			}
			else
			{
				if (!TextUtils.isEmpty(source))
					adminExtras.put("source", toBase64(source));

				if (!TextUtils.isEmpty(wsTransportUrl))
					adminExtras.put("wsTransportUrl", toBase64(wsTransportUrl));
			}

			// The admin extras end up as one nested properties text under a single key of
			// provisioningProps.
			addAdminExtras(provisioningProps, adminExtras);

			NdefRecord ndef;

			// MIME type under which the platform's managed provisioning reads NFC provisioning
			// data; the payload is the serialized properties bytes.
			ndef = NdefRecord.createMime("application/com.android.managedprovisioning",
					store(provisioningProps));

			return new NdefMessage(ndef);
		}
	}
	/**
	 * Resolves the keys file name against the app files path, reads it whole as UTF-8 and parses
	 * the text into MifareKeys. An empty name or a missing file throws before any NFC work starts.
	 */
	private MifareKeys getMifareKeys(String sCallerId, String sKeysFile)
	{
		if (TextUtils.isEmpty(sKeysFile))
			throw new IllegalArgumentException(sCallerId + "(): sKeysFile == null");

		AppContext appCtx;

		appCtx = getApp();

		File keysFile;

		keysFile = Utils.getFileFromPaths(appCtx.getUserAgent(), appCtx.getAppFilesPath(), sKeysFile, false, 1);

		if (!keysFile.exists() || !keysFile.isFile())
			throw ExceptionWrapper.create(sCallerId + "(): Keys file " + keysFile.getAbsolutePath()
					+ " not found");

		String keys = readFile(keysFile);

		return new MifareKeys(keys);
	}
	/**
	 * The application object doubles as the runtime object factory; getObjectFactory casts it.
	 */
	private RuntimeObjectFactory getObjectFactory()
	{
		return (RuntimeObjectFactory) getApp();
	}
	private PackageManager getPackageManager()
	{
		return getApplicationContext().getPackageManager();
	}
	/**
	 * Returns the script's global "self" when it is an IXoneObject. Returns null when there is no
	 * global scope or "self" holds anything else.
	 */
	private static IXoneObject getSelfObject()
	{
		ScriptableObject globalScope = XOneJavascript.getGlobalScope();

		if (globalScope == null)
			return null;

		Object o = globalScope.get("self");

		if (o instanceof IXoneObject)
			return	(IXoneObject) o;

		return null;
	}
	/**
	 * Checks three conditions in order and throws a distinct exception type for each:
	 * UnsupportedOperationException without the NFC feature, NullPointerException when no adapter
	 * is returned, IllegalStateException when the adapter is off. Several callers call it only for
	 * these checks and discard the adapter.
	 */
	private NfcAdapter getUnsafeNfcAdapter(String callerId)
	{
		AppContext appCtx;

		appCtx = getApp();

		if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
				throw new UnsupportedOperationException(callerId + "(): Device does not have an " +
					"NFC adapter");

		NfcAdapter nfcAdapter;

		nfcAdapter = NfcAdapter.getDefaultAdapter((Context) appCtx);

		if (nfcAdapter == null)
			throw new NullPointerException(callerId + "(): Cannot obtain NFC adapter");
		else
		if (!nfcAdapter.isEnabled())
			throw new IllegalStateException(callerId + "(): NFC adapter must be enabled to use this method");
		else
			return nfcAdapter;
	}
	/**
	 * Returns "" for a missing or empty entry, and also when no preferences object is returned.
	 */
	public static String getValue(Context context, String key)
	{
		SharedPreferences sp;

		sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

		if (sp == null)
			return "";

		String result = sp.getString(key, "");
		return TextUtils.isEmpty(result) ? "" : result;
	}
	/**
	 * Registers the message for Android Beam by reflection, on the foreground activity. Below
	 * Lollipop it also installs a callback that returns the same message and reports success; from
	 * Lollipop on it reports whether invokeBeam succeeded. A false result lets installMdm fall
	 * back to tag emulation.
	 */
	private boolean installMdmWithAndroidBeam(NdefMessage ndefMessage)
	{
		final int sdkInt = Build.VERSION.SDK_INT;
		final FragmentActivity activity;

		activity = getApp().getFragmentManager();

		NfcAdapter nfcAdapter = getUnsafeNfcAdapter("InstallMdm");

		setNdefPushMessage(nfcAdapter, ndefMessage, activity);

		if (sdkInt < Build.VERSION_CODES.LOLLIPOP)
		{
			// The callback ignores the event and returns the prepared message each time.
			NfcAdapter.CreateNdefMessageCallback callback = ndefEvent -> ndefMessage;

			setNdefPushMessageCallback(nfcAdapter, callback, activity);

			return true;
		}
		else
			return invokeBeam(nfcAdapter, activity);
	}
	/**
	 * Emulates a one-shot, read-only tag holding the provisioning message, with no password.
	 * Throws below KitKat.
	 */
	private void installMdmWithEmulatedTag(NdefMessage ndefMessage)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException("Unsupported Android version");

		new NdefEmulationBuilder()
			.setPassword(null)
			.setReadAllowed(true)
			.setWriteAllowed(false)
			.setOneShot(true)
			.setMessage(ndefMessage)
			.build()
			.start(context);
	}
	/**
	 * Calls NfcAdapter.invokeBeam by reflection; a null result counts as false.
	 */
	private boolean invokeBeam(NfcAdapter nfcAdapter, Activity activity)
	{
		Method method = ReflectionUtils.getMethod(NfcAdapter.class, "invokeBeam", Activity.class);
		Boolean result = (Boolean) ReflectionUtils.invoke(nfcAdapter, method, activity);

		if (result == null)
			return false;
		else
			return result;
	}
	/**
	 * Runs a script callback with the global "self" set to the object captured when the DNIe
	 * reader was enabled. The finally block restores the previous "self" even if the callback
	 * throws. Without a global scope the callback runs with no swap.
	 */
	private void invokeCallback(Object callback, Object... args)
	{
		ScriptableObject globalScope = XOneJavascript.getGlobalScope();

		if (globalScope == null)
			XOneJavascript.callObject(callback, args);
		else
		{
			Object self = ScriptableObject.getProperty(globalScope, "self");

			ScriptableObject.putProperty(globalScope, "self", selfObject);
			try
			{
				XOneJavascript.callObject(callback, args);
			}
			finally
			{
				ScriptableObject.putProperty(globalScope, "self", self);
			}

		}
	}
	/**
	 * Calling the object from a script returns a new instance with the same context and app data
	 * but no activity.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return new XoneNFCRuntime(context, appData);
	}
	/**
	 * Removes every entry in the pending-operations file, including stored data, keys and callback
	 * names. apply() writes asynchronously, and the method reports true in every case.
	 */
	@ScriptAllowed
	public boolean clearAllPendingOperations()
	{
		SharedPreferences sp;

		sp = getContext().getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

		if (sp == null)
			return true;

		SharedPreferences.Editor spe;

		spe = sp.edit();
		spe.clear();
		spe.apply();

		return true;
	}
	/**
	 * Arguments are ignored. Stops the shared DnieReader instance for this context; throws below
	 * KitKat.
	 */
	@ScriptAllowed
	@SuppressLint("InlinedApi")
	public XoneNFCRuntime disableDnieReader(Object... args)
	{
		final String callerId = "DisableDnieReader";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException(callerId + "(): Method not available on " +
				"Android versions lower than 4.4.X (KitKat)");

		DnieReader dnieReader = DnieReader.getInstance(getContext());

		dnieReader.stop();

		return this;
	}
	/**
	 * Reads the DNIe options and callbacks from one script object and checks them, and requires a
	 * foreground activity and an enabled NFC adapter. It then configures the shared DnieReader
	 * with this object as its callback and starts it. Results arrive later through onDnieRead,
	 * onDnieReadError and onProgressUpdated.
	 */
	@ScriptAllowed
	@SuppressLint("InlinedApi")
	public XoneNFCRuntime enableDnieReader(Object... args)
	{
		final String callerId = "EnableDnieReader";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException(callerId + "(): Method not available on " +
				"Android versions lower than 4.4.X (KitKat)");


		NativeObject jsObject = (NativeObject) args[0];

		// The callbacks are kept on this instance, so a later call replaces the previous ones.
		jsOnDnieRead = ScriptObjectUtils.getValue(jsObject, "onDnieRead");
		jsOnDnieReadError = ScriptObjectUtils.getValue(jsObject, "onDnieReadError");
		jsOnProgressUpdated = ScriptObjectUtils.getValue(jsObject, "onProgressUpdated");

		String canNumber = ScriptObjectUtils.getString(jsObject, "canNumber", null);
		boolean readEfcom = ScriptObjectUtils.getBoolean(jsObject, "readEfcom", false);
		boolean readProfileData = ScriptObjectUtils.getBoolean(jsObject, "readProfileData", false);
		boolean readUserImage = ScriptObjectUtils.getBoolean(jsObject, "readUserImage", false);
		boolean readSignatureImage = ScriptObjectUtils.getBoolean(jsObject, "readSignatureImage", false);
		boolean readAuthenticationCertificate = ScriptObjectUtils.getBoolean(jsObject,
				"readAuthenticationCertificate", false);
		boolean readSignatureCertificate = ScriptObjectUtils.getBoolean(jsObject,
				"readSignatureCertificate", false);
		String dniePassword = ScriptObjectUtils.getString(jsObject, "password", null);
		int nfcTimeout = ScriptObjectUtils.getInt(jsObject, "timeout", 0);

		// Falls back to the "pin" property when no password is given
		if (TextUtils.isEmpty(dniePassword))
			dniePassword = ScriptObjectUtils.getString(jsObject, "pin", null);

		// onDnieRead and onDnieReadError are required; onProgressUpdated is read but not checked.
		if (jsOnDnieRead == null)
			throw new IllegalArgumentException(callerId + "(): onDnieRead callback function not set");

		if (jsOnDnieReadError == null)
			throw new IllegalArgumentException(callerId + "(): onDnieReadError callback function not set");

		if (TextUtils.isEmpty(canNumber))
			throw new IllegalArgumentException(callerId + "(): canNumber not set");
		else
		{
			int length = canNumber.length();

			// Length 1 to 6 and numeric is what passes. For example, "012345" parses to 12345 and
			// is accepted. "-1" passes the length and the parse but fails the range check; since
			// six digits cannot exceed 999999, the range check effectively rejects negatives.
			if ((length == 0) || (length > DNIE_CAN_NUMBER_LENGTH))
				throw new IllegalArgumentException(callerId + "(): CAN number must be six digits");

			int canNumberInt;

			try
			{
				canNumberInt = Integer.parseInt(canNumber);
			}
			catch (NumberFormatException nfe)
			{
				throw new IllegalArgumentException(callerId + "(): canNumber argument is not a number");
			}

			if ((canNumberInt < 0) || (canNumberInt > 999999))
				throw new IllegalArgumentException(callerId + "(): CAN number must be an integer " +
						"between 000000 and 999999");
		}
		// Reading either certificate needs a password, from "password" or "pin".
		if ((readAuthenticationCertificate || readSignatureCertificate) && TextUtils.isEmpty(dniePassword))
			throw new IllegalArgumentException(callerId + "(): Password must not be empty when " +
					"reading authentication or signature certificates");

		// The foreground activity replaces the one given to the constructor; null means no screen
		// is in front.
		activity = getApp().getFragmentManager();

		if (activity == null)
			throw new IllegalStateException(callerId + "(): Application must be in foreground to use " +
				"this method");

		// Check NFC availability
		getUnsafeNfcAdapter(callerId);

		// Captures "self" now, so the callbacks later run against the object that was current when
		// reading started.
		this.selfObject = getSelfObject();

		(DnieReader.getInstance(getContext())
				.setCanNumber(canNumber)
				.setPassword(dniePassword)
				.setTimeout(nfcTimeout)
				.setReadEfcom(readEfcom)
				.setReadProfileData(readProfileData)
				.setReadUserImage(readUserImage)
				.setReadSignatureImage(readSignatureImage)
				.setReadAuthenticationCertificate(readAuthenticationCertificate)
				.setReadSignatureCertificate(readSignatureCertificate)
				.setCallback(this))
				.start(activity);

		return this;
	}
	/**
	 * Takes one argument, the locking password. On KitKat and later it starts reader mode for
	 * NFC-A and NFC-B with NfcFormatCallback on the foreground screen; older levels throw.
	 */
	@ScriptAllowed
	public XoneNFCRuntime formatNdefTagAsync(Object... args)
	{
		final String callerId = "FormatNdefTagAsync";
		final int sdkInt = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		String lockingPassword = StringUtils.asString(args[0]);

		if (sdkInt >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			// The foreground activity must also be a ScreenController, because it is passed both
			// as the reader-mode Activity and to the callback.
			screenController = (ScreenController)  getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new NfcFormatCallback(screenController, lockingPassword),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
			throw new UnsupportedOperationException(callerId + "(): Not implemented on API levels " +
					"below 19 (Android 4.4)");

		return this;
	}
	/**
	 * Requires a script object with a targetFile. It builds the provisioning JSON, removes escaped
	 * slashes, and asks the BarcodeGenerator runtime object to write a 640x480 QR code with zero
	 * margin to the resolved file.
	 */
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.M)
	public XoneNFCRuntime generateMdmQrCode(Object... args)
	{
		final String callerId = "GenerateMdmQrCode";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		Object arg0 = args[0];

		if (!(arg0 instanceof NativeObject))
			throw new IllegalArgumentException(callerId + "(): First parameter must be a javascript object " +
					"containing MDM NFC provisioning properties");
		else
		{
			NativeObject jsonObject = (NativeObject) arg0;
			String _targetFile = ScriptObjectUtils.getString(jsonObject, "targetFile", null);

			if (TextUtils.isEmpty(_targetFile))
				throw new IllegalArgumentException(callerId + "(): Empty target file");
			else
			{
				AppContext appCtx;

				appCtx = getApp();

				// The target is resolved against the app files path before the payload is built,
				// though no file is written until generate runs.
				File targetFile = Utils.getFileFromPaths(appCtx.getUserAgent(), appCtx.getAppFilesPath(),
						_targetFile, false, 1);

				JSONObject mdmJsonObject = getMdmJson(callerId, jsonObject);
				// The JSON text with literal slashes becomes the QR code content.
				String source = unescapeSlashes(mdmJsonObject);

				BarcodeGenerator gen = (BarcodeGenerator) getObjectFactory().lookupRuntimeObject("BarcodeGenerator");

				gen.setType("qrcode");
				gen.setResolution(640, 480);
				gen.setDestinationFile(targetFile.getAbsolutePath());
				gen.setMargin(0);
				gen.generate(source);
			}
		}
		return this;
	}
	/**
	 * Returns information about the NFC antenna available on host devices with
	 * Android API level >= 34. Returns null if operating system existing
	 * on this device is not 'Android 14' or similar with API level >= 34.
	 *
	 * @return NativeObject
	 */
	@ScriptAllowed
	public NativeObject getAntennaInfo()
	{
		// Returns null below API 34, when the device has no adapter, or when the adapter gives no
		// antenna info. Otherwise it returns an object with deviceWidth, deviceHeight, isFoldable
		// and an allAntennasInfo array of {locationX, locationY}.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return null;

		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());

		if (nfcAdapter == null)
			return null;

		final NfcAntennaInfo nfcAntennaInfo = nfcAdapter.getNfcAntennaInfo();

		if (nfcAntennaInfo == null)
			return null;

		final int deviceWidth = nfcAntennaInfo.getDeviceWidth();
		final int deviceHeight = nfcAntennaInfo.getDeviceHeight();
		final boolean isDeviceFoldable = nfcAntennaInfo.isDeviceFoldable();
		final List<AvailableNfcAntenna> availableNfcAntennas = nfcAntennaInfo.getAvailableNfcAntennas();
		final int size = availableNfcAntennas.size();

		NativeObject jsObject = new NativeObject();

		ScriptObjectUtils.putInt(jsObject, "deviceWidth", deviceWidth);
		ScriptObjectUtils.putInt(jsObject, "deviceHeight", deviceHeight);
		ScriptObjectUtils.putBoolean(jsObject, "isFoldable", isDeviceFoldable);

		final NativeArray allAntennasInfo = new NativeArray(size);

		// One entry per antenna, in the order the platform lists them; with no antennas the array
		// stays empty.
		for (int i = 0; i < size; i++)
		{
			final AvailableNfcAntenna availableNfcAntenna = availableNfcAntennas.get(i);
			final NativeObject availableNfcAntennaObject = new NativeObject();
			final int locationX = availableNfcAntenna.getLocationX();
			final int locationY = availableNfcAntenna.getLocationY();

			ScriptObjectUtils.putInt(availableNfcAntennaObject, "locationX", locationX);
			ScriptObjectUtils.putInt(availableNfcAntennaObject, "locationY", locationY);
			// Index-based putProperty fills the preallocated array slot by slot.
			ScriptableObject.putProperty(allAntennasInfo, i, availableNfcAntennaObject);
		}

		ScriptObjectUtils.putArray(jsObject, "allAntennasInfo", allAntennasInfo);

		return jsObject;
	}
	/**
	 * Returns "" as the default method name.
	 */
	@Override
	public String getDefaultMethod()
	{
		return "";
	}
	/**
	 * Matches the name in lowercase; names with no metadata entry yield null.
	 */
	@Override
	public NamedNode GetTypeInfo(String functionName)
	{
		String name = functionName.toLowerCase(Locale.US);

		if (mapTypeInfo.containsKey(name))
			return mapTypeInfo.get(name);

		return null;
	}
	/**
	 * Returns null for every property name and argument set.
	 */
	@Override
	public Object GetPropertyManager(String property_name, Object[] args)
	{
		return null;
	}
	@Override
	public String getName()
	{
		return "NFCRuntime";
	}
	/**
	 * With app data present, it must be a ScriptRuntime2, since the cast is unconditional.
	 */
	@Override
	public ExecutionContext getScope()
	{
		return (appData == null) ? null : ((ScriptRuntime2) appData).getExecutionContext();
	}
	/**
	 * Lowercases the name before the switch, so "ReadNdefMessageAsync" and "readndefmessageasync"
	 * reach the same method. nodeType is ignored, and an unknown name throws
	 * IllegalArgumentException.
	 */
	@Override
	public Object Invoke(String functionName, int nodeType, Object[] args)
	{
		String name = functionName.toLowerCase(Locale.US);

		switch (name)
		{
			case "readmifareclassicasync":
				return readMifareClassicAsync(args);
			case "readmifareultralightasync":
				return readMifareUltralightAsync(args);
			case "writemifareclassicasync":
				return writeMifareClassicAsync(args);
			case "writemifareultralightasync":
				return writeMifareUltralightAsync(args);
			case "writendefmessageasync":
				return writeNdefMessageAsync(args);
			case "writendefformatableasync":
				return writeNdefFormatableAsync(args);
			case "setontagdiscoveredcallback":
				return setOnTagDiscoveredCallback(args);
			case "readndefmessageasync":
				return readNdefMessageAsync(args);
			case "installmdm":
				return installMdm(args);
			case "writemdmtag":
				return writeMdmTag(args);
			case "enabledniereader":
				return enableDnieReader(args);
			case "disabledniereader":
				return disableDnieReader(args);
			case "startndeftagemulation":
				return startNdefTagEmulation(args);
			case "stopndeftagemulation":
				return stopNdefTagEmulation(args);
			case "clearallpendingoperations":
				return clearAllPendingOperations();
			case "isenabled":
				return isEnabled();
			case "isavailable":
				return isAvailable();
			case "getantennainfo":
				return getAntennaInfo();
		}
		throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName +
				" not implemented.");
	}
	/**
	 * Builds the provisioning NDEF message and delivers it by the "method" property:
	 * "emulate_tag", "android_beam" or the default "any". The message is built, and so fully
	 * checked, before the method name is checked, so bad provisioning settings are reported first.
	 */
	@ScriptAllowed
	public XoneNFCRuntime installMdm(Object... args)
	{
		final String callerId = "InstallMdm";
		final String emulateTag = "emulate_tag";
		final String androidBeam = "android_beam";
		final String any = "any";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		Object arg = args[0];

		if (!(arg instanceof NativeObject))
			throw new IllegalArgumentException(callerId + "(): First parameter must be a javascript object " +
					"containing MDM NFC provisioning properties");
		else
		{
			NativeObject jsonObject = (NativeObject) arg;
			// A missing "method" property yields "any"; a property set to empty text reaches the
			// check below and throws.
			String method = ScriptObjectUtils.getString(jsonObject, "method", any);

			final NdefMessage ndefMessage = getMdmNdefMessage(callerId, jsonObject);

			if (TextUtils.isEmpty(method))
				throw new IllegalArgumentException("Empty install method argument");

			switch (method)
			{
				case emulateTag:
					installMdmWithEmulatedTag(ndefMessage);
					break;
				case androidBeam:
					// In this branch the Beam result is not checked, so no fallback happens.
					installMdmWithAndroidBeam(ndefMessage);
					break;
				case any:
					// Falls back to tag emulation when Android Beam cannot be used
					if (!installMdmWithAndroidBeam(ndefMessage))
						installMdmWithEmulatedTag(ndefMessage);

					break;
				default:
					throw new IllegalArgumentException("Unknown install method " + method);
			}
		}
		return this;
	}
	/**
	 * True when an adapter exists, even if NFC is switched off.
	 */
	@ScriptAllowed
	public boolean isAvailable()
	{
		return (NfcAdapter.getDefaultAdapter((Context) getApp()) != null);
	}
	/**
	 * False when there is no adapter, otherwise the adapter's on/off state.
	 */
	@ScriptAllowed
	public boolean isEnabled()
	{
		NfcAdapter nfcAdapter;

		nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());

		if (nfcAdapter == null)
			return false;
		else
			return nfcAdapter.isEnabled();
	}
	/**
	 * Wraps the read data for scripts and passes it to onDnieRead with the captured "self".
	 */
	@Override
	public void onDnieRead(DnieReadData selectableView)
	{
		invokeCallback(jsOnDnieRead, new ScriptDnieReadResult(getAppData(), selectableView));
	}
	/**
	 * Logs the stack trace, then calls onDnieReadError with the message ("" if absent) and an
	 * error code.
	 */
	@Override
	public void onDnieReadError(Exception e)
	{
		e.printStackTrace();

		String sMessage;

		sMessage = e.getMessage();

		int errorCode;
		errorCode = ERROR_CODE_DNIE_GENERIC;

		if (TextUtils.isEmpty(sMessage))
			sMessage = "";

		// The default code 1000 is overridden by class: ChannelSetupException gives 1001 and
		// InvalidPasswordException gives 1002.
		if (e instanceof ChannelSetupException)
			errorCode = ERROR_CODE_DNIE_INVALID_CAN;

		if (e instanceof InvalidPasswordException)
			errorCode = ERROR_CODE_DNIE_INVALID_DNIE_PASSWORD;

		invokeCallback(jsOnDnieReadError, sMessage, errorCode);
	}
	@Override
	public void onProgressUpdated(int prog, String s)
	{
		// The script callback receives the text first and the progress value second, the reverse
		// of this method's parameter order.
		invokeCallback(jsOnProgressUpdated, s, prog);
	}
	/**
	 * Takes the blocks to read, a callback node name and an optional keys file. KitKat and later
	 * start reader mode with MifareClassicReadCallback; older levels store the request as a
	 * pending read in preferences.
	 */
	@ScriptAllowed
	public XoneNFCRuntime readMifareClassicAsync(Object... args)
	{
		final String callerId = "ReadMifareClassicAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgRange(callerId, args, 2, 3);

		List<?> readBlocks = fromScriptArray(args[0]);
		String callBackNode = StringUtils.asString(args[1]);
		MifareKeys mifareKeys;

		mifareKeys = null;

		String sKeysFile;

		// When a keys file is given it is loaded before any NFC check, so a missing file fails
		// first.
		if (args.length > 2)
		{
			sKeysFile = StringUtils.asStringOrDefault(args[2], null);
			mifareKeys = getMifareKeys(callerId, sKeysFile);
		}

		Context context = getContext();

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			final ScreenController screen = (ScreenController) getApp().getFragmentManager();
			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screen,
							new MifareClassicReadCallback(context, callBackNode, readBlocks, mifareKeys),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			StringBuilder sb;

			sb = new StringBuilder();

			int i;

			// Joins the block values with ';'; blocks [4, 5] are stored as "4;5", and an empty
			// list stores "".
			for (i = 0; i < readBlocks.size(); i++)
			{
				if (sb.length() > 0)
					sb.append(";");

				sb.append(StringUtils.asString(readBlocks.get(i)));
			}

			setValue(context, NFC_TYPE, MifareClassic.class.getName());
			setValue(context, BLOCKS_TAG, sb.toString());
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "0");

			// Keys are stored only when a keys file was given; otherwise any keys already stored
			// stay in place.
			if (mifareKeys != null)
				setValue(context, MIFARE_KEYS, mifareKeys.getKeys());
		}

		return this;
	}
	/**
	 * Takes a page index and a callback node name. KitKat and later start reader mode with
	 * MifareUltralightReadCallback; older levels store the page index as a pending read.
	 */
	@ScriptAllowed
	public XoneNFCRuntime readMifareUltralightAsync(Object... args)
	{
		final String callerId = "ReadMifareUltralightAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 2);

		// The first argument is converted to an int by NumberUtils before use.
		int pageIndex = NumberUtils.toInt(args[0]);
		String callBackNode = StringUtils.asString(args[1]);
		Context context = getContext();

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			screenController = (ScreenController) getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new MifareUltralightReadCallback(context, callBackNode, pageIndex),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			setValue(context, NFC_TYPE, MifareUltralight.class.getName());
			setValue(context, BLOCKS_TAG, String.valueOf(pageIndex));
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "0");
		}

		return this;
	}
	/**
	 * Takes only a callback node name. KitKat and later start reader mode with NdefReadCallback;
	 * older levels store an Ndef pending read without a block list.
	 */
	@ScriptAllowed
	public XoneNFCRuntime readNdefMessageAsync(Object... args)
	{
		final String callerId = "ReadNdefMessageAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		String callBackNode = StringUtils.asString(args[0]);
		Context context = getContext();

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			screenController = (ScreenController) getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new NdefReadCallback(context, callBackNode),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			setValue(context, NFC_TYPE, Ndef.class.getName());
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "0");
		}

		return this;
	}
	/**
	 * Accepts either a callback directly or an object with "callback" and an optional "window".
	 * The window defaults to the foreground activity and must be a ScreenController that is not
	 * destroyed. A null callback turns reader mode off; otherwise reader mode covers NFC-A, B, F,
	 * V and barcode tags with TagDiscoveredCallback.
	 */
	@ScriptAllowed
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public XoneNFCRuntime setOnTagDiscoveredCallback(Object... args)
	{
		final String callerId = "SetOnTagDiscoveredCallback";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException(callerId + "(): Unsupported method on Android " +
					"API levels below 19");

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		Object arg;

		arg = args[0];

		AppContext appCtx;

		appCtx = getApp();

		Object callback;
		Object activity;

		if (arg instanceof NativeObject)
		{
			NativeObject jsObject = (NativeObject) arg;

			callback = ScriptObjectUtils.getValue(jsObject, "callback", null);
			activity = ScriptObjectUtils.getValue(jsObject, "window", null);
		}
		else
		{
			callback = arg;
			activity = null;
		}

		// With no window given, the current foreground activity is used.
		if (activity == null)
			activity = appCtx.getFragmentManager();

		if (!(activity instanceof ScreenController))
		{
			throw new IllegalStateException(callerId + "(): An edit view must be visible in order to " +
					"use this method");
		}
		else
		if (((ScreenController) activity).isDestroyed())
		{
			throw new IllegalStateException(callerId + "(): An edit view must be visible in order to " +
					"use this method, but the edit view is destroyed");
		}

		IXoneObject self;

		// The callback keeps the "self" current at registration, for use when a tag is discovered
		// later.
		self = getSelfObject();

		NfcAdapter nfcAdapter;

		// The default adapter is used without the availability and enabled checks that the other
		// operations apply.
		nfcAdapter = NfcAdapter.getDefaultAdapter((Context) appCtx);

		Bundle bundle;

		bundle = new Bundle();

		// Passing null as the callback is how a script stops listening on that screen.
		if (callback == null)
			nfcAdapter.disableReaderMode((Activity) activity);
		else
		{
			nfcAdapter.enableReaderMode((Activity) activity,
					new TagDiscoveredCallback(context, appData, (ScreenController) activity, self, callback),
					NfcAdapter.FLAG_READER_NFC_A |
							NfcAdapter.FLAG_READER_NFC_B |
							NfcAdapter.FLAG_READER_NFC_F |
							NfcAdapter.FLAG_READER_NFC_V |
							NfcAdapter.FLAG_READER_NFC_BARCODE,
					bundle);

		}

		return this;
	}
	/**
	 * Builds a text or URI NDEF message from the script object and starts tag emulation. Defaults
	 * are: ndefType "text", ndefData "", oneShot true, an empty password, read allowed, write not
	 * allowed, size 32767.
	 */
	@ScriptAllowed
	public XoneNFCRuntime startNdefTagEmulation(Object... args)
	{
		final String callerId = "StartEmulateNdefTag";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		NativeObject jsObject = (NativeObject) args[0];
		String ndefType = ScriptObjectUtils.getString(jsObject, "ndefType", "text");
		String ndefData = ScriptObjectUtils.getString(jsObject, "ndefData", "");

		boolean oneShot;
		byte[] password;
		boolean readAllowed;
		boolean writeAllowed;
		int size;

		oneShot = ScriptObjectUtils.getBoolean(jsObject, "oneShot", true);
		password = ScriptObjectUtils.getBytes(jsObject, "password", new byte[0]);
		readAllowed = ScriptObjectUtils.getBoolean(jsObject, "readAllowed", true);
		writeAllowed = ScriptObjectUtils.getBoolean(jsObject, "writeAllowed", false);
		size = ScriptObjectUtils.getInt(jsObject, "size", 32767);

		NdefMessage ndefMessage;

		// Only "uri" and "text" are accepted. The message is built before the API level check, so
		// an unknown type is reported even on older devices.
		switch (ndefType)
		{
			case "uri":
				ndefMessage = NdefMessageFactory.createUri(null, ndefData);
				break;
			case "text":
				ndefMessage = NdefMessageFactory.createText(ndefData);
				break;
			default:
				throw new IllegalArgumentException("Unknown NDEF message type: " + ndefType);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException("Not available on API levels below 19 (Android KitKat)");

		Context ctx;

		ctx = getContext();

		NdefEmulationBuilder builder;

		builder = new NdefEmulationBuilder()
				.setSize(size)
				.setPassword(password)
				.setReadAllowed(readAllowed)
				.setWriteAllowed(writeAllowed)
				.setOneShot(oneShot)
				.setMessage(ndefMessage);

		builder.build().start(ctx);

		return this;
	}
	/**
	 * Does nothing below KitKat; otherwise asks the emulator service to stop.
	 */
	@ScriptAllowed
	@SuppressLint("InlinedApi")
	public XoneNFCRuntime stopNdefTagEmulation(Object... args)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return this;

		NdefTagEmulatorService.stopEmulation(getContext());

		return this;
	}
	@Override
	@ScriptAllowed
	public String toString()
	{
		return "NFC script object";
	}
	/**
	 * Requires a script object with the provisioning properties and optional onSuccess and
	 * onFailure callbacks. It checks the adapter, builds the provisioning message, then enables
	 * NFC-A reader mode without platform sounds. MdmWriteCallback writes the message to the next
	 * tag and reports the outcome.
	 */
	@ScriptAllowed
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.M)
	public XoneNFCRuntime writeMdmTag(Object... args)
	{
		final String callerId = "WriteMdmTag";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 1);

		Object arg = args[0];

		if (!(arg instanceof NativeObject))
			throw new IllegalArgumentException(callerId + "(): First parameter must be a javascript object " +
					"containing MDM NFC provisioning properties");
		else
		{
			FragmentActivity activity;

			NativeObject jsonObject = (NativeObject) arg;
			activity = getApp().getFragmentManager();

			// The adapter is checked before the message is built, so an NFC problem is reported
			// ahead of bad provisioning settings.
			NfcAdapter nfcAdapter = getUnsafeNfcAdapter(callerId);
			NdefMessage ndefMessage = getMdmNdefMessage(callerId, jsonObject);

			Object onSuccess;
			Object onFailure;

			onSuccess = ScriptObjectUtils.getValue(jsonObject, "onSuccess");
			onFailure = ScriptObjectUtils.getValue(jsonObject, "onFailure");

			IXoneObject self;

			// The callbacks run later with the "self" that was current when writing was requested.
			self = getSelfObject();

			final MdmWriteCallback nfcCallback;

			nfcCallback = new MdmWriteCallback(activity, self, onSuccess, onFailure, ndefMessage);

			nfcAdapter.enableReaderMode(activity, nfcCallback, NfcAdapter.FLAG_READER_NFC_A |
				NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);

		}
		return this;
	}
	/**
	 * Takes the blocks, the data per block, a callback node name and an optional keys file. KitKat
	 * and later start reader mode with MifareClassicWriteCallback; older levels store the request
	 * as a pending write.
	 */
	@ScriptAllowed
	public XoneNFCRuntime writeMifareClassicAsync(Object... args)
	{
		final String callerId = "WriteMifareClassicAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgRange(callerId, args, 3, 4);

		List<?> writeBlocks = fromScriptArray(args[0]);
		List<?> writeData = fromScriptArray(args[1]);
		String callBackNode = StringUtils.asString(args[2]);
		MifareKeys mifareKeys;

		mifareKeys = null;

		String sKeysFile;

		if (args.length > 3)
		{
			sKeysFile = StringUtils.asStringOrDefault(args[3], null);
			mifareKeys = getMifareKeys(callerId, sKeysFile);
		}

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			screenController = (ScreenController) getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new MifareClassicWriteCallback(screenController, callBackNode,
									writeBlocks, writeData, mifareKeys),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			StringBuilder sb;

			sb = new StringBuilder();

			// Block index
			for (int i = 0; i < writeBlocks.size(); i++)
			{
				if (sb.length() > 0)
					sb.append(";");

				sb.append(StringUtils.asString(writeBlocks.get(i)));
			}

			Context context = getContext();

			// One data entry per block, paired by position. For blocks [4, 5, 6] and data ["A",
			// "B"], data.0 = "A", data.1 = "B" and data.2 = ""; data beyond the block count is not
			// stored.
			for (int i = 0; i < writeBlocks.size(); i++)
			{
				if (writeData.size() > i)
					setValue(context, DATA_TAG, StringUtils.asString(writeData.get(i)), i);
				else
					setValue(context, DATA_TAG, "", i);
			}

			setValue(context, NFC_TYPE, MifareClassic.class.getName());
			setValue(context, BLOCKS_TAG, sb.toString());
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "1");

			if (mifareKeys != null)
				setValue(context, MIFARE_KEYS, mifareKeys.getKeys());
		}

		return this;
	}
	/**
	 * Takes the data list and a callback node name. KitKat and later start reader mode with
	 * MifareUltralightWriteCallback; older levels store one data entry per position and no block
	 * list.
	 */
	@ScriptAllowed
	public XoneNFCRuntime writeMifareUltralightAsync(Object... args)
	{
		final String callerId = "WriteMifareUltralightAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 2);

		List<?> writeData = fromScriptArray(args[0]);
		String callBackNode = StringUtils.asString(args[1]);

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			screenController = (ScreenController) getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new MifareUltralightWriteCallback(screenController, callBackNode, writeData),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			String data;
			Context context;
			final String tagType = MifareUltralight.class.getName();
			context = getContext();

			for (int i = 0; i < writeData.size(); i++)
			{
				data = StringUtils.asString(writeData.get(i));

				// Empty items are stored as "" so every position from 0 to size - 1 has an entry.
				if (TextUtils.isEmpty(data))
					data = "";

				setValue(context, DATA_TAG, data, i);
			}

			setValue(context, NFC_TYPE, tagType);
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "1");
		}

		return this;
	}
	/**
	 * Unlike the other operations, this one always records a pending write in preferences, at
	 * every API level, and never starts reader mode. The first argument is the payload and the
	 * second the callback node name.
	 */
	@ScriptAllowed
	@SuppressLint("InlinedApi")
	public XoneNFCRuntime writeNdefFormatableAsync(Object... args)
	{
		final String callerId = "WriteNdefFormatableAsync";

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 2);

		Context context;

		context = getContext();

		setValue(context, NFC_TYPE, NdefFormatable.class.getName());
		setValue(context, DATA_TAG, StringUtils.asString(args[0]));
		setValue(context, CALLBACK_NODE_TAG, StringUtils.asString(args[1]));
		setValue(context, NFC_WRITE_CHECK, "1");

		return this;
	}
	/**
	 * Takes the message text and a callback node name. KitKat and later start reader mode with
	 * NdefWriteCallback; older levels store the text under DATA_TAG as a pending write.
	 */
	@ScriptAllowed
	public XoneNFCRuntime writeNdefMessageAsync(Object... args)
	{
		final String callerId = "WriteNdefMessageAsync";
		final int sdkVersion = Build.VERSION.SDK_INT;

		Utils.checkArgsNotNull(callerId, args);
		Utils.checkArgCount(callerId, args, 2);

		String _xml = StringUtils.asString(args[0]);
		String callBackNode = StringUtils.asString(args[1]);

		if (sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			ScreenController screenController;

			screenController = (ScreenController) getApp().getFragmentManager();

			getUnsafeNfcAdapter(callerId)
					.enableReaderMode((Activity) screenController,
							new NdefWriteCallback(screenController, callBackNode, _xml),
							NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
							null);
		}
		else
		{
			// The stored type is the NdefMessage class name, unlike the Ndef class name used for
			// pending NDEF reads.
			String tagType = NdefMessage.class.getName();
			Context context = getContext();

			setValue(context, NFC_TYPE, tagType);
			setValue(context, DATA_TAG, _xml);
			setValue(context, CALLBACK_NODE_TAG, callBackNode);
			setValue(context, NFC_WRITE_CHECK, "1");
		}

		return this;
	}

	/**
	 * Serializes the given properties in java properties format, as UTF-8 bytes.
	 *
	 * @return the serialized properties
	 */
	private static synchronized byte[] store(Properties adminExtras)
	{
		// Falls back to "\n" when the system line separator is empty or unset.
		String lineSeparator = System.getProperty("line.separator");

		if (TextUtils.isEmpty(lineSeparator))
			lineSeparator = "\n";

		List<Byte> bytes = new ArrayList<>();

		// The header is two comment lines, "#" and then "#" followed by the current date, matching
		// the layout Properties.store produces with a null comment.
		addAll(bytes, "#");
		addAll(bytes, lineSeparator);
		addAll(bytes, "#");
		addAll(bytes, (new Date()).toString());
		addAll(bytes, lineSeparator);

		// Entries come in the table's iteration order, which is not tied to insertion order.
		for (Map.Entry<Object, Object> entry : adminExtras.entrySet())
		{
			String key, value;

			// The casts need String keys and values; setProperty, used for every entry of
			// provisioningProps, only puts strings.
			key = (String) entry.getKey();
			value = (String) entry.getValue();

			if (value == null)
				throw new NullPointerException("Value cannot be null");

			String escapedKey = escape(key, true);
			String escapedValue = escape(value, false);

			// Keys and values go through escape, so after the header each line is ASCII
			// "key=value".
			String encodedEntry = escapedKey + "=" + escapedValue;

			addAll(bytes, encodedEntry);
			addAll(bytes, lineSeparator);
		}

		return toByteArray(bytes);
	}
	/**
	 * Writes asynchronously through apply(); if no preferences object is returned the value is
	 * dropped.
	 */
	public static void setValue(Context context, String key, String value)
	{
		SharedPreferences sp;

		sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

		if (sp == null)
			return;

		SharedPreferences.Editor spe;

		spe = sp.edit();
		spe.putString(key, value);
		spe.apply();
	}

	/**
	 * Strips at most one leading and one trailing quote, of either kind and independently, then
	 * wraps the result in double quotes. "'Lab\"" becomes "\"Lab\"", and a lone "\"" becomes
	 * "\"\"".
	 */
	private String prepareSsid(String wifiSsid)
	{
		// Remove potential starting/ending double or quotes
		if (wifiSsid.startsWith("\"") || wifiSsid.startsWith("'"))
			wifiSsid = wifiSsid.substring(1);

		if (wifiSsid.endsWith("\"") || wifiSsid.endsWith("'"))
			wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);

		// Ssid: Extra quotes required
		return "\"" + wifiSsid + "\"";

	}

	/**
	 * Encodes text as URL safe base64 without line wraps.
	 *
	 * @param text Text to encode
	 */
	private String toBase64(String text)
	{
		// Since TextUtils.isEmpty() does a null check
		// NO need to check null again
		if (TextUtils.isEmpty(text))
			text = "";

		byte[] buffer;

		// KitKat and later use the StandardCharsets constant; older levels use the named charset
		// and rethrow its checked exception through ExceptionWrapper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			buffer = text.getBytes(StandardCharsets.UTF_8);
		else
		{
			try
			{
				buffer = text.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw ExceptionWrapper.wrap(e);
			}
		}

		// URL-safe output uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line breaks;
		// '=' padding is kept.
		return Base64.encodeToString(buffer, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Reads the whole file and returns its contents as a UTF-8 string.
	 *
	 * @param file File to read
	 */
	public static String readFile(File file)
	{
		InputStream in = null;

		try
		{
			byte[] buffer;

			try
			{
				in = new FileInputStream(file);

				// For a file stream, available() gives the bytes left in the file, which sizes the
				// buffer for a single read.
				int size = in.available();

				buffer = new byte[size];

				// The file must fill the buffer in one read and then be at end of file; either
				// check failing throws IOException.
				if (in.read(buffer) != size)
					throw new IOException("Error, unexpected number of bytes read");
				else
				if (in.read() != -1)
					throw new IOException("Error, end of file not reached");
				else
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					return new String(buffer, StandardCharsets.UTF_8);
				else
					return new String(buffer, "UTF-8");
			}
			catch (Exception e)
			{
				// Any failure, including opening the file, is rethrown as an unchecked
				// RuntimeException.
				throw new RuntimeException(e);
			}
		}
		finally
		{
			// The stream is closed whether reading succeeds or fails.
			Utils.closeQuietly(in);
		}
	}
	/**
	 * Calls NfcAdapter.setNdefPushMessage by reflection; the empty array adds no further
	 * activities beyond the given one.
	 */
	private void setNdefPushMessage(NfcAdapter nfcAdapter, NdefMessage ndefMessage, Activity activity)
	{
		final Method method;

		method = ReflectionUtils.getMethod(NfcAdapter.class, "setNdefPushMessage", NdefMessage.class,
				Activity.class, Activity[].class);
		ReflectionUtils.invokeVoid(nfcAdapter, method, ndefMessage, activity, new Activity[] { });
	}
	/**
	 * Same reflective pattern as setNdefPushMessage, registering a callback that supplies the
	 * message on demand.
	 */
	@SuppressLint("NewApi")
	private void setNdefPushMessageCallback(NfcAdapter nfcAdapter, NfcAdapter.CreateNdefMessageCallback callback,
											Activity activity)
	{
		final Method method;

		method = ReflectionUtils.getMethod(NfcAdapter.class, "setNdefPushMessageCallback",
				NfcAdapter.CreateNdefMessageCallback.class, Activity.class, Activity[].class);
		ReflectionUtils.invokeVoid(nfcAdapter, method, callback, activity, new Activity[] { });
	}

	/**
	 * The stored key is key + "." + index, e.g. DATA_TAG at index 2 is
	 * "com.pelvera.nfc.ViewTag.data.2". A missing value yields "".
	 */
	public static String getValue(Context context, String key, int index)
	{
		SharedPreferences sp;

		sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

		if (sp == null)
			return "";

		String result = sp.getString(key + "." + index, "");
		return TextUtils.isEmpty(result) ? "" : result;
	}
	/**
	 * Counterpart of the indexed getValue: stores under key + "." + index and writes
	 * asynchronously through apply().
	 */
	public static void setValue(Context context, String key, String value, int index)
	{
		SharedPreferences sp;

		sp = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

		if (sp == null)
			return;

		SharedPreferences.Editor spe;

		spe = sp.edit();
		spe.putString(key + "." + index, value);
		spe.apply();
	}
}

/*
 * Gives scripts access to the device's consumer infrared transmitter: whether one is present,
 * which carrier frequency ranges it supports, and sending a pattern. Each of the three script
 * operations first runs the same availability check, so on devices without an emitter they return
 * false or an empty array instead of failing. The ConsumerIrManager system service is looked up on
 * each use rather than cached. Invoke dispatches script calls by lower-cased name, and calling the
 * object as a function through call creates a new instance over the same context and app data.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.NumberUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class IrManager extends BaseFunction implements IRuntimeObject {
	private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

	private final Context context;
	private final IXoneApp appData;

	public IrManager(final Context context, final IXoneApp appData) {
		// Only the application context is kept, so this script object holds no reference to the
		// Context passed in, such as an activity.
		this.context = context.getApplicationContext();
		this.appData = appData;
		XOneJavascript.addFunctions(this);
	}

	private static Map<String, NamedNode> createTypeInfoData() {
		final Map<String, NamedNode> map = new Hashtable<String, NamedNode>();
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("IsIrHardwareAvailable", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("Transmit", Modes.MODE_SINGLE);
			sig.addParameter("CarrierFrequency", 2, false);
			sig.addParameter("Pattern", 7, false);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		{
			final FunctionInfoBuilder sig = new FunctionInfoBuilder("GetCarrierFrequencies", Modes.MODE_SINGLE);
			map.put(sig.getName().toLowerCase(Locale.US), sig);
		}
		return map;
	}

	@SuppressLint("NewApi")
	private ConsumerIrManager getConsumerIrManager() {
		// CONSUMER_IR_SERVICE exists only from API 19, and this lookup runs only after the KITKAT
		// check in isIrHardwareAvailableInternal has passed.
		final Object service = context.getSystemService(Context.CONSUMER_IR_SERVICE);
		return (android.hardware.ConsumerIrManager) service;
	}

	private boolean isIrHardwareAvailableInternal() {
		// Checks run in order: platform version, declared IR feature, presence of the service,
		// then hasIrEmitter; the first failing step returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return false;
		final PackageManager pm = context.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR))
			return false;

		final ConsumerIrManager cim = getConsumerIrManager();
		if (cim == null)
			return false;

		return cim.hasIrEmitter();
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
		final String key = methodOrFunctionName.toLowerCase(Locale.US);

		switch (key) {
		case "isirhardwareavailable":
			return isIrHardwareAvailable();

		case "getcarrierfrequencies":
			return getCarrierFrequencies();

		case "transmit":
			return transmit(inArg);

		default:
			throw new IllegalArgumentException(getName() + ": Function/method/property " + methodOrFunctionName + " not implemented.");
		}
	}

	@Override
	public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		return new IrManager(context, appData);
	}

	@ScriptAllowed
	@SuppressLint("NewApi")
	public NativeArray getCarrierFrequencies() {
		// Without usable hardware the result is an empty script array rather than null.
		if (!isIrHardwareAvailableInternal())
			return new NativeArray(0L);

		final android.hardware.ConsumerIrManager.CarrierFrequencyRange[] frequencies = getConsumerIrManager().getCarrierFrequencies();
		final List<NativeObject> resultList = new ArrayList<NativeObject>();

		// Each supported range becomes an object with min and max in hertz, and null entries are
		// skipped, so one range from 30000 to 60000 yields [{min: 30000, max: 60000}].
		for (final android.hardware.ConsumerIrManager.CarrierFrequencyRange freq : frequencies) {
			if (freq == null)
				continue;
			final NativeObject freqRangeJS = new NativeObject();
			ScriptObjectUtils.putInt(freqRangeJS, "min", freq.getMinFrequency());
			ScriptObjectUtils.putInt(freqRangeJS, "max", freq.getMaxFrequency());
			resultList.add(freqRangeJS);
		}

		return ScriptConverters.listToScriptArray(resultList);
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public String getName() {
		return "IrManager";
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@ScriptAllowed
	public boolean isIrHardwareAvailable() {
		return isIrHardwareAvailableInternal();
	}

	@ScriptAllowed
	@Override
	public String toString() {
		return "IrManager";
	}

	@ScriptAllowed
	@SuppressLint("NewApi")
	public boolean transmit(final Object... inArg) {
		// The hardware check precedes argument validation, so without an emitter Transmit returns
		// false even for missing or malformed arguments.
		if (!isIrHardwareAvailableInternal())
			return false;

		Utils.checkArgsNotNull("Transmit", inArg);
		Utils.checkArgCount("Transmit", inArg, 2);

		final int carrierFrequency = NumberUtils.toInt(inArg[0]);
		// The pattern must be a script array; it becomes the int[] of alternating on and off
		// durations in microseconds that ConsumerIrManager.transmit takes, for example 38000 with
		// [9000, 4500, 560]. Any other type fails at the cast.
		final int[] pattern = ScriptConverters.toIntArray((NativeArray) inArg[1]);
		final ConsumerIrManager cim = getConsumerIrManager();
		cim.transmit(carrierFrequency, pattern);
		// true means only that transmit returned without throwing; nothing here reports whether a
		// receiver got the signal.
		return true;
	}

	@Override
	public Object GetPropertyManager(final String memberName, final Object[] args) {
		return null;
	}
}

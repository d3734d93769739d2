/*
 * Exposes battery, traffic, OpenGL and mobile-network readings of the device to scripts as a
 * callable runtime object. Scripts reach the data by name through Invoke, which sends action 2 to
 * a case-insensitive switch in GetProperty, or by calling the public getters directly. A
 * per-instance table built by createTypeInfoData describes the twelve readable property names, and
 * GetTypeInfo reads it when GetPropertyManager wraps a property for the script runtime. Battery
 * readings query the sticky battery broadcast on every call, traffic readings go to TrafficStats,
 * and network readings go to the system TelephonyManager, so no values are cached between calls.
 */
package com.pelvera.android.script.runtimeobjects;
import typeinfo.FunctionInfoBuilder;

import app.permissions.PermissionsManager;

import vbs.runtime.PropertyRuntimeObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import intents.IntentExtras;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GSM;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

/**
 * Extends the Rhino BaseFunction so scripts can call the object itself, and implements the
 * runtime-object contract used for property access by name.
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.FROYO)
@Keep
public final class DeviceInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Holds the application context, taken in the constructor, that is used for system services,
     * broadcasts and the app's uid.
     */
    private final Context context;
    /**
     * Provides the execution context returned by getScope and is handed to every
     * PropertyRuntimeObject and to each new instance built by call.
     */
    private final ScriptRuntime2 scriptRuntime;
    /**
     * Filled by the field initializer before the constructor body runs; the keys keep the exact
     * mixed case of each property name, for example "BatteryLevel".
     */
    private final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    /**
     * Takes any context but keeps only its application context, which lives as long as the process
     * rather than as long as a screen.
     */
    public DeviceInfo(final Context context, final ScriptRuntime2 scriptRuntime) {

        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        // Runs last, after both fields are set, and passes the finished instance to addFunctions.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Serves reads from Invoke; the name is matched without regard to case, so "BatteryLevel" and
     * "BATTERYLEVEL" reach the same getter.
     */
    private Object GetProperty(final String propName) {
        // Locale.US keeps the lowering independent of the device language, where some locales
        // would change letters such as I.
        final String lowerPropName = propName.toLowerCase(Locale.US);

        switch (lowerPropName) {
            case "mobilenetworksignalstrength":
                return getMobileNetworkSignalStrength();
            case "rxbytes":
                return getRxBytes();
            case "txbytes":
                return getTxBytes();
            case "thisapplicationrxbytes":
                return getThisApplicationRxBytes();
            case "thisapplicationtxbytes":
                return getThisApplicationTxBytes();
            case "batterytemperature":
                return getBatteryTemperature();
            case "batterylevel":
                return getBatteryLevel();
            // Both spellings are aliases and return the same scale value from getBatteryMaxLevel.
            case "batterymaxlevel":
            case "batteryscale":
                return getBatteryMaxLevel();
            case "batteryvoltage":
                return getBatteryVoltage();
            case "batterylevelpercentage":
                return getBatteryLevelPercentage();
            case "connectedmobilenetworktype":
                return getConnectedMobileNetworkType();
        }

        // Reached for any name not in the switch, including getters such as OpenGlVersion,
        // ArCompatible and MobileNetworkState that are callable only as methods.
        throw new IllegalArgumentException(getName() + ": Property " + propName + " not implemented.");
    }

    /**
     * Every property is read-only: this throws for each name and never uses its arguments.
     */
    private void SetProperty(final String propName, final Object[] args) {
        throw new UnsupportedOperationException(getName() + ": Operation not implemented");
    }

    /**
     * Each entry pairs a property name with a FunctionInfoBuilder in MODE_MULTI, keyed by that
     * builder's own name, so a name added to GetProperty needs a matching entry here to have type
     * info.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        final Map<String, NamedNode> typeInfoData = new Hashtable<>();
        FunctionInfoBuilder signature2;

        signature2 = new FunctionInfoBuilder("BatteryLevelPercentage", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("BatteryLevel", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("BatteryMaxLevel", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("BatteryScale", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("BatteryTemperature", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("BatteryVoltage", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("TxBytes", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("RxBytes", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("ThisApplicationTxBytes", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("ThisApplicationRxBytes", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("MobileNetworkSignalStrength", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        signature2 = new FunctionInfoBuilder("ConnectedMobileNetworkType", Modes.MODE_MULTI);
        typeInfoData.put(signature2.getName(), signature2);

        return typeInfoData;
    }

    /**
     * Casts the activity service after an instanceof check and throws
     * UnsupportedOperationException when the service is missing or of another type, so callers
     * never receive null.
     */
    private ActivityManager getActivityManager() {
        final Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);

        if (systemService instanceof ActivityManager)
            return (ActivityManager) systemService;

        throw new UnsupportedOperationException("Cannot obtain ActivityManager service instance");
    }

    /**
     * Same pattern as getActivityManager: the telephony service is returned only when it really is
     * a TelephonyManager, otherwise an UnsupportedOperationException is raised.
     */
    private TelephonyManager getTelephonyManager() {
        final Object systemService = context.getSystemService(Context.TELEPHONY_SERVICE);

        if (systemService instanceof TelephonyManager)
            return (TelephonyManager) systemService;

        throw new UnsupportedOperationException("Cannot obtain TelephonyManager service instance");
    }

    /**
     * Builds a fresh wrapper on each call that binds the property name, this object, the runtime
     * and its type info; for a name absent from the table the type info passed is null.
     */
    @Override
    public Object GetPropertyManager(final String propName, final Object[] args) {

        final PropertyRuntimeObject propertyRuntimeObject = new PropertyRuntimeObject(propName, this, scriptRuntime, GetTypeInfo(propName));
        propertyRuntimeObject.setArgs(args);
        return propertyRuntimeObject;
    }

    /**
     * The lookup is case-sensitive, unlike GetProperty, so "batterylevel" yields null while
     * "BatteryLevel" yields its entry; a null name makes the Hashtable throw NullPointerException.
     */
    @Override
    public NamedNode GetTypeInfo(final String propName) {
        if (mapTypeInfo.containsKey(propName))
            return mapTypeInfo.get(propName);
        else
            return null;
    }

    /**
     * Action 2 returns the value from GetProperty; action 1 goes to SetProperty, which throws, so
     * the trailing return null is not reached for either known action.
     */
    @Override
    public Object Invoke(String propName, final int requestedAction, final Object[] args) {

        // 1: set, 2: get
        switch (requestedAction) {
            case 1:
                SetProperty(propName, args);
                break;
            case 2:
                return GetProperty(propName);
            default:
                // Any action other than 1 or 2 is refused with an exception carrying the object
                // name.
                throw new UnsupportedOperationException(getName() + ": Operación no permitida");
        }
        return null;
    }

    /**
     * Calling the object from a script yields a new DeviceInfo sharing the same context and
     * runtime; the Rhino arguments are ignored.
     */
    @Override
    public Object call(@NonNull final org.mozilla.javascript.Context cx, @NonNull final org.mozilla.javascript.Scriptable scope, @NonNull final org.mozilla.javascript.Scriptable thisObj, @NonNull final Object[] args) {
        return new DeviceInfo(context, scriptRuntime);
    }

    /**
     * Get raw battery level, in the range [0 - battery max level]
     *
     * @return Raw battery level
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int getBatteryLevel() {
        // With a null receiver nothing is registered: the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so each getter reads a current snapshot.
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The raw level is relative to the scale from getBatteryMaxLevel, not a percentage; 0 is
        // the default passed when the extra is absent.
        return IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * Get battery level percentage. Resultant percentage [0 - 100]
     *
     * @return Get battery level percentage. Resultant percentage [0 - 100]
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int getBatteryLevelPercentage() {
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Multiplies before dividing so integer math keeps precision: level 45 with scale 50 gives
        // 4500 / 50 = 90, and level 33 with scale 70 gives 3300 / 70 = 47, truncated.
        return IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_LEVEL, 0) * 100 / IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_SCALE, 100);
    }

    /**
     * Maximum battery level
     *
     * @return Return maximum battery level. Default: 100
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int getBatteryMaxLevel() {
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Scale defaults to 100 when absent, matching the fallback divisor used in
        // getBatteryLevelPercentage.
        return IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_SCALE, 100);
    }

    /**
     * Returns current battery temperature (Celsius degrees) or 0 when no info available
     *
     * @return Returns current battery temperature (Celsius degrees) or 0 when no info available
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public float getBatteryTemperature() {
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The battery extra reports temperature in tenths of a degree Celsius.
        final int temperature = IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_TEMPERATURE, 0);

        // A raw 0 means no reading and returns 0 at once, skipping the division.
        if (temperature == 0)
            return 0F;

        // Converts tenths to degrees: a raw 315 becomes 31.5.
        return temperature / 10F;
    }

    /**
     * Returns current battery voltage (Volts) or 0 when no info available
     *
     * @return Returns current battery voltage (Volts) or 0 when no info available
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public float getBatteryVoltage() {
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The battery extra reports voltage in millivolts.
        final int voltage = IntentExtras.getIntExtra(batteryIntent, BatteryManager.EXTRA_VOLTAGE, 0);

        if (voltage == 0)
            return 0F;

        // Converts millivolts to volts: a raw 4200 becomes 4.2.
        return voltage / 1000F;
    }

    @Override
    public String getName() {
        return "DeviceInfo";
    }

    /**
     * Gets the OpenGL ES version
     *
     * @return OpenGL version
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public double getOpenGlVersion() {

        // The configuration reports the version as a string such as "3.2", which parses to 3.2; a
        // string that is not a number makes parseDouble throw NumberFormatException.
        return Double.parseDouble(getActivityManager().getDeviceConfigurationInfo().getGlEsVersion());
    }

    /**
     * Gets the device RX bytes
     *
     * @return RX bytes
     */
    @ScriptAllowed
    public long getRxBytes() {

        // Counts bytes received on all interfaces since boot, device-wide, as reported by
        // TrafficStats.
        return TrafficStats.getTotalRxBytes();
    }

    @Override
    public ExecutionContext getScope() {

        // Not stored here; the execution context is fetched from the runtime on each call.
        return scriptRuntime.getExecutionContext();
    }

    /**
     * Get RX bytes for this application
     *
     * @return RX bytes for this application
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public long getThisApplicationRxBytes() {
        // Counts only traffic attributed to this app's uid, taken from the application info of the
        // stored context.
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
    }

    /**
     * Get TX bytes for this application
     *
     * @return TX bytes for this application
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public long getThisApplicationTxBytes() {
        // Uses the same uid as getThisApplicationRxBytes, so the two readings describe the same
        // app.
        return TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
    }

    /**
     * Gets the device TX bytes
     *
     * @return TX bytes
     */
    @ScriptAllowed
    public long getTxBytes() {

        // Device-wide counterpart of getThisApplicationTxBytes, covering every uid.
        return TrafficStats.getTotalTxBytes();
    }

    /**
     * Return if device has AR compatible
     *
     * @return Return if device has AR compatible
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean isArCompatible() {

        // Devices below Android N answer false without querying the OpenGL version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        // Compatibility here means only an OpenGL ES version of 3.0 or higher, so 3.2 passes and
        // 2.0 fails.
        double openGLVersion = getOpenGlVersion();
        return (openGLVersion >= 3.0);
    }

    /**
     * Obtiene el nombre del objeto
     *
     * @return Nombre del Objecto
     */
    @Override
    @ScriptAllowed
    public java.lang.String toString() {
        return "DeviceInfo";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Get the current connected mobile network type. Possible values:
     * <ul>
     * <li>1: gprs</li>
     * <li>2: edge</li>
     * <li>3: umts</li>
     * <li>4: cdma</li>
     * <li>5: evdo0</li>
     * <li>6: evdoa</li>
     * <li>7: 1xrtt</li>
     * <li>8: hsdpa</li>
     * <li>9: hsupa</li>
     * <li>10: hspa</li>
     * <li>11: iden</li>
     * <li>12: evdob</li>
     * <li>13: lte</li>
     * <li>14: ehrpd</li>
     * <li>15: hspap</li>
     * <li>16: gsm</li>
     * <li>17: td_scdma</li>
     * <li>18: iwlan</li>
     * <li>20: nr</li>
     * </ul>
     * <p>
     * Other values:
     * <ul>
     * <li>unknown</li>
     * </ul>
     *
     * @return Name of the current connected mobile network type
     */
    @NonNull
    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public String getConnectedMobileNetworkType() {
        final TelephonyManager telephonyManager = getTelephonyManager();

        // Returns one of the TelephonyManager NETWORK_TYPE constants, which the switch turns into
        // a lowercase name.
        int networkType = telephonyManager.getNetworkType();

        switch (networkType) {
            case NETWORK_TYPE_GPRS:
                return "gprs";
            case NETWORK_TYPE_EDGE:
                return "edge";
            case NETWORK_TYPE_UMTS:
                return "umts";
            case NETWORK_TYPE_CDMA:
                return "cdma";
            case NETWORK_TYPE_EVDO_0:
                return "evdo0";
            case NETWORK_TYPE_EVDO_A:
                return "evdoa";
            case NETWORK_TYPE_1xRTT:
                return "1xrtt";
            case NETWORK_TYPE_HSDPA:
                return "hsdpa";
            case NETWORK_TYPE_HSUPA:
                return "hsupa";
            case NETWORK_TYPE_HSPA:
                return "hspa";
            case NETWORK_TYPE_IDEN:
                return "iden";
            case NETWORK_TYPE_EVDO_B:
                return "evdob";
            case NETWORK_TYPE_LTE:
                return "lte";
            case NETWORK_TYPE_EHRPD:
                return "ehrpd";
            case NETWORK_TYPE_HSPAP:
                return "hspap";
            case NETWORK_TYPE_GSM:
                return "gsm";
            case NETWORK_TYPE_TD_SCDMA:
                return "td_scdma";
            case NETWORK_TYPE_IWLAN:
                return "iwlan";
            case NETWORK_TYPE_NR:
                return "nr";
        }
        // Reached for NETWORK_TYPE_UNKNOWN and for any constant not listed above.
        return "unknown";
    }

    /**
     * Get the current service state of the principal subscription for mobile network. Possible values:
     * <ul>
     * <li>0: in_service</li>
     * <li>1: out_of_service</li>
     * <li>2: emergency_only</li>
     * <li>3: power_off</li>
     * </ul>
     * <p>
     * Other values:
     * <ul>
     * <li>unknown: When no info available</li>
     * </ul>
     *
     * @return State of the principal subscription
     */
    @NonNull
    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public String getMobileNetworkState() {

        // The service-state query is used only from Android O on; older devices always get
        // "unknown".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "unknown";
        }

        final TelephonyManager telephonyManager = getTelephonyManager();
        @Nullable final ServiceState serviceState = telephonyManager.getServiceState();

        // A missing service state is reported as "out_of_service", not as "unknown".
        if (serviceState == null)
            return "out_of_service";

        // Maps the four ServiceState constants to names; any other state value falls through to
        // "unknown".
        switch (serviceState.getState()) {
            case ServiceState.STATE_POWER_OFF:
                return "power_off";
            case ServiceState.STATE_EMERGENCY_ONLY:
                return "emergency_only";
            case ServiceState.STATE_OUT_OF_SERVICE:
                return "out_of_service";
            case ServiceState.STATE_IN_SERVICE:
                return "in_service";
        }

        return "unknown";
    }

    /**
     * Get the approximate dBm value obtained from the current mobile network. If no info is
     * available, it returns 0.
     *
     * @return Approximate dBm value obtained from the current connected mobile network
     */
    @SuppressWarnings("unused")
    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public int getMobileNetworkSignalStrength() {

        // Devices below Android 4.2 always get 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return 0;

        final TelephonyManager telephonyManager = getTelephonyManager();
        // From Android Q on the fine location permission is checked; earlier releases check the
        // coarse one.
        final boolean permissionGranted = PermissionsManager.isPermissionGranted(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION);

        // Cell info needs location permission; without it no cells are read
        @Nullable final List<CellInfo> cellInfoList = permissionGranted ? telephonyManager.getAllCellInfo() : new ArrayList<>();

        // No permission gives an empty list and a null result is treated the same: both return 0.
        if ((cellInfoList == null) || (cellInfoList.isEmpty()))
            return 0;

        // Only the first reported cell is read, even when several are listed.
        final CellInfo cellInfo = cellInfoList.get(0);

        @Nullable CellSignalStrength cellSignalStrengthGsm = null;

        // Each supported cell type exposes its own signal class; WCDMA is checked only from
        // Android 4.3 on, and other cell types leave the strength null.
        if (cellInfo instanceof CellInfoGsm)
            cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
        else if (cellInfo instanceof CellInfoLte)
            cellSignalStrengthGsm = ((CellInfoLte) cellInfo).getCellSignalStrength();
        else if (cellInfo instanceof CellInfoCdma)
            cellSignalStrengthGsm = ((CellInfoCdma) cellInfo).getCellSignalStrength();
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (cellInfo instanceof CellInfoWcdma))
            cellSignalStrengthGsm = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
        // An unsupported cell type returns 0, the same value used for no data.
        if (cellSignalStrengthGsm == null)
            return 0;

        // Returns the cell's signal in dBm, usually negative; an LTE cell at -95 dBm gives -95.
        return cellSignalStrengthGsm.getDbm();
    }

}

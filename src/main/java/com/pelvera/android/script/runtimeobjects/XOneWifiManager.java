/*
 * Exposes Wi-Fi control to scripts as a runtime object named "WifiManager". Scripts reach its
 * methods through Invoke, which dispatches on lowercased names, and through GetTypeInfo, which is
 * backed by a static table of signatures. Adding and connecting to networks branch on both the
 * device SDK and the app's target SDK: at Q and above, requests go through ConnectivityManager
 * with a WifiNetworkSpecifier, and below Q, saved configurations are found by SSID and driven by
 * network id. Scanning is split in two: scanAvailableNetworks stores the script callback and
 * registers the receiver, then onWifiScanFinished unregisters it and runs the callback on a new
 * thread. Script callbacks run with their scope's "self" property swapped in and restored
 * afterwards.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks.LocalHotspotCallback;

import app.script.ScriptConverters;

import receivers.WifiScanResultsReceiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;

import activitysupport.ErrorReporter;
import activitysupport.Modes;
import activitysupport.ExecutionContext;
import activitysupport.NamedNode;
import activitysupport.ScreenController;
import activitysupport.AppContext;

import app.callbacks.NetworkAvailabilityCallback;

import typeinfo.FunctionInfoBuilder;

/**
 * Extends BaseFunction, so scripts can call the object itself as a function; call() answers such a
 * call with a fresh instance bound to the same application context.
 */
@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class XOneWifiManager extends BaseFunction implements IRuntimeObject  {

    /**
     * Compared by exact string equality in getAdapterMacAddress, so a differently cased spelling
     * of this address would not match and would be returned unchanged.
     */
    private static final String DUMMY_MAC_ADDRESS = "02:00:00:00:00:00";
    /**
     * Built once when the class loads; every key is lowercased with Locale.US, which is what makes
     * GetTypeInfo lookups case-insensitive.
     */
    private static final Map<String, NamedNode> mapTypeInfo = createTypeInfoData();

    private final WifiManager wifiManager;
    /**
     * Holds the application context rather than the context passed in, so keeping this object
     * alive does not keep a caller's Activity alive.
     */
    private final Context context;

    /**
     * Holds the script callback for the pending scan; it stays null until ScanAvailableNetworks
     * is first called.
     */
    private Object jsOnWifiNetworksScanned;

    private final ConnectivityManager connectivityManager;
    private final WifiScanResultsReceiver wifiScanResultsReceiver;
    /**
     * The callback of the latest Q-and-above Connect request; connect unregisters the previous one
     * before storing the next, so at most one such request stays active per instance.
     */
    private ConnectivityManager.NetworkCallback connectNetworkCallback;
    /**
     * Created and started on the first startLocalOnlyNetwork call and reused by later calls.
     */
    private HandlerThread localNetworkHandlerThread;

    @SuppressLint("WifiManagerPotentialLeak")
    public XOneWifiManager(Context context) {
        // Both system services below are looked up through this application context.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiScanResultsReceiver = new WifiScanResultsReceiver(this);
        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds a specifier from whichever of BSSID, SSID and password are non-empty, always sets the
     * hidden-SSID flag, and then blocks until the request is resolved; for example, an SSID of
     * "Office" with an empty BSSID and password yields a specifier matching only that name with no
     * passphrase. When connectivityManager is null, it returns without doing anything or reporting
     * an error.
     */
    private void addNetworkPostAndroidQ(String functionName, XOneWifiConfiguration wifiConfiguration) {
        final WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
        final String bssid = wifiConfiguration.getBssid();
        if (!TextUtils.isEmpty(bssid)) {
            // MacAddress.fromString throws IllegalArgumentException for a malformed BSSID, which
            // propagates to the script caller.
            wifiNetworkSpecifierBuilder.setBssid(MacAddress.fromString(bssid));
        }

        final String ssid = wifiConfiguration.getSsid();
        if (!TextUtils.isEmpty(ssid)) {
            wifiNetworkSpecifierBuilder.setSsid(ssid);
        }
        wifiNetworkSpecifierBuilder.setIsHiddenSsid(wifiConfiguration.getHiddenSsid());

        final String password = wifiConfiguration.getPassword();
        if (!TextUtils.isEmpty(password)) {
            // The password is only ever applied as a WPA2 passphrase.
            wifiNetworkSpecifierBuilder.setWpa2Passphrase(password);
        }

        final WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

        final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // NOT_RESTRICTED and TRUSTED narrow the request on top of the Wi-Fi transport and the
        // specifier.
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        final NetworkRequest networkRequest = networkRequestBuilder.build();

        if (connectivityManager != null) {
            final NetworkAvailabilityCallback callback = new NetworkAvailabilityCallback();
            // The last argument is a timeout of 10000 ms; the outcome read through awaitAvailable
            // below decides whether AddNetwork succeeds.
            connectivityManager.requestNetwork(networkRequest, callback, 10000);

            final boolean isAvailable;
            try {
                isAvailable = callback.awaitAvailable();
            } catch (InterruptedException e) {
                // The checked InterruptedException is wrapped by ExceptionWrapper.wrap, so the
                // failure reaches the script caller as a thrown exception.
                throw ExceptionWrapper.wrap(e);
            }

            if (!isAvailable) {
                throw new IllegalStateException(functionName + "(): Cannot enable WiFi network");
            }
        }
    }

    /**
     * Uses the legacy saved-configuration API; only a -1 network id is treated as fatal, while
     * false results from saveConfiguration and enableNetwork are logged and ignored.
     */
    private void addNetworkPreAndroidQ(String functionName, XOneWifiConfiguration wifiConfiguration) {
        final WifiConfiguration wrappedConfiguration = wifiConfiguration.getWrappedObject();
        final int networkId = wifiManager.addNetwork(wrappedConfiguration);
        if (networkId == -1) {
            throw new IllegalStateException(functionName + "(): Cannot add WiFi network");
        }

        if (!wifiManager.saveConfiguration()) {
            Utils.logMessage("XOneAndroidFramework", functionName + "(): WifiManager.saveConfiguration() returned false. This might be a lie.");
        }

        // Passing false as attemptConnect enables the network without forcing a connection to it,
        // unlike connect, which passes true.
        if (!wifiManager.enableNetwork(networkId, false)) {
            Utils.logMessage("XOneAndroidFramework", functionName + "(): WifiManager.enableNetwork() with network ID " +
                    networkId + " returned false. This might be a lie.");
        }
    }

    /**
     * Every function name that Invoke dispatches must also appear here, since GetTypeInfo returns
     * null for any name that is missing; each entry is keyed by its lowercased name.
     */
    private static Map<String, NamedNode> createTypeInfoData() {
        final Map<String, NamedNode> currentMapTypeInfo = new Hashtable<>();

        final FunctionInfoBuilder getAdapterMacAddressSignature = new FunctionInfoBuilder("GetAdapterMacAddress", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(getAdapterMacAddressSignature.getName().toLowerCase(Locale.US), getAdapterMacAddressSignature);

        final FunctionInfoBuilder getActiveWifiInfoSignature = new FunctionInfoBuilder("GetActiveWifiInfo", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(getActiveWifiInfoSignature.getName().toLowerCase(Locale.US), getActiveWifiInfoSignature);

        final FunctionInfoBuilder getVpnInfoSignature = new FunctionInfoBuilder("GetVpnInfo", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(getVpnInfoSignature.getName().toLowerCase(Locale.US), getVpnInfoSignature);

        final FunctionInfoBuilder connectSignature = new FunctionInfoBuilder("Connect", Modes.MODE_SINGLE);
        connectSignature.addParameter("ssid", 1, false);
        currentMapTypeInfo.put(connectSignature.getName().toLowerCase(Locale.US), connectSignature);

        final FunctionInfoBuilder disconnectSignature = new FunctionInfoBuilder("Disconnect", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(disconnectSignature.getName().toLowerCase(Locale.US), disconnectSignature);

        final FunctionInfoBuilder enableNetworkSignature = new FunctionInfoBuilder("EnableNetwork", Modes.MODE_SINGLE);
        enableNetworkSignature.addParameter("ssid", 1, false);
        currentMapTypeInfo.put(enableNetworkSignature.getName().toLowerCase(Locale.US), enableNetworkSignature);

        final FunctionInfoBuilder disableNetworkSignature = new FunctionInfoBuilder("DisableNetwork", Modes.MODE_SINGLE);
        disableNetworkSignature.addParameter("ssid", 1, false);
        currentMapTypeInfo.put(disableNetworkSignature.getName().toLowerCase(Locale.US), disableNetworkSignature);

        final FunctionInfoBuilder removeNetworkSignature = new FunctionInfoBuilder("RemoveNetwork", Modes.MODE_SINGLE);
        removeNetworkSignature.addParameter("ssid", 1, false);
        currentMapTypeInfo.put(removeNetworkSignature.getName().toLowerCase(Locale.US), removeNetworkSignature);

        final FunctionInfoBuilder addNetworkSignature = new FunctionInfoBuilder("AddNetwork", Modes.MODE_SINGLE);
        addNetworkSignature.addParameter("network", 8, false);
        currentMapTypeInfo.put(addNetworkSignature.getName().toLowerCase(Locale.US), addNetworkSignature);

        final FunctionInfoBuilder listSavedNetworksSignature = new FunctionInfoBuilder("ListSavedNetworks", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(listSavedNetworksSignature.getName().toLowerCase(Locale.US), listSavedNetworksSignature);

        final FunctionInfoBuilder scanAvailableNetworksSignature = new FunctionInfoBuilder("ScanAvailableNetworks", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(scanAvailableNetworksSignature.getName().toLowerCase(Locale.US), scanAvailableNetworksSignature);

        final FunctionInfoBuilder enableWifiAdapterSignature = new FunctionInfoBuilder("EnableWifiAdapter", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(enableWifiAdapterSignature.getName().toLowerCase(Locale.US), enableWifiAdapterSignature);

        final FunctionInfoBuilder disableWifiAdapterSignature = new FunctionInfoBuilder("DisableWifiAdapter", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(disableWifiAdapterSignature.getName().toLowerCase(Locale.US), disableWifiAdapterSignature);

        final FunctionInfoBuilder isWifiAdapterEnabledSignature = new FunctionInfoBuilder("IsWifiAdapterEnabled", Modes.MODE_SINGLE);
        currentMapTypeInfo.put(isWifiAdapterEnabledSignature.getName().toLowerCase(Locale.US), isWifiAdapterEnabledSignature);

        final FunctionInfoBuilder startLocalOnlyNetworkSignature = new FunctionInfoBuilder("StartLocalOnlyNetwork", Modes.MODE_SINGLE);
        startLocalOnlyNetworkSignature.addParameter("onStarted", 8, true);
        startLocalOnlyNetworkSignature.addParameter("onStopped", 8, true);
        startLocalOnlyNetworkSignature.addParameter("onFailed", 8, true);
        currentMapTypeInfo.put(startLocalOnlyNetworkSignature.getName().toLowerCase(Locale.US), startLocalOnlyNetworkSignature);

        return currentMapTypeInfo;
    }

    /**
     * Converts each scan result, in list order, into an XOneWifiConfiguration and passes the
     * resulting array to the stored script callback. Because it runs on its own thread, failures
     * are reported through the app's ScreenController instead of being thrown.
     */
    private void doScanCallbackThread(IXoneObject self) {
        final List<ScanResult> scanResults = wifiManager.getScanResults();
        final XOneWifiConfiguration[] wifiConfigurations = new XOneWifiConfiguration[scanResults.size()];
        for (int i = 0; i < scanResults.size(); i++) {
            final ScanResult scanResult = scanResults.get(i);
            wifiConfigurations[i] = new XOneWifiConfiguration(context, scanResult);
        }

        try {
            final Scriptable scriptable;
            // A callback that is not a Function, or whose parent scope is null, is called without
            // the "self" swap.
            if (jsOnWifiNetworksScanned instanceof Function) {
                scriptable = ((Function) jsOnWifiNetworksScanned).getParentScope();
            } else {
                scriptable = null;
            }
            if (scriptable == null) {
                XOneJavascript.callObject(jsOnWifiNetworksScanned, new NativeArray(wifiConfigurations));
            } else {
                final Object oldProperty = ScriptableObject.getProperty(scriptable, "self");
                ScriptableObject.putProperty(scriptable, "self", self);
                try {
                    XOneJavascript.callObject(jsOnWifiNetworksScanned, new NativeArray(wifiConfigurations));
                } finally {
                    // Restoring in finally puts the scope's previous "self" back even when the
                    // callback throws.
                    ScriptableObject.putProperty(scriptable, "self", oldProperty);
                }
            }
        } catch (Exception e) {
            // Errors are shown through the ScreenController obtained from the application context;
            // when that is null, only the stack trace is printed.
            final ErrorReporter errorReporter = (ScreenController) ((AppContext) context.getApplicationContext()).getFragmentManager();
            if(errorReporter != null) {
                errorReporter.showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first saved configuration whose SSID, with one surrounding quote stripped from
     * each end, equals the given name exactly and case-sensitively; for example, a saved
     * "\"Office\"" matches "Office". It returns null when the list is null, empty or has no match.
     */
    @SuppressLint("MissingPermission")
    private WifiConfiguration findNetworkBySsid(String ssid) {
        final List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();

        if (wifiConfigurations == null || wifiConfigurations.isEmpty()) {
            return null;
        }

        for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
            final String currentSsid = removeQuotes(wifiConfiguration.SSID);
            if (currentSsid.compareTo(ssid) == 0) {
                return wifiConfiguration;
            }
        }

        return null;
    }

    /**
     * Reads "self" from the global script scope at call time; the result is null when there is no
     * scope or when the value is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject jsScope = XOneJavascript.getGlobalScope();
        if (jsScope == null) {
            return null;
        }

        final Object selfObject = jsScope.get("self");
        if (selfObject instanceof IXoneObject) {
            return (IXoneObject) selfObject;
        } else {
            return null;
        }
    }

    /**
     * Follows the same "self" swap-and-restore as doScanCallbackThread; a null callback is
     * skipped, and any exception is only printed, so the caller continues normally.
     */
    private static void invokeCallback(Object jsCallback, IXoneObject selfObject, Object... args) {
        if (jsCallback == null) {
            return;
        }

        try {
            final Scriptable scriptable;
            if (jsCallback instanceof Function) {
                scriptable = ((Function) jsCallback).getParentScope();
            } else {
                scriptable = null;
            }
            if (scriptable == null) {
                XOneJavascript.callObject(jsCallback, args);
            } else {
                final Object oldProperty = ScriptableObject.getProperty(scriptable, "self");
                ScriptableObject.putProperty(scriptable, "self", selfObject);
                try {
                    XOneJavascript.callObject(jsCallback, args);
                } finally {
                    ScriptableObject.putProperty(scriptable, "self", oldProperty);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the Invoke path for ListSavedNetworks and returns a Java array; an empty array stands
     * in for a null configured-networks list.
     */
    @SuppressLint("MissingPermission")
    private XOneWifiConfiguration[] listSavedNetworksVbs() {
        final List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations == null) {
            return new XOneWifiConfiguration[0];
        }
        final XOneWifiConfiguration[] xoneWifiConfigurations = new XOneWifiConfiguration[wifiConfigurations.size()];

        for (int i = 0; i < wifiConfigurations.size(); i++) {
            final WifiConfiguration wifiConfiguration = wifiConfigurations.get(i);
            xoneWifiConfigurations[i] = new XOneWifiConfiguration(context, wifiConfiguration);
        }

        return xoneWifiConfigurations;
    }

    /**
     * Listens only for SCAN_RESULTS_AVAILABLE_ACTION on the application context; the matching
     * unregister happens in onWifiScanFinished, or in scanAvailableNetworks when startScan fails.
     */
    private void registerWifiScanResultsReceiver() {
        wifiScanResultsReceiver.register();
        context.registerReceiver(wifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Strips at most one leading and one trailing double quote, and turns null or empty input into
     * "". For example, "\"Home\"" becomes "Home", and a lone "\"" becomes "" because the first
     * strip leaves nothing to end with a quote.
     */
    public static String removeQuotes(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        if (s.startsWith("\"")) {
            s = s.substring(1);
        }

        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

    private void unregisterWifiScanResultsReceiver() {
        context.unregisterReceiver(wifiScanResultsReceiver);
    }

    /**
     * Adds a double quote only at an end that lacks one, producing the quoted form that
     * WifiConfiguration.SSID uses. For example, "Home" becomes "\"Home\"", "\"Home" becomes
     * "\"Home\"", and null or empty input becomes "\"\"".
     */
    public static String wrapInQuotes(String s) {
        if (TextUtils.isEmpty(s)) {
            return "\"\"";
        }

        if (!s.startsWith("\"")) {
            s = "\"" + s;
        }

        if (!s.endsWith("\"")) {
            s += "\"";
        }

        return s;
    }

    @Override
    public NamedNode GetTypeInfo(String name) {
        final String lowerCasedName = name.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(lowerCasedName)) {
            return mapTypeInfo.get(lowerCasedName);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }

    @Override
    public Object Invoke(String name, int invokeType, Object[] args) {
        switch (name.toLowerCase(Locale.US)) {
            case "getadaptermacaddress":
                return getAdapterMacAddress();

            case "getactivewifiinfo":
                return getActiveWifiInfo();

            case "getvpninfo":
                return getVpnInfo();

            case "connect":
                return connect(args);

            case "disconnect":
                return disconnect();

            case "enablenetwork":
                return enableNetwork(args);

            case "disablenetwork":
                return disableNetwork(args);

            case "removenetwork":
                return removeNetwork(args);

            case "addnetwork":
                return addNetwork(args);

            case "listsavednetworks":
                return listSavedNetworksVbs();

            case "scanavailablenetworks":
                return scanAvailableNetworks(args);

            case "enablewifiadapter":
                return enableWifiAdapter();

            case "disablewifiadapter":
                return disableWifiAdapter();

            case "iswifiadapterenabled":
                return isWifiAdapterEnabled();

            case "startlocalonlynetwork":
                return startLocalOnlyNetwork(args);

            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + name +  " not implemented");
        }
    }

    @ScriptAllowed
    public XOneWifiManager addNetwork(Object... args) {
        Utils.checkArgsNotNull("AddNetwork", args);
        Utils.checkArgCount("AddNetwork", args, 1);

        // The cast means any argument other than an XOneWifiConfiguration fails with
        // ClassCastException.
        final XOneWifiConfiguration wifiConfiguration = (XOneWifiConfiguration) args[0];

        // The new API is used only when both the device and the app's target SDK are at Q or
        // above; otherwise the legacy path runs, even on a newer device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q) {
            addNetworkPostAndroidQ("AddNetwork", wifiConfiguration);
        } else {
            addNetworkPreAndroidQ("AddNetwork", wifiConfiguration);
        }
        // Returns itself, so script calls can be chained.
        return this;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope, org.mozilla.javascript.Scriptable thisObj, Object[] args) {
        return new XOneWifiManager(context);
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public Object connect(Object... args) {
        Utils.checkArgsNotNull("Connect", args);
        Utils.checkArgCount("Connect", args, 1);

        final String ssid = StringUtils.asString(args[0]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q) {
            final WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
            wifiNetworkSpecifierBuilder.setSsid(ssid);
            final WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

            final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
            final NetworkRequest networkRequest = networkRequestBuilder.build();

            final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                // The override is empty, so this callback only serves to keep the request
                // registered until the next Connect replaces it.
                @Override
                public void onAvailable(Network network) {
                }
            };

            if (connectNetworkCallback != null) {
                // Releasing the earlier request first keeps repeated Connect calls from leaving
                // several requests registered at once.
                connectivityManager.unregisterNetworkCallback(connectNetworkCallback);
            }
            connectNetworkCallback = networkCallback;
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        } else {
            final WifiConfiguration wifiConfiguration = findNetworkBySsid(ssid);
            if (wifiConfiguration == null) {
                throw new NullPointerException("Connect(): WiFi network " + ssid + " not found");
            }

            if (!wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
                throw new IllegalStateException("Connect(): Could not connect to WiFi network " + ssid);
            }
        }

        return null;
    }

    @ScriptAllowed
    public boolean disableNetwork(Object... args) {
        Utils.checkArgsNotNull("DisableNetwork", args);
        Utils.checkArgCount("DisableNetwork", args, 1);

        final String ssid = StringUtils.asString(args[0]);

        final WifiConfiguration wifiConfiguration = findNetworkBySsid(ssid);
        if (wifiConfiguration == null) {
            throw new NullPointerException("DisableNetwork(): WiFi network " + ssid + " not found");
        }

        return wifiManager.disableNetwork(wifiConfiguration.networkId);
    }

    @ScriptAllowed
    public Object disableWifiAdapter() {
        // The boolean returned by setWifiEnabled is discarded; the script always receives null.
        wifiManager.setWifiEnabled(false);
        return null;
    }

    @ScriptAllowed
    public boolean disconnect() {
        return wifiManager.disconnect();
    }

    @ScriptAllowed
    public boolean enableNetwork(Object... args) {
        Utils.checkArgsNotNull("EnableNetwork", args);
        Utils.checkArgCount("EnableNetwork", args, 1);

        final String ssid = StringUtils.asString(args[0]);

        final WifiConfiguration wifiConfiguration = findNetworkBySsid(ssid);
        if (wifiConfiguration == null) {
            throw new NullPointerException("EnableNetwork(): WiFi network " + ssid + " not found");
        }

        return wifiManager.enableNetwork(wifiConfiguration.networkId, false);
    }

    @ScriptAllowed
    public Object enableWifiAdapter() {
        // As in disableWifiAdapter, the result of setWifiEnabled is discarded and null is
        // returned.
        wifiManager.setWifiEnabled(true);
        return null;
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public XOneWifiInfo getActiveWifiInfo() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }

        return new XOneWifiInfo(context, wifiInfo);
    }

    @ScriptAllowed
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getAdapterMacAddress() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null) {
            return "";
        }

        final String macAddress = wifiInfo.getMacAddress();

        if (macAddress == null) {
            return "";
        }

        // The placeholder address means the real one is not available
        if (macAddress.compareTo(DUMMY_MAC_ADDRESS) == 0) {
            return "";
        }

        return macAddress;
    }

    @Override
    public String getName() {
        return "WifiManager";
    }

    @Override
    public ExecutionContext getScope() {
        return null;
    }

    @ScriptAllowed
    public XOneVpnInfo getVpnInfo() {
        // The branches split by API level: 21 (LOLLIPOP) and above uses ConnectivityManager, and
        // below 21 scans interface names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks == null || allNetworks.length == 0) {
                return null;
            }

            for (final Network network : allNetworks) {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return new XOneVpnInfo(context, network, networkCapabilities);
                }
            }

            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

                while(networkInterfaces.hasMoreElements()) {
                    final NetworkInterface networkInterface = networkInterfaces.nextElement();

                    if(networkInterface.isUp()) {
                        final String name = networkInterface.getName();
                        if (!TextUtils.isEmpty(name) && (name.startsWith("tun") || name.startsWith("pptp"))) {
                            return new XOneVpnInfo(context, networkInterface);
                        }
                    }
                }

                return null;
            } catch (SocketException e) {
                // SocketException from enumerating interfaces is wrapped and rethrown to the
                // script caller.
                throw ExceptionWrapper.wrap(e);
            }
        } else {
            throw new UnsupportedOperationException("getVpnInfo(): Not available on Android versions below Jelly Bean");
        }
    }

    @ScriptAllowed
    public Object isWifiAdapterEnabled() {
        // The boolean is boxed and returned as an Object.
        return wifiManager.isWifiEnabled();
    }

    @ScriptAllowed
    public NativeArray listSavedNetworks() {
        // Shares the array-building logic with the Invoke path and only adds the conversion to a
        // script value.
        final XOneWifiConfiguration[] xoneWifiConfigurations =  listSavedNetworksVbs();
        return (NativeArray) ScriptConverters.toScriptValue(xoneWifiConfigurations);
    }

    public void onWifiScanFinished(IXoneObject self) {
        // Unregisters first, so the receiver is released even when no callback is set. The stored
        // callback is not cleared here, and it runs on a new thread so the calling thread returns
        // without waiting for the script.
        unregisterWifiScanResultsReceiver();

        if (jsOnWifiNetworksScanned == null) {
            return;
        }

        new Thread(() -> doScanCallbackThread(self)).start();
    }

    @ScriptAllowed
    public boolean removeNetwork(Object... args) {
        Utils.checkArgsNotNull("RemoveNetwork", args);
        Utils.checkArgCount("RemoveNetwork", args, 1);

        final String ssid = StringUtils.asString(args[0]);

        final WifiConfiguration wifiConfiguration = findNetworkBySsid(ssid);
        if (wifiConfiguration == null) {
            throw new NullPointerException("RemoveNetwork(): WiFi network " + ssid + " not found");
        }

        return wifiManager.removeNetwork(wifiConfiguration.networkId);
    }

    @ScriptAllowed
    public boolean scanAvailableNetworks(Object... args) {
        Utils.checkArgsNotNull("ScanAvailableNetworks", args);
        Utils.checkArgCount("ScanAvailableNetworks", args, 1);

        // Storing the callback before registering the receiver and starting the scan ensures it is
        // already in place when results arrive. A later call replaces it, so overlapping scans all
        // report to the newest callback.
        this.jsOnWifiNetworksScanned = args[0];

        registerWifiScanResultsReceiver();

        if (!wifiManager.startScan()) {
            // On a refused scan, the receiver registered just above is released before the
            // exception is thrown.
            unregisterWifiScanResultsReceiver();
            throw new IllegalStateException("Error starting WiFi networks scan");
        }

        return true;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public Object startLocalOnlyNetwork(Object... args) {
        // The argument checks run before the Oreo check, so a bad argument count is reported even
        // on older devices.
        final String functionName = "StartLocalOnlyNetwork";
        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgCount(functionName, args, 3);

        final Object jsOnStarted = args[0];
        final Object jsOnStopped = args[1];
        final Object jsOnFailed = args[2];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException(functionName + "(): Not available on Android versions below Oreo");
        }

        // "self" is captured now and handed to the callbacks, so they see the object that was
        // current when the hotspot was requested.
        final IXoneObject selfObject = getSelfObject();

        final LocalHotspotCallback localHotspotCallback = new LocalHotspotCallback(jsOnStarted, jsOnStopped, jsOnFailed, selfObject); 

        try {
            if (localNetworkHandlerThread == null) {
                localNetworkHandlerThread = new HandlerThread("LocalNetwork");
                localNetworkHandlerThread.start();
            }
            // A new Handler is built on the shared thread's looper for each call, so hotspot
            // callbacks are delivered on that thread rather than the caller's.
            final Handler handler = new Handler(localNetworkHandlerThread.getLooper());
            wifiManager.startLocalOnlyHotspot(localHotspotCallback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while starting is reported to onFailed with the exception summary
            // instead of being thrown; the method still returns this.
            invokeCallback(jsOnFailed, selfObject, Utils.getExceptionSummary(e));
        }

        return this;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Returns a fixed name that differs from getName(), which reports "WifiManager".
        return "XOneWifiManager";
    }
}

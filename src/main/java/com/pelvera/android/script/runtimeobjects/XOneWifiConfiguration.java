/*
 * Wraps a WifiConfiguration for scripts. It holds either a saved configuration or one built from a
 * scan result with only the SSID, quoted, and the BSSID. Getters strip the platform's quotes
 * through XOneWifiManager.removeQuotes, and getWrappedObject hands the raw configuration back to
 * Java callers.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

/**
 * A Wi-Fi network as scripts see it: a saved configuration, or one found by a scan. SSID and
 * password are given without the quotes that the platform keeps around them.
 */
@ScriptAllowed
@Keep
public class XOneWifiConfiguration {
    private final Context context;
    private final WifiConfiguration configuration;

    public XOneWifiConfiguration(Context context, WifiConfiguration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    public XOneWifiConfiguration(Context context, ScanResult scanResult) {
        this.context = context.getApplicationContext();
        // A configuration built from a scan carries only SSID and BSSID. Every other field keeps
        // WifiConfiguration's defaults, so a network whose scan shows it as MyNet is stored as
        // "\"MyNet\"".
        this.configuration = new WifiConfiguration();
        this.configuration.SSID = XOneWifiManager.wrapInQuotes(scanResult.SSID);
        this.configuration.BSSID = scanResult.BSSID;
    }

    public WifiConfiguration getWrappedObject() {
        return configuration;
    }

    @ScriptAllowed
    public String getSsid() {
        return XOneWifiManager.removeQuotes(configuration.SSID);
    }

    @ScriptAllowed
    public String getBssid() {
        return configuration.BSSID;
    }

    @ScriptAllowed
    public boolean getHiddenSsid() {
        return configuration.hiddenSSID;
    }

    @ScriptAllowed
    public String getPassword() {
        // The null check keeps a missing key as null instead of passing it to removeQuotes.
        return configuration.preSharedKey == null ? null : XOneWifiManager.removeQuotes(configuration.preSharedKey);
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Prints the unquoted SSID, the same value getSsid returns.
        return getSsid();
    }
}

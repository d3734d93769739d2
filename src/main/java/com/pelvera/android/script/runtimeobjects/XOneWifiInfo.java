/*
 * Wraps the active connection's WifiInfo for scripts. Each getter passes through to the WifiInfo,
 * and the SSID has its quotes removed.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.WifiInfo;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

/**
 * The Wi-Fi connection in use, as scripts see it (WifiManager.getActiveWifiInfo).
 */
@ScriptAllowed
@Keep
public class XOneWifiInfo {
    private final Context context;
    private final WifiInfo wifiInfo;

    public XOneWifiInfo(Context context, WifiInfo wifiInfo) {
        this.context = context.getApplicationContext();
        this.wifiInfo = wifiInfo;
    }

    @ScriptAllowed
    public String getSsid() {
        // WifiInfo gives a named SSID in quotes, and removeQuotes strips them.
        return XOneWifiManager.removeQuotes(wifiInfo.getSSID());
    }

    @ScriptAllowed
    public String getBssid() {
        return wifiInfo.getBSSID();
    }

    @ScriptAllowed
    public int getRssi() {
        // RSSI is in dBm and usually negative, for example -60 for a fair signal.
        return wifiInfo.getRssi();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return getSsid();
    }
}

/*
 * Describes the active VPN for scripts in one of two forms. It holds either a Network with its
 * capabilities or, from the second constructor, a NetworkInterface. Each constructor leaves the
 * other form null. toString uses whichever form is present.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import java.net.NetworkInterface;

/**
 * The VPN in use, as scripts see it (WifiManager.getVpnInfo): the network that carries it, or
 * on older systems its network interface.
 */
@ScriptAllowed
@Keep
public class XOneVpnInfo {
    private final Context context;
    private final Network network;
    private final NetworkCapabilities networkCapabilities;
    private final NetworkInterface networkInterface;

    public XOneVpnInfo(Context context, Network network, NetworkCapabilities networkCapabilities) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        this.network = network;
        this.networkCapabilities = networkCapabilities;
        this.networkInterface = null;
    }

    public XOneVpnInfo(Context context, NetworkInterface networkInterface) {
        this.context = context.getApplicationContext();
        this.network = null;
        this.networkCapabilities = null;
        this.networkInterface = networkInterface;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // The interface name wins when present. Otherwise the Network is printed through
        // String.valueOf, which gives "null" for a null network.
        return networkInterface != null ? networkInterface.getName() : String.valueOf(network);
    }
}

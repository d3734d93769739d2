/*
 * Wraps a local-only hotspot reservation together with the network details taken from its
 * configuration, for use by scripts. Either constructor fills the same fields: the legacy one
 * reads a WifiConfiguration and works out the security label from its key-management bits, and the
 * newer one maps the SoftApConfiguration security type. The getters return an empty string instead
 * of null, and close releases the reservation.
 */
package com.pelvera.android.script.data;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvera.annotations.ScriptAllowed;

import java.util.BitSet;

@ScriptAllowed
public final class LocalNetwork {
    public final String ssid;
    public final String password;
    /**
     * Lowercase security label, such as "wpa2_psk" or "open", set by whichever constructor ran.
     */
    public final String type;

    public final WifiManager.LocalOnlyHotspotReservation reservation;

    public LocalNetwork(WifiManager.LocalOnlyHotspotReservation reservation, WifiConfiguration wifiConfiguration) {
        this.reservation = reservation;

        this.ssid = wifiConfiguration.SSID;
        this.password = wifiConfiguration.preSharedKey;

        final BitSet keyManagement = wifiConfiguration.allowedKeyManagement;
        // The checks run in order, so a configuration with both the WPA_PSK and EAP bits set is
        // labelled "wpa2_psk". WEP is chosen only when no key-management bit matched and the first
        // WEP key slot is non-null.
        if (keyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            this.type = "wpa2_psk";
        } else if (keyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
            || keyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ) {
            this.type = "wpa_eap";
        } else if (wifiConfiguration.wepKeys[0] != null) {
            this.type = "wep";
        } else {
            this.type = "open";
        }
    }

    public LocalNetwork(WifiManager.LocalOnlyHotspotReservation reservation, SoftApConfiguration softApConfiguration) {
        this.reservation = reservation;

        final int keyManagement = softApConfiguration.getSecurityType();
        switch (keyManagement) {
            case SoftApConfiguration.SECURITY_TYPE_OPEN:
                this.type = "open";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA2_PSK:
                this.type = "wpa2_psk";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION:
                this.type = "wpa3_sae_transition";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA3_SAE:
                this.type = "wpa3_sae";
                break;
            // Any security type not listed above, including types added in later platform
            // releases, becomes "unknown".
            default:
                this.type = "unknown";
        }

        this.ssid = softApConfiguration.getSsid();
        this.password = softApConfiguration.getPassphrase();
    }

    @ScriptAllowed
    public void close() {
        // LocalOnlyHotspotReservation only exists from API 26 (Oreo), so closing is refused below
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("Close" + "(): Not available on Android versions below Oreo");
        }

        this.reservation.close();
    }

    @ScriptAllowed
    public String getPassword() {
        // Null is turned into "" so that scripts always receive a string.
        return this.password == null ? "" : this.password;
    }

    @ScriptAllowed
    public String getSsid() {
        return this.ssid == null ? "" : this.ssid;
    }

    @ScriptAllowed
    public String getType() {
        return this.type == null ? "" : this.type;
    }
}

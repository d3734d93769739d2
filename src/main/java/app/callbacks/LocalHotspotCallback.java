/*
 * Bridges the platform's local-only hotspot callbacks to three script callbacks for started,
 * stopped and failed. Each call runs with the scope's "self" property temporarily set to the given
 * script object, so the script sees that object as self, and the previous value is restored
 * afterwards. onStarted wraps the reservation and its configuration in a LocalNetwork, choosing
 * the configuration API by Android version. If that fails, the reservation is closed and the
 * failure callback receives the exception summary. onFailed instead passes one of four fixed
 * reason strings.
 */
package app.callbacks;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.data.LocalNetwork;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class LocalHotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
    public final Object onStartedCallback;
    public final Object onStoppedCallback;
    public final Object onFailedCallback;
    /**
     * Object bound to "self" while any of the callbacks runs.
     */
    public final IXoneObject scriptObject;

    public LocalHotspotCallback(
            final Object onStartedCallback,
            final Object onStoppedCallback,
            final Object onFailedCallback,
            final IXoneObject scriptObject
    ) {
        super();
        this.onStartedCallback = onStartedCallback;
        this.onStoppedCallback = onStoppedCallback;
        this.onFailedCallback = onFailedCallback;
        this.scriptObject = scriptObject;
    }

    /**
     * Only a Function has a parent scope; other callback objects are called without rebinding
     * self. Exceptions from the script are printed and never reach the platform caller.
     */
    public final void invokeCallback(final Object callback, final Object... args) {
        try {
            if (callback == null) return;
            Scriptable scope = null;
            if (callback instanceof Function) {
                final Function function = ((Function)callback);
                scope = function.getParentScope();
            }
            if (scope == null) {
                XOneJavascript.callObject(callback, args);
            } else {
                // The old value is saved first and put back in finally, so a throwing script still
                // leaves the scope as it found it.
                final Object selfTmp = ScriptableObject.getProperty(scope, "self");
                ScriptableObject.putProperty(scope, "self", scriptObject);
                try {
                    XOneJavascript.callObject(callback, args);
                } finally {
                    ScriptableObject.putProperty(scope, "self", selfTmp);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailed(final int reason) {
        ///////////////////////////////////////////////////////
        // Local only hotspot failure codes
        //
        // Incompatible tether mode.  The current mode is either local only or full tethering.
        // int  ERROR_INCOMPATIBLE_MODE = 3;
        // Tethering is disallowed, either by the system or an admin user.
        // int  ERROR_TETHERING_DISALLOWED = 4;
        // No channel is available for the hotspot.
        // int  ERROR_NO_CHANNEL = 1;
        ///////////////////////////////////////////////////////
        final String result;
        // Codes other than the three listed map to "unknown".
        switch (reason) {
            case ERROR_INCOMPATIBLE_MODE:
                result = "incompatible_mode";
                break;
            case ERROR_NO_CHANNEL:
                result = "no_channel";
                break;
            case ERROR_TETHERING_DISALLOWED:
                result = "tethering_disallowed";
                break;

            default:
                result = "unknown";
                break;
        }
        invokeCallback(onFailedCallback, result);
    }

    @Override
    public void onStarted(final WifiManager.LocalOnlyHotspotReservation reservation) {
        try {
            final LocalNetwork network;
            // From API 30 (R) the SoftAp configuration is used; older releases only offer the
            // deprecated WifiConfiguration, whose null value is turned into an exception so the
            // catch below handles it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                network = new LocalNetwork(reservation, reservation.getSoftApConfiguration());
            } else {
                //noinspection deprecation
                final WifiConfiguration configuration = reservation.getWifiConfiguration();
                if (configuration == null) {
                    throw new NullPointerException("configuration == null");
                }
                network = new LocalNetwork(reservation, configuration);
            }
            invokeCallback(onStartedCallback, network);
        } catch (final Exception e) {
            // Closing releases the hotspot, which the script never received, and the failure
            // callback receives an exception summary rather than one of the reason strings from
            // onFailed.
            e.printStackTrace();
            reservation.close();
            invokeCallback(onFailedCallback, Utils.getExceptionSummary(e));
        }
    }

    @Override
    public void onStopped() {
        // No arguments are passed; the script learns only that the hotspot stopped.
        invokeCallback(onStoppedCallback);
    }
}

package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.ScriptableObject;

/**
 * Takes the broadcast that a Wi-Fi scan has results and hands it to the WifiManager script
 * object, with the "self" object of the script that started the scan (kept by register()).
 */
public class WifiScanResultsReceiver extends BroadcastReceiver {
    private final XOneWifiManager manager;
    private IXoneObject self;

    public WifiScanResultsReceiver(XOneWifiManager manager) {
        this.manager = manager;
    }

    public void register() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        final Object value = scope == null ? null : scope.get("self");
        self = value instanceof IXoneObject ? (IXoneObject) value : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.onWifiScanFinished(self);
    }
}

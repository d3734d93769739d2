package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.javascript.XOneJavascript;

/**
 * Runs a script's onReceive function for each broadcast it gets; remembers whether it was
 * registered with the app-local broadcast manager or with the context.
 */
public class BroadcastReceiverWrapper extends BroadcastReceiver {
    private final Object callback;
    private final boolean local;

    public BroadcastReceiverWrapper(Object callback, boolean local) {
        this.callback = callback;
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        XOneJavascript.callObject(callback, intent);
    }

    @Override
    public String toString() {
        return String.valueOf(callback) + (local ? " (local)" : "");
    }
}

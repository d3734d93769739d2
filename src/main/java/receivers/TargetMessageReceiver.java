package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.script.runtimeobjects.SystemSettings;

/**
 * Takes the answer that the device-management agent broadcasts back ("target_message_result_action")
 * and hands it to the waiting SystemSettings call.
 */
public class TargetMessageReceiver extends BroadcastReceiver {
    private final SystemSettings settings;

    public TargetMessageReceiver(SystemSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings.setResult(intent != null && intent.getBooleanExtra("result", false));
        settings.setFinished(true);
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
            // already unregistered
        }
    }
}

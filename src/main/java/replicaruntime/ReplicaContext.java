/*
 * Takes one battery reading when constructed and serves it through the MappingSource getters, so
 * every read during a cycle sees the same values.
 */
package replicaruntime;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.license.mapping.MappingSource;

/**
 * The device state of one replica cycle, read from the last battery broadcast when the cycle
 * starts.
 */
public final class ReplicaContext implements MappingSource {
    public final Context context;
    public final int batteryLevel;
    public final int batteryTemperature;

    public ReplicaContext(Context context) {
        this.context = context;
        // A null receiver returns the last sticky battery broadcast without registering anything,
        // so nothing needs unregistering; null means no such broadcast has been sent yet.
        final Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            batteryLevel = -1;
            batteryTemperature = 0;
        } else {
            final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // An integer percentage: level 45 on scale 50 gives 45 * 100 / 50 = 90; a missing
            // level or a non-positive scale gives -1 instead of dividing by zero.
            batteryLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            batteryTemperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public int getBatteryTemperature() {
        return batteryTemperature;
    }
}

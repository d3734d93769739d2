/*
 * Passes Bluetooth profile proxy events on to a SoundManager2. A connecting headset or A2DP proxy
 * is handed to the manager, and a disconnect sets that field back to null. The manager is held
 * weakly, so once it is gone both callbacks return without doing anything.
 */
package sound;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.ref.WeakReference;

public final class BluetoothServiceListener
        implements BluetoothProfile.ServiceListener
{
    public final WeakReference owner;

    public BluetoothServiceListener(SoundManager2 owner) {
        this.owner = new WeakReference(owner);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        SoundManager2 manager = (SoundManager2)this.owner.get();
        if (manager == null) return;
        // Profiles other than headset and A2DP are ignored.
        if (profile == BluetoothProfile.HEADSET) {
            manager.setHeadset((BluetoothHeadset)proxy);
        }
        else if (profile == BluetoothProfile.A2DP) {
            manager.setA2dp((BluetoothA2dp) proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        SoundManager2 manager = (SoundManager2)this.owner.get();
        if (manager == null) {
            return;
        }

        if (profile == BluetoothProfile.HEADSET) {
            manager.setHeadset(null);
        }
        else if (profile == BluetoothProfile.A2DP) {
            manager.setA2dp(null);
        }
    }
}

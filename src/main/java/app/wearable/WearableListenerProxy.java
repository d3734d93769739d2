/*
 * Wraps a remote IBinder as a WearableListener under the IWearableListener descriptor string that
 * WearableListenerStub also uses.
 */
package app.wearable;

import android.os.IBinder;

public final class WearableListenerProxy extends W3.a_2 implements WearableListener {
    public WearableListenerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.wearable.internal.IWearableListener");
    }
}

/*
 * Result callback that, on any status that is not a success, removes the key's entry from a weakly
 * held map under the map's lock and releases the removed PendingResult. The status is passed to
 * setResult whether or not cleanup ran.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class StatusMapCleanupCallback extends ResultAdapter {

    public final WeakReference mapRef;
    public final WeakReference keyRef;

    public StatusMapCleanupCallback(Map map, Object param, p3.d_2 holder) {
        super(holder);
        this.mapRef = new WeakReference(map);
        this.keyRef = new WeakReference<Object>(param);
    }

    @Override
    public final void onStatusReceived(Status status) {
        Map mp = (Map) mapRef.get();
        Object param = keyRef.get();
        // Both weak references must still resolve; if the map or key has been collected, only
        // setResult runs.
        if (!status.getStatus().isSuccess() && mp != null && param != null) {
            synchronized (mp) {
                PendingResult remove = (PendingResult) mp.remove(param);
                if (remove != null) {
                    remove.release();
                }
            }
        }
        setResult(status);
    }

}

/*
 * Result callback that, on status code 4002, removes the key's entry from a map of PendingResult
 * values and releases it; the status is passed to setResult in every case. Map and key are held
 * through weak references, so if either has been collected the cleanup is skipped.
 */
package app.wearable;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class NotFoundMapCleanupCallback extends ResultAdapter {

    public final WeakReference mapRef;
    public final WeakReference keyRef;

    public NotFoundMapCleanupCallback(Map map, Object param, p3.d_2 holder) {
        super(holder);
        this.mapRef = new WeakReference(map);
        this.keyRef = new WeakReference<Object>(param);
    }

    @Override
    public final void onStatusReceived(Status status) {
        final Map mp = (Map) mapRef.get();
        final Object param = keyRef.get();
        if (status.getStatus().getStatusCode() == 4002 && mp != null && param != null) {
            // Removal and release run while holding the map's own monitor; if the key has no
            // entry, remove yields null and nothing is released.
            synchronized (mp) {
                PendingResult pendingResult = (PendingResult) mp.remove(param);
                if (pendingResult != null) pendingResult.release();
            }
        }
        setResult(status);
    }

}

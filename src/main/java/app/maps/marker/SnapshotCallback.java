package app.maps.marker;

import com.google.android.gms.maps.GoogleMap;
import errors.ExceptionWrapper;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns the map's asynchronous snapshot callback into a blocking wait. onSnapshotReady stores the
 * bitmap and then sets the ready flag, while awaitBitmap polls that flag from another thread. Both
 * fields are volatile, so the waiting thread sees what the callback wrote.
 */
public final class SnapshotCallback implements GoogleMap.SnapshotReadyCallback {
    public volatile boolean ready;
    public volatile Bitmap bitmap;

    @Override
    public void onSnapshotReady(@Nullable Bitmap bitmap) {
        // The bitmap is written before ready, so a thread that sees ready as true also sees the
        // bitmap.
        this.bitmap = bitmap;
        ready = true;
    }

    // Polls once a second until the snapshot has arrived or nTimeout seconds have passed.
    @NonNull
    public Bitmap awaitBitmap(int nTimeout) {
        if (nTimeout < 0)
            throw new IllegalArgumentException("nTimeout < 0");

        int nElapsed = 0;
        while (!ready && nElapsed < nTimeout) {
            try {
                Thread.sleep(1000L);
                nElapsed += 1;
            } catch (InterruptedException e) {
                // An interrupt stops the wait at once and is rethrown as a wrapped exception
                // instead of being ignored.
                throw ExceptionWrapper.wrap(e);
            }
        }

        // A timeout or a null snapshot ends in IllegalStateException. With nTimeout 0 the bitmap
        // is checked at once, without waiting. With nTimeout 3 the wait lasts at most about three
        // seconds.
        Bitmap tmpBitmap = bitmap;
        if (tmpBitmap == null)
            throw new IllegalStateException("Cannot capture map image");

        return tmpBitmap;
    }
}

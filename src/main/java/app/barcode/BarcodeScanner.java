package app.barcode;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

import images.InputImage;

import com.google.android.gms.common.api.OptionalModuleApi;

/** An interface which provides methods to detect barcodes within a given image. */
public interface BarcodeScanner extends Closeable, LifecycleObserver, OptionalModuleApi {

    /**
     * Closes this scanner. Also called when the observed lifecycle is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    /**
     * Processes the given image.
     */
    Task process(InputImage image);
}

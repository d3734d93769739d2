package app.barcode;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

import m6.ScanImage;

import o3.ModuleApi;

/** An interface which provides methods to detect barcodes within a given image. */
public interface BarcodeScanner extends Closeable, LifecycleObserver, ModuleApi {

    /**
     * Closes this scanner. Also called when the observed lifecycle is destroyed.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    /**
     * Processes the given image.
     */
    Task process(ScanImage image);
}

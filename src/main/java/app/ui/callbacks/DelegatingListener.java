/*
 * Adapts CameraX's image-save callback to two separate handlers. A successful save passes the
 * output results to the first delegate, and a capture failure passes the exception to the second.
 * Neither delegate is checked for null, so both must be set.
 */
package app.ui.callbacks;

import androidx.annotation.NonNull;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import capture.ImageErrorCallback;
import capture.ImageSavedCallback;

public final class DelegatingListener implements ImageCapture.OnImageSavedCallback {
    public final ImageSavedCallback firstDelegate;
    public final ImageErrorCallback secondDelegate;

    public DelegatingListener(ImageSavedCallback firstDelegate, ImageErrorCallback secondDelegate) {
        this.firstDelegate = firstDelegate;
        this.secondDelegate = secondDelegate;
    }

    @Override
    public void onImageSaved(@NonNull ImageCapture.OutputFileResults result) {
        firstDelegate.handle(result);
    }

    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        secondDelegate.handle(exception);
    }
}

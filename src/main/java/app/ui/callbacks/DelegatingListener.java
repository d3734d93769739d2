package app.ui.callbacks;

import androidx.annotation.NonNull;

import capture.CameraCapture;
import capture.CaptureException;

import listeners.CaptureErrorHandler;
import listeners.ImageSavedHandler;

/**
 * Splits save results between two handlers: saved images go to the first and capture errors to the
 * second. Neither may be null.
 */
public final class DelegatingListener implements CameraCapture.SaveListener {
    public final ImageSavedHandler firstDelegate;
    public final CaptureErrorHandler secondDelegate;

    public DelegatingListener(ImageSavedHandler firstDelegate, CaptureErrorHandler secondDelegate) {
        this.firstDelegate = firstDelegate;
        this.secondDelegate = secondDelegate;
    }

    @Override
    public void onImageSaved(@NonNull CameraCapture.ImageCaptureResult result) {
        firstDelegate.handle(result);
    }

    @Override
    public void onError(@NonNull CaptureException exception) {
        secondDelegate.handle(exception);
    }
}

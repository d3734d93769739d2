package capture;

import androidx.camera.core.ImageCaptureException;

/**
 * Receives why a picture could not be taken or saved.
 */
public interface ImageErrorCallback {
    void handle(ImageCaptureException exception);
}

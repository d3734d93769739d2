package capture;

import androidx.camera.core.ImageCapture;

/**
 * Receives where a picture taken by the camera was saved.
 */
public interface ImageSavedCallback {
    void handle(ImageCapture.OutputFileResults result);
}

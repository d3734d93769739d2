// Stand-in for androidx.camera.view.CameraController: the camera a PreviewView shows; this stand-in has no camera, so it opens none and delivers no frames.
package androidx.camera.view;

import android.content.Context;

public abstract class CameraController {

    final Context mAppContext;
    PreviewView mPreviewView;

    CameraController(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void attachPreviewSurface(PreviewView previewView) {
        mPreviewView = previewView;
    }

    void clearPreviewSurface() {
        mPreviewView = null;
    }
}

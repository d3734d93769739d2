// Stand-in for androidx.camera.view.LifecycleCameraController: a CameraController that would open its camera while a lifecycle owner is started (no camera here, so binding opens none).
package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraController extends CameraController {

    private LifecycleOwner mLifecycleOwner;

    public LifecycleCameraController(Context context) {
        super(context);
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    public void unbind() {
        mLifecycleOwner = null;
    }
}

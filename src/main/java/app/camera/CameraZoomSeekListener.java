/*
 * Passes each seek bar progress change to CameraActivity's static zoom handler, along with the
 * activity stored at construction, the bar, the new value and the user flag.
 */
package app.camera;

import ui.SeekBarProgressListener;

import android.widget.SeekBar;

import com.pelvera.android.framework.activities.CameraActivity;

public final class CameraZoomSeekListener implements SeekBarProgressListener {
    public final CameraActivity cameraActivity;

    public CameraZoomSeekListener(CameraActivity cameraActivity) {
      this.cameraActivity = cameraActivity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar_, int current_, boolean fromUser_) {
      CameraActivity.onZoomSeekChanged(cameraActivity, seekBar_, current_, fromUser_);
    }
  }

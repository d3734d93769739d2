/*
 * Copies the given cutout mode into the supplied layout params' layoutInDisplayCutoutMode field
 * and changes nothing else.
 */
package app.camera;

import android.view.WindowManager;

public abstract class WindowCutoutHelper {

  public static void setLayoutInDisplayCutoutMode(
    WindowManager.LayoutParams BindingErrorWindowLayoutParams_,
    int layoutInDisplayCutoutMode_
  ) {
    BindingErrorWindowLayoutParams_.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode_;
  }

}

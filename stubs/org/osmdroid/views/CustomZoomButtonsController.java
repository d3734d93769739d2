// Stand-in for org.osmdroid.views.CustomZoomButtonsController (osmdroid map library): when the zoom buttons
// show (no buttons are drawn here).
package org.osmdroid.views;

public class CustomZoomButtonsController {

    public enum Visibility { ALWAYS, NEVER, SHOW_AND_FADEOUT }

    private Visibility mVisibility = Visibility.SHOW_AND_FADEOUT;

    public void setVisibility(Visibility visibility) {
        mVisibility = visibility;
    }

    public Visibility getVisibility() {
        return mVisibility;
    }
}

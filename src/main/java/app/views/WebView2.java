package app.views;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view of a web field: locked, it takes no touches; scale-to-fit shows the whole page
 * width; and it remembers whether the field's HTML comes with escaped characters to undo.
 */
public class WebView2 extends WebView {
    public boolean locked;
    public boolean unescapeCharacters;

    public WebView2(Context context) {
        super(context);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setScaleToFit(boolean scaleToFit) {
        getSettings().setUseWideViewPort(scaleToFit);
        getSettings().setLoadWithOverviewMode(scaleToFit);
    }

    public void setUnescapeCharacters(boolean unescapeCharacters) {
        this.unescapeCharacters = unescapeCharacters;
    }

    public boolean isUnescapeCharacters() {
        return unescapeCharacters;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !locked && super.onTouchEvent(event);
    }
}

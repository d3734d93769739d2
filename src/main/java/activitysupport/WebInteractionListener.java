package activitysupport;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;

/**
 * Combines five view listener types, so a single object can be registered for click, long-click,
 * focus, checked-change and touch events.
 */
public interface WebInteractionListener
        extends
            View.OnClickListener,
            View.OnLongClickListener,
            View.OnFocusChangeListener,
            CompoundButton.OnCheckedChangeListener,
            View.OnTouchListener {

    /**
     * The background variant has the same parameters; requestedKey is an int request code.
     */
    void openXoneObject(Context context, View view, IXoneObject xoneObject, String className, boolean forwardBack, int requestedKey);
    void openXoneObjectInBackground(Context context, View view, IXoneObject xoneObject, String className, boolean forwardBack, int requestedKey);
    void showPopup(Context context, View view, String name);
    void onViewTapped(View view);
    void setFullScreenMode(boolean enableFullScreen, boolean smallBar);
    int getScreenWidth();
    int getScreenHeight();
    Handler getUiHandler();
    ScreenController getXoneActivity();
    /**
     * Returns a raw List, so callers must cast its elements.
     */
    List getWebViewVideoPlayers();
    WebView getWebView();
}

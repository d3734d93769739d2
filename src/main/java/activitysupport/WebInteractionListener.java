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

    /** Shows the object as openXoneObject does. */
    default void showXoneObject(Context context, View view, IXoneObject xoneObject, String className, boolean forwardBack, int requestedKey) {
        openXoneObject(context, view, xoneObject, className, forwardBack, requestedKey);
    }

    /** Told of a view that the host keeps track of; nothing to do for hosts that keep none. */
    default void registerView(View view) {
    }

    /** Told when a field's view is shown or hidden; nothing to do for hosts that do not follow it. */
    default void notifyVisibilityChanged(Context context, View view, IXoneObject dataObject, String propName, boolean hidden, int visibility) {
    }
}

/*
 * A text link span that, when tapped, looks up an "onlinkclicked" binding for one property of a
 * data object. If a binding exists, the span runs it as an event carrying the link type and URL;
 * otherwise it falls back to URLSpan's normal click handling. getLinkType maps the URL scheme to a
 * category, and getActivity walks the context chain to find the screen whose handler the event
 * uses. runLinkEvent queues the event task on the serial executor. Failures during the click are
 * shown on the activity or printed.
 */
package app.ui.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import activitysupport.ScreenController;

import app.events.BindingList;
import app.data.KeyValue;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnLinkClicked;
import com.pelvera.interfaces.IXoneObject;

public final class ClickableLinkSpan extends URLSpan {
    @NonNull
    public final Context context;
    @NonNull
    public final IXoneObject dataObject;
    @NonNull
    public final String propName;

    public ClickableLinkSpan(@NonNull Context context, @Nullable String url, @NonNull final IXoneObject dataObject, @Nullable final String propName) {
        super(url);

        this.context = context;
        this.dataObject = dataObject;
        this.propName = propName;

        // The checks run after the fields are assigned, so bad arguments throw before the span is
        // ever attached; a null or empty propName is rejected.
        if (dataObject == null) {
            throw new IllegalArgumentException("Empty data object argument");
        } else if (TextUtils.isEmpty(propName)){
            throw new IllegalArgumentException("Empty prop name argument");
        }
    }

    @NonNull
    public static String getLinkType(@NonNull String url)
    {
        // Example: "tel:123" has scheme "tel" and gives "phone"; text with no scheme gives
        // "unknown". The switch is case-sensitive, so "HTTPS" also falls to "unknown".
        final String schema = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(schema)) {
            return "unknown";
        }

        final String linkType;
        switch (schema) {
            case "http":
            case "https":
                linkType = "http_link";
                break;
            case "tel":
                linkType = "phone";
                break;
            case "mailto":
                linkType = "email";
                break;
            default:
                linkType = "unknown";
                break;
        }

        return linkType;
    }

    public ScreenController getActivity() {
        Context context = this.context;
        boolean isBaseActivity = context instanceof XoneBaseActivity;
        if(isBaseActivity) {
            return (ScreenController)context;
        } else {
            // Unwraps ContextWrapper layers until an Activity is found. Whatever is reached is
            // cast to ScreenController, so the context chain must lead to a screen.
            while(context instanceof ContextWrapper) {
                if(context instanceof Activity) {
                    return (ScreenController)context;
                }

                context = ((ContextWrapper)context).getBaseContext();
            }

            return (ScreenController)context;
        }
    }

    public final void runLinkEvent(@NonNull BindingList callback, @NonNull String linkType, @NonNull String url) {
        final IXoneObject dataObject = this.dataObject;
        final String propName = this.propName;
        final ScreenController screen = getActivity();

        EventOnLinkClicked e = new EventOnLinkClicked(dataObject.getOwnerApp(), dataObject, propName, linkType, url);
        Object[] objArray = new Object[] {new KeyValue("e", e)};
        Handler handler = screen.getHandler();
        // Passes the screen's handler and the screen itself to the event task, which runs on the
        // serial executor after tasks already queued there.
        new EventCallbackAsyncTask(getActivity(), dataObject, handler, callback, objArray,null, null)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onClick(View view) {
        try {
            final BindingList callback = dataObject.getEventCallback("onlinkclicked", propName);

            if (callback == null) {
                super.onClick(view);
            } else {
                String url = getURL();
                // A null URL becomes empty text, which has no scheme and so is typed "unknown".
                if (url == null) {
                    url = "";
                }
                runLinkEvent(callback, getLinkType(url), url);
            }
        } catch (final Exception e) {
            final XoneBaseActivity activity = (XoneBaseActivity)getActivity();
            if (activity != null) {
                activity.showError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
}

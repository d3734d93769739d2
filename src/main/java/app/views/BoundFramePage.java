/*
 * Hosts one bound layout frame over a data object and routes that frame's widget events to the
 * hosting activity and to script callbacks. bindFrame stores the handler, frame, data object and
 * offsets, and it has to run before the others, because relayout, the background helpers and the
 * event handlers all read those fields. applyBackground tries the owner collection's image first
 * and then its color. refreshFrames and onFramesChanged re-render either named child frames or the
 * whole page. The click, check, focus and long-press listeners record the activity's selected
 * view, title and scroll position, then either run script callbacks on the serial AsyncTask
 * executor or hand the work to the nested callback classes, which run through AsyncTaskRunner and
 * ActionCallbacks.
 */
package app.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.InputViewHelper;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import utils.StringUtils;

import sound.SoundManager2;

import app.data.KeyValue;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.events.BindingList;
import app.task.ExecuteNodeTask;

import activitysupport.AppContext;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import activitysupport.ErrorReporter;

import layout.LayoutNode;
import layout.ViewLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A container with bound frame.
 */
public final class BoundFramePage extends EditFramePage implements WebInteractionListener {
    /**
     * UI handler received in bindFrame; getUiHandler returns it, and it is passed to ErrorReporter
     * when a script event fails in onCheckedChanged or onFocusChange.
     */
    public Handler handler;
    /**
     * Data object whose fields and properties the frame shows; it stays null until bindFrame runs,
     * and nearly every handler dereferences it.
     */
    public IXoneObject dataObject2;
    /**
     * Group name used to look up the bgcolor and imgbk properties on the data object's owner
     * collection.
     */
    public String frameName;
    /**
     * Copy of the most recent ACTION_DOWN, captured in onTouch and attached to the EventOnClick
     * built in onClick and onLongClick; it stays null until the first touch.
     */
    public MotionEvent touchEvent;
    /**
     * Root layout node of this page; relayout reads its visibility, and refreshFrames searches
     * beneath it for named nodes.
     */
    public LayoutNode frame;
    /**
     * These four values are handed to init by relayout; rightOffset and bottomOffset receive the
     * width and height arguments of bindFrame.
     */
    public int leftOffset;
    public int topOffset;
    public int bottomOffset;
    public int rightOffset;


    /**
     * Leaves all layout state unset; bindFrame supplies it.
     */
    public BoundFramePage(Context context) {
        super(context);
    }

    /**
     * Shared application instance viewed as AppContext, used here for icon paths and drawable
     * loading.
     */
    private static AppContext getApp() {
        return xoneApp.getInstance();
    }

    private static IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    /**
     * Does nothing; taps on this page are handled through onClick, onTouch and onLongClick.
     */
    @Override
    public void onViewTapped(View button) {
    }

    /**
     * Rebuilds the page from the stored frame, data object and offsets, using the activity's
     * maximum screen size. buildLayout runs after init so that it works from the values init has
     * just received.
     */
    public final void relayout() {
        init(this.frame, this, dataObject2, this.frame.isVisible(),
             leftOffset, topOffset, getScreenWidth(), getScreenHeight(),
             1, rightOffset, bottomOffset);

        buildLayout();
    }

    /**
     * The visibility and animation arguments are not kept. Only the handler, names, data object
     * and the four position values are stored.
     */
    public void bindFrame(Handler uiHandler, String frameName, LayoutNode frame,
                          IXoneObject dataObject, int visibility, int left, int top,
                          boolean animation, int width, int height) {
        this.handler = uiHandler;
        this.frameName = frameName;
        this.dataObject2 = dataObject;
        this.frame = frame;
        this.leftOffset = left;
        this.topOffset = top;
        this.rightOffset = width;
        this.bottomOffset = height;

        // The fields are assigned first because relayout reads every one of them. The background
        // is applied afterwards, on the page that has just been laid out.
        relayout();

        applyBackground();
    }

    /**
     * Popups are not shown from this page.
     */
    @Override
    public void showPopup(Context context, View anchor, String propertyName) {
        // Nothing to do.
    }

    /**
     * Walks up the view tree to the nearest page, page group or root view.
     */
    public View findPageAncestor(View cv) {
        // A null view, or the end of the parent chain, yields null.
        if (cv == null)
            return null;

        // The root view stops the walk, so an attached view always yields some container even when
        // no page encloses it.
        if (cv == cv.getRootView())
            return cv;

        if (cv instanceof EditFramePage)
            return cv;

        if (cv instanceof PageGroupLayout)
            return cv;

        // Recurses one level up. Pages and page groups are matched before this cast is reached.
        return findPageAncestor((View) cv.getParent());
    }

    /**
     * Clears focus anywhere in the window that contains cv, not only inside cv itself. Nothing
     * happens when no view is focused.
     */
    public synchronized void clearFocusIn(View cv) {
        View rv = cv.getRootView();
        if (rv == null) {
            return;
        }

        View focused = rv.findFocus();
        if (focused == null) {
            return;
        }

        focused.clearFocus();
    }

    /**
     * An image takes precedence. The color is tried only when there is no image name or the
     * drawable cannot be loaded.
     */
    public final void applyBackground() {

        // Try an image first
        if (applyBackgroundImage()) return;

        // Fallback to a color
        applyBackgroundColor();
    }

    /**
     * Applies the frame's background color, if the owner collection defines one.
     */
    public final void applyBackgroundColor() {

        // The background properties live on the owner collection, grouped under frameName, not on
        // the object itself.
        IXoneCollection coll = dataObject2.getOwnerCollection();

        String szBgColor;
        try {
            // If the lookup throws, the stack trace is printed and the current background is kept.
            szBgColor = coll.GroupPropertyValue(this.frameName, "bgcolor");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // An empty or missing bgcolor leaves the background unchanged.
        if (TextUtils.isEmpty(szBgColor)) return;

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". This call sits outside
        // the try block, so an unparsable value throws IllegalArgumentException to the caller.
        setBackgroundColor(Color.parseColor(szBgColor));
    }

    /**
     * Returns true only when a drawable was actually set, which lets applyBackground decide
     * whether to fall back to the color.
     */
    public final boolean applyBackgroundImage() {
        IXoneCollection collection = dataObject2.getOwnerCollection();

        // The empty-string fallback means a missing imgbk is treated the same as an empty one.
        String imageFileName = XoneBaseActivity.getCollectionFieldOrFallback(collection, this.frameName, "imgbk", "");

        if (TextUtils.isEmpty(imageFileName)) {
            return false;
        }

        AppContext app = getApp();
        // The image name is resolved against the app's files path and user agent before loading;
        // the second loadDrawable argument is passed as 0.
        String iconPath = Utils.getIconPath(app.getUserAgent(), app.getAppFilesPath(), imageFileName);
        Drawable bgDrawable = app.loadDrawable(iconPath, 0);

        // A file that fails to load counts as no image, so the color fallback gets its chance.
        if (bgDrawable == null) return false;

        setBackground(bgDrawable);

        return true;
    }

    /**
     * Refreshes particular frames.
     */
    public final void refreshFrames(Set<String> frameNames, boolean reloadProperties, int left, int top) {
        // A null or empty set is a no-op, and the set is left untouched.
        if ((frameNames == null) || (frameNames.isEmpty())) return;

        // Refresh particular frames
        List<String> refreshedFrames = new ArrayList<String>();

        // Each name is resolved independently, so one name that fails does not stop the others.
        for (String frameName: frameNames) {
            if (TextUtils.isEmpty(frameName)) continue;

            // Names with no matching node below this frame are skipped and remain in frameNames.
            LayoutNode node = ViewLayout.find(this.frame, frameName);
            if (node == null) continue;

            // Skip the current frame itself.
            if (this.frame.equals(node)) continue;

            // Frames are found by the tag "##FRAME##" plus their spec name, and other fields by
            // the bare name; for example, frame "header" is looked up as "##FRAME##header" and
            // field "total" as "total".
            View view = this.findViewWithTag(node.isFrame() ? ("##FRAME##" + node.getSpec().getName()) : node.getSpec().getName());

            // A node that has no rendered view is skipped and its name stays in the set.
            if (view == null) continue;

            // Tracking refreshed frames.
            String fName = node.getSpec().getName();
            // The name is recorded before the type checks, so a view that is neither an
            // EditFramePage nor an IXoneView still counts as refreshed.
            refreshedFrames.add(fName);

            // A nested frame page refreshes itself: reloadProperties selects a full refreshAll,
            // and otherwise only the named frame is refreshed.
            if (view instanceof EditFramePage) {
                EditFramePage ef = (EditFramePage) view;

                if (reloadProperties)
                    ef.refreshAll(1, null, left, top);
                else {
                    ef.refreshFrame(frameName, left, top);
                }

            } else if (view instanceof IXoneView) {
                // An IXoneView is refreshed with the size of its nearest enclosing page, so it is
                // measured against that container.
                View parentPage = findPageAncestor(view);

                int width, height;

                // EditFramePage reports its own real size, while a page group uses its current
                // laid-out size.
                if (parentPage instanceof  EditFramePage) {
                    width = ((EditFramePage) parentPage).getRealWidth();
                    height = ((EditFramePage) parentPage).getRealHeight();

                } else if (parentPage instanceof PageGroupLayout) {
                    width = parentPage.getWidth();
                    height = parentPage.getHeight();

                } else {
                    // When only the root was found, the view's immediate parent supplies the size.
                    width = ((ViewGroup) view.getParent()).getWidth();
                    height = ((ViewGroup) view.getParent()).getHeight();

                }

                ((IXoneView) view).Refresh(getContext(), getApp(), this, dataObject2,
                        node, false, null, width, height,
                        getScreenWidth(), getScreenHeight(),
                        1, null, left, top);
            }

        } // for

        // Mutates the caller's set. Afterwards it holds only the names that could not be refreshed
        // here; for example, {"a","b"} with only "a" found becomes {"b"}.
        frameNames.removeAll(refreshedFrames);

    }

    /**
     * Refreshes either the whole page or only the named frames, then reapplies the background in
     * both cases.
     */
    public void onFramesChanged(Context context, LayoutNode layout, int width, int height, boolean reloadProperties, Set<String> changedFrames, int left, int top) {
        // A null or empty change set means the whole page is refreshed through refreshAll.
        if ((changedFrames == null) || changedFrames.isEmpty()) {
            // We need to refresh whole page.

            refreshAll(1, null, left, top);

            applyBackground();
            return;

        } else {
            refreshFrames(changedFrames, reloadProperties, left, top);
        }

        // Runs after a partial refresh, matching the early return in the full-refresh branch
        // above.
        applyBackground();
    }

    @Override
    public void openXoneObject(Context context, View view, IXoneObject data, String fieldName, boolean animate, int param) {
        // Delegates to the hosting activity's visibility animation with the same arguments.
        XoneBaseActivity parent = getBaseActivity();
        parent.applyVisibilityAnimation(context, view, data, fieldName, animate, param);
    }

    /**
     * Casts the view's context directly, so the page must have been created with the activity as
     * its context.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) this.getContext();
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject2;
    }

    @Override
    public int getScreenHeight() {
        // Reports the activity's maximum height, not this view's own height.
        XoneBaseActivity parent = getBaseActivity();

        return parent.getMaxScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        // Reports the activity's maximum width, not this view's own width.
        XoneBaseActivity parent = getBaseActivity();

        return parent.getMaxScreenWidth();
    }

    @Override
    public Handler getUiHandler() {
        return handler;
    }

    @Override
    public WebView getWebView() {
        // This page hosts no web view.
        return null;
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        // No nested Web views.
        return null;
    }

    @Override
    public ScreenController getXoneActivity() {
        // The same context, viewed through the ScreenController interface.
        return (ScreenController) getContext();
    }

    /**
     * Full-screen mode is not handled by this page.
     */
    @Override
    public void setFullScreenMode(boolean isFullScreen, boolean enableScrollings) {
    }

    /**
     * Turns a checkbox or switch toggle into a script event for the field that owns the control.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        // Toggles made while the activity is still loading are ignored, so values applied during
        // binding do not fire events.
        if (activity.isLoading()) {
            return;
        }

        // Toggles are also ignored while the activity is busy or in multi-pane mode.
        if (activity.isBusy() || activity.isMultiPane()) {
            return;
        }

        try {
            // Disabled while the event is being dispatched; the finally block re-enables it on
            // every path, including the early return below.
            compoundButton.setEnabled(false);

            // When the activity refuses to commit the previously focused view, the toggle is
            // dropped.
            if (!activity.updateLastFocusedView2()) {
                return;
            }

            // The field name is taken from the control's parent tag, not from the control itself.
            String tag = (String) ((View) compoundButton.getParent()).getTag();
            activity.setTitle(tag);
            activity.setSelectedView(compoundButton);
            activity.setScrollPosition(getScrollX(), getScrollY());
            try {
                // The new checked state is the only argument. Script failures go to ErrorReporter,
                // while any other failure in this block reaches activity.handleError.
                activity.runEventWithArgs(dataObject2, tag, new Object[] { checked });
            } catch (Exception e) {
                ErrorReporter.report(handler, "", e, getAppData());
            }
        } catch (Exception e) {
            activity.handleError(e);
        } finally {
            compoundButton.setEnabled(true);
        }

    }

    /**
     * Dispatches on the view id: script buttons, save, clear, restore, lookup, and text views
     * whose text is saved.
     */
    @Override
    public void onClick(View view) {
        XoneBaseActivity activity = getBaseActivity();

        if (activity == null) {
            return;
        }

        if (activity.isLoading()) {
            return;
        }

        try {
            int targetId = view.getId();

            // Script button: the button is made non-clickable at once and re-enabled on each path
            // that starts no task.
            if (targetId == ResIds.dataButtonId) {
                XOneButton button = (XOneButton) view;
                String tag = (String) button.getTag();

                // Focus is cleared across the window first, so that any edited field loses focus
                // before the action runs.
                clearFocusIn(button);
                button.setClickable(false);

                // If the previously focused view cannot be committed, the click is abandoned.
                if (!activity.updateLastFocusedView2()) {
                    button.setClickable(true);
                    return;
                }

                if (StringUtils.isEmpty(tag)) {
                    button.setClickable(true);
                    return;
                }

                // The previously selected view gets its soft-input flags set for this field before
                // the selection moves to the button.
                View previous = activity.getSelectedView();
                if (previous != null) {
                    InputViewHelper.applySoftInputFlags(previous, dataObject2, tag);
                }

                activity.setTitle(tag);
                activity.setSelectedView(button);
                activity.setScrollPosition(getScrollX(), getScrollY());
                // The button's configured sound plays before its action starts.
                SoundManager2.playFile(button.getSound());

                // A script onclick callback takes precedence over the field's "method" property.
                BindingList callback = dataObject2.getEventCallback("onclick", tag);
                if (callback != null) {
                    EventOnClick event = new EventOnClick(dataObject2.getOwnerApp(), dataObject2, tag, touchEvent);
                    Object[] args = new Object[] { new KeyValue("e", event) };

                    // The serial executor runs these tasks one at a time in submission order. The
                    // button is passed to the task and is not re-enabled here.
                    new EventCallbackAsyncTask(activity, dataObject2, activity.getHandler(),
                            callback, args, button, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                } else {
                    // Without a callback, only a "method" value that begins with "executenode" has
                    // any effect.
                    String method = dataObject2.FieldPropertyValue(tag, "method");
                    if (!StringUtils.isEmpty(method)) {
                        method = method.trim();
                        // Lowercasing with Locale.US makes the prefix match case-insensitive
                        // regardless of the device locale.
                        if (method.toLowerCase(Locale.US).startsWith("executenode")) {
                            activity.setPendingDelay(10);

                            int startIx = method.indexOf("(");
                            int endIx = method.lastIndexOf(")");

                            // "executenode" is 11 characters long, so "(" has to sit at index 11
                            // or later; for example, "executeNode(save)" gives startIx 11 and
                            // endIx 16, and meth becomes "save".
                            if ((startIx > 10) && (startIx < endIx)) {
                                String meth = method.substring(startIx + 1, endIx);

                                if (!StringUtils.isEmpty(meth)) {
                                    ExecuteNodeTask executor = new ExecuteNodeTask.Builder()
                                        .setPage(activity)
                                        .setXoneObject(this.dataObject2)
                                        .setHandler(activity.getHandler())
                                        .setMethodName(meth)
                                        .setButton(button)
                                        .build();

                                    // Returns with the button still non-clickable; the button was
                                    // passed to the task builder.
                                    executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    return;
                                }
                            }
                        }
                        // Reached when the method is not a usable executenode call, for example
                        // "executenode()" or text that has no parentheses.
                        button.setClickable(true);
                    } else {
                        // Nothing to execute.
                        button.setClickable(true);
                    }
                }
            } else if (targetId == ResIds.bsave) {
                // Save button: the work is handed to ClickCallback and run through
                // AsyncTaskRunner.
                ClickCallback callback = new ClickCallback(this, view);
                new AsyncTaskRunner(callback).execute();

            } else if (targetId == ResIds.cldClear) {
                // Clear button: resets the field that a linked field maps to back to a basic
                // value.
                if (getBaseActivity().updateLastFocusedView2() == false) {
                    return;
                }

                // Only a row that contains a value EditText is handled; that EditText becomes the
                // selected view.
                EditText e = (EditText) Utils.findViewByIdRecursive(view, ResIds.viewValueTag);

                if (e == null) {
                    return;
                }

                // The row's field name comes from the parent view's tag.
                String tag = (String) ((ViewGroup) view.getParent()).getTag();
                getBaseActivity().setTitle(tag);
                getBaseActivity().setSelectedView(e);
                getBaseActivity().setScrollPosition(getScrollX(), getScrollY());

                String fldName = dataObject2.FieldPropertyValue(tag, "linkedfield");
                String fldTo = dataObject2.FieldPropertyValue(tag, "linkedto");

                // Both linkedfield and linkedto are required; without them the click does nothing.
                if (StringUtils.isEmpty(fldName) || StringUtils.isEmpty(fldTo)) return;

                String mapcol = dataObject2.FieldPropertyValue(fldTo, "mapcol");
                String mapfld = dataObject2.FieldPropertyValue(fldTo, "mapfld");

                // The target field must also declare mapcol and mapfld, which marks it as a mapped
                // link.
                if (StringUtils.isEmpty(mapcol) || StringUtils.isEmpty(mapfld)) return;

                String type = dataObject2.FieldPropertyValue(fldTo, "type");

                // A missing type defaults to "T", which falls into the non-numeric branch below.
                if (TextUtils.isEmpty(type)) {
                    type = "T";
                }
                // Setting field to its basic value.
                if (type.startsWith("N")) {
                    // Any type beginning with "N" is reset to 0; every other type is reset to an
                    // empty string.
                    getBaseActivity().startEventThread(dataObject2, fldTo, new Object[] { 0 }, true);
                } else {
                    getBaseActivity().startEventThread(dataObject2, fldTo, new String[] { "" }, true);
                }

            } else if (targetId == ResIds.btnRestoreValue) {
                // Restore button: the same preconditions as clear, but the target is set back to
                // its old value.
                if (getBaseActivity().updateLastFocusedView2() == false) {
                    return;
                }

                EditText e = (EditText) Utils.findViewByIdRecursive(view, ResIds.viewValueTag);

                if (e == null) {
                    return;
                }

                String tag = (String) ((ViewGroup) view.getParent()).getTag();
                getBaseActivity().setTitle(tag);
                getBaseActivity().setSelectedView(e);
                getBaseActivity().setScrollPosition(getScrollX(), getScrollY());

                String fldName = dataObject2.FieldPropertyValue(tag, "linkedfield");
                String fldTo = dataObject2.FieldPropertyValue(tag, "linkedto");

                if (StringUtils.isEmpty(fldName) || StringUtils.isEmpty(fldTo))
                    return;

                String mapcol = dataObject2.FieldPropertyValue(fldTo, "mapcol");
                String mapfld = dataObject2.FieldPropertyValue(fldTo, "mapfld");
                if (StringUtils.isEmpty(mapcol) || StringUtils.isEmpty(mapfld))
                    return;

                // Restore the previous value, or the current one if there is none.
                Object oldValue = dataObject2.getOldItem(fldTo) != null ? dataObject2.getOldItem(fldTo) : dataObject2.get(fldTo);

                // When there is no old item, the current value is sent, which leaves the field
                // unchanged.
                getBaseActivity().startEventThread(dataObject2, fldTo, new Object[] { oldValue }, true);

            } else if (targetId == ResIds.event) {
                // A callback is needed to lookup data.
                LookupCallback callback = new LookupCallback(this, view);
                // The lookup itself, including any errors, runs through LookupCallback.
                new AsyncTaskRunner(callback).execute();

            } else if (targetId == ResIds.cldPermalink || targetId == ResIds.cldl_button || targetId == ResIds.dataTextViewId) {
                TextView hidden;

                // Each view kind keeps its text in a differently identified child view, and that
                // child's tag names the field.
                if (targetId == ResIds.cldPermalink) {
                    hidden = (TextView) Utils.findViewByIdRecursive(view, ResIds.styledTextId);
                } else if (targetId == ResIds.cldl_button) {
                    hidden = (TextView) Utils.findViewByIdRecursive(view, ResIds.viewValueTag);
                } else {
                    hidden = (TextView) Utils.findViewByIdRecursive(view, ResIds.dataTextView);
                }

                // When no matching child exists, the click is silently ignored.
                if (hidden != null) {
                    String tag = (String) hidden.getTag();

                    // TextSaveCallback saves the text and then dials it as a phone number.
                    TextSaveCallback callback = new TextSaveCallback(hidden, tag);

                    new AsyncTaskRunner(callback).execute();
                }
            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    /**
     * Applies focus styling to editable fields; for styled text it also saves the text when focus
     * leaves and fires any onfocuschanged script.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        if (activity.isLoading()) {
            return;
        }

        // Unlike onCheckedChanged, multi-pane mode does not suppress focus handling.
        if (activity.isBusy()) {
            return;
        }

        try {
            if (view.getId() == ResIds.styledTextId) {
                String tag = (String) view.getTag();

                // Style settings are read for this field, and the focused or unfocused variant is
                // applied below.
                FieldStyle fieldStyle = new FieldStyle(dataObject2, tag, 1);

                if (hasFocus) {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so a
                    // missing property means the text is kept.
                    boolean clearOnEdit = Boolean.parseBoolean(dataObject2.FieldPropertyValue(tag, "clear-on-edit"));

                    if (clearOnEdit) {
                        EditText e = (EditText) view;
                        // The listener is detached while the text is cleared and then reattached
                        // to this page.
                        e.setOnFocusChangeListener(null);
                        e.setText("");
                        e.setOnFocusChangeListener(this);
                    }

                    activity.setSelectedView(view);
                    activity.setTitle(tag);
                    activity.setScrollPosition(getScrollX(), getScrollY());

                    // Styling is applied only after the field has been selected and the scroll
                    // position recorded.
                    AttributeUtils.apply(activity, (EditText) view, fieldStyle, true);
                } else {

                    // The text is read before the unfocused style is applied, so the value saved
                    // is the text as it stood when focus left.
                    String szText = ((EditText) view).getText().toString();

                    AttributeUtils.apply(activity, (EditText) view, fieldStyle, false);

                    try {
                        // A failure to save is reported through ErrorReporter and does not stop
                        // the focus script below.
                        activity.setPropertyText(dataObject2, tag, szText);

                    } catch (Exception e) {
                        ErrorReporter.report(handler, "", e, getAppData());
                    }
                }

                // Script handler for the focus change event
                BindingList callback = dataObject2.getEventCallback("onfocuschanged", tag);

                // The script runs on both focus gain and focus loss; the event carries hasFocus so
                // it can tell them apart.
                if (callback != null) {
                    EventOnFocusChanged event = new EventOnFocusChanged(dataObject2.getOwnerApp(), dataObject2, tag, hasFocus);
                    Object[] args = new Object[] { new KeyValue("e", event) };

                    new EventCallbackAsyncTask(activity, dataObject2, activity.getHandler(),
                            callback, args, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            } else if (view.getId() == ResIds.viewValueTag) {
                // Value fields only update the selection and styling; their text is not saved on
                // focus loss.
                String tag = (String) view.getTag();

                FieldStyle fieldStyle = new FieldStyle(dataObject2, tag, 1);

                if (hasFocus) {
                    activity.setSelectedView(view);
                    activity.setTitle(tag);
                    activity.setScrollPosition(getScrollX(), getScrollY());

                    AttributeUtils.apply(activity, (EditText) view, fieldStyle, true);
                } else {
                    AttributeUtils.apply(activity, (EditText) view, fieldStyle, false);
                }
            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    /**
     * Only script buttons respond, and only when an onlongpress callback exists.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == ResIds.dataButtonId) {
            String tag = (String) view.getTag();

            ScreenController activity = getXoneActivity();

            BindingList callback = dataObject2.getEventCallback("onlongpress", tag);

            // Returning false leaves the long press unconsumed.
            if (callback == null) {
                return false;
            }

            EventOnClick event = new EventOnClick(dataObject2.getOwnerApp(), dataObject2, tag, touchEvent);
            Object[] args = new Object[] { new KeyValue("e", event) };

            // The script receives the same kind of event as onclick, carrying the stored
            // touch-down copy.
            new EventCallbackAsyncTask(activity, dataObject2, activity.getHandler(),
                    callback, args, (Button) view, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            // Returning true consumes the long press, so Android does not also deliver a click.
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // getActionMasked strips the pointer index, so a first-finger down compares equal to
        // ACTION_DOWN.
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // MotionEvent.obtain makes a separate copy, because the framework reuses the original
            // event once this call returns.
            touchEvent = MotionEvent.obtain(event);
        }

        // Returning false lets click and long-press handling carry on normally.
        return false;
    }

    @Override
    public void openXoneObjectInBackground(Context context, View sender, IXoneObject xoneObj, String propName, boolean top, int millis) {
        XoneBaseActivity parent = getBaseActivity();
        // Delegates to the activity's field-visibility animation with the same arguments.
        parent.animateFieldVisibility(context, sender, xoneObj, propName, top, millis);
    }

    /**
     * Helper class to allow execute synchronous save on field text in off-loading thread.
     */
    public static class TextSaveCallback implements AsyncTaskRunner.AsyncCallback {
        /**
         * The view whose text is saved and dialed; its context is also used to find the activity.
         */
        public final TextView textView;

        /**
         * Field name under which the text is dispatched.
         */
        public final String tag;

        public TextSaveCallback(TextView textView, String tag) {
            this.textView = textView;
            this.tag = tag;
        }

        /**
         * Errors go to the hosting activity when one is found, and are otherwise printed.
         */
        @Override
        public void showError(Exception ex) {
            ErrorReporter errorHandler = findActivity();
            if (errorHandler != null) {
                errorHandler.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }

        /**
         * Dials the text view's current text as a phone number; nothing happens when no activity
         * is found.
         */
        @Override
        public void runUiAction() {
            XoneBaseActivity activity = findActivity();
            if (activity == null)
                return;

            String text = textView.getText().toString();

            activity.dialPhoneNumber(textView, text);
        }

        /**
         * Clears focus before reading the text, then dispatches it to the activity's data object,
         * not to any page's data object.
         */
        @Override
        public void saveFieldText() throws InterruptedException, ParseException {
            clearFocusIn(textView);

            XoneBaseActivity activity = findActivity();
            if (activity == null) {
                return;
            }

            String text = textView.getText().toString();

            activity.dispatchEvent(activity.getDataObject(), tag, new Object[] { text }, false, false);
        }

        @Override
        public void execute() {
            // The order of the saveFieldText, runUiAction and showError calls is left to
            // ActionCallbacks.run.
            ActionCallbacks.run(this);
        }

        /**
         * Unwraps the text view's context until the hosting activity is found.
         */
        public XoneBaseActivity findActivity() {
            Context c = textView.getContext();
            // A direct activity context is returned without unwrapping.
            if (c instanceof XoneBaseActivity) {
                return (XoneBaseActivity) c;
            }

            // Follows getBaseContext through wrappers such as themed contexts until an activity
            // appears.
            while (c instanceof ContextWrapper) {
                if (c instanceof XoneBaseActivity) {
                    return (XoneBaseActivity) c;
                }

                c = ((ContextWrapper) c).getBaseContext();
            }

            // Returns null when the chain ends with no XoneBaseActivity, and callers then skip
            // their work.
            return null;
        }

        /**
         * Same logic as the page's clearFocusIn, needed here because this static class holds no
         * page reference.
         */
        public void clearFocusIn(View cv) {
            View rv = cv.getRootView();
            if (rv == null) {
                return;
            }

            View focused = rv.findFocus();
            if (focused == null) {
                return;
            }

            focused.clearFocus();
        }
    }

    /**
     * Helper class to save on field text in off-loading thread.
     */
    public static class ClickCallback implements AsyncTaskRunner.AsyncCallback {
        /**
         * Page whose activity, data object and scroll position the dialog uses.
         */
        public final BoundFramePage page;

        /**
         * The clicked save button; its child text view and its parent's tag identify the field.
         */
        public final View view;

        public ClickCallback(BoundFramePage page, View view) {
            this.page = page;
            this.view = view;
        }

        @Override
        public void showError(Exception ex) {
            // Errors are reported through the activity's handler, not shown directly.
            ErrorReporter.report(page.getBaseActivity().getHandler(), "", ex, getAppData());
        }

        @Override
        public void runUiAction() {
            // Only rows with a data text view open the dialog.
            View hidden = Utils.findViewByIdRecursive(view, ResIds.dataTextView);
            if (hidden == null) {
                return;
            }

            // The field name comes from the button's parent tag.
            String tag = (String) ((View) view.getParent()).getTag();

            XoneBaseActivity activity = page.getBaseActivity();
            activity.setTitle(tag);
            activity.setSelectedView(hidden);
            activity.setScrollPosition(page.getScrollX(), page.getScrollY());

            // Opens the fragment dialog for this field against the page's data object.
            activity.showFragmentDialog(tag, page.getDataObject());

            // Clears focus anywhere in the page's window after the dialog is requested.
            page.clearFocusIn(page);
        }

        @Override
        public void saveFieldText() throws InterruptedException, ParseException {
            // Commits the text of the previously selected styled field, under the activity's
            // current property name, before the dialog action runs.
            XoneBaseActivity activity = page.getBaseActivity();

            View previousView = activity.getSelectedView();
            if (previousView == null) {
                return;
            }

            // Only styled text fields are saved; any other selected view is ignored.
            if (previousView.getId() == ResIds.styledTextId) {
                String text = ((EditText) previousView).getText().toString();

                activity.dispatchEvent(activity.getDataObject(), activity.getCurrentPropertyName(), new Object[] { text }, false, false);
            }
        }

        @Override
        public void execute() {
            ActionCallbacks.run(this);
        }
    }

    /**
     * Helper class to be able to start lookup operation in off-loading thread.
     */
    public static class LookupCallback implements AsyncTaskRunner.AsyncCallback {
        /**
         * Page used for the data object, the activity and the scroll position.
         */
        public final BoundFramePage page;

        /**
         * The clicked lookup button; its value child supplies the typed text and its parent's tag
         * names the field.
         */
        public final View view;

        public LookupCallback(BoundFramePage page, View view) {
            this.page = page;
            this.view = view;
        }

        @Override
        public void showError(Exception e) {
            // Errors go to the context when it is a ScreenController, and are otherwise printed.
            Context context = page.getContext();
            if (context instanceof ScreenController) {
                ((ScreenController) context).handleError(e);
            } else {
                e.printStackTrace();
            }
        }

        /**
         * Validates the link properties, builds the filters and starts the mapped collection's
         * list activity for a result.
         */
        @Override
        public void runUiAction() {
            TextView e = (TextView) Utils.findViewByIdRecursive(view, ResIds.viewValueTag);

            if (e == null) {
                return;
            }

            // The field name is taken from the button's parent tag.
            String tag = (String) ((ViewGroup) view.getParent()).getTag();
            XoneBaseActivity activity = page.getBaseActivity();

            activity.setTitle(tag);
            activity.setSelectedView(e);
            activity.setScrollPosition(page.getScrollX(), page.getScrollY());

            IXoneObject dataObject2 = page.getDataObject();

            String fldName = dataObject2.FieldPropertyValue(tag, "linkedfield");

            String fldTo = dataObject2.FieldPropertyValue(tag, "linkedto");

            // Missing link properties throw IllegalArgumentException, and the message names the
            // offending property.
            if (TextUtils.isEmpty(fldName)) {
                throw new IllegalArgumentException("Empty linkedfield attribute for property " + tag);
            } else if (TextUtils.isEmpty(fldTo)) {
                throw new IllegalArgumentException("Empty linkedto attribute for property " + tag);
            }

            String mapcol = dataObject2.FieldPropertyValue(fldTo, "mapcol");

            String mapfld = dataObject2.FieldPropertyValue(fldTo, "mapfld");

            // The "filter" property is read with the false flag, and so are "linkfilter" below;
            // the result becomes the fixed list filter.
            String notModifiableFilter = dataObject2.FieldPropertyValue(fldTo, "filter", false);

            if (TextUtils.isEmpty(mapcol)) {
                throw new IllegalArgumentException("Empty mapcol attribute for property " + fldTo);
            } else if (TextUtils.isEmpty(mapfld)) {
                throw new IllegalArgumentException("Empty mapfld attribute for property " + fldTo);
            }

            IXoneApp app = getAppData();
            if (app == null) {
                return;
            }

            // The mapped collection must exist, or the lookup fails with its name in the message.
            IXoneCollection coll = app.GetCollection(mapcol);
            if (coll == null) {
                throw new IllegalArgumentException("Collection " + mapcol + " doesn't exist");
            }

            String linkFilter = dataObject2.FieldPropertyValue(fldTo, "linkfilter", false);

            if (!StringUtils.isEmpty(notModifiableFilter)) {
                // The fixed filter is prepared here as a template and prepared again below once
                // the typed text is inserted.
                notModifiableFilter = dataObject2.PrepareSqlString(notModifiableFilter);
            }

            // "nomenmask" takes precedence, and "mask" is used only when it is empty.
            String mask = coll.CollPropertyValue("nomenmask");
            if (TextUtils.isEmpty(mask)) {
                mask = coll.CollPropertyValue("mask");
            }

            Intent intent = XoneBaseActivity.createCollectionIntent(coll);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("collname", mapcol);
            intent.putExtra("isMapCollListExtended", true);

            if (!TextUtils.isEmpty(mask))
            {
                try {
                    // A non-numeric mask is printed and left out, and the lookup continues without
                    // it.
                    intent.putExtra("mask", Integer.valueOf(mask));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // The text typed into the value field drives both filters below.
            CharSequence text = Utils.getTextOf(e);

            // The same typed text fills two conditions: the fixed "filter" and the default
            // "linkfilter".
            String filterCondition = buildFilter(notModifiableFilter, tag, text, fldName);
            String defaultFilterCondition = buildFilter(linkFilter, tag, text, fldName);

            if (!TextUtils.isEmpty(filterCondition)) {
                // Each filter is added only when buildFilter produced a non-empty condition.
                intent.putExtra("filter", dataObject2.PrepareSqlString(filterCondition));
            }

            if (!TextUtils.isEmpty(defaultFilterCondition)) {
                intent.putExtra("linkfilter", dataObject2.PrepareSqlString(defaultFilterCondition));
            }

            // Tells the list which field of the chosen record maps back.
            intent.putExtra("mapfld", mapfld);

            // The result arrives in the activity under request code 506.
            activity.startActivityForResult(intent, 506);

            page.clearFocusIn(page);
        }

        @Override
        public void saveFieldText() throws InterruptedException, ParseException {
            // Commits the pending text of the previously selected styled field before the lookup
            // opens.
            XoneBaseActivity activity = page.getBaseActivity();

            View previousView = activity.getSelectedView();
            if (previousView == null) {
                return;
            }

            // Only styled text fields carry pending text; any other selection is ignored.
            if (previousView.getId() != ResIds.styledTextId) {
                return;
            }

            String text = ((EditText) previousView).getText().toString();

            activity.dispatchEvent(activity.getDataObject(), activity.getCurrentPropertyName(), new Object[] { text }, false, false);
        }

        @Override
        public void execute() {
            ActionCallbacks.run(this);
        }

        /**
         * Builds a filter from the template, or a LIKE condition on the linked field when there is no template.
         * The typed text is only used when it differs from the stored raw value.
         */
        public final String buildFilter(String conditionTemplate, String tag, CharSequence text, String fldName) {
            // Compares the typed text with the field's stored raw string, so unchanged text does
            // not narrow the search.
            IXoneObject dataObject2 = page.getDataObject();

            if (!TextUtils.isEmpty(conditionTemplate)) {

                // For example, template "NAME like '%##VAL##%'", raw value "Bob" and typed "O'Ne"
                // give "NAME like '%O''Ne%'". Typing "Bob" again, or nothing, replaces ##VAL##
                // with "".
                conditionTemplate = !TextUtils.equals(dataObject2.GetRawStringField(tag), text) && !TextUtils.isEmpty(text) ? conditionTemplate.replace("##VAL##", escapeQuotes(text))
                        : conditionTemplate.replace("##VAL##", "");

            } else {
                // Use default condition for filtering.
                conditionTemplate = !TextUtils.equals(dataObject2.GetRawStringField(tag), text) && !TextUtils.isEmpty(text) ? fldName + " like '%" + escapeQuotes(text) + "%'" : null;

            }

            // Returns null when there is no template and the text is empty or unchanged, so the
            // caller adds no filter.
            return conditionTemplate;
        }

        // Doubles single quotes so typed text cannot end the SQL string literal.
        private static String escapeQuotes(CharSequence text) {
            // For example, "It's" becomes "It''s".
            return text.toString().replace("'", "''");
        }
    }
}

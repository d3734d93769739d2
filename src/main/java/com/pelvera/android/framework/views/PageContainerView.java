/*
 * A horizontal pager that holds the pages of an edit form bound to one data object and one layout
 * node, and routes the events of the widgets on those pages to the hosting activity and to
 * scripted event callbacks. The events it handles are clicks, long clicks, focus changes, check
 * changes and touches. initLayout records the screen size, and initPages then stores the data
 * object, layout, handler and zoom and installs the page adapter; most handlers read dataObject
 * and uiHandler afterwards without checking them. Actions that must first save a text edit in
 * progress go through small AsyncTaskRunner callbacks: doInBackground dispatches the selected edit
 * field's text, and only then does onFinished open the picker, dialer or activity. Two shared
 * lists cross these paths: views registered through onViewTapped keep their gestures from being
 * intercepted by the pager, and web views are blanked, and optionally reloaded, when pages change
 * or the view detaches.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.data.FramePagerAdapter;
import app.data.KeyValue;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.events.BindingList;
import app.executor.VideoLoader;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.pelmevio.ActivityHooks;
import app.task.ExecuteNodeTask;
import app.ui.callbacks.ViewActionCallback;
import app.views.BasePagerView;
import app.views.PageChangeListener;
import app.views.PageGroupLayout;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XoneActivityHost;

import utils.NumberUtils;
import utils.StringUtils;


import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import layout.LayoutNode;
import layout.ViewLayout;

import androidx.viewpager.widget.PagerAdapter;

import resources.StringResources;

import sound.SoundManager2;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

/**
 * Also serves as the web interaction listener for its pages, so the list of video web views and
 * the full-screen switch are kept here rather than on each page.
 */
public final class PageContainerView extends BasePagerView implements
        WebInteractionListener {
    /**
     * The record behind every field and property lookup in this class. It is null until initPages
     * runs, and most handlers dereference it without a null check.
     */
    public IXoneObject dataObject;
    /**
     * Handler given to initPages, used for delayed video loading and for the posted refresh of the
     * previous page. stopWebViews and the play button check it for null, but scheduleSelectPage
     * posts to it directly.
     */
    public Handler uiHandler;
    /**
     * Raw list created lazily by onViewTapped and read by isPointOnView when deciding whether to
     * intercept. setFullScreenMode empties it on every call.
     */
    public List touchViews;
    /**
     * Created by getWebViewVideoPlayers as a copy-on-write list, so stopWebViews can iterate it
     * while entries are added or removed elsewhere without a ConcurrentModificationException.
     */
    public List webViews;
    /**
     * Set by initLayout and passed unchanged to the page adapter and to each IXoneView refresh.
     * Both stay 0 if initPages runs before initLayout.
     */
    public int screenWidth;
    public int screenHeight;
    public LayoutNode dataLayout;
    /**
     * scheduleSelectPage moves the current value into oldPageSelected before storing the new
     * index, so the posted refresh can still reach the page being left.
     */
    public int selectedPage;
    public int oldPageSelected;
    /**
     * While true, scheduleSelectPage ignores every request. initLayout resets it to false.
     */
    public boolean isMoving;
    /**
     * Zoom values given by initPages. When either one exceeds 100, onInterceptTouchEvent never
     * intercepts. For example, zoomX 150 lets the child views receive horizontal drags instead of
     * the pager turning pages.
     */
    public int zoomX;
    public int zoomY;
    /**
     * The most recent ACTION_DOWN event seen by onTouch. It is handed to every EventOnClick built
     * for click and long-click scripts.
     */
    public MotionEvent lastTouchEvent;

    public PageContainerView(Context context) {
        super(context);
    }

    public void onReset() {
    }

    /**
     * Shows the error through the activity returned by getXoneActivity. If that activity is null,
     * the stack trace is printed instead.
     */
    public void reportError(Exception ex) {
        final ErrorReporter r = getXoneActivity();
        if (r != null) {
            r.showError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the moving flag, records the screen size, makes the pager vertical and transparent,
     * and registers a PageChangeListener on this view. When the hosting context is an
     * EditViewHyper, drag events are forwarded to its handleDragEvent. Run this before initPages,
     * because the adapter is built from screenWidth and screenHeight.
     */
    public void initLayout(final int w, final int h) {
        setIsMoving(false);
        screenWidth = w;
        screenHeight = h;
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);
        addOnPageChangeListener(new PageChangeListener(this));
        final Context context = getContext();
        if (context instanceof EditViewHyper) {
            setOnDragListener(((EditViewHyper) context)::handleDragEvent);
        }
    }

    /**
     * Returns true only when (x, y) falls inside the on-screen rectangle of a registered touch
     * view that is visible up its whole parent chain. The three content list and grid view types
     * are skipped, so touches on them can still be intercepted by the pager. A missing list, or
     * any exception, gives false.
     */
    public final boolean isPointOnView(float x, float y) {
        try {
            if (touchViews == null) {
                return false;
            }

            for (final Object touchView : touchViews) {
                final View v = (View) touchView;
                if (v instanceof XOneContentNormalView
                        || v instanceof XOneContentRecyclerView
                        || v instanceof XOneGridView || !isVisibleInHierarchy(v)) {
                    continue;
                }

                final Rect r = new Rect();
                // Fills r with the part of v that is visible on screen, in screen coordinates. A
                // view that is fully clipped gives an empty rectangle that contains no point.
                v.getGlobalVisibleRect(r);

                if (r.contains((int) x, (int) y)) {
                    return true;

                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks up the parents recursively and fails as soon as any level is not VISIBLE. For example,
     * a VISIBLE button inside a GONE layout gives false. The walk ends with true at the first
     * parent that is not a View, such as the window root.
     */
    public final boolean isVisibleInHierarchy(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        final ViewParent parent = v.getParent();
        if (parent instanceof View) {
            return isVisibleInHierarchy((View) parent);
        }
        return true;
    }

    /**
     * A touch on a registered view, or any zoom above 100 on either axis, makes the pager stay
     * out: it asks its ancestors not to intercept and returns false, so the child keeps the whole
     * gesture. Otherwise the normal pager interception applies.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isPointOnView(ev.getX(), ev.getY()) || this.zoomX > 100
                || this.zoomY > 100) {
            requestDisallowInterceptTouchEvent(true);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setFullScreenMode(false, true);
    }

    @Override
    public void onViewTapped(View v) {
        if (touchViews == null) {
            touchViews = new ArrayList<>();
        }

        touchViews.add(v);
    }

    @Override
    public void setFullScreenMode(boolean fullscreen, boolean clear_touchviews) {
        try {
            stopWebViews(fullscreen, clear_touchviews);
            if (touchViews != null) {
                touchViews.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        if (webViews == null) {
            webViews = new CopyOnWriteArrayList<WebView>();
        }
        return webViews;
    }

    /**
     * Blanks every web view, keeps the list, and reloads autoplay videos only when reload is true.
     */
    public void stopAllWebViews(boolean reload) {
        stopWebViews(reload, false);
    }

    /**
     * Stops playback in each web view by loading an empty page. With reload set, each view's tag
     * is read as a field name: a visible field with autoplay gets a VideoLoader posted 50 ms
     * later, built against the view's parent, while a field without autoplay is hidden with GONE.
     * Null entries are skipped, and the list is cleared only after the loop.
     */
    public void stopWebViews(boolean reload, boolean clear_list) {
        if (webViews == null) {
            return;
        }

        String descr;
        boolean auto_play;
        for (Object webView : this.webViews) {
            final WebView wv = (WebView) webView;
            if (wv == null) {
                continue;
            }

            wv.loadData("", "text/html", "utf-8");
            if (reload) {
                descr = (String) wv.getTag();
                // An empty or missing tag makes getBooleanProperty return its default of false, so
                // an untagged web view is hidden.
                auto_play = this.getBooleanProperty(descr, "autoplay", false);
                if (auto_play) {
                    if (wv.getVisibility() == View.VISIBLE) {
                        if (uiHandler != null) {
                            uiHandler
                                    .postDelayed(new VideoLoader(getBaseActivity(),
                                            dataObject, webViews, (ViewGroup) wv
                                            .getParent(), descr, false,
                                            true, "", false), 50);
                        }
                    }
                } else {
                    wv.setVisibility(View.GONE);
                }
            }
        }

        if (clear_list) {
            webViews.clear();
        }
    }

    /**
     * Stores the data object, layout, handler and zoom, sets the frame background, then installs a
     * FramePagerAdapter that receives the offsets, the zoom and the screen size recorded by
     * initLayout. The data object must belong to a collection, because the group properties are
     * read through getOwnerCollection.
     */
    public void initPages(final Handler uiHandler, String frame_descr,
            LayoutNode pageLayout, IXoneObject pageObject, int selectedIndex,
            int loffset, int hoffset, boolean reload_from_layout, int zx, int zy) {
        this.dataLayout = pageLayout;
        dataObject = pageObject;
        this.uiHandler = uiHandler;
        this.zoomX = zx;
        this.zoomY = zy;
        // A background image ("imgbk") wins over "bgcolor". The colour defaults to transparent
        // inside a PageGroupLayout and to white elsewhere.
        final String bgImage = pageObject.getOwnerCollection().GroupPropertyValue(frame_descr, "imgbk");
        if (!StringUtils.isEmpty(bgImage)) {
            loadImageBackground(bgImage);
        } else {
            final IXoneCollection coll = pageObject.getOwnerCollection();
            final String bgColor = coll.GroupPropertyValue(frame_descr, "bgcolor");
            setBackgroundColor(StringUtils
                    .parseColor(bgColor, (getParent() instanceof PageGroupLayout) ? Color.TRANSPARENT
                            : Color.WHITE));
        }
        setAdapter(new FramePagerAdapter(getBaseActivity(), dataObject,
                dataLayout, loffset, hoffset, screenWidth, screenHeight,
                zx, zy));
    }

    /**
     * The work runs through AsyncTaskRunner, so a pending edit-field value is dispatched in
     * doInBackground before onFinished clears the image field.
     */
    public final void clearImageAction(final View v) {
        final ClearImageCallback clearCallback = new ClearImageCallback(v);
        new AsyncTaskRunner(clearCallback).start();
    }

    /**
     * As with clearImageAction, a pending edit is dispatched first, and only then does
     * FileBrowseCallback open the file chooser.
     */
    public final void browseFileAction(final View v) {
        final FileBrowseCallback fileBrowseCallback = new FileBrowseCallback(v);
        new AsyncTaskRunner(fileBrowseCallback).start();
    }

    /**
     * The search starts at the parent, so the view itself is never returned even if it is an
     * EditFramePage.
     */
    public final EditFramePage findEditFramePage(View view) {
        return findEditFrameAncestor(view.getParent(), view.getRootView());
    }

    /**
     * Recurses up the parents and returns null once it reaches the root view or runs out of
     * parents without finding an EditFramePage.
     */
    public final EditFramePage findEditFrameAncestor(ViewParent candidate, View rootView) {
        if (candidate == null || candidate == rootView) {
            return null;
        }
        if (candidate instanceof EditFramePage) {
            return (EditFramePage) candidate;
        }
        return findEditFrameAncestor(candidate.getParent(), rootView);
    }

    /**
     * Used as the result callback of the camera permission request. It launches the photo intent
     * with the same arguments as the granted path in startCameraCapture and shows any failure on
     * the activity.
     */
    public static void startPhotoCapture(XoneBaseActivity activity, boolean useNativeCamera, Set permissionsNeeded) {
        try {
            XoneGlobalUI.startPhotoIntent(activity, useNativeCamera, 0, -1, -1, 90, null, null, null);
        } catch (Exception ex) {
            activity.showError(ex);
        }
    }

    /**
     * Dispatches on the id of the clicked view. Several branches find the field name in the tag of
     * the parent or grandparent, so a layout whose nesting differs gives a wrong tag or a
     * ClassCastException. Every exception is printed and reported through ErrorReporter with
     * uiHandler.
     */
    @Override
    public void onClick(final View v) {
        try {
            if (v.getId() == R.id.xone_frame_nextbtn) {
                // The slider is expected to be the grandparent of the next button; any other
                // nesting throws ClassCastException, which the outer catch reports.
                final XOneContentSlider slider = (XOneContentSlider) v.getParent()
                        .getParent();
                slider.showNext();
            } else if (v.getId() == R.id.btnCollapse) {
                final EditText tv = (EditText) Utils.findViewByIdRecursive(v,
                        ResIds.xone_edit_text_view);
                if (tv == null) {
                    return;
                }
                String dataDescription = (String) tv.getTag();
                if (StringUtils.isEmpty(dataDescription)) {
                    return;
                }
                final String txt;
                // Undo restores the value from before the edit when the data object still holds an
                // old item. Otherwise the raw stored string is used. The cursor is then placed at
                // the end of the text.
                if (dataObject.getOldItem(dataDescription) != null) {
                    final Object old = dataObject.getOldItem(dataDescription);
                    txt = String.valueOf(old);
                } else {
                    txt = dataObject.GetRawStringField(dataDescription);
                }
                if (txt != null) {
                    tv.setText(txt);
                    tv.setSelection(txt.length());
                } else {
                    tv.setText(null);
                }
                // The restored text is written back to the data object even when it is null, so
                // the field and the edit box stay in step.
                getBaseActivity().setPropertyText(dataObject, dataDescription, txt);

                tv.requestFocus();
            } else if (v.getId() == R.id.xone_layout_collapse) {
                final EditText tv = (EditText) Utils.findViewByIdRecursive(v,
                        ResIds.xone_edit_text_view);
                if (tv == null) {
                    return;
                }
                String propDescr = (String) tv.getTag();
                if (StringUtils.isEmpty(propDescr)) {
                    return;
                }

                tv.setText(null);

                final ImageButton originalBtn = (ImageButton) Utils
                        .findViewByIdRecursive(v, R.id.btnCollapse);
                if (originalBtn == null) {
                    throw new NullPointerException("Cannot find undo button");
                }

                originalBtn.setBackgroundResource(R.drawable.xone_back);
                v.setVisibility(View.GONE);
                originalBtn.setVisibility(View.VISIBLE);
                originalBtn.setClickable(true);
                tv.requestFocus();

                final InputMethodManager imm = getInputMethodManager();
                imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
            } else if (v.getId() == ResIds.buttonId) {
                final Button butt = (Button) v;
                executeButtonAction(butt);
            } else if (v.getId() == R.id.btnCameraPic || v.getId() == ResIds.cameraButton) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                final View theView = (View) v.getParent().getParent();
                final String title = (String) theView.getTag();
                activity.setTitle(title);
                activity.setSelectedView(theView);

                final IXoneDataCommon activityObject = activity
                        .getDataObject();

                boolean useNativeCamera = false;
                if (activityObject != null) {
                    useNativeCamera = StringUtils.parseBoolean(activityObject.FieldPropertyValue(title,
                            "use-internal-camera"), false);
                }
                startCameraCapture(useNativeCamera);
            } else if (v.getId() == R.id.btnCameraRec) {
                final XoneBaseActivity activity = getBaseActivity();
                final View theView = (View) v.getParent().getParent();
                final String title = (String) theView.getTag();

                boolean useNativeCamera = false;
                int maxduration = -1;
                int maxsize = -1;

                final IXoneDataCommon activityObject = activity.getDataObject();

                if (activityObject != null) {
                    useNativeCamera = StringUtils.parseBoolean(activityObject.FieldPropertyValue(title,
                            "use-internal-camera"), false);
                    maxduration = NumberUtils.parseInt(
                            activityObject.FieldPropertyValue(title, "max-duration"),
                            -1);
                    maxsize = NumberUtils.parseInt(
                            activityObject.FieldPropertyValue(title, "max-filesize"),
                            -1);
                }

                startVideoCaptureFlow(title, useNativeCamera, maxduration, maxsize);
            } else if (v.getId() == R.id.btnPhotoTake) {
                // The callback flushes any pending edit, then runs the field's event with a single
                // null argument and re-enables the activity's items.
                final PhotoCaptureCallback photoCallback = new PhotoCaptureCallback(getBaseActivity(), this, v);
                new AsyncTaskRunner(photoCallback).start();
            } else if (v.getId() == R.id.btnLoadPic) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                final View theView = (View) v.getParent().getParent();
                final String title = (String) theView.getTag();
                final boolean show_long_tap_menu = getBooleanProperty(title,
                        "show-long-tap-menu", false);
                final boolean show_search = getBooleanProperty(title,
                        "show-search", false);
                final int version = getIntProperty(title, "version", 1);

                activity.setTitle(title);
                activity.setSelectedView(null);
                if (!TextUtils.isEmpty(title)) {
                    startFileChooser("*.jpg;*.png;*.bmp;*.gif",
                            true, show_long_tap_menu, show_search, version);
                }
            } else if (v.getId() == ResIds.signButton) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                final View theView = (View) v.getParent().getParent();
                final String title = (String) theView.getTag();
                activity.setTitle(title);

                activity.setSelectedView(null);

                File savefile = null;
                File deletefile = null;
                final String signatureTag;
                final String deleteTag;

                final IXoneApp application = xoneApp.getAppData();
                if (!TextUtils.isEmpty(title) && dataObject != null
                        && application != null) {
                    signatureTag = dataObject.FieldPropertyValue(title, "img-save");
                    deleteTag = dataObject.FieldPropertyValue(title, "img-delete");
                    if (!TextUtils.isEmpty(signatureTag)) {
                        final String itemPath = Utils.buildPathWithMode(
                                application.getApplicationName(),
                                application.getAppPath(), signatureTag,
                                2);
                        if (!TextUtils.isEmpty(itemPath)) {
                            savefile = new File(itemPath);
                        }

                    }
                    if (!TextUtils.isEmpty(deleteTag)) {
                        final String deletePath = Utils.buildPathWithMode(
                                application.getApplicationName(),
                                application.getAppPath(), deleteTag,
                                2);
                        if (!TextUtils.isEmpty(deletePath)) {
                            deletefile = new File(deletePath);
                        }
                    }
                }

                startSignActivity(savefile, deletefile);
            } else if (v.getId() == ResIds.deleteButton || v.getId() == ResIds.delete_button) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                // Each media field tags its delete button with the field's name, at whatever depth
                // the button sits (the attachment holds it directly).
                final View theView = v;
                final String title = (String) theView.getTag();
                activity.setTitle(title);

                activity.setSelectedView(null);
                if (!TextUtils.isEmpty(title)) {
                    getBaseActivity().runEventWithArgs(dataObject, title,
                            new Object[]{null});
                }
            } else if (v.getId() == R.id.btnPlay) {
                // Posts a VideoLoader for the clicked view itself with no field name, 50 ms later
                // on uiHandler. Nothing happens before initPages has set the handler.
                if (uiHandler != null) {
                    uiHandler.postDelayed(new VideoLoader(getBaseActivity(),
                            dataObject, webViews, (ViewGroup) v, null, false,
                            true, "", false), 50);
                }
            } else if (v.getId() == R.id.btnBrowse) {
                browseFileAction(v);
            } else if (v.getId() == R.id.btnClear) {
                clearImageAction(v);
            } else if (v.getId() == R.id.btnDialogView) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }

                final View tv = Utils.findViewByIdRecursive(v,
                        R.id.btnDialogView);
                if (tv == null) {
                    return;
                }

                final View theView = (View) v.getParent();
                final String title = (String) theView.getTag();

                activity.setTitle(title);
                activity.setSelectedView(tv);

                if (!TextUtils.isEmpty(title)) {
                    openFile(title);
                }
            } else if (v.getId() == R.id.btnSelect) {
                showDropDown(v);
            } else if (v.getId() == R.id.xone_auto_text) {
                final XOneEditInline xoneautoText = (XOneEditInline) v;
                if (xoneautoText.isClickAnywhere()) {
                    showDropDown(xoneautoText.getComboButton());
                }
            } else if (v.getId() == R.id.btn_linked_drop) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                final EditText tv = (EditText) Utils.findViewByIdRecursive(v,
                        R.id.xone_egt);
                if (tv == null) {
                    return;
                }
                final ViewGroup viewParent = (ViewGroup) v.getParent();
                final String textProp = (String) viewParent.getTag();
                activity.setTitle(textProp);
                activity.setSelectedView(tv);
                activity.saveScrollPosition(getScrollX(), getScrollY());

                final String linkedField = dataObject.FieldPropertyValue(textProp,
                        "linkedfield");
                final String linkedTo = dataObject.FieldPropertyValue(textProp,
                        "linkedto");
                if (StringUtils.isEmpty(linkedField) || StringUtils.isEmpty(linkedTo)) {
                    return;
                }
                final String destcol = dataObject.FieldPropertyValue(linkedTo,
                        "mapcol");
                final String destfield = dataObject.FieldPropertyValue(linkedTo,
                        "mapfld");
                if (StringUtils.isEmpty(destcol) || StringUtils.isEmpty(destfield)) {
                    return;
                }
                String srcType = (dataObject.FieldPropertyValue(linkedTo,
                        "type"));
                if (TextUtils.isEmpty(srcType)) {
                    srcType = "T";
                }
                if (srcType.startsWith("N")) {
                    activity.startEventThread(dataObject, linkedTo,
                            new Object[]{0}, true);
                } else {
                    activity.startEventThread(dataObject, linkedTo,
                            new String[]{""}, true);
                }
            } else if (v.getId() == R.id.btn_linked_edit) {
                final XoneBaseActivity activity = getBaseActivity();
                if (!activity.updateLastFocusedView2()) {
                    return;
                }
                final EditText tv = (EditText) Utils.findViewByIdRecursive(v,
                        R.id.xone_egt);
                if (tv == null) {
                    return;
                }
                final ViewGroup viewParent = (ViewGroup) v.getParent();
                final String textProp = (String) viewParent.getTag();
                activity.setTitle(textProp);
                activity.setSelectedView(tv);
                activity.saveScrollPosition(getScrollX(), getScrollY());

                final String linkedField = dataObject.FieldPropertyValue(textProp,
                        "linkedfield");
                final String linkedTo = dataObject.FieldPropertyValue(textProp,
                        "linkedto");
                if (StringUtils.isEmpty(linkedField) || StringUtils.isEmpty(linkedTo)) {
                    return;
                }
                final String destcol = dataObject.FieldPropertyValue(linkedTo,
                        "mapcol");
                final String destfield = dataObject.FieldPropertyValue(linkedTo,
                        "mapfld");
                if (StringUtils.isEmpty(destcol) || StringUtils.isEmpty(destfield)) {
                    return;
                }
                final Object oldval;
                if (dataObject.getOldItem(linkedTo) != null) {
                    oldval = dataObject.getOldItem(linkedTo);
                } else {
                    oldval = dataObject.get(linkedTo);
                }
                activity.startEventThread(dataObject, linkedTo,
                        new Object[]{oldval}, true);
            } else if (v.getId() == R.id.btn_linked_open) {
                final LinkedLookupCallback lookupCallback = new LinkedLookupCallback(v);
                new AsyncTaskRunner(lookupCallback).start();
            } else if (v.getId() == R.id.btnCall
                    || v.getId() == R.id.xone_phone_number
                    || v.getId() == R.id.xone_email) {
                // Call, phone-number and e-mail views share one callback. It flushes any pending
                // edit and then reads the text of the matching child view.
                final ViewClickCallback viewClickCallback = new ViewClickCallback(this, v.getId(), v);
                new AsyncTaskRunner(viewClickCallback).start();
            } else if (v.getId() == R.id.btnMapPoint
                    || v.getId() == R.id.btnExtButton) {
                final String title = (String) v.getTag();
                final BindingList callback = dataObject.getEventCallback(
                        "onclick",
                        title);
                if (callback != null) {
                    final IXoneApp app = dataObject.getOwnerApp();
                    final EventOnClick event = new EventOnClick(app,
                            dataObject, title, lastTouchEvent);
                    final Object[] objs = new Object[1];
                    objs[0] = new KeyValue("e", event);
                    // The serial executor runs this script after any task queued earlier on
                    // AsyncTask's serial executor, and never at the same time as one.
                    new EventCallbackAsyncTask(getBaseActivity(), dataObject,
                            getBaseActivity().getHandler(), callback, objs, null,
                            null).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.report(this.uiHandler, "", ex, xoneApp.getAppData());
        }
    }

    /**
     * The application context is used, so the service lookup does not depend on this view's
     * window.
     */
    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * For the main edit field, gaining focus makes it the selected and last-edited view and
     * applies the focus style, while losing focus queues a serial dispatch of its text. In both
     * directions, a scripted onfocuschanged then runs, unless the activity is refreshing. Linked
     * edit fields, with id xone_egt, only update the selection and the style.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if (v.getId() == ResIds.xone_edit_text_view) {
                final String propAddr = (String) v.getTag();
                final FieldStyle fs = new FieldStyle(dataObject, propAddr, 1);

                if (hasFocus) {
                    // Boolean.parseBoolean accepts only "true", ignoring case, so here values that
                    // StringUtils.parseBoolean might accept elsewhere do not enable clearing.
                    final boolean clear_text = Boolean
                            .parseBoolean(dataObject.FieldPropertyValue(propAddr,
                                    "clear-on-edit"));
                    if (clear_text) {
                        final EditText et = ((EditText) v);
                        // The listener is removed for the duration of setText("") and then
                        // restored to this view.
                        et.setOnFocusChangeListener(null);
                        et.setText("");
                        et.setOnFocusChangeListener(this);
                    }
                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setLastEditText(v);
                    getBaseActivity().setTitle(propAddr);
                    getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());
                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fs, true);
                } else {
                    // The text is captured here, on the UI thread, so the dispatch sends the value
                    // as it was when focus left, even if the box changes later.
                    final String autotitle = ((EditText) v).getText().toString();

                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fs, false);
                    // Returning here during a refresh also skips the onfocuschanged script below,
                    // so a refresh raises neither the dispatch nor the script.
                    if (getBaseActivity().isRefreshing()) {
                        return;
                    }
                    final FocusLostCallback focusLostCallback = new FocusLostCallback(propAddr, autotitle);
                    new AsyncTaskRunner(focusLostCallback).runSeriallyAsyncTask();
                }
                if (getBaseActivity().isRefreshing()) {
                    return;
                }
                final BindingList callback = dataObject.getEventCallback(
                        "onfocuschanged", propAddr);
                if (callback != null) {
                    final IXoneApp app = dataObject.getOwnerApp();
                    final EventOnFocusChanged event = new EventOnFocusChanged(app,
                            dataObject, propAddr, hasFocus);
                    final Object[] objs = new Object[1];
                    objs[0] = new KeyValue("e", event);

                    new EventCallbackAsyncTask(getBaseActivity(), dataObject,
                            getBaseActivity().getHandler(), callback, objs, null,
                            null).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR);
                }
            } else if (v.getId() == R.id.xone_egt) {
                final String propAddr = (String) v.getTag();
                final FieldStyle fs = new FieldStyle(dataObject, propAddr, 1);

                if (hasFocus) {
                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setTitle(propAddr);
                    getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());
                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fs, true);
                } else {
                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fs, false);
                }
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    // Refreshes the given frames found in the layout; refreshed ones are removed from the set
    public void refreshSelectedFrames(final boolean refreshChilds,
            Set<String> selected_frames, int zoomx, int zoomy) {
        if (selected_frames == null || selected_frames.isEmpty()) {
            return;
        }

        // Frames missing from the layout, or equal to the root layout, are skipped and stay in the
        // caller's set. For example, given {"a", "b"} where only "a" is found, the set ends as
        // {"b"}.
        Set<String> refreshed_frames = new HashSet<>();
        for (final String selectedFrame : selected_frames) {
            final LayoutNode child = ViewLayout.findChild(this.dataLayout,
                    selectedFrame);
            if (child == null || this.dataLayout.equals(child)) {
                continue;
            }
            refreshed_frames.add(selectedFrame);

            refreshFrameTree(refreshChilds, child, selectedFrame, 1,
                    zoomx, zoomy);
        }

        selected_frames.removeAll(refreshed_frames);
    }

    /**
     * Asks the adapter for the page object at that index. Only an EditFramePage is refreshed,
     * using mode 1 and the given zoom.
     */
    public void refreshPage(final int selectedPage, int zx, int zy) {
        final PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        final Object item = adapter.instantiateItem(this, selectedPage);
        if (item instanceof EditFramePage) {
            final EditFramePage efp = (EditFramePage) item;
            efp.refreshAll(1, null, zx, zy);
        }
    }

    /**
     * Ignores negative indices and requests made while moving. The new page is refreshed at once,
     * and a refresh of the page being left is posted to uiHandler. For example, going from 0 to 2
     * sets oldPageSelected to 0, refreshes page 2 now and refreshes page 0 on a later loop.
     */
    public void scheduleSelectPage(final int pageIndex, int zx, int zy) {
        if (pageIndex < 0 || isMoving) {
            return;
        }
        oldPageSelected = selectedPage;
        selectedPage = pageIndex;

        if (oldPageSelected >= 0) {
            refreshPage(pageIndex, zx, zy);
        }
        uiHandler.post(() -> onDelayedPageChange(zx, zy));
    }

    /**
     * oldPageSelected is read when the post runs, not when it was scheduled, so a second page
     * change before then redirects this refresh to the newer previous page.
     */
    public final void onDelayedPageChange(int zx, int zy) {
        try {
            refreshPage(getOldPageSelected(), zx, zy);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * When the page is an EditFramePage, the activity hooks are only told its hashCode as an id,
     * and the method returns with no refresh and no web view change. Otherwise the page change is
     * scheduled with the current zoom, and web views are stopped with autoplay reload.
     */
    public final void selectPage(int selectedPage) {
        try {
            final PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                final Object item = adapter.instantiateItem(this, selectedPage);
                if (item instanceof EditFramePage) {
                    final ActivityHooks hooker = getBaseActivity().getActivityHooks();
                    if (hooker != null) {
                        final int id = item.hashCode();
                        hooker.notifyPageSelected(id);

                    }
                    return;
                }
            }

            scheduleSelectPage(selectedPage, getZoomX(), getZoomY());
            stopAllWebViews(true);
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Finds the view for a layout node by tag: "##FRAME##" plus the element name for frames, or
     * the bare name otherwise, so a frame named main is looked up as "##FRAME##main". A frame page
     * is rebound and, when refreshChilds is set, every child node is refreshed recursively. A
     * field view is refreshed with the real size of the frame around it. Any other match, or no
     * match, is left alone.
     */
    public void refreshFrameTree(boolean refreshChilds, LayoutNode bindedlayout,
            String description, int from_base, int xs, int ys) {
        final StringBuilder tag_sb = new StringBuilder();
        if (bindedlayout.isFrame()) {
            tag_sb.append("##FRAME##");
        }
        tag_sb.append(bindedlayout.getElement().getName());
        final String tagValue = tag_sb.toString();
        final View child = findViewWithTag(tagValue);
        if (child instanceof EditFramePage) {
            ((EditFramePage) child).bindFrame(description, xs, ys);
            if (refreshChilds) {
                final List<String> desc_childs = bindedlayout.getChildNames();
                for (final String desc_child : desc_childs) {
                    final LayoutNode childLayout = ViewLayout.findChild(bindedlayout,
                            desc_child);
                    if (childLayout == null) {
                        // A child name that the layout cannot resolve stops the recursion with an
                        // exception instead of skipping that child.
                        throw new NullPointerException("Empty child layout");
                    }

                    refreshFrameTree(true, childLayout, desc_child, from_base, xs, ys);
                }
            }
        } else if (child instanceof IXoneView) {
            final EditFramePage par = findEditFramePage(child);
            final int wf = par.getRealWidth();
            final int hf = par.getRealHeight();
            ((IXoneView) child).Refresh(getContext(),
                    xoneApp.getInstance(), this, dataObject,
                    bindedlayout, Boolean.FALSE, null, wf, hf, screenWidth,
                    screenHeight, from_base, null, xs, ys);
        }
    }

    @Override
    public void openXoneObject(Context context, final View v,
            IXoneObject object, String propName, boolean animate,
            int visibility) {
        // Passes the call to the activity unchanged.
        final XoneBaseActivity activity = getBaseActivity();
        activity.applyVisibilityAnimation(context, v,
                object, propName, animate, visibility);
    }

    @Override
    public void openXoneObjectInBackground(Context context, final View v,
            IXoneObject object, String propName, boolean animate,
            int visibility) {
        // Uses the activity's animateFieldVisibility rather than applyVisibilityAnimation, with
        // the same arguments.
        final XoneBaseActivity activity = getBaseActivity();
        activity.animateFieldVisibility(context, v,
                object, propName, animate, visibility);
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    public static void selectPageOf(PageContainerView pc, int currentItem) {
        pc.selectPage(currentItem);
    }

    /**
     * Runs a button's action. Clearing focus first makes a focused edit field's onFocusChange run
     * synchronously, before the action is set up. A scripted onclick takes priority; otherwise
     * only a method value of the form executenode(name) does anything. execute-async chooses the
     * thread-pool executor, which can run in parallel, instead of the serial one.
     */
    private void executeButtonAction(Button butt) {
        final Object descr = butt.getTag();
        final String buttproperty = (String) descr;
        clearCurrentFocus(butt);
        // The button stays unclickable while the action is set up. It is made clickable again here
        // when no callback or node task starts; on those paths the button is handed to the task.
        butt.setClickable(false);
        if (StringUtils.isEmpty(buttproperty)) {
            butt.setClickable(true);
            return;
        }

        XoneBaseActivity activity = getBaseActivity();
        if (activity.getSelectedView() != null) {
            // The keyboard flags of the button's field are applied to the view that was selected
            // before the button, which is still the selected view at this point.
            applySoftInputFlags(activity.getSelectedView(), this.dataObject, buttproperty);
        }
        activity.setTitle(buttproperty);
        activity.setSelectedView(butt);
        activity.saveScrollPosition(getScrollX(), getScrollY());

        if (butt instanceof XOneButton) {
            final XOneButton theButt = (XOneButton) butt;
            SoundManager2.playFile(theButt.getSound());
        }
        final boolean runasync = getBooleanProperty(buttproperty,
                "execute-async", false);
        final BindingList callback = dataObject
                .getEventCallback("onclick", buttproperty);

        if (callback != null) {
            final IXoneApp app = dataObject.getOwnerApp();
            final EventOnClick event = new EventOnClick(app, dataObject,
                    buttproperty, lastTouchEvent);
            final Object[] objs = new Object[1];
            objs[0] = new KeyValue("e", event);

            final Handler h = activity.getHandler();
            final AsyncTask<Void, Void, Void> etask = new EventCallbackAsyncTask(
                    activity, dataObject, h, callback, objs, butt,
                    null);
            if (runasync) {
                etask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                etask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            String tempText;
            // getStringProperty returns the "" default instead of null, so the method value is
            // never null and an empty value re-enables the button.
            final String method_tag = getStringProperty(
                    buttproperty, "method", "");
            if (method_tag != null) {
                tempText = method_tag;
            } else {
                tempText = "";
            }
            if (StringUtils.isEmpty(tempText)) {
                butt.setClickable(true);
                return;
            }

            tempText = tempText.trim();
            final String methodType = tempText.toLowerCase(Locale.US);
            // The pending action is recorded as soon as the prefix matches, even when parsing
            // fails below. "executenode" is 11 characters, so an opening parenthesis must be at
            // index 11 or later. For example, "executeNode(save)" has start 11 and end 16, which
            // gives the method name "save", while "executenode()" gives an empty name and
            // re-enables the button.
            if (methodType.startsWith("executenode")) {
                activity.setPendingAction(10);
                final int start = tempText.indexOf("(");
                final int end = tempText.lastIndexOf(")");
                if (start > 10 && start < end) {
                    final String methodName = tempText.substring(start + 1, end);
                    if (StringUtils.isEmpty(methodName)) {
                        butt.setClickable(true);
                        return;
                    }
                    final Handler h = activity.getHandler();
                    final ExecuteNodeTask nodeTask = new ExecuteNodeTask.Builder2()
                            .setPage(activity)
                            .setXoneObject(dataObject)
                            .setHandler(h)
                            .setMethodName(methodName)
                            .setButton(butt)
                            .build();
                    if (runasync) {
                        nodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        nodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                    return;
                }
            }
            butt.setClickable(true);
        }
    }

    /**
     * The permission-result path for video capture. It runs the same VideoCaptureCallback as the
     * granted path in startVideoCaptureFlow and shows any failure on the activity.
     */
    public static void startVideoCapture(XoneBaseActivity activity, final String title, boolean useNativeCamera, int maxduration, int maxsize, Set permissionsNeeded) {
        try {
            final VideoCaptureCallback callback = new VideoCaptureCallback(activity, title, useNativeCamera, maxduration, maxsize);
            new AsyncTaskRunner(callback).start();
        } catch (Exception ex) {
            activity.showError(ex);
        }
    }

    /**
     * Opens the signature screen for a result. Each file is added as a Serializable extra only
     * when it is not null.
     */
    public final void startSignActivity(final File savefile, final File deletefile) {
        final Intent i = new Intent(xoneApp.getInstance(),
                XoneSignActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        if (savefile != null) {
            i.putExtra("img-save", savefile);
        }
        if (deletefile != null) {
            i.putExtra("img-delete", deletefile);
        }
        getBaseActivity().startActivityForResult(i, XoneBaseActivity.REQUEST_SIGNATURE);
    }

    /**
     * With the camera permission already granted, or not needed, the photo intent starts at once.
     * Otherwise a non-retryable request with a rationale message is passed to the activity first
     * and then issued. When it completes, its callback runs startPhotoCapture.
     */
    public final void startCameraCapture(boolean useNativeCamera) {
        final XoneBaseActivity activity = getBaseActivity();
        if (PermissionsManager.isGrantedIfNeeded(activity, Manifest.permission.CAMERA)) {
            XoneGlobalUI.startPhotoIntent(activity, useNativeCamera, 0, -1, -1, 90, null, null, null);
            return;
        }

        final PermissionRequest pr = new PermissionRequest.Builder2().setRetryable(false)
                .setRequestCode(8005)
                .setRationaleMessage(activity.getString(StringResources.camera_permission_rationale))
                .setResultCallback(permissions -> startPhotoCapture(activity, useNativeCamera, permissions))
                .setPermissionNames(Manifest.permission.CAMERA)
                .build();
        activity.onPermissionsResult(pr);
        PermissionsManager.requestPermissions(activity, pr);
    }

    /**
     * Follows the same permission flow as startCameraCapture, but the granted path and the result
     * callback both run VideoCaptureCallback with the field's limits.
     */
    public final void startVideoCaptureFlow(String title, boolean useNativeCamera, int maxduration, int maxsize) {
        final XoneBaseActivity activity = getBaseActivity();
        if (PermissionsManager.isGrantedIfNeeded(activity, Manifest.permission.CAMERA)) {
            final VideoCaptureCallback videoCallback = new VideoCaptureCallback(activity, title, useNativeCamera, maxduration, maxsize);
            new AsyncTaskRunner(videoCallback).start();
            return;
        }

        final PermissionRequest pr = new PermissionRequest.Builder2().setRetryable(false)
                .setRequestCode(8005)
                .setRationaleMessage(activity.getString(StringResources.camera_permission_rationale))
                .setResultCallback(permissions -> startVideoCapture(activity, title, useNativeCamera, maxduration, maxsize, permissions))
                .setPermissionNames(Manifest.permission.CAMERA)
                .build();
        activity.onPermissionsResult(pr);
        PermissionsManager.requestPermissions(activity, pr);
    }

    /**
     * Version 2 or above opens the system content picker for any MIME type, ignoring filter and
     * images_only, with multiple selection turned off on API 18 and later. Lower versions open the
     * in-app browser chosen by the activity's orientation value (1, 2, or anything else). They
     * pass the filter and the image-only flag, and add the read, write and long-tap flags only
     * when the menu is wanted. Both routes return with request code 512.
     */
    public void startFileChooser(final String filter,
            final boolean images_only, boolean show_long_tap_menu,
            final boolean show_search, int version) {
        XoneBaseActivity currentactivity = getBaseActivity();
        if (version >= 2) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }
            intent.setType("*/*");
            currentactivity.startActivityForResult(
                    Intent.createChooser(intent, currentactivity.getString(R.string.select_file)),
                    512);
            return;
        }
        final int screenorientation = currentactivity.getOrientation();
        Context con = xoneApp.getContext();
        Class<?> c;
        if (screenorientation == 1) {
            c = XoneFileBrowserPortrait.class;
        } else if (screenorientation == 2) {
            c = XoneFileBrowserLandscape.class;
        } else {
            c = XoneFileBrowser.class;
        }
        Intent intent = new Intent(con, c);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("extensions", filter);
        intent.putExtra("pictureonly", images_only);
        if (show_long_tap_menu) {
            intent.putExtra("showLongTapMenu", true);
            intent.putExtra("readAllowed", true);
            intent.putExtra("writeAllowed", true);
        }
        intent.putExtra("showSearch", show_search);
        currentactivity.startActivityForResult(intent, 512);
    }

    /**
     * Shows or hides the soft keyboard for the given view, according to the
     * "show-softinput", "autofocus" and "hide-softinput" properties of the field.
     *
     * @param view         the view the soft keyboard is shown for
     * @param dataObject   the data holder
     * @param propertyName the property name whose attributes are read
     */
    public static void applySoftInputFlags(View view, IXoneObject dataObject,
                                    final String propertyName) {

        final InputMethodManager imm = (InputMethodManager) xoneApp
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // autofocus counts the same as show-softinput, and showing wins over hide-softinput. When
        // none of the three is set, the keyboard is left as it is.
        boolean should_show = StringUtils.parseBoolean(
                dataObject.FieldPropertyValue(propertyName, "show-softinput"),
                false);

        boolean should_show2 = StringUtils.parseBoolean(
                dataObject.FieldPropertyValue(propertyName, "autofocus"),
                false);

        should_show |= should_show2;

        if (should_show) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else if (StringUtils.parseBoolean(
                dataObject.FieldPropertyValue(propertyName, "hide-softinput"),
                false)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Any empty name, empty value or exception gives the default. For example, reading autoplay
     * for a field that does not set it returns false when the default is false.
     */
    public boolean getBooleanProperty(final String propertyName,
            final String aggr, boolean default_value) {

        if (TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(aggr)) {
            return default_value;
        }
        final String val;
        try {
            val = dataObject.FieldPropertyValue(propertyName, aggr);
            if (TextUtils.isEmpty(val)) {
                return default_value;
            }
            return StringUtils.parseBoolean(val, default_value);
        } catch (final Exception ex) {
            return default_value;
        }
    }

    /**
     * Non-empty values go to NumberUtils.parseInt with the same default, so a bad number does not
     * throw here.
     */
    public int getIntProperty(final String propertyName, final String aggr,
            int default_value) {

        if (TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(aggr)) {
            return default_value;
        }
        final String val;
        try {
            val = dataObject.FieldPropertyValue(propertyName, aggr);
            if (TextUtils.isEmpty(val)) {
                return default_value;
            }
            return NumberUtils.parseInt(val, default_value);
        } catch (final Exception ex) {
            return default_value;
        }
    }

    /**
     * Returns the stored value as it is, without trimming; an empty value gives the default, so
     * the result is empty only when the default is.
     */
    public String getStringProperty(final String propertyName,
            final String aggr, String default_value) {

        if (TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(aggr)) {
            return default_value;
        }
        final String val;
        try {
            val = dataObject.FieldPropertyValue(propertyName, aggr);
            if (TextUtils.isEmpty(val)) {
                return default_value;
            }
            return val;
        } catch (final Exception ex) {
            return default_value;
        }
    }

    /**
     * Refreshes the current page, or only the selected frames (and their
     * childs) when a non-empty set of frames is given.
     *
     * @param refreshChilds
     *            whether the childs of the selected frames should be
     *            refreshed.
     */
    public void refreshFramePage(final Context context,
            LayoutNode bindingLayout, int wf, int hf,
            boolean refreshChilds, Set<String> selected_frames, int zoomx,
            int zoomy) {
        // The page is taken from the adapter at the current item, and nothing happens when it is
        // not an EditFramePage. The other parameters are not read in this method.
        final PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        final int currentitem = getCurrentItem();
        final Object item = adapter.instantiateItem(this, currentitem);

        if (!(item instanceof EditFramePage)) {
            return;
        }

        final EditFramePage efp = (EditFramePage) item;
        if (selected_frames == null || selected_frames.isEmpty()) {
            efp.refreshAll(1, null, zoomx, zoomy);
        } else {
            this.refreshSelectedFrames(refreshChilds, selected_frames,
                    zoomx, zoomy);
        }
    }

    @Override
    public ScreenController getXoneActivity() {
        return getBaseActivity();
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * The drop-down is opened through ViewActionCallback, run by AsyncTaskRunner, with this
     * container and the button that was tapped.
     */
    private void showDropDown(final View v) {
        final ViewActionCallback dropdownCallback = new ViewActionCallback(this, v);
        final AsyncTaskRunner ta = new AsyncTaskRunner(dropdownCallback);
        ta.start();
    }

    /**
     * Builds an SQL filter from the typed text, doubling single quotes. The text is used only when
     * it is non-empty and differs from the stored raw value. With "name='##VAL##'", typed O'Neil
     * and stored Smith, the result is name='O''Neil'; with unchanged text it is name=''. Without a
     * source filter it gives NAME like '%O''Neil%', or null.
     */
    public String buildLinkFilter(final String srcfilter,
            final String propertyName, final CharSequence currentValue,
            final String destfield) {
        final String filter;

        if (!TextUtils.isEmpty(srcfilter)) {
            final String oldValue = dataObject.GetRawStringField(propertyName);
            if (!TextUtils.equals(oldValue, currentValue) && !TextUtils.isEmpty(currentValue)) {
                filter = srcfilter.replace("##VAL##", currentValue.toString().replace("'", "''"));
            } else {
                filter = srcfilter.replace("##VAL##", "");
            }
        } else {
            final String oldValue = dataObject.GetRawStringField(propertyName);
            if (!TextUtils.equals(oldValue, currentValue) && !TextUtils.isEmpty(currentValue)) {
                filter = destfield + " like '%" + currentValue.toString().replace("'", "''") + "%'";
            } else {
                filter = null;
            }
        }
        return filter;
    }

    public int getOldPageSelected() {
        return oldPageSelected;
    }

    public LayoutNode getDataLayout() {
        return dataLayout;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public int getZoomX() {
        return zoomX;
    }

    public int getZoomY() {
        return zoomY;
    }

    /**
     * Opens the file named by the field's raw value with an external viewer. The value goes
     * through getLocalizedText to get a local path, and a file that does not exist is ignored
     * silently. The MIME type comes from the extension, and the intent grants read access to the
     * content URI. An empty localized path or a missing request host throws.
     */
    public final void openFile(final String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        final String itemPath = dataObject.GetRawStringField(title);
        if (TextUtils.isEmpty(itemPath)) {
            return;
        }
        final xoneApp app = xoneApp.getInstance();
        final String localpath = app
                .getLocalizedText(itemPath);
        if (TextUtils.isEmpty(localpath)) {
            throw new IllegalArgumentException("Empty files path");
        }
        final File f = new File(localpath);
        if (!f.exists()) {
            return;
        }

        final String ext = Utils.getExtension(f.getAbsolutePath());
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(ext);
        final Uri uri = Utils.getFileUri(app, f);
        final Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_VIEW);
        newIntent.setDataAndType(uri, type);
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final XoneActivityHost host = app.getRequestManager();
        if (host == null) {
            throw new NullPointerException("Cannot obtain mainEntryActivity");
        }
        host.startActivity(newIntent);
    }

    /**
     * The icon path is resolved immediately, while decoding is posted to this view's queue, so the
     * drawable is scaled to whatever width and height the view has when the post runs.
     */
    public final void loadImageBackground(String bgImage) {
        final AppContext appContext = xoneApp.getInstance();
        final String userAgent = appContext.getUserAgent();
        final String appFilesPath = appContext.getAppFilesPath();
        final String itempath = Utils.getIconPath(userAgent, appFilesPath, bgImage);
        post(() -> applyBackgroundImage(appContext, itempath));
    }

    /**
     * A null drawable or any exception leaves the current background unchanged; the exception is
     * only printed.
     */
    public final void applyBackgroundImage(AppContext appContext, String image_path) {
        try {
            final Drawable iconDrawable = appContext
                    .loadScaledDrawable(image_path, 0,
                            getWidth(), getHeight(), false);
            if (iconDrawable != null) {
                setBackground(iconDrawable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean canScrollHorizontally(int paramInt) {
        return false;
    }

    /**
     * Casts the context directly, so this view must be created with an XoneBaseActivity; any other
     * context throws ClassCastException.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * Checks made during a refresh are ignored. The scroll position is read now, on the UI thread,
     * and given to the callback, which writes the new checked value.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        final XoneBaseActivity activity = getBaseActivity();
        if (activity.isRefreshing()) {
            return;
        }

        final int x = getScrollX();
        final int y = getScrollY();
        final CheckedChangeCallback changeCallback = new CheckedChangeCallback(activity, button, this.dataObject, isChecked, x, y);
        new AsyncTaskRunner(changeCallback).runSeriallyAsyncTask();
    }

    /**
     * Looks for onlongclick first and falls back to onlongpress. It returns false when neither
     * script exists, so the long press is not consumed. The generic button is passed to its task,
     * while map and extra buttons are not; both run on the serial executor.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == ResIds.buttonId) {
            final String title = (String) v.getTag();
            BindingList callback = dataObject.getEventCallback(
                    "onlongclick",
                    title);
            if (callback == null) {
                callback = dataObject.getEventCallback(
                        "onlongpress",
                        title);
            }
            if (callback == null) {
                return false;
            }
            final IXoneApp app = dataObject.getOwnerApp();
            final EventOnClick event = new EventOnClick(app,
                    dataObject, title, lastTouchEvent);
            final Object[] objs = new Object[1];
            objs[0] = new KeyValue("e", event);

            final XoneBaseActivity activity = getBaseActivity();
            final Handler h = activity.getHandler();
            final Button butt = (Button) v;

            new EventCallbackAsyncTask(activity, dataObject, h, callback, objs,
                    butt, null)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return true;
        } else if (v.getId() == R.id.btnMapPoint
                || v.getId() == R.id.btnExtButton) {
            final String title = (String) v.getTag();
            BindingList callback = dataObject.getEventCallback(
                    "onlongclick",
                    title);
            if (callback == null) {
                callback = dataObject.getEventCallback(
                        "onlongpress",
                        title);
            }
            if (callback == null) {
                return false;
            }
            final IXoneApp app = dataObject.getOwnerApp();
            final EventOnClick event = new EventOnClick(app,
                    dataObject, title, lastTouchEvent);
            final Object[] objs = new Object[1];
            objs[0] = new KeyValue("e", event);

            final XoneBaseActivity activity = getBaseActivity();
            final Handler h = activity.getHandler();

            new EventCallbackAsyncTask(activity, dataObject, h, callback, objs,
                    null, null)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return true;
        }
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final View v = getChildAt(0);
        if (v != null) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int height = resolveHeight(heightMeasureSpec, v);

        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * EXACTLY uses the given size. AT_MOST caps the child's height: a limit of 500 with a child of
     * 700 gives 500. UNSPECIFIED gives the child's height, and with no child the result is 0
     * unless the mode is EXACTLY.
     */
    public final int resolveHeight(int measureSpec, View child) {
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        final int result;
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int contentHeight = 0;
            if (child != null) {
                contentHeight = child.getMeasuredHeight();
            }
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            result = (specMode == MeasureSpec.AT_MOST) ? Math.min(contentHeight,
                    specSize) : contentHeight;
        }
        return result;
    }

    /**
     * The parameter hides the field of the same name; only ACTION_DOWN is stored. Returning false
     * lets the touched view go on handling the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent lastTouchEvent) {
        final int actionMasked = lastTouchEvent.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.lastTouchEvent = lastTouchEvent;
        }
        return false;
    }

    public void setIsMoving(boolean isMoving) {
        this.isMoving = isMoving;
    }

    /**
     * Modal frames are shown only when this container sits directly inside a PageGroupLayout;
     * otherwise the call does nothing.
     */
    @Override
    public void showPopup(Context context, View originalView, String layoutName) {
        if (getParent() instanceof PageGroupLayout) {
            final PageGroupLayout pglayout = (PageGroupLayout) getParent();
            pglayout.showModalFrame(this, originalView, layoutName);
        }
    }

    /**
     * Clears whichever view holds focus anywhere in v's window, not just v. The method is
     * synchronized on the class.
     */
    public static synchronized void clearCurrentFocus(final View v) {
        if (v == null) {
            return;
        }
        final View rootView = v.getRootView();
        if (rootView == null) {
            return;
        }
        View focusedView = rootView.findFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    /**
     * Hides the keyboard for v's window; a null view or a missing service does nothing.
     */
    public static void hideSoftInput(final View v) {
        if (v == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) xoneApp
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Shows the button pressed while its action runs; its task makes it clickable again. */
    public static void applyPressedState(Button button, IXoneObject dataObject, String propName) {
        button.setPressed(true);
    }

    /** A combo's inline view takes no taps while its selector opens. */
    public static void beginUpdate(View view) {
        view.setClickable(false);
    }

    /**
     * Re-enables clicks removed by beginUpdate.
     */
    public static void endUpdate(View view) {
        view.setClickable(true);
    }

    /**
     * Video capture launched after any pending edit is flushed. onFinished creates a temporary
     * file with a random name, records it on the activity with setFile, and then starts the
     * capture intent for a result. Errors from either step are shown on the activity.
     */
    public static class VideoCaptureCallback implements AsyncTaskRunner.AsyncCallback {
        public final XoneBaseActivity activity;
        public final String title;
        public final boolean useNativeCamera;
        public final int maxduration;
        public final int maxsize;

        public VideoCaptureCallback(XoneBaseActivity activity, String title, boolean useNativeCamera, int maxduration, int maxsize) {
            this.activity = activity;
            this.title = title;
            this.useNativeCamera = useNativeCamera;
            this.maxduration = maxduration;
            this.maxsize = maxsize;
        }

        @Override
        public void onFinished() {
            try {

                activity.setTitle(title);
                activity.setSelectedView(null);

                final File tmpDir = Utils.getTempDir(activity);
                // A random UUID in the name gives each recording its own file, such as
                // vd_<uuid>.3gp, inside the temporary folder.
                final File video = new File(tmpDir, "vd_" + UUID.randomUUID().toString() + ".3gp");
                final File parent = video.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IOException("Cannot create parent folder " + parent.getAbsolutePath());
                    }
                }
                activity.setFile(video);
                final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                // Each limit is added only when it is positive; the size limit is cast to long
                // because that extra is read as a long.
                if (maxduration > 0) {
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxduration);
                }
                if (maxsize > 0) {
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) maxsize);
                }
                // With the internal camera, the same intent is sent explicitly to CameraActivity
                // instead of the system recorder.
                if (useNativeCamera) {
                    intent.setClass(activity, CameraActivity.class);
                }
                activity.startActivityForResult(intent, XoneBaseActivity.REQUEST_VIDEO);
                final View rootView = activity.findViewByResId(android.R.id.content);
                PageContainerView.clearCurrentFocus(rootView);
            } catch (final Exception ex) {
                activity.showError(ex);
            }
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            // Flushes a pending edit: only when the selected view is the main edit field is its
            // text dispatched to the activity's current property. Any other selection, or none,
            // skips the dispatch.
            final View curView = activity.getSelectedView();
            if (curView == null) {
                return;
            }
            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }
            final String autotitle = ((EditText) curView).getText().toString();
            activity.dispatchEvent(activity.getDataObject(), activity.getCurrentPropertyName(),
                    new Object[]{autotitle}, false, false);

        }

        @Override
        public void onError(Exception e) {
            activity.showError(e);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }

    }

    /**
     * Writes a check box or switch value in the background. Weak references keep the task from
     * holding a finished activity or a dropped button. The button is disabled in onPreExecute and
     * enabled again in onFinished or onError, so a second tap cannot start a parallel write.
     */
    public static final class CheckedChangeCallback implements AsyncTaskRunner.AsyncCallback {

        public final WeakReference activityRef;
        public final WeakReference buttonRef;
        public final IXoneObject dataObject;
        public final boolean isChecked;
        public final int x;
        public final int y;

        public CheckedChangeCallback(XoneBaseActivity activity, CompoundButton button, IXoneObject dataObject,
                              boolean isChecked, int x, int y) {
            this.activityRef = new WeakReference<>(activity);
            this.buttonRef = new WeakReference<>(button);
            this.dataObject = dataObject;
            this.isChecked = isChecked;
            this.x = x;
            this.y = y;
        }

        /**
         * A finishing or destroyed activity counts as gone, so every step of this task becomes a
         * no-op once the screen closes.
         */
        private XoneBaseActivity getActivity() {
            final XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();
            if (activity == null) {
                return null;
            }
            if (activity.isDestroyedOrFinishing()) {
                return null;
            }
            return activity;
        }

        @Override
        public void doInBackground() {
            final XoneBaseActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            final CompoundButton button = this.getButton();
            if (button == null) {
                return;
            }
            // The button's parent tag is the field name. The boolean is stored only when
            // updateLastFocusedView2 allows it, using the scroll position captured at the tap.
            if (activity.updateLastFocusedView2()) {

                final View parent = (View) button
                        .getParent();
                final String title = (String) parent
                        .getTag();
                activity.setTitle(title);
                activity.setSelectedView(button);
                activity.saveScrollPosition(x, y);
                activity.setFieldValue(dataObject, title, new Object[]{
                        isChecked}, false);
            }
        }

        @Override
        public void onError(Exception e) {
            XoneBaseActivity activity = this.getActivity();
            if (activity == null) {
                e.printStackTrace();
                return;
            }
            activity.showError(e);
            CompoundButton button = this.getButton();
            if (button == null) {
                return;
            }
            button.setEnabled(true);
        }

        @Override
        public void onFinished() {
            CompoundButton button = this.getButton();
            if (button == null) {
                return;
            }
            button.setEnabled(true);
        }

        @Override
        public void onPreExecute() {
            final XoneBaseActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }
            final CompoundButton button = this.getButton();
            if (button == null) {
                return;
            }
            button.setEnabled(false);
        }

        public final CompoundButton getButton() {
            return (CompoundButton) this.buttonRef.get();
        }
    }

    /**
     * Inner class, so it uses the enclosing container's activity and data object. It dispatches
     * the text captured when focus was lost, wrapped in a String array, and reports start and
     * finish to ActionCallbacks.
     */
    public class FocusLostCallback implements AsyncTaskRunner.AsyncCallback {
        public final String tag;
        public final String value;

        public FocusLostCallback(String tag, String autotitle) {
            this.tag = tag;
            this.value = autotitle;
        }

        @Override
        public void onFinished() {
            ActionCallbacks.notifyFinish(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {

            getBaseActivity().dispatchEvent(dataObject, tag,
                    new String[]{value}, false, false);
        }

        @Override
        public void onError(Exception ex) {
            getBaseActivity().showError(ex);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }
    }

    /**
     * After any pending edit is flushed, onFinished reads the text of the child that matches the
     * tapped id: the main edit field for btnCall, the linked edit field for a phone number, and
     * the text view otherwise. Every case passes non-empty text to dialPhoneNumber.
     */
    public static class ViewClickCallback implements AsyncTaskRunner.AsyncCallback {
        public final PageContainerView v;
        public final int viewId;
        public final View view;

        public ViewClickCallback(PageContainerView v, int viewId, View view) {
            this.v = v;
            this.viewId = viewId;
            this.view = view;
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final XoneBaseActivity activity = v.getBaseActivity();
            final View curView = activity.getSelectedView();
            if (curView == null) {
                return;
            }
            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }
            final String autotitle = ((EditText) curView).getText().toString();

            activity.dispatchEvent(activity.getDataObject(), activity.getCurrentPropertyName(),
                    new Object[]{autotitle}, false, false);
        }

        @Override
        public void onFinished() {
            final XoneBaseActivity activity = v.getBaseActivity();
            final View tv;
            if (viewId == R.id.btnCall) {
                tv = Utils.findViewByIdRecursive(view,
                        ResIds.xone_edit_text_view);
            } else if (viewId == R.id.xone_phone_number) {
                tv = Utils.findViewByIdRecursive(
                        view, R.id.xone_egt);
            } else {
                tv = Utils.findViewByIdRecursive(
                        view, R.id.xone_text_view);
            }
            final CharSequence cs = Utils.getTextOf(tv);
            if (!TextUtils.isEmpty(cs)) {
                activity.dialPhoneNumber(view, cs);
            }
            PageContainerView.clearCurrentFocus(v);
        }

        @Override
        public void onError(Exception ex) {
            v.getBaseActivity().showError(ex);
        }

    }

    /**
     * Opens the list of the linked collection so a value can be picked. Missing linkedfield,
     * linkedto, mapcol or mapfld, or an unknown collection, throws IllegalArgumentException with
     * the property name. The list intent carries the collection name, the mask (nomenmask first,
     * then mask, ignored when not an integer), the two filters built from the typed text, and
     * mapfld. It is started with request code 506.
     */
    public class LinkedLookupCallback implements AsyncTaskRunner.AsyncCallback {

        public final View tv;

        public LinkedLookupCallback(View tv) {
            this.tv = tv;
        }

        @Override
        public void onFinished() {
            final TextView textField = (TextView) Utils
                    .findViewByIdRecursive(tv, R.id.xone_egt);
            if (textField == null) {
                return;
            }
            final ViewGroup viewParent = (ViewGroup) tv.getParent();
            final String textProp = (String) viewParent.getTag();
            getBaseActivity().setTitle(textProp);
            getBaseActivity().setSelectedView(textField);
            getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());

            final String linkedField = dataObject.FieldPropertyValue(textProp,
                    "linkedfield");
            final String linkedTo = dataObject.FieldPropertyValue(textProp,
                    "linkedto");
            if (TextUtils.isEmpty(linkedField)) {
                throw new IllegalArgumentException(
                        "Empty linkedfield attribute for property "
                                + textProp);
            }
            if (TextUtils.isEmpty(linkedTo)) {
                throw new IllegalArgumentException(
                        "Empty linkedto attribute for property " + textProp);
            }
            final String destcol = dataObject.FieldPropertyValue(linkedTo,
                    "mapcol");
            final String destfield = dataObject.FieldPropertyValue(linkedTo,
                    "mapfld");
            final String filterstring = dataObject.FieldPropertyValue(linkedTo,
                    "filter",
                    false);
            if (TextUtils.isEmpty(destcol)) {
                throw new IllegalArgumentException(
                        "Empty mapcol attribute for property " + linkedTo);
            }
            if (TextUtils.isEmpty(destfield)) {
                throw new IllegalArgumentException(
                        "Empty mapfld attribute for property " + linkedTo);
            }

            final IXoneApp app = xoneApp.getAppData();
            if (app == null) {
                return;
            }
            final IXoneCollection collection = app
                    .GetCollection(destcol);
            if (collection == null) {
                throw new IllegalArgumentException("Collection " + destcol
                        + " doesn't exist");
            }

            final String filter;

            final String linkfilter = dataObject.FieldPropertyValue(linkedTo,
                    "linkfilter",
                    false);
            if (!StringUtils.isEmpty(filterstring)) {
                filter = dataObject.PrepareSqlString(filterstring);
            } else {
                filter = filterstring;
            }

            String mask = collection.CollPropertyValue("nomenmask");
            if (TextUtils.isEmpty(mask)) {
                mask = collection.CollPropertyValue("mask");
            }

            final Intent i = XoneBaseActivity.createCollectionIntent(collection);
            i.setAction(Intent.ACTION_MAIN);
            i.putExtra("collname", destcol);
            i.putExtra("isMapCollListExtended", true);
            if (!TextUtils.isEmpty(mask)) {
                try {
                    i.putExtra("mask", Integer.valueOf(mask));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            final CharSequence cs = Utils.getTextOf(textField);
            // Both filters use the linked field name as the column for the like fallback. For
            // example, with no filter set, linked field NAME and typed text ab that differs from
            // the stored value, the filter becomes NAME like '%ab%'.
            final String filterText = buildLinkFilter(filter, textProp, cs, linkedField);
            final String linkFilterText = buildLinkFilter(linkfilter, textProp, cs, linkedField);

            if (!TextUtils.isEmpty(filterText)) {
                i.putExtra("filter", dataObject.PrepareSqlString(filterText));
            }

            if (!TextUtils.isEmpty(linkFilterText)) {
                i.putExtra("linkfilter", dataObject.PrepareSqlString(linkFilterText));
            }

            i.putExtra("mapfld", destfield);

            getBaseActivity().startActivityForResult(i, 506);
            PageContainerView.clearCurrentFocus(PageContainerView.this);
        }

        @Override
        public void onError(Exception e) {
            Context con = getContext();
            if (con instanceof ScreenController) {
                ((ScreenController) con).showError(e);
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final XoneBaseActivity activity = getBaseActivity();
            final View curView = activity.getSelectedView();
            if (curView == null) {
                return;
            }

            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }

            final String autotitle = ((EditText) curView).getText().toString();
            activity.dispatchEvent(activity.getDataObject(),
                    activity.getCurrentPropertyName(), new Object[]{autotitle},
                    false, false);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }
    }

    /**
     * Clears an image field after any pending edit is flushed. It runs the field's event with a
     * single null argument, empties the link text and hides the clear button. An empty field name
     * skips all three steps but still clears focus.
     */
    public class ClearImageCallback implements AsyncTaskRunner.AsyncCallback {

        public final View view;

        public ClearImageCallback(View view) {
            this.view = view;
        }

        @Override
        public void onFinished() {
            final View linkImage = Utils.findViewByIdRecursive(
                    view, R.id.btnDialogView);
            if (linkImage == null) {
                return;
            }

            final View viewParent = (View) view.getParent();
            final String textProp = (String) viewParent.getTag();
            getBaseActivity().setTitle(textProp);
            getBaseActivity().setSelectedView(linkImage);
            if (!TextUtils.isEmpty(textProp)) {
                getBaseActivity().runEventWithArgs(dataObject, textProp,
                        new Object[] { null });
                final TextView txt = (TextView) linkImage;
                txt.setText(null);
                final ImageView linkedBtn = (ImageView) Utils
                        .findViewByIdRecursive(linkImage, R.id.btnClear);
                if (linkedBtn != null) {
                    linkedBtn.setVisibility(View.GONE);
                }
            }
            PageContainerView.clearCurrentFocus(PageContainerView.this);
        }

        @Override
        public void onError(Exception e) {
            ((ScreenController) getContext()).showError(e);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final View curView = getBaseActivity()
                    .getSelectedView();
            if (curView == null) {
                return;
            }
            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }
            final String autotitle = ((EditText) curView).getText().toString();
            getBaseActivity()
                    .dispatchEvent(
                            getBaseActivity().getDataObject(),
                            getBaseActivity()
                                    .getCurrentPropertyName(),
                            new Object[]{autotitle},
                            false,
                            false);
        }

    }

    /**
     * Opens the file chooser for any extension, with image-only turned off. The long-tap menu,
     * search and version are read from the field named by the parent tag, and the chooser does not
     * open when that tag is empty.
     */
    public class FileBrowseCallback implements AsyncTaskRunner.AsyncCallback {

        public final View view;

        public FileBrowseCallback(View view) {
            this.view = view;
        }

        @Override
        public void onFinished() {
            final View linkFile = Utils.findViewByIdRecursive(
                    view, R.id.btnDialogView);
            if (linkFile == null) {
                return;
            }
            final View viewParent = (View) view.getParent();
            final String textProp = (String) viewParent.getTag();
            final boolean show_long_tap_menu = getBooleanProperty(
                    textProp, "show-long-tap-menu",
                    false);
            final boolean show_search = getBooleanProperty(textProp,
                    "show-search", false);
            final int version = getIntProperty(textProp, "version", 1);

            getBaseActivity().setTitle(textProp);
            getBaseActivity().setSelectedView(linkFile);
            if (!TextUtils.isEmpty(textProp)) {
                startFileChooser("*.*", false, show_long_tap_menu, show_search, version);
            }
        }

        @Override
        public void onError(Exception e) {
            ((ScreenController) getContext()).showError(e);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final XoneBaseActivity activity = getBaseActivity();
            if (activity == null) {
                return;
            }
            final View curView = activity.getSelectedView();
            if (curView == null) {
                return;
            }

            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }

            final String autotitle = ((EditText) curView).getText().toString();
            getBaseActivity().dispatchEvent(activity
                            .getDataObject(), activity
                            .getCurrentPropertyName(),
                    new Object[]{autotitle},
                    false,
                    false);
        }
    }

    /**
     * Despite its name, this callback starts no camera. After any pending edit is flushed, it runs
     * the field's event with a single null argument and re-enables the activity's items, and it
     * does this only when the grandparent tag gives a field name.
     */
    public static class PhotoCaptureCallback implements AsyncTaskRunner.AsyncCallback {

        public final XoneBaseActivity activity;
        public final PageContainerView v;
        public final View view;

        public PhotoCaptureCallback(XoneBaseActivity activity, PageContainerView pageContainerView, View view) {
            this.activity = activity;
            this.v = pageContainerView;
            this.view = view;
        }

        @Override
        public void onFinished() {
            final String autotitle;
            autotitle = (String) ((View) view.getParent().getParent()).getTag();
            activity.setTitle(autotitle);
            activity.setSelectedView(null);
            if (!TextUtils.isEmpty(autotitle)) {
                final IXoneObject activityObject = activity
                        .getDataObject();
                activity.runEventWithArgs(activityObject, autotitle,
                        new Object[] { null });
                activity.setEnabledItems(true, null);
            }

            PageContainerView.clearCurrentFocus(v);
        }

        @Override
        public void onError(Exception e) {
            activity.showError(e);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.notifyStart(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final View curView = activity.getSelectedView();
            if (curView == null) {
                return;
            }
            if (curView.getId() != ResIds.xone_edit_text_view) {
                return;
            }
            final String autotitle = ((EditText) curView).getText().toString();
            activity.dispatchEvent(activity.getDataObject(),
                    activity.getCurrentPropertyName(),
                    new Object[] { autotitle }, false,
                    false);
        }
    }

}

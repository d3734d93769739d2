/*
 * Serves as the common base of the framework's screens: it keeps the data object shown, the
 * handler that views post to, the current selection and the values that scripts hand over, and it
 * runs object nodes on one background thread. onCreate builds the handler and the single-thread
 * executor, joins the app's open windows and listens for the app-wide finish broadcast; onDestroy
 * undoes each of these. Script and link actions mostly go through runNode, while control edits go
 * through setFieldValue, which runs DataUpdateTaskV3 on the caller's thread. Capture, file and
 * permission answers come back through onActivityResult and onRequestPermissionsResult, which read
 * the pending fields that were set before the launch.
 */
package com.pelvera.android.framework.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.ErrorReporter;
import activitysupport.EventListener;
import activitysupport.ScreenController;
import activitysupport.SecureDestroyable;
import activitysupport.XmlNode;
import app.data.FrameProperties;
import app.executor.DataUpdateTaskV3;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.ui.callbacks.PhotoUploadCallback;
import app.ui.handlers.BaseActivityHandler;
import futures.CompletedFuture;
import layout.LayoutNode;

/**
 * The base of the framework's screens (lists, maps, the edit form). It holds the data object that
 * the screen shows, the handler that views post their messages to, the view and property that are
 * selected, the values handed over by scripts (pending file, callbacks, properties), and it runs
 * the object's events off the UI thread.
 */
public class XoneBaseActivity extends FragmentActivity implements ScreenController, ErrorReporter, SecureDestroyable, ActivityLauncher {

    public static final String TAG = "XOneAndroidFramework";

    /* Request codes of the dialogs that the base shows. */
    public static final int DIALOG_MESSAGE = 2017;
    public static final int DIALOG_OPTIONS = 2027;

    /**
     * The object the screen shows; setDataObject keeps collection in step with its owner
     * collection, and getCurrentObject gives way to pendingDataObject while one is set.
     */
    public IXoneObject dataObject;
    public IXoneCollection collection;
    /**
     * Created by createHandler in onCreate, so it is null before then; onDestroy empties its queue
     * of messages and posted actions.
     */
    public Handler handler;

    public View selectedView;
    public View lastEditText;
    public View focusedView;
    /**
     * The property that the current action is about. It is set by the many selection setters and
     * also by setTitle, openFieldSelector and openValueList, and a returning capture uses it when
     * no pending property is set.
     */
    public String selectedPropName;
    public String focusedPropName;
    /**
     * Wins over selectedPropName for a returning photo, video or signature; it is cleared together
     * with pendingDataObject at the end of every capture result.
     */
    public String pendingPropertyName;
    public String scanTargetProperty;

    public File file;
    public File tempFile;
    /**
     * Only a String value is acted on: it is run as a node name on the current object when a photo
     * or video capture is cancelled.
     */
    public Object onCancelCallback;
    public Object onErrorCallback;
    public Object pendingCallback;
    public IXoneObject pendingDataObject;
    public PermissionRequest pendingPermissionRequest;
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Names of hidden groups; setHiddenGroups swaps null for an empty set, so showGroup, hideGroup
     * and hideGroupOfFrame always have a set to add to and remove from.
     */
    public Set hiddenGroups = new HashSet();
    public Set enabledItems;
    public boolean itemsEnabled = true;

    public int pendingAction;
    public int pendingDelay;
    public int actionState;
    public int selectedIndex;
    public int selectedIndex2;
    public int lastPosition;
    public int lastRow;
    public int pageSize;
    public int scrollX;
    public int scrollY;
    public int touchX;
    public int touchY;
    public int dialogStyle;
    public int length;
    public int maxProgress;
    public int requestCode;
    public int currentTab;
    public int orientation2;
    public Intent resultData;
    public CharSequence titleText;
    public CharSequence subtitleText;
    public String format;
    public String label;

    /**
     * These flags are written on one thread and read on others (busy by the event thread in
     * runNode, paused and closing by the lifecycle), hence volatile.
     */
    public volatile boolean loading;
    public volatile boolean refreshing;
    public volatile boolean busy;
    public volatile boolean closing;
    public volatile boolean paused;
    public volatile boolean interactive = true;
    public volatile boolean fullScreen;
    /**
     * Set once in onDestroy and never reset; isClosed, isDisposed, isReleased and the other closed
     * checks all read it.
     */
    public boolean destroyed;
    public ProgressDialog progressDialog;
    public LayoutNode targetPage;
    public Object activityHooks;

    /**
     * A single thread, so nodes submitted by runNode run one at a time, in the order they were
     * submitted.
     */
    public ExecutorService eventExecutor;
    public BroadcastReceiver finishReceiver;

    /* ---- Lifecycle ---- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // runNode and executeActionAfterDelay need the handler and executor made here; before
        // onCreate, runNode runs its jobs inline and executeActionAfterDelay returns -1.
        handler = createHandler();
        eventExecutor = Executors.newSingleThreadExecutor();
        // The caller's "requestCode" extra is kept for getRequestCode; a missing intent or a
        // missing extra gives 0.
        requestCode = getIntent() == null ? 0 : getIntent().getIntExtra("requestCode", 0);
        final xoneApp app = xoneApp.getInstance();
        if (app != null) {
            app.addOpenWindow(this);
        }
        // Each screen hears the finish broadcast; closing is set before finish() so isClosing and
        // isActivityClosed answer true at once.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closing = true;
                finish();
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent inside the app's
        // process reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(xoneApp.ACTION_FINISH_ACTIVITIES));
    }

    /** The handler that views and tasks post their messages to. */
    public Handler createHandler() {
        return new BaseActivityHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        final xoneApp app = xoneApp.getInstance();
        if (app != null) {
            // isSelected compares the app's current activity with this screen, so each resume
            // marks this screen as the current one.
            app.setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        // paused is set before the framework's pause so isVisible and isHidden change as the
        // screen starts to leave.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The flags come first so that checks made while the rest of the teardown runs already see
        // the screen as closed.
        destroyed = true;
        closing = true;
        final xoneApp app = xoneApp.getInstance();
        if (app != null) {
            app.removeOpenWindow(this);
        }
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        if (eventExecutor != null) {
            // shutdown lets nodes already queued finish but accepts no new ones; runNode then runs
            // later jobs on the calling thread.
            eventExecutor.shutdown();
        }
        final Handler target = getHandler();
        if (target != null) {
            // Drops every pending message and posted runnable, including nodes queued by
            // executeActionAfterDelay, so none runs on the destroyed screen.
            target.removeCallbacksAndMessages(null);
        }
        // The dismiss is posted to the UI thread and a window that is already gone is tolerated.
        hideWaitDialog();
        super.onDestroy();
    }

    /* Request codes of the captures that come back to the screen. */
    public static final int REQUEST_VIDEO = 504;
    public static final int REQUEST_SIGNATURE = 505;
    public static final int REQUEST_PHOTO = 508;
    public static final int REQUEST_FILE_CHOOSER = 1510;

    /**
     * One-shot listeners keyed by request code: onActivityResult removes each matching one before
     * calling it.
     */
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * A photo (508), a video (504) or a signature (505) that comes back is stored in the pending
     * property of the pending object (else the selected property of the screen's object); a
     * cancelled capture runs the node given as its cancel callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A listener hears the one result of its request code.
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.getRequestCode() == requestCode) {
                resultListeners.remove(listener);
                listener.onActivityResult(resultCode, data);
            }
        }
        // The file chooser always gets an answer: a one-element array on success, null on cancel
        // or when no data came back; the callback is then dropped so it is answered once.
        if (requestCode == REQUEST_FILE_CHOOSER && fileChooserCallback != null) {
            final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            fileChooserCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            fileChooserCallback = null;
            return;
        }
        // Only the three capture codes go on; any other code, such as 1511 from pickFile or 1512
        // from captureImage, reaches only the listeners registered for it.
        if (requestCode != REQUEST_PHOTO && requestCode != REQUEST_VIDEO && requestCode != REQUEST_SIGNATURE) {
            return;
        }
        final IXoneObject target = getCurrentObject();
        final String propName = pendingPropertyName != null ? pendingPropertyName : selectedPropName;
        // A signature is read from the sign screen's gesture file; a photo or video from tempFile,
        // or from file when tempFile is unset.
        final File captured = requestCode == REQUEST_SIGNATURE ? XoneSignActivity.getGestureFile(this) : getTempFile();
        // A cancelled signature is not handled as a cancel: it falls to the next branch and is
        // uploaded only when a gesture file exists.
        if (resultCode == RESULT_CANCELED && requestCode != REQUEST_SIGNATURE) {
            if (onCancelCallback instanceof String) {
                runNode(target, (String) onCancelCallback, null, false, true);
            }
        } else if (target != null && captured != null && captured.exists()) {
            // The callback takes the pending callback and object now, before they are cleared.
            new PhotoUploadCallback(this, target, propName, captured, requestCode == REQUEST_VIDEO).execute();
        }
        // Cleared for every capture result, cancelled or not, so the next capture falls back to
        // the screen's object and its selected property.
        pendingDataObject = null;
        pendingPropertyName = null;
    }

    public xoneApp getApp() {
        return xoneApp.getInstance();
    }

    public IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    /* ---- Data object and selection ---- */

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
        // A null object keeps the previous collection; any other object makes its owner collection
        // the screen's collection.
        this.collection = dataObject == null ? collection : dataObject.getOwnerCollection();
    }

    public IXoneCollection getDataCollection() {
        return collection;
    }

    public void setCurrentDataObject(IXoneObject dataObject) {
        setDataObject(dataObject);
    }

    /** The app, which holds the base width and height that the layout sizes are written for. */
    public xoneApp getLayoutInfo() {
        return xoneApp.getInstance();
    }

    /** Logs a lifecycle event of the screen when the app runs in debug mode. */
    public void logEvent(String event) {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData != null && appData.isDebugMode()) {
            android.util.Log.d(TAG, getClass().getSimpleName() + "." + event + "()");
        }
    }

    /** Runs the action once the screen has been laid out, after the delay (ms). */
    public void runAfterLayout(Runnable action, long delay) {
        // Posted to the decor view's queue, so the action runs on the UI thread once the delay has
        // passed.
        getWindow().getDecorView().postDelayed(action, delay);
    }

    public IXoneObject getCurrentObject() {
        // A pending object, set by a script before a capture, takes over from the screen's object
        // until onActivityResult clears it.
        return pendingDataObject != null ? pendingDataObject : dataObject;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public View getSelectedView() {
        return selectedView;
    }

    @Override
    public void setSelectedView(View view) {
        selectedView = view;
    }

    public String getCurrentPropertyName() {
        return selectedPropName;
    }

    public String getSelectedProperty() {
        return selectedPropName;
    }

    public void setSelectedPropName(String propName) {
        selectedPropName = propName;
    }

    public void setSelectedProperty(String propName) {
        selectedPropName = propName;
    }

    public void setSelectedProp(String propName) {
        selectedPropName = propName;
    }

    public String getSelectedProp() {
        return selectedPropName;
    }

    public void setLastEditText(View view) {
        lastEditText = view;
        focusedView = view;
    }

    public View getFocusedView() {
        // The view that has the focus now, else the one remembered by setLastEditText or
        // updateLastFocusedView2; null when there is neither.
        final View current = getCurrentFocus();
        return current != null ? current : focusedView;
    }

    public String getFocusedPropName() {
        return focusedPropName != null ? focusedPropName : selectedPropName;
    }

    /** Remembers the focused view and its property, when a view has the focus; the action then goes on. */
    public boolean updateLastFocusedView2() {
        // Always returns true; a focused view whose tag is not a String keeps the property name
        // remembered before.
        final View current = getCurrentFocus();
        if (current == null) {
            return true;
        }
        focusedView = current;
        if (current.getTag() instanceof String) {
            focusedPropName = (String) current.getTag();
        }
        return true;
    }

    public void updateLastFocusedView() {
        updateLastFocusedView2();
    }

    /** Writes the text being edited into its property before an action runs. */
    public void commitFocusedText() {
        final View current = getFocusedView();
        // Only an EditText tagged with its property name is written; any other focused view, or a
        // screen with no data object, leaves the object untouched.
        if (dataObject == null || !(current instanceof EditText) || !(current.getTag() instanceof String)) {
            return;
        }
        final String propName = (String) current.getTag();
        try {
            // A failing put is shown as an error dialog instead of being thrown to the action that
            // called this.
            dataObject.put(propName, ((EditText) current).getText().toString());
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void setScrollPosition(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void setScroll(int x, int y) {
        setScrollPosition(x, y);
    }

    public void saveScrollPosition(int x, int y) {
        setScrollPosition(x, y);
    }

    public void setTouchPosition(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /* ---- Values handed over by scripts ---- */

    public void setFile(File file) {
        this.file = file;
    }

    public File getTempFile() {
        return tempFile != null ? tempFile : file;
    }

    public void setOnCancelCallback(Object callback) {
        onCancelCallback = callback;
    }

    public void setOnErrorCallback(Object callback) {
        onErrorCallback = callback;
    }

    public Object getPendingCallback() {
        return pendingCallback;
    }

    public void setPendingDataObject(IXoneObject object) {
        pendingDataObject = object;
    }

    public void setPendingPropName(String propName) {
        pendingPropertyName = propName;
    }

    public void setPendingPropertyName(String propName) {
        pendingPropertyName = propName;
    }

    public void setScanTargetProperty(String propName) {
        scanTargetProperty = propName;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }

    public void setPendingDelay(int delay) {
        pendingDelay = delay;
    }

    public void setActionState(int state) {
        actionState = state;
    }

    public void setPendingPermissionRequest(PermissionRequest request) {
        pendingPermissionRequest = request;
    }

    public void setFileChooserRequest(ValueCallback<Uri[]> callback, Class<Uri[]> type) {
        fileChooserCallback = callback;
        // The type argument is not read; the chooser's answer comes back to onActivityResult under
        // REQUEST_FILE_CHOOSER and goes to the kept callback.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setSelectedIndex2(int index) {
        selectedIndex2 = index;
    }

    public int getMode() {
        // getMode and onCreateDialog both read selectedIndex2, set by setSelectedIndex2.
        return selectedIndex2;
    }

    public void setLastPosition(int position) {
        lastPosition = position;
    }

    public void setLastRow(int row) {
        lastRow = row;
    }

    public void setPageSize(int size) {
        pageSize = size;
    }

    public void setTitleText(CharSequence text) {
        titleText = text;
    }

    public void setTitleText(String text) {
        titleText = text;
    }

    public CharSequence getTitleText() {
        return titleText;
    }

    public void setSubtitleText(CharSequence text) {
        subtitleText = text;
    }

    public void setSubtitleText(String text) {
        subtitleText = text;
    }

    public CharSequence getSubtitleText() {
        return subtitleText;
    }

    public void setDialogStyle(int style) {
        dialogStyle = style;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** The properties to show again (ui.refresh, an upload): all of them when the set is null or empty. */
    @Override
    public void setPermissions(Set requiredPermissions) {
        runOnUiThread(() -> refreshFields(true, requiredPermissions));
    }

    @Override
    public void setEnabledItems(boolean isEnabled, Set items) {
        itemsEnabled = isEnabled;
        enabledItems = items;
    }

    public void setHiddenGroups(Set groups) {
        hiddenGroups = groups == null ? new HashSet() : groups;
    }

    /* ---- Image settings of the pending photo ---- */

    public long getMaxFileSize() {
        return 0L;
    }

    public int getMaxImageWidth() {
        return -1;
    }

    public int getMaxImageHeight() {
        return -1;
    }

    public int getImageQuality() {
        return 90;
    }

    /* ---- State ---- */

    @Override
    public boolean isLoading() {
        return loading;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isClosing() {
        // True from the finish broadcast, finishWithResult or exit as soon as they run, and also
        // whenever the framework reports that the screen is finishing.
        return closing || isFinishing();
    }

    public boolean isClosed() {
        return destroyed;
    }

    public boolean isDisposed() {
        return destroyed;
    }

    public boolean isActivityClosed() {
        return closing || destroyed || isFinishing();
    }

    public boolean isActivityFinishing() {
        return isFinishing() || destroyed;
    }

    public boolean isActivityGone() {
        return isFinishing() || destroyed;
    }

    public boolean isDestroyedOrFinishing() {
        return isFinishing() || destroyed;
    }

    @Override
    public boolean isDestroyed2() {
        return destroyed;
    }

    public boolean isDismissed() {
        return isFinishing() || destroyed;
    }

    public boolean isReady() {
        // Ready only while a data object is set, no load is under way and onDestroy has not run.
        return !destroyed && !loading && dataObject != null;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroying() {
        // finish() has been called but onDestroy has not yet run.
        return isFinishing() && !destroyed;
    }

    public boolean isInactive() {
        return paused;
    }

    public boolean isReleased() {
        return destroyed;
    }

    public boolean isMediaControllerDisabled() {
        return false;
    }

    /** Height that the tab bar takes off the frames: the form has none. */
    public int getTabHeight() {
        return 0;
    }

    /** Wait modes of scripts: 0 lets the user work, anything else shows the wait dialog. */
    public void setWaitMode(int mode) {
        if (mode == 0) {
            hideWaitDialog();
        } else {
            showWaitDialog();
        }
    }

    public void updateFieldValue(IXoneObject object, String propName, String value) {
        // The text is wrapped as a one-element value array and always asks for a refresh.
        setFieldValue(object, propName, new Object[]{value}, true);
    }

    public boolean isMultiPane() {
        return false;
    }

    public boolean isModal() {
        return false;
    }

    public boolean isEditViewHyper() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return !paused && !destroyed;
    }

    @Override
    public boolean isAttached() {
        return !destroyed;
    }

    @Override
    public boolean isHidden() {
        return paused;
    }

    @Override
    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public void setInteractive(boolean value) {
        interactive = value;
    }

    @Override
    public boolean isSelected() {
        return xoneApp.getInstance() != null && xoneApp.getInstance().getCurrentActivity() == this;
    }

    public boolean isPortrait() {
        // A square display counts as portrait, since equal height and width pass the test.
        return getResources().getDisplayMetrics().heightPixels >= getResources().getDisplayMetrics().widthPixels;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    @Override
    public void setOrientation2(int orientation) {
        orientation2 = orientation;
        // The value is one of ActivityInfo's orientation constants, passed straight to the
        // framework and kept in orientation2.
        setRequestedOrientation(orientation);
    }

    public synchronized boolean isFeatureEnabled(String feature, boolean enabled) {
        // The answer is always the enabled flag that the caller passes in.
        return enabled;
    }

    /* ---- Screen size ---- */

    @Override
    public int getMaxScreenWidth() {
        final View content = findViewById(android.R.id.content);
        // Before the first layout the content view's width is 0, so the whole display width is
        // used instead; getMaxScreenHeight does the same for the height.
        if (content != null && content.getWidth() > 0) {
            return content.getWidth();
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getMaxScreenHeight() {
        final View content = findViewById(android.R.id.content);
        if (content != null && content.getHeight() > 0) {
            return content.getHeight();
        }
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Horizontal room that the screen keeps for itself (margins), taken off the page width. */
    public int getOrientationMode() {
        return 0;
    }

    /** Vertical room that the screen keeps for itself (bars), taken off the page height. */
    public int getLayoutMode() {
        return 0;
    }

    public int relayout() {
        // Asks for a new layout pass of the content tree and always returns 0.
        final View content = findViewById(android.R.id.content);
        if (content != null) {
            content.requestLayout();
        }
        return 0;
    }

    public void refreshLayout() {
        relayout();
    }

    @Override
    public void resizeWindow(int width, int height) {
        getWindow().setLayout(width, height);
    }

    /* The views name here the property that their action is about (getCurrentPropertyName). */
    @Override
    public void setTitle(String title) {
        selectedPropName = title;
    }

    public void setFullScreen(boolean value) {
        fullScreen = value;
    }

    public View findViewByResId(int id) {
        return findViewById(id);
    }

    @Override
    public View findViewByName(String name) {
        // findViewWithTag compares tags with equals, so a view tagged with a property name is
        // found by that name anywhere in the content tree.
        final View root = findViewById(android.R.id.content);
        return root == null ? null : root.findViewWithTag(name);
    }

    /* ---- Results and navigation ---- */

    /**
     * The "parentID" that a form opened from this screen's contents gets: the screen's object,
     * registered under a new id (as MainListCollectionActivity.editObject registers one).
     */
    @Override
    public Integer getPendingResult() {
        if (dataObject == null) {
            return null;
        }
        // nextInt may give any int, negative ones included; the object is registered in the app
        // under that id so the form opened with it can find the object.
        final Integer id = getApp().getRandom().nextInt();
        getApp().registerObject(dataObject, id);
        return id;
    }

    @Override
    public int getRequestCode() {
        return requestCode;
    }

    public int getDefaultResult() {
        return RESULT_OK;
    }

    /** Closes the screen with the result code, keeping the data that a script set before. */
    public void finishWithResult(int resultCode) {
        closing = true;
        // resultData is the data that setResult2 kept, or null when no script set any.
        setResult(resultCode, resultData);
        finish();
    }

    @Override
    public void setResult2(int resultCode, Intent data) {
        resultData = data;
        setResult(resultCode, data);
    }

    @Override
    public void setCurrentTab(int tabIndex) {
        currentTab = tabIndex;
    }

    /** Closes the screen with the result set so far (cancelled when none). */
    public boolean exit() {
        closing = true;
        finish();
        return true;
    }

    public void release() {
        busy = false;
        loading = false;
    }

    /* ---- Events of the data object ---- */

    /* The event of a field's change: the values that a view took are set in the field (see setFieldValue). */
    public void dispatchEvent(IXoneObject object, String eventName, Object[] args, boolean wait, boolean refresh) {
        // Each of these event entry points forwards to setFieldValue, taking the event name as the
        // property and the args as its values; wait and sources are not read.
        setFieldValue(object, eventName, args, refresh);
    }

    public void startEventThread(IXoneObject object, String eventName, Object[] args, boolean refresh) {
        setFieldValue(object, eventName, args, refresh);
    }

    public void startEventThread(IXoneObject object, String eventName, Object[] args, boolean wait, boolean refresh) {
        setFieldValue(object, eventName, args, refresh);
    }

    public void startEventThreadWithFlags(IXoneObject object, String eventName, String[] args, boolean wait, boolean refresh) {
        setFieldValue(object, eventName, args, refresh);
    }

    public void startEventThreadWithSources(IXoneObject object, String eventName, Object[] args, boolean refresh, String[] sources) {
        setFieldValue(object, eventName, args, refresh);
    }

    public void runEventWithArgs(IXoneObject object, String propName, Object[] args) {
        // The callers pass a field and its new value: it is stored and the field's onchange runs.
        setFieldValue(object, propName, args, true);
    }

    public void executeObjectScript(IXoneObject object, String functionName, String[] args, boolean wait, boolean refresh) {
        // Script calls by function name go to runNode, which runs them on the event thread.
        runNode(object, functionName, args, wait, refresh);
    }

    public void invokeObjectFunction(IXoneObject object, String functionName, Object[] args, boolean wait, boolean refresh) {
        runNode(object, functionName, args, wait, refresh);
    }

    public void dispatchDataAction(IXoneObject object, String propName, String[] values, boolean refresh) {
        setFieldValue(object, propName, values, refresh);
    }

    public void applyFieldValue(IXoneObject object, String propName, String[] values, boolean refresh) {
        setFieldValue(object, propName, values, refresh);
    }

    /**
     * Stores a control's values in the property as its type takes them (FieldHelper.setFieldValues:
     * a date in the device's format with a time, a check's true or false, a number with the
     * locale's separators), then the runner tells the field's change.
     */
    public void setFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh) {
        // A null object or an empty property name does nothing.
        if (object == null || TextUtils.isEmpty(propName)) {
            return;
        }
        // The runner names the thread it runs on; the caller's thread keeps its own name.
        final Thread thread = Thread.currentThread();
        // The name is restored in finally, so the caller's thread keeps its own name even when the
        // update throws.
        final String name = thread.getName();
        try {
            // A date field's date-format and locale are its control's own: FieldHelper reads the device's short date.
            final String dateFormat = object.FieldPropertyValue(propName, "date-format");
            // The conversion runs only when the field has its own date-format, its type starts
            // with "D" and the first value is non-empty text; every other value is passed on as it
            // came.
            if (!TextUtils.isEmpty(dateFormat) && String.valueOf(object.FieldPropertyValue(propName, "type")).startsWith("D")
                    && values != null && values.length > 0 && values[0] instanceof CharSequence && !TextUtils.isEmpty((CharSequence) values[0])) {
                // Cloned so the caller's array keeps the text it had.
                values = values.clone();
                // The text is parsed with the field's own pattern and locale, then rewritten by
                // Utils.formatDateOnly in the device's short date form that FieldHelper reads;
                // with the pattern dd.MM.yyyy, a value is read day first whatever the device's own
                // format is.
                values[0] = Utils.formatDateOnly(this, new SimpleDateFormat(dateFormat, XOneDateTime.resolveLocale(object.FieldPropertyValue(propName, "locale"))).parse(values[0].toString()));
            }
            // Runs on the caller's thread, not on the event executor; the refresh argument is not
            // passed on.
            new DataUpdateTaskV3(this, object, propName, values, false, false).run();
        } catch (ParseException e) {
            handleError(e);
        } finally {
            thread.setName(name);
        }
    }

    public void setFieldValue(IXoneObject object, String propName, Object[] values, boolean refresh, boolean wait) {
        setFieldValue(object, propName, values, refresh);
    }

    public void handleFieldChange(IXoneObject object, String methodName, String[] paramNames) {
        runNode(object, methodName, paramNames, false, true);
    }

    /** Runs the onchange node of the field, when it has one, else refreshes that field. */
    public void notifyFieldChanged(IXoneObject object, String propName) {
        if (object == null || propName == null) {
            return;
        }
        final String onChange = object.FieldPropertyValue(propName, "onchange");
        if (!TextUtils.isEmpty(onChange)) {
            // The onchange node gets the property name as its one argument.
            runNode(object, onChange, new Object[]{propName}, false, true);
        } else {
            // Views set their fields from worker threads (a check box's callback); the field is shown on the UI thread.
            runOnUiThread(() -> refreshFields(true, Collections.singleton(propName)));
        }
    }

    public void executeLinkAction(String action, IXoneObject object) {
        runNode(object, action, null, false, true);
    }

    public void runScriptWithName(String name, Object callback, JSONObject params) {
        // The params travel as one argument, their JSON text, and the node runs on the screen's
        // data object; the callback is not read.
        runNode(dataObject, name, params == null ? null : new Object[]{params.toString()}, false, true);
    }

    public Future runNode(final IXoneObject object, final String nodeName, final Object[] args, boolean wait, final boolean refresh) {
        // Nothing to run gives a future that is already done.
        if (object == null || TextUtils.isEmpty(nodeName)) {
            return new CompletedFuture();
        }
        final Runnable job = () -> {
            // busy is true only while a node runs; with a single event thread, at most one job
            // runs at a time.
            busy = true;
            try {
                // With null args the node runs without arguments rather than with an empty array.
                if (args == null) {
                    object.ExecuteNode(nodeName);
                } else {
                    object.ExecuteNode(nodeName, args);
                }
                final Handler target = getHandler();
                // After a node with refresh, message 2008 with arg2 set to 2 goes to the screen's
                // handler, which deals with it on its own looper.
                if (refresh && target != null) {
                    final Message msg = target.obtainMessage(2008);
                    msg.arg2 = 2;
                    target.sendMessage(msg);
                }
            } catch (Exception e) {
                // Node exceptions become an error dialog inside the job, so the future still
                // completes normally.
                handleError(e);
            } finally {
                busy = false;
            }
        };
        // With no executor yet, or once onDestroy has shut it down, the job runs on the calling
        // thread and a finished future comes back.
        if (eventExecutor == null || eventExecutor.isShutdown()) {
            job.run();
            return new CompletedFuture();
        }
        final Future future = eventExecutor.submit(job);
        // With wait, the caller blocks until the node ends; since the job catches its own
        // exceptions, node errors do not surface from get.
        if (wait) {
            try {
                future.get();
            } catch (Exception e) {
                handleError(e);
            }
        }
        return future;
    }

    @Override
    public void setPropertyText(IXoneObject object, String propName, CharSequence text) {
        if (object == null || propName == null) {
            return;
        }
        // The cast picks put's Object overload; a null text stores null.
        object.put(propName, (Object) (text == null ? null : text.toString()));
    }

    public void setPropertyText(IXoneObject object, String propName, String text) {
        setPropertyText(object, propName, (CharSequence) text);
    }

    /* ---- Refreshing ---- */

    /** Refreshes the views of the given properties, or all of them when the set is empty. */
    public void refreshFields(boolean full, Set propNames) {
        // The arguments are not read here: the whole content view is invalidated, so it is drawn
        // again.
        final View root = findViewById(android.R.id.content);
        if (root != null) {
            root.invalidate();
        }
    }

    public void refreshProperties(boolean full, Set propNames) {
        refreshFields(full, propNames);
    }

    public void refreshOwners(boolean full, Set<String> propNames) {
        refreshFields(full, propNames);
    }

    public void refreshContents() {
        refreshFields(true, null);
    }

    public void refreshContents(boolean full, Set<String> contents) {
        refreshFields(full, contents);
    }

    public void refreshContent() {
        refreshFields(true, null);
    }

    public void refresh(String propName) {
        refreshFields(true, propName == null ? null : Collections.singleton(propName));
    }

    @Override
    public void refresh() {
        refreshFields(true, null);
    }

    public void reload() {
        refreshFields(true, null);
    }

    public void refreshWithTransition(boolean full, String inTransition, int inDuration, String outTransition, int outDuration) {
        refreshFields(full, null);
    }

    public void handleCustomMessage(Message msg) {
    }

    /* ---- Dialogs and errors ---- */

    @Override
    public void showError(Throwable e) {
        handleError(e);
    }

    public void handleError(Throwable e) {
        if (e == null) {
            return;
        }
        e.printStackTrace();
        // An exception without a message shows its simple class name: a NullPointerException with
        // no text shows "NullPointerException".
        final String message = TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
        // Posted to the UI thread because errors arrive from the event thread; kind 1 gives the
        // alert icon.
        runOnUiThread(() -> showDialog2(1, "Error", message));
    }

    public void handleException(Throwable e) {
        handleError(e);
    }

    public void showException(Exception e) {
        handleError(e);
    }

    /** An error that the screen cannot go on after: its dialog closes the screen. */
    public void showFatalError(CharSequence message) {
        // The error dialog cannot be cancelled, so its OK button is the only way out and it closes
        // the screen with RESULT_CANCELED.
        showErrorDialog(new RuntimeException(String.valueOf(message)), (dialog, which) -> finishWithResult(RESULT_CANCELED));
    }

    public void showErrorMessage(String message) {
        runOnUiThread(() -> showDialog2(1, "Error", message));
    }

    @Override
    public void showMessage(CharSequence text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public void showErrorDialog(Throwable e, DialogInterface.OnClickListener listener) {
        // Nothing is shown once the screen is finishing or destroyed; otherwise the dialog is
        // built and shown on the UI thread.
        if (isFinishing() || destroyed) {
            return;
        }
        runOnUiThread(() -> createErrorDialogBuilder(this, e, null, listener).show());
    }

    /**
     * A dialog of the given kind (0 information, otherwise an alert), with an OK button.
     */
    @Override
    public void showDialog2(int code, CharSequence title, CharSequence message) {
        if (isFinishing() || destroyed) {
            return;
        }
        // Shows at once, without posting; callers on other threads go through handleError or
        // showErrorMessage, which post to the UI thread first.
        buildAlertDialog(code, title, message).show();
    }

    public AlertDialog buildAlertDialog(int code, CharSequence title, CharSequence message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Kind 0 gets the information icon; any other kind gets the alert icon.
        builder.setIcon(code == 0 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    public void showAlert(int status, CharSequence title, CharSequence message) {
        showDialog2(status, title, message);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_MESSAGE || id == DIALOG_OPTIONS) {
            // The two dialog ids build their dialog from selectedIndex2 as the kind, titleText as
            // the title and subtitleText as the message.
            return buildAlertDialog(selectedIndex2, titleText, subtitleText);
        }
        return super.onCreateDialog(id);
    }

    public void showWaitDialog(Object... args) {
        // The first argument, as text, is the message; no arguments or a null first argument give
        // an empty message.
        final CharSequence message = args != null && args.length > 0 && args[0] != null ? args[0].toString() : "";
        runOnUiThread(() -> {
            // Created on the first call with the app's session id and reused by later calls until
            // hideWaitDialog drops it.
            if (progressDialog == null) {
                progressDialog = new dialogs.ActivityProgressDialog(this, xoneApp.getInstance().getSessionId());
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        });
    }

    public void setWaitDialogText(Object... args) {
        final CharSequence message = args != null && args.length > 0 && args[0] != null ? args[0].toString() : "";
        runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        });
    }

    public void hideWaitDialog() {
        runOnUiThread(() -> {
            final ProgressDialog dialog = progressDialog;
            // The field is cleared before the dismiss, so the next showWaitDialog builds a new
            // dialog instead of reusing a dismissed one.
            progressDialog = null;
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (RuntimeException e) {
                    // The window is gone already
                }
            }
        });
    }

    public void updateProgressDialog(String title, String message, int maxValue) {
        // A dialog that is already open, a wait dialog included, is reused; only when there is
        // none is a horizontal progress dialog created.
        if (progressDialog == null) {
            progressDialog = dialogs.HorizontalProgressDialog.createWithAppTheme(this);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setMax(maxValue);
        progressDialog.show();
    }

    public void setMaxProgress(int max) {
        // The maximum is kept even when no dialog is open.
        maxProgress = max;
        if (progressDialog != null) {
            progressDialog.setMax(max);
        }
    }

    public boolean hideSnackbar() {
        return false;
    }

    public Typeface getDialogTypeface() {
        return Typeface.DEFAULT;
    }

    public Typeface getAppTypeface() {
        return Typeface.DEFAULT;
    }

    public void showObjectDialog(IXoneObject object) {
        startEditView(object);
    }

    public void showCollectionDialog(String collectionName) {
        final IXoneCollection collection = findCollection(collectionName);
        // An unknown collection name opens nothing; otherwise the edit form opens to create a new
        // object.
        if (collection == null) {
            return;
        }
        final Intent intent = createEditIntent(collection);
        intent.putExtra("collname", collectionName);
        intent.putExtra("newobject", true);
        startActivity(intent);
    }

    public void showFragmentDialog(String name, IXoneObject object) {
        showObjectDialog(object);
    }

    /* ---- Opening objects ---- */

    /** Opens the edit view of the object, handing it over through the app's registry. */
    public Future<?> startEditView(IXoneObject object) {
        // An object without an owner collection cannot be opened and gives a finished, empty
        // future.
        if (object == null || object.getOwnerCollection() == null) {
            return new CompletedFuture();
        }
        final IXoneCollection collection = object.getOwnerCollection();
        final Intent intent = createEditIntent(collection);
        intent.putExtra("collname", collection.getName());
        intent.putExtra("saveandquit", true);
        // The index is the object's place in its collection, as ObjectIndex gives it.
        intent.putExtra("index", Integer.valueOf(collection.ObjectIndex(object)));
        final Integer id = xoneApp.getInstance().getRandom().nextInt();
        intent.putExtra("pushobject", true);
        intent.putExtra("parentID", id);
        // The object itself does not travel in the intent: the app keeps it under the random id
        // that is sent as parentID.
        xoneApp.getInstance().registerCompanyObject(object, id);
        // Adds collname again and, when the collection sets one, its screen orientation.
        addCollectionExtras(intent, collection);
        startActivity(intent);
        return new CompletedFuture(object);
    }

    public void openObject(IXoneObject object) {
        startEditView(object);
    }

    public CompletedFuture editObject(IXoneObject object) {
        startEditView(object);
        return new CompletedFuture(object);
    }

    public CompletedFuture editObjectForResult(IXoneObject object, int requestCode) {
        return editObject(object);
    }

    @Override
    public CompletedFuture getObjectView(IXoneObject object) {
        // This screen is the view only of its own data object; any other object gives a future
        // holding null.
        return new CompletedFuture(object == dataObject ? this : null);
    }

    @Override
    public CompletedFuture createObjectView(IXoneObject object, int requestCode) {
        return editObject(object);
    }

    public void openFieldSelector(String propName, IXoneObject object) {
        // The selected property changes even when nothing opens; the list of the field's mapcol
        // collection opens in mode 1 and answers under request code 510.
        selectedPropName = propName;
        final String linkedColl = object == null ? null : object.FieldPropertyValue(propName, "mapcol");
        if (TextUtils.isEmpty(linkedColl)) {
            return;
        }
        final IXoneCollection collection = findCollection(linkedColl);
        if (collection == null) {
            return;
        }
        final Intent intent = createListIntent(collection);
        intent.putExtra("collname", linkedColl);
        intent.putExtra("mode", 1);
        startActivityForResult(intent, 510);
    }

    public void dialPhoneNumber(View view, CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public void enterPipMode() {
        // Picture-in-picture needs API 26 (Android O); on older devices nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        }
    }

    /** Keeps the request whose answer the host gives to onRequestPermissionsResult. */
    @Override
    public void onPermissionsResult(PermissionRequest request) {
        pendingPermissionRequest = request;
    }

    /**
     * Asks the host for the permissions that the request lacks. With none lacking, the request goes
     * on at once: its denied callback, the go-on path, gets every requested permission.
     */
    @Override
    public void performRequest(PermissionRequest request) {
        if (PermissionsManager.findDeniedPermissions(this, request).isEmpty()) {
            request.notifyDenied(request.getPermissions());
            return;
        }
        onPermissionsResult(request);
        PermissionsManager.requestPermissions(this, request);
    }

    /**
     * The host's answer to the kept request: all granted goes on through its denied callback with
     * the granted set; a refusal goes to its rationale with the refused ones.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final PermissionRequest request = pendingPermissionRequest;
        // An answer with no kept request, or for another request code, is ignored.
        if (request == null || request.getRequestCode() != requestCode) {
            return;
        }
        // Cleared first, so a second answer for the same code is ignored.
        pendingPermissionRequest = null;
        final Set<String> granted = new HashSet<>();
        final Set<String> denied = new HashSet<>();
        // Each permission is sorted by its own result: CAMERA granted and LOCATION refused gives a
        // denied set holding LOCATION, which goes to the rationale.
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        // Empty answer arrays leave both sets empty, so the request goes on with an empty granted
        // set.
        if (denied.isEmpty()) {
            request.notifyDenied(granted);
        } else {
            request.showRationale(denied);
        }
    }

    public Fragment getCurrentFragment() {
        return null;
    }

    public LayoutNode getTargetPage() {
        return targetPage;
    }

    @SuppressWarnings("unchecked")
    public <T> T getActivityHooks() {
        // The cast is not checked here: asking for the wrong type throws ClassCastException where
        // the caller uses the result.
        return (T) activityHooks;
    }

    public <T> T getEventsHandler() {
        return getActivityHooks();
    }

    @Override
    public EventListener getViewHost() {
        return null;
    }

    /* ---- Animations of fields ---- */

    /* A field view reports the visibility it has after it is built or refreshed; with animate, it fades to it. */
    public void applyVisibilityAnimation(Context context, View view, IXoneObject object, String propName, boolean animate, int visibility) {
        animateFieldVisibility(context, view, object, propName, animate, visibility);
    }

    public void animateFieldVisibility(Context context, View view, IXoneObject object, String propName, boolean animate, int visibility) {
        if (view == null) {
            return;
        }
        final boolean visible = visibility == View.VISIBLE;
        // Without animation the change is immediate; alpha goes back to 1 for a shown view because
        // an earlier fade-out left it at 0.
        if (!animate) {
            if (visible) {
                view.setAlpha(1f);
            }
            view.setVisibility(visibility);
            return;
        }
        // Fades over the system's short animation time; a fade-in makes the view visible at the
        // start, while a fade-out ends in GONE even when INVISIBLE was asked.
        view.animate().alpha(visible ? 1f : 0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
            .withStartAction(() -> { if (visible) view.setVisibility(View.VISIBLE); })
            .withEndAction(() -> { if (!visible) view.setVisibility(View.GONE); });
    }

    /* ---- Keyboard, files and delayed actions ---- */

    @Override
    public int showSoftwareKeyboard(Object... viewRefs) {
        // The view references are not read; the keyboard goes to the focused view, and -1 comes
        // back when there is no focused view or no input manager.
        final View view = getFocusedView();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view == null || imm == null) {
            return -1;
        }
        imm.showSoftInput(view, 0);
        return 0;
    }

    @Override
    public int hideSoftwareKeyboard(Object... viewRefs) {
        final View view = getFocusedView();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view == null || imm == null) {
            return -1;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return 0;
    }

    @Override
    public int pickFile(Object... params) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Answers under 1511 are not among the codes that onActivityResult handles itself, so they
        // reach only the listeners registered for them.
        startActivityForResult(intent, 1511);
        return 0;
    }

    /** Runs a node of the data object after the given delay (ms): (node, delay). */
    @Override
    public int executeActionAfterDelay(Object... args) {
        final Handler target = getHandler();
        if (args == null || args.length < 1 || target == null) {
            return -1;
        }
        final String node = String.valueOf(args[0]);
        // Only a Number is taken as the delay: a String such as "500" gives no delay at all.
        final long delay = args.length > 1 && args[1] instanceof Number ? ((Number) args[1]).longValue() : 0L;
        // dataObject is read when the action fires, not when it is posted; being on the handler,
        // it is dropped by onDestroy.
        target.postDelayed(() -> runNode(dataObject, node, null, false, true), delay);
        return 0;
    }

    @Override
    public void setAdapter(actions.ActionEvent adapterAction) {
    }

    @Override
    public void setPanel(actions.ActionEvent actionEvent) {
    }

    /* ---- Script calls on the screen (ui object), from the script's thread; -1 when the screen cannot do it ---- */

    public int showGroup(Object... args) {
        if (args == null || args.length == 0) {
            return -1;
        }
        // The group name is the first argument as text; the refresh is posted because scripts call
        // this from their own thread.
        hiddenGroups.remove(String.valueOf(args[0]));
        runOnUiThread(() -> refreshFields(true, null));
        return 0;
    }

    public int hideGroup(Object... args) {
        if (args == null || args.length == 0) {
            return -1;
        }
        hiddenGroups.add(String.valueOf(args[0]));
        runOnUiThread(() -> refreshFields(true, null));
        return 0;
    }

    public int toggleGroup(Object... args) {
        if (args == null || args.length == 0) {
            return -1;
        }
        final String group = String.valueOf(args[0]);
        // A hidden group is shown and any other group is hidden, each through the same path as a
        // direct call.
        return hiddenGroups.contains(group) ? showGroup(args) : hideGroup(args);
    }

    public int lockGroup(Object... args) {
        // Locking groups, selection and map routes are not supported here and answer -1.
        return -1;
    }

    public int unlockGroup(Object... args) {
        return -1;
    }

    public int setSelection(Object... args) {
        return -1;
    }

    public int refreshValue(Object... args) {
        runOnUiThread(() -> refreshFields(true, null));
        return 0;
    }

    public int refreshContentRow(Object... args) {
        runOnUiThread(() -> refreshFields(true, null));
        return 0;
    }

    public int refreshContentSelectedRow(Object... args) {
        runOnUiThread(() -> refreshFields(true, null));
        return 0;
    }

    /**
     * Runs a script in a web view of the screen: (property, script) for the web view of that
     * property, or (script) for the first one; -1 when there is none.
     */
    public int injectJavascript(Object... args) {
        if (args == null || args.length == 0) {
            return -1;
        }
        // The script is always the last argument, so with one argument it is the script itself.
        final String script = String.valueOf(args[args.length - 1]);
        // With two or more arguments the first names the view by its tag; a name that matches
        // nothing leaves no web view and gives -1.
        final View root = args.length > 1 ? findViewByName(String.valueOf(args[0])) : findViewById(android.R.id.content);
        final WebView webView = findWebView(root);
        if (webView == null) {
            return -1;
        }
        // Posted because web views take scripts only on the UI thread; the script's result is not
        // read.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
        return 0;
    }

    /**
     * Depth-first, children in order, so the first web view met in the tree wins.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public int drawMapRoute(Object... args) {
        return -1;
    }

    /** Starts the camera for the selected property; the photo comes back to setFile(). */
    public String captureImage(Object... args) {
        // The first argument, when given, becomes the "prop" extra; the camera answers under 1512
        // and the method always returns null.
        final Intent intent = new Intent(this, CameraActivity.class);
        if (args != null && args.length > 0 && args[0] != null) {
            intent.putExtra("prop", String.valueOf(args[0]));
        }
        startActivityForResult(intent, 1512);
        return null;
    }

    public void requestAppReview(Object... args) {
    }

    /* ---- Hooks that the list and map screens fill in ---- */

    public boolean filtering;
    public String filterText;
    public int position;

    /**
     * These hooks all refresh the whole screen here.
     */
    public void requestUpdate() {
        refresh();
    }

    public void notifyDataChanged() {
        refresh();
    }

    public void onRefresh() {
        refresh();
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public void setFilter(String filter) {
        filterText = filter;
    }

    /** Opens the list of collname to pick a value for the property. */
    public void openValueList(String collName, String propName, int mask, String code, int index) {
        // Unlike openFieldSelector, the selected property changes only when the collection exists;
        // code and index are not read.
        final IXoneCollection collection = findCollection(collName);
        if (collection == null) {
            return;
        }
        selectedPropName = propName;
        final Intent intent = createListIntent(collection);
        intent.putExtra("collname", collName);
        intent.putExtra("mode", 1);
        intent.putExtra("mask", mask);
        startActivityForResult(intent, 510);
    }

    public void refreshProperty(String collName, String propName, boolean cancel) {
        refresh(propName);
    }

    public void setGroupStack(Object[] groupStack, boolean dontClear) {
    }

    public CompletedFuture selectValue(IXoneObject selectedValue, int mode) {
        return editObject(selectedValue);
    }

    public CompletedFuture openObjectEditor(IXoneObject object) {
        return editObject(object);
    }

    public void updateSelection(Set selection) {
    }

    public void executeAction(String action, Object[] params, boolean refresh) {
        runNode(dataObject, action, params, false, refresh);
    }

    public void enableItems(Set selection) {
        setEnabledItems(true, selection);
    }

    public void clearSelection() {
        selectedView = null;
    }

    public void onSelectionChanged() {
    }

    public void refreshRow(int index) {
        refresh();
    }

    public void resetState() {
        // Clears all three work flags, where release clears only busy and loading.
        loading = false;
        refreshing = false;
        busy = false;
    }

    public void selectItem(int index) {
        selectedIndex = index;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void scrollListBy(int dx, int dy) {
        // Offsets add up on the kept scroll position; nothing is scrolled on screen.
        scrollX += dx;
        scrollY += dy;
    }

    public void applyStatusUpdate(boolean editing, String updaterId, int updaterType, String updaterActivity, int updaterPercent) {
    }

    public void sendStatusUpdate(String updaterId, String message, int updaterType, String updaterActivity, int updaterPercent) {
        applyStatusUpdate(false, updaterId, updaterType, updaterActivity, updaterPercent);
    }

    public void showMessageDialog(int dialogType, CharSequence title, CharSequence message) {
        showDialog2(dialogType, title, message);
    }

    public void startReplicator() {
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isEditable() {
        return !isReadOnly();
    }

    public void onDimensionsChanged(int width, int height) {
        relayout();
    }

    /** The window that is shown: this screen. */
    public Object getCurrentView() {
        return this;
    }

    /** Closes the window given (this screen, or null for it). */
    public void closeView(Object view) {
        // Any other view is ignored; this screen, or null, closes it with RESULT_CANCELED.
        if (view == null || view == this) {
            finishWithResult(RESULT_CANCELED);
        }
    }

    public void executeWithSelf(Object callback, IXoneObject object, String value) {
        // Only a String callback runs, as a node name on the object, with the value as its one
        // argument.
        if (callback instanceof String) {
            runNode(object, (String) callback, new Object[]{value}, false, true);
        }
    }

    public void switchGroup(String group, String inTransition, int inDuration, String outTransition, int outDuration) {
    }

    public void hideGroupOfFrame(IXoneObject object, String frameGroup, String status) {
        if (frameGroup == null) {
            return;
        }
        // Only "hide", in any case, hides the group; any other status shows it again.
        if ("hide".equalsIgnoreCase(status)) {
            hiddenGroups.add(frameGroup);
        } else {
            hiddenGroups.remove(frameGroup);
        }
        refresh();
    }

    /* ---- Static helpers ---- */

    /** The intent of the screen that edits an object of the collection. */
    public static Intent createEditIntent(IXoneCollection collection) {
        final Context context = xoneApp.getContext();
        // The collection's screen-orientation chooses the form class, in any case: "portrait",
        // "landscape" and "sensorportrait" get their own class and anything else, null included,
        // the default one.
        final String orientation = collection == null ? null : collection.CollPropertyValue("screen-orientation");
        Class<?> target = EditViewHyper.class;
        if ("portrait".equalsIgnoreCase(orientation)) {
            target = EditViewHyperPortrait.class;
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            target = EditViewHyperLandscape.class;
        } else if ("sensorportrait".equalsIgnoreCase(orientation)) {
            target = EditViewHyperSensorPortrait.class;
        }
        return new Intent(context, target);
    }

    public static Intent getEditIntent(IXoneCollection collection) {
        return createEditIntent(collection);
    }

    public static Intent getLaunchIntent(IXoneCollection collection) {
        return createEditIntent(collection);
    }

    public static Intent createNewObjectIntent(IXoneCollection collection) {
        final Intent intent = createEditIntent(collection);
        if (collection != null) {
            intent.putExtra("collname", collection.getName());
        }
        intent.putExtra("newobject", true);
        return intent;
    }

    /** The intent of the list of a collection. */
    public static Intent createListIntent(IXoneCollection collection) {
        // The collection is not read: callers add collname and any other extras themselves.
        return new Intent(xoneApp.getContext(), MainListCollectionActivity.class);
    }

    /* A row of a contents (contentName, parentID, ID or index) opens in the edit form. */
    public static Intent createActivityIntent(IXoneCollection collection) {
        return createEditIntent(collection);
    }

    /** A list, or the edit view for a collection that opens as a form (viewmode edit). */
    public static Intent createCollectionIntent(IXoneCollection collection) {
        final String viewMode = collection == null ? null : collection.CollPropertyValue("viewmode");
        // Only viewmode "edit", in any case, opens the edit form; anything else opens the list.
        final Intent intent = "edit".equalsIgnoreCase(viewMode) ? createEditIntent(collection) : createListIntent(collection);
        if (collection != null) {
            intent.putExtra("collname", collection.getName());
        }
        return intent;
    }

    public static Intent createContentIntent(IXoneCollection collection) {
        return createEditIntent(collection);
    }

    public static void addCollectionExtras(Intent intent, IXoneCollection collection) {
        if (collection == null) {
            return;
        }
        intent.putExtra("collname", collection.getName());
        // The orientation extra is added only when the collection sets one.
        final String orientation = collection.CollPropertyValue("screen-orientation");
        if (!TextUtils.isEmpty(orientation)) {
            intent.putExtra("orientation", orientation);
        }
    }

    public static IXoneCollection findCollection(String name) {
        final IXoneApp appData = xoneApp.getAppData();
        // A null name or no app data gives null instead of a lookup.
        return appData == null || name == null ? null : appData.GetCollection(name);
    }

    public static String getCollPropertyValue(IXoneCollection collection, String property) {
        return collection == null ? null : collection.CollPropertyValue(property);
    }

    public static String getCollectionProperty(IXoneCollection collection, String property) {
        return getCollPropertyValue(collection, property);
    }

    /** A property of the frame (group) of the collection, else of the collection, else the fallback. */
    public static String getCollectionFieldOrFallback(IXoneCollection collection, String frameName, String property, String fallback) {
        if (collection == null) {
            return fallback;
        }
        // The frame's value wins, then the collection's, then the fallback: a frame with an empty
        // "bgcolor" and a collection with "#fff" gives "#fff".
        String value = frameName == null ? null : collection.GroupPropertyValue(frameName, property);
        if (TextUtils.isEmpty(value)) {
            value = collection.CollPropertyValue(property);
        }
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static String getFieldPropertyValue(IXoneObject object, String propName, String property) {
        return object == null ? null : object.FieldPropertyValue(propName, property);
    }

    public static String getPropertyOrDefault(IXoneObject object, String propName, String property, String defaultValue) {
        final String value = getFieldPropertyValue(object, propName, property);
        // A missing or empty value gives the default.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static int getPropertyInt(IXoneObject object, String propName, String property, int defaultValue) {
        final String value = getFieldPropertyValue(object, propName, property);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            // The value is trimmed first, so " 12 " gives 12, while "abc" or "1.5" gives the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The theme of a date picker: the property's "theme" when it names the dark one. */
    public static int getDatePickerTheme(IXoneObject object, String propName) {
        final String theme = getFieldPropertyValue(object, propName, "theme");
        // Only "dark", in any case, gives the dark theme; any other value, or none, gives the
        // light one.
        return "dark".equalsIgnoreCase(theme) ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    public static int getTimePickerTheme(int mode) {
        // Mode 1 gives the dark theme; every other mode gives the light one.
        return mode == 1 ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    /**
     * The time that a picker stepping by the interval gave: its minute is the step's index
     * (XOneDateTime gives the picker the minute divided by the interval), so 10:02 with 15 gives 10:30.
     */
    public static Point adjustTimeToInterval(int hour, int minute, int interval) {
        // An interval of 0 or 1 means no stepping, so the picked time is kept as it is.
        if (interval <= 1) {
            return new Point(hour, minute);
        }
        return new Point(hour, minute * interval);
    }

    /** The data object of the view, or of the nearest parent that shows one. */
    public static IXoneObject getViewDataObject(View view) {
        View current = view;
        while (current != null) {
            // The walk stops at the first IXoneView even when its data object is null; an
            // IXoneView is checked before the view's tag.
            if (current instanceof IXoneView) {
                return ((IXoneView) current).getDataObject();
            }
            if (current.getTag() instanceof IXoneObject) {
                return (IXoneObject) current.getTag();
            }
            final ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static Object wrapDataObject(IXoneObject object) {
        return object;
    }

    /** The tag of the view, or of the nearest parent with one (rows keep their key there). */
    public static Object getViewData(View view) {
        View current = view;
        while (current != null) {
            // The first non-null tag of any type is returned, so a parent's tag stands in for a
            // child that has none.
            if (current.getTag() != null) {
                return current.getTag();
            }
            final ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static Object getObjectId(View view) {
        return getViewData(view);
    }

    public static Object getObjectIdFromView(View view) {
        return getViewData(view);
    }

    public static Object getRowKey(View view) {
        return getViewData(view);
    }

    public static Object getItemKey(View view) {
        return getViewData(view);
    }

    public static Object getViewValue(View view) {
        return getViewData(view);
    }

    public static void applyAccessibility(View view, IXoneObject object, String propName) {
        if (view == null || object == null) {
            return;
        }
        final String description = object.FieldPropertyValue(propName, "accessibility-text");
        // Only a non-empty accessibility-text replaces the content description; otherwise the view
        // keeps its own.
        if (!TextUtils.isEmpty(description)) {
            view.setContentDescription(description);
        }
    }

    /** The type is the InputType value that AttributeUtils.parseInputType gives for its name. */
    public static void applyInputType(EditText editText, Integer type, int maxLength) {
        if (editText == null) {
            return;
        }
        if (type != null) {
            // A null type leaves the input type that the view already has.
            editText.setInputType(type);
        }
        if (maxLength > 0) {
            // setFilters replaces every filter already on the view; a length of 0 or less leaves
            // the filters alone.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    public static void setEditTextInputType(EditText editText, Integer type, int maxLength) {
        applyInputType(editText, type, maxLength);
    }

    /** Bottom sheet states by name: collapsed 4, expanded 3, half_expanded 6, hidden 5. */
    public static Integer parseSheetState(String state) {
        if (TextUtils.isEmpty(state)) {
            return null;
        }
        // Names are matched in lower case, so "Expanded" also gives 3, and "halfexpanded" is taken
        // as well as "half_expanded".
        switch (state.toLowerCase()) {
            case "expanded":
                return 3;
            case "collapsed":
                return 4;
            case "hidden":
                return 5;
            case "half_expanded":
            case "halfexpanded":
                return 6;
            default:
                return null;
        }
    }

    public static String sheetStateName(int state) {
        // States 1 and 2 only come from a sheet that is moving and have no name that
        // parseSheetState reads back; any number without a name gives "unknown".
        switch (state) {
            case 1:
                return "dragging";
            case 2:
                return "settling";
            case 3:
                return "expanded";
            case 4:
                return "collapsed";
            case 5:
                return "hidden";
            case 6:
                return "half_expanded";
            default:
                return "unknown";
        }
    }

    /**
     * The background of a frame: its colors (a gradient when there are several), border and
     * corner radius, with the image drawn above when one is given.
     */
    public static Drawable createRoundedBackground(View owner, FrameProperties props, int[] bgColors, int foreColor, boolean pressed, Drawable image) {
        final GradientDrawable shape = new GradientDrawable();
        // Two or more colors make a gradient, one makes a plain fill, and none a transparent fill.
        if (bgColors != null && bgColors.length > 1) {
            shape.setColors(bgColors);
        } else if (bgColors != null && bgColors.length == 1) {
            shape.setColor(bgColors[0]);
        } else {
            shape.setColor(Color.TRANSPARENT);
        }
        if (props != null) {
            if (props.borderCornerTopLeft > 0 || props.borderCornerTopRight > 0
                || props.borderCornerBottomLeft > 0 || props.borderCornerBottomRight > 0) {
                // GradientDrawable reads the radii as x and y pairs clockwise from the top-left,
                // so each corner's value is given twice.
                shape.setCornerRadii(new float[]{
                    props.borderCornerTopLeft, props.borderCornerTopLeft,
                    props.borderCornerTopRight, props.borderCornerTopRight,
                    props.borderCornerBottomRight, props.borderCornerBottomRight,
                    props.borderCornerBottomLeft, props.borderCornerBottomLeft});
            } else {
                // With no corner of its own above 0, the single radius rounds all four corners
                // alike.
                shape.setCornerRadius(props.borderCornerRadius);
            }
            if (props.border || props.hasFrameBorder) {
                // The border uses the fore color unless borderColor parses; a value that
                // Color.parseColor rejects keeps the fore color.
                int borderColor = foreColor;
                try {
                    if (!TextUtils.isEmpty(props.borderColor)) {
                        borderColor = Color.parseColor(props.borderColor);
                    }
                } catch (IllegalArgumentException e) {
                    // Keeps the fore color
                }
                // The stroke is at least 1 pixel wide, even for a border width of 0.
                shape.setStroke(Math.max(1, props.borderWidth), borderColor);
            }
        }
        if (pressed) {
            // A pressed frame is drawn at alpha 160 of 255.
            shape.setAlpha(160);
        }
        if (image == null) {
            return shape;
        }
        // The image is the upper layer, drawn over the shape.
        return new LayerDrawable(new Drawable[]{shape, image});
    }

    /**
     * An error dialog for the exception or the message, with an OK button that runs the listener.
     */
    public static AlertDialog.Builder createErrorDialogBuilder(Context context, Throwable error, String message, DialogInterface.OnClickListener listener) {
        String text = message;
        // A given message wins over the error; without one, the error's message, or its simple
        // class name when that is empty, is shown.
        if (TextUtils.isEmpty(text) && error != null) {
            text = TextUtils.isEmpty(error.getMessage()) ? error.getClass().getSimpleName() : error.getMessage();
        }
        // The dialog cannot be cancelled, so only its OK button, which runs the listener, closes
        // it.
        return new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Error")
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, listener);
    }
}

/*
 * Turns view events from an edit screen into scripted callbacks and node calls on one data object.
 * onClick picks a handler by view id: buttons run an onclick callback or an executenode method,
 * combos and clear buttons hand work to AsyncTaskRunner callbacks, and camera buttons check the
 * CAMERA permission before starting an image-capture intent. onFocusChange styles edit fields and,
 * when a plain field loses focus, queues a NodeCallTask that sends the field's text to its node.
 * onLongClick runs a long-press callback. Every handler reports exceptions through handleError,
 * which passes them to the screen.
 */
package app.editor;

import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneEditInline;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.data.KeyValue;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.events.BindingList;
import app.task.ExecuteNodeTask;
import app.views.PictureView;

import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;

import tasks.AsyncTaskRunner;
import tasks.AsyncTaskRunner.AsyncCallback;

import utils.StringUtils;

import resources.StringResources;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import exceptions.ActivityLaunchException;

import sound.SoundManager2;

/**
 * Serves as the WebInteractionListener for an edit screen. getXoneActivity and getActivity both
 * return editView.
 */
public final class EditViewController implements WebInteractionListener {
    /**
     * The screen that owns the views. It is also the activity that dispatches events, opens
     * selectors, starts camera capture and reports errors.
     */
    public final EditViewHyper editView;
    /**
     * Supplies the field properties and event callbacks that most handlers read. The constructor
     * guarantees it is not null.
     */
    public final IXoneObject dataObject;

    public EditViewController(EditViewHyper editView, IXoneObject dataObject) {
        this.editView = editView;
        this.dataObject = dataObject;

        // Failing at construction lets every handler call dataObject without its own null check.
        if (dataObject == null)
            throw new IllegalArgumentException("dataObject == null");
    }

    public void releaseView(View view) {

    }

    public void openLocation(Context context, View view, String location) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The combo button sits directly inside its XOneEditInline. The task first dispatches the
     * field's event with the combo's text and then opens the field selector.
     */
    public final void onComboClick(View v) {
        final XOneEditInline combo = (XOneEditInline) v.getParent();

        AsyncCallback task = new ComboSelectTask(this, combo, dataObject);

        new AsyncTaskRunner(task)
                .runAsyncTask();
    }

    /**
     * The clear button sits two levels below its PictureView. The task uses that picture's own
     * data object and property, which need not be this controller's dataObject.
     */
    public final void onClearClick(View v) {
        final PictureView picture = (PictureView) v.getParent().getParent();
        final IXoneObject dataObject = picture.getDataObject();
        final String propName = picture.getPropName();
        final XoneBaseActivity activity = getActivity();

        AsyncCallback task = new ClearFieldTask(activity, this, v, propName, dataObject);

        new AsyncTaskRunner(task)
                .runAsyncTask();
    }

    /**
     * Returns without effect until the activity reports it is ready. The property name is stored
     * on the activity before capture begins, because the photo is returned to the activity later
     * and not to this method.
     */
    public final void onCameraClick(View v) {
        final XoneBaseActivity activity = getActivity();
        if (!activity.isReady()) {
            return;
        }

        PictureView picture = (PictureView) v.getParent().getParent();
        String propName = picture.getPropName();
        activity.setSelectedPropName(propName);

        // False is the fallback passed to toBoolean when the field has no usable
        // use-internal-camera value.
        String value  = dataObject.FieldPropertyValue(propName, "use-internal-camera");
        boolean useInternalCamera = StringUtils.toBoolean(value, false);

        // When the permission is already granted or not required, capture starts at once.
        // Otherwise a non-mandatory request with code 8005 is built, and its callback calls
        // launchCamera with the same fixed capture arguments.
        if (PermissionsManager.isGrantedIfNeeded(activity, Manifest.permission.CAMERA)) {
            startCameraCapture(activity, useInternalCamera, 0, -1, -1, 90,
                    null, null, null);

            return;
        }

        PermissionRequest permissionRequest = new PermissionRequest.Builder2()
                .setMandatory(false)
                .setRequestCode(8005)
                .setMessage(activity.getString(StringResources.cameraPermissionMessage))
                .setCallback((perm)-> launchCamera(activity, useInternalCamera, perm))
                .add(Manifest.permission.CAMERA)
                .build();

        // The request is also stored on the activity, so it is still reachable when the permission
        // answer arrives.
        activity.setPendingPermissionRequest(permissionRequest);

        PermissionsManager.requestPermissions(activity, permissionRequest);
    }

    /**
     * Runs as the permission callback. Launch failures, including the ActivityLaunchException
     * raised when no camera app answers, go to the activity's error handler and are not thrown
     * further.
     */
    public static void launchCamera(XoneBaseActivity activity, boolean useInternalCamera, Set perm) {
        try {
            startCameraCapture(activity, useInternalCamera, 0, -1, -1, 90,
                    null, null, null);
        }
        catch (Exception e) {
            activity.handleError(e);
        }
    }

    public void prepareFieldRequest(Context context, View v, IXoneObject dataObject, String propName, boolean isSimpleCall, int requestID) {

    }

    /**
     * Clears whichever view holds focus in v's window, which may not be v itself. A null v, a null
     * root or no focused view makes this a no-op.
     */
    public static void clearFocus(View v) {
        if (v == null) {
            return;
        }

        final View root = v.getRootView();
        if (root == null) {
            return;
        }

        final View view = root.findFocus();
        if (view == null) {
            return;
        }

        view.clearFocus();
    }

    /**
     * The button's tag holds the field name. The button is made unclickable at the start and made
     * clickable again on every exit that starts no work. When a callback or ExecuteNodeTask is
     * started, the button is passed to that task and stays unclickable here.
     */
    public final void onButtonClick(Button button) {
        final String buttonTag = (String) button.getTag();

        // Clearing focus first lets any focused edit field run its focus-loss handling before the
        // button's own action.
        clearFocus(button);
        button.setClickable(false);
        if (StringUtils.isEmpty(buttonTag)) {
            button.setClickable(true);
            return;
        }

        PageContainerView.applyPressedState(button, dataObject, buttonTag);

        if (button instanceof XOneButton) {
            XOneButton xButton = (XOneButton) button;
            SoundManager2.playFile(xButton.getSound());
        }

        // When execute-async is true the task goes to the thread pool and may run alongside other
        // tasks. Otherwise it goes to AsyncTask's serial executor and runs after earlier serial
        // tasks.
        String execAsync = dataObject.FieldPropertyValue(buttonTag, "execute-async");
        boolean executeAsync = StringUtils.toBoolean(execAsync, false);

        // A scripted onclick callback takes priority. The method property is read only when no
        // callback exists.
        final BindingList callback = dataObject.getEventCallback("onclick", buttonTag);
        final XoneBaseActivity activity = getActivity();
        final Handler handler = activity.getHandler();
        if (callback != null) {
            final IXoneApp app = dataObject.getOwnerApp();

            EventOnClick ev = new EventOnClick(app, dataObject, buttonTag, null);

            // The click event reaches the script as a single named argument, e.
            Object[] args = { new KeyValue("e", ev) };
            EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask(
                    activity, dataObject, handler, callback, args, button, null);

            if (executeAsync) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            return;
        }

        String method = dataObject.FieldPropertyValue(buttonTag, "method");

        // A missing method property is treated the same as an empty one.
        if (method == null) method = "";

        if (StringUtils.isEmpty(method)) {
            // Nothing to do...
            button.setClickable(true);
            return;
        }

        method = method.trim();

        // The method must start with executenode. Lowercasing with Locale.US makes the match
        // case-insensitive and keeps it independent of the device language; any other method
        // leaves the button clickable and does nothing.
        String beginMethodName = "executenode";
        if (!method.toLowerCase(Locale.US).startsWith(beginMethodName)) {
            // Nothing to do... (method unknown)
            button.setClickable(true);
            return;
        }

        // indexOf finds the first "(" and lastIndexOf finds the last ")", so nested brackets stay
        // inside params. For "executenode (a,(b))", params is "a,(b)".
        int openParen = method.indexOf("(");
        int closeParen = method.lastIndexOf(")");

        // "(" must come after index 11 and before the last ")". For "executenode (a,b)", openParen
        // is 12 and params is "a,b".
        if ((openParen > beginMethodName.length()) && (openParen < closeParen)) {
            String params = method.substring(openParen + 1, closeParen);
            // Empty brackets, as in "executenode ()", make the button clickable again and start
            // nothing.
            if (StringUtils.isEmpty(params)) {
                button.setClickable(true);
                return;
            }

            ExecuteNodeTask asyncTask = new ExecuteNodeTask.Builder2()
                    .setActivity(activity)
                    .setDataObject(dataObject)
                    .setHandler(handler)
                    .setParams(params)
                    .setView(button)
                    .build();

            if (executeAsync) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        else {
            // Brackets that are missing, in the wrong order or placed too early also start
            // nothing.
            button.setClickable(true);
        }
    }

    @Override
    public int getScreenHeight() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
            return 0;
        }
    }

    @Override
    public int getScreenWidth() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
            return 0;
        }
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    @Override
    public WebView getWebView() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    @Override
    public List getWebViewVideoPlayers() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
            return new ArrayList();
        }
    }

    /** Opens the object in its edit screen, for the result given. */
    @Override
    public void openXoneObject(Context context, View view, IXoneObject xoneObject, String className, boolean forwardBack, int requestedKey) {
        // Failures from editObjectForResult are reported through the screen and do not reach the
        // caller.
        try {
            editView.editObjectForResult(xoneObject, requestedKey);
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void openXoneObjectInBackground(Context context, View view, IXoneObject xoneObject, String className, boolean forwardBack, int requestedKey) {
        // Passes every argument unchanged to openXoneObject, so the object opens in the same way.
        openXoneObject(context, view, xoneObject, className, forwardBack, requestedKey);
    }

    @Override
    public void showPopup(Context context, View view, String name) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /** A tap counts as a click. */
    @Override
    public void onViewTapped(View view) {
        onClick(view);
    }

    @Override
    public void setFullScreenMode(boolean enableFullScreen, boolean smallBar) {
        editView.setFullScreen(enableFullScreen);
    }

    /**
     * Returns the same editView as getActivity, typed for the listener interface.
     */
    @Override
    public ScreenController getXoneActivity() {
        return editView;
    }

    public XoneBaseActivity getActivity() {
        return editView;
    }

    /**
     * Each handler sends its exceptions here, so they are reported by the screen and do not escape
     * a UI callback.
     */
    public void handleError(Throwable t) {
        editView.handleError(t);
    }

    /**
     * NodeCallTask calls this from its doInBackground. It behaves exactly like host.invokeNode.
     */
    public static void runNode(
            EditViewController host,
            String nodeName,
            String argument) throws InterruptedException, ParseException {
        host.invokeNode(nodeName, argument);
    }

    /**
     * Dispatches the named node on dataObject with the argument as its only parameter.
     */
    public final void invokeNode(String nodeName, String argument) throws InterruptedException, ParseException {
        getActivity().dispatchEvent(dataObject, nodeName, new String[] {argument}, false, false);
    }

    public void handleRemoval(boolean remove, boolean isReadyToBeDeleted) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Views are told apart by resource id, and ids other than the four listed are ignored.
     * Exceptions from a handler, including failed casts, go to handleError.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == ResIds.button) {
                onButtonClick((Button)v);

                return;
            }
            else if (id == ResIds.comboButton) {
                onComboClick(v);

                return;
            }
            else if (id == ResIds.cameraButton) {
                onCameraClick(v);

                return;
            }
            else if (id == ResIds.clearButton) {
                onClearClick(v);

                return;
            }
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Only plain and styled edit fields respond. Both get focus or blur styling. A plain field
     * also honours clear-on-edit when it gains focus, queues its node with the current text when
     * it loses focus, and fires any onfocuschanged callback in both cases.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            int id = v.getId();
            if (id == ResIds.editField) {
                String fieldName = (String) v.getTag();

                FieldStyle fieldStyle = new FieldStyle(dataObject, fieldName, 1);

                if (hasFocus) {
                    String clearEdit = dataObject.FieldPropertyValue(fieldName, "clear-on-edit");
                    // Boolean.parseBoolean is true only for "true" in any letter case, so a
                    // missing property leaves the text as it is.
                    if (Boolean.parseBoolean(clearEdit)) {
                        String fieldValue = "";
                        EditText e = (EditText) v;
                        // The listener is removed while the text is emptied and then set back to
                        // this controller, which replaces any listener the field had before.
                        e.setOnFocusChangeListener(null);
                        e.setText(fieldValue);
                        e.setOnFocusChangeListener(this);
                    }

                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fieldStyle, true);

                }
                else {
                    // The text is read here, before the task runs, so edits made afterwards do not
                    // change the value sent to the node.
                    String value = ((EditText) v).getText().toString();
                    AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fieldStyle, false);

                    AsyncCallback task = new NodeCallTask(this, fieldName, value);

                    new AsyncTaskRunner(task)
                            .runSeriallyAsyncTask();
                }

                // This runs on both focus gain and focus loss, after the styling and node work
                // above have been started. Callbacks go to AsyncTask's serial executor.
                BindingList focusChangedCallback = dataObject.getEventCallback("onfocuschanged", fieldName);
                if (focusChangedCallback != null) {
                    final IXoneApp app = dataObject.getOwnerApp();

                    final EventOnFocusChanged ev = new EventOnFocusChanged(app, dataObject, fieldName, hasFocus);

                    Object[] args = {new KeyValue ("e", ev)};

                    new EventCallbackAsyncTask(getActivity(), dataObject, getActivity().getHandler(),
                            focusChangedCallback, args, null, null)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
            else if (id == ResIds.styledEditField) {
                // A styled field only switches its focus styling; no node or callback runs for it.
                String propName = (String) v.getTag();

                FieldStyle fieldStyle = new FieldStyle(dataObject, propName, 1);
                AttributeUtils.applyFocusStyle(xoneApp.getInstance(), (EditText) v, fieldStyle, hasFocus);
            }
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * onlongclick is tried first, and onlongpress is the fallback. Returning true consumes the
     * long press only when a callback was started; false lets normal click handling continue.
     */
    @Override
    public boolean onLongClick(View v) {
        try {
            int id = v.getId();
            if (id == ResIds.button) {
                String fieldName = (String) v.getTag();

                BindingList callback = dataObject.getEventCallback("onlongclick", fieldName);
                if (callback == null) {
                    callback = dataObject.getEventCallback("onlongpress", fieldName);
                }

                if (callback != null) {
                    final IXoneApp app = dataObject.getOwnerApp();
                    EventOnClick ev = new EventOnClick(app, dataObject, fieldName, null);
                    Object[] args = { new KeyValue("e", ev) };

                    final XoneBaseActivity activity = getActivity();
                    final Handler handler = activity.getHandler();

                    new EventCallbackAsyncTask(
                            activity, dataObject, handler, callback, args, (Button) v, null).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR);

                    return true;
                }
            }
        }
        catch (Exception e) {
            handleError(e);
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Never consumes touches, so the click and long-click listeners still receive them.
        return false;
    }

    public void launchFieldRequest(Context context, View v, IXoneObject dataObject, String propName, boolean isSimpleCall, int requestID) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * doInBackground dispatches the combo's event, named after its property, with the displayed
     * combo text. onPostExecute then opens the field selector. Both steps return early when the
     * activity is gone.
     */
    public static class ComboSelectTask implements AsyncCallback {
        public final XOneEditInline inlineView;
        public final IXoneObject dataObject;
        public final EditViewController host;

        public ComboSelectTask(EditViewController host, XOneEditInline inlineView, IXoneObject dataObject) {
            this.host = host;
            this.inlineView = inlineView;
            this.dataObject = dataObject;
        }

        @Override
        public void onError(Exception e) {
            host.handleError(e);
        }

        @Override
        public void onPostExecute() {
            final XoneBaseActivity activity = host.getActivity();
            if (activity == null)
                return;

            // The selector is not opened when the inline view has no combo value child.
            if (Utils.findViewByIdRecursive(inlineView, ResIds.comboValue) == null) {
                return;
            }

            // beginUpdate and endUpdate surround the selector call on the same inline view.
            PageContainerView.beginUpdate(inlineView);
            activity.openFieldSelector(inlineView.getPropName(), dataObject);
            PageContainerView.endUpdate(inlineView);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            final XoneBaseActivity activity = host.getActivity();
            if (activity == null)
                return;

            final String eventName = inlineView.getPropName();
            TextView comboText = inlineView.getComboText();
            if (comboText == null)
                return;

            String id = comboText.getText().toString();
            activity.dispatchEvent(dataObject, eventName, new Object[]{id}, false, false);
        }
    }

    /**
     * doInBackground first commits the focused plain edit field by dispatching its property event
     * with its text. onPostExecute then runs the cleared property's event, refreshes only that
     * field and clears focus.
     */
    public static class ClearFieldTask implements AsyncCallback {
        public final XoneBaseActivity activity;
        public final EditViewController controller;
        public final View view;
        public final String propName;
        public final IXoneObject dataObject;

        public ClearFieldTask(
                XoneBaseActivity activity,
                EditViewController controller,
                View view,
                String propName, IXoneObject dataObject) {
            this.activity = activity;
            this.controller = controller;
            this.view = view;
            this.propName = propName;
            this.dataObject = dataObject;
        }

        @Override
        public void onError(Exception e) {
            controller.handleError(e);
        }

        @Override
        public void onPostExecute() {
            if (!TextUtils.isEmpty(propName)) {
                // new Object[]{null} passes one null argument, not an empty argument list.
                activity.runEventWithArgs(dataObject, propName, new Object[]{null});
                // A one-element set limits the refresh to the cleared property.
                Set<String> invalidateFields = new HashSet<>();
                invalidateFields.add(propName);
                activity.refreshFields(true, invalidateFields);
            }

            clearFocus(view);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            // There is nothing to commit when no view has focus or when the focused view is not a
            // plain edit field.
            final View focus = activity.getFocusedView();

            if (focus == null) {
                return;
            }

            if (focus.getId() == ResIds.editField) {
                EditText e = (EditText) focus;
                String fieldValue = e.getText().toString();
                // The event name comes from the activity's focused property, which can differ from
                // propName.
                String eventName = activity.getFocusedPropName();
                activity.dispatchEvent(dataObject, eventName, new Object[]{fieldValue}, false, false);
            }
        }
    }

    /**
     * Launches capture into a new JPEG in the photos directory. Request code REQUEST_PHOTO
     * identifies the result.
     */
    private static void startCameraCapture(XoneBaseActivity activity, boolean useInternalCamera, int flags,
                                     final int width,
                                     final int height,
                                     final int imageQuality,
                                     final Object maxWidth,
                                     final Object maxHeight,
                                     IXoneObject dataObject) {


        Context appContext = activity.getApplicationContext();
        File path = Utils.getPhotosDirectory(activity);
        // A random UUID name means each capture writes a new file. The activity keeps this File
        // for when the result comes back.
        File photo = new File(path, "ph_" + UUID.randomUUID().toString() + ".jpg");
        activity.setFile(photo);
        Uri photoUri = Utils.getFileUri(appContext, photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With the internal camera, the intent is bound to CameraActivity. Otherwise any app that
        // handles ACTION_IMAGE_CAPTURE may answer it.
        if (useInternalCamera) {
            intent.setClass(appContext, CameraActivity.class);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // On API level 21 and lower, the output Uri is also attached as ClipData with read and
        // write grant flags, so the camera app receives access to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", photoUri));
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        try {
            activity.startActivityForResult(intent, XoneBaseActivity.REQUEST_PHOTO);
        }
        catch (ActivityNotFoundException e) {
            throw new ActivityLaunchException(ResStrings.cameraNotAvailable);
        }
    }

}

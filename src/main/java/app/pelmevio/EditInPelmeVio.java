/*
 * Routes taps, check changes and focus changes on data-bound row views to the data objects behind
 * them and to the hosting activity. Static helpers climb the view tree to the nearest IXoneView
 * container, read its row id and look that row up in a named collection. dispatchViewAction picks
 * an action from the tapped view's resource id: restoring or clearing text, opening date, time or
 * inline editors, running button scripts through handleClick, opening a list screen for linked
 * fields, or placing a phone call. The editor, dialog and button paths first commit the focused
 * text on a background task and do their view work in onPostExecute. handleFocusChange styles text
 * fields on focus and writes the typed value back when focus leaves.
 */
package app.pelmevio;

import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;

import app.events.BindingList;

import app.data.KeyValue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import activitysupport.ErrorReporter;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.views.XOneEditInline;
import com.pelvera.android.framework.views.PageContainerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import tasks.ActionCallbacks;
import tasks.AsyncTaskRunner;

import resources.StringResources;

import java.text.ParseException;
import java.util.Locale;
import java.util.Set;

import app.task.ExecuteNodeTask;

import app.data.FieldStyle;
import app.data.AttributeUtils;

import sound.SoundManager2;

import activitysupport.ViewSelector;
import activitysupport.ScriptInvoker;
import activitysupport.PropertySetter;
import activitysupport.Cancelable;

import utils.StringUtils;

/**
 * The click or focus listeners for the EditInRow
 * type e.g. buttons and other views.
 */
public final class EditInPelmeVio {

    /**
     * Kept as passed to the constructor; the async paths below take their handler from
     * activity.getHandler() instead.
     */
    public final Handler handler;
    /**
     * The activity every path reads from and writes to: selected view, title, touch position,
     * dialogs and events.
     */
    public final XoneBaseActivity activity;

    /**
     * Climbs from the view through its parents to the first IXoneView and reads that view's object
     * id through XoneBaseActivity. It never returns null: a missing ancestor or missing id throws
     * NullPointerException. Text ids are trimmed, so " 42 " becomes "42", and an id that is blank
     * after trimming also throws. Ids that are not text, such as an Integer, are returned
     * unchanged.
     */
    public static Object getRowId(View view) {
        // Recursion ends at the first IXoneView, or with null when the next parent is not a View,
        // which is the top of the hierarchy.
        Object result = (view instanceof IXoneView) ?
                XoneBaseActivity.getObjectId(view) :
                (view.getParent() instanceof View ? getRowId((View) view.getParent()) : null);

        if (result == null) {
            throw new NullPointerException("Object ID in content not found");
        }

        if (result instanceof CharSequence) {
            result = result.toString().trim();
            // The cast holds because result was just replaced by a String.
            if (TextUtils.isEmpty((String) result))
                throw new NullPointerException("EditInPelmeVio getRowId(): "
                        + "Cannot find row id");
        }
        return result;
    }

    /**
     * Resolves collName on xoneObj and fetches one item. A String id is used as a key. Any other
     * id is cast to int, so it must be an Integer, or a ClassCastException follows; a Long id
     * throws too. The item is returned as the collection gives it and may be null, which
     * handleFocusChange checks.
     */
    public static IXoneObject getCollectionItem(IXoneObject xoneObj,
            String collName, Object itemIdRaw) {
        IXoneCollection coll = xoneObj.Contents(collName);
        if (coll == null) {
            throw new NullPointerException("Cannot get data collection");
        }
        IXoneObject obj = (itemIdRaw instanceof String) ?
                coll.get((String) itemIdRaw) : coll.get((int) itemIdRaw);
        return obj;
    }

    /**
     * Same upward walk as getRowId, but returns the IXoneView itself. Returns null for a null
     * start or when the walk runs out of View parents.
     */
    public static View findContainerView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof IXoneView) {
            return view;
        }

        ViewParent parent = view.getParent();
        return parent instanceof View ? findContainerView((View) parent) : null;
    }

    /**
     * Returns the field name that a text view belongs to. For a TextInputEditText it is the tag of
     * the nearest IXoneView ancestor; for any other view it is the tag of the direct parent. Both
     * casts require a String tag, or a ClassCastException follows; a null tag is returned as null.
     */
    public static String getContainerTag(View view) {
        if (view instanceof TextInputEditText) {
            View v = findContainerView(view);
            if (v == null) {
                throw new NullPointerException("Cannot obtain view container");
            }
            return (String) v.getTag();
        }

        return (String) ((View) view.getParent()).getTag();
    }

    /**
     * Clears focus on whichever view in the window currently holds it, which need not be the view
     * passed in. handleClick calls this before committing text, so the field that was being edited
     * goes through its focus-loss handling first.
     */
    public static void clearViewFocus(View view) {
        View rootView = view.getRootView();
        if (rootView == null) {
            return;
        }

        View focusedView = rootView.findFocus();
        if (focusedView == null) {
            return;
        }

        focusedView.clearFocus(); // This fires onFocusChange() for the before last focused View
    }

    public EditInPelmeVio(XoneBaseActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Builds a SQL filter from text typed into a field. With a template, ##VAL## is replaced by
     * the typed value with single quotes doubled, but only when that value is non-empty and
     * differs from the field's stored raw value; otherwise the placeholder becomes empty. Without
     * a template, a like clause on valueFieldName is built under the same condition, else null
     * comes back. Any exception is printed and null returned.
     */
    public final String buildFilter(IXoneObject xoneObject, String rawFilter,
            String fieldName, CharSequence value, String valueFieldName) {
        try {
            String filter = null;
            if (!TextUtils.isEmpty(rawFilter)) {
                // Example: template "NAME like '%##VAL##%'" with stored "Ann" and typed "O'Neil"
                // gives "NAME like '%O''Neil%'"; typed "Ann" gives "NAME like '%%'".
                // TextUtils.equals treats two nulls as equal.
                filter = !TextUtils.equals(xoneObject.GetRawStringField(fieldName), value)
                        && !TextUtils.isEmpty(value) ?
                        rawFilter.replace("##VAL##", value.toString().replace("'", "''")) :
                        rawFilter.replace("##VAL##", "");
            } else {
                // Example: valueFieldName "CITY", stored "Paris", typed "Rome" gives "CITY like
                // '%Rome%'"; typed "Paris" or nothing leaves filter null.
                boolean needFilter = !TextUtils
                        .equals(xoneObject.GetRawStringField(fieldName), value) && !TextUtils
                        .isEmpty(value);
                if (needFilter) {
                    // Quotes are doubled so the typed text stays inside the SQL literal
                    filter = valueFieldName + " like '%" + value.toString().replace("'", "''") + "%'";
                }
            }

            return filter;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Places a call to the given number. When the permission manager reports CALL_PHONE as
     * granted, it dials at once. Otherwise it builds a non-retryable request whose denied callback
     * goes to onPermissionResult, gives that request to the activity and then asks the manager to
     * prompt the user. An empty or null number does nothing.
     */
    public final void requestCall(final CharSequence phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        String permission = Manifest.permission.CALL_PHONE;
        if (PermissionsManager.isGrantedIfNeeded(xoneApp.getInstance(), permission)) {
            dialPhone(phoneNumber);
            return;
        }

        PermissionRequest request = new PermissionRequest.Builder2()
                .setRetryable(false)
                .setRequestCode(8004)
                .setRationaleMessage(activity.getString(StringResources.callPhoneRationale))
                .setDeniedCallback(permissions -> onPermissionResult(phoneNumber, permissions))
                .setPermissionNames(permission)
                .build();

        // The activity receives the request before the manager prompts, so the request is already
        // registered when the result comes back.
        activity.onPermissionsResult(request);
        PermissionsManager.requestPermissions(activity, request);
    }

    /**
     * Commits any pending text on a background task. When that finishes, it finds the inline
     * content view under view, deactivates it in viewSelector, records the touch position and
     * opens the editor dialog for fieldName on xoneObject. If the content view is not found, no
     * dialog opens. A failed commit is reported through ErrorReporter, and no dialog opens then
     * either.
     */
    public final void loadAndOpenEditor(String fieldName, IXoneObject xoneObject, View view,
            ViewSelector viewSelector, int x, int y) {
        AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedText();
            }

            @Override
            public void onError(Exception e) {
                ErrorReporter.reportError(activity.getHandler(), "", e, xoneApp.getAppData());
            }

            @Override
            public void onPostExecute() {
                View objView = Utils.findViewByIdRecursive(view, ResIds.editInlineContent);
                if (objView == null) {
                    return;
                }
                viewSelector.setViewActivated(objView, false);
                // The touch position is recorded before the dialog is shown, as on every path here
                // that opens UI.
                activity.setTouchPosition(x, y);
                activity.showFragmentDialog(fieldName, xoneObject);
            }

            @Override
            public void onCancelled() {
                ActionCallbacks.onCancelled(this);
            }
        };

        new AsyncTaskRunner(callback).runAsyncTask();
    }

    /**
     * Works like loadAndOpenEditor, but the view to deactivate and the dialog to show come in as
     * parameters. dispatchViewAction uses it with dateText and 2001 for the date picker and with
     * timeText and 2000 for the time picker.
     */
    public final void loadAndShowDialog(View view, ViewSelector viewSelector, int x, int y, int viewId,
            int dialogId) {
        AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedText();
            }

            @Override
            public void onError(Exception e) {
                ErrorReporter.reportError(activity.getHandler(), "", e, xoneApp.getAppData());
            }

            @Override
            public void onPostExecute() {
                View objView = Utils.findViewByIdRecursive(view, viewId);
                if (objView == null) {
                    return;
                }
                viewSelector.setViewActivated(objView, false);
                activity.setTouchPosition(x, y);
                activity.showDialog(dialogId);

            }

            @Override
            public void onCancelled() {
                ActionCallbacks.onCancelled(this);
            }
        };

        new AsyncTaskRunner(callback).runAsyncTask();
    }

    /**
     * Runs the action bound to a button. view must be an XOneButton, or the cast throws, and its
     * tag names the field. Focus is cleared and the button disabled before the background commit.
     * Every outcome in this method that does not start a task makes the button clickable again,
     * and so does onError. When onclick script bindings exist they run on an
     * EventCallbackAsyncTask. Otherwise the field's "method" property is parsed for an executenode
     * call, which runs on an ExecuteNodeTask. Both tasks receive the button, and this method does
     * not re-enable it on those two paths.
     */
    public final void handleClick(final View view, final IXoneObject xoneObject, final int x,
            final int y) {
        final XOneButton button = (XOneButton) view;
        final String buttonName = (String) button.getTag();

        clearViewFocus(button);
        // Stays disabled while the commit runs, so repeated taps cannot start more runs before
        // onPostExecute decides the outcome.
        button.setClickable(false);

        AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {

            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedText();
            }

            @Override
            public void onError(Exception e) {
                button.setClickable(true);
                ErrorReporter.reportError(activity.getHandler(), "", e, xoneApp.getAppData());
            }

            @Override
            public void onPostExecute() {
                // A button without a tag has no field to look up, so there is nothing to run.
                if (StringUtils.isEmpty(buttonName)) {
                    button.setClickable(true);
                    return;
                }

                if (xoneObject == null) {
                    Utils.logMessage("XOneAndroidFramework",
                            "EditInPelmeVio onClick(): Empty data object");
                    button.setClickable(true);
                    return;
                }

                // Soft-input flags are applied to the previously selected view before the
                // selection moves to this button.
                if (activity.getSelectedView() != null) {
                    PageContainerView.applySoftInputFlags(
                            activity.getSelectedView(), xoneObject, buttonName);
                }

                activity.setTitle(buttonName);
                activity.setSelectedView(button);
                activity.setTouchPosition(x, y);
                SoundManager2.playFile(button.getSound());

                // Script bindings win: when any exist, the "method" property is never read.
                BindingList list = xoneObject.getEventCallback("onclick", buttonName);
                if (list != null) {
                    EventOnClick event = new EventOnClick(
                            xoneObject.getOwnerApp(), xoneObject, buttonName);
                    // The script receives the click event under the argument name "e".
                    Object[] params = new Object[] { new KeyValue("e", event) };
                    // SERIAL_EXECUTOR queues this task behind any earlier serial task instead of
                    // running it in parallel.
                    new EventCallbackAsyncTask(activity, xoneObject, activity.getHandler(), list,
                            params, button, null)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    return;
                }

                // Only text starting with "executenode" after trimming, in any letter case, starts
                // a task; any other method text just re-enables the button.
                String methodFld = xoneObject.FieldPropertyValue(buttonName, "method");
                if (StringUtils.isEmpty(methodFld)) {
                    button.setClickable(true);
                    return;
                }
                methodFld = methodFld.trim();
                // Locale.US keeps lowercasing stable whatever the device locale is, for example
                // with Turkish dotted and dotless i.
                if (methodFld.toLowerCase(Locale.US)
                        .startsWith("executenode")) {
                    // Async call
                    // "executenode" has 11 characters (indexes 0 to 10), so "(" must sit after
                    // index 10 to follow the whole prefix. lastIndexOf keeps inner brackets:
                    // "ExecuteNode(a(b))" gives from 11, to 16 and exec "a(b)".
                    int from = methodFld.indexOf("("),
                            to = methodFld.lastIndexOf(")");
                    if (from <= 10 || to <= from) {
                        button.setClickable(true);
                        return;
                    }
                    // The node name is everything between the first "(" and the last ")". A call
                    // with nothing inside the brackets is rejected just below.
                    String exec = methodFld.substring(from + 1, to);
                    if (StringUtils.isEmpty(exec)) {
                        button.setClickable(true);
                        return;
                    }
                    activity.setActionState(10);
                    ExecuteNodeTask bbTask = new ExecuteNodeTask.Builder2().setPage(activity)
                            .setXoneObject(xoneObject).setHandler(activity.getHandler())
                            .setMethodName(exec).setButton(button).build();
                    bbTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    button.setClickable(true);
                }
            }

            @Override
            public void onCancelled() {
                ActionCallbacks.onCancelled(this);
            }
        };

        new AsyncTaskRunner(callback).runAsyncTask();
    }

    /**
     * Denied callback of the call permission request; it passes the number to dialPhone and does
     * not look at the denied set.
     */
    public final void onPermissionResult(CharSequence phoneNumber, Set<String> deniedPermissions) {
        dialPhone(phoneNumber);
    }

    /**
     * Builds a tel: URI from the number as given, so "555 0100" becomes "tel:555 0100", and starts
     * ACTION_CALL, which places the call itself rather than opening the dialer.
     * FLAG_ACTIVITY_NEW_TASK starts the call screen as a new task.
     */
    public void dialPhone(CharSequence phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        String data = "tel:" + phoneNumber;
        Intent intentDial = new Intent(Intent.ACTION_CALL, Uri.parse(data));
        intentDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intentDial);
    }

    /**
     * Ignored while the activity is closing. Otherwise it deactivates the toggled view and then
     * runs the script of the activity's selected view, not of buttonView, with isChecked as the
     * only argument, and only when that selected view implements ScriptInvoker.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked,
            ViewSelector viewSelector) {
        if (activity.isClosing()) {
            return;
        }

        viewSelector.setViewActivated(buttonView, false);
        View view = activity.getSelectedView();
        if (view instanceof ScriptInvoker) {
            ((ScriptInvoker) view).invokeMethod(new Object[] { isChecked }, true);
        }
    }

    /**
     * Finds the row item that anchorView belongs to in the named collection and dispatches the tap
     * on that item. It throws when no row id can be found above the view.
     */
    public void dispatchRowEvent(IXoneObject xoneObject, ViewSelector viewSelector,
            String collectionName, View anchorView, int x, int y) {
        IXoneObject objectWithEvent = getCollectionItem(xoneObject, collectionName,
                getRowId(anchorView));
        dispatchViewAction(objectWithEvent, viewSelector, anchorView, x, y);
    }

    /**
     * Chooses an action from the tapped view's resource id. An XOneButton with an id not listed
     * here still goes to handleClick; any other unlisted view is ignored. Most field branches
     * first require activity.updateLastFocusedView2() to return true and stop otherwise. How many
     * parents up the field-name tag is read from depends on the widget: two levels for browse
     * fields, one for date-time and map fields, and the view itself for read-only browse fields.
     */
    public void dispatchViewAction(IXoneObject obj, ViewSelector viewSelector, View anchorView,
            int x, int y) {
        int id = anchorView.getId();

        if (id == ResIds.contentSliderHeader) {
            // The header must sit exactly two levels below the slider, or the cast throws
            // ClassCastException.
            XOneContentSlider slider = ((XOneContentSlider) anchorView.getParent().getParent());
            slider.toggleCollapsed();
        } else if (id == ResIds.editUndoButton) {
            View dateEdit = Utils.findViewByIdRecursive(anchorView, ResIds.editText);
            if (dateEdit == null) {
                return;
            }

            String fieldName = (String) dateEdit.getTag();
            if (StringUtils.isEmpty(fieldName)) {
                return;
            }
            // Undo restores the value saved before editing when there is one, else the current raw
            // field value. An old item of 12 gives the text "12".
            final String value = obj.getOldItem(fieldName) != null ?
                    String.valueOf(obj.getOldItem(fieldName)) :
                    obj.GetRawStringField(fieldName);

            // The cursor is placed at the end of the restored text; a null value clears the widget
            // instead.
            if (value != null) {
                ((EditText) dateEdit).setText(value);
                ((EditText) dateEdit).setSelection(value.length());
            } else {
                ((EditText) dateEdit).setText(null);
            }

            // The value is written to the object through the activity as well as to the widget, so
            // both hold the same text.
            activity.setPropertyText(obj, fieldName, value);
            dateEdit.requestFocus();
        } else if (id == ResIds.editClearButton) {
            // Clearing empties only the widget; the data object is not changed here.
            View dateEdit = Utils.findViewByIdRecursive(anchorView, ResIds.editText);
            if (dateEdit == null) {
                return;
            }

            String fieldName = (String) dateEdit.getTag();
            if (StringUtils.isEmpty(fieldName)) {
                return;
            }

            ((EditText) dateEdit).setText(null);

            // After a clear, the undo button is shown and made clickable so the old value can come
            // back, and the clear button itself is hidden.
            ImageButton clearEditText = (ImageButton) Utils
                    .findViewByIdRecursive(anchorView, ResIds.editUndoButton);
            if (clearEditText != null) {
                clearEditText.setBackgroundResource(ResDrawables.undoIcon);
                clearEditText.setVisibility(View.VISIBLE);
                clearEditText.setClickable(true);
            }

            anchorView.setVisibility(View.GONE);
            dateEdit.requestFocus();
            // The keyboard is requested after focus has moved to the emptied field, so typing can
            // start straight away.
            InputMethodManager imm = Utils.getInputMethodManager(xoneApp.getInstance());
            imm.showSoftInput(dateEdit, InputMethodManager.SHOW_IMPLICIT);

        } else if (id == ResIds.datePickerButton) {
            loadAndShowDialog(anchorView, viewSelector, x, y, ResIds.dateText, 2001);
        } else if (id == ResIds.timePickerButton) {
            loadAndShowDialog(anchorView, viewSelector, x, y, ResIds.timeText, 2000);
        } else if (id == ResIds.button) {
            handleClick(anchorView, obj, x, y);
        } else if (id == ResIds.browseField) {
            // A false result stops the branch before the title or selection changes.
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent().getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(null);
        } else if (id == ResIds.browseClearButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            String fieldName = (String) ((View)anchorView.getParent().getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(null);

            if (TextUtils.isEmpty(fieldName)) {
                return;
            }

            // Clearing a browse field runs the field's event with a single null argument and then
            // refreshes the contents; the auto-field clear below runs the same event without the
            // refresh.
            activity.runEventWithArgs(obj, fieldName, new Object[] { null });
            activity.refreshContents(true, null);
        } else if (id == ResIds.browseReadOnlyField) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            String fieldName = (String) anchorView.getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(null);

            if (TextUtils.isEmpty(fieldName)) {
                return;
            }
        } else if (id == ResIds.browseAutoField) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent().getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(null);
        } else if (id == ResIds.browseAutoClearButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent().getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(null);

            if (TextUtils.isEmpty(fieldName)) {
                return;
            }

            activity.runEventWithArgs(obj, fieldName, new Object[] { null });
        } else if (id == ResIds.checkBox) {
            // Nothing to do here
        } else if (id == ResIds.dateTimeField) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            // The date-time text child becomes the selected view, so later value changes are tied
            // to it.
            View view = Utils.findViewByIdRecursive(anchorView, ResIds.dateTimeText);
            if (view == null) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(view);
            if (TextUtils.isEmpty(fieldName)) {
                return;
            }
        } else if (id == ResIds.dateTimeClearButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            View view = Utils.findViewByIdRecursive(anchorView, ResIds.dateTimeText);
            if (view == null) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(view);
            if (TextUtils.isEmpty(fieldName)) {
                return;
            }
            // The event runs with null before the text is blanked and the clear button under the
            // text view is hidden.
            activity.runEventWithArgs(obj, fieldName, new Object[] { null });
            ((TextView) view).setText(null);
            ImageView imageView = (ImageView) Utils
                    .findViewByIdRecursive(view, ResIds.dateTimeClearButton);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        } else if (id == ResIds.dateTimeText) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            View view = Utils.findViewByIdRecursive(anchorView, ResIds.dateTimeText);
            if (view == null) {
                return;
            }

            String fieldName = (String) ((View) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(view);
            if (TextUtils.isEmpty(fieldName)) {
                return;
            }
        } else if (id == ResIds.editInlineButton) {
            // The inline button's parent carries the field name for the editor.
            String fieldName = (String) ((View) anchorView.getParent()).getTag();
            loadAndOpenEditor(fieldName, obj, anchorView, viewSelector, x, y);
        } else if (id == ResIds.editInline) {
            XOneEditInline editInline = (XOneEditInline) anchorView;
            String fieldName = (String) editInline.getTag();
            // A tap on the field itself opens the editor only when the field allows clicks
            // anywhere; other taps do nothing.
            if (editInline.isClickAnywhere()) {
                loadAndOpenEditor(fieldName, obj, anchorView, viewSelector, x, y);
            }
        } else if (id == ResIds.mapFieldClearButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            // Clearing a map field needs "linkedfield" and "linkedto" on the field and "mapcol"
            // and "mapfld" on the linked field; if any is missing it stops after selecting the
            // view. The linked field's event then runs with an empty value that matches its type.
            // An empty type counts as "T". Types starting with "N", such as "NC", get 0 and all
            // others get "".
            EditText view = (EditText) Utils.findViewByIdRecursive(anchorView, ResIds.mapFieldText);
            if (view == null) {
                return;
            }

            String fieldName = (String) ((ViewGroup) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(view);
            activity.setTouchPosition(x, y);

            String fieldLinkedField = obj.FieldPropertyValue(fieldName, "linkedfield");
            String fieldLinkedTo = obj.FieldPropertyValue(fieldName, "linkedto");
            if (StringUtils.isEmpty(fieldLinkedField) || StringUtils.isEmpty(fieldLinkedTo)) {
                return;
            }

            String mapCol = obj.FieldPropertyValue(fieldLinkedTo, "mapcol");
            String mapFld = obj.FieldPropertyValue(fieldLinkedTo, "mapfld");

            if (StringUtils.isEmpty(mapCol) || StringUtils.isEmpty(mapFld)) {
                return;
            }

            String type = obj.FieldPropertyValue(fieldLinkedTo, "type");
            if (TextUtils.isEmpty(type)) {
                type = "T";
            }

            if (type.startsWith("N")) {
                activity.startEventThread(obj, fieldLinkedTo, new Object[] { 0 }, true);
            } else {
                activity.startEventThread(obj, fieldLinkedTo, new String[] { "" }, true);
            }
        } else if (id == ResIds.mapFieldRefreshButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            View view = Utils.findViewByIdRecursive(anchorView, ResIds.mapFieldText);
            if (view == null) {
                return;
            }

            String fieldName = (String) ((ViewGroup) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(view);
            activity.setTouchPosition(x, y);

            String fieldLinkedField = obj.FieldPropertyValue(fieldName, "linkedfield");
            String fieldLinkedTo = obj.FieldPropertyValue(fieldName, "linkedto");

            if (StringUtils.isEmpty(fieldLinkedField) || StringUtils.isEmpty(fieldLinkedTo)) {
                return;
            }

            String mapCol = obj.FieldPropertyValue(fieldLinkedTo, "mapcol");
            String mapFld = obj.FieldPropertyValue(fieldLinkedTo, "mapfld");

            if (StringUtils.isEmpty(mapCol) || StringUtils.isEmpty(mapFld)) {
                return;
            }
            // Refresh reruns the linked field's event with its value from before editing, or with
            // its current value when there is none.
            Object oldItem =  obj.getOldItem(fieldLinkedTo) != null ? obj.getOldItem(fieldLinkedTo) : obj.get(fieldLinkedTo);

            activity.startEventThread(obj, fieldLinkedTo, new Object[] { oldItem }, true);
        } else if (id == ResIds.mapFieldListButton) {
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }
            // Opens a list screen of the mapCol collection for choosing the linked value, narrowed
            // by the text typed so far. Nothing opens unless "mapcol" and "mapfld" are both set. A
            // null app data or an unknown collection throws NullPointerException.
            TextView textView = (TextView) Utils.findViewByIdRecursive(anchorView, ResIds.mapFieldText);
            if (textView == null) {
                return;
            }

            String fieldName = (String) ((ViewGroup) anchorView.getParent()).getTag();
            activity.setTitle(fieldName);
            activity.setSelectedView(textView);
            activity.setTouchPosition(x, y);
            viewSelector.setSelectedView(textView);

            String fieldLinkedField = obj.FieldPropertyValue(fieldName, "linkedfield");
            String fieldLinkedTo = obj.FieldPropertyValue(fieldName, "linkedto");
            if (StringUtils.isEmpty(fieldLinkedField) || StringUtils.isEmpty(fieldLinkedTo)) {
                return;
            }

            String mapCol = obj.FieldPropertyValue(fieldLinkedTo, "mapcol");
            String mapFld = obj.FieldPropertyValue(fieldLinkedTo, "mapfld");
            String filter = obj.FieldPropertyValue(fieldLinkedTo, "filter", false);

            if (!StringUtils.isEmpty(mapCol) && !StringUtils.isEmpty(mapFld)) {
                IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
                if (xoneApp == null) {
                    throw new NullPointerException(
                            "Error, appData is null");
                }

                IXoneCollection collection = xoneApp.GetCollection(mapCol);
                if (collection == null) {
                    throw new NullPointerException(
                            "Collection " + mapCol + " doesn't exist");
                }

                String linkfilter = obj
                        .FieldPropertyValue(fieldLinkedTo, "linkfilter", false);
                if (!StringUtils.isEmpty(filter)) {
                    // The base filter is prepared before ##VAL## is substituted in; both final
                    // filters go through PrepareSqlString again before they are put into the
                    // intent.
                    filter = obj.PrepareSqlString(filter);
                }

                // "nomenmask" is preferred and "mask" is the fallback. Integer.valueOf throws
                // NumberFormatException when the value is not numeric.
                String nomenMask = collection.CollPropertyValue("nomenmask");
                if (TextUtils.isEmpty(nomenMask)) {
                    nomenMask = collection.CollPropertyValue("mask");
                }
                Intent intent = XoneBaseActivity.createListIntent(collection);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("collname", mapCol);
                intent.putExtra("isMapCollListExtended", true);
                if (!TextUtils.isEmpty(nomenMask)) {
                    intent.putExtra("mask", Integer.valueOf(nomenMask));
                }

                CharSequence value = Utils.getTextOf(textView);
                // Both filters use the same typed text, and fieldLinkedField is the like column
                // when no template is set.
                filter = buildFilter(obj, filter, fieldName, value, fieldLinkedField);
                linkfilter = buildFilter(obj, linkfilter, fieldName, value, fieldLinkedField);

                if (!TextUtils.isEmpty(filter)) {
                    intent.putExtra("filter", obj.PrepareSqlString(filter));
                }

                if (!TextUtils.isEmpty(linkfilter)) {
                    intent.putExtra("linkfilter", obj.PrepareSqlString(linkfilter));
                }

                intent.putExtra("mapfld", mapFld);

                // The chosen item comes back through the activity's onActivityResult with request
                // code 506.
                activity.startActivityForResult(intent, 506);
            }

        } else if (id == ResIds.editTextCallButton || id == ResIds.mapFieldCallButton || id == ResIds.editInlineCallButton) {
            // All three call buttons share this path; each reads its number from its own sibling
            // text widget, and empty text does nothing.
            boolean result = activity.updateLastFocusedView2();
            if (!result) {
                return;
            }

            View view = null;
            if (anchorView.getId() == ResIds.editTextCallButton) {
                view = Utils.findViewByIdRecursive(anchorView, ResIds.editText);
            } else if (anchorView.getId() == ResIds.mapFieldCallButton) {
                view = Utils.findViewByIdRecursive(anchorView, ResIds.mapFieldText);
            } else if (anchorView.getId() == ResIds.editInlineCallButton) {
                view = Utils.findViewByIdRecursive(anchorView, ResIds.editInlineContent);
            }

            CharSequence phoneNumber = Utils.getTextOf(view);

            if (TextUtils.isEmpty(phoneNumber)) {
                return;
            }

            requestCall(phoneNumber);
        } else if (anchorView instanceof XOneButton) {
            handleClick(anchorView, obj, x, y);
        }
    }

    /**
     * Ignored while the activity is closing. It finds the row object for folderView and logs and
     * stops when the row is missing. For editText fields, gaining focus optionally empties the
     * text, sets the title and touch position and applies the focused style. Losing focus applies
     * the normal style, then runs the field event and writes the typed value in the background.
     * mapFieldText fields only switch style.
     */
    public void handleFocusChange(Context context, IXoneObject xoneObject,
            View onFocusChangeListener, PropertySetter propertySetter,
            String collectionName, View folderView, int x, int y, boolean hasFocus) {
        if (activity.isClosing()) {
            return;
        }

        // getRowId throws when the row id cannot be found, so a missing row object is the only
        // case logged and skipped here.
        final Object rowId = getRowId(folderView);
        final IXoneObject rowObject = getCollectionItem(xoneObject, collectionName, rowId);
        if (rowObject == null) {
            Utils.logMessage("XOnePerformanceTests",
                    "No data object in EditInPelmeVio.onFocusChange()");
            return;
        }

        // The field name for text inputs comes from the container tag, since the tag of the
        // EditText itself is not used here.
        if (folderView.getId() == ResIds.editText) {
            final String containerTag = getContainerTag(folderView);
            FieldStyle fieldStyle = new FieldStyle(rowObject, containerTag, 1);

            if (hasFocus) {
                String clearOnEdit = rowObject.FieldPropertyValue(containerTag, "clear-on-edit");
                // parseBoolean is true only for "true" in any case, so a null or other text keeps
                // the content. The focus listener is removed while the text is emptied and put
                // back afterwards; onFocusChangeListener must implement
                // View.OnFocusChangeListener, or the cast throws.
                if (Boolean.parseBoolean(clearOnEdit)) {
                    ((EditText)folderView).setOnFocusChangeListener(null);
                    ((EditText)folderView).setText("");
                    ((EditText)folderView).setOnFocusChangeListener((View.OnFocusChangeListener) onFocusChangeListener);
                }
                activity.setTitle(containerTag);
                activity.setSelectedView(null);
                activity.setTouchPosition(x, y);
                AttributeUtils.applyFocusStyle(context, (EditText) folderView, fieldStyle, true);
            } else {
                // The text is read here on the calling thread, so the background step works on a
                // fixed string.
                final String originalValue = ((EditText) folderView).getText().toString();

                AttributeUtils.applyFocusStyle(context, (EditText) folderView, fieldStyle, false);
                AsyncTaskRunner.AsyncCallback callback = new AsyncTaskRunner.AsyncCallback() {
                    @Override
                    public void doInBackground() {
                        activity.startEventThread(rowObject, containerTag,
                                new String[]{originalValue}, false);
                        propertySetter.setProperty(rowId, containerTag, originalValue);
                        // The row is saved only when the listener is a Cancelable that reports
                        // itself cancelled.
                        if (onFocusChangeListener instanceof Cancelable && ((Cancelable) onFocusChangeListener).isCancelled()) {
                            rowObject.Save();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        activity.handleError(e);
                    }

                    @Override
                    public void onPostExecute() {
                        ActionCallbacks.onPostExecute(this);
                    }

                    @Override
                    public void onCancelled() {
                        ActionCallbacks.onCancelled(this);
                    }
                };

                // This path uses the runner's serial variant; the other paths here use
                // runAsyncTask.
                new AsyncTaskRunner(callback).runSeriallyAsyncTask();
            }
        } else if (folderView.getId() == ResIds.mapFieldText) {
            // For map fields the tag on the text view itself names the field.
            final String fieldName = (String) folderView.getTag();
            FieldStyle fieldStyle = new FieldStyle(rowObject, fieldName, 1);

            if (hasFocus) {
                activity.setTitle(fieldName);
                activity.setSelectedView(null);
                activity.setTouchPosition(x, y);
                AttributeUtils.applyFocusStyle(context, (EditText) folderView, fieldStyle, true);
            } else {
                AttributeUtils.applyFocusStyle(context, (EditText) folderView, fieldStyle, false);
            }
        }
    }
}

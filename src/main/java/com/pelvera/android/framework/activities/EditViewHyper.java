package com.pelvera.android.framework.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.framework.views.EditGroupViewPager;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.data.GroupPagerAdapter;
import app.task.CreateTabsTask;
import app.task.ExecuteNodeTask;
import app.views.PageGroupLayout;
import app.ui.handlers.BaseActivityHandler;
import app.ui.handlers.EditViewHandler;
import layout.LayoutNode;
import layout.ViewLayout;
import utils.StringUtils;

/**
 * The edit form of an object. The intent names the collection (collname, or contentName of the
 * object registered as parentID) and the object: a new one (newobject), one handed over by the app
 * (pushobject with parentID), the one whose id is ID, or the one at index.
 * The form shows the groups of the collection's edit layout as pages, and has a save and a cancel
 * button; save stores the edited text, saves the object and runs its onafteredit node.
 * Scripts reach it through ui.getView.
 */
@ScriptAllowed
public class EditViewHyper extends XoneBaseActivity {

    /* Result of a form closed after saving: the screen that opened it refreshes its data. */
    public static final int RESULT_SAVED = 10;

    public Handler baseHandler;
    public ViewLayout layout;
    public FrameLayout contentFrame;
    public EditGroupViewPager groupPager;
    public ProgressBar loadingIndicator;
    public boolean dataLoaded;
    public boolean saveAndQuit;
    public boolean newObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseHandler = new BaseActivityHandler(this);
        buildContent();
        final xoneApp app = xoneApp.getInstance();
        if (app != null) {
            app.setEditView(this);
        }
        try {
            loadDataObject(getIntent());
        } catch (Exception e) {
            showErrorDialog(e, this::onCancelFinish);
            return;
        }
        if (collection == null) {
            showErrorDialog(new IllegalStateException("No collection to edit"), this::onCancelFinish);
            return;
        }
        showLoading();
        // The object's before-edit node runs first, so that what it binds to the controls is there when
        // they are made; a failure shows a dialog that reloads the form (ExecuteNodeTask.handleError).
        if (dataObject != null && dataObject.GetNode("before-edit") != null) {
            new ExecuteNodeTask.Builder().setPage(this).setXoneObject(dataObject).setHandler(getHandler())
                    .setMethodName("before-edit").setCallback(result -> new CreateTabsTask(this).runSeriallyAsyncTask())
                    .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return;
        }
        new CreateTabsTask(this).runSeriallyAsyncTask();
    }

    @Override
    public Handler createHandler() {
        return new EditViewHandler(this);
    }

    /** The handler of the base screen, which takes the messages that the form does not handle. */
    public Handler getBaseHandler() {
        return baseHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final xoneApp app = xoneApp.getInstance();
        if (app != null) {
            app.setEditView(this);
        }
    }

    @Override
    protected void onDestroy() {
        final xoneApp app = xoneApp.getInstance();
        if (app != null && app.getLastEditView() == this) {
            app.setEditView(null);
        }
        super.onDestroy();
    }

    /* The form: the pages of groups above a row with the save and cancel buttons. */
    private void buildContent() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        contentFrame = new FrameLayout(this);
        root.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        loadingIndicator = new ProgressBar(this);
        loadingIndicator.setVisibility(View.GONE);
        contentFrame.addView(loadingIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setTag("##SAVE##");
        save.setOnClickListener(v -> saveAndFinish());
        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setTag("##CANCEL##");
        cancel.setOnClickListener(v -> cancelAndFinish());
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Finds the collection and the object that the intent names. */
    public void loadDataObject(Intent intent) throws Exception {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null || intent == null) {
            return;
        }
        final String collName = intent.getStringExtra("collname");
        saveAndQuit = intent.getBooleanExtra("saveandquit", false);
        newObject = intent.getBooleanExtra("newobject", false);
        collection = TextUtils.isEmpty(collName) ? null : appData.GetCollection(collName);
        IXoneObject object = null;
        if (intent.getBooleanExtra("pushobject", false) && intent.hasExtra("parentID")) {
            object = xoneApp.getInstance().removeOrphanObject(intent.getIntExtra("parentID", 0));
        } else if (!TextUtils.isEmpty(intent.getStringExtra("contentName")) && intent.hasExtra("parentID")) {
            // A row of a contents: parentID names the object that holds the contents.
            final IXoneObject parent = xoneApp.getInstance().removeOrphanObject(intent.getIntExtra("parentID", 0));
            if (parent != null) {
                collection = parent.Contents(intent.getStringExtra("contentName"));
            }
        }
        if (object == null && collection != null) {
            final int index = intent.getIntExtra("index", -1);
            final String id = intent.getStringExtra("ID");
            if (!newObject && !TextUtils.isEmpty(id)) {
                object = collection.get(id);
            } else if (!newObject && index >= 0 && index < collection.getCount()) {
                object = collection.get(index);
            } else if (newObject) {
                object = collection.CreateObject();
            }
        }
        if (object != null) {
            setDataObject(object);
        }
    }

    @Override
    public boolean isEditViewHyper() {
        return true;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setLayout(ViewLayout layout) {
        this.layout = layout;
    }

    public ViewLayout getLayout() {
        return layout;
    }

    /**
     * Builds the pages of the form from the bound layout: one page for each group that is not
     * filtered, hidden by a script or a drawer.
     */
    public void refreshAllViews() {
        if (layout == null || dataObject == null) {
            return;
        }
        refreshing = true;
        final LayoutNode root = layout.getRootNode();
        targetPage = root;
        final List<String> pageGroups = new ArrayList<>();
        for (String name : root.getChildNames()) {
            final LayoutNode group = root.findChild(name);
            if (group == null || group.isFiltered() || hiddenGroups.contains(name)) {
                continue;
            }
            if (!TextUtils.isEmpty(collection.GroupPropertyValue(name, "drawer-orientation"))) {
                continue;
            }
            pageGroups.add(name);
        }
        final int width = getMaxScreenWidth();
        final int height = getMaxScreenHeight();
        if (groupPager != null) {
            contentFrame.removeView(groupPager);
        }
        groupPager = new EditGroupViewPager(this);
        // page-swipe="true" of the collection lets the user swipe from group to group.
        groupPager.setGroupSwipe(StringUtils.parseBoolean(getCollectionProperty(collection, "page-swipe"), false));
        groupPager.setAdapter(new GroupPagerAdapter(getHandler(), dataObject, root, pageGroups, false,
            width, height, width, height, 100, 100));
        contentFrame.addView(groupPager, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dataLoaded = true;
        refreshing = false;
        hideLoading();
    }

    /**
     * Refreshes the views of the named properties in the pages built so far; with no names, the
     * pages are built again from the object.
     */
    @Override
    public void refreshFields(boolean full, Set propNames) {
        if (propNames == null || propNames.isEmpty()) {
            refreshAllViews();
            return;
        }
        if (groupPager == null || !(groupPager.getAdapter() instanceof GroupPagerAdapter)) {
            return;
        }
        final GroupPagerAdapter adapter = (GroupPagerAdapter) groupPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter caches pages only in read-only mode; the pages built carry their group's tag.
            final PageGroupLayout group = groupPager.findViewWithTag("##GROUP##" + adapter.getGroupName(i));
            if (group != null) {
                final Set<String> names = new HashSet<String>(propNames);
                // The fields sit in the group's pages; what is left after its own views is refreshed there.
                if (!group.refreshChildViews(names, 100, 100)) {
                    group.getPagesView().refreshSelectedFrames(false, names, 100, 100);
                }
            }
        }
    }

    public void invalidateLayout() {
        refreshAllViews();
    }

    /* ---- Save and cancel ---- */

    /** Saves the object, then runs its onafteredit node; false (with the error shown) when the save fails. */
    public boolean saveObject() {
        commitTypedText(contentFrame);
        commitFocusedText();
        if (dataObject == null) {
            return false;
        }
        try {
            if (!dataObject.Save()) {
                final IXoneApp appData = xoneApp.getAppData();
                final String reason = appData != null && appData.getError() != null ? appData.getError().getDescription() : null;
                showErrorMessage(TextUtils.isEmpty(reason) ? "Cannot save" : reason);
                return false;
            }
            if (newObject && collection != null && collection.ObjectIndex(dataObject) < 0) {
                collection.AddItem(dataObject);
            }
            runOnAfterEditEvent();
            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    /**
     * Hands the text typed into each text field of the form (text that its value did not show) to
     * the field, as its focus loss does: focused or not, what the user typed is kept.
     */
    private void commitTypedText(View view) {
        if (view instanceof XOneEditText) {
            final XOneEditText field = (XOneEditText) view;
            final CharSequence typed = field.textView == null ? null : field.textView.getText();
            if (!field.readOnly && typed != null && !TextUtils.equals(typed, field.shownValue == null ? "" : field.shownValue)) {
                dispatchEvent(field.getDataObject(), field.getPropName(), new String[]{typed.toString()}, false, false);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                commitTypedText(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void saveAndFinish() {
        if (saveObject()) {
            finishWithResult(RESULT_SAVED);
        }
    }

    public void cancelAndFinish() {
        finishWithResult(RESULT_CANCELED);
    }

    public void onCancelFinish(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        cancelAndFinish();
    }

    /** Runs the object's onbeforeedit node; true when there was one to run. */
    public boolean runOnBeforeEditEvent() {
        return runEditNode("onbeforeedit");
    }

    public boolean runOnAfterEditEvent() {
        return runEditNode("onafteredit");
    }

    /** With no onbeforeedit node there is nothing to run; the fields are shown again. */
    public void runBeforeEditScript() {
        refreshFields(true, null);
    }

    public void runAfterEditScript() {
        refreshFields(true, null);
    }

    private boolean runEditNode(String node) {
        if (dataObject == null || dataObject.GetNode(node) == null) {
            return false;
        }
        return dataObject.ExecuteNode(node);
    }

    /** Runs an extended action of the form; 66 stops the running one. */
    public void runExtExecute(int action) {
        if (action == 66) {
            release();
        }
    }

    /* ---- Messages of the form's handler ---- */

    public void clearFieldView(String propName) {
        final View view = findViewByName(propName);
        if (view instanceof android.widget.TextView) {
            ((android.widget.TextView) view).setText("");
        }
    }

    public void selectFieldView(String propName, int mode) {
        final View view = findViewByName(propName);
        if (view != null) {
            view.requestFocus();
            setSelectedView(view);
            setSelectedPropName(propName);
        }
    }

    /** Hides or shows a group of frames: status "hide" hides it, anything else shows it. */
    public void hideGroupOfFrame(IXoneObject object, String frameGroup, String status) {
        if (frameGroup == null) {
            return;
        }
        if ("hide".equalsIgnoreCase(status)) {
            hiddenGroups.add(frameGroup);
        } else {
            hiddenGroups.remove(frameGroup);
        }
        refreshAllViews();
    }

    public void showLoading() {
        loading = true;
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        loading = false;
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    public void setLoadingIndicator(int mode, int value) {
        if (mode == 0) {
            hideLoading();
        } else {
            showLoading();
        }
    }

    public void showProgress(CharSequence message) {
        showWaitDialog(message);
    }

    public void hideProgress() {
        hideWaitDialog();
    }

    public void switchGroup(String group, String inTransition, int inDuration, String outTransition, int outDuration) {
        if (groupPager == null || !(groupPager.getAdapter() instanceof GroupPagerAdapter)) {
            return;
        }
        final int index = ((GroupPagerAdapter) groupPager.getAdapter()).groupNames.indexOf(group);
        if (index >= 0) {
            groupPager.setCurrentItem(index);
        }
    }

    public boolean showSnackbar(Object... args) {
        if (args == null || args.length == 0 || args[0] == null) {
            return false;
        }
        showMessage(String.valueOf(args[0]));
        return true;
    }

    public boolean handleDragEvent(View view, DragEvent event) {
        return event != null && event.getAction() == DragEvent.ACTION_DRAG_STARTED;
    }

    public boolean handleDragEvent() {
        return false;
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }
}

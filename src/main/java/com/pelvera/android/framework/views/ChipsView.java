/*
 * Displays the items of a data object's contents collection as checkable Material chips in a
 * ChipGroup, and reports selection changes and removals to script callbacks. createView resolves
 * the collection, the chip-value property and an optional chip-close-enabled property, then calls
 * reloadChips. Refresh calls createView until it has succeeded, and after that updates the bound
 * object, size and visibility and reloads. Each reload clears the group and runs the load on a
 * single-thread executor. Chips are built off the UI thread, and posted runnables add them to the
 * group only if their load generation is still the latest. Checking or closing a chip starts the
 * matching callback on the serial AsyncTask executor.
 */
package com.pelvera.android.framework.views;

import activitysupport.AppContext;
import activitysupport.DragMarginCalculator;
import activitysupport.ErrorReporter;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnItemRemoved;
import com.pelvera.android.script.events.EventOnItemsChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.data.KeyValue;

import app.events.BindingList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import layout.LayoutNode;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import app.resources.ThemeResources;

import app.script.ScriptConverters;

import app.task.ViewUtils;

import utils.NumberUtils;
import utils.StringUtils;

@ScriptAllowed
public final class ChipsView extends LinearLayout implements IXoneView, IXoneViewInfo, ObjectPropertySetter {

    public IXoneObject dataObject;
    public LayoutNode viewContext;
    public DragMarginCalculator viewInfo;
    public IXoneCollection contentCollection;
    public ChipGroup chipGroup;

    public boolean created;
    public String propName, valuePropName, closeEnabledPropName;
    public boolean loadAll;
    public int minWidth, minHeight, maxWidth, maxHeight, widthPadding, heightPadding;

    /**
     * Created lazily and shut down when the view is detached. The next reloadChips after that
     * creates a fresh executor.
     */
    public ExecutorService chipLoaderExecutor;

    /**
     * loadGeneration is raised by reloadChips and read by the posted runnables. taskGeneration is
     * set by the worker when a load task starts, so addChip can stamp each chip with the load it
     * belongs to. It is volatile because the worker thread writes it.
     */
    private int loadGeneration;
    private volatile int taskGeneration;

    public ChipsView(Context context) {
        super(context);
    }

    private ExecutorService getChipLoaderExecutor() {
        if (chipLoaderExecutor == null) {
            chipLoaderExecutor = Executors.newSingleThreadExecutor();
        }
        return chipLoaderExecutor;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (chipLoaderExecutor != null) {
            chipLoaderExecutor.shutdown();
            chipLoaderExecutor = null;
        }
    }

    private void updateLayoutSize() {
        // Width and height come from the field's "width" and "height" properties and default to
        // WRAP_CONTENT written as a number string. They are resolved against the screen size
        // within the min and max bounds.
        String propLayoutWidth = dataObject.FieldPropertyValue(propName, "width");
        String propLayoutHeight = dataObject.FieldPropertyValue(propName, "height");

        if (TextUtils.isEmpty(propLayoutWidth)) propLayoutWidth = String.valueOf(LayoutParams.WRAP_CONTENT);
        if (TextUtils.isEmpty(propLayoutHeight)) propLayoutHeight = String.valueOf(LayoutParams.WRAP_CONTENT);

        Context context = getContext();
        xoneApp app = xoneApp.getInstance();
        int parentWidth = app.getScreenWidth();
        int parentHeight = app.getScreenHeight();

        int width = Utils.getDimensionPxWithBaseAll(
                context,
                propLayoutWidth,
                parentWidth,
                minWidth,
                maxWidth
        );

        int height = Utils.getDimensionPxWithBaseAll(
                context,
                propLayoutHeight,
                parentHeight,
                minHeight,
                maxHeight
        );

        ViewGroup.LayoutParams lp = getLayoutParams();
        // With no layout params yet, the unpadded size is set directly. Later calls apply the
        // padding percentages and skip setLayoutParams when nothing changed, so no extra layout
        // pass is requested.
        if (lp == null) {
            setLayoutParams(new LayoutParams(width, height));
            return;
        }

        int padWidth = Utils.percentOf(width, widthPadding);
        int padHeight = Utils.percentOf(height, heightPadding);

        if (lp.width == padWidth && lp.height == padHeight) return;

        lp.width = padWidth;
        lp.height = padHeight;
        setLayoutParams(lp);
    }

    @Override
    public void setPropertyValue(IXoneObject xoneObject, String propName) {

    }

    @Override
    public void Refresh(Context context, AppContext appContext, WebInteractionListener webListener, IXoneObject xoneObject, LayoutNode viewContext, Boolean isVoiceControlPanel, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int minSize, List formTypeRules, int widthPadding, int heightPadding) {
        // If createView returned early (view hidden) or threw, created is still false, so each
        // Refresh tries full creation again with the new arguments.
        if (!created) {
            createView(
                    getContext(),
                    appContext,
                    webListener,
                    xoneObject,
                    viewContext,
                    false,
                    false,
                    false,
                    isVoiceControlPanel,
                    cssItem,
                    minWidth,
                    minHeight,
                    maxWidth,
                    maxHeight,
                    minSize,
                    formTypeRules,
                    widthPadding,
                    heightPadding
            );
            return;
        }

        this.dataObject = xoneObject;
        this.viewContext = viewContext;

        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.widthPadding = widthPadding;
        this.heightPadding = heightPadding;

        this.propName = viewContext.getPropertyNode().getName();

        boolean visibility = ViewUtils.isHidden(
                xoneObject,
                viewContext,
                propName
        );

        setVisibility(visibility ? View.GONE : View.VISIBLE);
        updateLayoutSize();

        // A hidden view keeps its old chips and starts no load.
        if (visibility) return;

        reloadChips();
    }

    /**
     * Must run on the UI thread, because it clears the ChipGroup directly. Generations: if reloads
     * 1 and 2 are requested quickly, task 1 runs first with taskGeneration 1. Its posted chips
     * compare 1 with loadGeneration 2 and are dropped, while task 2's chips match and are added.
     */
    public final void reloadChips() {

        if (chipGroup.getChildCount() > 0) chipGroup.removeAllViews();
        final int generation = ++loadGeneration;
        getChipLoaderExecutor().submit(() -> {
            taskGeneration = generation;
            return loadChipsTask();
        });
    }

    @Override
    public void createView(Context context, AppContext appContext, WebInteractionListener webListener, IXoneObject parent, LayoutNode viewContext, Boolean enable, Boolean isDesign, Boolean isXoneLabel, Boolean isVoiceControlPanel, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int minSize, List formTypeRules, int widthPadding, int heightPadding) {
        this.dataObject = parent;
        this.viewContext = viewContext;
        this.propName = viewContext.getPropertyNode().getName();

        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.widthPadding = widthPadding;
        this.heightPadding = heightPadding;

        ViewUtils.setupView(
                this,
                parent,
                propName,
                minWidth,
                minHeight,
                maxWidth,
                maxHeight,
                widthPadding,
                heightPadding
        );

        // This check runs after ViewUtils.setupView, so setup has already been applied when an
        // empty name throws.
        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException("Empty prop name");
        }

        String contentsProperty = parent.FieldPropertyValue(propName, "contents");
        contentCollection = parent.Contents(contentsProperty);

        if (contentCollection == null) {
            throw new IllegalStateException("Cannot obtain content collection " + contentsProperty);
        }

        // loadall chooses between indexed loading (loadAllChips) and cursor browsing
        // (browseChips). It defaults to false.
        loadAll = StringUtils.parseBoolean(contentCollection.CollPropertyValue("loadall"), false);
        boolean visibility = ViewUtils.isHidden(
                parent,
                viewContext,
                propName
        );

        setVisibility(visibility ? View.GONE : View.VISIBLE);
        updateLayoutSize();

        // Returning here leaves chipGroup null and created false. Methods that read chipGroup must
        // allow for that, as getCheckedValues does.
        if (visibility) return;

        XmlNode chipValueNode = contentCollection.GetNode(
                "prop",
                "chip-value",
                "true"
        );

        if (chipValueNode == null) {
            throw new IllegalArgumentException("Missing chip-value property");
        }

        valuePropName = chipValueNode.getAttribute("name");
        if (TextUtils.isEmpty(valuePropName)) {
            throw new IllegalArgumentException("Missing name attribute in chip-value property");
        }

        // The close-enabled property is optional. Without it, no chip shows a close icon.
        XmlNode chipValueCloseNode = contentCollection.GetNode(
                "prop",
                "chip-close-enabled",
                "true"
        );

        if (chipValueCloseNode != null) {
            closeEnabledPropName = chipValueCloseNode.getAttribute("name");
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                context,
                ThemeResources.chipGroupTheme
        );

        chipGroup = new ChipGroup(contextThemeWrapper);
        addView(chipGroup);

        reloadChips();
        // created is set only after the first reload has been queued, so any exception above
        // leaves the view uncreated.
        this.created = true;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {

    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public DragMarginCalculator getXoneViewInfo() {
        if (viewInfo == null) {
            viewInfo = new DragMarginCalculator("prop", propName, dataObject);
        }
        return viewInfo;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    public void handleError(Throwable e) {
        Context context = getContext();
        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).showError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Builds a script array of {id, value} objects for checked chips that have a tag. The id is
     * the tag as a long: the item index in loadall mode and -1 when browsing. For example, three
     * loaded items with the second checked give [{id: 1, value: its text}]. Before creation it
     * returns an empty array.
     */
    @ScriptAllowed
    public NativeArray getCheckedValues() {
        if (chipGroup == null) {
            return new NativeArray(0L);
        }

        List<Integer> checkedIds = chipGroup.getCheckedChipIds();
        int childCount = chipGroup.getChildCount();
        List<NativeObject> ret = new ArrayList<>();

        for (int i = 0; i < childCount; i++) {
            View child = chipGroup.getChildAt(i);
            if (!(child instanceof Chip)) {
                continue;
            }

            Chip chip = (Chip) child;
            int chipId = chip.getId();
            if (!checkedIds.contains(chipId)) {
                continue;
            }

            Object tag = chip.getTag();
            if (tag == null) {
                continue;
            }

            CharSequence chipText = chip.getText();
            if (chipText == null) {
                chipText = "";
            }

            long id = NumberUtils.toLong(tag, 0L);
            NativeObject item = new NativeObject();
            ScriptableObject.putProperty(item, "id", id);
            ScriptableObject.putProperty(item, "value", chipText.toString());
            ret.add(item);
        }

        return ScriptConverters.listToScriptArray(ret);
    }

    /**
     * Returns true only when owner checking is enabled (check-owner defaults to true), an owner
     * exists and its object id string is empty. loadAllChips uses this to avoid loading contents
     * for an owner that has no id yet.
     */
    public final boolean isOwnerNew() {
        if (!StringUtils.parseBoolean(contentCollection.CollPropertyValue("check-owner"), true)) {
            return false;
        }

        IXoneObject owner = contentCollection.getOwnerObject();
        if (owner == null) {
            return false;
        }

        return TextUtils.isEmpty(owner.GetObjectIdString());
    }

    /**
     * Runs on the executor thread and returns Void so it can be submitted as a Callable. Failures
     * go to handleError on that same thread rather than escaping into the Future.
     */
    public final Void loadChipsTask() {
        try {
            if (loadAll) {
                loadAllChips();
            } else {
                browseChips();
            }
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public final void loadAllChips() {
        // LoadAll runs only when the collection is not already full, the owner is not new and
        // manual-load is not set. In every other case only the items already in memory are shown.
        if (
                !contentCollection.getFull() &&
                !isOwnerNew() &&
                !StringUtils.parseBoolean(contentCollection.CollPropertyValue("manual-load"), false)
        ) {
            contentCollection.LoadAll();
        }

        long count = contentCollection.getCount();
        long cnt = 0;
        while (cnt < count) {
            IXoneObject item = contentCollection.get(cnt);
            addChip(item, cnt++);
        }
    }

    /**
     * Called on the worker thread. The chip and its listeners are built here, while the text and
     * the insertion into the group happen in a runnable posted to the UI thread. The tag is the
     * item index, or -1 from browseChips.
     */
    public final void addChip(IXoneObject dataObject, long index) {
        Object obj = dataObject.get(valuePropName);
        String chipText = obj == null ? "" : obj.toString();

        // Without a close-enabled property, showClose is false. With one, the item's value is read
        // as a boolean that defaults to false.
        boolean showClose = !TextUtils.isEmpty(closeEnabledPropName)
                ? StringUtils.toBoolean(dataObject.get(closeEnabledPropName), false)
                : false;

        Chip chip = new Chip(chipGroup.getContext());
        chip.setTag(index);
        chip.setCheckable(true);
        chip.setOnCheckedChangeListener(
                (cb, checked) -> onChipCheckedChanged(cb, checked)
        );

        if (showClose) {
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(view -> onChipClosed(view));
        }

        final int generation = taskGeneration;
        // The check against loadGeneration runs on the UI thread when the runnable executes, so a
        // reload requested in the meantime discards this chip.
        post(() -> {
            if (generation == loadGeneration) setChipText(chip, chipText);
        });
    }

    public final void setChipText(Chip chip, String chipText) {
        chip.setText(chipText);
        chipGroup.addView(chip);
    }

    public final void browseChips() {
        // EndBrowse sits in finally, so the browse is closed even when addChip or MoveNext throws.
        // The loop stops at the first null current item.
        contentCollection.StartBrowse();
        try {
            do {
                IXoneObject dataObject = contentCollection.getCurrentItem();
                if (dataObject == null) break;

                addChip(dataObject, -1);
                contentCollection.MoveNext();
            } while (true);
        } finally {
            contentCollection.EndBrowse();
        }
    }

    /**
     * Nothing happens without an onitemschanged callback. Otherwise the ids and texts of all
     * currently checked chips are gathered in group order and passed as event "e". The context
     * must be a ScreenController, and a failed cast is reported through handleError.
     */
    public final void onChipCheckedChanged(final CompoundButton cb, final boolean checked) {
        try {
            BindingList bl = dataObject.getEventCallback("onitemschanged", propName);
            if (bl == null) {
                return;
            }

            List<Long> ids = new ArrayList<>();
            List<String> values = new ArrayList<>();
            int childCount = chipGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = chipGroup.getChildAt(i);
                if (!(child instanceof Chip)) {
                    continue;
                }

                Chip chip = (Chip) child;
                int chipId = chip.getId();
                List<Integer> checkedIds = chipGroup.getCheckedChipIds();
                if (!checkedIds.contains(chipId)) {
                    continue;
                }

                Object tag = chip.getTag();
                if (tag == null) {
                    continue;
                }

                CharSequence chipText = chip.getText();
                if (chipText == null) {
                    chipText = "";
                }

                long id = NumberUtils.toLong(tag, 0L);
                ids.add(id);
                values.add(chipText.toString());
            }

            IXoneApp app = dataObject.getOwnerApp();
            EventOnItemsChanged e = new EventOnItemsChanged(
                    app,
                    dataObject,
                    propName,
                    ids,
                    values
            );
            Object[] callbackParams = {
                    new KeyValue("e", e)
            };

            final Context context = getContext();
            final ScreenController ctx = (ScreenController) context;

            final Handler hnd = ctx.getHandler();
            final EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                    ctx,
                    dataObject,
                    hnd,
                    bl,
                    callbackParams,
                    null,
                    null
            );

            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * The chip is removed only when an onitemremoved callback exists; without one, a close tap
     * leaves it in place. Removal happens before the tag is read, so an untagged chip still
     * disappears but raises no event. A tag that does not convert gives id -1.
     */
    public final void onChipClosed(View view) {
        try {
            BindingList bl = dataObject.getEventCallback("onitemremoved", propName);
            if (bl == null) {
                return;
            }

            if (!(view instanceof Chip)) {
                return;
            }

            Chip chip = (Chip) view;
            ViewParent parent = chip.getParent();
            if (!(parent instanceof ChipGroup)) {
                return;
            }

            ((ChipGroup) parent).removeView(chip);

            Object tag = chip.getTag();
            if (tag == null) {
                return;
            }

            CharSequence chipText = chip.getText();
            if (chipText == null) {
                chipText = "";
            }

            long removedId = NumberUtils.toLong(tag, -1L);
            IXoneApp app = dataObject.getOwnerApp();

            EventOnItemRemoved e = new EventOnItemRemoved(
                    app,
                    dataObject,
                    propName,
                    removedId,
                    chipText.toString()
            );

            Object[] callbackParams = {
                    new KeyValue("e", e)
            };

            final ScreenController ctx = (ScreenController) getContext();

            final Handler hnd = ctx.getHandler();
            final EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                    ctx,
                    dataObject,
                    hnd,
                    bl,
                    callbackParams,
                    null,
                    null
            );

            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }
}

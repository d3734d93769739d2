/*
 * Binds one property of a data object to a horizontal layout that holds a compound button and an
 * optional label. The "check-type" property selects a plain checkbox, radio button, toggle or
 * switch. The first createView or Refresh runs init, which builds or reuses the button, reads
 * styling through getPropOrDefault and loads the stored value; later Refresh calls go to
 * refreshView. Both paths need the context fields set before they run. User toggles are forwarded
 * to contentView, and a shared "radio-group" value emulates radio behaviour by searching the view
 * tree for peer instances and unchecking them. Script-callable setters post their work to the view
 * when called off the main thread.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import common.FilePaths;
import utils.NumberUtils;
import utils.StringUtils;

import tint.TintBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.SwitchCompat;

import app.views.DataTextView;

import app.contentpager.ContentPager;

import app.data.AttributeUtils;
import app.data.CheckStyle;

import activitysupport.AppContext;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import layout.LayoutNode;

import app.task.ViewUtils;
import dialogs.DialogFactory;

/**
 * Serves as the click listener for its own label and as the checked-change listener for its own
 * button, so both kinds of interaction end up in onCheckedChanged.
 */
@ScriptAllowed public final class XOneCheckBox extends LinearLayout implements IXoneView, ObjectPropertySetter, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public boolean showLabel;
    public int heightOffset;
    public IXoneObject dataObject;
    public boolean created;
    public DataTextView labelView;
    public CompoundButton checkBox;
    public WebInteractionListener contentView;
    /**
     * A null or empty radioGroup means the button acts alone; getRadioGroup turns null into an
     * empty string for comparisons.
     */
    public String accessibilityText, radioGroup;
    /**
     * Stays null when "accessibility-enabled" is absent or empty, which is why later checks use
     * Boolean.TRUE.equals instead of unboxing.
     */
    public Boolean accessibilityEnabled;
    public boolean globalRadioGroup;
    /**
     * Caches the last image property values so updateImages can skip rebuilding the drawable when
     * nothing changed.
     */
    public String propName, imgChecked, imgUnchecked, imgCheckedDisabled, imgUncheckedDisabled;
    public CheckStyle cssStyle;
    public PropertyDescriptor cssItem;
    public boolean readOnly;
    public int widthOffset;
    public int heightUnit = 0;
    public int parentHeight;
    public int widthUnit = 0;
    public int parentWidth;
    public int position;

    public int width;
    public int height;
    /**
     * Reset to true by init, so a value stored through setExternalEnabled before init is
     * overwritten; otherwise it takes effect at the next updateEnabledState.
     */
    public boolean externalEnabled;

    public LayoutNode objectContext;

    /**
     * Only Refresh and createView can clear this flag; updateEnabledState can set it to true but
     * never back to false.
     */
    public boolean disabled;
    public List pageItems;
    public boolean allowRadioUncheck;
    public boolean inCollection;
    public String thumbColor;
    public String trackColor;
    public String thumbColorChecked;
    public String trackColorChecked;
    /**
     * Caches the last check tint properties, compared in updateCheckColors the same way the image
     * fields are compared in updateImages.
     */
    public String checkColorChecked, checkColorUnchecked, checkColorCheckedDisabled, checkColorUncheckedDisabled;

    public XOneCheckBox(Context context) {
        super(context);
    }

    /**
     * Receives a WeakReference so the task posted by setText holds the label only weakly until it
     * runs.
     */
    public static void setTextOnReference(WeakReference<DataTextView> labelRef, String text) {
        Utils.setViewText(labelRef, text);
    }

    /**
     * Copies the context into fields, but leaves inCollection, readOnly and showLabel at their
     * createView values. It then builds the view if init has not completed yet, or only refreshes
     * it.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebInteractionListener parentContentView, IXoneObject data, LayoutNode layoutNode, Boolean isDisabled, PropertyDescriptor propDesc, int containerWidth, int containerHeight, int parWidthOffset, int parHeightOffset, int index, List items, int wUnit, int hUnit) {
        contentView = parentContentView;
        dataObject = data;
        objectContext = layoutNode;
        disabled = isDisabled;
        parentWidth = containerWidth;
        parentHeight = containerHeight;
        widthOffset = parWidthOffset;
        heightOffset = parHeightOffset;
        cssItem = propDesc;
        widthUnit = wUnit;
        heightUnit = hUnit;
        position = index;
        pageItems = items;

        // Re-read here because refreshView and every getProp call key their lookups on propName.
        propName = objectContext.getProperty().getName();
        if (!isCreated()) {
            init();
        } else {
            refreshView();
        }
    }

    /**
     * Unlike Refresh, also stores the collection, read-only and label flags, and always runs init,
     * even on an already created view.
     */
    @Override
    public void createView(Context context, AppContext app, WebInteractionListener parentContentView, IXoneObject data, LayoutNode layoutNode, Boolean isInCollection, Boolean isReadOnly, Boolean isShowLabel, Boolean isDisabled, PropertyDescriptor propDesc, int containerWidth, int containerHeight, int parWidthOffset, int parHeightOffset, int index, List items, int wUnit, int hUnit) {
        contentView = parentContentView;
        dataObject = data;
        objectContext = layoutNode;
        disabled = isDisabled;
        parentWidth = containerWidth;
        parentHeight = containerHeight;
        widthOffset = parWidthOffset;
        heightOffset = parHeightOffset;
        cssItem = propDesc;
        inCollection = isInCollection;
        readOnly = isReadOnly;
        showLabel = isShowLabel;
        widthUnit = wUnit;
        heightUnit = hUnit;
        position = index;
        pageItems = items;

        init();
    }

    /**
     * The flag only accumulates: it becomes true when it already was, when externalEnabled is
     * false, or when ViewUtils reports the property disabled. The button is also disabled inside
     * non-editable collection views, while the label follows only the flag.
     */
    private void updateEnabledState() {
        if (!disabled) {
            disabled = !externalEnabled;
        }

        if (!disabled) {
            disabled = ViewUtils.isDisabled(dataObject, objectContext, propName);
        }

        if (checkBox != null) {
            boolean buttonEnabled = !disabled && !isInCollectionView();
            checkBox.setEnabled(buttonEnabled);
            checkBox.setClickable(buttonEnabled);
        }

        if (labelView != null) {
            labelView.setEnabled(!disabled);
            labelView.setClickable(!disabled);
        }
    }

    /**
     * Recomputes size from the "width" and "height" properties, defaulting to "-2". Existing
     * layout params are updated in place, and setLayoutParams is called in both cases so the
     * parent re-measures.
     */
    private void updateLayoutSize() {
        AppContext app = xoneApp.getInstance();

        width = Utils.parseDimension(getContext(), getPropOrDefault("width", "-2"), app.getThemeId(), parentWidth, widthOffset);
        height = Utils.parseDimension(getContext(), getPropOrDefault("height", "-2"), app.getVersionCode(), parentHeight, heightOffset);

        ViewGroup.LayoutParams layout = getLayoutParams();
        if (layout == null) {
            layout = new LinearLayout.LayoutParams(Utils.toLayoutDimension(width, widthUnit), Utils.toLayoutDimension(height, heightUnit));
        } else {
            layout.width = Utils.toLayoutDimension(width, widthUnit);
            layout.height = Utils.toLayoutDimension(height, heightUnit);
        }
        setLayoutParams(layout);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden control takes no space in its parent.
     */
    private void updateVisibility() {
        boolean hiddenState = ViewUtils.isHidden(dataObject, objectContext, propName);

        if (hiddenState) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The unchecked cast only fails at the caller's assignment, so a context that is not the
     * expected activity type throws ClassCastException there, for example in findRootView.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    /**
     * Buttons are built with this wrapped light device theme rather than directly from the view's
     * own context.
     */
    private Context getNewThemedContext() {
        Context currentContext = getContext();
        return new ContextThemeWrapper(currentContext, android.R.style.Theme_DeviceDefault_Light);
    }

    /**
     * Never returns null, so the compareTo call in findRadioGroupMembers cannot throw on an
     * instance that has no group.
     */
    private String getRadioGroup() {
        if (radioGroup == null) {
            radioGroup = "";
        }

        return radioGroup;
    }

    /**
     * Order matters here: accessibility values are read before createCompoundButton uses them, the
     * button exists before anything else touches checkBox, and updateEnabledState runs last so it
     * sees the final label and button.
     */
    private void init() {
        externalEnabled = true;
        setOrientation(LinearLayout.HORIZONTAL);

        AppContext app = xoneApp.getInstance();

        propName = objectContext.getProperty().getName();
        setTag(propName);

        // Parsed only when the property is non-empty; otherwise accessibilityEnabled keeps its
        // earlier value and no text is fetched.
        String useAccessibility = getProp("accessibility-enabled");
        if (!TextUtils.isEmpty(useAccessibility)) {
            accessibilityEnabled = StringUtils.parseBoolean(useAccessibility, false);
            if (accessibilityEnabled) {
                accessibilityText = DialogFactory.getAccessibilityText(dataObject, propName);
            }
        }

        createCompoundButton();
        // Uses the non-short-circuit OR, so the "locked" flag is always read; a locked control
        // gets no listeners on its button or label.
        boolean isLocked = disabled | getFlag("locked");
        boolean isHidden = ViewUtils.isHidden(dataObject, objectContext, propName);

        ViewUtils.applyLayout(this, dataObject, propName, parentWidth, parentHeight, widthOffset, heightOffset, widthUnit, heightUnit);

        if (app.isActive()) {
            cssStyle = new CheckStyle(dataObject, objectContext.getProperty(), 1);
        } else {
            if (cssItem instanceof CheckStyle) {
                cssStyle = (CheckStyle) cssItem;
            }

            if (cssStyle != null) {
                AttributeUtils.applyAttributes(dataObject, cssStyle, this.propName);
            } else {
                cssStyle = new CheckStyle(dataObject, objectContext.getProperty(), 1);
            }
        }

        Context context = getContext();
        int baseWidth = app.getThemeId();
        int baseHeight = app.getVersionCode();

        String propWidth = getPropOrDefault("width", "-2");
        String propHeight = getPropOrDefault("height", "-2");

        width = Utils.parseDimension(context, propWidth, baseWidth, parentWidth, widthOffset);
        height = Utils.parseDimension(context, propHeight, baseHeight, parentHeight, heightOffset);

        thumbColor = getProp("thumb-color");
        trackColor = getProp("track-color");

        // The checked colours default to the unchecked ones, so setting only "thumb-color" tints
        // the thumb identically in both states.
        thumbColorChecked = getPropOrDefault("thumb-color-checked", thumbColor);
        trackColorChecked = getPropOrDefault("track-color-checked", trackColor);

        // A null or empty result here disables the radio-group branches in onCheckedChanged.
        radioGroup = getProp("radio-group");
        globalRadioGroup = getFlagOrDefault("global-radio-group", false);
        allowRadioUncheck = getFlag("allow-radio-group-uncheck");

        // Ripple defaults to on; when set to false the button background is removed at the end of
        // init.
        boolean rippleEffect = getFlagOrDefault("ripple-effect", true);

        updateImages(true);

        // The listener is detached while the stored value is applied, so loading the value never
        // reaches contentView or unchecks radio peers.
        checkBox.setOnCheckedChangeListener(null);
        // "force-init-value" defaults to true only for toggles, which forces setChecked even when
        // the button already shows the stored state.
        boolean initValue = getFlagOrDefault("force-init-value", checkBox instanceof ToggleButton);
        updateCheckedState(dataObject, propName, initValue);
        // The listener is attached only with a content view to notify and an unlocked control, so
        // onCheckedChanged can rely on contentView being non-null.
        if (contentView != null && !isLocked) {
            checkBox.setOnCheckedChangeListener(this);
        }

        // A label left from an earlier init is found by id and reused instead of adding a second
        // one.
        labelView = findViewById(ResIds.label);

        boolean useLabel = hasLabel();

        if (useLabel && labelView == null) {
            labelView = new DataTextView(getContext());

            labelView.setEmbedded(true);
            labelView.setId(ResIds.label);

            LinearLayout.LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

            String alignProperty = getProp("align");
            // With align "right" the label goes in at index 0, before the button; any other value
            // appends it after the button.
            boolean alignedToRight = "right".equals(alignProperty);

            if (alignedToRight) {
                addView(labelView, 0, layout);
            } else {
                addView(labelView, layout);
            }

            labelView.createView(getContext(), app, contentView, dataObject, objectContext, this.inCollection, this.readOnly, this.showLabel, disabled, cssStyle, parentWidth, parentHeight, widthOffset, heightOffset, position, pageItems, widthUnit, heightUnit);

            labelView.setTag(null);

            // A label tap toggles the button through onClick, unless the control is locked.
            if (!isLocked) {
                labelView.setOnClickListener(this);
            }
        } else {
            // An existing label is shown and refreshed when a label is wanted, or collapsed with
            // GONE otherwise.
            if (useLabel) {
                labelView.setVisibility(View.VISIBLE);
                labelView.Refresh(getContext(), app, contentView, dataObject, objectContext, disabled, cssStyle, parentWidth, parentHeight, widthOffset, heightOffset, position, pageItems, widthUnit, heightUnit);
            } else {
                if (labelView != null) {
                    labelView.setVisibility(GONE);
                }
            }
        }

        if (Boolean.TRUE.equals(accessibilityEnabled)) {
            DialogFactory.applyAccessibility(labelView, false, null);
        }

        // Hidden controls keep their previous layout params; size is applied only when the control
        // is visible.
        if (isHidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams mainlayout = getLayoutParams();
            if (mainlayout == null) {
                mainlayout = new LinearLayout.LayoutParams(Utils.toLayoutDimension(width, widthUnit), Utils.toLayoutDimension(height, heightUnit));
            } else {
                mainlayout.width = Utils.toLayoutDimension(width, widthUnit);
                mainlayout.height = Utils.toLayoutDimension(height, heightUnit);
            }
            setLayoutParams(mainlayout);
        }

        // In collection views the row handles interaction, so the button loses focus, enabled
        // state and listener, and the label loses its click handler.
        if (isInCollectionView()) {
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setEnabled(false);
            checkBox.setOnCheckedChangeListener(null);
            if (labelView != null) {
                labelView.setOnClickListener(null);
            }
        }

        // Has an effect only when the button is a switch.
        applyColorTints();
        updateEnabledState();

        if (!rippleEffect) {
            checkBox.setBackground(null);
        }

        // From now on Refresh goes to refreshView instead of rebuilding.
        created = true;
    }

    /**
     * Walks up the parent chain and stops at the first ContentFramePage or view whose id is
     * android.R.id.content. If neither exists it returns null once it reaches a parent of null.
     */
    public static View findContentFrame(ViewParent viewParent) {
        if (viewParent == null) {
            return null;
        }

         if (viewParent instanceof ContentFramePage) {
            return (ContentFramePage) viewParent;
        } else if (viewParent instanceof View && ((View) viewParent).getId() == android.R.id.content) {
            return (View) viewParent;
        } else {
            return findContentFrame(viewParent.getParent());
        }
    }

    /**
     * A normal content view counts as a collection only when its adapter does not edit in the row;
     * sliders, pagers and grids always count.
     */
    public final boolean isInCollectionView() {
        if (contentView instanceof XOneContentNormalView) {
            XOneContentNormalView xOneContentNormalView = (XOneContentNormalView) contentView;
            return !xOneContentNormalView.listAdapter.isEditInRow();
        } else if (contentView instanceof XOneContentSlider) {
            return true;
        } else if (contentView instanceof ContentPager || contentView instanceof XOneGridView) {
            return true;
        }

        return false;
    }

    /**
     * The default is WRAP_CONTENT (-2), so a missing "labelwidth" shows the label; only a value
     * that decodes to 0, such as "0" or "0x0", hides it.
     */
    public final boolean hasLabel() {
        int labelWidth = getIntProp("labelwidth", ViewGroup.LayoutParams.WRAP_CONTENT);
        return labelWidth != 0;
    }

    /**
     * Same body as applyCheckedDeferred; both serve as targets for posted tasks.
     */
    public final void applyChecked(boolean checkedState) {
        checkBox.setChecked(checkedState);
    }

    public final void applyCheckedDeferred(boolean checkedState) {
        checkBox.setChecked(checkedState);
    }

    public final void applyTextColor(int color) {
        labelView.setTextColor(color);
    }

    /**
     * Compares the four image properties with the cache before doing anything.
     * TextUtils.equals(null, "") is false, so the first call with empty properties stores "" and,
     * because both images are empty, returns early; later calls then return at the equality check.
     */
    public final void updateImages(boolean requestLayout) {
        String checkedImage = getProp("img-checked");
        String uncheckedImage = getProp("img-unchecked");
        String disabledCheckedImage = getProp("img-checked-disabled");
        String disabledUncheckedImage = getProp("img-unchecked-disabled");
        if (TextUtils.equals(imgChecked, checkedImage)
                && TextUtils.equals(imgUnchecked, uncheckedImage)
                && TextUtils.equals(imgCheckedDisabled, disabledCheckedImage)
                && TextUtils.equals(imgUncheckedDisabled, disabledUncheckedImage)) {
            return;
        }

        imgChecked = checkedImage;
        imgUnchecked = uncheckedImage;
        imgCheckedDisabled = disabledCheckedImage;
        imgUncheckedDisabled = disabledUncheckedImage;

        // Both enabled-state images are required; without either one, the theme's default button
        // drawable is left in place.
        if (TextUtils.isEmpty(imgChecked) || TextUtils.isEmpty(imgUnchecked)) {
            checkBox.setText(null);
            return;
        }

        AppContext app = xoneApp.getInstance();
        int baseWidth = app.getThemeId();
        int baseHeight = app.getVersionCode();

        // Image size is resolved against the control's computed width and height rather than
        // against the parent container.
        int imageWidth = Utils.parseDimension(getContext(), getProp("img-width"), baseWidth, width, widthOffset);
        int imageHeight = Utils.parseDimension(getContext(), getProp("img-height"), baseHeight, height, heightOffset);

        Drawable checked = loadImageDrawable(imgChecked, imageWidth, imageHeight);
        Drawable unchecked = loadImageDrawable(imgUnchecked, imageWidth, imageHeight);

        // If either image fails to load, the default button drawable is kept.
        if (checked == null || unchecked == null) {
            checkBox.setText(null);
            return;
        }

        // StateListDrawable picks the first state set that matches, so each entry pairs a checked
        // or unchecked state with an enabled or disabled one.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, checked);
        drawable.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_enabled}, unchecked);

        Drawable checkedDisabled = loadImageDrawable(imgCheckedDisabled, imageWidth, imageHeight);
        Drawable uncheckedDisabled = loadImageDrawable(imgUncheckedDisabled, imageWidth, imageHeight);

        // Disabled images are optional but used only as a pair; otherwise the enabled images also
        // stand in for the disabled states.
        if (checkedDisabled == null || uncheckedDisabled == null) {
            drawable.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_enabled}, checked);
            drawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_enabled}, unchecked);
        } else {
            drawable.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_enabled}, checkedDisabled);
            drawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_enabled}, uncheckedDisabled);
        }

        checkBox.setButtonDrawable(drawable);
        if (requestLayout) {
            // Only the init path adjusts padding. Before the first layout getWidth() returns 0, so
            // in that case the left padding becomes 10 px.
            checkBox.setPadding(checkBox.getWidth() + 10, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        }
        checkBox.setText(null);
    }

    /**
     * Follows the same pattern as updateImages: it returns when unchanged, and only non-empty
     * colours go into the builder. When all four are empty, the existing tint list is left
     * untouched.
     */
    public final void updateCheckColors() {
        String checkColor, uncheckedColor, disabledCheckedColor, disabledUncheckedColor;

        checkColor = getProp("check-color-checked");
        uncheckedColor = getProp("check-color-unchecked");
        disabledCheckedColor = getProp("check-color-checked-disabled");
        disabledUncheckedColor = getProp("check-color-unchecked-disabled");

        if (TextUtils.equals(checkColorChecked, checkColor)
                && TextUtils.equals(checkColorUnchecked, uncheckedColor)
                && TextUtils.equals(checkColorCheckedDisabled, disabledCheckedColor)
                && TextUtils.equals(checkColorUncheckedDisabled, disabledUncheckedColor)) {
            return;
        }

        checkColorChecked = checkColor;
        checkColorUnchecked = uncheckedColor;
        checkColorCheckedDisabled = disabledCheckedColor;
        checkColorUncheckedDisabled = disabledUncheckedColor;

        TintBuilder tintBuilder = new TintBuilder();
        if (!TextUtils.isEmpty(checkColorChecked)) {
            tintBuilder.checked(checkColorChecked);
        }

        if (!TextUtils.isEmpty(checkColorUnchecked)) {
            tintBuilder.unchecked(checkColorUnchecked);
        }

        if (!TextUtils.isEmpty(checkColorCheckedDisabled)) {
            tintBuilder.checkedDisabled(checkColorCheckedDisabled);
        }

        if (!TextUtils.isEmpty(checkColorUncheckedDisabled)) {
            tintBuilder.uncheckedDisabled(checkColorUncheckedDisabled);
        }

        if (tintBuilder.isEmpty()) {
            return;
        }

        checkBox.setButtonTintList(tintBuilder.build());
    }

    /**
     * Re-renders the label with the current context. In collection views its click listener is
     * left as it is; otherwise the listener tracks the disabled flag.
     */
    public final void refreshLabel() {
        if (labelView == null) {
            return;
        }

        Context context = getContext();
        xoneApp app = xoneApp.getInstance();

        labelView.Refresh(context, app, contentView, dataObject, objectContext, disabled, cssStyle, parentWidth, parentHeight, widthOffset, heightOffset, position, pageItems, widthUnit, heightUnit);

        if (isInCollectionView()) {
            return;
        }

        if (disabled) {
            labelView.setOnClickListener(null);
        } else {
            labelView.setOnClickListener(this);
        }
    }

    /**
     * Treats the stored value through NumberUtils.isTrue and skips work when the button already
     * matches, unless ignoreLastValue is set. CompoundButton fires its listener only on a real
     * change, so after init a changed stored value also reaches onCheckedChanged and contentView.
     */
    public final void updateCheckedState(IXoneObject dataObject, String propName, boolean ignoreLastValue) {
        Object value = dataObject.get(propName);
        boolean checkState = NumberUtils.isTrue(value);

        if (checkBox == null) {
            Utils.logError("XOneAndroidFramework", "XoneCheckBox: Error, cannot find checkbox view");
            return;
        }

        if (checkBox.isChecked() == checkState && !ignoreLastValue) {
            return;
        }

        // Views must be changed on the main thread, so calls from other threads post the change to
        // the button's queue.
        if (Utils.isMainThread()) {
            checkBox.setChecked(checkState);
        } else {
            checkBox.post(() -> applyChecked(checkState));
        }
    }

    /**
     * Never forces the update, so an unchanged value produces no setChecked call.
     */
    @Override
    public void setPropertyValue(IXoneObject object, String propName) {
        updateCheckedState(object, propName, false);
    }

    /**
     * updateEnabledState runs before refreshLabel because refreshLabel attaches or removes the
     * label listener based on the disabled flag. The value is applied last, after images and
     * colours are in place.
     */
    public final void refreshView() {
        updateLayoutSize();
        updateEnabledState();
        updateVisibility();
        refreshLabel();
        updateCheckColors();
        updateImages(false);

        setPropertyValue(dataObject, propName);
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssStyle;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Depth-first search that collects XOneCheckBox instances in layout order; it does not descend
     * into a found instance.
     */
    public final List findCheckBoxes(ViewGroup parent) {
        List checkBoxes = new ArrayList<>();
        ViewGroup vg = parent;
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View nextChild = vg.getChildAt(i);
            if (nextChild instanceof XOneCheckBox) {
                checkBoxes.add(nextChild);
            } else if (nextChild instanceof ViewGroup) {
                checkBoxes.addAll(findCheckBoxes((ViewGroup) nextChild));
            }
        }
        return checkBoxes;
    }

    /**
     * Resolves the current fragment again through its tag in the support manager. Any missing link
     * (activity, fragment, tag, view, or a content view that is not a ViewGroup) yields an empty
     * list.
     */
    public final List findCheckBoxesInFragment(XoneBaseActivity activity) {
        if (activity == null) {
            return new ArrayList();
        }

        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Fragment activeFragment = activity.getCurrentFragment();

        if (activeFragment == null) {
            return new ArrayList();
        }

        String currentFragmentTag = activeFragment.getTag();

        if (TextUtils.isEmpty(currentFragmentTag)) {
            return new ArrayList();
        }

        Fragment currentFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag);

        if (currentFragment == null) {
            return new ArrayList();
        }

        View fragmentContent = currentFragment.getView();
        if (fragmentContent == null) {
            return new ArrayList();
        }

        if (fragmentContent instanceof ViewGroup) {
            return findCheckBoxes((ViewGroup) fragmentContent);
        } else {
            return new ArrayList();
        }
    }

    // Поиск groupmember-ов из текущей группы
    public final List findRadioGroupMembers(String groupName) {
        // The search scope is the current fragment when this view lies inside it, or otherwise the
        // root from findRootView. A null root returns no members even on the fragment path, and
        // the result includes this instance.
        XoneBaseActivity activity = getActivity();
        View fromView = findRootView(globalRadioGroup);

        if (fromView == null) {
            return new ArrayList();
        }

        List allChecks;

        if (isInFragmentView(activity)) {
            allChecks = findCheckBoxesInFragment(activity);
        } else {
            allChecks = findCheckBoxes((ViewGroup) fromView);
        }

        List foundChecks = new ArrayList();
        for (Object member : allChecks) {
            XOneCheckBox next = (XOneCheckBox) member;
            String check = next.getRadioGroup();
            // Names must match exactly (compareTo returns 0), so "A" and "a" form different
            // groups.
            int isEqual = check.compareTo(groupName);
            if (isEqual == 0) {
                foundChecks.add(next);
            }
        }

        return foundChecks;
    }

    /**
     * Checking a grouped button unchecks its peers first, then forwards. A peer with its own
     * listener then runs the uncheck branch, finds this button checked, and forwards its own
     * false. Only this button's own listener calls contentView for the current change.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (TextUtils.isEmpty(radioGroup)) {
                contentView.onCheckedChanged(buttonView, isChecked);
            } else {
                List groupMembers = findRadioGroupMembers(this.radioGroup);

                for (Object groupMember : groupMembers) {
                    // Скипаем currency member
                    if (groupMember == this) {
                        continue;
                    }

                    XOneCheckBox gmb = (XOneCheckBox) groupMember;
                    gmb.checkBox.setChecked(false);
                }

                contentView.onCheckedChanged(buttonView, isChecked);
            }
        } else {
            // Unchecking is forwarded freely without a group or with "allow-radio-group-uncheck";
            // otherwise it is forwarded only when another peer is still checked.
            if (TextUtils.isEmpty(radioGroup) || allowRadioUncheck) {
                contentView.onCheckedChanged(buttonView, isChecked);
            } else {
                // Сценарий: checkbox нельзя отчекнуть
                List groupMembers = findRadioGroupMembers(this.radioGroup);

                // Ищем тех, у кого может быть бит чекнут
                for (Object groupMember : groupMembers) {
                    // Скипаем currency member
                    if (groupMember == this) {
                        continue;
                    }

                    XOneCheckBox gmb = (XOneCheckBox) groupMember;
                    if (gmb.isButtonChecked()) {
                        contentView.onCheckedChanged(buttonView, isChecked);
                        return;
                    }
                }

                // No other peer is checked, so the button is re-checked. That change re-enters
                // this method with true, so contentView receives true rather than the attempted
                // uncheck.
                buttonView.setChecked(true);
            }
        }
    }

    /**
     * A label tap flips the button, and the resulting change goes through onCheckedChanged like a
     * direct tap.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onClick(View view) {
        if (view == labelView) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * A global group searches the whole activity content; a local group searches only the nearest
     * content frame above this view, which may be null.
     */
    public final View findRootView(boolean globalGroup) {
        View fromView;

        if (globalGroup) {
            fromView = ((XoneBaseActivity) getActivity()).findViewById(android.R.id.content);
        } else {
            fromView = findContentFrame(getParent());
        }

        return fromView;
    }

    public final boolean getFlag(String name) {
        return getFlagOrDefault(name, false);
    }

    /**
     * An empty or missing property falls back to defaultValue through StringUtils.parseBoolean.
     */
    public final boolean getFlagOrDefault(String name, boolean defaultValue) {
        String property = getProp(name);
        return StringUtils.parseBoolean(property, defaultValue);
    }

    /**
     * Requires exactly one argument, and it must be a Boolean, or IllegalArgumentException is
     * thrown. The change is posted when the call comes from another thread.
     */
    @ScriptAllowed
    @Keep
    public void setChecked(Object... args) {
        Utils.checkArgumentCount("SetChecked", args, 1);
        Object value = Utils.getArgument(args, 0, null);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("SetChecked" + "(): Invalid argument");
        }

        boolean checkedState = StringUtils.toBoolean(value, false);

        if (Utils.isMainThread()) {
            checkBox.setChecked(checkedState);
        } else {
            post(() -> applyCheckedDeferred(checkedState));
        }
    }

    /**
     * Only stores the value; it applies at the next refreshView, and re-enabling also needs a
     * Refresh with isDisabled false to clear the disabled flag.
     */
    @Override
    public void setExternalEnabled(boolean newExternalEnabled) {
        this.externalEnabled = newExternalEnabled;
    }

    /**
     * Accepts zero or one argument; the count is checked before the label check, so a bad count
     * throws even when there is no label.
     */
    @ScriptAllowed
    @Keep
    public void setText(Object... args) {
        Utils.checkArgumentCountRange("SetText", args, 0, 1);
        Object value = Utils.getArgument(args, 0, null);

        String newLabel = StringUtils.asString(value, null);

        if (labelView == null) {
            return;
        }

        if (Utils.isMainThread()) {
            labelView.setText(newLabel);
        } else {
            WeakReference<DataTextView> labelRef = new WeakReference<>(labelView);
            post(() -> setTextOnReference(labelRef, newLabel));
        }
    }

    /**
     * A string goes through Color.parseColor, for example "#FF0000", and throws on an unknown
     * format. A Number is used as an ARGB int, for example 0xFFFF0000 for opaque red. Arguments
     * are validated even when there is no label.
     */
    @ScriptAllowed
    @Keep
    public void setTextForecolor(Object... args) {
        Utils.checkArgumentCount("SetTextForecolor", args, 1);
        Object value = Utils.getArgument(args, 0, null);

        if (value == null) {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
        }

        int color;
        if (value instanceof CharSequence) {
            color = Color.parseColor(value.toString());
        } else if (value instanceof Number) {
            color = ((Number)value).intValue();
        } else {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + value.getClass().getSimpleName());
        }

        if (labelView == null) {
            return;
        }

        if (Utils.isMainThread()) {
            labelView.setTextColor(color);
        } else {
            post(() -> applyTextColor(color));
        }
    }

    /**
     * Resolves the URL through the app's file rules, maps it to a local path, and asks the app to
     * build an icon of the given size; callers treat null as a failed load.
     */
    public final Drawable loadImageDrawable(String url, int iconWidth, int iconHeight) {
        xoneApp app = xoneApp.getInstance();
        String ua = app.getUserAgent();
        String appFilesPath = app.getAppFilesPath();
        boolean loggedIn = app.isLoggedIn();
        Context context = getContext();

        url = Utils.resolveFileUrl(app, ua, appFilesPath, url, false, 2);

        String imgPath = FilePaths.resolve(context, url, loggedIn);
        return app.createIcon(context, imgPath, 0, iconWidth, iconHeight);
    }

    /**
     * Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "-2" gives -2.
     * Anything unparseable, including an empty string, returns defaultValue.
     */
    public final int getIntProp(String name, int defaultValue) {
        String output = getPropOrDefault(name, String.valueOf(defaultValue));
        try {
            return Integer.decode(output);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final String getProp(String name) {
        return getPropOrDefault(name, "");
    }

    /**
     * Returns defaultValue when there is no data object, when propName or name is empty, or when
     * the lookup throws.
     */
    public final String getPropOrDefault(String name, String defaultValue) {
        try {
            return dataObject != null && !TextUtils.isEmpty(propName) && !TextUtils.isEmpty(name) ?
                    StringUtils.asString(dataObject.FieldPropertyValue(this.propName, name), defaultValue) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // создаем соответствующий View, если его еще нет
    public final void createCompoundButton() {

        // An existing button found by id is reused, so later init calls keep the first type even
        // if "check-type" changed.
        checkBox = findViewById(ResIds.checkbox);
        if (checkBox != null) {
            return;
        }

        String type = getProp("check-type");
        Context themedContext = getNewThemedContext();

        // Any value other than "radio", "toggle" or "switch", including an empty one, produces a
        // plain checkbox.
        switch (type) {
            case "radio":
                checkBox = new AppCompatRadioButton(themedContext);
                break;
            case "toggle":
                checkBox = new ToggleButton(themedContext);
                String checkedText = getProp("check-on");
                String uncheckedText = getProp("check-off");

                if (!TextUtils.isEmpty(checkedText)) {
                    ((ToggleButton) checkBox).setTextOn(checkedText);
                }

                if (!TextUtils.isEmpty(uncheckedText)) {
                    ((ToggleButton) checkBox).setTextOff(uncheckedText);
                }

                // A new toggle starts unchecked before init applies the stored value.
                checkBox.setChecked(false);
                break;
            case "switch":
                checkBox = new SwitchCompat(themedContext);
                break;
            default:
                checkBox = new AppCompatCheckBox(themedContext);
        }

        checkBox.setId(ResIds.checkbox);

        LinearLayout.LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

        // Weight 1 lets a toggle fill the width left over by the label.
        if ("toggle".equals(type)) {
            layout.weight = 1;
        }

        // Tints are applied before the button is added, and accessibility uses the values init
        // read before calling this method.
        updateCheckColors();
        addView(checkBox, layout);
        DialogFactory.applyAccessibility(checkBox, accessibilityEnabled, accessibilityText);
    }

    /**
     * Depth-first identity search for this instance anywhere under the given parent.
     */
    public final boolean containsThis(ViewGroup parent) {
        ViewGroup vg = parent;
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View nextChild = vg.getChildAt(i);
            if (this == nextChild) {
                return true;
            }

            if (nextChild instanceof ViewGroup) {
                if (containsThis((ViewGroup) nextChild)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same fragment resolution chain as findCheckBoxesInFragment, and returns false at
     * any missing link.
     */
    public final boolean isInFragmentView(XoneBaseActivity activity) {
        if (activity == null) {
            return false;
        }

        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        Fragment activeFragment = activity.getCurrentFragment();

        if (activeFragment == null) {
            return false;
        }

        String currentFragmentTag = activeFragment.getTag();

        if (TextUtils.isEmpty(currentFragmentTag)) {
            return false;
        }

        Fragment currentFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag);

        if (currentFragment == null) {
            return false;
        }

        View fragmentContent = currentFragment.getView();
        if (fragmentContent == null) {
            return false;
        }

        if (fragmentContent instanceof ViewGroup) {
            return containsThis((ViewGroup) fragmentContent);
        } else {
            return false;
        }
    }

    /**
     * Read by radio-group peers to decide whether an uncheck may stand.
     */
    public boolean isButtonChecked() {
        return checkBox.isChecked();
    }

    /**
     * Only switches get thumb and track tints; each is applied only when its unchecked colour is
     * set, and Color.parseColor throws on an invalid string.
     */
    public final void applyColorTints() {
        if (!(checkBox instanceof SwitchCompat)) {
            return;
        }

        SwitchCompat switchView = (SwitchCompat) checkBox;

        if (!TextUtils.isEmpty(thumbColor)) {
            int thumbUncheckedColor = Color.parseColor(thumbColor);
            int thumbCheckedColor = Color.parseColor(thumbColorChecked);

            switchView.setThumbTintList(new TintBuilder().uncheckedColor(thumbUncheckedColor).checkedColor(thumbCheckedColor).build());
        }

        if (!TextUtils.isEmpty(trackColor)) {
            int trackUncheckedColor = Color.parseColor(trackColor);
            int trackCheckedColor = Color.parseColor(trackColorChecked);

            switchView.setTrackTintList(new TintBuilder().uncheckedColor(trackUncheckedColor).checkedColor(trackCheckedColor).build());
        }
    }
}

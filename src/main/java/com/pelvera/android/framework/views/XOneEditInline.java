/*
 * Shows one data field of an object as an inline, read-only row in a horizontal layout: an
 * optional label, a text view holding the formatted field value and a combo button that forwards
 * clicks to the shared listener. createView or the first Refresh runs initializeView, which reads
 * the field's properties, builds or reuses the child views and sizes them. Later Refresh calls go
 * through refreshViews, which rewrites the value, size, enabled state, visibility and style. Every
 * step reads the shared fields dataObject, viewParams, propName and cssItem, so these must be
 * assigned before initializeView or refreshViews runs. Script-visible setters change hint, input
 * type, text and colour, posting to the UI thread where needed.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import activitysupport.AppContext;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;

import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.task.ViewUtils;
import app.views.DataTextView;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import layout.LayoutNode;

@ScriptAllowed
public final class XOneEditInline extends LinearLayout implements IXoneView, ObjectPropertySetter {
    /**
     * Property names read for this field through dataObject.FieldPropertyValue(propName, key).
     */
    private static final String KEY_CLICK_ANYWHERE = "click-anywhere";
    private static final String KEY_LINK_COLOR = "link-color";
    private static final String KEY_AUTOLINK = "autolink";
    private static final String KEY_FLOATING_TOOLTIP = "floating-tooltip";
    private static final String KEY_LABEL_WIDTH = "labelwidth";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_TYPE = "type";
    /**
     * Name that getInputType reports, and setInputType accepts, for the password transformation.
     */
    private static final String INPUT_TYPE_PASSWORD = "password";
    public List extraItems;
    public ImageButton comboButton;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int extraFlags;
    public int defaultWidth;
    public int defaultHeight;
    public TextView textView;
    public DataTextView labelView;
    /**
     * Only ever ORed to true inside the view; createView and Refresh reset it from their arguments
     * before each pass.
     */
    public boolean disabled;
    public boolean selectable;
    public WebInteractionListener clickListener;
    /**
     * Set at the end of initializeView; Refresh reads it through isCreated to choose between a
     * full build and refreshViews.
     */
    public boolean created;
    /**
     * Set to true by initializeView and changed only through setExternalEnabled; false forces the
     * view disabled on the next enabled-state pass.
     */
    public boolean externalEnabled;
    /**
     * Pixels taken by the label and combo button, subtracted from computedWidth to size the text
     * view; it is added to on every initializeView pass.
     */
    public int occupiedWidth;
    public boolean clickAnywhere;
    public Integer linkColor;
    public boolean multiline;
    public boolean autoLink;
    public boolean focusable;
    public LayoutNode viewParams;
    public boolean floatingTooltip;
    public IXoneObject dataObject;
    public FieldStyle cssItem;
    public String propName;
    /**
     * Pixel sizes from the field's width and height properties, filled by applyLayoutSize and
     * reused for the text width, label height and text layout height.
     */
    public int computedWidth;
    public int computedHeight;

    public XOneEditInline(Context context) {
        super(context);
    }

    /**
     * Recomputes disabled from its current value, the external flag and ViewUtils.isDisabled, then
     * wires or unwires clicks on both the combo button and this row.
     */
    private void applyEnabledState() {
        disabled = disabled || !externalEnabled;
        disabled = disabled || ViewUtils.isDisabled(dataObject, viewParams, propName);

        if (!disabled) {
            // Enabled rows route both button and row clicks to the same listener; disabled rows
            // hide the button and drop the row listener.
            comboButton.setOnClickListener(clickListener);
            comboButton.setVisibility(View.VISIBLE);
            setOnClickListener(clickListener);
        } else {
            comboButton.setVisibility(View.GONE);
            setOnClickListener(null);
        }

        // TextInputEditText instances keep the enabled state they got when created; only a plain
        // TextView and the label are toggled here.
        if (!(textView instanceof TextInputEditText)) {
            setViewEnabled(textView, !disabled);
        }

        setViewEnabled(labelView, !disabled);
    }

    /**
     * Turns the field's width and height properties into pixels against the app bases and the
     * margins, then applies them via Utils.percentOf to this row's layout params.
     */
    private void applyLayoutSize() {
        AppContext app = getApp();
        int baseWidth = app.getThemeId();
        int baseHeight = app.getVersionCode();
        // An empty or missing width or height property falls back to the string "-2" before
        // conversion.
        String width = StringUtils.emptyToDefault(dataObject.FieldPropertyValue(propName, KEY_WIDTH), "-2");
        String height = StringUtils.emptyToDefault(dataObject.FieldPropertyValue(propName, KEY_HEIGHT), "-2");
        Context context = getContext();

        computedWidth = Utils.getDimensionPxWithBaseAll(context, width, baseWidth, marginLeft, marginRight);
        computedHeight = Utils.getDimensionPxWithBaseAll(context, height, baseHeight, marginTop, marginBottom);

        ViewGroup.LayoutParams lp = getLayoutParams();

        // Before the row is attached there are no layout params, so new ones are built; otherwise
        // the existing object is edited in place.
        if (lp == null) {
            lp = new LayoutParams(
                    Utils.percentOf(computedWidth, defaultWidth),
                    Utils.percentOf(computedHeight, defaultHeight)
            );
        } else {
            lp.width = Utils.percentOf(computedWidth, defaultWidth);
            lp.height = Utils.percentOf(computedHeight, defaultHeight);
        }

        // Both follow-ups read computedWidth and computedHeight, so they must run after the sizes
        // above are computed.
        postLabelHeight();
        applyTextHeight();
        setLayoutParams(lp);
    }

    /**
     * Hidden rows use GONE so they take no space in the parent layout.
     */
    private void applyVisibility() {
        boolean hidden = ViewUtils.isHidden(dataObject, viewParams, propName);

        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Null views are ignored, so callers can pass a label that was never created.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Builds or reuses the label, value text and combo button, in that order, then styles and
     * sizes them; requires dataObject and viewParams to be set first.
     */
    private void initializeView() {
        int iLabelWidth;
        setId(ResIds.editInline);
        externalEnabled = true;
        // The field name comes from the layout node's owner and doubles as this row's tag.
        propName = viewParams.getOwner().getName();
        setTag(propName);

        String strType = dataObject.FieldPropertyValue(propName, KEY_TYPE);
        // A missing or unparsable labelwidth gives 10; only whether the result is above zero
        // matters below.
        iLabelWidth = Utils.parseIntOrDefault(dataObject.FieldPropertyValue(propName, KEY_LABEL_WIDTH), 10);
        autoLink = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, KEY_AUTOLINK), false);
        linkColor = readLinkColor(KEY_LINK_COLOR);
        clickAnywhere = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, KEY_CLICK_ANYWHERE), false);
        floatingTooltip = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, KEY_FLOATING_TOOLTIP), false);

        // Same rule as applyEnabledState, computed early so the label and combo button are built
        // already disabled.
        disabled = disabled || !externalEnabled;
        disabled = disabled || ViewUtils.isDisabled(dataObject, viewParams, propName);

        ViewUtils.applyMargins(this, dataObject, propName, marginLeft, marginTop, marginRight, marginBottom, defaultWidth, defaultHeight);

        // XoneBaseView data brings its own style through the caller's cssItem; other data gets a
        // FieldStyle built fresh when the app is active, or refreshed in place when one already
        // exists.
        if (!(dataObject instanceof XoneBaseView)) {
            if (getApp().isActive()) {
                cssItem = new FieldStyle(dataObject, viewParams.getOwner(), 1);
            } else {
                if (cssItem != null) {
                    AttributeUtils.refreshFieldStyle(dataObject, cssItem, propName);
                } else {
                    cssItem = new FieldStyle(dataObject, viewParams.getOwner(), 1);
                }
            }
        }

        // A label from an earlier pass is found by id and reused instead of adding a second one.
        labelView = (DataTextView) findChildView(ResIds.label);

        // No label yet and a positive width: create an embedded label, add it first so it sits at
        // the start of the row, then let it build itself.
        if ((iLabelWidth > 0) && (labelView == null)) {
            labelView = new DataTextView(getContext());
            labelView.setEmbedded(true);
            labelView.setId(ResIds.label);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.START | Gravity.CENTER;
            addView(labelView, lp);
            labelView.createView(getContext(),
                    getApp(), clickListener,
                    dataObject, viewParams, selectable, focusable, multiline, disabled, cssItem,
                    marginLeft, marginTop, marginRight, marginBottom,
                    extraFlags, extraItems,
                    defaultWidth, defaultHeight);
            labelView.setTag(null);

            // Prefers the explicit layout width; falls back to the measured width, which stays 0
            // until the label is laid out, so nothing is added then.
            if (labelView.getLayoutParams().width > 0) {
                occupiedWidth += labelView.getLayoutParams().width;
            } else if (labelView.getWidth() > 0) {
                occupiedWidth += labelView.getWidth();
            }

            labelView.setPadding(0, 0, 0, 0);
        } else if (iLabelWidth > 0) {
            labelView.setVisibility(View.VISIBLE);
            labelView.Refresh(getContext(),
                    getApp(), clickListener,
                    dataObject, viewParams, disabled, cssItem,
                    marginLeft, marginTop, marginRight, marginBottom, extraFlags, extraItems,
                    defaultWidth, defaultHeight);

            if (labelView.getLayoutParams().width > 0) {
                occupiedWidth += labelView.getLayoutParams().width;
            } else if (labelView.getWidth() > 0) {
                occupiedWidth += labelView.getWidth();
            }
        } else if (labelView != null) {
            labelView.setVisibility(View.GONE);
        }

        // Sizes are computed before binding the text so bindValueText can choose the text height
        // mode; applyTextHeight inside it returns early on the first pass because textView is
        // still null.
        applyLayoutSize();
        bindValueText(strType, computedHeight);

        // The button is looked up by id and created only when missing, passing this row as its
        // parent view.
        comboButton = (ImageButton) findChildView(ResIds.comboButton);
        if (comboButton == null) {
            comboButton = ViewUtils.createComboButton(
                    this,
                    getContext(),
                    dataObject,
                    clickListener,
                    propName,
                    ResIds.comboButton,
                    ResDrawables.comboButtonIcon,
                    "img-width",
                    "img-height",
                    "img-spinner",
                    disabled,
                    marginLeft,
                    marginTop,
                    marginRight,
                    marginBottom
            );
        }

        setOnClickListener(disabled ? null : clickListener);
        // Example: label 200 px plus button 48 px gives occupiedWidth 248.
        occupiedWidth += comboButton.getLayoutParams().width;

        refreshContent();

        // Continuing the example, a computedWidth of 600 sets the text width to 600 - 248 = 352;
        // non-positive widths leave the text view's width alone.
        if (computedWidth > 0) {
            textView.setWidth(computedWidth - occupiedWidth);
        }

        // Padding is applied only when at least one side is set in the style.
        if (!TextUtils.isEmpty(cssItem.leftPadding) ||
                !TextUtils.isEmpty(cssItem.topPadding) ||
                !TextUtils.isEmpty(cssItem.rightPadding) ||
                !TextUtils.isEmpty(cssItem.bottomPadding)) {
            ViewUtils.applyTextPadding(getApp(), getContext(),
                    textView,
                    cssItem.leftPadding,
                    cssItem.topPadding,
                    cssItem.rightPadding,
                    cssItem.bottomPadding,
                    marginLeft,
                    marginTop,
                    marginRight,
                    marginBottom);
        }

        // The hidden flag is read once more here so layout params are only written for a visible
        // row.
        boolean hidden = ViewUtils.isHidden(dataObject, viewParams, propName);

        applyVisibility();

        if (!hidden) {
            ViewGroup.LayoutParams lp = getLayoutParams();

            if (lp == null) {
                lp = new LayoutParams(
                        Utils.percentOf(computedWidth, defaultWidth),
                        Utils.percentOf(computedHeight, defaultHeight));
            } else {
                lp.width = Utils.percentOf(computedWidth, defaultWidth);
                lp.height = Utils.percentOf(computedHeight, defaultHeight);
            }

            setLayoutParams(lp);
        }

        // Marks the view built, so later Refresh calls take the lighter refreshViews path.
        created = true;
    }

    private View findChildView(int id) {
        return findViewById(id);
    }

    /**
     * Returns null for an empty property, otherwise StringUtils.parseInteger with a null default;
     * any exception is rethrown through ExceptionWrapper.ex.
     */
    private Integer readLinkColor(String key) {
        try {
            String rawValue = dataObject.FieldPropertyValue(propName, key);

            if (TextUtils.isEmpty(rawValue)) {
                return null;
            }

            return StringUtils.parseInteger(rawValue, null);
        } catch (Exception e) {
            throw ExceptionWrapper.ex(e);
        }
    }

    /**
     * Font scaling is off with no data object; without a collection it follows the app's
     * foreground state, and otherwise the collection's scale-fontsize property wins, with that
     * state as its default.
     */
    private static boolean isFontScaled(IXoneObject dataObject) {
        if (dataObject == null) {
            return false;
        }

        AppContext app = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = dataObject.getOwnerCollection();

        if (collection == null) {
            return app.isInForeground();
        }

        return StringUtils.parseBoolean(collection.CollPropertyValue("scale-fontsize"), app.isInForeground());
    }

    private void applyPasswordTransform() {
        textView.setTransformationMethod(new PasswordTransformationMethod());
    }

    public static void applyInputType(EditText editText, Integer inputType, int length) {
        XoneBaseActivity.applyInputType(editText, inputType, length);
    }

    /**
     * The WeakReference lets a queued update hold the TextView only weakly.
     */
    private static void setTextWeak(WeakReference<TextView> textView, String text) {
        Utils.setTextSafe(textView, text);
    }

    private void applyTextColor(int color) {
        textView.setTextColor(color);
    }

    public static void setCharSequenceWeak(WeakReference<TextView> textView, CharSequence text) {
        Utils.setTextSafe(textView, text);
    }

    /**
     * Value first, then size, enabled state, visibility and style, matching the order used on the
     * first build.
     */
    private void refreshViews() {
        setPropertyValue(dataObject, propName);
        applyLayoutSize();
        applyEnabledState();
        applyVisibility();

        refreshContent();
    }

    /**
     * XoneBaseView data is styled from its layout; any other data uses the FieldStyle, with the
     * enabled flag and font scaling passed through; the label is refreshed afterwards.
     */
    public final void refreshContent() {
        if (dataObject instanceof XoneBaseView)
        {
            AttributeUtils.applyXoneBaseViewStyle(
                    getContext(),
                    textView,
                    cssItem,
                    ((XoneBaseView) dataObject).getLayout(),
                    !disabled,
                    false,
                    getApp().isInitialized(),
                    isFontScaled(dataObject));
        }
        else
        {
            AttributeUtils.applyFieldStyle(
                    getContext(),
                    this,
                    textView,
                    cssItem,
                    !disabled,
                    isFontScaled(dataObject),
                    getApp().getAppFilesPath()
            );
        }

        if (labelView != null) {
            labelView.Refresh(
                    getContext(),
                    getApp(),
                    clickListener,
                    dataObject,
                    viewParams,
                    disabled,
                    cssItem,
                    marginLeft,
                    marginTop,
                    marginRight,
                    marginBottom,
                    extraFlags,
                    extraItems,
                    defaultWidth,
                    defaultHeight
            );
        }
    }

    /**
     * Null text views are ignored and null text becomes an empty string.
     */
    public final void setTextAsync(TextView comboText, CharSequence cs) {
        if (comboText == null) {
            return;
        }

        if (cs == null) {
            cs = "";
        }

        // Off the UI thread the update is posted to this view and the runnable keeps the TextView
        // only through a WeakReference.
        if (Utils.isMainThread()) {
            comboText.setText(cs);
        } else {
            WeakReference<TextView> reference = new WeakReference<>(comboText);
            CharSequence finalCs = cs;

            post(() -> setCharSequenceWeak(reference, finalCs));
        }
    }

    /**
     * Stores every argument, then builds the view if it has never been created or refreshes it
     * otherwise; selectable, focusable and multiline keep their values from createView.
     */
    @Override
    public void Refresh(Context context,
                        AppContext app,
                        WebInteractionListener clickListener,
                        IXoneObject dataObject,
                        LayoutNode viewParams,
                        Boolean disabled,
                        PropertyDescriptor cssItem,
                        int marginLeft, int marginTop, int marginRight, int marginBottom,
                        int extraFlags, List extraItems,
                        int defaultWidth, int defaultHeight) {
        this.clickListener = clickListener;
        this.dataObject = dataObject;
        this.viewParams = viewParams;
        this.disabled = disabled;

        // A style that is not a FieldStyle is ignored, leaving the previous cssItem in place.
        if (cssItem instanceof FieldStyle) {
            this.cssItem = (FieldStyle) cssItem;
        }

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.extraFlags = extraFlags;
        this.extraItems = extraItems;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        // propName is re-read from the layout node so a node for another field retargets this row.
        this.propName = viewParams.getOwner().getName();

        if (!isCreated()) {
            initializeView();
        } else {
            refreshViews();
        }
    }

    /**
     * Reads the field's type property to pick the format: THTML is parsed as HTML into a Spanned,
     * N types are number-formatted and anything else is shown as the raw string.
     */
    @Override
    public void setPropertyValue(IXoneObject dataObject, String propName) {
        String strType = dataObject.FieldPropertyValue(propName, KEY_TYPE);
        String value;

        if (strType.equals("THTML")) {
            String htmlValue = dataObject.GetRawStringField(propName);
            Spanned html = Html.fromHtml(htmlValue);

            setTextAsync(textView, html);
        } else if (strType.startsWith("N")) {
            // A bare "N" shows the raw stored string without formatting.
            if ("N".equals(strType)) {
                value = dataObject.GetRawStringField(propName);
            } else {
                try {
                    // Example: "N2" gives substring "2", so the value 3.14159 is formatted with
                    // exactly two fraction digits, as 3.14 in the default locale's number format.
                    int decimalCount = Integer.parseInt(strType.substring(1));
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                    df.setMinimumFractionDigits(decimalCount);
                    df.setMaximumFractionDigits(decimalCount);
                    Object valueObj = dataObject.get(propName);
                    value = df.format(valueObj);
                } catch (Exception e) {
                    value = dataObject.GetRawStringField(propName);
                }
            }

            setTextAsync(textView, value);
        } else {
            value = dataObject.GetRawStringField(propName);
            setTextAsync(textView, value);
        }
    }

    @Override
    public void createView(Context context,
                           AppContext app,
                           WebInteractionListener clickListener,
                           IXoneObject dataObject,
                           LayoutNode viewParams,
                           Boolean selectable,
                           Boolean focusable,
                           Boolean is_memo,
                           Boolean disabled,
                           PropertyDescriptor cssItem,
                           int marginLeft,
                           int marginTop,
                           int marginRight,
                           int marginBottom,
                           int extraFlags,
                           List extraItems,
                           int defaultWidth,
                           int defaultHeight) {
        this.clickListener = clickListener;
        this.dataObject = dataObject;
        this.viewParams = viewParams;
        this.selectable = selectable;
        this.focusable = focusable;
        multiline = is_memo;
        this.disabled = disabled;

        if (cssItem instanceof FieldStyle) {
            this.cssItem = (FieldStyle) cssItem;
        }

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.extraFlags = extraFlags;
        this.extraItems = extraItems;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;

        initializeView();
    }

    public ImageButton getComboButton() {
        return comboButton;
    }

    public TextView getComboText() {
        return textView;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * The password transformation is checked first because it is set apart from the input type
     * bits, which alone would not reveal it.
     */
    @ScriptAllowed
    public String getInputType(Object... args) {
        TransformationMethod transformationMethod = textView.getTransformationMethod();

        if (transformationMethod instanceof PasswordTransformationMethod) {
            return INPUT_TYPE_PASSWORD;
        }

        return AttributeUtils.inputTypeName(textView.getInputType());
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Formats the value with the same N-type rules as setPropertyValue, except that THTML is set
     * as the raw string, then finds or creates the text view, fills it and styles it.
     */
    public final void bindValueText(String strType, int layoutHeight) {
        String value;

        if (strType.equals("THTML")) {
            value = dataObject.GetRawStringField(propName);
        } else if (strType.startsWith("N")) {
            if ("N".equals(strType)) {
                value = dataObject.GetRawStringField(propName);
            } else {
                try {
                    int decimalCount = Integer.parseInt(strType.substring(1));
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                    df.setMinimumFractionDigits(decimalCount);
                    df.setMaximumFractionDigits(decimalCount);
                    Object valueObj = dataObject.get(propName);
                    value = df.format(valueObj);
                } catch (Exception e) {
                    value = dataObject.GetRawStringField(propName);
                }
            }
        } else {
            value = dataObject.GetRawStringField(propName);
        }

        // An existing text child with this id is reused, so repeated builds do not add a second
        // one.
        textView = (TextView) findChildView(ResIds.comboText);

        if (textView == null) {
            TextInputLayout textInputLayout = null;

            // With a floating tooltip the editor is wrapped in a disabled TextInputLayout, and
            // that wrapper, not the editor, is added to the row.
            if (floatingTooltip) {
                textView = new TextInputEditText(getContext());
                textInputLayout = new TextInputLayout(getContext());
                textInputLayout.addView(textView);
                textInputLayout.setEnabled(false);
            } else {
                textView = new TextView(getContext());
            }

            textView.setPadding(0, 0, 0, 0);
            textView.setId(ResIds.comboText);

            // A known height (zero or more) makes the text fill the row's height; a negative one
            // wraps its content.
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    (layoutHeight >= 0) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT
            );

            lp.gravity = Gravity.START | Gravity.CENTER;
            // Weight 1 gives the text all the width left over by the label and the combo button.
            lp.weight = 1.0f;

            textView.setEnabled(false);

            // Text focus is turned off when the click listener is an XOneContentNormalView and on
            // for any other listener.
            if( clickListener instanceof XOneContentNormalView ) {
                textView.setFocusableInTouchMode(false);
                textView.setFocusable(false);
            } else {
                textView.setFocusableInTouchMode(true);
                textView.setFocusable(true);
            }

            if (autoLink) {
                textView.setAutoLinkMask(Linkify.ALL);
            }

            if (linkColor != null) {
                textView.setLinkTextColor(linkColor);
            }

            if (textInputLayout != null) {
                addView(textInputLayout, lp);
            } else {
                addView(textView, lp);
            }
        }

        // Empty or null values are shown as an empty string.
        if (TextUtils.isEmpty(value)) {
            textView.setText("");
        } else {
            textView.setText(value);
        }

        // Styling runs after the text is set, using this.cssItem as chosen in initializeView.
        AttributeUtils.applyFieldStyle(getContext(), this, textView, this.cssItem, !disabled, isFontScaled(dataObject), getApp().getAppFilesPath());
    }

    public boolean isClickAnywhere() {
        return clickAnywhere;
    }

    /**
     * Needs labelView to exist; it is only posted from postLabelHeight, which checks this.
     */
    public final void applyLabelHeight() {
        labelView.setHeight(computedHeight);
    }

    public final void applyHint(String hint) {
        textView.setHint(hint);
    }

    /**
     * Removing the transformation shows the raw characters again.
     */
    public final void clearPasswordTransform() {
        textView.setTransformationMethod(null);
    }

    /**
     * Only stored here; it takes effect on the next initializeView or applyEnabledState pass.
     */
    @Override
    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    /**
     * Takes exactly one argument, defaulting to an empty hint, and applies it on the text view's
     * UI thread.
     */
    @ScriptAllowed
    public void setHint(Object... args) {
        Utils.checkArgCount("SetHint", args, 1);

        String hint = StringUtils.getStringArgOrDefault(args, 0, "");

        textView.post(() -> applyHint(hint));
    }

    /**
     * Ignored for an empty name or a text view that is not an EditText; password is handled by a
     * transformation, any other name is parsed into an input type.
     */
    @ScriptAllowed
    public void setInputType(Object... args) {
        Utils.checkArgCount("SetInputType", args, 1);

        String inputTypeName = StringUtils.getStringArgOrDefault(args, 0, "");

        if (TextUtils.isEmpty(inputTypeName) || !(textView instanceof EditText)) {
            return;
        }

        if (TextUtils.equals(inputTypeName, INPUT_TYPE_PASSWORD)) {
            textView.post(this::applyPasswordTransform);
        } else {
            // The clear is posted before parsing, so an unrecognized name still removes any
            // password masking before the exception is thrown.
            textView.post(this::clearPasswordTransform);

            Integer inputType = AttributeUtils.parseInputType(inputTypeName);

            if (inputType == null) {
                throw new IllegalArgumentException("SetInputType(): Input type " + inputTypeName + " not recognized");
            }

            EditText editText = (EditText) textView;
            // The current text length is read here and passed to the posted apply step.
            int length = Utils.getTextOrDefaultSequence(editText, "").length();
            textView.post(() -> applyInputType(editText, inputType, length));
        }
    }

    /**
     * Accepts zero or one argument; with none the text becomes null.
     */
    @ScriptAllowed
    public void setText(Object... args) {
        Utils.checkArgRange(
                "SetText",
                args,
                0, 1
        );

        // Returns early if the text view has not been built; off the UI thread the update is
        // posted and the runnable holds the view only weakly.
        String text = StringUtils.toStringOrDefault(Utils.getArgOrDefault(args, 0, null), null);

        if (textView == null) {
            return;
        }

        if (Utils.isMainThread()) {
            textView.setText(text);
        } else {
            WeakReference<TextView> reference = new WeakReference<>(textView);

            textView.post(() -> setTextWeak(reference, text));
        }
    }

    /**
     * Takes one colour argument, either a string parsed by Color.parseColor or a number whose
     * intValue is the colour; null or any other type throws IllegalArgumentException.
     */
    @ScriptAllowed
    public void setTextForecolor(Object... args) {
        Utils.checkArgCount("SetTextForecolor", args, 1);

        Object colorObj = Utils.getArgOrDefault(args, 0, null);
        int color;

        if (colorObj == null) {
            throw new IllegalArgumentException("SetTextForecolor(): Color value cannot be null");
        }

        if (colorObj instanceof CharSequence) {
            color = Color.parseColor(colorObj.toString());
        } else if (colorObj instanceof Number) {
            color = ((Number) colorObj).intValue();
        } else {
            throw new IllegalArgumentException("SetTextForecolor(): Unknown argument of type "
                    + colorObj.getClass().getSimpleName());
        }

        // Argument errors are thrown even before the text view exists; only the apply step is
        // skipped.
        if (textView == null) {
            return;
        }

        if (Utils.isMainThread()) {
            textView.setTextColor(color);
        } else {
            int finalColor = color;

            textView.post(() -> applyTextColor(finalColor));
        }
    }

    /**
     * Runs only for a positive height and an existing label, posting the resize to the label's
     * queue.
     */
    public final void postLabelHeight() {
        if ((computedHeight > 0) && (labelView != null)) {
            labelView.post(this::applyLabelHeight);
        }
    }

    /**
     * Uses the same rule as bindValueText: a height of zero or more gives MATCH_PARENT and a
     * negative one gives WRAP_CONTENT; for example 120 gives MATCH_PARENT.
     */
    public final void applyTextHeight() {
        if (textView == null) {
            return;
        }

        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        int computedLayoutHeight = (computedHeight >= 0) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

        if (lp == null) {
            lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    computedLayoutHeight
            );

            textView.setLayoutParams(lp);
        } else {
            // Existing params are written back only when the height mode changes, which avoids an
            // extra layout request.
            if (lp.height != computedLayoutHeight) {
                lp.height = computedLayoutHeight;
                textView.setLayoutParams(lp);
            }
        }
    }
}

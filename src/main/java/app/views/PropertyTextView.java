/*
 * Displays one property of a data object as an optional label beside a text value, plus an action
 * button. createView stores its arguments in fields, takes propName from the layout node's name
 * and calls buildView. buildView creates or reuses the label and value children, formats the
 * value, and applies style, size and visibility. Later Refresh calls store new arguments and run
 * updateView, which updates the existing children without creating any. The first Refresh call
 * goes to createView instead. Every property lookup goes through dataObject and propName, so these
 * must be set before buildView or updateView runs.
 */
package app.views;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import activitysupport.AppContext;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;

import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.task.ViewUtils;

import actions.ActionDefinition;

import layout.LayoutNode;

public final class PropertyTextView extends LinearLayout implements IXoneView, ObjectPropertySetter {
    /**
     * Created once in buildView and found again by the id field_value; until then it is null, and
     * setPropertyValue and updateEnabled return early.
     */
    public TextView valueView;

    public WebInteractionListener container;
    public IXoneObject dataObject;
    public LayoutNode propContext;
    /**
     * Set to true by createView and changed only by setExternalEnabled; it counts only when the
     * caller's disabled value is false.
     */
    public boolean externalEnabled;
    /**
     * Recomputed by updateDisabled from the caller's value, externalEnabled and
     * ViewUtils.isDisabled, so the stored value may differ from what Refresh passed in.
     */
    public boolean disabled;
    /**
     * False while buildView runs and true after it, which Refresh uses to choose between a first
     * build and an update.
     */
    public boolean created;
    public String propName;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    /**
     * Replaced by Refresh only when the passed descriptor is a FieldStyle; buildView and
     * updateView update it in place, or build one from the layout node when it is null.
     */
    public FieldStyle cssItem;
    public int margin;
    public List extraItems;
    public int maxHeight;
    public int maxWidth;
    /**
     * El manejo de label se delega al DataTextView
     */
    public DataTextView labelView;

    public PropertyTextView(Context context) {
        super(context);

    }

    /**
     * Reads propName, dataObject and propContext, so it runs only after createView has stored
     * them.
     */
    private void buildView() {
        setTag(propName);
        String vType = getStringProp("type", "");
        // Label width defaults to 10; 0 or less means no label is created, and an existing label
        // is hidden.
        int mWidth = getIntProp("labelwidth", 10);
        boolean isHidden = ViewUtils.isHidden(dataObject, propContext, propName);
        // The disabled state is settled first so the label build, setEnabled and the action button
        // all see the same value.
        updateDisabled(disabled);
        ViewUtils.applyViewStyle(this, dataObject, propName, paddingLeft, paddingTop, paddingRight, paddingBottom, maxWidth, maxHeight);


        // XoneBaseView objects skip this step because applyTextStyle styles them from their layout
        // node.
        if (!(dataObject instanceof XoneBaseView)) {
            if (this.cssItem != null) {
                AttributeUtils.updateStyle(dataObject, this.cssItem, propName);
            } else {
                cssItem = new FieldStyle(dataObject, this.propContext.getNode(), 1);
            }
        }


        // Looking the label up by id lets a repeated build reuse it instead of adding a second
        // child.
        labelView = findViewById(ResIds.field_label);
        if (mWidth > 0 && labelView == null) {
            labelView = new DataTextView(getContext());
            labelView.setEmbedded(true);
            labelView.setId(ResIds.field_label);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.gravity = (Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);

            addView(labelView, lp);
            labelView.createView(getContext(), getApp(), container, dataObject, propContext, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);
            // Clears whatever tag the label's createView left, so only this container carries the
            // propName tag set at the top of buildView.
            labelView.setTag(null);
        } else if (mWidth > 0) {
            labelView.setVisibility(View.VISIBLE);
            labelView.Refresh(getContext(), getApp(), container, dataObject, propContext, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);

        } else if (labelView != null) {
            labelView.setVisibility(View.GONE);
        }

        final Context ctx = getContext();
        final AppContext ctxApp = getApp();
        // The theme id is passed as parseSize's third argument for width, while height gets the
        // version code.
        final int density = ctxApp.getThemeId();
        final int versionCode = ctxApp.getVersionCode();
        // Both sizes default to "-2", the value of ViewGroup.LayoutParams.WRAP_CONTENT.
        final String strWidth = getStringProp("width", "-2");
        final String strHeight = getStringProp("height", "-2");
        int width = Utils.parseSize(ctx, strWidth, density, paddingLeft, paddingRight);
        int height = Utils.parseSize(ctx, strHeight, versionCode, paddingTop, paddingBottom);
        // On the first build valueView is still null at this point, so only an existing label gets
        // the limits; later updateView calls reach both views.
        applyHeightLimits();

        boolean autolink = getBooleanProp("autolink", false);
        Integer linkColor = getColorProp("link-color");

        String t;

        // THTML text is shown raw here, whereas setPropertyValue renders it through Html.fromHtml
        // on later updates.
        if (vType.equals("THTML")) {
            t = dataObject.GetRawStringField(propName);
        } else if (vType.startsWith("N")) { // Decimales

            if ("N".equals(vType)) {
                t = dataObject.GetRawStringField(propName);
            } else {
                try {
                    String dsTextCaption = vType;
                    // For "N2", dec is 2 and a value of 1234.5 formats as "1,234.50" in an English
                    // locale. A suffix that is not a number, or a value the formatter rejects,
                    // falls back to the raw string.
                    int dec = Integer.parseInt(dsTextCaption.substring(1));

                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                    format.setMinimumFractionDigits(dec);
                    format.setMaximumFractionDigits(dec);
                    t = format.format(dataObject.get(propName));
                } catch (Exception e) {
                    t = dataObject.GetRawStringField(propName);
                }
            }
        } else {
            t = dataObject.GetRawStringField(propName);
        }

        valueView = findViewById(ResIds.field_value);

        // Read-only normal-content containers get a plain TextView; every other container gets an
        // editable EditText.
        if (valueView == null) {
            if (container instanceof XOneContentNormalView) {
                valueView = new TextView(getContext());
            } else {
                valueView = new EditText(getContext());
            }

            valueView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            valueView.setPadding(0, 0, 0, 0);
            valueView.setId(ResIds.field_value);

            if (autolink) {
                valueView.setAutoLinkMask(Linkify.ALL);
            }

            if (linkColor != null) {
                valueView.setLinkTextColor(linkColor);
            }

            // A non-negative height fills the parent vertically, while negative sizes such as -2
            // wrap. A weight of 1 lets the value take the width left over by the label.
            LayoutParams lpValueView = new LayoutParams(LayoutParams.WRAP_CONTENT, (height >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
            lpValueView.gravity = (Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            lpValueView.weight = 1;

            addView(valueView, lpValueView);
        }

        valueView.setText(t);
        valueView.setEnabled(!disabled);

        // The value accepts focus only outside XOneContentNormalView containers, matching the
        // TextView/EditText choice above.
        if (container instanceof XOneContentNormalView) {
            valueView.setFocusable(false);
            valueView.setFocusableInTouchMode(false);
        } else {
            valueView.setFocusableInTouchMode(true);
            valueView.setFocusable(true);
        }

        applyTextStyle();
        // The action button gets the id field_button; updateButtonVisibility later hides it
        // whenever the view is disabled.
        ViewUtils.setupActionButton(this, getContext(), dataObject, container, propName, ResIds.field_button, ResDrawables.field_button_icon, "img-width", "img-height", "img-search", disabled,
                paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The style's padding replaces the default only when at least one side is set.
        if (!(TextUtils.isEmpty(cssItem.leftPadding) && TextUtils.isEmpty(cssItem.topPadding) && TextUtils.isEmpty(cssItem.rightPadding) && TextUtils.isEmpty(cssItem.bottomPadding))) {
            ViewUtils.applyPadding(ctxApp, ctx, valueView, cssItem.leftPadding, cssItem.topPadding, cssItem.rightPadding, cssItem.bottomPadding, paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        if (isHidden) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            // Existing layout params are reused and resized; each dimension is clamped with
            // limitSize against the stored maximum.
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            if (lp == null)
                lp = new LinearLayout.LayoutParams(Utils.limitSize(width, maxWidth), Utils.limitSize(height, maxHeight));
            else {
                lp.width = Utils.limitSize(width, maxWidth);
                lp.height = Utils.limitSize(height, maxHeight);
            }
            this.setLayoutParams(lp);
        }
    }

    /**
     * Unlike buildView this never creates children. It writes the value through setPropertyValue
     * and reapplies disabled state, style, label and button. While hidden, only visibility
     * changes.
     */
    private void updateView() {
        Context ctx = getContext();
        final AppContext ctxApp = xoneApp.getInstance();
        boolean isHidden = ViewUtils.isHidden(dataObject, propContext, propName);

        final String strWidth = getStringProp("width", "-2");
        final String strHeight = getStringProp("height", "-2");
        int density = ctxApp.getThemeId();
        int versionCode = ctxApp.getVersionCode();

        int width = Utils.parseSize(ctx, strWidth, density, paddingLeft, paddingRight);
        int height = Utils.parseSize(ctx, strHeight, versionCode, paddingTop, paddingBottom);
        applyHeightLimits();

        if (isHidden) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            if (!(dataObject instanceof XoneBaseView)) {
                if (this.cssItem != null) {
                    AttributeUtils.updateStyle(dataObject, this.cssItem, propName);
                } else {
                    cssItem = new FieldStyle(dataObject, this.propContext.getNode(), 1);
                }
            }

            ViewGroup.LayoutParams lp = this.getLayoutParams();
            if (lp == null)
                lp = new LinearLayout.LayoutParams(Utils.limitSize(width, maxWidth), Utils.limitSize(height, maxHeight));
            else {
                lp.width = Utils.limitSize(width, maxWidth);
                lp.height = Utils.limitSize(height, maxHeight);
            }
            this.setLayoutParams(lp);

            setPropertyValue(dataObject, propContext.getNode().getName());
            // updateDisabled must run before applyTextStyle, updateEnabled and
            // updateButtonVisibility, since all three read the recomputed flag.
            updateDisabled(disabled);
            applyTextStyle();

            if (labelView != null) {
                labelView.Refresh(getContext(), ctxApp, container, dataObject, propContext, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);
            }
            updateEnabled();

            updateButtonVisibility();
        }
    }

    /**
     * Like the other property getters, any exception from the lookup is rethrown wrapped by
     * ExceptionWrapper.
     */
    private boolean getBooleanProp(String strProp, boolean defaultValue) {
        try {
            return StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, strProp), defaultValue);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Returns null for an empty attribute, which leaves the link color unset in buildView.
     */
    private Integer getColorProp(String strProp) {
        try {
            String value = dataObject.FieldPropertyValue(propName, strProp);
            if (TextUtils.isEmpty(value))
                return null;

            return StringUtils.parseColor(value, null);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    private int getIntProp(String strPropertyName, int defaultValue) {
        String strValue;

        try {
            strValue = dataObject.FieldPropertyValue(propName, strPropertyName);
            return NumberUtils.parseInt(strValue, defaultValue);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Reads the collection's "scale-fontsize" attribute and falls back to whether the app is in
     * the foreground. Objects with no collection use that state directly, and a null object gives
     * false.
     */
    static private boolean isScaleFontSize(IXoneObject o) {
        if (o == null) return false;
        AppContext mAppAndroid = o.getOwnerApp().getAndroidApp();
        IXoneCollection coll = o.getOwnerCollection();

        if (coll == null) {
            return mAppAndroid.isInForeground();
        }

        String collValue = coll.CollPropertyValue("scale-fontsize");
        return StringUtils.parseBoolean(collValue, mAppAndroid.isInForeground());
    }

    /**
     * Called from a posted task through a weak reference, so the pending task does not keep the
     * value view alive.
     */
    static private void setTextSafely(WeakReference<TextView> reference, CharSequence item) {
        Utils.setTextSafe(reference, item);

    }

    /**
     * Shows the action button when enabled and hides it when disabled; does nothing if no button
     * exists.
     */
    private void updateButtonVisibility() {
        ImageButton buttonView = findViewById(ResIds.field_button);
        if (buttonView == null) return;

        if (disabled) {
            buttonView.setVisibility(View.GONE);
        } else {
            buttonView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * XoneBaseView objects are styled from their layout node; all others use cssItem together with
     * the app files path.
     */
    private void applyTextStyle() {
        Context ctx = getContext();
        boolean scaleFontSize = isScaleFontSize(dataObject);
        final xoneApp ctxApp = xoneApp.getInstance();

        if (dataObject instanceof XoneBaseView) {
            XoneBaseView xoneBaseView = (XoneBaseView) dataObject;
            ActionDefinition fakeNode = xoneBaseView.getLayout();

            boolean initialized = ctxApp.isInitialized();

            AttributeUtils.applyNodeTextStyle(ctx, valueView, cssItem, fakeNode, !disabled, false, initialized, scaleFontSize);
        } else {
            String appCode = ctxApp.getAppFilesPath();
            AttributeUtils.applyTextStyle(ctx, this, valueView, cssItem, !disabled, scaleFontSize, appCode);
        }
    }

    /**
     * Returns at once when neither limit is set; each limit is applied only when it parses to more
     * than 0 pixels.
     */
    private void applyHeightLimits() {
        String minHeight = getStringProp("min-height", "");
        String maxHeight = getStringProp("max-height", "");

        if (TextUtils.isEmpty(minHeight) && TextUtils.isEmpty(maxHeight)) return;

        Context ctx = getContext();
        int versionCode = getApp().getVersionCode();

        if (!TextUtils.isEmpty(minHeight)) {
            int pxHeight = Utils.parseSize(ctx, minHeight, versionCode, paddingTop, paddingBottom);
            if (pxHeight > 0) {
                if (labelView != null) {
                    labelView.setMinHeight(pxHeight);
                }

                if (valueView != null) {
                    valueView.setMinHeight(pxHeight);
                }
            }
        }

        if (!TextUtils.isEmpty(maxHeight)) {
            int pxHeight = Utils.parseSize(ctx, maxHeight, versionCode, paddingTop, paddingBottom);
            if (pxHeight > 0) {
                if (labelView != null) {
                    labelView.setMaxHeight(pxHeight);
                }

                if (valueView != null) {
                    valueView.setMaxHeight(pxHeight);
                }
            }
        }
    }

    /**
     * The first call builds through createView with label, borders and button flags all false,
     * then returns without running updateView.
     */
    @Override
    public void Refresh(Context ctx, AppContext ctxApp, WebInteractionListener container, IXoneObject dataObject, LayoutNode propContext, Boolean disabled, PropertyDescriptor cssItem, int paddingLeft, int paddingTop, int paddingRight,
                        int paddingBottom, int margin, List extraItems, int maxWidth, int maxHeight) {
        if (!isCreated()) {
            createView(getContext(), ctxApp, container, dataObject, propContext, false, false, false, disabled, cssItem, paddingLeft, paddingTop, paddingRight, paddingBottom, margin, extraItems, maxWidth, maxHeight);
            return;
        }

        this.container = container;
        this.dataObject = dataObject;
        this.propContext = propContext;
        this.disabled = disabled;

        // A descriptor that is not a FieldStyle is ignored and the previous style is kept.
        if (cssItem instanceof FieldStyle) {
            this.cssItem = (FieldStyle) cssItem;
        }

        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.margin = margin;
        this.extraItems = extraItems;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;

        updateView();
    }

    /**
     * Works on whatever object and property are passed, formatting them the same way as buildView
     * except for THTML rendering.
     */
    @Override
    public void setPropertyValue(IXoneObject field, String propertyName) {
        if (valueView == null) {
            return;
        }

        String vType = StringUtils.getOrDefault(field.FieldPropertyValue(propertyName, "type"), "");
        CharSequence cs;

        if (vType.equals("THTML")) {
            cs = Html.fromHtml(field.GetRawStringField(propertyName));
        } else if (vType.startsWith("N")) { // Decimales

            if ("N".equals(vType)) {
                cs = field.GetRawStringField(propertyName);
            } else {
                try {
                    String dsTextCaption = vType;
                    int dec = Integer.parseInt(dsTextCaption.substring(1));

                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                    format.setMinimumFractionDigits(dec);
                    format.setMaximumFractionDigits(dec);
                    cs = format.format(field.get(propertyName));
                } catch (Exception e) {
                    cs = field.GetRawStringField(propertyName);
                }
            }
        } else {
            cs = field.GetRawStringField(propertyName);
        }

        // Off the main thread the text is posted to this view, so it appears on a later UI pass
        // rather than at once.
        if (Utils.isMainThread()) {
            valueView.setText(cs);/*callable immediately*/
        } else {
            final WeakReference<TextView> reference = new WeakReference<>(valueView);
            final CharSequence finalCs = cs;
            post(() -> setTextSafely(reference, finalCs));
        }
    }

    /**
     * Sets weightSum to 1 so the value view's weight of 1 spans the free width, then derives
     * propName before buildView needs it.
     */
    @Override
    public void createView(Context ctx, AppContext ctxApp, WebInteractionListener container, IXoneObject dataObject, LayoutNode propContext, Boolean showLabel,
                           Boolean addBorders, Boolean showButton, Boolean disabled, PropertyDescriptor cssItem, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int margin, List extraItems, int maxWidth, int maxHeight) {
        this.externalEnabled = true;
        this.created = false;
        setWeightSum(1);
        this.container = container;
        this.dataObject = dataObject;
        this.propContext = propContext;
        this.disabled = disabled;

        if (cssItem != null) {
            this.cssItem = (FieldStyle) cssItem;
        }

        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.margin = margin;
        this.extraItems = extraItems;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        this.propName = this.propContext.getNode().getName();

        buildView();

        this.created = true;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * Falls back to defaultValue through StringUtils.getOrDefault; lookup failures are rethrown
     * wrapped.
     */
    public final String getStringProp(String strPropertyName, String defaultValue) {
        String strValue;

        try {
            strValue = dataObject.FieldPropertyValue(propName, strPropertyName);
            return StringUtils.getOrDefault(strValue, defaultValue);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * If the caller passes true, the view is disabled. If it passes false and externalEnabled is
     * false, the view is also disabled. Otherwise ViewUtils.isDisabled decides from the data
     * object and layout.
     */
    public final void updateDisabled(boolean defaultValue) {
        disabled = defaultValue;
        if (!defaultValue)
            disabled = !externalEnabled;

        if (!disabled)
            disabled = ViewUtils.isDisabled(dataObject, propContext, propName);

    }

    /**
     * Only pushes the current flag to the value view; it does not recompute it.
     */
    public final void updateEnabled() {
        if (valueView == null) return;
        valueView.setEnabled(!disabled);
    }

    /**
     * Only stores the value; it takes effect the next time updateDisabled runs in buildView or
     * updateView.
     */
    @Override
    public void setExternalEnabled(boolean value) {
        this.externalEnabled = value;
    }

}

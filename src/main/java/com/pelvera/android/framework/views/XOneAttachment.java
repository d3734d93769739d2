/*
 * Shows one field of a data object as an underlined text label, with an optional embedded label
 * view and attach and delete image buttons, and offers script-callable setters for text, hint,
 * input type and text colour. The first Refresh goes through createView and builds the children
 * once in layoutView. Later calls go to refreshContent, which rereads the field and reapplies
 * size, visibility, read-only state and button visibility. The readOnly field starts from the
 * groupMode argument and is then turned on when externalEnabled is false or ViewUtils reports the
 * field read-only. Setters called off the main thread post their work to the TextView.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.task.ViewUtils;
import app.views.DataTextView;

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

import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import layout.LayoutNode;

/**
 * Every field is public and holds the arguments of the last createView or Refresh call, so later
 * refreshes and script setters reuse them.
 */
@ScriptAllowed
public final class XOneAttachment extends LinearLayout implements IXoneView, ObjectPropertySetter {
    public WebInteractionListener clickListener;
    public IXoneObject dataObject;
    public LayoutNode viewDefinition;
    public boolean readOnly;

    public PropertyDescriptor cssItem;

    public boolean created;
    public ImageButton attachButton;
    public ImageButton deleteButton;

    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int zoomLevel;
    public List itemList;
    public int horizontalScale;
    public int verticalScale;

    public String propertyName;
    public boolean externalEnabled;
    public DataTextView embeddedView;
    public TextView textView;

    public XOneAttachment(Context context) {
        super(context); }

    /**
     * Builds or reuses the children and sizes this container. readOnly must be settled before the
     * buttons are made, because createImageButton receives it. cssItem must be ready before the
     * embedded and text views are styled with it.
     */
    private void layoutView() {
        xoneApp app = xoneApp.getInstance();
        // externalEnabled is reset to true on every layout pass, so the next check never sets
        // readOnly here. A false value given through setExternalEnabled only takes effect later,
        // in updateReadOnly.
        externalEnabled = true; //IF FILED IS EDITABLE
        propertyName = this.viewDefinition.getProperty().getName();
        setTag(propertyName);
        // A missing or unparsable labelwidth is replaced by 10. Any positive value shows the
        // embedded label view, and zero or a negative value hides it.
        int widthEmb = Utils.parseIntOrDefault(this.dataObject.FieldPropertyValue(this.propertyName, "labelwidth"), 10);
        boolean hidden = ViewUtils.isFieldHidden(this.dataObject, this.viewDefinition, propertyName);
        if (!readOnly)
            readOnly = !externalEnabled;

        if (!readOnly)
            readOnly = ViewUtils.isFieldReadOnly(this.dataObject, this.viewDefinition, propertyName);

        ViewUtils.applyMargins(this, this.dataObject, propertyName, this.leftMargin, this.topMargin, this.rightMargin, this.bottomMargin, horizontalScale, verticalScale);

        // A FieldStyle is built only when the data object is not an XoneBaseView. It is rebuilt
        // when there is none yet or the app needs a CSS reload; otherwise the existing FieldStyle
        // is updated in place.
        if (!(this.dataObject instanceof XoneBaseView)) {
            if (this.cssItem == null || xoneApp.getInstance().isCssReloadRequired())
                this.cssItem = new FieldStyle(this.dataObject, this.viewDefinition.getProperty(), 1);
            else if (this.cssItem instanceof FieldStyle)
                AttributeUtils.updateFieldStyle(this.dataObject, (FieldStyle) cssItem, this.propertyName);
        }

        // Looking the child up by id keeps a repeated layout from adding a second embedded view.
        // The three branches create it, refresh and show it, or hide it.
        embeddedView = findViewById(ResIds.embeddedView);
        if (widthEmb > 0 && embeddedView == null) {
            embeddedView = new DataTextView(getContext());
            embeddedView.setEmbedded(true);
            embeddedView.setId(ResIds.embeddedView);
            LayoutParams zoneUnDetLayout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            zoneUnDetLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(embeddedView, zoneUnDetLayout);
            embeddedView.createView(getContext(), app, clickListener, dataObject, viewDefinition, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, readOnly, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, zoomLevel, itemList, horizontalScale, verticalScale);
            // Clears the tag that createView may have set on the embedded view, so only this
            // container carries the property name as its tag.
            embeddedView.setTag(null);
        } else if (widthEmb > 0) {
            embeddedView.setVisibility(VISIBLE);
            embeddedView.Refresh(getContext(), app, this.clickListener, dataObject, viewDefinition, readOnly, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, zoomLevel, itemList, horizontalScale, verticalScale);
        } else if (embeddedView != null) {
            embeddedView.setVisibility(GONE);
        }

        // "-2" equals ViewGroup.LayoutParams.WRAP_CONTENT, so a missing width or height wraps the
        // content. Each size is worked out against the screen size and the two opposite margins.
        String widthStr = StringUtils.defaultIfEmpty(this.dataObject.FieldPropertyValue(this.propertyName, "width"), "-2");
        String heightStr = StringUtils.defaultIfEmpty(this.dataObject.FieldPropertyValue(this.propertyName, "height"), "-2");
        int width  = Utils.computeDimension(getContext(), widthStr , app.getScreenWidth(), this.leftMargin, this.rightMargin);
        int height = Utils.computeDimension(getContext(), heightStr, app.getScreenHeight(), this.topMargin, this.bottomMargin);

        // The computed height decides the text view's height: a height of zero or more makes it
        // MATCH_PARENT, and a negative one such as -2 makes it WRAP_CONTENT.
        this.createTextView(dataObject, cssItem, readOnly, height);
        attachButton = ViewUtils.createImageButton(this, getContext(), dataObject, clickListener, propertyName, ResIds.attachButton, ResDrawables.attach, "img-att-width", "img-att-height", "img-att", readOnly, leftMargin, topMargin, rightMargin, bottomMargin);
        deleteButton = ViewUtils.createImageButton(this, getContext(), dataObject, clickListener, propertyName, ResIds.deleteButton, ResDrawables.delete, "img-width", "img-height", "img-delete", readOnly, leftMargin, topMargin, rightMargin, bottomMargin);

        // With no attachment text there is nothing to delete, so the delete button starts hidden.
        if (textView.getText()==null || TextUtils.isEmpty(textView.getText().toString()))
            deleteButton.setVisibility(View.GONE);

        if (this.cssItem instanceof FieldStyle)
            this.applyLabelStyle((FieldStyle) this.cssItem);

        if (hidden)
            setVisibility(View.GONE);
        else {
            setVisibility(View.VISIBLE);

            // Existing layout params are reused so that their parent-specific type is kept; only
            // width and height are replaced with the scaled values.
            ViewGroup.LayoutParams lowerLayout = this.getLayoutParams();
            if (lowerLayout == null)
                lowerLayout = new LinearLayout.LayoutParams(Utils.applyScale(width, horizontalScale), Utils.applyScale(height, verticalScale));
            else {
                lowerLayout.width = Utils.applyScale(width, horizontalScale);
                lowerLayout.height = Utils.applyScale(height, verticalScale);
            }

            this.setLayoutParams(lowerLayout);
        }
    }

    /**
     * Sets the raw field value as plain text, without the underline span that createTextView adds.
     * updateReadOnly must run before updateButtonVisibility, because the latter reads readOnly.
     */
    private void refreshContent() {

        if (textView != null) {
            String value = dataObject.GetRawStringField(this.propertyName);
            textView.setText(value);
            updateLayoutParams(dataObject, leftMargin, topMargin, rightMargin, bottomMargin, horizontalScale, verticalScale);
        }

        if (embeddedView != null) {
            embeddedView.Refresh(getContext(), xoneApp.getInstance(), clickListener, dataObject, viewDefinition, readOnly, cssItem, leftMargin, topMargin, rightMargin, bottomMargin, zoomLevel, itemList, horizontalScale, verticalScale);
        }

        final boolean hiddenField = ViewUtils.isFieldHidden(this.dataObject, this.viewDefinition, this.propertyName);
        setVisibility(hiddenField? View.GONE : View.VISIBLE);
        updateReadOnly(readOnly);
        updateButtonVisibility();
    }

    /**
     * A null object gives false. An object with no owner collection uses the app-wide font scaling
     * setting. Otherwise the collection's "scale-fontsize" property decides, and the app setting
     * is the fallback when it does not parse as a boolean.
     */
    private static boolean isFontScaled(IXoneObject obj) {
        if (obj == null)
            return false;

        AppContext appContext = obj.getOwnerApp().getAndroidApp();
        IXoneCollection collection = obj.getOwnerCollection();

        if (collection == null) {
            return appContext.isFontScalingEnabled();
        }

        String value = collection.CollPropertyValue("scale-fontsize");
        return StringUtils.parseBoolean(value, appContext.isFontScalingEnabled());
    }

    /**
     * The posted runnable holds only a weak reference, so a queued update does not keep the
     * TextView alive.
     */
    private static void postTextToView(WeakReference viewRef, String strValue) {
        Utils.setTextOnView(viewRef, strValue);
    }

    public static void applyInputType(EditText view, Integer inputType, int fixedHint) {
        XoneBaseActivity.setEditTextInputType(view, inputType, fixedHint);
    }

    /**
     * Does the same as postTextToView; setText uses this one for its posted updates.
     */
    private static void postTextToViewAlt(WeakReference viewRef, String strValue) {
        Utils.setTextOnView(viewRef, strValue);
    }

    private void applyTextColor(final int color) {
        textView.setTextColor(color);
    }

    /**
     * The attach button is shown exactly when the view is editable. The delete button also needs
     * non-empty text. textView is not null-checked here because layoutView creates the buttons
     * after createTextView has set it.
     */
    private void updateButtonVisibility() {
        if (attachButton != null) {
            if (readOnly) {
                attachButton.setVisibility(View.GONE);
            } else {
                attachButton.setVisibility(View.VISIBLE);
            }
        }

        if (deleteButton != null) {
            if (readOnly) {
                deleteButton.setVisibility(View.GONE);
            } else {
                if (textView.getText()==null || TextUtils.isEmpty(textView.getText().toString())) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores every argument, including a null cssItem, which createView would have ignored.
     * groupMode is unboxed into readOnly, so it must not be null.
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebInteractionListener clickListener, IXoneObject dataObject, LayoutNode viewDefinition, Boolean groupMode, PropertyDescriptor cssItem, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int zoomLevel, List itemList, int horizontalScale, int verticalScale) {

        this.clickListener = clickListener;
        this.dataObject = dataObject;
        this.viewDefinition = viewDefinition;
        this.readOnly = groupMode;
        this.cssItem = cssItem;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.zoomLevel = zoomLevel;
        this.itemList = itemList;
        this.horizontalScale = horizontalScale;
        this.verticalScale = verticalScale;

        // The first call builds the view. Later calls only refresh it, which keeps the existing
        // children rather than adding new ones.
        if (!this.isCreated()) {
            this.createView(this.getContext(), appContext, this.clickListener, dataObject, this.viewDefinition, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, this.readOnly, this.cssItem, this.leftMargin, this.topMargin, this.rightMargin, this.bottomMargin, this.zoomLevel, this.itemList, this.horizontalScale, this.verticalScale);
        } else {
            this.refreshContent();
        }
    }

    /**
     * Reads the field into plain text. textView is copied into a local once, so the null check and
     * the later use see the same view. Off the main thread the update is posted instead of applied
     * directly.
     */
    @Override
    public void setPropertyValue(IXoneObject dataObject, String propertyName) {
        TextView localTextView = textView;
        if (localTextView == null)
            return;

        String value = dataObject.GetRawStringField(propertyName);

        if (Utils.isMainThread()) {
            localTextView.setText(value);
            return;
        }

        WeakReference viewRef = new WeakReference<>(localTextView);
        post(() -> postTextToView(viewRef, value));
    }

    /**
     * The three Boolean flags after viewDefinition are not read here. A null cssItem keeps the
     * previously stored style.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebInteractionListener clickListener, IXoneObject dataObject, LayoutNode viewDefinition, Boolean externalVisible, Boolean externalEditableBool, Boolean autonomousBool, Boolean groupMode, PropertyDescriptor cssItem, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int zoomLevel, List itemList, int horizontalScale, int verticalScale) {
        this.clickListener = clickListener;
        this.dataObject = dataObject;
        this.viewDefinition = viewDefinition;
        this.readOnly = groupMode;

        if (cssItem != null) {
            this.cssItem = cssItem;
        }

        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.zoomLevel = zoomLevel;
        this.itemList = itemList;
        this.horizontalScale = horizontalScale;
        this.verticalScale = verticalScale;

        this.layoutView();

        // created is set only after layoutView returns, so if layout throws, the next Refresh
        // tries creation again.
        this.created = true;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * The TextView is reused when a child with its id already exists. Enabled state, focus mode
     * and layout params are set only on a newly created TextView, while text, gravity, style and
     * click listener are reapplied every time.
     */
    public final void createTextView(IXoneObject dataObject, PropertyDescriptor cssItem, boolean disabledMode, int height) {

        String text = dataObject.GetRawStringField(propertyName);

        textView = findViewById(ResIds.textView);

        if (textView == null) {
            textView = new TextView(getContext());
            textView.setPadding(0,0,0,0);
            textView.setId(ResIds.textView);

            LayoutParams textViewLayout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

            textViewLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // A weight of 1 lets the text take whatever width its siblings leave in this
            // LinearLayout.
            textViewLayout.weight = 1.0f;

            textView.setEnabled(!disabledMode);
            textView.setFocusableInTouchMode(true);

            addView(textView, textViewLayout);
        }

        if (TextUtils.isEmpty(text))
        {
            textView.setText("");
        }
        else
        {
            // The span covers the whole string, for example characters 0 to 8 of "file.pdf", so
            // the full value appears underlined.
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textView.setText(content);
        }

        textView.setGravity(Gravity.START);

        // The style is applied only when cssItem is a FieldStyle. Editability is passed as the
        // inverse of disabledMode.
        if(cssItem instanceof FieldStyle)
            AttributeUtils.applyTextStyle(getContext(), this, this.textView, (FieldStyle) cssItem, !disabledMode, XOneAttachment.isFontScaled(this.dataObject), xoneApp.getInstance().getBaseFontSize());

        textView.setOnClickListener(clickListener);
        textView.setFocusableInTouchMode(true);
    }

    /**
     * Returns early when all four paddings are empty, which leaves the zero padding set when the
     * TextView was created.
     */
    public final void applyLabelStyle(FieldStyle fieldStyle) {
        if (TextUtils.isEmpty(fieldStyle.leftPadding) && TextUtils.isEmpty(fieldStyle.topPadding) && TextUtils.isEmpty(fieldStyle.rightPadding) && TextUtils.isEmpty(fieldStyle.bottomPadding))
            return;

        ViewUtils.applyPadding(xoneApp.getInstance(), getContext(), textView, fieldStyle.leftPadding, fieldStyle.topPadding, fieldStyle.rightPadding, fieldStyle.bottomPadding, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    @Override
    public String getPropName() {
        return propertyName;
    }

    @ScriptAllowed
    @Keep
    public String getInputType(Object... params) {

        // A password transformation takes priority over the numeric input type, whatever that type
        // is.
        return textView.getTransformationMethod() instanceof PasswordTransformationMethod ? "password" : AttributeUtils.inputTypeToString(textView.getInputType());
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        this.externalEnabled = enabled;
    }

    /**
     * Exactly one argument is required, and a missing value falls back to "". The hint is always
     * posted, even when called on the main thread.
     */
    @ScriptAllowed
    @Keep
    public void setHint(Object... arguments) {

        Utils.checkArgumentCount("SetHint", arguments, 1);

        String hint = StringUtils.getStringArgument(arguments, 0, "");
        textView.post(() -> applyHint(hint));
    }

    public final void applyHint(String hint) {
        textView.setHint(hint);
    }

    public final void showPassword() {
        textView.setTransformationMethod(new PasswordTransformationMethod());
    }

    public final void showPlainText() {
        textView.setTransformationMethod(null);
    }

    /**
     * Does nothing for an empty type or when textView is not an EditText. "password" only switches
     * on masking. Any other type first queues removal of masking and then parses the type, so an
     * unrecognised type throws after that reset is already queued.
     */
    @ScriptAllowed
    @Keep
    public void setInputType(Object... arguments) {

        Utils.checkArgumentCount("SetInputType", arguments, 1);

        String inputType = StringUtils.getStringArgument(arguments, 0, "");

        if (TextUtils.isEmpty(inputType) || !(textView instanceof EditText))
            return;

        if (TextUtils.equals(inputType, "password"))
            textView.post(this::showPassword);
        else {
            textView.post(this::showPlainText);
            Integer type = AttributeUtils.parseInputType(inputType);
            if (type == null)
                throw new IllegalArgumentException("SetInputType(): Input type " + inputType + " not recognized");

            EditText view = (EditText) textView;
            // The current text length is captured now and handed to the posted call as fixedHint.
            int fixedHint = Utils.getEditTextValue(view, "").length();
            textView.post(() -> applyInputType(view, type, fixedHint));
        }
    }

    /**
     * Accepts zero or one argument. With none, text is null, which TextView shows as empty. Unlike
     * createTextView, the text is set without underline.
     */
    @ScriptAllowed
    @Keep
    public void setText(Object... arguments)
    {
        Utils.checkArgumentCountRange("SetText", arguments, 0, 1);

        Object textObj = Utils.getArgument(arguments, 0, null);
        String text = StringUtils.toStringOrDefault(textObj, null);

        TextView localTextView = textView;
        if (localTextView == null)
            return;

        if (Utils.isMainThread()) {
            localTextView.setText(text);
            return;
        }

        WeakReference viewRef = new WeakReference<>(localTextView);
        textView.post(() -> postTextToViewAlt(viewRef, text));
    }

    /**
     * A CharSequence goes through Color.parseColor, so "#FF0000" gives 0xFFFF0000, and parseColor
     * throws for names or formats it does not know. A Number is truncated to int, and any other
     * type throws. Argument checks run before the null check on textView, so bad input fails even
     * before the view exists.
     */
    @ScriptAllowed
    @Keep
    public void setTextForecolor(final Object... arguments) {
        Utils.checkArgumentCount("SetTextForecolor", arguments, 1);

        final Object colorValue = Utils.getArgument(arguments, 0, null);

        if (colorValue == null)
            throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");

        final int color;

        if (colorValue instanceof CharSequence)
            color = Color.parseColor(colorValue.toString());
        else if (colorValue instanceof Number)
            color = ((Number) colorValue).intValue();
        else
            throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + colorValue.getClass().getSimpleName());

        TextView localTextView = textView;
        if (localTextView == null)
            return;

        if (Utils.isMainThread()) {
            localTextView.setTextColor(color);
            return;
        }

        localTextView.post(() -> applyTextColor(color));
    }

    /**
     * Each of the three stages can only turn readOnly on, never off. The result is true if
     * groupMode is true, externalEnabled is false, or ViewUtils reports the field read-only.
     */
    public final void updateReadOnly(boolean groupMode) {
        this.readOnly = groupMode;

        if (!this.readOnly)
            this.readOnly = !this.externalEnabled;

        if (!this.readOnly)
            this.readOnly = ViewUtils.isFieldReadOnly(dataObject, viewDefinition, this.propertyName);
    }

    /**
     * Repeats the sizing step of layoutView with the given margins and scales, so refreshContent
     * can resize the view without rebuilding its children.
     */
    public final void updateLayoutParams(IXoneObject dataObject, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int horizontalScale, int verticalScale) {
        String widthStr = StringUtils.defaultIfEmpty(dataObject.FieldPropertyValue(propertyName, "width"), "-2");
        String heightStr = StringUtils.defaultIfEmpty(dataObject.FieldPropertyValue(propertyName, "height"), "-2");
        int width  = Utils.computeDimension(getContext(), widthStr , xoneApp.getInstance().getScreenWidth(), leftMargin, rightMargin);
        int height = Utils.computeDimension(getContext(), heightStr, xoneApp.getInstance().getScreenHeight(), topMargin, bottomMargin);

        ViewGroup.LayoutParams lowerLayout = this.getLayoutParams();
        if (lowerLayout == null)
            lowerLayout = new LinearLayout.LayoutParams(Utils.applyScale(width, horizontalScale), Utils.applyScale(height, verticalScale));
        else {
            lowerLayout.width = Utils.applyScale(width, horizontalScale);
            lowerLayout.height = Utils.applyScale(height, verticalScale);
        }

        this.setLayoutParams(lowerLayout);
    }
}

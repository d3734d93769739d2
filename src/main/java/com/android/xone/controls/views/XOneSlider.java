/*
 * Shows a numeric field of a data object as a horizontal or vertical seek bar and writes the
 * user's changes back to that field. createView stores the data object, layout node and margin
 * bases, works out the hidden and locked flags, and then calls initView. initView reads the
 * display properties, builds the seek bar, sizes it and sets its progress and enabled state.
 * Refresh repeats the property, thumb and color steps on a view that already exists. The seek bar
 * always counts from 0 up to max minus min, and min is added back whenever a value leaves the bar.
 * User changes go to a ContentNodeLookup that AsyncTaskRunner runs serially, either on every
 * change or only when the thumb is released.
 */
package com.android.xone.controls.views;

import app.slider.VerticalSeekBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import callbacks.ContentNodeLookup;

import tasks.AsyncTaskRunner;

import utils.NumberUtils;
import utils.StringUtils;

import helpers.ReflectionUtils;
import errors.ExceptionWrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import activitysupport.WebInteractionListener;
import activitysupport.ObjectPropertySetter;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;

import layout.LayoutNode;

import dialogs.DialogFactory;

@ScriptAllowed
public final class XOneSlider extends LinearLayout implements IXoneView, ObjectPropertySetter, SeekBar.OnSeekBarChangeListener {

    /**
     * These are reflective handles on StateListDrawable members that are looked up by name;
     * updateProgressColors uses them to pick the drawable for the enabled or the disabled state.
     */
    public static final Method stateDrawableIndexMethod = ReflectionUtils.findMethod(StateListDrawable.class, "getStateDrawableIndex", new Class[] {int[].class});
    public static final Method stateDrawableMethod = ReflectionUtils.findMethod(StateListDrawable.class, "getStateDrawable", new Class[] {int.class});

    /**
     * Holds the data object that the field value and its display properties are read from;
     * createView, Refresh and setPropertyValue set it.
     */
    public IXoneObject dataSource;
    /**
     * Holds the bound field name, taken from the layout node's property; it is also the key for
     * every property lookup and becomes the view's tag.
     */
    public String propName;
    public LayoutNode scriptContext;
    public boolean hidden;
    public boolean locked;
    /**
     * Holds the value shown at progress 0; the bar's own max is maxValue minus minValue, so min 5
     * and max 15 give a bar that runs from 0 to 10.
     */
    public int minValue;
    public int maxValue;
    public String orientation;
    public String thumbImagePath;
    public String thumbColor;
    public String barColor;
    public String trackColor;
    public int stepSize;
    /**
     * When true (the default set by getAttributeValues), values are written back only from
     * onStopTrackingTouch; when false, they are written only from onProgressChanged.
     */
    public boolean notifyOnlyWhenDropped;
    /**
     * Holds pixel sizes from applySize; initView turns any negative value, MATCH_PARENT included,
     * into WRAP_CONTENT.
     */
    public int layoutWidth;
    public int layoutHeight;
    public AppCompatSeekBar seekBar;
    public boolean viewCreated;
    /**
     * Holds the bases and scales passed to createView; applyMargins and applySize both use them, X
     * for horizontal values and Y for vertical ones.
     */
    public int marginBaseX;
    public int marginBaseY;
    public int marginScaleX;
    public int marginScaleY;

    public XOneSlider(Context context) {
        super(context);
    }

    /**
     * Reads a display property of the bound field from the data object. It returns defaultValue
     * when the data object, the field name or the property name is missing, when the value is
     * empty, or when the lookup throws.
     */
    private String getStringProperty(String propName, final String defaultValue) {
        if (dataSource != null && !TextUtils.isEmpty(this.propName) && !TextUtils.isEmpty(propName)) {
            try {
                String result = dataSource.FieldPropertyValue(this.propName, propName);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                } else {
                    return defaultValue;
                }
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }
    /**
     * Uses the same lookup as getStringProperty; the text is parsed by StringUtils.parseBoolean,
     * with defaultValue passed to it as the fallback.
     */
    private boolean getBooleanProperty(String propName, final boolean defaultValue) {
        if (dataSource != null && !TextUtils.isEmpty(this.propName) && !TextUtils.isEmpty(propName)) {
            try {
                String result = dataSource.FieldPropertyValue(this.propName, propName);
                if (!TextUtils.isEmpty(result)) {
                    return StringUtils.parseBoolean(result, defaultValue);
                } else {
                    return defaultValue;
                }
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    /**
     * Uses the same lookup, parsed with NumberUtils.parseIntOrDefault, so an empty min yields 0
     * and an empty max yields 10 in getAttributeValues.
     */
    public final int getIntProperty(String propName, final int defaultValue) {
        if (dataSource != null && !TextUtils.isEmpty(this.propName) && !TextUtils.isEmpty(propName)) {
            try {
                String result = dataSource.FieldPropertyValue(this.propName, propName);
                if (!TextUtils.isEmpty(result)) {
                    return NumberUtils.parseIntOrDefault(result, defaultValue);
                } else {
                    return defaultValue;
                }
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    /**
     * Resets the bar range and then picks the thumb look. An existing image file takes precedence;
     * otherwise, on API 21 and later, a thumb-color tint is applied. When neither applies, the
     * current thumb is kept.
     */
    private void updateThumb() {
        final IXoneApp xoneApp = getApplication().getXoneApp();
        // Because the bar counts from 0, its max is the span: min 0 and max 10 give 11 positions,
        // 0 to 10.
        seekBar.setMax(getMax() - getMin());

        String imagePath =
                Utils.resolveFilePath(xoneApp.getApplicationName(),
                        xoneApp.getAppPath(), thumbImagePath, false, 2);
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            // A missing or non-regular file returns at this point, which also skips the step-size
            // setting below.
            if (!file.exists() || !file.isFile()) return;

            // Transparent bottom layer gives the thumb a 100x100 intrinsic size
            ShapeDrawable transparentDrawable = new ShapeDrawable();
            transparentDrawable.getPaint().setColor(Color.TRANSPARENT);
            transparentDrawable.setIntrinsicWidth(100);
            transparentDrawable.setIntrinsicHeight(100);

            Drawable d = Drawable.createFromPath(imagePath);
            // The image is layered over the transparent square, so the thumb is at least 100 by
            // 100 even when the image is smaller.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{transparentDrawable, d});

            seekBar.setThumb(layerDrawable);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !TextUtils.isEmpty(thumbColor)) {
            // The tint covers only the enabled state; Color.parseColor throws
            // IllegalArgumentException on text it cannot parse.
            ColorStateList lthumbColor = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled},
                    },
                    new int[]{
                            Color.parseColor(thumbColor)
                    }
            );

            seekBar.setThumbTintList(lthumbColor);
        }

        // A step size of 0 or less leaves the seek bar's default key increment in place.
        if (stepSize > 0) {
            seekBar.setKeyProgressIncrement(stepSize);
        }
    }

    /**
     * Tints the background and progress layers of the progress drawable. When locked, both layers
     * take track-color; otherwise the background takes track-color and the progress takes
     * bar-color.
     */
    private void updateProgressColors() {
        Drawable drawable = seekBar.getProgressDrawable();

        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            // For a state list, the index of the drawable that matches the enabled state is
            // fetched reflectively, or the not-enabled state (the negated attribute) when locked.
            // The drawable at that index is then used instead of the list.
            final Object selectedStateID =
                    !locked ? ReflectionUtils.invokeMethod(drawable, stateDrawableIndexMethod, new int[]{android.R.attr.state_enabled})
                            : ReflectionUtils.invokeMethod(drawable, stateDrawableIndexMethod, new int[]{-android.R.attr.state_enabled});
            drawable = (Drawable) ReflectionUtils.invokeMethod(stateListDrawable, stateDrawableMethod, selectedStateID);

            // A nine-patch has no layers to tint, so its state is cleared and no color is applied.
            if (drawable instanceof NinePatchDrawable) {
                drawable.setState(null);
                return;
            }
        }

        if (drawable == null) {
            Utils.logError("XOneAndroidFramework", "Error, no drawable found for progress bar");
            return;
        }

        if (!(drawable instanceof LayerDrawable)) {
            Utils.logError("XOneAndroidFramework", "Error, unknown drawable class " + drawable.getClass().getName());
            return;
        }

        final LayerDrawable layerDrawable = (LayerDrawable) drawable;
        // Layers are found by the platform ids background and progress; applyColorFilter skips any
        // layer that is not found.
        final Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
        final Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

        if (locked) {
            applyColorFilter(backgroundDrawable, trackColor);
            applyColorFilter(progressDrawable, trackColor);

        } else {
            applyColorFilter(backgroundDrawable, trackColor);
            applyColorFilter(progressDrawable, barColor);
        }
    }

    /**
     * Converts the four margin properties to pixels with Utils.getMarginPixels. Left and right use
     * the theme id with the X base and scale, top and bottom use the version code with the Y ones.
     * The results are set on the current layout params.
     */
    private void applyMargins() {
        final String lmarginString = getStringProperty("lmargin", "");
        final String tmarginString = getStringProperty("tmargin", "");
        final String rmarginString = getStringProperty("rmargin", "");
        final String bmarginString = getStringProperty("bmargin", "");

        final AppContext application = getApplication();
        final int widthScale = application.getThemeId();
        final int heightScale = application.getVersionCode();
        final Context context = getContext();

        final int leftMargin = Utils.getMarginPixels(context, lmarginString,
                widthScale, marginBaseX, marginScaleX);
        final int topMargin = Utils.getMarginPixels(context, tmarginString,
                heightScale, marginBaseY, marginScaleY);
        final int rightMargin = Utils.getMarginPixels(context, rmarginString,
                widthScale, marginBaseX, marginScaleX);
        final int bottomMargin = Utils.getMarginPixels(context, bmarginString,
                heightScale, marginBaseY, marginScaleY);
        // Casts to LinearLayout.LayoutParams, so initView must have set the layout params first;
        // createView calls this method after initView.
        final LayoutParams currentLayoutParams = (LayoutParams) this.getLayoutParams();
        currentLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }


    /**
     * Performs an unchecked cast of the view's context; reportError relies on that context being a
     * ScreenController.
     */
    private <T extends ScreenController> T getActivity() {
        return (T) getContext();
    }

    /**
     * The application context must be an AppContext, otherwise this cast throws
     * ClassCastException.
     */
    private AppContext getApplication() {
        return (AppContext) getContext().getApplicationContext();
    }

    /**
     * Defaults are horizontal orientation, a range of 0 to 10, no thumb image or colors, step 0,
     * and notify only when dropped.
     */
    private void getAttributeValues() {
        this.orientation = getStringProperty("orientation", "horizontal");
        this.minValue = getIntProperty("min", 0);
        this.maxValue = getIntProperty("max", 10);
        this.thumbImagePath = getStringProperty("img-thumb", "");
        this.thumbColor = getStringProperty("thumb-color", "");
        this.barColor = getStringProperty("bar-color", "");
        this.trackColor = getStringProperty("track-color", "");
        this.stepSize = getIntProperty("step-size", 0);
        this.notifyOnlyWhenDropped = getBooleanProperty("notify-only-when-dropped", true);
    }

    public int getMax() {
        return maxValue;
    }

    private int getMin() {
        return minValue;
    }

    /**
     * Reads the field's raw text; ExceptionWrapper.wrap turns any failure into a throwable that
     * needs no throws clause here.
     */
    private String getRawStringField(final String fieldName) {
        try {
            return dataSource.GetRawStringField(fieldName);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Builds the seek bar and the layout, and the order of steps matters. Properties are read
     * before the orientation check, and the size is computed before the layout params. The
     * listener is attached before updateProgress, which detaches and reattaches it.
     */
    private void initView() {
        viewCreated = false;
        getAttributeValues();

        // Any orientation other than exactly horizontal or vertical throws
        // IllegalArgumentException before a seek bar exists.
        if (TextUtils.equals(orientation, "horizontal")) {
            this.seekBar = new AppCompatSeekBar(DialogFactory.wrapContext(getContext(), getApplication().getSessionId()));
        } else if (TextUtils.equals(orientation, "vertical")) {
            this.seekBar = new VerticalSeekBar(DialogFactory.wrapContext(getContext(), getApplication().getSessionId()));
        } else {
            throw new IllegalArgumentException(
                "Invalid orientation " + orientation + " when creating slider " + propName);
        }

        applySize();
        updateThumb();

        if (hidden) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
            this.invalidate();
        }


        if (this.layoutWidth < 0) {
            this.layoutWidth = LayoutParams.WRAP_CONTENT;

        }

        if (this.layoutHeight < 0) {
            this.layoutHeight = LayoutParams.WRAP_CONTENT;
        }

         // Replaces whatever layout params the parent set, so applyMargins has to run after this
         // line.
         this.setLayoutParams(new LayoutParams(layoutWidth, layoutHeight));

        // Only a positive pixel height becomes the seek bar's minimum height; WRAP_CONTENT is
        // negative and is skipped.
        if (layoutHeight > 0) {
            seekBar.setMinimumHeight(layoutHeight);
        }

        seekBar.setOnSeekBarChangeListener(this);
        updateProgress();
        updateEnabled();
        addView(seekBar, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * The view is locked when the field's locked property is true; otherwise the layout node
     * decides.
     */
    private boolean computeLocked() {
        if (getBooleanProperty("locked", false)) {
            return true;
        }
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            return scriptContext.isLocked();
        } catch (InterruptedException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * The hidden state comes only from the layout node; an InterruptedException is wrapped so it
     * can be thrown unchecked.
     */
    private boolean computeHidden() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            return scriptContext.isHidden();
        } catch (InterruptedException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Both the colors and the enabled flag follow the current locked field, so locked must be set
     * before this runs.
     */
    private void updateEnabled() {
        updateProgressColors();
        seekBar.setEnabled(!locked);
    }

    /**
     * Converts the width and height properties to pixels, falling back to WRAP_CONTENT. Width uses
     * the theme id with the X base and scale, and height uses the version code with the Y ones, as
     * applyMargins does.
     */
    private void applySize() {
        final AppContext application = getApplication();
        final String widthParam = getStringProperty("width", "");
        final String heightParam = getStringProperty("height", "");
        this.layoutWidth = Utils.getDimensionPixels((Context) application, widthParam,
                application.getThemeId(), marginBaseX, marginScaleX, LayoutParams.WRAP_CONTENT);
        this.layoutHeight = Utils.getDimensionPixels((Context) application, heightParam,
                application.getVersionCode(), marginBaseY, marginScaleY, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts the field's raw text to an int and shifts it into the bar's 0-based range; with min
     * 5, a field value of 8 sets progress 3.
     */
    private void updateProgress() {
        int result =
                NumberUtils.toInt(getRawStringField(propName));
        // Set without the listener, so that the field's own value is not written back.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(result - getMin());
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Applies the parsed color in SRC_IN mode, which keeps the drawable's shape and alpha but
     * replaces its colors. A null drawable or an empty color leaves the drawable untouched.
     */
    public static void applyColorFilter(Drawable drawable, String color) {
        if (drawable == null) {
            return;
        }

        if (TextUtils.isEmpty(color)) {
            return;
        }

        drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * On the first call it hands over to createView with read-only, hidden and static all false.
     * Later calls rebind the data and the layout node, then reload the progress, properties, thumb
     * and colors. A hidden view returns before locked is recomputed, so locked keeps its earlier
     * value.
     */
    @Override
    public void Refresh(final Context context,
                        final AppContext app,
                        final WebInteractionListener listener,
                        final IXoneObject data,
                        final LayoutNode formContext,
                        final Boolean bMustCreate,
                        final PropertyDescriptor item,
                        final int marginBaseX, final int marginBaseY,
                        final int marginScaleX, final int marginScaleY,
                        final int level, final List list,
                        final int position, final int total) {

        if (!isCreated()) {
            this.createView(getContext(), app, listener, data,
                    formContext, false, false, false, bMustCreate, item,
                    marginBaseX, marginBaseY, marginScaleX, marginScaleY,
                    level, list, position, total);
            return;
        }

        dataSource = data;
        scriptContext = formContext;
        final String newPropName = formContext.getProperty().getName();

        propName = newPropName;
        hidden = computeHidden();

        if (hidden) {
            this.setVisibility(GONE);
            return;
        }

        locked = computeLocked();

        setVisibility(VISIBLE);
        updateProgress();
        getAttributeValues();
        updateThumb();
        updateEnabled();
    }

    /**
     * Rebinds the data object and reloads the progress; the value always comes from the bound
     * propName field.
     */
    @Override
    public void setPropertyValue(IXoneObject data, final String fieldName) {
        dataSource = data;
        updateProgress();
    }

    @Override
    public void setExternalEnabled(boolean value) {

    }

    /**
     * Stores the data, layout node and margin bases, then derives propName, hidden and locked
     * before initView, which reads properties through propName and applies both flags. Margins
     * come after initView because they need its layout params. viewCreated is set last, so
     * isCreated stays false if any step throws.
     */
    @Override
    public void createView(Context context, AppContext app,
                           WebInteractionListener listener, IXoneObject data,
                           LayoutNode formContext, Boolean bReadOnly,
                           Boolean isHidden, Boolean createStatic, Boolean createMobile,
                           PropertyDescriptor item, int marginBaseX, int marginBaseY, int marginScaleX, int marginScaleY, int level, List list, int position, int total) {
        dataSource = data;
        scriptContext = formContext;
        this.locked = createMobile;
        this.marginBaseX = marginBaseX;
        this.marginBaseY = marginBaseY;
        this.marginScaleX = marginScaleX;
        this.marginScaleY = marginScaleY;
        propName = scriptContext.getProperty().getName();
        hidden = computeHidden();
        locked = computeLocked();
        initView();
        applyMargins();
        setTag(propName);
        viewCreated = true;
    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
  }

    @Override
    public IXoneObject getDataObject() {
        return dataSource;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    /**
     * Passes the error to the hosting ScreenController.
     */
    public void reportError(Throwable th) {
        getActivity().handleError(th);
    }

    @Override
    public boolean isCreated() {
        return viewCreated;
    }

    /**
     * Fires for user and code changes alike, except during updateProgress, where the listener is
     * detached. Progress i is shifted by min, so progress 3 with min 5 writes 8. Exceptions thrown
     * while building or starting the task go to reportError.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (notifyOnlyWhenDropped) return;

        final int value = i + getMin();

        try {
            ContentNodeLookup contentNodeLookup = new ContentNodeLookup(this, dataSource, propName, value);
            new AsyncTaskRunner(contentNodeLookup)
                    .runSeriallyAsyncTask();

        } catch (Exception e) {
            this.reportError(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Writes the final position once, when the thumb is released and notifyOnlyWhenDropped is
     * true; it uses the same offset and serial task as onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!notifyOnlyWhenDropped) return;

        final int value = seekBar.getProgress() + getMin();

        try {
            ContentNodeLookup contentNodeLookup = new ContentNodeLookup(this, dataSource, propName, value);
            new AsyncTaskRunner(contentNodeLookup)
                    .runSeriallyAsyncTask();

        } catch (Exception e) {
            this.reportError(e);
        }

    }

    /**
     * This script entry point validates the arguments with Utils.checkArguments against a count of
     * 1 and converts the first one with NumberUtils.toInt. It then resizes the bar range against
     * the current min, so the seek bar must already exist.
     */
    @ScriptAllowed
    public void setMax(Object... objs) {
        Utils.checkArguments("SetMax", objs, 1);

        maxValue = NumberUtils.toInt(objs[0]);

        seekBar.setMax(getMax() - getMin());
    }
}

/*
 * Binds a Material RangeSlider to one or two fields of a data object and writes the user's chosen
 * range back. createView stores the data object and layout node, reads the styling and range
 * properties, builds the slider, applies margins and then marks the view created. Refresh either
 * does that first creation or re-reads properties and values in place. Releasing a thumb collects
 * the one or two thumb values and hands them to a RangeChangeTask that runs serially in the
 * background. The slider must be built before applyTintColors, applyRangeSettings or updateValues
 * run, since each of them uses the slider field.
 */
package app.slider;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.BaseOnSliderTouchListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import dialogs.DialogFactory;

import tasks.AsyncTaskRunner;

import utils.NumberUtils;
import utils.StringUtils;

import actions.RangeChangeTask;

import errors.ExceptionWrapper;

import app.resources.ThemeResources;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import layout.LayoutNode;

public final class RangeSliderView extends LinearLayout implements IXoneView, ObjectPropertySetter,
    BaseOnSliderTouchListener, LabelFormatter {

    /**
     * Set to true only at the end of createView; Refresh uses it to choose between full creation
     * and an in-place update.
     */
    public boolean created;
    public IXoneObject dataObject;
    public LayoutNode dataSource;
    public String propName;
    public boolean hidden;
    public boolean disabled;

    /**
     * Parent bounds passed to the dimension helpers as the base for relative width, height and
     * margin values.
     */
    public int parentLeft;
    public int parentTop;
    public int parentRight;
    public int parentBottom;

    public String orientation;
    public int width;
    public int height;
    public int minValue;
    public int maxValue;
    public float stepSize;

    public String thumbImage;
    public String thumbColor;
    public String barColor;
    public String trackColor;
    /**
     * Field names on the data object for the lower and upper thumbs; an empty key drops that
     * thumb, which leaves a single-thumb slider.
     */
    public String fromKey;
    public String toKey;
    /**
     * Template in which ##VALUE## is replaced by the thumb value with at most labelDecimals
     * fraction digits; when it is empty, labels fall back to String.valueOf.
     */
    public String labelFormat;
    public int labelDecimals;

    public RangeSliderView(Context context) {
        super(context);
    }

    public void onStartTrackingTouch(RangeSlider rangeSlider) {

    }

    /**
     * Runs when a thumb is released and sends the slider's current values to the data object
     * through a background RangeChangeTask.
     */
    public void onStopTrackingTouch(RangeSlider rangeSlider) {
        try {
            List<Float> floatList = slider.getValues();
            float from = 0;
            float to = 0;

            // The first value becomes from and the second becomes to; the size check stops the
            // loop early when fewer than two values exist.
            for (int ind=0; ind<2; ind++) {
                if (floatList.size() <= ind) {
                    break;
                }

                if (ind == 0) {
                    from = floatList.get(ind);
                } else {
                    to = floatList.get(ind);
                }
            }

            // With a single thumb, the value belongs to whichever of the two keys is set
            if (floatList.size() < 2) {
                // With no values at all there is nothing to save.
                if (floatList.size() != 1) {
                    return;
                }

                to = floatList.get(0);

                // With only the to key set, from is sent as 0; with only the from key set, the
                // value moves to from and to becomes 0; if both keys are set yet only one value
                // exists, nothing is sent. For example, an empty fromKey and a value of 7 give
                // from 0 and to 7.
                if (TextUtils.isEmpty(fromKey)) {
                    from = 0;
                } else if (TextUtils.isEmpty(toKey)) {
                    from = to;
                    to = 0;
                } else {
                    return;
                }
            }

            // Both keys are passed even when one of them is empty.
            RangeChangeTask asyncTask = new RangeChangeTask(this, dataObject, fromKey, toKey, from, to);
            AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(asyncTask);

            asyncTaskRunner.runSeriallyAsyncTask();
        } catch (Exception ex) {
            // Failures in building or starting the task are shown through reportError instead of
            // escaping the touch callback.
            reportError(ex);
        }
    }

    /**
     * Reads the styling and range properties of this field from the data object: min defaults to
     * 0, max to 10, orientation to horizontal and label decimals to 2. This must run before
     * applyRangeSettings and updateValues, which rely on these fields.
     */
    private void getAttributeValues() {
        orientation = StringUtils.defaultIfEmpty(getPropertyValue("orientation"), "horizontal");
        minValue = NumberUtils.parseInt(getPropertyValue("min"), 0);
        maxValue = NumberUtils.parseInt(getPropertyValue("max"), 10);

        thumbImage = getPropertyValue("img-thumb");
        thumbColor = getPropertyValue("thumb-color");
        barColor = getPropertyValue("bar-color");
        trackColor = getPropertyValue("track-color");

        fromKey = getPropertyValue("from");
        toKey = getPropertyValue("to");

        // A step size of zero or less turns off the step check in isStepValid.
        stepSize = NumberUtils.parseFloat(getPropertyValue("step-size"));
        labelFormat = getPropertyValue("label-format");
        labelDecimals = NumberUtils.parseInt(getPropertyValue("label-value-decimals"), 2);
    }

    private int getMin() {
        return minValue;
    }

    public int getMax() {
        return maxValue;
    }

    /**
     * Returns null when no thumb image is set, otherwise a path built from the application's name
     * and path; applyRangeSettings uses it only to decide whether to apply thumbColor.
     */
    private String getThumbIconPath() {
        if (TextUtils.isEmpty(thumbImage)) {
            return null;
        }

        IXoneApp xoneApp = ((AppContext) getContext().getApplicationContext()).getXoneApp();

        return Utils.buildPathInternal(xoneApp.getApplicationName(), xoneApp.getAppPath(),
            thumbImage, false, 2);
    }

    public RangeSlider slider;

    /**
     * Looks up one styling property of this view's field; any exception is rethrown through
     * ExceptionWrapper.wrap.
     */
    private String getPropertyValue(String cssItem) {
        try {
            return dataObject.FieldPropertyValue(propName, cssItem);
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    private void buildSlider() {
        // Cleared first so the view reads as not created until createView finishes.
        created = false;

        getAttributeValues();

        if (TextUtils.equals(orientation, "horizontal")) {
            Context context = getContext();

            // The slider is built with a themed context so that the slider theme styles it.
            slider = new RangeSlider(DialogFactory.createThemedContext(context, ThemeResources.sliderTheme));
            computeSize();

            // The range and step are applied before updateValues sets the thumbs further down.
            applyRangeSettings();
            updateEnabledState();

            if (hidden) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
                invalidate();
            }

            // Negative sizes are replaced by WRAP_CONTENT, so a MATCH_PARENT width (-1) also
            // becomes WRAP_CONTENT (-2).
            if (width < 0) {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (height < 0) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // applyMargins later casts these layout params to MarginLayoutParams, so they must
            // exist before it runs.
            setLayoutParams(new LinearLayout.LayoutParams(width, height));

            // Only a positive height raises the slider's minimum height; WRAP_CONTENT leaves the
            // height as styled.
            if (height > 0) {
                slider.setMinimumHeight(height);
            }

            slider.addOnSliderTouchListener(this);
            updateValues();

            addView(slider, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Only horizontal orientation builds a slider; vertical and any other value both end
            // in an IllegalArgumentException that names the property.
            String orientationDesc;
            if (TextUtils.equals(orientation, "vertical")) {
                orientationDesc = "vertical";
            } else {
                throw new IllegalArgumentException("Invalid orientation " + orientation + " when creating range slider " +
                    propName);
            }

            throw new IllegalArgumentException("Invalid orientation " + orientationDesc + " when creating range slider " +
                propName);
        }

    }

    private boolean computeHidden() {
        try {
            return dataSource.isHidden();
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    private void updateEnabledState() {
        applyTintColors();
        slider.setEnabled(!disabled);
    }

    /**
     * Converts the width and height properties to pixels against the parent's left/right and
     * top/bottom bounds, falling back to WRAP_CONTENT.
     */
    private void computeSize() {
        Context context = getContext();
        AppContext appContext = (AppContext) context.getApplicationContext();
        int themeId = appContext.getThemeId();
        int v9Version = appContext.getVersionCode();

        String widthTxt = getPropertyValue("width");
        String heightTxt = getPropertyValue("height");

        width = Utils.getDimensionPxFull(context, widthTxt,
            themeId, parentLeft, parentRight, ViewGroup.LayoutParams.WRAP_CONTENT);

        height = Utils.getDimensionPxFull(context, heightTxt,
            v9Version, parentTop, parentBottom, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void Refresh(Context context, AppContext appContext, WebInteractionListener webListener,
                        IXoneObject dataObject, LayoutNode dataSource, Boolean haveSubNodes, PropertyDescriptor cssItem,
                        int totalCount, int currentRecord, int totalCountSecondLevel, int currentRecordSecondLevel,
                        int parentLeft, List secondLevelNodes, int parentRight, int parentBottom) {

        // The first Refresh builds the whole view through createView and returns.
        if (!isCreated()) {
            createView(getContext(), appContext, webListener, dataObject, dataSource, false, false,
                false, haveSubNodes, cssItem, totalCount, currentRecord,
                totalCountSecondLevel, currentRecordSecondLevel, parentLeft, secondLevelNodes,
                parentRight, parentBottom);
            return;
        }

        this.dataObject = dataObject;
        this.dataSource = dataSource;
        propName = dataSource.getProperty().getName();
        // A hidden field skips every property read; its values are reloaded on a later Refresh
        // that finds it visible.
        hidden = computeHidden();

        if (hidden) {
            setVisibility(View.GONE);
        } else {
            // The disabled flag is re-read only for visible fields and is applied by
            // updateEnabledState after the values are set.
            disabled = computeDisabled();

            setVisibility(View.VISIBLE);
            getAttributeValues();

            applyRangeSettings();
            updateValues();
            updateEnabledState();
        }
    }

    @Override
    public void onStartTrackingTouch(Object o) {
        onStartTrackingTouch((RangeSlider) o);
    }

    @Override
    public void setExternalEnabled(boolean b) {

    }

    @Override
    public PropertyDescriptor getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    public RangeSlider getRangeSlider() {
        return slider;
    }

    /**
     * Reads a field's raw string and rethrows any failure through ExceptionWrapper.wrap.
     */
    public final String getRawStringField(String fieldName) {
        String rawString;

        try {
            rawString = dataObject.GetRawStringField(fieldName);
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }

        return rawString;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public String getFormattedValue(float value) {
        // Builds the thumb labels; on any failure the error is reported and an empty label is
        // returned. For example, "##VALUE## kg" with 2 decimals turns 3.456 into "3.46 kg", using
        // the default locale's separators.
        try {
            if (TextUtils.isEmpty(labelFormat)) {
                return String.valueOf(value);
            }

            final String VALUE_TAG = "##VALUE##";
            DecimalFormat decimalFormat = new DecimalFormat();

            decimalFormat.setMaximumFractionDigits(labelDecimals);
            String formattedValue = decimalFormat.format(value);

            return labelFormat.replace(VALUE_TAG, formattedValue);
        } catch (Exception ex) {
            reportError(ex);
        }

        return "";
    }

    // required by ObjectPropertySetter
    @Override
    public void setPropertyValue(IXoneObject dataObject, String propName) {
        // Only the data object and the thumb values change here; styling and range keep their
        // previous settings.
        this.dataObject = dataObject;
        updateValues();
    }

    @Override
    public void createView(Context context, AppContext appContext, WebInteractionListener webListener,
                           IXoneObject dataObject, LayoutNode dataSource, Boolean emptySubNodes,
                           Boolean haveOldBranch, Boolean haveOldNode, Boolean disabled,
                           PropertyDescriptor cssItem, int totalCount, int currentRecord,
                           int totalCountSecondLevel, int currentRecordSecondLevel, int parentLeft,
                           List secondLevelNodes, int parentRight, int parentBottom) {
        // The data object, node and disabled flag are stored before buildSlider, which reads
        // properties through them.
        this.dataObject = dataObject;
        this.dataSource = dataSource;
        this.disabled = disabled;
        this.parentLeft = totalCount;
        this.parentTop = currentRecord;
        this.parentRight = totalCountSecondLevel;
        this.parentBottom = currentRecordSecondLevel;

        propName = this.dataSource.getProperty().getName();
        hidden = computeHidden();

        buildSlider();
        // Margins come after buildSlider because they change the layout params it sets.
        applyMargins();

        setTag(propName);
        // The view is tagged with the property name and marked created, so later Refresh calls
        // update it in place.
        created = true;
    }

    @Override
    public void onStopTrackingTouch(Object o) {
        onStopTrackingTouch((RangeSlider) o);
    }

    /**
     * Applies the range, an optional thumb colour, the step and the label formatter, then throws
     * if the maximum cannot be reached in whole steps from the minimum. For example, min 0, max 10
     * and step 3 give 10/3, which is not whole, so it throws.
     */
    public final void applyRangeSettings() {
        slider.setValueFrom(getMin());
        slider.setValueTo(getMax());

        // The thumb colour is applied only when no thumb image is configured, and only for the
        // enabled state.
        if (TextUtils.isEmpty(getThumbIconPath())) {
            if (!TextUtils.isEmpty(thumbColor)) {
                int[] colors = new int[]{Color.parseColor(thumbColor)};
                int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};

                ColorStateList colorStateList = new ColorStateList(states, colors);

                slider.setThumbTintList(colorStateList);
            }
        }

        slider.setStepSize(stepSize);

        if (!TextUtils.isEmpty(labelFormat)) {
            slider.setLabelFormatter(this);
        }

        if (!isStepValid()) {
            throw new IllegalArgumentException("Invalid step size argument");
        }
    }

    /**
     * Shows the error through the hosting context when that context is an ErrorReporter, and
     * otherwise prints the stack trace.
     */
    public void reportError(Throwable throwable) {
        if (getContext() instanceof ErrorReporter) {
            ((ErrorReporter)  getContext()).showError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    public final boolean isStepValid() {
        // A step of zero or less means continuous movement, so any range passes.
        if (!(slider.getStepSize() > 0)) {
            return true;
        }

        return isOnStep(slider.getValueTo());
    }

    public final boolean computeDisabled() {
        try {
            return dataSource.isDisabled();
        } catch (RuntimeException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    public final void applyTintColors() {
        // Both colours must be set or neither is applied: trackColor tints the active part of the
        // track between the thumbs and barColor tints the inactive part, each for the enabled
        // state only.
        if (TextUtils.isEmpty(trackColor) || TextUtils.isEmpty(barColor)) {
            return;
        }

        int[] activeColors = new int[]{Color.parseColor(trackColor)};
        int inactiveColor = Color.parseColor(barColor);
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};

        ColorStateList colorStateList = new ColorStateList(states, activeColors);

        slider.setTrackActiveTintList(colorStateList);

        states = new int[][]{new int[]{android.R.attr.state_enabled}};
        int[] colors = new int[]{inactiveColor};

        colorStateList = new ColorStateList(states, colors);

        slider.setTrackInactiveTintList(colorStateList);
    }

    public final void applyMargins() {
        Context context = getContext();
        AppContext appContext = (AppContext) context.getApplicationContext();
        // Each margin is resolved against the parent bounds on its axis, in the same way as the
        // view's size.
        String lMargin = getPropertyValue("lmargin");
        String tMargin = getPropertyValue("tmargin");
        String rMargin = getPropertyValue("rmargin");
        String bMargin = getPropertyValue("bmargin");
        int themeId = appContext.getThemeId();
        int v9Version = appContext.getVersionCode();

        int left = Utils.getDimensionPxWithBase(context, lMargin, themeId,
            parentLeft, parentRight);
        int top = Utils.getDimensionPxWithBase(context, tMargin, v9Version,
            parentTop, parentBottom);
        int right = Utils.getDimensionPxWithBase(context, rMargin, themeId,
            parentLeft, parentRight);
        int bottom = Utils.getDimensionPxWithBase(context, bMargin, v9Version,
            parentTop, parentBottom);

        // The cast relies on the LinearLayout.LayoutParams that buildSlider sets.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        marginParams.setMargins(left, top, right, bottom);
    }

    public final void updateValues() {
        // Loads both keyed fields onto the thumbs, adding a value only for each non-empty key. For
        // example, from 8, to 5 and max 10 raise to to 8, giving thumbs at 8 and 8; from 2 and to
        // 14 clamp to to 10.
        String fromStr = getRawStringField(fromKey);
        String toStr = getRawStringField(toKey);
        float from = NumberUtils.parseFloat(fromStr);
        float to = NumberUtils.parseFloat(toStr);

        if (to < from) {
            to = from;
        }

        if (maxValue < to) {
            to = maxValue;
        }

        ArrayList<Float> values = new ArrayList<>();

        if (!TextUtils.isEmpty(fromKey)) {
            values.add(from);
        }

        if (!TextUtils.isEmpty(toKey)) {
            values.add(to);
        }

        slider.setValues(values);
    }

    // Checks whether the value lies a whole number of steps away from the slider start
    public final boolean isOnStep(float fValue) {
        // Computes (value - valueFrom) / stepSize in decimal through Float.toString, so decimal
        // steps such as 0.1 stay exact, and the 1e-4 tolerance absorbs the remaining rounding. For
        // example, from 0 with step 0.25 and value 10 gives 40, which is on a step; step 3 gives
        // 3.333…, which is off.
        BigDecimal valueAsBD = new BigDecimal(Float.toString(fValue))
            .subtract(new BigDecimal(Float.toString(slider.getValueFrom())))
            .divide(new BigDecimal(Float.toString(slider.getStepSize())), MathContext.DECIMAL64);

        return Math.abs(Math.round(valueAsBD.doubleValue()) - valueAsBD.doubleValue()) < 1.0E-4D;
    }
}

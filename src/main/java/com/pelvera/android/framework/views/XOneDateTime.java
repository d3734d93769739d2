/*
 * Shows a data object's date/time property as a date text and/or a time text inside a horizontal
 * layout, opens date and time picker dialogs from image buttons, and sends the picked values back
 * through the base activity. It also runs a script-driven chronometer. createView copies the
 * layout arguments into fields, runs setupView once and then sets created; later Refresh calls
 * only re-run refreshFields. Loading always goes through dateBuffer and timeBuffer, which
 * setFormattedDateTime, setTimeOnly, setDate and setTime fill, and only then is that text copied
 * into dateText and timeText. The field's "type" decides the parts shown: a type starting with "D"
 * shows a date, "DT" adds a time, and a type starting with "T" whose "mask" passes
 * StringUtils.matchesMask against "Hh#:#Mm" shows only a time.
 */
package com.pelvera.android.framework.views;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatEditText;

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

import tasks.AsyncTaskRunner;
import tasks.ActionCallbacks;
import concurrent.ChronometerExecutor;
import concurrent.ThreadFactoryBuilder;

import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import activitysupport.ErrorReporter;
import app.task.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import app.views.DataTextView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.data.AttributeUtils;
import app.data.FieldStyle;

import activitysupport.ChronometerHost;
import activitysupport.ChronometerTicker;
import activitysupport.PropertyDescriptor;
import activitysupport.ObjectPropertySetter;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;
import activitysupport.AppContext;

import layout.LayoutNode;

import app.list.CachedListItem;

import lombok.SneakyThrows;

/**
 * Campo para fecha y hora
 */
@ScriptAllowed
@SuppressLint("SimpleDateFormat")
public final class XOneDateTime extends LinearLayout implements IXoneView, ObjectPropertySetter, View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, ChronometerHost {
    /**
     * createView sets created only after setupView returns, and Refresh reads it to choose between
     * full creation and a light refresh; externalEnabled is reset to true by setupView and feeds
     * resolveReadOnly.
     */
    public boolean created, externalEnabled;
    /**
     * Replaced only when createView or Refresh receives a FieldStyle, and possibly rebuilt or
     * refreshed by ensureCssItem.
     */
    public FieldStyle cssItem;

    /**
     * Looked up by id or created on demand by setupDateField and setupTimeField; either stays null
     * when the field type does not show that part.
     */
    public TextView dateText, timeText;
    /**
     * Reused when a child with id ResIds.label already exists, otherwise built in setupView when
     * "labelwidth" is positive.
     */
    public DataTextView label;

    /**
     * Computed in updateLayoutParams; during the first setupView they still hold 0, because
     * updateLayoutParams runs at its end, so new text views get MATCH_PARENT height.
     */
    public int fieldWidth, fieldHeight;
    /**
     * Name of the layout node's root, used as the view tag and as the key read from and written to
     * dataObject.
     */
    public String propName;

    /**
     * When true, new text views are disabled AppCompatEditText instances wrapped in a
     * TextInputLayout rather than plain TextViews.
     */
    public boolean floatingTooltip;

    public WebInteractionListener parentView;
    public IXoneObject dataObject;
    public LayoutNode layoutNode;

    /**
     * Grid position and margins passed unchanged to the layout, image, border and dimension
     * helpers; the factors scale the final width and height.
     */
    public int posX, posY, cellXMargin, cellYMargin;
    public int nextXFactor, nextYFactor;

    /**
     * Starts from the caller's value in createView or Refresh; resolveReadOnly can only turn it
     * from false to true.
     */
    public boolean readOnly;
    /**
     * Both frame flags are set from the nearest page ancestor in setupView and keep their previous
     * values when no such page is found.
     */
    public boolean inEditFrame;

    /**
     * When utc is set, loaded dates pass through Utils.utcToLocal before display, and a
     * date-plus-time picked in onTimeSet passes through Utils.localToUtc before dispatch.
     */
    public boolean utc, inContentFrame;

    /**
     * Hold the formatted text between loading a value and copying it into the views; they are
     * final and are emptied with setLength(0) instead of being replaced.
     */
    public final StringBuilder dateBuffer = new StringBuilder(), timeBuffer = new StringBuilder();
    public List placeHolders;
    public int currentRow;
    /**
     * Stay null while the matching pattern is empty, in which case formatting falls back to
     * Utils.formatDate or the system time format.
     */
    public SimpleDateFormat dateFormat, timeFormat;
    /**
     * localeCode is read from the field's "locale" property and turned into locale by
     * resolveLocale.
     */
    public String dateFormatPattern, timeFormatPattern, localeCode;
    public Locale locale;

    /**
     * Created lazily by startChronometer and dropped by stopChronometer; pauseChronometer and
     * resumeChronometer do nothing while either is null.
     */
    public ThreadFactoryBuilder chronometerThreads;
    public ChronometerExecutor chronometerExecutor;

    /**
     * Only builds the empty layout; children and state come later from createView.
     */
    public XOneDateTime(final Context _oContext) {
        super(_oContext);
    }

    /**
     * The application context must be an AppContext, otherwise the cast throws ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getActivity();
    }

    /**
     * Returns null when there is no data object, no property name, no value, an empty string or a
     * value of another type. A Calendar value is returned as the same instance, a Date is wrapped
     * in a new Calendar, and text is parsed with the pattern Utils.detectDateFormat picks for it.
     * A ParseException reaches the caller when the text does not fit that pattern.
     */
    private Calendar getCalendarValue() throws ParseException {
        Calendar cRet = null;

        if (null == this.dataObject)
            return cRet;

        if (TextUtils.isEmpty(this.propName))
            return cRet;

        Object o = this.dataObject.get(this.propName);

        if (null == o)
            return cRet;

        if (o instanceof Calendar)
            cRet = (Calendar) o;
        else if (o instanceof Date) {
            cRet = Calendar.getInstance();
            cRet.setTime((Date) o);
        } else if (o instanceof CharSequence) {
            String strDate = o.toString();

            if (TextUtils.isEmpty(strDate))
                return cRet;

            cRet = Calendar.getInstance();

            String strFormat = Utils.detectDateFormat(strDate);
            // The detected pattern is built without an explicit locale, so parsing uses the
            // default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(strFormat);

            Date dt = sdf.parse(strDate);

            if (null == dt)
                throw new NullPointerException("Cannot obtain date object instance from value " + strDate);

            cRet.setTime(dt);
        }

        return cRet;
    }

    /**
     * Commits any pending text edit and then opens the date dialog. doInBackground commits using
     * activity.getSelectedProp() before onPostExecute overwrites the selected property with this
     * field's name, so the earlier field's edit is saved under its own name.
     */
    public class DatePickerCallback implements AsyncTaskRunner.AsyncCallback {
        @Override
        public void onError(Exception e) {
            ((ScreenController) getContext()).handleError(e);
        }

        @Override
        public void onPostExecute() throws ParseException {
            // Marks this field and its date text as the activity's selection and clears focus
            // under the root view before showing a dialog seeded from the stored value. A
            // ParseException from createDatePickerDialog propagates out of this method.
            XoneBaseActivity activity = getBaseActivity();
            activity.setSelectedProp(propName);
            activity.setSelectedView(dateText);
            PageContainerView.clearCurrentFocus(getRootView());

            DatePickerDialog mDateDialog = createDatePickerDialog();
            mDateDialog.show();
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = getBaseActivity();

            // Only a focused view with id ResIds.editValue is committed; it is cast to EditText,
            // so that id must belong to an EditText.
            View viewHasFocus = activity.getFocusedView();

            if (null == viewHasFocus)
                return;

            int nId = viewHasFocus.getId();
            if (nId != ResIds.editValue)
                return;

            String strNewValue = ((EditText) viewHasFocus).getText().toString();
            // The new text goes into a one-element array for the activity's currently selected
            // property, with both trailing flags false.
            activity.setFieldValue(activity.getDataObject(), activity.getSelectedProp(), new Object[]{strNewValue}, false, false);
        }

        @Override
        public void onPreExecute() {
            // Pre-execution handling is left entirely to ActionCallbacks.
            ActionCallbacks.onPreExecute(this);
        }
    }

    /**
     * Same sequence as DatePickerCallback for the time dialog. It differs in two ways: errors fall
     * back to a stack trace when no activity is available, and no dialog opens while propName is
     * empty.
     */
    public class TimePickerCallback implements AsyncTaskRunner.AsyncCallback {

        @Override
        public void onError(Exception e) {
            XoneBaseActivity activity = getBaseActivity();

            if (null != activity)
                activity.handleError(e);
            else
                e.printStackTrace();

        }

        @Override
        public void onPostExecute() {
            // Unlike the early null check in onError, this path dereferences the activity without
            // checking it.
            XoneBaseActivity activity = getBaseActivity();

            if (StringUtils.isEmpty(propName))
                return;

            activity.setSelectedProp(propName);
            activity.setSelectedView(timeText);
            PageContainerView.clearCurrentFocus(getRootView());

            // createTimePickerDialog reads timeText, so the time part must have been built before
            // this runs.
            TimePickerDialog dialog = createTimePickerDialog();
            dialog.show();
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = getBaseActivity();

            View viewHasFocus = activity.getFocusedView();

            if (null == viewHasFocus)
                return;

            int nId = viewHasFocus.getId();
            if (nId != ResIds.editValue)
                return;

            String strNewValue = ((EditText) viewHasFocus).getText().toString();
            activity.setFieldValue(activity.getDataObject(), activity.getSelectedProp(), new Object[]{strNewValue}, false, false);
        }

        @Override
        public void onPreExecute() {
            ActionCallbacks.onPreExecute(this);
        }
    }

    /**
     * Caches the first lookup by ResIds.editDate; returns null when the date part was never added.
     */
    private TextView getEditDateText() {

        if (null != dateText)
            return dateText;

        dateText = findViewById(ResIds.editDate);
        return dateText;
    }

    /**
     * Same caching as getEditDateText, using the ResIds.editTime id.
     */
    private TextView getEditTimeText() {

        if (null != timeText)
            return timeText;

        timeText = findViewById(ResIds.editTime);
        return timeText;
    }

    /**
     * Gives an empty string when timeText is null or empty, so onDateSet always sends a non-null
     * time part.
     */
    private String getTimeSet() {
        CharSequence sRet = null != timeText ? timeText.getText() : null;

        sRet = TextUtils.isEmpty(sRet) ? "" : sRet;
        return sRet.toString();
    }

    /**
     * Rodear el TextView por un especializado y configurar para que se muestre con un formato similar al de MDC
     *
     * @param vText TextView/EditText a inspeccionar. Puede ser null, en cualcaso arrojará error.
     */
    static public TextInputLayout wrapInTextInputLayout(final TextView vText) {
        if (null == vText)
            throw new NullPointerException("vText cannot be null");

        Context oCtx = vText.getContext();

        TextInputLayout tilText = new TextInputLayout(oCtx);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.MATCH_PARENT);

        tilText.addView(vText, layoutParams);
        tilText.setHintAnimationEnabled(true);
        tilText.setCounterEnabled(false);
        tilText.setEndIconMode(TextInputLayout.END_ICON_NONE);

        vText.setBackgroundColor(Color.TRANSPARENT);

        return tilText;
    }

    /**
     * Returns false for a null object. Without an owner collection it uses the app's foreground
     * state. Otherwise it parses the collection property "scale-fontsize" and falls back to the
     * foreground state when the property does not parse. Checked exceptions are rethrown wrapped
     * by ExceptionWrapper.
     */
    private static boolean isScaledFontEnabled(final IXoneObject _oObject) {

        if (null == _oObject)
            return false;

        AppContext app = _oObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = _oObject.getOwnerCollection();

        if (null == collection) {
            return app.isInForeground();
        }

        try {
            return StringUtils.parseBoolean(collection.CollPropertyValue("scale-fontsize"), app.isInForeground());
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @SneakyThrows
    private void setupView() {

        // Any setExternalEnabled(false) made before createView is overwritten here, so creation
        // always starts enabled.
        externalEnabled = true;

        xoneApp app = xoneApp.getInstance();

        setOrientation(HORIZONTAL);
        setWeightSum(1);

        setTag(propName);

        // Walks up from the parent; while the view is not yet attached getParent is null and both
        // frame flags keep their values.
        ViewParent viewParent = findParentPage(getParent());

        if (viewParent instanceof EditFramePage) {
            inEditFrame = true;
            inContentFrame = false;
        } else if (viewParent instanceof ContentFramePage) {
            inEditFrame = false;
            inContentFrame = true;
        }

        // The "type" property must not be null, because startsWith is called on it unguarded.
        String strFormat = dataObject.FieldPropertyValue(propName, "type");
        // bIsOnlyTimeField is true for a type starting with "T" whose mask passes
        // StringUtils.matchesMask against "Hh#:#Mm".
        boolean bIsOnlyTimeField = strFormat.startsWith("T") && StringUtils.matchesMask("Hh#:#Mm", dataObject.FieldPropertyValue(propName, "mask"));
        dateFormatPattern = dataObject.FieldPropertyValue(propName, "date-format");
        timeFormatPattern = dataObject.FieldPropertyValue(propName, "time-format");
        localeCode = dataObject.FieldPropertyValue(propName, "locale");

        resolveLocale();
        createFormatters();

        utc = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "utc"), false);

        // A "labelwidth" that is missing or does not parse counts as 10; zero or less hides an
        // existing label and creates none.
        int nLabelWidth = Utils.parseInt(dataObject.FieldPropertyValue(propName, "labelwidth"), 10);

        boolean bHidden = ViewUtils.isHidden(dataObject, layoutNode, propName);

        resolveReadOnly();

        ViewUtils.applyLayout
                (this
                        , dataObject
                        , propName
                        , posX
                        , posY
                        , cellXMargin
                        , cellYMargin
                        , nextXFactor
                        , nextYFactor);

        ensureCssItem();

        floatingTooltip = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "floating-tooltip"), false);

        if (null == label)
            label = findViewById(ResIds.label);

        // A new label is embedded, given id ResIds.label so later setups find it, and added first
        // so it sits at the start of the row.
        if (nLabelWidth > 0 && null == label) {
            label = new DataTextView(getContext());
            label.setEmbedded(true);
            label.setId(ResIds.label);

            LayoutParams lpEditText = new LayoutParams
                    (LayoutParams.WRAP_CONTENT
                            , LayoutParams.MATCH_PARENT);

            lpEditText.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            addView(label, lpEditText);
            label.createView
                    (getContext()
                            , app
                            , parentView
                            , dataObject
                            , layoutNode
                            , Boolean.FALSE
                            , Boolean.FALSE
                            , Boolean.FALSE
                            , readOnly
                            , cssItem
                            , posX
                            , posY
                            , cellXMargin
                            , cellYMargin
                            , currentRow
                            , placeHolders
                            , nextXFactor
                            , nextYFactor);
            label.setTag(null);
        } else if (nLabelWidth > 0) {
            label.setVisibility(VISIBLE);
            label.Refresh
                    (getContext()
                            , app
                            , parentView
                            , dataObject
                            , layoutNode
                            , readOnly
                            , cssItem
                            , posX
                            , posY
                            , cellXMargin
                            , cellYMargin
                            , currentRow
                            , placeHolders
                            , nextXFactor
                            , nextYFactor);
        } else if (null != label)
            label.setVisibility(GONE);

        // Example: "D" gives a date only, "DT" a date and a time, a time-only type a time alone,
        // and a type starting with "T" that fails the mask check builds neither part.
        boolean bHasDate = strFormat.startsWith("D");
        boolean bHasTime = bIsOnlyTimeField || strFormat.equals("DT");

        Object dtToSet = dataObject.get(propName);

        // Only Date, GregorianCalendar and CharSequence values are loaded; null, an empty string
        // or other types leave both buffers as they were.
        if (null != dtToSet) {

            if (dtToSet instanceof Date) {
                Date dt = (Date) dtToSet;

                if (bIsOnlyTimeField)
                    setTimeOnly(dt);
                else
                    setFormattedDateTime(strFormat.equals("DT"), dt);
            } else if (dtToSet instanceof GregorianCalendar) {
                GregorianCalendar gc = (GregorianCalendar) dtToSet;
                Date dt = gc.getTime();

                if (bIsOnlyTimeField)
                    setTimeOnly(dt);
                else
                    setFormattedDateTime(strFormat.equals("DT"), dt);
            } else if (dtToSet instanceof CharSequence) {
                CharSequence cs = (CharSequence) dtToSet;

                if (!TextUtils.isEmpty(cs)) {
                    String strValue = cs.toString();

                    if (bIsOnlyTimeField) {
                        // For a time-only string the date buffer is emptied. With "utc" the text
                        // is parsed as "HH:mm" and converted; otherwise the raw text, such as
                        // "09:30", is shown unchanged.
                        setDate(null);

                        boolean bConsiderUtc = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "utc"), false);

                        if (bConsiderUtc) {
                            // Parsing only hours and minutes leaves the date part at the
                            // SimpleDateFormat default of 1 January 1970.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            Date dtRet = sdf.parse(strValue);

                            setTimeOnly(dtRet);

                        } else
                            setTime(strValue);
                    } else {
                        // Non-time strings are parsed with the detected pattern; a mismatch throws
                        // ParseException, which @SneakyThrows lets escape setupView.
                        String strFmt = Utils.detectDateFormat(strValue);
                        SimpleDateFormat sdf = new SimpleDateFormat(strFmt);
                        Date dtRet = sdf.parse(strValue);
                        setFormattedDateTime(strFormat.equals("DT"), dtRet);
                    }
                }
            }
        }

        if (bHasDate) {
            // A date without a time passes true for the date-only flag, which gives the date text
            // the full row weight.
            setupDateField
                    (propName
                            , dateBuffer.length() == 0 ? "" : dateBuffer.toString()
                            , !bHasTime
                            , readOnly);

            // Picker buttons are added only outside the compact layout; onClick reacts to their
            // ids ResIds.dateButton and ResIds.timeButton.
            if (!isCompactLayout()) {
                ViewUtils.applyImage
                        (this
                                , getContext()
                                , dataObject
                                , this
                                , propName
                                , ResIds.dateButton
                                , ResDrawables.dateIcon
                                , "img-date-width"
                                , "img-date-height"
                                , "img-date"
                                , readOnly
                                , posX
                                , posY
                                , cellXMargin
                                , cellYMargin);
            }

            // Text borders are applied only when at least one of the four style paddings is set.
            if (!TextUtils.isEmpty(cssItem.leftPadding)
                    || !TextUtils.isEmpty(cssItem.topPadding)
                    || !TextUtils.isEmpty(cssItem.rightPadding)
                    || !TextUtils.isEmpty(cssItem.bottomPadding)) {

                ViewUtils.applyTextBorders
                        (app
                                , getContext()
                                , dateText
                                , cssItem.leftPadding
                                , cssItem.topPadding
                                , cssItem.rightPadding
                                , cssItem.bottomPadding
                                , posX
                                , posY
                                , cellXMargin
                                , cellYMargin);

            }
        }

        if (bHasTime) {
            String strText = "";
            if (0 != timeBuffer.length())
                strText = timeBuffer.toString();

            //Si estamos en el mismo lugar y tiene fecha
            if (bHasDate && isCompactLayout())
                strText = " " + strText;

            setupTimeField(propName
                    , strText
                    , !bHasDate
                    , readOnly);

            if (!isCompactLayout()) {

                ViewUtils.applyImage
                        (this
                                , getContext()
                                , dataObject
                                , this
                                , propName
                                , ResIds.timeButton
                                , ResDrawables.timeIcon
                                , "img-time-width"
                                , "img-time-height"
                                , "img-time"
                                , readOnly
                                , posX
                                , posY
                                , cellXMargin
                                , cellYMargin);
            }

            if (!TextUtils.isEmpty(cssItem.leftPadding)
                    || !TextUtils.isEmpty(cssItem.topPadding)
                    || !TextUtils.isEmpty(cssItem.rightPadding)
                    || !TextUtils.isEmpty(cssItem.bottomPadding)) {

                ViewUtils.applyTextBorders
                        (app
                                , getContext()
                                , timeText
                                , cssItem.leftPadding
                                , cssItem.topPadding
                                , cssItem.rightPadding
                                , cssItem.bottomPadding
                                , posX
                                , posY
                                , cellXMargin
                                , cellYMargin);
            }
        }

        // Sizing needs fieldHeight and the label's layout params, so it runs after all children
        // exist; visibility is set last.
        updateLayoutParams();
        setVisibility(bHidden ? GONE : VISIBLE);
    }

    public static void setTextOnUi(final WeakReference<TextView> _tvRef, final String _sText) {
        // The weak reference lets a posted update run harmlessly when the TextView has already
        // been collected, as handled by Utils.setTextSafely.
        Utils.setTextSafely(_tvRef, _sText);
    }

    /**
     * Replaces the buffer's content; null or empty text leaves it empty.
     */
    private void setDate(CharSequence _oText) {
        dateBuffer.setLength(0);

        if (!TextUtils.isEmpty(_oText))
            dateBuffer.append(_oText);
    }

    private void setTime(CharSequence _oText) {
        timeBuffer.setLength(0);

        if (!TextUtils.isEmpty(_oText))
            timeBuffer.append(_oText);
    }

    public static void setTimeTextOnUi(final WeakReference<TextView> _tvRef, final String _sText) {
        Utils.setTextSafely(_tvRef, _sText);
    }

    /**
     * Re-applies state after Refresh without rebuilding children. A hidden field is set to GONE
     * and returns early, skipping the read-only, style and value updates. Otherwise it restyles
     * the existing text views, reloads the value, refreshes the label and then updates size,
     * picker buttons and enabled state. A part missing since creation is not added here.
     */
    private void refreshFields() {
        AppContext oApp = xoneApp.getInstance();

        if (ViewUtils.isHidden(dataObject, layoutNode, propName)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        resolveReadOnly();
        ensureCssItem();

        String appFilesPath = oApp.getAppFilesPath();

        if (null != dateText)
            AttributeUtils.applyStyle(getContext(), this, dateText, cssItem, !readOnly, isScaledFontEnabled(dataObject), appFilesPath);

        if (null != timeText)
            AttributeUtils.applyStyle(getContext(), this, timeText, cssItem, !readOnly, isScaledFontEnabled(dataObject), appFilesPath);

        // Reloads the stored value into the buffers and views, including a value now null, which
        // empties both parts.
        setPropertyValue(dataObject, propName);

        if (null != label) {
            label.Refresh
                    (getContext()
                            , oApp
                            , parentView
                            , dataObject
                            , layoutNode
                            , readOnly
                            , cssItem
                            , posX
                            , posY
                            , cellXMargin
                            , cellYMargin
                            , currentRow
                            , placeHolders
                            , nextXFactor
                            , nextYFactor);
        }

        updateLayoutParams();
        updatePickerButtons();
        updateEnabledState();
    }

    /**
     * Width and height come from the "width" and "height" properties, with the WRAP_CONTENT
     * constant as the fallback text. A negative width is replaced by a measured width for
     * "fieldsize" characters, 14 by default, using the time view if present, else the date view,
     * plus the label's layout width. A "fieldsize" of 0 keeps the negative width. Both values are
     * then scaled by the next factors.
     */
    private void updateLayoutParams() {
        /*Base width*/
        fieldWidth = Utils.parseDimension(getContext(), StringUtils.defaultIfEmpty(dataObject.FieldPropertyValue(propName, "width"), "" + LayoutParams.WRAP_CONTENT), getApp().getThemeId(), posX, cellXMargin);
        /*Base height*/
        fieldHeight = Utils.parseDimension(getContext(), StringUtils.defaultIfEmpty(dataObject.FieldPropertyValue(propName, "height"), "" + LayoutParams.WRAP_CONTENT), getApp().getVersionCode(), posY, cellYMargin);

        if (fieldWidth < 0) {
            int nFieldSize = Utils.parseInt(dataObject.FieldPropertyValue(propName, "fieldsize"), 14);

            if (nFieldSize != 0) {

                TextView oLabelTest = null != timeText ? timeText : dateText;

                fieldWidth = AttributeUtils.measureFieldWidth(oLabelTest, nFieldSize);

                if (label != null) {
                    fieldWidth += label.getLayoutParams().width;
                }
            }
        }

        int nWidth = Utils.scaleDimension(fieldWidth, nextXFactor);
        int nHeight = Utils.scaleDimension(fieldHeight, nextYFactor);

        ViewGroup.LayoutParams lp = getLayoutParams();

        // With no params yet, a XOneContentNormalView parent gets RelativeLayout params and any
        // other parent gets LinearLayout params; existing params are only resized.
        if (null == lp) {
            if (parentView instanceof XOneContentNormalView)
                lp = new RelativeLayout.LayoutParams(nWidth, nHeight);
            else
                lp = new LayoutParams(nWidth, nHeight);
        } else {
            lp.width = nWidth;
            lp.height = nHeight;
        }

        setLayoutParams(lp);
    }

    /**
     * Uses the getters so views present by id are found even when the fields are still null.
     */
    public final void updateEnabledState() {
        TextView oEdit = getEditDateText();
        TextView oTime = getEditTimeText();

        if (null != oEdit)
            oEdit.setEnabled(!readOnly);

        if (null != oTime)
            oTime.setEnabled(!readOnly);

    }

    /**
     * Formats the date with dateFormat, or with Utils.formatDate when no pattern is set. A call
     * without a time empties the time buffer. Otherwise the time is formatted with timeFormat, or
     * with Android's DateFormat.getTimeFormat, which follows the device's 12/24-hour setting. In
     * utc mode the date first passes through Utils.utcToLocal.
     */
    public final void setFormattedDateTime(final boolean _bHasTime, final Date _dt) {

        if (utc)
            Utils.utcToLocal(_dt);

        String strText = null != dateFormat ? dateFormat.format(_dt) : Utils.formatDate(getContext(), _dt);

        setDate(strText);

        if (!_bHasTime) {
            setTime(null);
            return;
        }

        String strTime = null != timeFormat ? timeFormat.format(_dt) : DateFormat.getTimeFormat(getContext()).format(_dt);
        setTime(strTime);
    }

    /**
     * Only a non-empty pattern replaces a formatter, so an empty pattern keeps any earlier one; an
     * invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public final void createFormatters() {
        if (!TextUtils.isEmpty(dateFormatPattern)) {
            dateFormat = new SimpleDateFormat(dateFormatPattern, locale);
        }

        if (!TextUtils.isEmpty(timeFormatPattern)) {
            timeFormat = new SimpleDateFormat(timeFormatPattern, locale);
        }
    }

    public final void resolveLocale() {
        locale = resolveLocale(localeCode);
    }

    /** The locale of a field's locale code; XoneBaseActivity.setFieldValue parses the control's text with it. */
    public static Locale resolveLocale(String localeCode) {
        // Example: "es" gives Locale("es"), "esES" gives language "es" and country "ES", while
        // "es_ES" (five characters) or empty text gives the default locale.
        if (TextUtils.isEmpty(localeCode)) {
            return Locale.getDefault();
        }

        int nLen = localeCode.length();
        if (nLen == 2) {
            return new Locale(localeCode);
        }

        if (nLen == 4) {
            String strLanguage = localeCode.substring(0, 2);
            String strCountry = localeCode.substring(2, 4);
            return new Locale(strLanguage, strCountry);
        }

        return Locale.getDefault();
    }

    /**
     * Always uses the system time format, ignoring timeFormat, and leaves the date buffer
     * untouched.
     */
    public final void setTimeOnly(final Date _dt) {

        if (utc)
            Utils.utcToLocal(_dt);

        String strTime = DateFormat.getTimeFormat(getContext()).format(_dt);
        setTime(strTime);
    }

    @SneakyThrows
    public final void loadValueFromObject(final IXoneObject _oObj
            , final String _strProp
            , final String _strType
            , final boolean _bTimeOnly) {
        Object oVal = _oObj.get(_strProp);

        if (oVal == null) {
            setDate(null);
            setTime(null);
            return;
        }

        if (oVal instanceof Date) {
            Date dt = (Date) oVal;
            if (_bTimeOnly) {
                setTimeOnly(dt);
                return;
            }
            setFormattedDateTime(_strType.equals("DT"), dt);
            return;
        }

        if (oVal instanceof GregorianCalendar) {
            GregorianCalendar gc = (GregorianCalendar) oVal;
            Date dt = gc.getTime();
            if (_bTimeOnly) {
                setTimeOnly(dt);
                return;
            }
            setFormattedDateTime(_strType.equals("DT"), dt);
            return;
        }

        if (oVal instanceof CharSequence) {
            String strValue = oVal.toString();
            if (TextUtils.isEmpty(strValue)) {
                setDate(null);
                setTime(null);
                return;
            }

            if (_bTimeOnly) {
                // The "utc" flag is read from the given object and property, not from the cached
                // utc field, which also affects setTimeOnly.
                boolean bConsiderUtc = StringUtils.parseBoolean(_oObj.FieldPropertyValue(_strProp, "utc"), false);
                if (bConsiderUtc) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date dt = sdf.parse(strValue);
                    setTimeOnly(dt);
                    return;
                }
                setTime(strValue);
                return;
            }

            String strFormat = Utils.detectDateFormat(strValue);
            SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
            Date dt = sdf.parse(strValue);
            setFormattedDateTime(_strType.equals("DT"), dt);
        }
    }

    /**
     * Before creation it delegates to createView with getContext() rather than _oCtx and all three
     * variant flags false. After creation it replaces the stored arguments and re-reads propName,
     * so the control can be rebound to another field, then calls refreshFields.
     */
    @Override
    public void Refresh
            (final Context _oCtx
                    , final AppContext _oApp
                    , final WebInteractionListener _oView
                    , final IXoneObject _oDataObject
                    , final LayoutNode _oLayoutRoot
                    , final Boolean _bReadOnly
                    , final PropertyDescriptor _oStyle
                    , int _nX, int _nY, int _nCellXMargin, int _nCellYMargin, int _nCurrentRow, List _oPlaceHolders, int _nNextXFactor, int _nNextYFactor) {

        if (!this.isCreated()) {
            createView
                    (getContext()
                            , _oApp
                            , _oView
                            , _oDataObject
                            , _oLayoutRoot
                            , false
                            , false
                            , false
                            , _bReadOnly
                            , _oStyle
                            , _nX, _nY, _nCellXMargin, _nCellYMargin, _nCurrentRow, _oPlaceHolders, _nNextXFactor, _nNextYFactor);
            return;
        }

        parentView = _oView;
        dataObject = _oDataObject;
        layoutNode = _oLayoutRoot;
        readOnly = _bReadOnly;

        if (_oStyle instanceof FieldStyle)
            cssItem = (FieldStyle) _oStyle;

        posX = _nX;
        posY = _nY;
        cellXMargin = _nCellXMargin;
        cellYMargin = _nCellYMargin;
        currentRow = _nCurrentRow;
        placeHolders = _oPlaceHolders;
        nextXFactor = _nNextXFactor;
        nextYFactor = _nNextYFactor;

        propName = layoutNode.getLayoutRoot().getName();

        refreshFields();
    }

    /**
     * The ticker receives this host plus the start, the optional end, the format and the
     * direction.
     */
    @Override
    public void tick(final Calendar _dStart, final Calendar _dEnd, final SimpleDateFormat _sdfFmt, final boolean _bReverse) {
        ChronometerTicker.tick(this, _dStart, _dEnd, _sdfFmt, _bReverse);
    }

    /**
     * Loads the value into the buffers and copies them into the date and time views. It writes
     * directly when already on the UI thread and otherwise posts the write to the view. The
     * assignments inside the conditions also cache the looked-up views. A part is written only
     * when the type includes it and its view exists.
     */
    @Override
    public void setPropertyValue(final IXoneObject _oObject, final String _sPropName) {

        String strType = _oObject.FieldPropertyValue(_sPropName, "type");
        boolean bIsOnlyTimeField = strType.startsWith("T") && StringUtils.matchesMask("Hh#:#Mm", _oObject.FieldPropertyValue(_sPropName, "mask"));
        boolean bIsDate = strType.startsWith("D");
        boolean bIsTime = bIsOnlyTimeField || strType.equals("DT");

        loadValueFromObject(_oObject, _sPropName, strType, bIsOnlyTimeField);

        if (bIsDate && null != (dateText = getEditDateText())) {

            String strText = "";

            if (0 != dateBuffer.length())
                strText = dateBuffer.toString();

            if (Utils.isUiThread()) {

                dateText.setText(strText);

            } else {

                final WeakReference<TextView> TextRef = new WeakReference<>(dateText);
                final String Text = strText;

                dateText.post(new Runnable() {

                    public void run() {
                        setTextOnUi(TextRef, Text);
                    }
                });
            }
        }

        if (bIsTime && null != (timeText = getEditTimeText())) {

            String strText = "";

            if (0 != timeBuffer.length())
                strText = timeBuffer.toString();

            //Si estamos en el mismo lugar y tiene fecha
            if (bIsDate && isCompactLayout())
                strText = " " + strText;

            if (Utils.isUiThread()) {

                timeText.setText(strText);

            } else {

                final WeakReference<TextView> TextRef = new WeakReference<>(timeText);
                final String Text = strText;

                timeText.post(new Runnable() {
                    @Override
                    public void run() {
                        setTimeTextOnUi(TextRef, Text);
                    }
                });
            }
        }
    }

    /**
     * Stores the arguments, derives propName from the layout root and builds the view. Because
     * created is set after setupView, an exception there leaves created false, and the next
     * Refresh attempts full creation again.
     */
    @Override
    public void createView
            (final Context _oCtx
                    , final AppContext _oApp
                    , final WebInteractionListener _oView
                    , final IXoneObject _oDataObject
                    , final LayoutNode _oLayoutRoot
                    , Boolean _bIsVariant
                    , Boolean _bMyFirstPlaceHolder
                    , final Boolean _bInsideTableCtrl
                    , final Boolean _bReadOnly
                    , final PropertyDescriptor _oStyle
                    , final int _nX
                    , final int _nY
                    , final int _nCellXMargin
                    , final int _nCellYMargin
                    , final int _nCurrentRow
                    , final List _oPlaceHolders
                    , final int _nNextXFactor
                    , final int _nNextYFactor) {

        parentView = _oView;
        dataObject = _oDataObject;
        layoutNode = _oLayoutRoot;
        readOnly = _bReadOnly;

        if (_oStyle instanceof FieldStyle)
            cssItem = (FieldStyle) _oStyle;

        posX = _nX;
        posY = _nY;
        cellXMargin = _nCellXMargin;
        cellYMargin = _nCellYMargin;
        currentRow = _nCurrentRow;
        placeHolders = _oPlaceHolders;
        nextXFactor = _nNextXFactor;
        nextYFactor = _nNextYFactor;

        propName = layoutNode.getLayoutRoot().getName();

        setupView();

        created = true;
    }

    /**
     * Seeds the dialog from the stored value, or from now when there is none. Calendar's
     * zero-based MONTH matches the zero-based month DatePickerDialog expects. The theme depends on
     * the data object and property.
     */
    public DatePickerDialog createDatePickerDialog() throws ParseException {
        Calendar dCal = getCalendarValue();

        if (dCal == null)
            dCal = Calendar.getInstance();

        int nTheme = XoneBaseActivity.getDatePickerTheme(dataObject, propName);

        DatePickerDialog dDialog = new DatePickerDialog(getContext(), nTheme, this, dCal.get(Calendar.YEAR),
                dCal.get(Calendar.MONTH),
                dCal.get(Calendar.DAY_OF_MONTH));

        return dDialog;
    }

    @Override
    public <T extends ScreenController> T getActivity() {
        // Unchecked cast: the caller's expected type must match the actual context.
        return (T) getContext();
    }

    @Override
    public ExecutorService getChronometerExecutor() {
        return chronometerExecutor;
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
    public String getPropName() {
        return propName;
    }

    /**
     * Returns the time view, which is null for a date-only field.
     */
    @Override
    public TextView getRealTextView() {
        return timeText;
    }

    /**
     * Adds the date view on first use. Row weights: a date-only field gets 1. With a time, the
     * date gets 0 in the compact layout, where the time takes 1, or 0.5 otherwise, where the time
     * also takes 0.5 against the weight sum of 1. Text and style are applied on every call.
     */
    public final void setupDateField(final String _strFieldName, String _strText, boolean _bDateOnly, final boolean _bIsReadOnly) {

        dateText = getEditDateText();

        if (null == dateText) {
            // The edit-text variant is disabled so it displays the value without accepting typing.
            if (floatingTooltip) {
                dateText = new AppCompatEditText(getContext());
                dateText.setEnabled(false);
            } else
                dateText = new TextView(getContext());

            dateText.setId(ResIds.editDate);

            int nHeight = (fieldHeight >= 0) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, nHeight);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            if (isCompactLayout()) {

                if (_bDateOnly) {
                    lp.weight = 1;
                } else {
                    lp.weight = 0;
                }
            } else {

                if (_bDateOnly) {
                    lp.weight = 1;
                } else {
                    lp.weight = 0.5f;
                }
            }

            // When wrapped, the layout params apply to the TextInputLayout rather than to the text
            // view.
            if (floatingTooltip)
                addView(wrapInTextInputLayout(dateText), lp);
            else
                addView(dateText, lp);
        }

        dateText.setTag(_strFieldName);

        if (TextUtils.isEmpty(_strText))
            dateText.setText("");
        else
            dateText.setText(_strText);

        final xoneApp oApp = xoneApp.getInstance();

        AttributeUtils.applyStyle
                (getContext()
                        , this
                        , dateText
                        , cssItem
                        , !_bIsReadOnly
                        , isScaledFontEnabled(dataObject)
                        , oApp.getAppFilesPath());
    }

    /**
     * Reads the hour and minute from the trimmed time text, so the compact leading space does not
     * matter, or from the current time when the text is empty. With a "time-interval" above 1 the
     * minute is divided by it: interval 15 and 10:45 pass 3 as the minute. The "time-mode"
     * property picks the theme, and the dialog always uses 24-hour view.
     */
    public TimePickerDialog createTimePickerDialog() {
        int nInterval = NumberUtils.parseInt(dataObject.FieldPropertyValue(propName, "time-interval"), 1);
        int nMode = NumberUtils.parseInt(dataObject.FieldPropertyValue(propName, "time-mode"), 0);

        int nHour, nMin;
        CharSequence csTime = timeText.getText();

        if (!TextUtils.isEmpty(csTime)) {
            String strTime = csTime.toString().trim();
            nHour = Utils.getTimeField(strTime, 0);
            nMin = Utils.getTimeField(strTime, 1);
        } else {
            Calendar dNow = Calendar.getInstance();
            nHour = dNow.get(Calendar.HOUR_OF_DAY);
            nMin = dNow.get(Calendar.MINUTE);
        }

        int nTheme = XoneBaseActivity.getTimePickerTheme(nMode);

        nMin = (nInterval > 1) ? nMin / nInterval : nMin;

        return new TimePickerDialog(getContext(), nTheme, this, nHour, nMin, true);
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Same creation pattern as setupDateField. The time gets weight 1 when alone or in the compact
     * layout, and 0.5 beside the date otherwise.
     */
    public final void setupTimeField(final String _strFieldName, String _strText, boolean _bTimeOnly, final boolean _bIsReadOnly) {
        timeText = getEditTimeText();

        if (null == timeText) {
            if (floatingTooltip) {
                timeText = new AppCompatEditText(getContext());
                timeText.setEnabled(false);
            } else
                timeText = new TextView(getContext());

            timeText.setId(ResIds.editTime);

            int nHeight = (fieldHeight >= 0) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, nHeight);
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            if (isCompactLayout())
                lp.weight = 1;
            else {
                if (_bTimeOnly)
                    lp.weight = 1;
                else
                    lp.weight = 0.5f;
            }

            if (floatingTooltip)
                addView(wrapInTextInputLayout(timeText), lp);
            else
                addView(timeText, lp);
        }

        timeText.setTag(_strFieldName);
        timeText.setText(_strText);

        final xoneApp oApp = xoneApp.getInstance();

        AttributeUtils.applyStyle(getContext(), this, timeText, cssItem, !_bIsReadOnly, isScaledFontEnabled(dataObject), oApp.getAppFilesPath());
    }

    /**
     * Returns the first EditFramePage or ContentFramePage ancestor, or null when the chain ends
     * first.
     */
    public final ViewParent findParentPage(final ViewParent _oViewParent) {

        if (null == _oViewParent)
            return null;

        if (_oViewParent instanceof EditFramePage)
            return _oViewParent;
        if (_oViewParent instanceof ContentFramePage)
            return _oViewParent;

        return findParentPage(_oViewParent.getParent());
    }

    /**
     * Invoca notificación en caso de estar enlazado a dato remoto
     *
     * @param _oObj Objeto con datos
     * @param _asVal valores (en orden) por emitir
     */
    public final void notifyLinkedRecord(final CachedListItem _oObj, final String... _asVal) {
        IXoneObject dataObject = _oObj.getDataObject();

        if (null == dataObject)
            return;

        IXoneCollection implementContainer = dataObject.getOwnerCollection();

        if (null == implementContainer)
            return;

        IXoneObject remoteObject = implementContainer.get(_oObj.getType());

        getBaseActivity().dispatchDataAction(remoteObject, propName, _asVal, false);
    }

    @Override
    public void onClick(View view) {

        // Only the two picker button ids react, and each click starts a new AsyncTaskRunner.
        int nId = view.getId();

        if (nId == ResIds.dateButton) {
            new AsyncTaskRunner
                    (new DatePickerCallback())
                    .execute();
        } else if (nId == ResIds.timeButton) {
            new AsyncTaskRunner
                    (new TimePickerCallback())
                    .execute();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        try {
            // Calendar.set(year, month, day) keeps the current time of day and changes only the
            // date fields.
            Calendar c = Calendar.getInstance();

            c.set(year, month, dayOfMonth);

            String sDate;

            if (dateFormat != null) {
                sDate = dateFormat.format(c.getTime());
            } else {
                sDate = Utils.formatCalendarDate(getContext(), c);
            }

            // The displayed time, which may carry the compact leading space, is sent together with
            // the new date.
            String sTime = getTimeSet();

            // A CachedListItem data object also receives a linked-record notification after the
            // dispatch. The date text is written directly only when the field has no "onchange"
            // property.
            getBaseActivity().dispatchDataAction(dataObject, propName, new String[]{sDate, sTime}, false);

            if (dataObject instanceof CachedListItem) {
                notifyLinkedRecord((CachedListItem) dataObject, sDate, sTime);
            }

            if (StringUtils.isEmpty(dataObject.FieldPropertyValue(propName, "onchange")))
                dateText.setText(sDate);

        } catch (Exception e) {
            // Any failure, including a missing activity, is reported rather than thrown back into
            // the dialog.
            ErrorReporter.report(getActivity().getHandler(), "", e, xoneApp.getAppData());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        /*Set to stop chronometer since this object may no longer exist*/
        stopChronometer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            int nInterval = NumberUtils.parseInt(dataObject.FieldPropertyValue(propName, "time-interval"), 1);
            // The returned point holds the interval-adjusted hour in x and minute in y, each
            // padded to width 2 by Utils.padLeft before joining with a colon.
            Point retPoint = XoneBaseActivity.adjustTimeToInterval(hourOfDay, minute, nInterval);
            StringBuilder sbTime = new StringBuilder();

            sbTime.append(Utils.padLeft(String.valueOf(retPoint.x), 2));
            sbTime.append(":").append(Utils.padLeft(String.valueOf(retPoint.y), 2));

            // Time-only fields dispatch the time alone. Other fields combine it with the displayed
            // date text.
            if (dataObject.FieldPropertyValue(propName, "type").startsWith("T") && StringUtils.matchesMask("Hh#:#Mm", dataObject.FieldPropertyValue(propName, "mask"))) {
                getBaseActivity().dispatchDataAction(dataObject, propName, new String[]{sbTime.toString()}, false);

                if (dataObject instanceof CachedListItem) {
                    notifyLinkedRecord((CachedListItem) dataObject, sbTime.toString());
                }

            } else {
                CharSequence sDate;
                sDate = dateText.getText();

                // In utc mode the date and time texts are parsed together, converted with
                // Utils.localToUtc, and sent as one formatted value; otherwise the date and time
                // go out as two values.
                if (utc) {
                    Date dt = Utils.parseDate(getContext(), String.format("%s %s", sDate, sbTime));
                    Utils.localToUtc(dt);

                    sDate = Utils.formatDate(getContext(), dt);
                    getBaseActivity().dispatchDataAction(dataObject, propName, new String[]{sDate.toString()}, false);
                } else {
                    getBaseActivity().dispatchDataAction(dataObject, propName, new String[]{sDate.toString(), sbTime.toString()}, false);
                }

                if (dataObject instanceof CachedListItem) {
                    notifyLinkedRecord((CachedListItem) dataObject, sDate.toString(), sbTime.toString());
                }
            }
            // As in onDateSet, the time text is written directly only without an "onchange"
            // property.
            if (StringUtils.isEmpty(dataObject.FieldPropertyValue(propName, "onchange")))
                timeText.setText(sbTime.toString());
        } catch (Exception e) {
            ErrorReporter.report(getActivity().getHandler(), "", e, xoneApp.getAppData());
        }
    }

    @ScriptAllowed
    @Keep
    public void pauseChronometer() {
        // Only pauses a running chronometer; nothing is queued when none has started.
        if (null != chronometerExecutor && null != chronometerThreads)
            chronometerThreads.pause();
    }

    /**
     * Indica si el control está dentro de un ContentFramePage y en readonly
     */
    public final boolean isCompactLayout() {
        return inContentFrame && readOnly;
    }

    @ScriptAllowed
    @Keep
    public void resumeChronometer() {
        // Mirrors pauseChronometer; resumes only when both chronometer references exist.
        if (null != chronometerExecutor && null != chronometerThreads)
            chronometerThreads.resume();
    }

    @Override
    public void setExternalEnabled(boolean _bEnabled) {
        // Takes effect at the next resolveReadOnly, in refreshFields; setupView resets it to true.
        externalEnabled = _bEnabled;
    }

    /**
     * Arranca cronómetro
     *
     * @param _oArgs [0] Opciones a utilizar
     *               <h5>Opciones</h5>
     *               <dl>
     *               <dt>fromDate</dt>
     *               <dd>Fecha de inicio. Default la fecha actual</dd>
     *               <dt>toDate</dt>
     *               <dd>Fecha de fin. Default null.</dd>
     *               <dt>reverse</dt>
     *               <dd>Boolean. Por default false.</dd>
     *               <dt>dateFormat</dt>
     *               <dd>Opcional. Cadena de formato de la fecha. Default 'mm:ss'</dd>
     *               </dl>
     */
    @ScriptAllowed
    @Keep
    public void startChronometer(Object... _oArgs) {
        // Accepts zero or one argument. A missing options object becomes an empty NativeObject, so
        // every option falls back to its default.
        Utils.checkArgumentCount("StartChronometer", _oArgs, 0, 1);

        NativeObject opts = (NativeObject) Utils.getArgument(_oArgs, 0, null);

        if (null == opts)
            opts = new NativeObject();

        /*Fecha inicial*/

        Scriptable oFromDate = (Scriptable) ScriptObjectUtils.getProperty(opts, "fromDate", null);
        Scriptable oToDate = (Scriptable) ScriptObjectUtils.getProperty(opts, "toDate", null);
        String strDateTimeFormat = (String) ScriptObjectUtils.getProperty(opts, "dateFormat", "mm:ss");
        boolean bReverse = ScriptObjectUtils.getBoolean(opts, "reverse", false);

        /*Convierto las fechas*/

        Calendar dFromToUse;

        // Without "fromDate" the start is now, passed through CalendarUtils.normalize; without
        // "toDate" the end stays null.
        if (null != oFromDate)
            dFromToUse = ScriptConverters.toCalendar(oFromDate);
        else {
            dFromToUse = Calendar.getInstance();
            CalendarUtils.normalize(dFromToUse);
        }

        Calendar dToToUse = null;

        if (null != oToDate)
            dToToUse = ScriptConverters.toCalendar(oToDate);

        // A missing "dateFormat" defaults to "mm:ss", while an explicitly empty one is rejected
        // here.
        if (TextUtils.isEmpty(strDateTimeFormat))
            throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");

        final SimpleDateFormat sdfFormat = new SimpleDateFormat(strDateTimeFormat);

        final Calendar dFrom = dFromToUse;
        final Calendar dTo = dToToUse;
        final boolean bEnableInvert = bReverse;

        // A new single-thread executor is built when none exists or the last one was shut down;
        // otherwise each call submits another tick task to the same executor.
        if (null == chronometerExecutor || chronometerExecutor.isShutdown()) {
            chronometerThreads = new ThreadFactoryBuilder().setThreadCount(1).setName("ChronometerThread");
            chronometerExecutor = new ChronometerExecutor(chronometerThreads);
        }

        final XOneDateTime self = this;

        chronometerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                self.runChronometerTick(dFrom, dTo, sdfFormat, bEnableInvert);
            }
        });
    }

    @ScriptAllowed
    @Keep
    public void stopChronometer() {
        // shutdownNow on the executor interrupts running tasks; failures are only printed. Both
        // references are cleared so pause and resume become no-ops and the next start builds a new
        // executor.
        if (null != chronometerExecutor) {
            try {
                chronometerExecutor.shutdownNow();
            } catch (Exception _e) {
                _e.printStackTrace();
            }

            chronometerExecutor = null;
        }

        if (null != chronometerThreads)
            chronometerThreads = null;
    }

    /**
     * Runs on the chronometer executor and simply forwards to tick.
     */
    public final void runChronometerTick(final Calendar _dStart, final Calendar _dEnd, final SimpleDateFormat _sdfFmt, final boolean _bReverse) {
        tick(_dStart, _dEnd, _sdfFmt, _bReverse);
    }

    /**
     * Muestra u oculta los botones de fecha y hora según readonly
     */
    public final void updatePickerButtons() {

        ImageButton ibButtonDate, ibButtonTime;

        ibButtonDate = findViewById(ResIds.dateButton);
        ibButtonTime = findViewById(ResIds.timeButton);

        // Read-only hides both picker buttons; editable shows them. Buttons never created are
        // skipped.
        int nVisibility = readOnly ? View.GONE : View.VISIBLE;

        if (null != ibButtonDate) {
            ibButtonDate.setVisibility(nVisibility);
        }

        if (null != ibButtonTime) {
            ibButtonTime.setVisibility(nVisibility);
        }
    }

    /**
     * For an XoneBaseView data object only an existing style is refreshed, so a null style stays
     * null. Otherwise an active app always rebuilds the style from the layout root. An inactive
     * app refreshes an existing style, or creates one when none exists.
     */
    public final void ensureCssItem() {

        if (dataObject instanceof XoneBaseView) {

            if (null != cssItem)
                AttributeUtils.refreshFieldStyle(dataObject, cssItem, propName);
        } else {

            if (getApp().isActive())
                cssItem = new FieldStyle(dataObject, layoutNode.getLayoutRoot(), 1);
            else if (null != cssItem)
                AttributeUtils.refreshFieldStyle(dataObject, cssItem, propName);
            else
                cssItem = new FieldStyle(dataObject, layoutNode.getLayoutRoot(), 1);
        }
    }

    /**
     * Determina si el control es de solo lectura
     */
    public final void resolveReadOnly() {

        // Once readOnly is true it stays true. Example: with the caller passing false and
        // externalEnabled false, readOnly becomes true without consulting
        // ViewUtils.isReadOnlyField.
        if (!readOnly)
            readOnly = !externalEnabled;

        if (!readOnly) {
            readOnly = ViewUtils.isReadOnlyField(dataObject, layoutNode, propName);
        }
    }

}

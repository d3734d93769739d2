/*
 * A horizontal LinearLayout that shows one property of a data object as a text field, which can be
 * edited or read-only. The field can have a label on either side, a TextInputLayout wrapper for
 * floating hints, counters and end icons, and phone and barcode buttons after it. createView
 * stores the layout inputs and runs initView once; after that, each Refresh stores new inputs and
 * runs applyProperties, which re-derives state, style and value on the children that already
 * exist. Every get*Property helper reads dataObject.FieldPropertyValue keyed by propName, so
 * propName must be set before any of them runs. Text-change and editor-action events become script
 * callbacks on AsyncTask.SERIAL_EXECUTOR, script-callable setters move their work to the UI
 * thread, and a chronometer executor runs until stopChronometer or detach.
 */
package com.pelvera.android.framework.views;

import app.data.KeyValue;
import app.data.AttributeUtils;
import app.data.FieldStyle;
import app.events.BindingList;
import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;
import app.task.ViewUtils;
import app.ui.drawable.BorderDrawable;
import app.views.BaseTextView;
import app.views.DataTextView;
import widgets.LollipopEditText;
import widgets.LollipopMultiLineView;
import widgets.LollipopSingleLineView;
import widgets.PlainEditText;
import input.ActionModeCallback;
import input.EditorActionListener;
import input.NumericKeyListener;

import activitysupport.AppContext;
import activitysupport.ChronometerHost;
import activitysupport.ChronometerTicker;
import activitysupport.DragMarginCalculator;
import activitysupport.ErrorReporter;
import activitysupport.FloatingView;
import activitysupport.ObjectListView;
import activitysupport.ObjectPropertySetter;
import activitysupport.PropertyDescriptor;
import activitysupport.ScreenController;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNodeList;
import activitysupport.XoneBaseView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import layout.LayoutNode;

import actions.ActionDefinition;

import concurrent.ChronometerExecutor;
import concurrent.ThreadFactoryBuilder;
import threading.UiThreadRunner;

import utils.CalendarUtils;
import common.FilePaths;
import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ReflectionUtils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnEditorAction;
import com.pelvera.android.script.events.EventOnTextChanged;
import com.pelvera.android.script.events.EventOnTextLengthChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

@com.pelvera.annotations.ScriptAllowed
public final class XOneEditText extends LinearLayout implements IXoneView,
		ObjectPropertySetter, NestedScrollingChild,
		IXoneViewInfo, FloatingView, TextView.OnEditorActionListener, TextWatcher, ChronometerHost {

	/**
	 * Pixel sizes computed once, when the class loads, from the application instance's display
	 * metrics. They are the inner offset and the total shrink for the generated pressed-state
	 * icons in createBarcodeButton and createPhoneButton.
	 */
	public static final int smallPadding = (int)Utils.dpToPx(xoneApp.getInstance(), 4);
	public static final int largePadding = (int)Utils.dpToPx(xoneApp.getInstance(), 8);
	/**
	 * The three event names are looked up with dataObject.getEventCallback(name, propName) in
	 * initView; a non-null result turns on the matching listener path.
	 */
	private static final String TAG_EVENT_TEXT_CHANGED = "ontextchanged";
	private static final String TAG_EVENT_TEXT_LENGTH_CHANGED = "ontextlengthchanged";
	private static final String TAG_EVENT_EDITOR_ACTION = "oneditoraction";

	/**
	 * The object whose property this view shows; every property read and every event object is
	 * built from it.
	 */
	public IXoneObject dataObject;
	public WebInteractionListener viewListener;
	public LayoutNode propertyInfo;

	/**
	 * Created by createTextField; its concrete class depends on locked, autocomplete and the
	 * floating flags, which is why later code tests instanceof EditText or AutoCompleteTextView
	 * before type-specific calls.
	 */
	public TextView textView;
	public DataTextView labelView;
	public ImageView barcodeView;
	public ImageButton phoneButton;

	public FieldStyle fieldStyle;
	/**
	 * Passed on unchanged to the label's createView; Refresh sends false for all three on the
	 * first call.
	 */
	public boolean labelVisible;
	public boolean countVisible;
	public boolean hintVisible;
	/**
	 * readOnly controls enabling and focus; locked is readOnly or the "locked" property and
	 * decides whether a read-only field stays enabled so it can scroll.
	 */
	public boolean readOnly;
	public boolean locked;

	/**
	 * Layout inputs given by createView and Refresh and passed on to size, padding, layout and
	 * label calls; the two percent values scale the computed sizes through Utils.percentOf.
	 */
	public int parentWidth;
	public int parentHeight;
	public int parentMaxWidth;
	public int parentMaxHeight;
	public int labelWidthMode;
	/**
	 * Received from the caller and only passed on to the label view; autocomplete entries come
	 * from properties instead.
	 */
	public List suggestions;
	public int widthPercent;
	public int heightPercent;

	/**
	 * fieldWidth and fieldHeight are pixel sizes resolved from the style; extraWidth adds up the
	 * label and button widths and is subtracted when the text field width is set.
	 */
	public int fieldWidth;
	public int fieldHeight;
	public int extraWidth;

	/**
	 * Set at the end of createView; until it is true, Refresh delegates to createView instead of
	 * applyProperties.
	 */
	public boolean created;
	/**
	 * initView resets this to true; a false value set later through setExternalEnabled makes the
	 * next applyProperties treat the field as read-only.
	 */
	public boolean externalEnabled;
	/**
	 * True inside an ObjectListView; onTouchEvent then starts no nested scroll.
	 */
	public boolean scrollingDisabled;
	public DragMarginCalculator viewInfo;

    public String propName;
	public String typeName;
	public boolean floating;
	/**
	 * Only consulted below API 21; newer levels use the nested scrolling built into View.
	 */
	public final NestedScrollingChildHelper nestedScrollHelper = new NestedScrollingChildHelper(this);

	/**
	 * Either callback being non-null makes initView and the refresh paths register this view as
	 * the field's TextWatcher.
	 */
	public BindingList textChangedCallback;
	public BindingList textLengthChangedCallback;

	/**
	 * Read from "with-phone-permission" when the phone button is built and exposed through
	 * isWithPhonePermission.
	 */
	public boolean withPhonePermission;

	/**
	 * Text before the current edit, saved by beforeTextChanged so onTextChanged can give old and
	 * new text to the script event.
	 */
	public String previousText;
	/** The text that the field last showed for its value: other text in it was typed. */
	public CharSequence shownValue;

	/**
	 * Both are created lazily by startChronometer and cleared together by stopChronometer; pause
	 * and resume act only when both are set.
	 */
	public ChronometerExecutor chronometerExecutor;
	public ThreadFactoryBuilder chronometerThread;

	/**
	 * nextFocusName holds the tag (a property name) of the field that Next or Enter should focus.
	 */
	public BindingList editorActionCallback;
	public String nextFocusName;

	/**
	 * Any of these being true makes hasFloatingLayout true, which wraps the field in a
	 * TextInputLayout.
	 */
	public boolean floatingTooltip;
	public boolean autocomplete;
	public boolean showCounter;
	public boolean showPasswordToggle;
	public boolean showClearToggle;

	/**
	 * Defaults to true from "undo-button"; in createTextField an editable, non-autocomplete field
	 * without floating layout gets the multi-line view when this is true and a LollipopEditText
	 * when false.
	 */
	public boolean undoButton;

	/**
	 * Only the superclass constructor runs; the view has no children until createView calls
	 * initView.
	 */
	public XOneEditText(Context context) {
		super(context);
	}

	/**
	 * Factories for the field classes that createTextField chooses between; each returns a new
	 * view built on the context it is given.
	 */
	public static LollipopEditText createLollipopEditText(Context context, boolean lollipopHack) {
		LollipopEditText editText = new LollipopEditText(context);
		editText.setLollipopHack(lollipopHack);
		return editText;
	}

	public static PlainEditText createPlainEditText(Context context) {
		return new PlainEditText(context);
	}

	public static BaseTextView createAutoSizeEditText(Context context) {
		BaseTextView editText = new BaseTextView(context);
		editText.setAutoSize(true);
		return editText;
	}

	public static AutoCompleteTextView createAutoCompleteView(Context context) {
        return new AutoCompleteTextView(context);
	}

	public static LollipopMultiLineView createLollipopMultiLineView(Context context, boolean lollipopHack) {
		LollipopMultiLineView multiLineView = new LollipopMultiLineView(context);
		multiLineView.setLollipopHack(lollipopHack);
		return multiLineView;
	}

	public static LollipopSingleLineView createLollipopSingleLineView(Context context, boolean lollipopHack) {
		LollipopSingleLineView singleLineView = new LollipopSingleLineView(context);
		singleLineView.setLollipopHack(lollipopHack);
		return singleLineView;
	}

	/**
	 * Target of the runnable posted by setPropertyValue off the main thread; the field is passed
	 * to Utils.setTextSafe through the weak reference.
	 */
	public static void setTextOnView(WeakReference textView, CharSequence text) {
		Utils.setTextSafe(textView, text);
	}

	public static void setHintOnLayout(TextInputLayout textViewLayout, String text) {
		textViewLayout.setHint(text);
	}

	/**
	 * Used from the runnable posted in setInputType, with the text length captured before posting.
	 */
	public static void applyInputType(EditText textView, Integer type, int fixedTextLength) {
		XoneBaseActivity.applyInputType(textView, type, fixedTextLength);
	}

	/**
	 * Every text field is built on a Theme_DeviceDefault wrapper around this view's context, so
	 * the field takes its styling from the device default theme and not from the host activity.
	 */
	private Context getNewThemedContext() {
		return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault);
	}

	/**
	 * The field may be a direct child of the TextInputLayout or one level below it inside an
	 * intermediate container, so both the parent and the grandparent are checked; the result is
	 * null when neither matches.
	 */
	private TextInputLayout getParentTextInputLayout() {
		ViewParent parent = textView.getParent();
		if (parent instanceof TextInputLayout)
			return (TextInputLayout)parent;

		if (parent == null)
			return null;

		parent = parent.getParent();
		return parent instanceof TextInputLayout ? (TextInputLayout)parent : null;
	}

	/**
	 * InputFilter body for the "lower" property. It returns null, which keeps the input as typed,
	 * unless source[start,end) has an uppercase letter; then it returns that range lowercased.
	 * Typing "Ab" gives "ab", while "ab" gives null.
	 */
	public static CharSequence lowerCaseFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; i++) {
			if (Character.isUpperCase(source.charAt(i))) {
				// Only the inserted range is copied, because the filter's return value replaces
				// exactly that range; the lowercasing uses the default locale.
				char[] v = new char[end - start];
				TextUtils.getChars(source, start, end, v, 0);
				String s = new String(v).toLowerCase(Locale.getDefault());

				// Spans of the typed range are copied to offset 0 of the new string, so styling
				// that came with pasted text is kept.
				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(s);
					TextUtils.copySpansFrom((Spanned)source, start, end, null, sp, 0);
					return sp;
				}

				return s;
			}
		}

		return null; // keep original
	}

	/**
	 * Recomputes fieldWidth and fieldHeight from the current style and writes percent-scaled
	 * values into this view's own layout params. It then sizes the label and reapplies min and max
	 * height, so it must run after fieldStyle is set.
	 */
	private void refreshSizes()	{
		final Context context = getContext();
		xoneApp app = xoneApp.getInstance();
		// An empty style width or height falls back to the string "-2" before it is resolved
		// against the screen and parent sizes.
		String width = StringUtils.emptyToDefault(fieldStyle.width, "-2");
		String height = StringUtils.emptyToDefault(fieldStyle.height, "-2");

		int screenWidth = app.getScreenWidth();
		int screenHeight = app.getScreenHeight();

		fieldWidth = Utils.getDimensionPxWithBaseAll(context, width, screenWidth, parentWidth, parentMaxWidth);
		fieldHeight = Utils.getDimensionPxWithBaseAll(context, height, screenHeight, parentHeight, parentMaxHeight);

		final ViewGroup.LayoutParams parentLayoutParams = getLayoutParams();

		if (parentLayoutParams != null) {
			final int itemWidth = Utils.percentOf(fieldWidth, widthPercent);
			final int itemHeight = Utils.percentOf(fieldHeight, heightPercent);

			// setLayoutParams requests a new layout, so it is called only when a size actually
			// changed.
			if (parentLayoutParams.width != itemWidth || parentLayoutParams.height != itemHeight) {
				parentLayoutParams.width = itemWidth;
				parentLayoutParams.height = itemHeight;
				setLayoutParams(parentLayoutParams);
			}
		}

		// A zero or negative height leaves the label at its own size.
		if (fieldHeight > 0) {
			if (labelView != null)
				labelView.setHeight(fieldHeight);
		}

		applyHeightLimits();
	}

	/**
	 * Returns false only for a ShapeDrawable that is neither a BorderDrawable nor an
	 * InsetDrawable; every other drawable gives true.
	 */
	public static boolean isNotShapeDrawable(Drawable backgroundDrawable) {
		return backgroundDrawable instanceof BorderDrawable ||
				backgroundDrawable instanceof InsetDrawable ||
				!(backgroundDrawable instanceof ShapeDrawable);
	}

	/**
	 * The refresh path: it repeats the later half of initView (read-only state, style, label,
	 * value, sizes, focus and padding) on the children that already exist, without building new
	 * ones. Refresh has already stored readOnly from its argument before this runs.
	 */
	private void applyProperties() {
		// This local shadows the field; the rules below change only the local, and the locked
		// field keeps the value from initView.
		boolean locked = readOnly | getBooleanProperty("locked", false);
		final boolean numeric = getBooleanProperty("numeric", false);

		String inputType = StringUtils.normalize(getStringProperty("input-type"));
		final boolean clearText = ViewUtils.isClearText(dataObject, propertyInfo, propName);
		boolean selectAllOnFocus = getBooleanProperty("select-all-text-on-focus", true);

		// Order matters: an external disable comes first, then the data rule. Only the data rule
		// also forces locked. For example, readOnly false, externalEnabled true and isReadOnly
		// true give readOnly true and locked true, so the field is disabled and gets no scrolling
		// movement method.
		if (!readOnly)
			readOnly = !externalEnabled;

		if (!readOnly) {
			readOnly = ViewUtils.isReadOnly(dataObject, propertyInfo, propName);
			if (readOnly)
				locked = true;
		}

		ViewUtils.applyLayout(this, dataObject, propName, parentWidth, parentHeight, parentMaxWidth, parentMaxHeight, widthPercent, heightPercent);

		// For plain data objects the style is rebuilt from the property node while the app is
		// active; otherwise an existing style is refreshed in place, or a new one is made when
		// there is none.
		if (!(dataObject instanceof XoneBaseView)) {
			AppContext app = getApp();
			if (app.isActive())
				fieldStyle = new FieldStyle(dataObject, propertyInfo.getPropertyNode(), 1);
			else if (fieldStyle != null)
				AttributeUtils.refreshFieldStyle(dataObject, fieldStyle, propName);
			else
				fieldStyle = new FieldStyle(dataObject, propertyInfo.getPropertyNode(), 1);
		}

		final Context context = getContext();
		xoneApp app = xoneApp.getInstance();

		// The label is refreshed with the same read-only state and layout inputs, so it follows
		// the field's state.
		if (labelView != null) {
			labelView.Refresh(context, app, viewListener, dataObject, propertyInfo, readOnly, fieldStyle, parentWidth, parentHeight, parentMaxWidth, parentMaxHeight, labelWidthMode, suggestions, widthPercent, heightPercent);
		}

		// Autocomplete entries are reloaded on every refresh, replacing the adapter.
		if (autocomplete)
			loadAutocompleteSuggestions();

		// The value is set before sizing and styling. The fieldWidth that refreshSizes computes is
		// used for the text width after the style step, minus extraWidth: fieldWidth 600 with
		// extraWidth 296 gives a 304 px field.
		setPropertyValue(dataObject, propName);
		refreshSizes();

		// XoneBaseView objects are styled from their action definition; all other objects get the
		// text style, which can resolve resources under the app files path.
		final boolean allowFontScaling = isScaledFontSize();
		if (dataObject instanceof XoneBaseView) {
			ActionDefinition actionDef = ((XoneBaseView)dataObject).getActionDefinition();
			boolean isInitiated = app.isInitiated();
			AttributeUtils.applyViewStyle(context, textView, fieldStyle, actionDef, !readOnly, false, isInitiated, allowFontScaling);
		} else
			AttributeUtils.applyTextStyle(context, this, textView, fieldStyle, !readOnly, allowFontScaling, app.getAppFilesPath());

		// Apply correct width
		if (fieldWidth > 0)
			textView.setWidth(fieldWidth - extraWidth);

		// A non-positive height leaves the field's own height untouched.
		if (fieldHeight > 0) {
			// Apply correct height
			textView.setHeight(fieldHeight);
		}

		// Enabled state is set first; the read-only branch below may turn it back on for unlocked
		// fields so they can scroll.
		textView.setEnabled(!readOnly);

		if (!readOnly) {
			textView.setClickable(true);
			textView.setFocusable(true);
			textView.setFocusableInTouchMode(true);

			textView.setSelectAllOnFocus(selectAllOnFocus);
			// Reads TextView's private watcher list through reflection and empties it, removing
			// every TextWatcher, including this view if it was added before. This view is then
			// re-added only when a callback exists, so repeated refreshes do not register it
			// twice. A null result leaves the list alone.
			ArrayList listeners = (ArrayList)ReflectionUtils.getFieldValue(textView, "mListeners");
			if (listeners != null)
				listeners.clear();
			if (textChangedCallback != null || textLengthChangedCallback != null)
				textView.addTextChangedListener(this);

			// Numeric fields get signed decimal input and NumericKeyListener; in this path only
			// non-numeric EditTexts receive viewListener as focus listener.
			if (numeric && textView instanceof EditText) {
				textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				textView.setKeyListener(new NumericKeyListener(true, true));
			}
			else if (textView instanceof EditText && viewListener != null) {
				textView.setOnFocusChangeListener(viewListener);
			}
		} else {
			textView.setFocusable(false);
			textView.setFocusableInTouchMode(false);

			// Inside an ObjectListView the field stays disabled. Elsewhere only a locked field is
			// disabled, and an unlocked read-only field stays enabled with vertical scrolling so
			// long text can still be read.
			if (!(viewListener instanceof ObjectListView)) {
				textView.setEnabled(!locked);
				textView.setVerticalScrollBarEnabled(!locked);

				if (!locked)
					textView.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
		}

		// Padding is applied only when at least one side is given; otherwise the zero padding from
		// initView stays.
		if (!TextUtils.isEmpty(fieldStyle.leftPadding) || !TextUtils.isEmpty(fieldStyle.topPadding) || !TextUtils.isEmpty(fieldStyle.rightPadding) || !TextUtils.isEmpty(fieldStyle.bottomPadding))
			ViewUtils.applyPadding(app, context, textView,
					fieldStyle.leftPadding, fieldStyle.topPadding, fieldStyle.rightPadding, fieldStyle.bottomPadding,
					parentWidth, parentHeight, parentMaxWidth, parentMaxHeight);

		// The clear-text rule runs after setPropertyValue, so it wins over the stored value.
		if (clearText)
			textView.setText(null);

		// Types starting with "X" and the normalized input type "password" are masked. With a hint
		// the transformation method is changed and the input type is kept; without a hint the
		// input type becomes text password.
		if (typeName.startsWith("X") || inputType.compareTo("password") == 0) {
			if (hasPasswordHint())
				textView.setTransformationMethod(new PasswordTransformationMethod()); // Has hint
			else
				textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// The listener is told last, after value, style and enabled state are in place, and gets
		// the current visibility.
		if (viewListener != null) {
			final int visibility = getVisibility();
			viewListener.openXoneObject(context, this, dataObject, propName, clearText, visibility);
		}
	}

	/**
	 * Returns null for an empty value; otherwise the text goes through
	 * StringUtils.parseColorObject with a null default. Any exception is rethrown unchecked
	 * through ExceptionWrapper.
	 */
	public final Integer getIntegerProperty(String property) {
		try {
			String sizeStr = dataObject.FieldPropertyValue(propName, property);
			return TextUtils.isEmpty(sizeStr) ? null : StringUtils.parseColorObject(sizeStr, null);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * An empty value gives defaultValue, and NumberUtils.parseInt gets the same default for text
	 * that does not parse. Lookup errors are rethrown unchecked.
	 */
	public final int getIntProperty(String property, int defaultValue) {
		try {
			String sizeStr = dataObject.FieldPropertyValue(propName, property);
			return TextUtils.isEmpty(sizeStr) ? defaultValue : NumberUtils.parseInt(sizeStr, defaultValue);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Never returns null: a missing or empty property gives "", so callers can call startsWith or
	 * compareTo on the result without a null check.
	 */
	public final String getStringProperty(String property) {
		try {
			String value = dataObject.FieldPropertyValue(propName, property);
			return TextUtils.isEmpty(value) ? "" : value;
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * A null error is ignored; a context that implements ErrorReporter shows the error, otherwise
	 * only the stack trace is printed.
	 */
	public void handleError(Throwable error) {
		if (error == null) return;
		final Context context = getContext();

		if (context instanceof ErrorReporter) {
			ErrorReporter errorReporter = (ErrorReporter)context;
			errorReporter.showError(error);
		} else
			error.printStackTrace();
	}

	public final boolean isAutocomplete() {
		return autocomplete;
	}

	/**
	 * True when the field already has a hint or the style defines a tooltip; the masking code uses
	 * this to choose between a transformation method and a password input type.
	 */
	public final boolean hasPasswordHint() {
		if (!TextUtils.isEmpty(textView.getHint())) return true;
		return fieldStyle != null && !TextUtils.isEmpty(fieldStyle.tooltip);
	}

	public final boolean hasEditorActionCallback() {
		return editorActionCallback != null;
	}

	/**
	 * Builds the barcode image view, tagged "##BARCODE##" plus propName, and clicking it runs
	 * onBarcodeClick. The view is created and given its click handler before the icon is loaded,
	 * so it exists even when the icon load returns null and no background is set.
	 */
	public final void createBarcodeButton() {
		barcodeView = new ImageView(getContext());
		barcodeView.setTag("##BARCODE##" + propName);
		barcodeView.setVisibility(View.VISIBLE);
		barcodeView.setOnClickListener(this::onBarcodeClick);
		barcodeView.setClickable(true);

		// Sets this layout's gravity so the label, field and buttons line up vertically centered.
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		String imgName = getStringProperty("img-barcode");
		String imgSelectedName = getStringProperty("img-barcode-sel");

		// "img-barcodesel" is read when "img-barcode-sel" is empty.
		if (TextUtils.isEmpty(imgSelectedName)) imgSelectedName = getStringProperty("img-barcodesel");

		xoneApp app = xoneApp.getInstance();
		String path = app.getAppPath();
		String webAssetPath = app.getAppFilesPath();
		boolean shareCacheFiles = app.isShareCacheFiles();

		// The image name is resolved against the app path and files path, then against the shared
		// cache setting; ResDrawables.barcodeIcon is given to createIcon as its fallback resource.
		String resolvedPath = Utils.resolvePath(app, path, webAssetPath, imgName, false, 2);
		String imgPath = FilePaths.resolve(app, resolvedPath, shareCacheFiles);
		Drawable drawable = app.createIcon(app, imgPath, ResDrawables.barcodeIcon, fieldWidth, fieldHeight);
		if (drawable == null) return;

		// A state list with the normal icon for the not-pressed state; the pressed state is added
		// below when an image for it can be found or built.
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { -android.R.attr.state_pressed }, drawable);

		if (!TextUtils.isEmpty(imgSelectedName)) {
			// When the pressed image has the same name as the normal one, drawable.getCurrent() is
			// reused and no second load happens; a different name is loaded with no fallback
			// resource.
			Drawable selDrawable = imgSelectedName.equals(imgName) ? drawable.getCurrent() :
				app.createIcon(
				app,
				FilePaths.resolve(
					app,
					Utils.buildPathInternal(path, webAssetPath, imgSelectedName, false, 2),
					shareCacheFiles
				),
				0,
				fieldWidth,
				fieldHeight
			);

			if (selDrawable != null)
				selector.addState(new int[] { android.R.attr.state_pressed }, selDrawable);
		} else if (drawable instanceof BitmapDrawable) {
			// No selected image: build the pressed state from the normal one
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			// Without a pressed image, a pressed version is drawn: a gray bitmap of the same size,
			// with the icon shrunk by largePadding and drawn at alpha 60 offset by smallPadding.
			// If largePadding is 24 px and smallPadding 12 px, a 96x96 icon becomes 72x72 at
			// (12,12), leaving a 12 px gray border.
			if (bitmap != null) {
				final int lpadding = largePadding;
				final int padding = smallPadding;
				Bitmap presed_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Drawable selDrawable = new BitmapDrawable(app.getResources(), presed_bitmap);
				Paint selPaint = new Paint();
				selPaint.setAlpha(60);
				Canvas selCanvas = new Canvas(((BitmapDrawable)selDrawable).getBitmap());
				selCanvas.drawColor(Color.GRAY);
				selCanvas.drawARGB(0, 255, 255, 255);
				// Resize bitmap drawable
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - lpadding, bitmap.getHeight() - lpadding, true);
				selCanvas.drawBitmap(resized, padding, padding, selPaint);
				selDrawable.invalidateSelf();
				selector.addState(new int[] { android.R.attr.state_pressed }, selDrawable);
			}
		}

		barcodeView.setBackground(selector);
	}

	/**
	 * Same icon steps as the barcode button, sized by the given width and height. phoneButton must
	 * already exist, because only its background is set here; addExtraButtons creates and adds it
	 * first.
	 */
	public final void createPhoneButton(int width, int height) {
		withPhonePermission = getBooleanProperty("with-phone-permission", false);

		String imgName = getStringProperty("img-phone");
		String imgSelectedName = getStringProperty("img-phone-sel");

		if (TextUtils.isEmpty(imgSelectedName)) imgSelectedName = getStringProperty("img-phonesel");

		xoneApp app = xoneApp.getInstance();
		String path = app.getAppPath();
		String webAssetPath = app.getAppFilesPath();

		String softButtonIconPath = Utils.resolvePath(app, path, webAssetPath, imgName, false, 2);
		String imgPath =  FilePaths.resolve(app, softButtonIconPath, app.isShareCacheFiles());
		Drawable drawable = app.createIcon(app, imgPath, ResDrawables.phoneIcon, width, height);

		if (drawable == null) return;

		final StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { -android.R.attr.state_pressed }, drawable);

		if (!TextUtils.isEmpty(imgSelectedName)) {
			Drawable selDrawable = imgSelectedName.equals(imgName) ? drawable.getCurrent() :
				app.createIcon(
					app,
					FilePaths.resolve(
						app,
						Utils.buildPathInternal(path, webAssetPath, imgSelectedName, false, 2),
						app.isShareCacheFiles()
					),
					0,
					width,
					height
				);
			if (selDrawable != null)
				selector.addState(new int[] { android.R.attr.state_pressed }, selDrawable);
		} else if (drawable instanceof BitmapDrawable) { // No selected image: build the pressed state from the normal one
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap != null) {
				final int lpadding = largePadding;
				final int padding = smallPadding;

				Bitmap presed_bitmap = Bitmap.createBitmap(bitmap.getWidth(),
																									 bitmap.getHeight(),
																									 bitmap.getConfig());
				Drawable selDrawable = new BitmapDrawable(app.getResources(), presed_bitmap);
				Paint selPaint = new Paint();
				selPaint.setAlpha(60);
				Canvas selCanvas = new Canvas(((BitmapDrawable)selDrawable).getBitmap());
				selCanvas.drawColor(Color.GRAY);

				selCanvas.drawARGB(0, 255, 255, 255);

				// Resize bitmap drawable
				Bitmap resized = Bitmap.createScaledBitmap(bitmap,
																									 bitmap.getWidth()
																									 - lpadding,
																									 bitmap.getHeight()
																									 - lpadding,
																									 true);
				selCanvas.drawBitmap(resized, padding, padding, selPaint);
				selDrawable.invalidateSelf();
				selector.addState(new int[] { android.R.attr.state_pressed },
													selDrawable);
			}
		}

		phoneButton.setBackground(selector);
	}

	/**
	 * Chooses the field class. Unlocked fields use autocomplete, then a single-line view (floating
	 * layout with an IXoneView listener), then LollipopEditText when undoButton is false, and the
	 * multi-line view otherwise. Locked fields with a floating layout become disabled
	 * autocomplete, single-line or multi-line views; without one they become autocomplete,
	 * auto-size or plain fields. It relies on locked, the floating flags and fieldStyle being set
	 * first.
	 */
	public final void createTextField() {
		final boolean useLayout = hasFloatingLayout();
		final boolean lollipopHack = isLollipopPasswordNeeded();
		final boolean autocomplete = isAutocomplete();
		final Context themedContext = getNewThemedContext();
		
		if (!locked) {
			if (autocomplete) {
				textView = createAutoCompleteView(themedContext);
				loadAutocompleteSuggestions();
			} else if (useLayout && viewListener instanceof IXoneView) {
				textView = createLollipopSingleLineView(themedContext, lollipopHack);
				// Sets only the no-suggestions flag with no class bits; later steps such as
				// numeric, password or phone replace the input type as a whole.
				textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else if (!undoButton) {
				textView = createLollipopEditText(themedContext, lollipopHack);
				textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				textView = createLollipopMultiLineView(themedContext, lollipopHack);
				textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		} else {
			if (useLayout) {
				if (autocomplete) {
					textView = createAutoCompleteView(themedContext);
					loadAutocompleteSuggestions();
				} else if (viewListener instanceof IXoneView)
					textView = createLollipopSingleLineView(themedContext, lollipopHack);
				else
					textView = createLollipopMultiLineView(themedContext, lollipopHack);

				textView.setEnabled(false);
			} else {
				if (!autocomplete) {
					if (fieldStyle.autoFontSize)
						textView = createAutoSizeEditText(themedContext);
					else
						textView = createPlainEditText(themedContext);
				} else {
					textView = createAutoCompleteView(themedContext);
					loadAutocompleteSuggestions();
				}
			}

			// Only locked fields get start and center-vertical gravity here; other fields keep
			// their class default until styles are applied.
			textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Reads "fixed-lines" as a boolean, false when missing or unparseable.
	 */
	public boolean isFixedLines() {
		final String fixedLinesValue = dataObject.FieldPropertyValue(propName, "fixed-lines");
		return StringUtils.parseBoolean(fixedLinesValue, false);
	}

	/**
	 * Compares the "lines" property with the number of line breaks in text plus one. "a\nb" counts
	 * 2 lines and matches "2". An empty property gives false, and a non-numeric one throws
	 * NumberFormatException.
	 */
	public boolean matchesLineCount(CharSequence text) {
		String lines = dataObject.FieldPropertyValue(propName, "lines");
		if (TextUtils.isEmpty(lines)) return false;

		String textFixed = text.toString();

		int expectedLines = Integer.parseInt(lines);
		int currentLines = 1;

		for (int i = 0; i < textFixed.length(); i++)
			if (textFixed.charAt(i) == '\n')
				currentLines++;

		return expectedLines == currentLines;
	}

	/**
	 * The first call builds the view through createView, using this view's own context and false
	 * for label, count and hint visibility; later calls store the new inputs and run
	 * applyProperties. The style is replaced only when cssItem is a FieldStyle.
	 */
	@Override
	public void Refresh(Context context, AppContext app,
	                    WebInteractionListener viewListener, IXoneObject dataObject,
	                    LayoutNode item, Boolean readOnly,
	                    PropertyDescriptor cssItem, int parentWidth, int parentHeight,
											int parentMaxWidth, int parentMaxHeight,
	                    int labelWidthMode, List suggestions,
											int widthPercent, int heightPercent) {
		if (!created) {
			final Context baseContext = getContext();
			final Boolean labelVisible = false;
			final Boolean countVisible = false;
			final Boolean hintVisible = false;
			createView(
				baseContext, app, viewListener, dataObject, item, labelVisible, countVisible, hintVisible,
				readOnly, cssItem, parentWidth, parentHeight, parentMaxWidth, parentMaxHeight,
				labelWidthMode, suggestions, widthPercent, heightPercent
			);
			return;
		}

		this.viewListener = viewListener;
		this.dataObject = dataObject;
		this.propertyInfo = item;
		this.readOnly = readOnly;

		if (cssItem instanceof FieldStyle) fieldStyle = (FieldStyle)cssItem;

		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.parentMaxWidth = parentMaxWidth;
		this.parentMaxHeight = parentMaxHeight;
		this.labelWidthMode = labelWidthMode;
		this.suggestions = suggestions;
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;

		applyProperties();
	}

	public boolean isWithPhonePermission() {
		return withPhonePermission;
	}

	/**
	 * A null data object gives false. Without an owner collection, the app's foreground state is
	 * the answer; otherwise the collection's "scale-fontsize" is parsed with the foreground state
	 * as the default.
	 */
	public final boolean isScaledFontSize() {
		if (dataObject == null) return false;
		IXoneCollection ownerCollection = dataObject.getOwnerCollection();
		if (ownerCollection == null) {
			final AppContext app = getApp();
			return app.isInForeground();
		}

		String scaleFontSize = XoneBaseActivity.getCollPropertyValue(ownerCollection, "scale-fontsize");
		AppContext app = getApp();
		return StringUtils.parseBoolean(scaleFontSize, app.isInForeground());
	}

	/**
	 * Turns a null field text into "", so script callers always get a string.
	 */
	public final String getTextString() {
	  final CharSequence text = textView.getText();
	  if (text == null) return "";
	  return text.toString();
	}

	/**
	 * These single-purpose setters are the bodies of runnables posted from non-UI threads by the
	 * script-callable methods.
	 */
	public final void setBackgroundColorOnView(int color) {
		textView.setBackgroundColor(color);
	}

	public final void setBorderOnView(final Boolean border, final Boolean borderTop, final Boolean borderBottom,
									 final Boolean borderLeft, final Boolean borderRight, final String borderColor, final String borderColorFocus,
									 final Integer borderWidth, final Integer borderCornerRadius) {
		applyBorder(border, borderTop, borderBottom, borderLeft, borderRight, borderColor, borderColorFocus, borderWidth, borderCornerRadius);
	}

	public final void setHintOnView(String text) {
		textView.setHint(text);
	}

	public final void setSuggestionsOnView(Collection collection) {
		setAutoCompleteItems(collection);
	}

	@Override
	public void tick(Calendar fromDate, Calendar toDate, SimpleDateFormat dateFormat, boolean reverse) {
		ChronometerTicker.tick(this, fromDate, toDate, dateFormat, reverse);
	}

	@Override
	public boolean isFloating() {
		return floating;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (textLengthChangedCallback == null) return;

		final IXoneApp app = dataObject.getOwnerApp();
		final EventOnTextLengthChanged event = new EventOnTextLengthChanged(app, dataObject, propName);

		if (editable != null)
			event.setLength(editable.length());
		else
			event.setLength(0);

		final Object[] params = { new KeyValue("e", event) };

		EventCallbackAsyncTask task = new EventCallbackAsyncTask(
			viewListener.getXoneActivity(),
			dataObject,
			null,
			textLengthChangedCallback,
			params,
			null,
			null
		);

		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public final void setTextOnField(String text) {
		this.textView.setText(text);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The old text is saved only when a text-changed callback exists, and as "" rather than
		// null, so the event always has a previous text.
		if (textChangedCallback == null) return;
		previousText = TextUtils.isEmpty(s) ? "" : s.toString();
	}

	@Override
	public void setPropertyValue(IXoneObject dataObject, String prop) {
		if (textView == null) {
			Utils.logMessage("XOneAndroidFramework", "refreshValue(): Error refreshing " + prop + ", vTextView == null");
			return;
		}

		// An empty type counts as "T", so the startsWith checks here and in the masking code never
		// run on an empty name.
		if (TextUtils.isEmpty(typeName)) typeName = "T";

		CharSequence value;
		if (typeName.equals("THTML")) {
			value = Html.fromHtml(dataObject.GetRawStringField(prop));
		} else {
			if (typeName.startsWith("N")) {
				if (typeName.equals("N")) {
					value = dataObject.GetRawStringField(prop);
				} else {
					try {
						// "N2" gives 2 decimals; a suffix that is not a number throws, and the
						// outer catch shows the raw string instead.
						final int decimals = Integer.parseInt(typeName.substring(1));
						final DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance();

						formatter.setMinimumFractionDigits(decimals);
						formatter.setMaximumFractionDigits(decimals);

						final Object objValue = dataObject.get(prop);

						// Long and Double are formatted directly. Other values go to
						// format(Object), which throws IllegalArgumentException for non-numbers,
						// so their text is parsed as a double: the string "12.5" becomes "12.50".
						// A null value ends in the outer catch and the raw string.
						if (objValue instanceof Long)
							value = formatter.format(((Long)objValue).longValue());
						else if (objValue instanceof Double)
							value = formatter.format(((Double)objValue).doubleValue());
						else {
							try {
								value = formatter.format(objValue);
							} catch (IllegalArgumentException e) {
								value = formatter.format(Double.parseDouble(objValue.toString()));
							}
						}
					} catch (Exception e) {
						value = dataObject.GetRawStringField(prop);
					}
				}
			} else
				value = dataObject.GetRawStringField(prop);
		}

		shownValue = value;
		// TextUtils.equals compares the characters, so an unchanged value does not call setText,
		// which would run text watchers and reset the selection.
		if (!TextUtils.equals(textView.getText(), value)) {
			// Off the main thread the update is posted to the field, which holds it only through
			// the weak reference given to setTextOnView.
			if (Utils.isMainThread())
				textView.setText(value);
			else {
				WeakReference weakReference = new WeakReference(textView);
				final CharSequence finalValue = value;
				textView.post(()->setTextOnView(weakReference, finalValue));
			}
		}
	}

	public final void clearTransformation() {
		textView.setTransformationMethod(null);
	}

	@Override
	public void createView(Context context, AppContext app, WebInteractionListener vl,
												 IXoneObject dataObject, LayoutNode item, Boolean labelVisible, Boolean countVisible, Boolean hintVisible,
                         Boolean readOnly, PropertyDescriptor fldCssItem, int parentWidth,
                         int parentHeight, int parentMaxWidth, int parentMaxHeight,
                         int labelWidthMode, List linkedFields, int widthPercent, int heightPercent) {

		this.viewListener = vl;
		this.dataObject = dataObject;
		this.propertyInfo = item;

		this.labelVisible = labelVisible;
		this.countVisible = countVisible;
		this.hintVisible = hintVisible;
		this.readOnly = readOnly;

		if (fldCssItem instanceof FieldStyle)
			fieldStyle = (FieldStyle)fldCssItem;

		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.parentMaxWidth = parentMaxWidth;
		this.parentMaxHeight = parentMaxHeight;
		this.labelWidthMode = labelWidthMode;
		this.suggestions = linkedFields;
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;

		initView();

		created = true;
	}

	/**
	 * Does nothing unless the field is an AutoCompleteTextView. The given collection is changed in
	 * place (null and every "" entry are removed) before it becomes a new dropdown adapter, so
	 * callers must pass a modifiable collection.
	 */
	public void setAutoCompleteItems(Collection listLoaded) {
		if (!(textView instanceof AutoCompleteTextView))
			return;

		listLoaded.remove(null);
		listLoaded.removeAll(Collections.singleton(""));

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
			textView.getContext(),
			android.R.layout.simple_dropdown_item_1line,
			(String[])listLoaded.toArray(new String[0])
		);

		((AutoCompleteTextView)textView).setAdapter(adapter);
	}

	/**
	 * Does nothing when neither "min-height" nor "max-height" is set. Each value is resolved
	 * against the screen and parent heights and applied only when it comes out above 0 px.
	 */
	public final void applyHeightLimits() {
		if (this.textView == null) return;

		final String minHeight = getStringProperty("min-height");
		final String maxHeight = getStringProperty("max-height");

		if (TextUtils.isEmpty(minHeight) && TextUtils.isEmpty(maxHeight)) return;
		
		final Context context = getContext();
		final int mainScreenHeight = xoneApp.getInstance().getScreenHeight();

		if (!TextUtils.isEmpty(minHeight)) {
			final int minHeightPixel = Utils.getDimensionPxWithBaseAll(context, minHeight, mainScreenHeight, parentHeight, parentMaxHeight);
			if (minHeightPixel > 0) this.textView.setMinHeight(minHeightPixel);
		}

		if (!TextUtils.isEmpty(maxHeight)) {
			final int maxHeightPixel = Utils.getDimensionPxWithBaseAll(context, maxHeight, mainScreenHeight, parentHeight, parentMaxHeight);
			if (maxHeightPixel > 0) this.textView.setMaxHeight(maxHeightPixel);
		}
	}

	/**
	 * An explicit comma list in "autocomplete-suggestions" wins. Otherwise the collection named by
	 * "autocomplete-suggestions-src" is read, taking every non-empty value of its properties
	 * marked autocomplete-suggestion="true". Each early exit still sets an empty list, so old
	 * entries are replaced.
	 */
	public final void loadAutocompleteSuggestions() {
		String autocompleteSuggestions = getStringProperty("autocomplete-suggestions");

		if (!TextUtils.isEmpty(autocompleteSuggestions)) {
			// Copied into a modifiable list so empty entries can be removed
			setAutoCompleteItems(new ArrayList<>(Arrays.asList(autocompleteSuggestions.split(","))));
			return;
		}

		ArrayList listAutocomplete = new ArrayList();
		String strCollectionName = getStringProperty("autocomplete-suggestions-src");

		if (TextUtils.isEmpty(strCollectionName)) {
			setAutoCompleteItems(listAutocomplete);
			return;
		}

		IXoneCollection collection = dataObject.Contents(strCollectionName);
		if (collection == null) {
			setAutoCompleteItems(listAutocomplete);
			return;
		}

		XmlNodeList selectedNodes = collection.getProperties().selectNodes("prop", "autocomplete-suggestion", "true");
		List<String> propNames = new ArrayList<>();

		int count = selectedNodes.count();
		for (int i = 0; i < count; i++) {
			propNames.add(selectedNodes.get(i).getAttribute("name"));
		}

		if (propNames.isEmpty()) {
			setAutoCompleteItems(listAutocomplete);
			return;
		}

		// Loads the whole collection on the calling thread before reading each object's values.
		collection.LoadAll();
		long bigCount = collection.getCount();

		for (long i = 0; i < bigCount; i++) {
			IXoneObject object = collection.get(i);
			if (object == null) continue;

			for (String propName : propNames) {
				String value = object.GetRawStringField(propName);
				if (TextUtils.isEmpty(value)) continue;
				listAutocomplete.add(value);
			}
		}

		setAutoCompleteItems(listAutocomplete);
	}

	@Override
	public void onDetachedFromWindow() {
		stopChronometer();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onEditorAction(TextView viewEditor, int actionId, KeyEvent event) {
		try {
			boolean moveToNextFocus;

			switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_SEND:
					moveToNextFocus = false;
					break;

				case EditorInfo.IME_ACTION_NEXT:
					moveToNextFocus = true;
					break;

				case EditorInfo.IME_ACTION_UNSPECIFIED:
					if (event == null) return false;
					if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
					if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
					moveToNextFocus = true;
					break;

				default:
					return false;
			}

			final String nextFocusFieldName = nextFocusName;

			if (moveToNextFocus && !TextUtils.isEmpty(nextFocusFieldName)) {
				// initView tags each field layout with its propName, so next-focus names a
				// property, and findViewWithTag checks a view before its children.
				View nextFocusField = getRootView().findViewWithTag(nextFocusFieldName);

				if (nextFocusField instanceof XOneEditText) {
					TextView textView = ((XOneEditText)nextFocusField).getEditableFieldView();

					// When the target is this field, focus is cleared first so that requestFocus
					// gives a new focus change.
					if (nextFocusField == this)
						textView.clearFocus();

					textView.requestFocus();
					return true;
				}
			}

			// When the focus move does not happen (no name, or no field found), the script
			// callback handles the action if one exists.
			if (!hasEditorActionCallback()) return false;
			fireEditorAction(viewEditor);
			return true;
		} catch (Exception error) {
			XoneBaseActivity xoneActivity = (XoneBaseActivity)getActivity();

			if (xoneActivity != null)
				xoneActivity.showError(error);
			else
				error.printStackTrace();

			return false;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (textChangedCallback == null) return;

		try {
			final IXoneApp app = dataObject.getOwnerApp();
			final EventOnTextChanged event = new EventOnTextChanged(app, dataObject, propName, s, previousText, start, before, count);
			if (event.hasSameText()) return;

			final Object[] params = { new KeyValue("e", event) };

			EventCallbackAsyncTask task = new EventCallbackAsyncTask(
				viewListener.getXoneActivity(),
				dataObject,
				viewListener.getUiHandler(),
				textChangedCallback,
				params,
				null,
				null
			);

			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (Exception error) {
			handleError(error);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();

		if (!scrollingDisabled)
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					startNestedScroll(View.SCROLL_AXIS_VERTICAL);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopNestedScroll();
					break;
			}

		return super.onTouchEvent(event);
	}

	public final boolean requestFocusOnField() {
		return textView != null && textView.requestFocus();
	}

	@com.pelvera.annotations.ScriptAllowed
	@Keep
	public void resumeChronometer() {
		if (chronometerExecutor != null && chronometerThread != null)
			chronometerThread.resume();
	}

	/**
	 * An empty value gives defaultValue; any other text is parsed with the same default, and
	 * lookup errors are rethrown unchecked.
	 */
	public final boolean getBooleanProperty(String property, boolean defaultValue) {
		try {
			String value = dataObject.FieldPropertyValue(propName, property);
			return TextUtils.isEmpty(value) ? defaultValue : StringUtils.parseBoolean(value, defaultValue);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * An empty field property can fall back to the owner collection's property.
	 * Boolean.parseBoolean makes any text other than "true" (ignoring case) false, and any
	 * exception, including a missing owner collection, gives null.
	 */
	public final Boolean getNullableBooleanProperty(String property, boolean inheritCollection) {
		try {
			String value = dataObject.FieldPropertyValue(propName, property);
			if (TextUtils.isEmpty(value)) {
				if (!inheritCollection) return null;
				value = dataObject.getOwnerCollection().CollPropertyValue(property);
			}
			return TextUtils.isEmpty(value) ? null : Boolean.parseBoolean(value);
		} catch (Exception ignored) { }

		return null;
	}

	/**
	 * True only with a floating layout on API 21 or 22; the result is passed to the Lollipop field
	 * classes through setLollipopHack.
	 */
	public final boolean isLollipopPasswordNeeded() {
		return hasFloatingLayout() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	public final boolean hasFloatingLayout() {
		return floatingTooltip || showCounter || showPasswordToggle || showClearToggle;
	}

	@com.pelvera.annotations.ScriptAllowed
	public boolean requestFocus(Object... args) {
      if (textView == null) return false;
      Boolean focusChanged = UiThreadRunner.runAndWait(this::requestFocusOnField);
      return focusChanged != null && focusChanged;
	}

	@com.pelvera.annotations.ScriptAllowed
	public String getText(Object... args) {
	  if (textView == null) return "";
		return Utils.isMainThread() ?
			getTextString() :
			UiThreadRunner.runAndWait(this::getTextString);
	}

	@com.pelvera.annotations.ScriptAllowed
	public String getInputType(Object... args) {
		if (textView.getTransformationMethod() instanceof PasswordTransformationMethod)
			return "password";

		return AttributeUtils.inputTypeToString(textView.getInputType());
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setText(Object... args) {
		Utils.checkArgRange("SetText", args, 0, 1);

		final Object sequence = Utils.getArgOrDefault(args, 0, null);
		final String text = StringUtils.toStringOrDefault(sequence, null);

	  if (textView == null) return;

		if (Utils.isMainThread())
			textView.setText(text);
		else
			UiThreadRunner.run(()->setTextOnField(text));
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setBorder(Object ... args) {
		Utils.checkArgCount("SetBorder", args, 1);

		NativeObject jsObject = (NativeObject)args[0];
		
		final String borderColor = ScriptObjectUtils.getString(jsObject, "color", null);
		final String borderColorFocus = ScriptObjectUtils.getString(jsObject, "colorFocus", null);
		final Integer borderWidth = ScriptObjectUtils.getIntegerObject(jsObject, "width", null);
		final Integer borderCornerRadius = ScriptObjectUtils.getIntegerObject(jsObject, "cornerRadius", null);
		final Boolean border = ScriptObjectUtils.getBooleanObject(jsObject, "textBorder", null);
		final Boolean borderTop = ScriptObjectUtils.getBooleanObject(jsObject, "textBorderTop", null);
		final Boolean borderBottom = ScriptObjectUtils.getBooleanObject(jsObject, "textBorderBottom", null);
		final Boolean borderLeft = ScriptObjectUtils.getBooleanObject(jsObject, "textBorderLeft", null);
		final Boolean borderRight = ScriptObjectUtils.getBooleanObject(jsObject, "textBorderRight", null);

		if (textView == null) return;
		
		if(Utils.isMainThread()) {
			applyBorder(border, borderTop, borderBottom, borderLeft, borderRight, borderColor, borderColorFocus, borderWidth, borderCornerRadius);
		} else {
			UiThreadRunner.run(()->setBorderOnView(border, borderTop, borderBottom, borderLeft, borderRight, borderColor, borderColorFocus, borderWidth, borderCornerRadius));
		}
	}

	public final void setTextColorOnField(int color) {
		this.textView.setTextColor(color);
	}

	public final void runChronometer(Calendar fromDate, Calendar toDate, SimpleDateFormat dateFormat, boolean reverse) {
		tick(fromDate, toDate, dateFormat, reverse);
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setTextForecolor(Object ... args) {
		Utils.checkArgCount("SetTextForecolor", args, 1);
		final Object defValue = null;
		final Object colorElement = Utils.getArgOrDefault(args, 0, defValue);
		if (colorElement == null)
			throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
		final int color;
		if (colorElement instanceof CharSequence)
			color = Color.parseColor(colorElement.toString());
		else if (colorElement instanceof Number)
			color = ((Number)colorElement).intValue();
		else
			throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + colorElement.getClass().getSimpleName());

	  if (textView == null) return;

		if (Utils.isMainThread())
			textView.setTextColor(color);
		else
			textView.post(()->setTextColorOnField(color));

	}

	@com.pelvera.annotations.ScriptAllowed
	public void setAutocompleteSuggestions(Object ... args) {
		Utils.checkArgsNotNull("SetAutocompleteSuggestions", args);

		Collection collection = new ArrayList();

		for (Object arg : args) {
			String suggestion = arg.toString();
			if (!TextUtils.isEmpty(suggestion)) collection.add(suggestion);
		}

		UiThreadRunner.run(() -> setSuggestionsOnView(collection));
	}

	@com.pelvera.annotations.ScriptAllowed
	@Keep
	public void startChronometer(Object... args) {
		Utils.checkArgRange("StartChronometer", args, 0, 1);
		final Object defValue = null;
		final NativeObject options;
		final Object arg = Utils.getRawArg(args, 0, defValue);

		if (arg == null)
			options = new NativeObject();
		else
			options = (NativeObject)arg;

		Scriptable dateFrom = (Scriptable)ScriptObjectUtils.getValue(options, "fromDate", null);
		Scriptable dateTo = (Scriptable)ScriptObjectUtils.getValue(options, "toDate", null);
		String dateFormat = (String)ScriptObjectUtils.getValue(options, "dateFormat", "mm:ss");
		boolean reverse = ScriptObjectUtils.getBoolean(options, "reverse", false);

		Calendar startCalendar = null;
		Calendar endCalendar = null;

		if (dateFrom == null) {
			startCalendar = Calendar.getInstance();
			CalendarUtils.normalize(startCalendar);
		} else
			startCalendar = ScriptConverters.toCalendar(dateFrom);

		if (dateTo != null)
			endCalendar = ScriptConverters.toCalendar(dateTo);

		if (TextUtils.isEmpty(dateFormat))
			throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");

		SimpleDateFormat dtf = new SimpleDateFormat(dateFormat);
		final Calendar start = startCalendar;
		final Calendar end = endCalendar;

		if (chronometerExecutor == null || chronometerExecutor.isShutdown()) {
			chronometerThread = new ThreadFactoryBuilder().setPoolSize(1).setName("ChronometerThread");
			chronometerExecutor = UiThreadRunner.newExecutor(chronometerThread);
		}

		chronometerExecutor.submit(()->runChronometer(start, end, dtf, reverse));
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? nestedScrollHelper.startNestedScroll(axes) : super.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			nestedScrollHelper.stopNestedScroll();
			return;
		}

		super.stopNestedScroll();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void applyInputFilters(boolean autocasepropercase, boolean autocaselowercase, boolean fixedText, int fieldSize) {
		ArrayList<InputFilter> listfilters = null;

		if (autocasepropercase) {
			listfilters = new ArrayList();
			listfilters.add(new InputFilter.AllCaps());
		} else if (autocaselowercase) {
			listfilters = new ArrayList();
			listfilters.add(XOneEditText::lowerCaseFilter);
		}

		if (fixedText) {
			if (listfilters == null) listfilters = new ArrayList();
			listfilters.add(new InputFilter.LengthFilter(fieldSize));
		}

		if (listfilters != null) {
			InputFilter[] filters = new InputFilter[listfilters.size()];
			textView.setFilters(listfilters.toArray(filters));
		}
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setHint(Object... args) {
		Utils.checkArgCount("SetHint", args, 1);
		String descriptionAdd = StringUtils.getStringArg(args, 0, "");

		if (!hasFloatingLayout()) {
			textView.post(() -> setHintOnView(descriptionAdd));
			return;
		}

		TextInputLayout inputLayout = getParentTextInputLayout();
		if (inputLayout == null) return;
		inputLayout.post(() -> setHintOnLayout(inputLayout, descriptionAdd));
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setInputType(Object... args) {
		Utils.checkArgCount("SetInputType", args, 1);
		final String inputTypeText = StringUtils.getStringArg(args, 0, "");

		if (TextUtils.isEmpty(inputTypeText) || !(textView instanceof EditText)) return;

		if (TextUtils.equals(inputTypeText, "password")) {
			textView.post(this::setPasswordTransformation);
		} else {
			textView.post(this::clearTransformation);

			final Integer type = AttributeUtils.parseInputType(inputTypeText);
			if (type == null)
				throw new IllegalArgumentException("SetInputType(): Input type " + inputTypeText + " not recognized");

			final EditText field = (EditText)textView;
			// The current text length is read on the calling thread and given to applyInputType
			// together with the type.
			final int currentTextLength = Utils.getTextOrDefaultSequence(field, "").length();

			final Runnable inputTypeRunnable = () -> applyInputType(field, type, currentTextLength);
			textView.post(inputTypeRunnable);
		}
	}

	public final void setPasswordTransformation() {
		textView.setTransformationMethod(new PasswordTransformationMethod());
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				nestedScrollHelper.setNestedScrollingEnabled(enabled);
			else
				super.setNestedScrollingEnabled(enabled);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * A null value keeps the platform default. API 21 and up use the public setter; older levels
	 * call EditText's setShowSoftInputOnFocus through reflection.
	 */
	public void setSoftInputOnFocusEnabled(Boolean enable) {
		if (enable == null) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			textView.setShowSoftInputOnFocus(enable);
		} else {
			Method method = ReflectionUtils.getMethod(EditText.class, "setShowSoftInputOnFocus", boolean.class);
			ReflectionUtils.invoke(textView, method, enable);
		}
	}

	/**
	 * Walks the ContextWrapper chain to the first Activity. If there is none, null is returned.
	 */
	@Override
	public <T extends ScreenController> T getActivity() {
		Context context = getContext();
		// The activity itself is returned without a walk when the view's context is an
		// XoneBaseActivity. The cast to T is unchecked, so a mismatch fails at the caller.
		if (context instanceof XoneBaseActivity) return (T)context;

		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (T)context;
			context = ((ContextWrapper)context).getBaseContext();
		}

		return null;
	}

	@Override
	public ExecutorService getChronometerExecutor() {
		return chronometerExecutor;
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	/**
	 * Does nothing without an activity, property name or data object. It records which property
	 * the scan result goes to and then runs the script named by "barcode-type" with codeType,
	 * scanRectangle (default true) and confirmPicture (default false). Failures are shown by the
	 * activity.
	 */
	public final void onBarcodeClick(View view) {
		XoneBaseActivity activity = (XoneBaseActivity)getActivity();
		if (activity == null) return;

		final String propName = getPropName();
		final IXoneDataCommon dataObject = getDataObject();

		if (TextUtils.isEmpty(propName)) return;
		if (dataObject == null) return;

		try {
			activity.setScanTargetProperty(propName);

			String barCodeType = dataObject.FieldPropertyValue(propName, "barcode-type");
			String codeType = dataObject.FieldPropertyValue(propName, "code-type");
			boolean scanRectangle = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "use-scan-rectangle"), true);
			boolean confirmPicture = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "confirmPicture"), false);

			final JSONObject jsObject = new JSONObject();

			jsObject.put("codeType", codeType);
			jsObject.put("scanRectangle", scanRectangle);
			jsObject.put("confirmPicture", confirmPicture);
			activity.runScriptWithName(barCodeType, null, jsObject);
		} catch (Exception error) {
			activity.showError(error);
		}
	}

	public void openBrowseDialog(IXoneObject currentObject, String browseProp, String newValue) {
		getActivity().setPropertyText(currentObject, browseProp, newValue);
	}

	@com.pelvera.annotations.ScriptAllowed
	public void setBackgroundColor(String colorHtmlValue) {
		if (colorHtmlValue == null)
			throw new IllegalArgumentException("SetBackgroundColor" + "(): Color value cannot be null");

		final int color = Color.parseColor(colorHtmlValue);
		if (textView == null) return;
		if (Utils.isMainThread()) {
			textView.setBackgroundColor(color);
		} else
			textView.post(() -> setBackgroundColorOnView(color));
	}

	/**
	 * Each non-null argument overwrites that border value in fieldStyle, which is changed in
	 * place, and null keeps the current value. The whole text style is then reapplied, with the
	 * application as context. A FileNotFoundException is rethrown unchecked through
	 * ExceptionWrapper; other exceptions are rethrown as they are.
	 */
	public void applyBorder(Boolean border, Boolean borderTop, Boolean borderBottom,
									 Boolean borderLeft, Boolean borderRight, String borderColor, String borderColorFocus,
									 Integer borderWidth, Integer borderCornerRadius) {
		AppContext app = getApp();
		boolean isInForegound = app.isInForeground();
		String appFilesPath = app.getAppFilesPath();

		fieldStyle.borderColor = borderColor == null ?
			fieldStyle.borderColor : borderColor;

		fieldStyle.borderColorFocus = borderColorFocus == null ?
			fieldStyle.borderColorFocus : borderColorFocus;

		fieldStyle.borderWidth = borderWidth == null ?
			fieldStyle.borderWidth : borderWidth;

		fieldStyle.borderCornerRadius = borderCornerRadius == null ?
			fieldStyle.borderCornerRadius : borderCornerRadius;

		fieldStyle.textBorder = border == null ?
			fieldStyle.textBorder : border;

		fieldStyle.textBorderTop = borderTop == null ?
			fieldStyle.textBorderTop : borderTop;

		fieldStyle.textBorderBottom = borderBottom == null ?
			fieldStyle.textBorderBottom : borderBottom;

		fieldStyle.textBorderLeft = borderLeft == null ?
			fieldStyle.textBorderLeft : borderLeft;

		fieldStyle.textBorderRight = borderRight == null ?
			fieldStyle.textBorderRight : borderRight;

		try {
			AttributeUtils.applyTextStyle((Context)app, this, textView, fieldStyle, !readOnly,
				isInForegound, appFilesPath);
		} catch (Exception error) {
			if (error instanceof FileNotFoundException)
				throw ExceptionWrapper.wrap(error);
			throw error;
		}
	}

	@com.pelvera.annotations.ScriptAllowed
	@Keep
	public void stopChronometer() {
		if (chronometerExecutor != null) {
			try {
				chronometerExecutor.shutdownNow();
			} catch (Exception error) {
				error.printStackTrace();
			}

			chronometerExecutor = null;
		}

		if (chronometerThread != null)
			chronometerThread = null;
	}

	@com.pelvera.annotations.ScriptAllowed
	@Keep
	public void pauseChronometer() {
		if (chronometerExecutor != null && chronometerThread != null)
			chronometerThread.pause();
	}

	/**
	 * Without a next-focus name or editor-action callback, a separate EditorActionListener handles
	 * actions; otherwise this view's onEditorAction does. initView calls this only for unlocked
	 * fields.
	 */
	public final void setEditorActionListener() {
		if (TextUtils.isEmpty(nextFocusName) && editorActionCallback == null)
			textView.setOnEditorActionListener(new EditorActionListener(this));
		else
			textView.setOnEditorActionListener(this);
	}

	/**
	 * The cast is unchecked; callers name the TextView subclass they expect.
	 */
	public <T extends TextView> T getEditableFieldView() {
		return (T)textView;
	}

	@Override
	public TextView getRealTextView() {
		return textView;
	}

	@Override
	public DragMarginCalculator getXoneViewInfo() {
		if (viewInfo == null)
			viewInfo = new DragMarginCalculator("prop", propName, dataObject);

		return viewInfo;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public PropertyDescriptor getCssItem() {
		return fieldStyle;
	}

	@Override
	public String getPropName() {
		return propName;
	}

	/**
	 * Assumes the application object implements AppContext; any other application fails with
	 * ClassCastException.
	 */
	public AppContext getApp() {
		return (AppContext)getContext().getApplicationContext();
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
		this.externalEnabled = enabled;
	}

	@Override
	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	/**
	 * Sends the triggering view's current text ("" when empty) as event "e", run serially with the
	 * activity's handler. It relies on getActivity returning an XoneBaseActivity.
	 */
	public final void fireEditorAction(TextView view) {
		final String text = Utils.getTextOrDefault(view, "");
		XoneBaseActivity activity = (XoneBaseActivity)getActivity();
		final EventOnEditorAction event = new EventOnEditorAction(dataObject.getOwnerApp(), dataObject, propName, text);
		final Object[] params = { new KeyValue("e", event) };

		EventCallbackAsyncTask task = new EventCallbackAsyncTask(
			activity,
			dataObject,
			activity.getHandler(),
			editorActionCallback,
			params,
			null,
			null
		);

		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Builds the children once, in order: flags and read-only state, style, label, text field,
	 * sizes, optional TextInputLayout, filters, callbacks, tag, buttons, own layout params, value,
	 * style, enabled state, padding, masking, editor listener, hint color, copy-paste blocking,
	 * elevation, accessibility label, height limits, and last the listener notice. Many steps
	 * depend on earlier ones, so the order must be kept.
	 */
	public final void initView() {
		xoneApp app = xoneApp.getInstance();
		Context context = getContext();

		// Reset on every build, so the read-only check below depends only on the readOnly argument
		// and the data rule.
		externalEnabled = true;

		setOrientation(LinearLayout.HORIZONTAL);
		setPadding(0, 0, 0, 0);

		scrollingDisabled = viewListener instanceof ObjectListView;

		// propName must be set before the first get*Property call, because all of them use it as
		// the field key.
		propName = propertyInfo.getPropertyNode().getName();
		// Computed before readOnly gets the external and data rules below, so here a data-derived
		// read-only does not lock the field, unlike in applyProperties.
		locked = readOnly | getBooleanProperty("locked", false);

		typeName = getStringProperty("type");
		// "size" falls back to "fieldsize" and then to 14; it is the maximum length when
		// "fixed-text" is on.
		final int typeSize = getIntProperty("size", getIntProperty("fieldsize", 14));
		final int labelSize = getIntProperty("labelwidth", 10);
		final boolean fixedLength = getBooleanProperty("fixed-text", false);
		final boolean numeric = getBooleanProperty("numeric", false);
		final boolean autocasepropercase = getBooleanProperty("upper", false);
		final boolean autocaselowercase = getBooleanProperty("lower", false);
		boolean selectAllOnFocus = getBooleanProperty("select-all-text-on-focus", true);
		final boolean linkify = getBooleanProperty("autolink", false);
		final Integer linkTextColor = getIntegerProperty("link-color");

		final boolean disableCopyPaste = getBooleanProperty("disable-copy-paste", false);
		// Inherits from the owner collection when the field leaves it empty; null leaves the
		// keyboard behaviour unchanged.
		Boolean enableSoftInputOnFocus = getNullableBooleanProperty("enable-software-keyboard", true);
		String inputType = getStringProperty("input-type");
		nextFocusName = getStringProperty("next-focus");

		floatingTooltip = getBooleanProperty("floating-tooltip", false);
		autocomplete = getBooleanProperty("autocomplete", false);
		showCounter = getBooleanProperty("show-counter", false);
		showPasswordToggle = getBooleanProperty("show-password-visibility-toggle", false);
		showClearToggle = getBooleanProperty("show-clear-toggle", false);
		undoButton = getBooleanProperty("undo-button", true);

		final boolean clearText = ViewUtils.isClearText(dataObject, propertyInfo, propName);

		if (!readOnly) {
			readOnly = !externalEnabled;
		}

		if (!readOnly) {
			readOnly = ViewUtils.isReadOnly(dataObject, propertyInfo, propName);
		}

		ViewUtils.applyLayout(this, dataObject, propName, parentWidth, parentHeight, parentMaxWidth, parentMaxHeight, widthPercent, heightPercent);

		// Unlike applyProperties, this path does not check whether the app is active: an existing
		// style is refreshed in place, and a new one is made only when none exists.
		if (!(dataObject instanceof XoneBaseView)) {
			if (fieldStyle != null)
				AttributeUtils.refreshFieldStyle(dataObject, fieldStyle, propName);
			else
				fieldStyle = new FieldStyle(dataObject, propertyInfo.getPropertyNode(), 1);
		}

		// The label is built only when "labelwidth" (default 10) is above 0 and no floating
		// tooltip is used; "labelwidth" 0 gives no label.
		if (labelSize > 0 && !floatingTooltip) {
			labelView = new DataTextView(getContext());

			labelView.setEmbedded(true);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// The style's label alignment sets the label's gravity; without one it is start and
			// center-vertical.
			if (!TextUtils.isEmpty(fieldStyle.labelAlign))
				ViewUtils.applyGravity(layoutParams, fieldStyle.labelAlign, 0);
			else
				layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

			labelView.setId(ResIds.xone_edit_text_label_view);
			addView(labelView, layoutParams);
			labelView.createView(
				context, app, viewListener, dataObject, propertyInfo, labelVisible, countVisible, hintVisible,
				readOnly, fieldStyle, parentWidth, parentHeight, parentMaxWidth, parentMaxHeight,
				labelWidthMode, suggestions, widthPercent, heightPercent
			);

			// The label's width is added to extraWidth: its explicit layout width first, else its
			// measured width, which stays 0 before the first layout.
			if (labelView.getLayoutParams().width > 0)
				extraWidth += labelView.getLayoutParams().width;
			else if (labelView.getWidth() > 0)
				extraWidth += labelView.getWidth();

			labelView.setPadding(0, 0, 0, 0);
		}

		// Needs locked, the floating flags and fieldStyle from the steps above to choose the field
		// class.
		createTextField();
		textView.setPadding(0, 0, 0, 0);

		final String width = StringUtils.emptyToDefault(fieldStyle.width, "-2");
		final String height = StringUtils.emptyToDefault(fieldStyle.height, "-2");

		int screenWidth = app.getScreenWidth();
		int screenHeight = app.getScreenHeight();

		// The first computation of the field size; refreshSizes repeats it on later refreshes.
		fieldWidth = Utils.getDimensionPxWithBaseAll(context, width, screenWidth, parentWidth, parentMaxWidth);
		fieldHeight = Utils.getDimensionPxWithBaseAll(context, height, screenHeight, parentHeight, parentMaxHeight);

		if (fieldHeight > 0 && labelView != null)
			labelView.setHeight(fieldHeight);

		setSoftInputOnFocusEnabled(enableSoftInputOnFocus);
		
		// A field height of 0 or more gives MATCH_PARENT height, a negative one WRAP_CONTENT.
		// Weight 1 lets the field take the width left after the label and buttons.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				fieldHeight >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		layoutParams.weight = 1;

		final View textByView;

		// The wrapper's own hint is turned off and hint animation follows the tooltip flag. The
		// password toggle end icon takes precedence over the clear toggle. The field background
		// becomes transparent so the wrapper's look shows.
		if (hasFloatingLayout()) {
			final TextInputLayout textLayout = new TextInputLayout(getContext());

			textLayout.setHintEnabled(false);
			textLayout.addView(textView);

			textLayout.setHintAnimationEnabled(floatingTooltip);

			textLayout.setCounterEnabled(showCounter);

			if (showPasswordToggle)
				textLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
			else if (showClearToggle)
				textLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
			else
				textLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);

			textView.setBackgroundColor(Color.TRANSPARENT);

			textByView = textLayout;
		}
		else
			textByView = textView;

		// With "right", the field goes in at index 0, before the label, so the label shows on its
		// right.
		String labelPosition = getStringProperty("label-position");
		if ("right".equals(labelPosition))
			addView(textByView, 0, layoutParams);
		else
			addView(textByView, layoutParams);

		applyInputFilters(autocasepropercase, autocaselowercase, fixedLength, typeSize);
		
		textChangedCallback = dataObject.getEventCallback(TAG_EVENT_TEXT_CHANGED, propName);
		textLengthChangedCallback = dataObject.getEventCallback(TAG_EVENT_TEXT_LENGTH_CHANGED, propName);
		editorActionCallback = dataObject.getEventCallback(TAG_EVENT_EDITOR_ACTION, propName);

		// Registered here and registered again after the listener list is cleared further down.
		if (textChangedCallback != null || textLengthChangedCallback != null)
			textView.addTextChangedListener(this);

		// This tag is what onEditorAction looks up for next-focus moves; the inner field gets the
		// same tag later, but the layout is found first.
		setTag(propName);

		// Buttons are added after the field and their widths add to extraWidth, which narrows the
		// field further down.
		extraWidth += addExtraButtons();

		ViewGroup.LayoutParams parentLayoutParams = getLayoutParams();
		if (parentLayoutParams == null)
			parentLayoutParams = new ViewGroup.LayoutParams(Utils.percentOf(fieldWidth, widthPercent), Utils.percentOf(fieldHeight, heightPercent));
		else {
			parentLayoutParams.width = Utils.percentOf(fieldWidth, widthPercent);
			parentLayoutParams.height = Utils.percentOf(fieldHeight, heightPercent);
		}

		setLayoutParams(parentLayoutParams);

		// Fixed-lines styles enable nested scrolling for this view.
		if (fieldStyle.fixedLines)
			setNestedScrollingEnabled(true);

		if (linkify) textView.setAutoLinkMask(Linkify.ALL);
		if (linkTextColor != null) textView.setLinkTextColor(linkTextColor);

		// The value is written before styling and masking, so the steps below act on the shown
		// text.
		setPropertyValue(dataObject, propName);

		textView.setTag(propName);
		textView.setId(ResIds.xone_edit_text_view);

		// widthPercent also scales the glyph width: 80 gives 0.8, 100 keeps normal width.
		textView.setTextScaleX((float)widthPercent / 100f);
		final boolean allowFontScaling = isScaledFontSize();

		if (dataObject instanceof XoneBaseView) {
			ActionDefinition actionDef = ((XoneBaseView)dataObject).getActionDefinition();
			boolean isInitiated = app.isInitiated();
			AttributeUtils.applyViewStyle(context, textView, fieldStyle, actionDef, !readOnly, false, isInitiated, allowFontScaling);
		} else
			AttributeUtils.applyTextStyle(context, this, textView, fieldStyle, !readOnly, allowFontScaling, app.getAppFilesPath());

		// Apply correct width
		if (fieldWidth > 0)
			textView.setWidth(fieldWidth - extraWidth);

		if (fieldHeight > 0) {
			// Apply correct height
			textView.setHeight(fieldHeight);
		}

		textView.setEnabled(!readOnly);

		if (!readOnly) {
			textView.setClickable(true);
			textView.setFocusable(true);
			textView.setFocusableInTouchMode(true);

			textView.setSelectAllOnFocus(selectAllOnFocus);
			// Same reflective watcher clearing as in applyProperties, so this view is registered
			// once even though it was added above.
			ArrayList listeners = (ArrayList)ReflectionUtils.getFieldValue(textView, "mListeners");
			if (listeners != null)
				listeners.clear();
			if (textChangedCallback != null || textLengthChangedCallback != null)
				textView.addTextChangedListener(this);

			if (numeric && textView instanceof EditText) {
				textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				textView.setKeyListener(new NumericKeyListener(true, true));
			}
			else if (textView instanceof EditText)
				textView.setOnFocusChangeListener(viewListener);
		} else {
			textView.setFocusable(false);
			textView.setFocusableInTouchMode(false);

			// Same rule as in applyProperties: inside an ObjectListView the field stays disabled;
			// elsewhere only a locked field loses enabling and scrolling.
			if (!(viewListener instanceof ObjectListView)) {
				textView.setEnabled(!locked);
				textView.setVerticalScrollBarEnabled(!locked);
				if (!locked) textView.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
		}

		if (!TextUtils.isEmpty(fieldStyle.leftPadding) || !TextUtils.isEmpty(fieldStyle.topPadding) || !TextUtils.isEmpty(fieldStyle.rightPadding) || !TextUtils.isEmpty(fieldStyle.bottomPadding))
			ViewUtils.applyPadding(app, context, textView,
					fieldStyle.leftPadding, fieldStyle.topPadding, fieldStyle.rightPadding, fieldStyle.bottomPadding,
					parentWidth, parentHeight, parentMaxWidth, parentMaxHeight);

		// Clear-text empties the field after its value was set.
		if (clearText) textView.setText(null);

		// Same masking rule as in applyProperties, except that input-type is not normalized here,
		// so it must be the exact text "password".
		if (typeName.startsWith("X") || inputType.compareTo("password") == 0) {
			if (hasPasswordHint())
				textView.setTransformationMethod(new PasswordTransformationMethod()); // Has hint
			else
				textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// Locked fields get no editor-action listener, so Next, Enter and the script callback do
		// nothing for them.
		if (!locked) setEditorActionListener();

		// One color used for every state of the collapsed hint; text that does not parse gives 0.
		if (textByView instanceof TextInputLayout) {
			final String expandedHintColor = getStringProperty("expanded-hint-color");
			if (!TextUtils.isEmpty(expandedHintColor)) {
				final int currentHintColor = StringUtils.parseColor(expandedHintColor, 0);
				final int colors[] = { currentHintColor };
				final int states[][] = { new int[0] };
				final ColorStateList colorList = new ColorStateList(states, colors);
				final TextInputLayout textLayout = (TextInputLayout)textByView;
				textLayout.setDefaultHintTextColor(colorList);
			}
		}

		// ActionModeCallback replaces the selection menu; the insertion menu hook exists only from
		// API 23, so it is set only there.
		if (disableCopyPaste) {
			textView.setCustomSelectionActionModeCallback(new ActionModeCallback());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				textView.setCustomInsertionActionModeCallback(new ActionModeCallback());
		}

		// Elevation is resolved against the widths, scaled by widthPercent, and applied when
		// positive, with extra margin for the shadow: top plus 20 and bottom plus elevation plus
		// 10 (20 / 2 in integer math). An 8 px elevation adds 20 above and 18 below. Margins
		// change only when the layout params are MarginLayoutParams.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			&& !TextUtils.isEmpty(fieldStyle.elevation)
			&& !TextUtils.isEmpty(fieldStyle.elevation)) {
			int elevationWithBase = Utils.getDimensionPxWithBaseAll(context, fieldStyle.elevation, screenWidth, parentWidth, parentMaxWidth);
			int elevationPixels = Utils.percentOf(elevationWithBase, widthPercent);

			if (elevationPixels > 0) {
				setElevation(elevationPixels);
				ViewGroup.LayoutParams layoutParameters = getLayoutParams();

				if (layoutParameters instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParameters;
					marginLayoutParams.setMargins(
						marginLayoutParams.leftMargin,
						marginLayoutParams.topMargin + 20,
						marginLayoutParams.rightMargin,
						marginLayoutParams.bottomMargin + elevationPixels + 20 / 2
					);
				}
			}
		}

		// From API 17 this layout is the accessibility label for the inner field's id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			setLabelFor(ResIds.xone_edit_text_view);

		// Min and max height come after the fixed height, so they act as limits on the final size.
		applyHeightLimits();

		if (viewListener != null) {
			final int visibility = getVisibility();
			viewListener.openXoneObject(context, this, dataObject, propName, clearText, visibility);
		}
	}

	/**
	 * Adds the phone button and then the barcode view after the field and returns the pixel width
	 * they take: the phone width plus the barcode width when the field is editable. Both sizes
	 * default to 32 dp.
	 */
	public final int addExtraButtons() {
		final boolean barcode = getBooleanProperty("barcode", false);
		final boolean phone = getBooleanProperty("phone", false);
		int widthExtra = 0;

		if (phone) {
			final String tagId = "##PHONE##" + propName;

			phoneButton = new ImageButton(getContext());
			phoneButton.setTag(tagId);
			phoneButton.setId(ResIds.xone_edit_text_phone_button);

			final int widthPhone = getIntProperty("img-phone-width", 32);
			final int heightPhone = getIntProperty("img-phone-height", 32);

			widthExtra = (int)Utils.dpToPx(getContext(), widthPhone);
			final int heightExtra = (int)Utils.dpToPx(getContext(), heightPhone);
			addView(phoneButton, widthExtra, heightExtra);

			if (viewListener != null) phoneButton.setOnClickListener(viewListener);

			phoneButton.setVisibility(View.VISIBLE);
			// The phone input type replaces whatever type was set before, including numeric or
			// password types.
			textView.setInputType(InputType.TYPE_CLASS_PHONE);
			createPhoneButton(widthExtra, heightExtra);
		}

		if (barcode) {
			final String barWidth = getStringProperty("img-barcode-width");
			final String barHeight = getStringProperty("img-barcode-height");

			// "img-barcode-width" and "img-barcode-height" take precedence over "barcode-width"
			// and "barcode-height"; text that does not parse falls back to 32 dp.
			String barWidthStr = TextUtils.isEmpty(barWidth) ? getStringProperty("barcode-width") : barWidth;
			String barHeightStr = TextUtils.isEmpty(barHeight) ? getStringProperty("barcode-height") : barHeight;

			int barcodeWidth = (int)Utils.dpToPx(getContext(), NumberUtils.parseInt(barWidthStr, 32));
			int barcodeHeight = (int)Utils.dpToPx(getContext(), NumberUtils.parseInt(barHeightStr, 32));

			createBarcodeButton();

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(barcodeWidth, barcodeHeight);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			addView(barcodeView, layoutParams);

			// Read-only fields keep the barcode view but hide it and do not count its width.
			if (!readOnly)
				barcodeView.setVisibility(VISIBLE);
			else
				barcodeView.setVisibility(GONE);

			if (!readOnly)
				widthExtra += barcodeWidth;
		}

		return widthExtra;
	}
}

/*
 * Shows a data object's property as a Material progress indicator, linear or circular as fixed at
 * construction. createView, or a Refresh that finds the view not yet created, stores the data
 * object, layout node and parent bounds and calls createIndicator. createIndicator builds the
 * indicator, reads its settings through getDataValue and applies range, value, mode, colors,
 * direction, size, track thickness and margins. Later Refresh calls repeat those steps on the
 * existing indicator, and a hidden node is set GONE instead. The script calls setValue,
 * setIndeterminate and toggleIndeterminate post their work to the view's queue, and
 * isIndeterminate reads the mode on the UI thread.
 */
package com.android.xone.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.progressindicator.BaseProgressIndicator;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.util.List;

import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import layout.LayoutNode;

@ScriptAllowed
public final class XOneProgressBar extends LinearLayout implements IXoneView
{
	@Override
	public void setExternalEnabled(boolean enabled) {

	}
	/**
	 * Fixed at construction; createIndicator uses it to choose the indicator class.
	 */
	public final boolean circular;

	/**
	 * Property name taken from the layout node; it is the key for every getDataValue and
	 * getFieldValue lookup.
	 */
	public String propName;
	public IXoneObject dataObject;
	public LayoutNode pageContext;
	/**
	 * Set true at the end of createIndicator; Refresh uses it to choose between building and
	 * updating the indicator.
	 */
	public boolean created;
	public boolean hidden;
	/**
	 * Parent bounds passed to the dimension helpers: left and right for horizontal values, top and
	 * bottom for vertical ones and track thickness.
	 */
	public int parentLeft;
	public int parentTop;
	public int parentRight;
	public int parentBottom;

	// Props
	public boolean indeterminate;
	public int width, height, max, min, trackThickness, animationType;
	public String barColor, trackColor;
	public boolean clockwise;
	public BaseProgressIndicator indicator;
	
	/**
	 * The indicator is not built here; until createView or Refresh runs, setProgress is ignored
	 * and isIndeterminate returns false.
	 */
	public XOneProgressBar(Context context, boolean aCircular)
	{
		super(context);

		circular = aCircular;
	}
	/** The linear bar of a property whose viewmode is progress, as ViewFactory makes it. */
	public XOneProgressBar(Context context)
	{
		this(context, false);
	}
	private void createIndicator()	{

		if (isCircular())
			indicator = new CircularProgressIndicator(getContext());
		else
			indicator = new LinearProgressIndicator(getContext());

		// indeterminate is read from data only here and not in getAttributeValues, so a mode set
		// by setIndeterminate or toggleIndeterminate survives later Refresh calls.
		indeterminate = getBooleanAttr("indeterminate", false);
		getAttributeValues();
		// The range is applied before the value, so the value is set against the configured min
		// and max.
		applyRange();
		applyValue();
		applyIndeterminate();
		applyColors();
		if (indicator instanceof LinearProgressIndicator)	{
			LinearProgressIndicator progressBar = (LinearProgressIndicator)indicator;
			progressBar.setIndeterminateAnimationType(animationType);
			progressBar.setIndicatorDirection(isClockwise()?2:3);
			// The linear bar is added at the resolved width and height, which default to
			// WRAP_CONTENT.
			addView(indicator, width, height);
		} else if (indicator instanceof CircularProgressIndicator)	{
			CircularProgressIndicator progressBar = (CircularProgressIndicator)indicator;
			progressBar.setIndicatorDirection(isClockwise()?0:1);
			int indSize = progressBar.getIndicatorSize();
			// A circle has a single size: width wins, then height, else the indicator's own size;
			// e.g. width unresolved (WRAP_CONTENT, -2) and height 48 gives 48.
			if (width>0)
				indSize = width;
			else if (height>0)	{
				indSize = height;
			}
			progressBar.setIndicatorSize(indSize);
			addView(indicator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		}

		applyTrackThickness();
		// Layout params must be set before applyMargins, which casts getLayoutParams and calls
		// setMargins on it.
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT ));
		applyMargins();
		created = true;

	}
	/**
	 * A missing data object, property name or attribute name, an empty value or any exception all
	 * yield an empty string, so callers fall back to their defaults.
	 */
	private String getDataValue(String name)	{
		if (dataObject==null||TextUtils.isEmpty(propName)||TextUtils.isEmpty(name))
			return "";

		try {
			String val = dataObject.FieldPropertyValue(propName, name);
			if (TextUtils.isEmpty(val))
				return "";
			return val;
		} catch (Exception e) {
			return "";
		}
	}
	private AppContext getApp()	{
		return ((AppContext) getContext().getApplicationContext());
	}
	/**
	 * coordType and sizeType come from the app and are only passed through; width uses coordType
	 * with the left and right bounds, while height and track thickness use sizeType with the top
	 * and bottom bounds. Width and height default to WRAP_CONTENT and track thickness to 0.
	 */
	private void getAttributeValues()	{
		int coordType = getApp().getThemeId();
		int sizeType = getApp().getVersionCode();

		String wxd = getDataValue("width");
		String hxd = getDataValue("height");
		String tth = getDataValue("track-thickness");

		width = Utils.getDimensionPxFull((Context) getApp(),wxd, coordType, parentLeft, parentRight, LayoutParams.WRAP_CONTENT);
		height = Utils.getDimensionPxFull((Context) getApp(), hxd, sizeType, parentTop, parentBottom, LayoutParams.WRAP_CONTENT);
		trackThickness = Utils.getDimensionPxFull((Context) getApp(),tth, sizeType, parentTop, parentBottom,0);

		// Missing or unparsable min and max give 0 and 100.
		min = getIntAttr("min", 0);
		max = getIntAttr("max", 100);

		barColor = getDataValue("bar-color");
		trackColor = getDataValue("track-color");

		clockwise = getBooleanAttr("clockwise", true);

		// Only "contiguous" gives 0; "disjoint", an empty value and any other text give 1.
		switch (getDataValue("indeterminate-animation"))	{
			case "contiguous":
				animationType = 0;
				break;
			case "disjoint":
			default:
				animationType = 1;
				break;
		}

	}
	/**
	 * Returns the raw string of the bound field; any failure is rethrown wrapped by
	 * ExceptionWrapper.
	 */
	private String getFieldValue() {
		try {
			return dataObject.GetRawStringField(propName);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	private int getMin() {

		return min;
	}
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isHidden(){
		return pageContext.isHidden();
	}
	public int getMax() {
		return max;
	}
	/**
	 * Reads the indicator's own mode on the UI thread, so a caller on another thread gets the
	 * current state.
	 */
	@ScriptAllowed
	public boolean isIndeterminate()	{
		if (indicator==null)
			return false;
		return UiThreadRunner.callOnUiThread(indicator::isIndeterminate);
	}
	@Override
	public boolean isCreated() {
		return created;
	}

	public final boolean isCircular()	{
		return circular;
	}
	public final boolean isClockwise()	{
		return clockwise;
	}
	private void applyValue()	{
		// From API 26 applyRange sets min on the indicator, so the field value is shown as it is.
		// Below it the range starts at 0 and the value is shifted by the absolute minimum, e.g.
		// field "25" with min -10 gives 35.
		int progressValue = NumberUtils.parseInt(getFieldValue())
				+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0 : Math.abs(getMin()));
		setValueNow(progressValue);
	}
	/**
	 * An explicit track thickness wins; otherwise a linear bar uses its height, e.g. height 12px
	 * gives a 12px track, and a circle keeps its default.
	 */
	private void applyTrackThickness()	{
		if (trackThickness>0)	{
			indicator.setTrackThickness(trackThickness);
		} else if (height>0)	{
			if (indicator instanceof LinearProgressIndicator)	{
				indicator.setTrackThickness(height);
			}
		}

	}
	public final void setValueNow(int newValue)	{
		setProgress(newValue, true);
	}
	@Override
	public String getPropName() {
		return propName;
	}
	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public PropertyDescriptor getCssItem() {
		return null;
	}
	/**
	 * Max is set on every API level; min is set only from API 26, and below that applyValue shifts
	 * the value instead.
	 */
	public final void applyRange()	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)	{
			indicator.setMin(getMin());
		}
		indicator.setMax(getMax());
	}
	/**
	 * Stores the new data and bounds as createView does; a hidden node is set GONE and left as it
	 * is, and a view not yet created is built in full instead of updated.
	 */
	@Override
	public void Refresh(Context context, AppContext appContext, WebInteractionListener iwebActionListener, IXoneObject dataObject, LayoutNode layoutNode, Boolean menuVisible, PropertyDescriptor cssItem, int parentLeft, int parentTop, int parentRight, int parentBottom, int childrenCount, List iLayoutNodes, int orientation, int imageSource) {
		this.dataObject = dataObject;
		pageContext = layoutNode;
		this.parentLeft = parentLeft;
		this.parentTop = parentTop;
		this.parentRight = parentRight;
		this.parentBottom = parentBottom;

		propName = layoutNode.getProperty().getName();

		hidden = isHidden();
		if (hidden){
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);

		if (!isCreated())	{
			createIndicator();
			return;
		}
		//Refrescos sólo

		// Props
		getAttributeValues();
		// Repeats the createIndicator sequence except for reading indeterminate and adding the
		// view, since the indicator is already attached.
		applyRange();
		applyValue();
		applyIndeterminate();
		applyColors();
		if (indicator instanceof LinearProgressIndicator)	{
			LinearProgressIndicator progressBar = (LinearProgressIndicator)indicator;
			progressBar.setIndeterminateAnimationType(animationType);
			progressBar.setIndicatorDirection(isClockwise()?2:3);

		} else if (indicator instanceof CircularProgressIndicator)	{
			CircularProgressIndicator progressBar = (CircularProgressIndicator)indicator;
			progressBar.setIndicatorDirection(isClockwise()?0:1);
			int indSize = progressBar.getIndicatorSize();
			if (width>0)
				indSize = width;
			else if (height>0)	{
				indSize = height;
			}
			progressBar.setIndicatorSize(indSize);

		}

		applyTrackThickness();

		// Params are reset to WRAP_CONTENT, reusing the existing object when there is one, so
		// applyMargins finds them non-null.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp==null)
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT );
		else {
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
		}
		setLayoutParams(lp);
		applyMargins();

	}

	/**
	 * Bar color is a comma-separated list with each part parsed by StringUtils.parseColor, e.g.
	 * "#FF0000,#0000FF" yields two indicator colors; an empty setting leaves the current colors.
	 */
	public final void applyColors()	{
		if (!TextUtils.isEmpty(barColor))	{
			String[] parts = barColor.split(",");
			int[] colors = new int[parts.length];
			for (int i=0; i<colors.length; i++)	{
				colors[i] = StringUtils.parseColor(parts[i]);
			}
			indicator.setIndicatorColor(colors);
		}
		if (!TextUtils.isEmpty(trackColor))	{
			// Color.parseColor throws IllegalArgumentException on an unparsable string; such a value is ignored.
			try {
				indicator.setTrackColor(Color.parseColor(trackColor));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}
	/**
	 * Each margin is resolved against the parent bounds on its own axis; a missing setting reaches
	 * the helper as an empty string.
	 */
	public final void applyMargins()	{
		int coordType = getApp().getThemeId();
		int sizeType = getApp().getVersionCode();


		String lmargin = getDataValue("lmargin");
		String tmargin = getDataValue("tmargin");
		String rmargin = getDataValue("rmargin");
		String bmargin = getDataValue("bmargin");

		int topMargin = Utils.getDimensionPxWithBase((Context) getApp(),tmargin, sizeType, parentTop, parentBottom);
		int leftMargin = Utils.getDimensionPxWithBase((Context) getApp(),lmargin, coordType, parentLeft, parentRight);
		int rightMargin = Utils.getDimensionPxWithBase((Context) getApp(),rmargin, coordType, parentLeft, parentRight);
		int bottomMargin = Utils.getDimensionPxWithBase((Context) getApp(),bmargin, sizeType, parentTop, parentBottom);
		LayoutParams linLayoutParam = (LayoutParams) getLayoutParams();
		linLayoutParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

	}
	/**
	 * Unlike Refresh, this builds the indicator even for a hidden node and leaves visibility
	 * untouched; the view is tagged with the property name.
	 */
	@Override
	public void createView(Context context, AppContext appContext, WebInteractionListener iwebActionListener, IXoneObject dataObject, LayoutNode aLayoutNode, Boolean aEmbeddedInContainer, Boolean menuVisible, Boolean useManager, Boolean xfacesPreview, PropertyDescriptor cssItem, int parentLeft, int parentTop, int parentRight, int parentBottom, int childrenCount, List iLayoutNodes, int orientation, int imageSource) {
		this.dataObject = dataObject;
		pageContext = aLayoutNode;
		this.parentLeft = parentLeft;
		this.parentTop = parentTop;
		this.parentRight = parentRight;
		this.parentBottom = parentBottom;

		propName = aLayoutNode.getProperty().getName();

		hidden = isHidden();
		createIndicator();
		setTag(propName);
	}

	/**
	 * An empty or missing attribute gives defValue through the parse helper.
	 */
	public final boolean getBooleanAttr(String attr, boolean defValue)	{
		return StringUtils.parseBoolean(getDataValue(attr), defValue);
	}
	public final int getIntAttr(String attr, int defValue)	{

		return NumberUtils.toInt(getDataValue(attr), defValue);
	}
	/**
	 * Does nothing when the indicator is already in the wanted mode; otherwise a visible indicator
	 * is hidden for the switch and shown again, and one that is not visible is switched as it is.
	 */
	public void applyIndeterminate()	{

		if (indicator.isIndeterminate()==indeterminate)
			return;
		int initialVisibility = indicator.getVisibility();
		if (initialVisibility==VISIBLE)	{
			indicator.setVisibility(GONE);
		}
		indicator.setIndeterminate(indeterminate);
		if (initialVisibility==VISIBLE)
			indicator.setVisibility(VISIBLE);
	}
	/**
	 * Ignored until the indicator exists; animate is passed on to setProgressCompat.
	 */
	public void setProgress(int progress, boolean animate)	{
		if (indicator==null)
			return;
		indicator.setProgressCompat(progress,animate);
	}
	/**
	 * Flips from the indicator's actual mode rather than the field, and stores the result so later
	 * Refresh calls keep it.
	 */
	public void toggleIndeterminateNow()	{
		boolean newInd = !indicator.isIndeterminate();
		indeterminate = newInd;
		int initialVisibility = indicator.getVisibility();
		if (initialVisibility==VISIBLE)	{
			indicator.setVisibility(GONE);
		}
		indicator.setIndeterminate(newInd);
		if (initialVisibility==VISIBLE)
			indicator.setVisibility(VISIBLE);
	}
	@ScriptAllowed
	public void setIndeterminate(Object...  args)	{
		// The argument count is checked against 1; the value is parsed as a boolean, defaulting to
		// false, and applied later on the view's queue.
		Utils.checkArgCount("SetIndeterminate", args, 1);
        indeterminate = StringUtils.toBoolean(args[0],false);

		post(this::applyIndeterminate);
	}
	@ScriptAllowed
	public void setValue(Object... args)	{
		Utils.checkArgCount("SetValue", args, 1);
		// A non-numeric argument becomes 0, and the value is used without the min offset that
		// applyValue adds below API 26.
		final int progress = NumberUtils.toInt(args[0],0);
		post(() -> setValueNow(progress));
	}
	@ScriptAllowed
	public void toggleIndeterminate()	{
		// Runs on the view's queue like the other script setters.
		post(this::toggleIndeterminateNow);
	}
}

/*
 * Binds one integer property of dataObject to a seek arc, shifting values by the absolute minimum
 * so a negative min maps onto the arc's zero-based progress. createView, or Refresh before
 * creation, stores the binding and bounds and runs setupView to build the arc; once created is
 * true, Refresh re-applies styling through refreshView. User changes return through
 * SeekArcListenerForwarder to onSeekChanged, which removes the shift and writes the value back.
 */
package app.slider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import app.task.ViewUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import utils.NumberUtils;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;
import java.util.List;

import conditions.ConditionEvaluator;

import layout.LayoutNode;

public final class SeekArcView extends LinearLayout implements IXoneView {
	public SeekArc seekArc;
	public IXoneObject dataObject;
	public LayoutNode item;
	public String propName;
	/**
	 * True hides the view with GONE; Refresh takes it from the item's hidden flag, setupView from
	 * the disablevisible condition.
	 */
	public boolean disabled;
	public boolean created;
	public boolean readOnly;
	/**
	 * Property min; the arc shows the stored value plus |minValue|, so min -5 puts stored -5 at
	 * progress 0.
	 */
	public int minValue;
	public int maxValue;
	public String barColor;
	public String trackColor;
	public String thumbPath;
	public boolean clockwise;
	public int barWidth;
	// Aux props
	public int viewIndex;
	public int viewCount;
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;

	public SeekArcView(Context context) {
		super(context);
	}

	public static void handleProgress(SeekArcView view, SeekArc seekArc, int progress, boolean fromUser) {
		view.onSeekChanged(seekArc, progress, fromUser);
	}

	/**
	 * Rethrows any failure unchecked through ExceptionWrapper; dataObject and propName must
	 * already be set.
	 */
	private String readProperty(String key) {
		try {
			return dataObject.FieldPropertyValue(propName, key);
		} catch (Exception ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	private void reportError(Throwable t) {
		if (t == null) {
			return;
		}

		Context context = getContext();
		if (context instanceof ScreenController) {
			((ScreenController) context).handleError(t);
		} else {
			t.printStackTrace();
		}
	}

	// Config

	private void setupView() {
		// The arc is created before styling because applyAttributes configures it directly; the
		// stored value is pushed last. created stays false until the caller sets it after this
		// returns.
		created = false;

		AppContext ctx = getApp();

		String dis = readProperty("disablevisible");
		try {
			disabled = ConditionEvaluator.evaluate(dataObject, dis);
		} catch (Exception ex) {
			throw ExceptionWrapper.wrap(ex);
		}

		int layoutType = ctx.getThemeId();
		int dpOrientation = ctx.getVersionCode();

		String widthRaw = readProperty("width");
		String heightRaw = readProperty("height");
		// Dimensions come from the raw width and height text within the bounds stored by
		// createView or Refresh, which must run first.
		int itemWidth = Utils.getDimension(getContext(), widthRaw, layoutType,
				minWidth, maxWidth);
		int itemHeight = Utils.getDimension(getContext(), heightRaw, dpOrientation,
				minHeight, maxHeight);

		seekArc = new SeekArc(getContext());
		getAllAttributes();
		applyAttributes();

		if (disabled) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			invalidate();
		}

		seekArc.setOnSeekArcChangeListener(new SeekArcListenerForwarder(this));

		ViewUtils.applyLayout(this, dataObject, propName, minWidth, minHeight,
				maxWidth, maxHeight, viewIndex, viewCount);

		// Add seek arc
		LayoutParams l = new LayoutParams(itemWidth, itemHeight);
		addView(seekArc, l);
		
		updateProgress();
	}

	/**
	 * Re-reads and re-applies every style property on the existing arc, then re-syncs progress and
	 * enabled state. Visibility is forced to VISIBLE because Refresh only reaches here for an item
	 * that is not hidden.
	 */
	private void refreshView() {
		getAllAttributes();
		applyAttributes();
		setVisibility(View.VISIBLE);
		updateProgress();
		updateEnabled();
	}

	private AppContext getApp() {
		return (AppContext) getApplicationContext();
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	/**
	 * Nothing read here reaches the arc until applyAttributes runs; clockwise falls back to true,
	 * and img-thumb becomes a path under the app files path.
	 */
	private void getAllAttributes() {
		AppContext ctx = getApp();

		minValue = NumberUtils.toInt((readProperty("min")));
		maxValue = NumberUtils.toInt((readProperty("max")));
		barColor = readProperty("bar-color");
		trackColor = readProperty("track-color");
		clockwise = StringUtils.parseBoolean((readProperty("clockwise")), true);
		thumbPath = Utils.getImagePath(ctx.getUserAgent(),
				ctx.getAppFilesPath(), readProperty("img-thumb"), false, 2);
		barWidth = NumberUtils.parseInt((readProperty("bar-width")), 4);
	}

	private boolean isReadOnly() {
		try {
			return item.isReadOnly();
		} catch (RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	private boolean isDisabled() {
		try {
			return item.isHidden();
		} catch (RuntimeException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	/**
	 * The arc range is zero-based, so its max covers both sides of zero: min -5 and max 10 give
	 * setMax(15), and a max of 0 first becomes 10, giving setMax(10) when min is 0.
	 */
	private void applyAttributes() {
		if (maxValue == 0) {
			maxValue = 10;
		}
		seekArc.setMax(maxValue + Math.abs(minValue));
		if (!TextUtils.isEmpty(thumbPath)) {
			// The thumb is replaced only when img-thumb names an existing regular file; otherwise
			// the arc keeps its current thumb.
			File f = new File(thumbPath);
			
			if (f.exists() && f.isFile()) {
				// A transparent 100 by 100 layer under the image makes the LayerDrawable at least
				// 100 pixels on each side even for a smaller image.
				ShapeDrawable back = new ShapeDrawable();
				back.getPaint().setColor(Color.TRANSPARENT);
				back.setIntrinsicWidth(100);
				back.setIntrinsicHeight(100);
				
				Drawable thumb = Drawable.createFromPath(thumbPath);
				Drawable[] layerDrawables = new Drawable[]{back, thumb};
				LayerDrawable thumbDrawable = new LayerDrawable(layerDrawables);
				seekArc.setThumb(thumbDrawable);
			}
		}
		if (!TextUtils.isEmpty(barColor)) {
			seekArc.setProgressBarColor(barColor);
		}
		if (!TextUtils.isEmpty(trackColor)) {
			seekArc.setTrackColor(trackColor);
		}
		seekArc.setClockwise(clockwise);
		seekArc.setProgressWidth(barWidth);
		updateEnabled();
	}

	private void updateEnabled() {
		seekArc.setEnabled(!readOnly);
	}

	/**
	 * Reads the raw property text and adds |minValue|: stored -2 with min -5 gives progress 3.
	 * setProgress is skipped when the arc already shows that value.
	 */
	private void updateProgress() {
		try {
			String quality = dataObject.GetRawStringField(propName);
			int progress = NumberUtils.toInt(quality) + Math.abs(minValue);
			if (seekArc.getProgress() != progress) {
				seekArc.setProgress(progress);
			}
		} catch (Exception ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	// IXoneView

	@Override
	public void Refresh(Context context, AppContext ctx,
			WebInteractionListener webInteractionListener,
			IXoneObject dataObject, LayoutNode item, Boolean showLabels,
			PropertyDescriptor cssItem, int minWidth, int minHeight,
			int maxWidth, int maxHeight, int columnCount,
			List columnViews, int viewIndex, int viewCount) {
		// Rebinds on every call. A hidden item only goes GONE and returns before the bounds are
		// stored or anything is built; otherwise created picks setupView for the first build and
		// refreshView afterwards.
		this.dataObject = dataObject;
		this.item = item;
		this.propName = item.getProperty().getName();
		disabled = isDisabled();
		readOnly = isReadOnly();

		if (disabled) {
			setVisibility(View.GONE);
			return;
		}
		
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.viewIndex = viewIndex;
		this.viewCount = viewCount;

		if (!isCreated()) {
			setupView();
			created = true;
		} else {
			refreshView();
		}
	}

	@Override
	public void createView(Context context, AppContext ctx,
			WebInteractionListener webInteractionListener,
			IXoneObject dataObject, LayoutNode item, Boolean useInlineLabels,
			Boolean showLabels, Boolean showImages, Boolean textOnTop,
			PropertyDescriptor cssItem, int minWidth, int minHeight,
			int maxWidth, int maxHeight, int columnCount,
			List columnViews, int viewIndex, int viewCount) {
		this.dataObject = dataObject;
		this.item = item;
		this.propName = item.getProperty().getName();
		this.readOnly = textOnTop;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.viewIndex = viewIndex;
		this.viewCount = viewCount;

		setTag(this.propName);
		if (!isCreated()) {
			setupView();
			created = true;
		}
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
	public String getPropName() {
		return propName;
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	// onSeekChanged

	public final void onSeekChanged(SeekArc seekArc, int progress, boolean fromUser) {
		// Undoes the shift from updateProgress: progress 3 with min -5 stores -2. fromUser is not
		// checked, so programmatic changes are written back too; put failures are reported rather
		// than thrown, since this runs in a listener callback.
		int effectiveProgress = progress - Math.abs(minValue);
		try {
			dataObject.put(propName, effectiveProgress);
		} catch (Exception ex) {
			reportError(ex);
		}
	}
}

/*
 * Shows the bound property as a bar of maxValue stars, storing rating plus minValue. createView,
 * or Refresh before creation, stores the binding and bounds and runs setupView, which builds,
 * styles and adds the bar; later Refresh calls rebind and re-apply the style properties. Styling
 * either swaps in two star images, when both are named, or tints the default star layers. The view
 * is its own rating listener.
 */
package app.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;

import app.task.ViewUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import dialogs.DialogFactory;

import utils.NumberUtils;
import utils.StringUtils;

import helpers.BitmapLoader;
import errors.ExceptionWrapper;
import common.FileUtils;

import java.io.File;
import java.util.List;

import androidx.appcompat.widget.AppCompatRatingBar;

import conditions.ConditionEvaluator;

import layout.LayoutNode;

import androidx.core.graphics.drawable.WrappedDrawable;

/**
 * Binds one property of dataObject to a rating bar and writes every rating change back to that
 * property.
 */
public final class StarRatingView extends LinearLayout implements IXoneView, RatingBar.OnRatingBarChangeListener {
	public AppCompatRatingBar ratingBar;
	public IXoneObject dataObject;
	public LayoutNode item;
	public String propName;
	public boolean disabled;
	public boolean created;
	public boolean readOnly;
	/**
	 * Added to the rating when storing and subtracted when loading, so min 1 turns rating 3 into
	 * stored 4.
	 */
	public int minValue;
	/**
	 * Used only as the star count; it does not cap the stored value.
	 */
	public int maxValue;
	public int bgColor;
	public float stepSize;
	public int setStarsColor;
	public int unsetStarsColor;
	/**
	 * Image names for filled and empty stars, never null after getAttributes; both must be
	 * non-empty for images to replace the tints.
	 */
	public String imgSetStars;
	public String imgUnsetStars;
	public int viewIndex;
	public int viewCount;
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;
	
	public StarRatingView(Context context) {
		super(context);
	}
	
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
			((ScreenController)context).handleError(t);
		} else {
			t.printStackTrace();
		}
	}
	
	/**
	 * disablevisible decides visibility, the container's size is resolved with WRAP_CONTENT as
	 * fallback, and the bar is built on the context from DialogFactory.wrapContext, then styled,
	 * wired and given the stored rating.
	 */
	private void setupView() {
		created = false;
		Context context = getContext();
		AppContext ctx = (AppContext)context.getApplicationContext();
		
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
		int itemWidth = Utils.getDimensionOrDefault(context, widthRaw, layoutType, minWidth, maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		int itemHeight = Utils.getDimensionOrDefault(context, heightRaw, dpOrientation, minHeight, maxHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ratingBar = new AppCompatRatingBar(DialogFactory.wrapContext(context));
		getAttributes();
		applyAttributes();
		
		if (disabled) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			invalidate();
		}
		ratingBar.setOnRatingBarChangeListener(this);
		
		ViewUtils.applyLayout(this, dataObject, propName
				, minWidth, minHeight, maxWidth, maxHeight, viewIndex, viewCount);
		// The resolved width and height size this container; the rating bar inside keeps
		// WRAP_CONTENT.
		LayoutParams l = new LayoutParams(itemWidth, itemHeight);
		setLayoutParams(l);
		
		// Add rating bar
		LayoutParams rbl = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(ratingBar, rbl);
		updateProgress();
	}
	
	/**
	 * Each parse helper gets the fallback for a blank property: min 0, max 5, transparent
	 * background, step 1.0, yellow and gray tints, empty image names.
	 */
	private void getAttributes() {
		minValue = NumberUtils.parseInt((readProperty("min")), 0);
		maxValue = NumberUtils.parseInt((readProperty("max")), 5);
		bgColor = StringUtils.parseColor(readProperty("bgcolor"), Color.TRANSPARENT);
		stepSize = NumberUtils.parseFloat(readProperty("step-size"), 1.0f);
		this.setStarsColor = StringUtils.parseColor(readProperty("set-stars-color"), Color.YELLOW);
		this.unsetStarsColor = StringUtils.parseColor(readProperty("unset-stars-color"), Color.GRAY);
		this.imgSetStars = StringUtils.defaultIfEmpty(readProperty("img-set-stars"), "");
		this.imgUnsetStars = StringUtils.defaultIfEmpty(readProperty("img-unset-stars"), "");
	}
	
	/**
	 * Eight radii, an x and y pair for each corner, all 5, and no inner cutout; bitmaps are
	 * painted into this shape by wrapProgressDrawable.
	 */
	private static Shape getDrawableShape() {
		float[] radii = { 5, 5, 5, 5, 5, 5, 5, 5 };
		return new RoundRectShape(radii, null, null);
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
	 * Images win over tints only when both image names are present; applyImages throws
	 * IllegalArgumentException if either file is invalid.
	 */
	public final void applyAttributes() {
		ratingBar.setNumStars(maxValue);
		setBackgroundColor(bgColor);
		if (hasImages()) {
			applyImages();
		} else {
			applyColors();
		}
		ratingBar.setStepSize(stepSize);
		updateEnabled();
	}
	
	/**
	 * Rebuilds a drawable tree so bitmap stars tile along the bar: wrappers get their inner
	 * drawable rebuilt in place, each layer of a LayerDrawable is rebuilt into a new one, and a
	 * bitmap becomes a rounded ShapeDrawable painted by a BitmapShader that repeats across and
	 * clamps down. With cropToProgressLayer the shape goes into a left-anchored horizontal
	 * ClipDrawable, so the level decides how much shows; anything else returns unchanged.
	 */
	public static Drawable wrapProgressDrawable(Drawable source, boolean cropToProgressLayer) {
		if (source instanceof WrappedDrawable) {
			WrappedDrawable wrapper = (WrappedDrawable)source;
			Drawable wrapped = wrapper.getWrappedDrawable();
			if (wrapped != null) {
				wrapper.setWrappedDrawable(wrapProgressDrawable(wrapped, cropToProgressLayer));
			}
			return source;
		}
		
		if (source instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable)source;
			int layerCount = layerDrawable.getNumberOfLayers();
			
			Drawable[] wrappedLayers = new Drawable[layerCount];
			for (int i=0; i<layerCount; i++) {
				int layerId = layerDrawable.getId(i);
				// Only the progress and secondaryProgress layers are clipped, so their shown width
				// can follow the rating; other layers tile at full width.
				boolean isWrappedProgress = layerId == android.R.id.progress
						|| layerId == android.R.id.secondaryProgress;
				wrappedLayers[i] = wrapProgressDrawable(layerDrawable.getDrawable(i), isWrappedProgress);
			}
			
			LayerDrawable wrappedLayerDrawable = new LayerDrawable(wrappedLayers);
			// The new LayerDrawable starts without ids, so each is copied by index; without them
			// setDrawableByLayerId could not find the star layers.
			for (int i=0; i<layerCount; i++) {
				wrappedLayerDrawable.setId(i, layerDrawable.getId(i));
			}
			return wrappedLayerDrawable;
		}
		
		if (source instanceof BitmapDrawable) {
			BitmapDrawable s = (BitmapDrawable)source;
			Bitmap bitmap = s.getBitmap();
			ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());
			BitmapShader bitmapShader = new BitmapShader(bitmap, android.graphics.Shader.TileMode.REPEAT
					, android.graphics.Shader.TileMode.CLAMP);
			shapeDrawable.getPaint().setShader(bitmapShader);
			// The source paint's color filter carries over, so a tinted bitmap stays tinted.
			shapeDrawable.getPaint().setColorFilter(s.getPaint().getColorFilter());
			if (cropToProgressLayer) {
				return new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			}
			return shapeDrawable;
		}
		return source;
	}
	
	/**
	 * Swaps the progress and secondaryProgress layers of the bar's current drawable in place: the
	 * full image is clipped to the rating, the empty one is not. The cast throws
	 * ClassCastException if that drawable is not a LayerDrawable.
	 */
	public final void setStarDrawables(Drawable btnFull, Drawable btnEmpty) {
		LayerDrawable layerDrawable = (LayerDrawable)ratingBar.getProgressDrawable();
		Drawable progressDrawable = wrapProgressDrawable(btnFull, true);
		Drawable secondaryProgressDrawable = wrapProgressDrawable(btnEmpty, false);
		
		layerDrawable.setDrawableByLayerId(android.R.id.progress, progressDrawable);
		layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryProgressDrawable);
	}
	
	/**
	 * Tints layer 0 with the unset color and layer 2 with the set color; SRC_ATOP keeps each
	 * star's alpha shape while replacing its color. Layer 1 is left as it is.
	 */
	public final void applyColors() {
		LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
		Drawable background = layerDrawable.getDrawable(0);
		Drawable progressDrawable = layerDrawable.getDrawable(2);
		
		// Set star colors
		background.setColorFilter(unsetStarsColor, PorterDuff.Mode.SRC_ATOP);
		progressDrawable.setColorFilter(setStarsColor, PorterDuff.Mode.SRC_ATOP);
	}
	
	/**
	 * Resolves both image names to files under the app files path, fails before decoding if either
	 * is not a valid file, then loads each scaled to a 48dp square.
	 */
	public final void applyImages() {
		AppContext ctx = (AppContext)getContext().getApplicationContext();
		String userAgent = ctx.getUserAgent();
		String deviceId = ctx.getAppFilesPath();
		File setIcon = Utils.getImageFile(userAgent, deviceId
				, this.imgSetStars, false, 2);
		File unsetIcon = Utils.getImageFile(userAgent, deviceId
				, this.imgUnsetStars, false, 2);
		if (!FileUtils.isValidFile(setIcon)) {
			throw new IllegalArgumentException("Cannot get img-set-stars icon");
		}
		if (!FileUtils.isValidFile(unsetIcon)) {
			throw new IllegalArgumentException("Cannot get img-unset-stars icon");
		}
		
		Resources resources = getResources();
		// 48dp is converted to pixels with the display density: on a density 2.0 screen size is
		// 96.
		int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, resources.getDisplayMetrics());
		Bitmap bmpSetStar = BitmapLoader.loadScaled(setIcon, size, size, false);
		Bitmap bmpUnsetStar = BitmapLoader.loadScaled(unsetIcon, size, size, false);
		
		Drawable btnFull = new BitmapDrawable(resources, bmpSetStar);
		Drawable btnEmpty = new BitmapDrawable(resources, bmpUnsetStar);
		
		setStarDrawables(btnFull, btnEmpty);
	}
	
	private void updateEnabled() {
		ratingBar.setEnabled(!readOnly);
	}
	
	/**
	 * Stored value is shifted down by minValue: min -2 and stored 1 give rating 3. setRating
	 * is skipped when the bar already shows that value.
	 */
	private void updateProgress() {
		try {
			String quality = dataObject.GetRawStringField(propName);
			float rating = NumberUtils.parseFloat(quality, 0.0f) - minValue;
			
			if (ratingBar.getRating() != rating) {
				ratingBar.setRating(rating);
			}
		} catch (Exception ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}
	
	/**
	 * Before creation this delegates to createView and returns, so setupView does the first build;
	 * afterwards it rebinds and either hides the view or re-applies style, rating and enabled
	 * state.
	 */
	@Override
	public void Refresh(Context context, AppContext ctx,
			WebInteractionListener webInteractionListener, IXoneObject dataObject, LayoutNode item,
			Boolean showPropLabels, PropertyDescriptor cssItem,
			int minWidth, int minHeight, int maxWidth, int maxHeight,
			int columnCount, List columnViews, int viewIndex,
			int viewCount) {
		if (!this.isCreated()) {
			createView(getContext(), ctx, webInteractionListener, dataObject, item, false, false, false, showPropLabels
					, cssItem, minWidth, minHeight, maxWidth, maxHeight, columnCount, columnViews
					, viewIndex, viewCount);
			return;
		}
		
		this.dataObject = dataObject;
		this.item = item;
		this.propName = item.getProperty().getName();
		
		disabled = isDisabled();
		readOnly = isReadOnly();
		// Here the item's hidden flag decides visibility, not the disablevisible condition used
		// during setup.
		if (disabled) {
			setVisibility(View.GONE);
		} else {
			getAttributes();
			applyAttributes();
			setVisibility(View.VISIBLE);
			updateProgress();
			updateEnabled();
		}
	}
	
	@Override
	public void setExternalEnabled(boolean enabled) {
		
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
	
	@Override
	public boolean isCreated() {
		return created;
	}
	
	public final boolean hasImages() {
		return (!TextUtils.isEmpty(imgSetStars) && !TextUtils.isEmpty(imgUnsetStars));
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Reverses updateProgress: rating 2.5 with min 1 stores 3.5 as a Float. fromUser is not
		// checked, so programmatic rating changes are written back too; put failures go to
		// reportError instead of escaping the listener.
		float effectiveRating = rating + minValue;
		try {
			dataObject.put(propName, Float.valueOf(effectiveRating));
		} catch (Exception ex) {
			reportError(ex);
		}
	}

	@Override
	public void createView(Context context, AppContext ctx, WebInteractionListener webInteractionListener,
			IXoneObject dataObject, LayoutNode item, Boolean showEmpty,
			Boolean showImages, Boolean showValue, Boolean showLabels,
			PropertyDescriptor cssItem, int minWidth, int minHeight,
			int maxWidth, int maxHeight, int columnCount, List columnViews,
			int viewIndex, int viewCount) {
		this.dataObject = dataObject;
		this.item = item;
		this.propName = item.getProperty().getName();
		this.readOnly = showLabels;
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
}

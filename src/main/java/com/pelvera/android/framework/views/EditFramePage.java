/*
 * Builds and refreshes a scriptable frame view. The view lays out the frame and field children of
 * a layout node, sizes itself from width, height, margin and padding properties read off a data
 * object, and paints its background from colors, borders or an image file that may first be
 * downloaded. init stores the sizes, host and data object, then computes realWidth, realHeight and
 * layout params. buildLayout creates contentLayout, optionally inside a scroll container, groups
 * children into horizontal rows and recursively sets up nested EditFramePage instances; bindFrame
 * and refreshChildren later re-read properties and walk the same tree by view tags. Script calls
 * hop to the UI thread through post when needed, and click, long-click, scroll and bottom-sheet
 * events run script callbacks on the serial AsyncTask executor.
 */
package com.pelvera.android.framework.views;

import app.events.BindingList;

import activitysupport.ErrorInfo;

import app.voice.ClickListener;
import listeners.DismissListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.behaviors.AutoCloseBottomSheetBehavior;
import com.pelvera.android.framework.behaviors.MoveBehavior;
import com.pelvera.android.framework.behaviors.PatchedSwipeDismissBehavior;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventLogger;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnBottomSheetStateChanged;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnScroll;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import threading.UiThreadRunner;

import utils.StringUtils;

import util.ColorParser;
import helpers.ReflectionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import app.views.BoundFramePage;
import widgets.HorizontalScrollingView;
import app.views.PageGroupLayout;
import app.views.ScrollingScrollView;
import widgets.ViewFactory;

import app.data.KeyValue;

import app.data.AttributeUtils;
import app.data.FrameProperties;

import app.task.DrawableDecoder;
import app.task.ViewUtils;

import app.ui.callbacks.BottomSheetCallbackAdapter;

import app.ui.drawable.BorderDrawable;

import app.webcommand.ChangeEvent;
import app.webcommand.ViewRequest;

import activitysupport.AppContext;
import activitysupport.EventListener;
import activitysupport.FloatingView;
import activitysupport.Scrollable;
import activitysupport.ScreenController;
import activitysupport.ViewLocator;
import activitysupport.WebInteractionListener;
import activitysupport.XoneNamedObject;

import config.ConfigSource;

import layout.LayoutNode;

import sheets.BottomSheetHost;

/**
 * A FrameLayout that is itself the click, long-click, scroll-change and bottom-sheet listener for
 * its own frame, so each handler resolves the frame name from frameModel and looks up the matching
 * callback on dataObject.
 */
@ScriptAllowed
public class EditFramePage extends FrameLayout implements XoneNamedObject, ViewLocator, Scrollable.OnScrollChangedListener, View.OnClickListener,
		View.OnLongClickListener, BottomSheetHost {

	/**
	 * predictedHeight is baseHeight plus the predicted heights of qualifying child frames;
	 * baseHeight is the non-negative layout height from init; realHeight is the pixel height
	 * handed to children as their parent height.
	 */
	public int predictedHeight, baseHeight, parentHeight, screenWidth, screenHeight, realHeight;
	/**
	 * Host that opens the data object in the background and shows popups; several callers check it
	 * for null, but buildLayout with drag flags and onScrollChanged use it directly.
	 */
	public WebInteractionListener frameHost;
	public IXoneObject dataObject;
	/**
	 * Parsed frame properties; recreated by init and bindFrame, and changed in place by
	 * setBackground(Object...).
	 */
	public FrameProperties cssFrame;
	public LayoutNode frameModel;
	/**
	 * Copy of the listener last passed to setOnClickListener, so buildLayout can hand it to
	 * contentLayout and to nested frames.
	 */
	public View.OnClickListener clickListener;
	public int sectionCount, columnWidth, rowHeight, parentWidth, realWidth;

	/**
	 * Index of dataObject in its owner collection, set at the end of init.
	 */
	public Object objectId;
	/**
	 * childrenBuilt makes buildLayout create children only once; backgroundApplied records that
	 * applyBackground ran for a non-hidden frame; modal and modalValue mirror the frame's modal
	 * property and are re-read by refreshChildren and buildLayout.
	 */
	public boolean showAll, zoomAllowed, blendBgColorWithImage, ignoreTouchOnTransparentArea, dragEnabled, dragArea, backgroundApplied, dragOpaque, childrenBuilt,
			modal;
	public String modalValue, dropTarget;
	/**
	 * Bitmap of the current image background, read by isTouchOnTransparentArea to test the alpha
	 * of the touched pixel.
	 */
	public Bitmap bitmapMask;
	/**
	 * Null unless the frame model is scrollable; the script scroll methods return early while it
	 * is null.
	 */
	public ViewGroup scrollContainer;
	/**
	 * Copy of the last ACTION_DOWN event, handed to click and long-click script events.
	 */
	public MotionEvent lastTouchEvent;
	/**
	 * -1 means no first tap is pending for the zoom double tap in onTouchEvent.
	 */
	public long lastClickTime;
	/**
	 * Background requests passed along to child createView and Refresh calls;
	 * applyPendingBackgrounds decodes each one onto its view.
	 */
	public List<ViewRequest> pendingBackgrounds;
	/**
	 * Vertical LinearLayout holding the rows, created by buildLayout; refreshChildren treats null
	 * as not yet built.
	 */
	public LinearLayout contentLayout;
	/**
	 * Created lazily by getBottomSheetCallback so the same adapter instance can be removed and
	 * re-added.
	 */
	public BottomSheetCallbackAdapter bottomSheetCallbackImpl;

	/**
	 * Only stores the context; init must run before layout, refresh or event methods, since they
	 * read frameModel, dataObject and cssFrame.
	 */
	public EditFramePage(Context context) {
		super(context);
	}

	/**
	 * Reads the behavior property and installs the matching CoordinatorLayout behavior. An empty
	 * value does nothing and any value other than move, swipe-dismiss or bottom-sheet throws
	 * IllegalArgumentException. For example, behavior=swipe-dismiss with ondismiss set installs a
	 * PatchedSwipeDismissBehavior whose listener is a DismissListener built from the ondismiss
	 * text.
	 */
	public static void applyBehavior(CoordinatorLayout.LayoutParams layoutParams, View view, IXoneObject dataObject, String frameName, int parentWidth,
			int parentHeight) {
		String behavior = getPropertyValue(view, dataObject, frameName, "behavior");

		if (TextUtils.isEmpty(behavior)) {
			return;
		}

		// compareTo returning 0 means an exact, case-sensitive match, so "Move" falls through to
		// the exception.
		if (0 == behavior.compareTo("move")) {
			String move_target = getPropertyValue(view, dataObject, frameName, "behavior-target");

			layoutParams.setBehavior(new MoveBehavior(move_target));

		} else {
			if (0 == behavior.compareTo("swipe-dismiss")) {

				SwipeDismissBehavior<View> behavior_dismiss = new PatchedSwipeDismissBehavior(view);
				layoutParams.setBehavior(behavior_dismiss);

				String dismiss = getPropertyValue(view, dataObject, frameName, "ondismiss");

				if (!TextUtils.isEmpty(dismiss)) {
					behavior_dismiss.setListener(new DismissListener(dismiss));
				}
			} else {
				if (0 == behavior.compareTo("bottom-sheet")) {
					applyBottomSheetBehavior(layoutParams, view, dataObject, frameName, parentWidth, parentHeight);
				} else {
					throw new IllegalArgumentException("Unknown behavior " + behavior);
				}
			}
		}
	}

	/**
	 * Defaults are peek-height "400p", hideable true and initial-state "hidden". The peek height
	 * goes through getDimensionPxWithBaseAll with the app's version code and the parent sizes,
	 * like any configured value.
	 */
	public static void applyBottomSheetBehavior(CoordinatorLayout.LayoutParams layoutParams, View view, IXoneObject dataObject, String frameName,
			int parentWidth, int parentHeight) {

		AutoCloseBottomSheetBehavior behavior_dismiss = new AutoCloseBottomSheetBehavior();
		layoutParams.setBehavior(behavior_dismiss);

		String peek_height = getPropertyValue(view, dataObject, frameName, "peek-height");

		if (TextUtils.isEmpty(peek_height)) {
			peek_height = "400p";
		}

		Context context = view.getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();
		int peekHeight = Utils.getDimensionPxWithBaseAll(context, peek_height, appContext.getVersionCode(), parentWidth, parentHeight);

		String hideable = getPropertyValue(view, dataObject, frameName, "hideable");
		boolean isHideable = StringUtils.getBooleanOrDefault(hideable, true);

		String initial_state = getPropertyValue(view, dataObject, frameName, "initial-state");

		if (TextUtils.isEmpty(initial_state)) {
			initial_state = "hidden";
		}

		// The outside-click state is passed to parseSheetState as read, even when the property is
		// empty.
		String auto_close_state = getPropertyValue(view, dataObject, frameName, "on-click-outside-state");

		behavior_dismiss.setAutoCloseState(XoneBaseActivity.parseSheetState(auto_close_state));

		// When parseSheetState returns null, setState is skipped below and the behavior keeps its
		// own starting state.
		final Integer intValue = XoneBaseActivity.parseSheetState(initial_state);

		// Only for an initial collapsed state, the private mState field of BottomSheetBehavior is
		// overwritten with a fixed value before the peek height and state are set; if the field
		// cannot be found, nothing is written.
		if (intValue != null && (intValue == BottomSheetBehavior.STATE_COLLAPSED)) {
			// Overwrites the private mState field through reflection.
			Field field = ReflectionUtils.findField(BottomSheetBehavior.class, "mState");

			if (field != null) {
				ReflectionUtils.setField(behavior_dismiss, field, -666);
			}
		}

		// setState runs after these two calls, so it sees the peek height and hideable flag just
		// set.
		behavior_dismiss.setPeekHeight(peekHeight);
		behavior_dismiss.setHideable(isHideable);

		if (intValue != null) {
			behavior_dismiss.setState(intValue);
		}

		// Only views implementing BottomSheetHost get the callback. Their one adapter is removed
		// before being added, so repeated calls never register it twice.
		BindingList onSheetCallback = dataObject.getEventCallback("onbottomsheetstatechanged", frameName);

		if (onSheetCallback != null) {
			if (view instanceof BottomSheetHost) {
				BottomSheetHost host = (BottomSheetHost) view;
				BottomSheetCallbackAdapter callback = host.getBottomSheetCallback();

				behavior_dismiss.removeBottomSheetCallback(callback);
				behavior_dismiss.addBottomSheetCallback(callback);
			}
		}
	}

	/**
	 * Returns the lower-cased path when it ends in .jpg, .png, .gif or .bmp. Otherwise it takes
	 * the first of those extensions, in that list order, found in the query, and returns path +
	 * "/" + query cut just after that extension, passed through encodeUrlParam. If neither matches
	 * it returns null. Example: path "/a/img" and query "id=x.png&s=1" give "/a/img/id=x.png"
	 * before encoding, since the cut is at 6 + 4 + 4 + 1 = 15.
	 */
	private String resolveImageUrl(URL url){
		String filePath= url.getPath().toLowerCase();
		String fileQuery = url.getQuery().toLowerCase();
		String[] allowedTypes = {".jpg", ".png", ".gif", ".bmp"};

		for (String type : allowedTypes) {
			if (filePath.endsWith(type)){
				return filePath;
			}
		}
		for (String type : allowedTypes) {
			int index = fileQuery.indexOf(type);
			if (index >= 0){
				return Utils.encodeUrlParam((filePath + '/' + fileQuery).substring(0, filePath.length() + index + type.length() + 1));
			}
		}

		return null;
	}

	/**
	 * Resolves imageBackground against the app files path; an empty result throws
	 * NullPointerException. A non-http result that names no existing file is rebuilt with
	 * buildPathInternal using last argument 1 instead of 2. A null rebuild becomes an empty
	 * string, so callers never receive null.
	 */
	public static String resolveBackgroundPath(FrameProperties properties) {
		AppContext appContext = xoneApp.getInstance();
		String filePath = Utils.resolvePath((Context) appContext, appContext.getUserAgent(), appContext.getAppFilesPath(),
				properties.imageBackground, false, 2);

		if (TextUtils.isEmpty(filePath)) {
			throw new NullPointerException("Empty image path");
		}

		File file = new File(filePath);

		// startsWith("http") accepts both http and https paths, which are kept for later download.
		if (!filePath.startsWith("http") && !file.exists()) {
			filePath = Utils.buildPathInternal(appContext.getUserAgent(), appContext.getAppFilesPath(), properties.imageBackground, false,
					1);
		}

		if (filePath == null) {
			filePath = "";
		}

		return filePath;
	}

	private boolean isChildrenBuilt() {
		return childrenBuilt;
	}

	private static AppContext getApp() {
		return xoneApp.getInstance();
	}

	/**
	 * Margins come from the cssFrame strings through convertWidth/convertHeight. Existing
	 * MarginLayoutParams are reused: an empty or "-2" width or height becomes WRAP_CONTENT,
	 * otherwise realWidth/realHeight is applied unless it equals WRAP_CONTENT, which keeps the
	 * previous size. Without such params, a new LinearLayout.LayoutParams of realWidth by
	 * realHeight is created.
	 */
	private FrameLayout.MarginLayoutParams getFrameLayoutParams() {
		int leftMargin = convertWidth(cssFrame.leftMargin, parentWidth);
		int topMargin = convertHeight(cssFrame.topMargin, parentHeight);
		int rightMargin = convertWidth(cssFrame.rightMargin, parentWidth);
		int bottomMargin = convertHeight(cssFrame.bottomMargin, parentHeight);

		MarginLayoutParams p;
		ViewGroup.LayoutParams layoutParams = getLayoutParams();

		if (layoutParams instanceof MarginLayoutParams) {

			p = (MarginLayoutParams) layoutParams;

			if (TextUtils.isEmpty(cssFrame.width)) {
				p.width = LayoutParams.WRAP_CONTENT;
			} else if (0 == cssFrame.width.compareTo("-2")) {
				p.width = LayoutParams.WRAP_CONTENT;
			} else {
				if (realWidth != LayoutParams.WRAP_CONTENT)
					p.width = realWidth;
			}

			if (TextUtils.isEmpty(cssFrame.height)) {
				p.height = LayoutParams.WRAP_CONTENT;
			} else if (0 == cssFrame.height.compareTo("-2")) {
				p.height = LayoutParams.WRAP_CONTENT;
			} else {
				if (realHeight != LayoutParams.WRAP_CONTENT)
					p.height = realHeight;
			}

		} else {
			p = new LinearLayout.LayoutParams(realWidth, realHeight);
		}

		p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

		return p;
	}

	/**
	 * For group-root nodes, overrides align, width and height in cssFrame and the model's
	 * scrollable flag with the owner collection's group properties. Nothing changes when the node
	 * has no config or the object has no owner collection; scroll defaults to false.
	 */
	private void getGroupNodeValues() {
		ConfigSource configSource = frameModel.getConfig();
		IXoneCollection dataCollection = dataObject.getOwnerCollection();

		if (configSource == null || dataCollection == null)
			return;

		String node_name = configSource.getName();

		cssFrame.align = dataCollection.GroupPropertyValue(node_name, "align");
		boolean scroll = StringUtils.getBooleanOrDefault(dataCollection.GroupPropertyValue(node_name, "scroll"), false);
		frameModel.setScrollable(scroll);

		cssFrame.width = dataCollection.GroupPropertyValue(node_name, "width");
		cssFrame.height = dataCollection.GroupPropertyValue(node_name, "height");
	}

	/**
	 * A null or empty filter matches every name, which refreshAll relies on when it passes null.
	 */
	public static boolean matchesFilter(String name, Set<String> filter) {

		if (filter == null || filter.isEmpty())
			return true;
		return filter.contains(name);
	}

	/**
	 * Frame pages read frame node properties; any other view reads the field property with the
	 * same name and attribute.
	 */
	public static String getPropertyValue(View view, IXoneObject dataObject, String frameName, String attribute) {

		if (view instanceof EditFramePage) {
			return dataObject.NodePropertyValue("frame", frameName, attribute);
		} else {
			return dataObject.FieldPropertyValue(frameName, attribute);
		}
	}

	/**
	 * Each minimum is set only when its property is non-empty. Width is converted with the theme
	 * id base against parentWidth and screenWidth; height with the version code base against
	 * parentHeight and screenHeight.
	 */
	public final void applySize(FrameProperties cssFrame) {
		// Minimum sizes.
		String minWidth = cssFrame.minWidth, minHeight = cssFrame.minHeight;
		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();

		if (!TextUtils.isEmpty(minWidth)) {
			setMinimumWidth(Utils.getDimensionPxWithBaseAll(context, AttributeUtils.valueOrDefault(minWidth, String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT)),
					appContext.getThemeId(), parentWidth, screenWidth));
		}

		if (!TextUtils.isEmpty(minHeight)) {
			setMinimumHeight(Utils.getDimensionPxWithBaseAll(context, AttributeUtils.valueOrDefault(minHeight, String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT)),
					appContext.getVersionCode(), parentHeight, screenHeight));
		}
	}

	/**
	 * inflatedView must already have a parent, which is detached here. The view is re-added to the
	 * nearest group ancestor with top/left field-property margins and, under a CoordinatorLayout,
	 * a behavior. When no group ancestor exists yet, the work is posted to addFloatingView, which
	 * reports an error if the ancestor is still missing.
	 */
	public final void addChildView(View inflatedView, String frameName, int width, int height) {
		((ViewGroup) inflatedView.getParent()).removeView(inflatedView);

		String topStr = dataObject.FieldPropertyValue(frameName, "top");
		String leftStr = dataObject.FieldPropertyValue(frameName, "left");

		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();

		int top = Utils.getDimensionPxWithBaseAll(context, topStr, appContext.getVersionCode(), height, screenHeight);
		int left = Utils.getDimensionPxWithBaseAll(context, leftStr, appContext.getThemeId(), width, screenWidth);

		ViewGroup parent = getParentGroup();

		if (parent == null) {
			// Posting defers the insertion until the current work on the UI thread is done, giving
			// the view a chance to be attached under a group ancestor.
			post(() -> addFloatingViewLater(inflatedView, frameName, height, left, top));
		} else {

			parent.addView(inflatedView);

			FrameLayout.MarginLayoutParams p = (FrameLayout.MarginLayoutParams) inflatedView.getLayoutParams();

			if (p instanceof CoordinatorLayout.LayoutParams) {
				applyBehavior((CoordinatorLayout.LayoutParams) p, inflatedView, dataObject, frameName, height, screenHeight);
			}

			// Only left and top offsets are applied; right and bottom margins are reset to 0.
			p.setMargins(left, top, 0, 0);
		}

		// Floating views are flagged so they can behave differently from views laid out in rows.
		if (inflatedView instanceof FloatingView) {
			((FloatingView) inflatedView).setFloating(true);
		}
	}

	/**
	 * Re-reads the frame for an already initialised view. It rebuilds FrameProperties, applies
	 * group overrides, background, align and padding, then recomputes realWidth/realHeight as init
	 * does and sets either floating margins or normal layout params. Children are built only when
	 * not built yet and the frame is visible. Modal state then follows the hidden flag, and the
	 * host is told last.
	 */
	public void bindFrame(String frameName, int columnWidth, int rowHeight) {
		this.columnWidth = columnWidth;
		this.rowHeight = rowHeight;

		String node_name = frameModel.getConfig().getName();
		cssFrame = new FrameProperties(dataObject, node_name, 1);

		if (frameModel.isGroupRoot()) {
			getGroupNodeValues();
		}

		boolean bHidden = frameModel.isHidden();
		applyBackground(bHidden);

		if (cssFrame != null) {
			ViewUtils.applyAlign(contentLayout, cssFrame.align);
		}

		if (contentLayout != null) {
			applyPadding(contentLayout, dataObject, frameName);
		}

		// Group roots take the full parent width. Inside an EditViewHyper activity and not below a
		// BoundFramePage, the tab height is subtracted; for example parentHeight 1800 with a
		// 120-pixel tab bar gives realHeight 1680.
		if (frameModel.isGroupRoot()) {
			realWidth = parentWidth;

			if (isInEditViewHyper() && isNotNested()) {
			    EditViewHyper activity = ((EditViewHyper) getActivity());
			    realHeight = parentHeight - activity.getTabHeight();
            } else {
                realHeight = parentHeight;
            }
		} else {
			int widthWrapContent = "100%".equals(cssFrame.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
			int heightWrapContent = "100%".equals(cssFrame.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
			// Empty width or height falls back to the WRAP_CONTENT or MATCH_PARENT value as a
			// string before conversion to pixels.
			String widthStr = AttributeUtils.valueOrDefault(cssFrame.width, String.valueOf(widthWrapContent));
			String heightStr = AttributeUtils.valueOrDefault(cssFrame.height, String.valueOf(heightWrapContent));

			Context context = getContext();
			AppContext appContext = (AppContext) context.getApplicationContext();
			realWidth = Utils.getDimensionPxWithBaseAll(context, widthStr, appContext.getThemeId(), parentWidth, screenWidth);
			realHeight = Utils.getDimensionPxWithBaseAll(context, heightStr, appContext.getVersionCode(), parentHeight, screenHeight);
		}

		// Both sizes are then scaled by columnWidth and rowHeight through percentOf, the same
		// scaling convertWidth and convertHeight apply to margins.
		realWidth = Utils.percentOf(realWidth, columnWidth);
		realHeight = Utils.percentOf(realHeight, rowHeight);

		// Floating frames keep their layout params and are positioned by margins from their left
		// and top properties, each defaulting to "0".
		if (StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame", frameName, "floating"), false)) {
			String leftStr = AttributeUtils.valueOrDefault(dataObject.NodePropertyValue("frame", frameName, "left"), "0");
			String topStr = AttributeUtils.valueOrDefault(dataObject.NodePropertyValue("frame", frameName, "top"), "0");

			setFloatingMargins(cssFrame, leftStr, topStr, parentWidth, parentHeight);
		} else {
			setLayoutParams(getFrameLayoutParams());
		}

		applySize(cssFrame);

		// Builds children only once and only for a visible frame; hidden frames stay unbuilt until
		// a later refresh.
		if (!isChildrenBuilt() && !bHidden) {
			buildLayout();
			setVisibility(VISIBLE);
			invalidate();
		}

		if (isModalEnabled()) {
			setModalView(!bHidden);
		}

		// The host gets the hidden flag and current visibility after the layout is settled.
		if (frameHost != null) {
			frameHost.openXoneObjectInBackground(getContext(), this, dataObject, frameName, bHidden, getVisibility());
		}
	}

	/**
	 * Any failure, including a still-missing group ancestor, goes to handleError instead of
	 * propagating out of the posted Runnable.
	 */
	public final void addFloatingView(View inflatedView, String frameName, int parentABSWidth, int left, int top) {
		try {
			ViewGroup parent = getParentGroup();

			if (parent == null)
				throw ErrorInfo.fromMessage("Cannot find parent group view");

			parent.addView(inflatedView);

			FrameLayout.MarginLayoutParams p = (FrameLayout.MarginLayoutParams) inflatedView.getLayoutParams();

			if (p instanceof CoordinatorLayout.LayoutParams) {
				applyBehavior((CoordinatorLayout.LayoutParams) p, inflatedView, getDataObject(), frameName, parentABSWidth, getScreenHeight());
			}

			p.setMargins(left, top, 0, 0);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/** Refreshes only the child frame or field of that name. */
	public void refreshFrame(String name, int columnWidth, int rowHeight) {
		// refreshAll passes limitedChilds false, so the immutable singleton filter is never
		// modified by refreshChildren.
		refreshAll(1, java.util.Collections.singleton(name), columnWidth, rowHeight);
	}

	/**
	 * Keeps the frame's current showAll flag.
	 */
	public void refreshAll(int sectionCount, Set<String> filter, int columnWidth, int rowHeight) {
		refreshChildren(sectionCount, filter, false, columnWidth, rowHeight, showAll);
	}

	/**
	 * forceIfPossible is passed as showAll, so true takes the same path as a hidden frame in
	 * refreshChildren.
	 */
	public void refreshWithForce(int sectionCount, Set<String> filter, int columnWidth, int rowHeight, boolean forceIfPossible) {
		refreshChildren(sectionCount, filter, false, columnWidth, rowHeight, forceIfPossible);
	}

	/**
	 * At every call site, bModal receives the frame's hidden flag. When it is true, only alignment
	 * and color parsing happen and backgroundApplied stays false. Otherwise the background comes
	 * from, in order, a local image file, an http image loaded in the background, a rounded
	 * drawable without border, a rounded drawable with all four borders, or a BorderDrawable
	 * drawing only the flagged sides.
	 */
	@SuppressWarnings("deprecation")
	public void applyBackground(boolean bModal) {

		if (cssFrame == null)
			return;

		ViewUtils.applyAlign(getChildAt(0), cssFrame.align);

		// A foreColor of 0 is treated as unset and becomes black.
		int foreColor = cssFrame.foreColor == 0 ? Color.BLACK : cssFrame.foreColor;
        int [] bgColors;

		if (! TextUtils.isEmpty(cssFrame.bgColor)) {
			// bgColor may list several colors; they are copied into an int array for the drawable
			// builders, and an empty bgColor gives null.
			Vector<Integer> colors = ColorParser.parseColorList(getApp().getAppTag(), cssFrame.bgColor);
            bgColors = new int[colors.size()];
            for (int i = 0; i < colors.size(); i++)
                bgColors[i] = colors.get(i);
		} else {
		    bgColors = null;
        }
		
		if (!bModal) {
			if (!StringUtils.isEmpty(cssFrame.imageBackground)) {
				String filePath = resolveBackgroundPath(getCssFrame());
				File file = new File(filePath);

				// A local file is applied at once. An http path first reserves space with
				// applyMinimumSize, then downloads on a background thread, and
				// loadBackgroundInBackground posts the final drawable back. Any other unresolved
				// path leaves the background as it was.
				if (file.exists() && file.isFile()) {
					setBackgroundFromPath(file.getAbsolutePath(), bgColors, foreColor);
				} else if (isHttpUrl(filePath)) {
					applyMinimumSize();
					UiThreadRunner.runInBackground(() -> loadBackgroundAsync(bgColors, foreColor));
				}
			} else {
				if (!cssFrame.hasFrameBorder) {
					setBackgroundColor(Color.TRANSPARENT);
					setBackground(XoneBaseActivity.createRoundedBackground(this, cssFrame, bgColors, foreColor, false, null));
				} else {
					if (cssFrame.borderLeft && cssFrame.borderTop && cssFrame.borderRight && cssFrame.borderBottom) {
						setBackgroundColor(Color.TRANSPARENT);
						setBackground(XoneBaseActivity.createRoundedBackground(this, cssFrame, bgColors, foreColor, true, null));

					} else {
						setBackgroundColor(Color.TRANSPARENT);
						// Partial borders use the first background color, or black when none is
						// set. Each side gets borderWidth only when its flag is set; for example
						// borderLeft and borderBottom with width 3 give sides 3, 0, 0, 3.
						int[] borderColors = bgColors == null ? new int[] {Color.BLACK} : bgColors;
						setBackground(new BorderDrawable(new RectShape(), foreColor, borderColors[0],
								cssFrame.borderLeft ? cssFrame.borderWidth : 0,
								cssFrame.borderTop ? cssFrame.borderWidth : 0,
								cssFrame.borderRight ? cssFrame.borderWidth : 0,
								cssFrame.borderBottom ? cssFrame.borderWidth : 0
						));
					}
				}

				// Elevation applies only to image-less backgrounds on API 21 and later, converted
				// with the theme id base and scaled by columnWidth.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!TextUtils.isEmpty(cssFrame.elevation)) {
						if (cssFrame.elevation.length() > 0)  {
							int appBaseWidth = xoneApp.getInstance().getThemeId();
							int elevation = Utils.getDimensionPxWithBaseAll(getContext(), cssFrame.elevation, appBaseWidth, parentWidth, screenWidth);
							setElevation(Utils.percentOf(elevation, columnWidth));
						}
					}
				}
			}

			// Set for every non-hidden call, including the image branches whose drawable arrives
			// later or not at all.
			backgroundApplied = true;
		}
	}

	/**
	 * With limitedChilds true, filter must be non-null and mutable, since refreshChildren removes
	 * names from it.
	 */
	public void refreshSome(int sectionCount, Set<String> filter, boolean limitedChilds, int columnWidth, int rowHeight) {
		refreshChildren(sectionCount, filter, limitedChilds, columnWidth, rowHeight, showAll);
	}

	/**
	 * Wrapper for posted calls, so a failure is shown through handleError instead of escaping the
	 * message loop.
	 */
	public final void setModalViewSafe(boolean bModal) {
		try {
			setModalView(bModal);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Reads the lpadding, tpadding, rpadding and bpadding frame properties of fieldName.
	 * Horizontal values are scaled with columnWidth against parentWidth, vertical ones with
	 * rowHeight against parentHeight.
	 */
	public final void applyPadding(View layout, IXoneObject dataCollection, String fieldName) {
		String lpadding = dataCollection.NodePropertyValue("frame", fieldName, "lpadding");
		String tpadding = dataCollection.NodePropertyValue("frame", fieldName, "tpadding");
		String rpadding = dataCollection.NodePropertyValue("frame", fieldName, "rpadding");
		String bpadding = dataCollection.NodePropertyValue("frame", fieldName, "bpadding");

		layout.setPadding(convertWidth(lpadding, parentWidth), convertHeight(tpadding, parentHeight), convertWidth(rpadding, parentWidth),
				convertHeight(bpadding, parentHeight));
	}

	/**
	 * Stores showAll and re-reads the modal property first. A hidden or showAll frame only tells
	 * the host it is hidden and lifts its modal lock. Otherwise an invisible frame gets its
	 * background and a visible notice, and an unbuilt frame is built now. A built frame is
	 * re-bound when its own name passes the filter. The method then walks the model's children by
	 * tag: child frames refresh recursively and may add to predictedHeight, and matching field
	 * views refresh through IXoneView.Refresh.
	 */
	@SuppressWarnings("unchecked")
	public void refreshChildren(int sectionCount, Set<String> filter, boolean limitedChilds, int columnWidth, int rowHeight, boolean showAll) {
		boolean bHidden = frameModel.isHidden();
		String nodeName = frameModel.getConfig().getName();

		this.showAll = showAll;
		modalValue = dataObject.NodePropertyValue("frame", nodeName, "modal");
		modal = StringUtils.getBooleanOrDefault(modalValue, false);

		if (bHidden || showAll) {

			if (frameHost != null) {
				frameHost.openXoneObjectInBackground(getContext(), this, dataObject, nodeName, true, getVisibility());
			}

			// Modal locking is lifted only when children exist, since setModalView needs
			// contentLayout.
			if (isChildrenBuilt() && isModalEnabled())
				setModalView(false);

		} else {

			if (getVisibility() != View.VISIBLE) {

				if (!backgroundApplied)
					applyBackground(false);

				if (frameHost != null) {
					frameHost.openXoneObjectInBackground(getContext(), this, dataObject, nodeName, false, getVisibility());
				}
			}

			// A null contentLayout means buildLayout has not run; the build creates fresh
			// children, so no child walk follows.
			if (contentLayout == null) {
				applyBackground(frameModel.isHidden());
				buildLayout();

				if (frameHost != null) {
					frameHost.openXoneObjectInBackground(getContext(), this, dataObject, nodeName, false, getVisibility());
				}

				if (isModalEnabled())
					setModalView(true);

			} else {
				if (isModalEnabled())
					setModalView(true);

				// When the frame's own name matches, every field child below is refreshed whatever
				// the filter says.
				boolean frameMatchesFilter = matchesFilter(nodeName, filter);

				if (frameMatchesFilter) {
					bindFrame(nodeName, columnWidth, rowHeight);
				} else {
					// An unbuilt visible frame outside the filter is built and the walk skipped,
					// because buildLayout creates its children anyway.
					if (!isChildrenBuilt() && !frameModel.isHidden()) {
						buildLayout();
						return;
					}
				}

				if (frameModel.isHidden())
					return;

				// predictedHeight restarts from baseHeight and is summed again from the child
				// frames, using the same bMustAddHeight flag rules as buildLayout.
				predictedHeight = baseHeight;

				if (frameModel == null)
					return;

				boolean bMustAddHeight = true;

				// This walk requires the LayoutNode to be an AbstractMap at runtime, whose values
				// are the child nodes in iteration order.
				for (LayoutNode child : (Collection<LayoutNode>) ((AbstractMap) frameModel).values()) {
					if (child.isRowStart() && bMustAddHeight) {
						bMustAddHeight = false;
					}

					if (child.isFrameNode()) {
						// Child frames are found by the "##FRAME##" + name tag set in init; field
						// views by their plain name tag set in buildLayout.
						View childView = findViewWithTag("##FRAME##" + child.getConfig().getName());

						if (childView instanceof EditFramePage) {
							EditFramePage item = (EditFramePage) childView;
							item.refreshChildren(sectionCount, filter, limitedChilds, columnWidth, rowHeight, showAll);

							if (bMustAddHeight) {
								predictedHeight += item.getPredictedHeight();
							}
						} else if (childView instanceof ContentFramePage) {
							ContentFramePage item = (ContentFramePage) childView;
							item.refresh(dataObject, false, sectionCount, columnWidth, rowHeight, filter);

							if (bMustAddHeight) {
								predictedHeight += item.getPredictedHeight();
							}
						}
					} else {
						String childNodeName = child.getConfig().getName();

						if (matchesFilter(childNodeName, filter) || frameMatchesFilter) {
							int width = realWidth;
							int height = realHeight;

							View childView = findViewWithTag(childNodeName);

							if (childView instanceof IXoneView) {
								// With exactly one section, Refresh gets 1 and exceptions
								// propagate. In every other case the section count passed on is
								// forced to 1 and exceptions are only printed.
								if (sectionCount == 1) {
									((IXoneView) childView).Refresh(getContext(), getApp(), frameHost, dataObject, child, false, null, width, height, screenWidth,
											screenHeight, sectionCount, pendingBackgrounds, columnWidth, rowHeight);
								} else {
									try {
										((IXoneView) childView).Refresh(getContext(), getApp(), frameHost, dataObject, child, false, null, width, height, screenWidth,
												screenHeight, 1, pendingBackgrounds, columnWidth, rowHeight);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// Each refreshed name is removed from the filter. Once a filter that
							// started non-empty becomes empty, the walk stops: for filter {a, b},
							// refreshing a leaves {b}, and refreshing b empties it and returns. An
							// initially empty filter never stops the walk early.
							if (limitedChilds) {
								boolean bCheckEmpty = filter.isEmpty();
								filter.remove(childNodeName);
								if (!bCheckEmpty && filter.isEmpty()) {
									return;
								}
							}
						}
					}

					if (!child.isRowStart())
						bMustAddHeight = true;
				}
			}
		}
	}

	/**
	 * childView must implement IXoneView. Its content is created with fixed flags; floating views
	 * are then moved to the group ancestor by addChildView, and views without an id get a fresh
	 * one from the app.
	 */
	public final void createChildView(LayoutNode child, int width, int height, View childView, String fieldName, boolean bFloating) {
		IXoneView xoneView = (IXoneView) childView;

		xoneView.createView(getContext(), getApp(), frameHost, dataObject, child, true, true, false, false, null, width, height, screenWidth, screenHeight,
				sectionCount, pendingBackgrounds, columnWidth, rowHeight);

		if (bFloating) {
			addChildView(childView, fieldName, width, height);
		}

		if (childView.getId() == 0) {
			childView.setId(getApp().getId());
		}
	}

	/**
	 * Left/top property offsets are added to the scaled cssFrame margins, minus columnWidth / 100
	 * / 2 or rowHeight / 100 / 2. This is integer division, so columnWidth 100 gives 0 and 400
	 * gives 2. Right and bottom use the scaled margins only. The view must already hold
	 * MarginLayoutParams.
	 */
	@SuppressWarnings("SameParameterValue")
	public final void setFloatingMargins(FrameProperties cssFrame, String leftStr, String topStr, int parentABSWidth, int parentABSHeight) {
		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();

		int left = Utils.getDimensionPxWithBaseAll(context, leftStr, appContext.getThemeId(), parentABSWidth, screenWidth);
		int top = Utils.getDimensionPxWithBaseAll(context, topStr, appContext.getVersionCode(), parentABSHeight, screenHeight);

		int newLeft = Utils.percentOf(Utils.getDimensionPxWithBase(context, cssFrame.leftMargin, appContext.getThemeId(), parentABSWidth, screenWidth), columnWidth)
				+ (int) ((float) left - columnWidth / 100 / 2);
		int newTop = Utils.percentOf(Utils.getDimensionPxWithBase(context, cssFrame.topMargin, appContext.getVersionCode(), parentABSHeight, screenHeight), rowHeight)
				+ (int) ((float) top - rowHeight / 100 / 2);
		int rightMargin = Utils.percentOf(Utils.getDimensionPxWithBase(context, cssFrame.rightMargin, appContext.getThemeId(), parentABSWidth, screenWidth), columnWidth);
		int bottomMargin = Utils.percentOf(Utils.getDimensionPxWithBase(context, cssFrame.bottomMargin, appContext.getVersionCode(), parentABSHeight, screenHeight), rowHeight);

		MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
		mlp.setMargins(newLeft, newTop, rightMargin, bottomMargin);
	}

	/**
	 * Second and later calls only refresh. The first call creates contentLayout, wraps it in a
	 * horizontal or vertical scroll container when the model is scrollable, and reads drag and
	 * touch flags. It then walks child names in order, grouping them into horizontal rows. Nested
	 * frames are set up through init and, when visible, buildLayout; field views come from
	 * ViewFactory. Modal setup is posted last.
	 */
	public void buildLayout() {
		if (isChildrenBuilt()) {
			refreshAll(sectionCount, null, columnWidth, rowHeight);
			return;
		} else {
			// Set before any child is built, so a nested call reaching this method takes the
			// refresh path instead of building twice.
			childrenBuilt = true;
		}

		String frameName = frameModel.getConfig().getName();

		Context context = getContext();
		contentLayout = new LinearLayout(context);
		contentLayout.setPadding(0, 0, 0, 0);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		OnClickListener clickListener = getOnClickListener();
		// Only a ClickListener is passed to contentLayout and to nested frames, with click sounds
		// disabled.
		boolean hasClickEvent = clickListener instanceof ClickListener;
		if (hasClickEvent) {
			contentLayout.setOnClickListener(clickListener);
			contentLayout.setSoundEffectsEnabled(false);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if (frameModel.isScrollable()) {
			String orientation = dataObject.NodePropertyValue("frame", frameName, "orientation");

			// The orientation property must be non-null here. "horizontal" gives a
			// HorizontalScrollingView; any other value gives a vertical NestedScrollView that
			// fills the viewport.
			if (orientation.equals("horizontal")) {
				scrollContainer = new HorizontalScrollingView(getContext());
			} else {
				NestedScrollView scrollView = new ScrollingScrollView(getContext());
				scrollContainer = scrollView;
				scrollView.setFillViewport(true);
			}

			Scrollable scrollable = (Scrollable) scrollContainer;
			scrollable.setOnScrollChangedListener(this);
			scrollContainer.setBackgroundColor(Color.TRANSPARENT);
			scrollContainer.setFadingEdgeLength(0);
			scrollContainer.setPadding(0, 0, 0, 0);

			addView(scrollContainer);
			scrollContainer.addView(contentLayout, layoutParams);
		} else {
			addView(contentLayout, layoutParams);
		}

		if (cssFrame != null) {
			ViewUtils.applyAlign(contentLayout, cssFrame.align);
		}

		applyPadding(contentLayout, dataObject, frameName);

		predictedHeight = baseHeight;
		ignoreTouchOnTransparentArea = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame",
				frameName, "ignore-touch-on-transparent-area"), false);
		blendBgColorWithImage = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame",
				frameName, "blend-bgcolor-with-image"), false);
		dragEnabled = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame",
				frameName, "drag-enable"), false);
		dragArea = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame",
				frameName, "drag-area"), false);
		dropTarget = StringUtils.toStringOrNull(dataObject.NodePropertyValue("frame",
				frameName, "drop-target"));

		dragOpaque = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame",
				frameName, "drag-opaque"), false);

		// Any drag flag makes the frame clickable and, in an EditViewHyper activity, routes drag
		// events to its handleDragEvent; frameHost must be non-null here.
		if (dragEnabled || dragArea || !TextUtils.isEmpty(dropTarget)) {
			setClickable(true);
			ScreenController activity = frameHost.getXoneActivity();
			if (activity instanceof EditViewHyper) {
				setOnDragListener(((EditViewHyper) activity)::handleDragEvent);
			}
		}

		// runningRow starts as contentLayout, so children before the first row start stack
		// vertically in it.
		android.widget.LinearLayout runningRow = contentLayout;

		if (frameModel == null) return;

		boolean bMustAddHeight = true;

		for (Object pageNodeName : frameModel.getChildNames()) {

			LayoutNode child = frameModel.getChildNode((String) pageNodeName);
			String fieldName = child.getConfig().getName();
			// showAll hides every child the same way the child's own hidden flag does.
			boolean bHidden = child.isHidden() || showAll;

			// A new horizontal row starts only when a row-start child meets a set flag. For
			// children A (row start), B and C (row start), A and B share one row and C starts
			// another. Two row starts in a row share one row, because the flag is reset only after
			// a child that does not start a row.
			if (child.isRowStart() && bMustAddHeight) {
				LinearLayout row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				ViewUtils.applyAlign(row, cssFrame.align);
				row.setPadding(0, 0, 0, 0);

				contentLayout.addView(row, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				runningRow = row;
				bMustAddHeight = false;
			}

			if (child.isFrameNode()) {
				EditFramePage page = new EditFramePage(getContext());

				if (hasClickEvent) {
					page.setOnClickListener(clickListener);
					page.setSoundEffectsEnabled(false);
				}

				// Nested frames get this frame's realWidth/realHeight as their parent size, and a
				// section count of 2 whenever this one has more than one section. Their showAll is
				// this frame's hidden flag or showAll.
				page.init(child, frameHost, dataObject, frameModel.isHidden() || showAll, realWidth, realHeight, screenWidth, screenHeight, sectionCount > 1 ? 2 : 1, columnWidth, rowHeight);

				if (!bHidden) {
					page.buildLayout();
				}

				boolean bFloating = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame", fieldName, "floating"), false);
				if (bFloating) {
					String childLeftStr = AttributeUtils.valueOrDefault(dataObject.NodePropertyValue("frame", fieldName, "left"), "0");
					String childTopStr = AttributeUtils.valueOrDefault(dataObject.NodePropertyValue("frame", fieldName, "top"), "0");

					// Floating child frames go straight into this FrameLayout through
					// addFloatingPage instead of into the current row.
					addFloatingPage(page, childLeftStr, childTopStr, realWidth, realHeight);
				} else {
					runningRow.addView(page);
				}

				if (bHidden) {
					page.setVisibility(View.GONE);
				} else {
					page.setVisibility(View.VISIBLE);
					// Heights are summed only when baseHeight is 0, which is the case when the
					// frame's layout height was WRAP_CONTENT, MATCH_PARENT or 0.
					if (bMustAddHeight && baseHeight == 0) {
						predictedHeight += page.getPredictedHeight();
					}
				}
			} else {
				View childView;
				try {
					childView = ViewFactory.createView(getContext(), dataObject, fieldName);

					XoneBaseActivity.applyAccessibility(childView, dataObject, fieldName);
				} catch (Exception | UnsatisfiedLinkError e) {
                    XoneBaseActivity activity = getActivity();

                    if (activity != null) {
                        activity.showError(ErrorInfo.fromException(child, dataObject, e));
                    } else {
                        e.printStackTrace();
                    }
                    childView = null;
				}

				if (childView != null) {
					childView.setTag(fieldName);
					runningRow.addView(childView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					// In a hidden context, only children that are themselves hidden are created
					// now, then set GONE. Other children are added to the row but left uncreated.
					if (frameModel.isHidden() || bHidden) {
						if (child.isHidden()) {
							String childFieldName = child.getConfig().getName();
							boolean bFloating = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(childFieldName, "floating"), false);

							int parentABSWidth;
							int parentABSHeight;

							// Floating children measure against the screen size; others against
							// this frame's real size.
							if (bFloating) {
								parentABSWidth = screenWidth;
								parentABSHeight = screenHeight;
							} else {
								parentABSWidth = realWidth;
								parentABSHeight = realHeight;
							}

							createChildView(child, parentABSWidth, parentABSHeight, childView, childFieldName, bFloating);
							childView.setVisibility(View.GONE);
						}
					} else {
						if (getVisibility() != View.VISIBLE)
							setVisibility(View.VISIBLE);

						// When the activity has a view host and show-async is not false, creation
						// is handed off as a ChangeEvent; with no host, or show-async false, the
						// child is created here synchronously.
						EventListener listener = frameHost == null ? null : frameHost.getXoneActivity().getViewHost();

						if (listener != null && StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(fieldName, "show-async"), true)) {
							listener.onEvent(new ChangeEvent(childView, getContext(), getApp(),
									dataObject.FieldPropertyValue(fieldName, "group"),
									frameHost, dataObject, child, true, true, false, false, realWidth, realHeight, screenWidth, screenHeight, columnWidth, rowHeight,
									sectionCount, pendingBackgrounds));
						} else {
							try {
								String childFieldName = child.getConfig().getName();
								boolean bFloating = StringUtils.getBooleanOrDefault(dataObject.FieldPropertyValue(childFieldName, "floating"), false);

								int parentABSWidth;
								int parentABSHeight;

								if (bFloating) {
									parentABSWidth = screenWidth;
									parentABSHeight = screenHeight;
								} else {
									parentABSWidth = realWidth;
									parentABSHeight = realHeight;
								}

								createChildView(child, parentABSWidth, parentABSHeight, childView, childFieldName, bFloating);
							} catch (Exception e) {
                                // An ErrorInfo is shown as is, other exceptions are wrapped with
                                // the node and object, and the half-built view is removed from its
                                // row.
                                XoneBaseActivity activity = getActivity();

								if (activity != null) {
								    if (e instanceof ErrorInfo) {
                                        activity.showError(e);
                                    } else {
                                        activity.showError(ErrorInfo.fromException(child, dataObject, e));
                                    }
                                } else {
								    e.printStackTrace();
                                }
								ViewParent parent = childView.getParent();

								if (parent instanceof ViewGroup) {
									((ViewGroup) parent).removeView(childView);
								}
							}
						}
					}
				}
			}

			if (!child.isRowStart())
				bMustAddHeight = true;
		}

		// The modal property is re-read after all children exist. setModalViewLater is posted, and
		// a hidden or showAll frame ends up unlocked.
		modalValue = dataObject.NodePropertyValue("frame", frameModel.getConfig().getName(), "modal");
		modal = StringUtils.getBooleanOrDefault(modalValue, false);

		if (isModalEnabled()) {
			boolean bIsFrameHidden = frameModel.isHidden() || showAll;
			post(() -> setModalViewLater(bIsFrameHidden));
		}
	}

	/**
	 * Starts from view's parent and returns the nearest EditFramePage or PageGroupLayout ancestor,
	 * or null at the top of the hierarchy.
	 */
	public final ViewGroup findParentFrame(ViewParent view) {
		ViewParent parent = view.getParent();

		if (parent instanceof EditFramePage) {
			return (EditFramePage) parent;
		}

		if (parent instanceof PageGroupLayout) {
			return (PageGroupLayout) parent;
		}

		if (parent == null) {
			return null;
		}

		return findParentFrame(parent);
	}

	/**
	 * Reserves space before an http background arrives. Width comes from cssFrame.width,
	 * defaulting to the screen width minus 10dp; height from cssFrame.height, defaulting to the
	 * area below the visible frame top. A negative width becomes the screen width minus 50 pixels.
	 * A negative height becomes 240 scaled by screen width over width: a screen width of 1080 and
	 * a width of 540 give 480.
	 */
	public final void applyMinimumSize() {
		FrameProperties cssFrame = getCssFrame();

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		if (metrics == null) {
			return;
		}

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		int maxWidth = (int) Utils.dpToPx(activity, 10.0F);
		int maxHeight = metrics.heightPixels - Utils.getVisibleFrameTop(activity.getWindow());
		int width = Utils.parseDimensionOrDefault(cssFrame.width, metrics.widthPixels - maxWidth);

		if (width < 0) {
			width = metrics.widthPixels - 50;
		}

		int height = Utils.parseDimensionOrDefault(cssFrame.height, maxHeight);

		if (height < 0) {
			height = 240 * metrics.widthPixels / width;
		}

		setMinimumHeight(height);
		setMinimumWidth(width);
	}

	/**
	 * Takes one offset argument, default "0". It is converted against realWidth for a horizontal
	 * container or realHeight for a vertical one. It does nothing without a scroll container and,
	 * unlike scrollToTop and scrollToBottom, runs on the calling thread without posting.
	 */
	@ScriptAllowed
	@Keep
	public void scrollBy(Object... args) {
		Utils.checkArgsNotNull("ScrollBy", args);
		Utils.checkArgCount("ScrollBy", args, 1);

		String sOffset = StringUtils.toStringOrDefault(args[0], "0");

		if (scrollContainer == null) {
			return;
		}

		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();
		int offset;

		if (scrollContainer instanceof HorizontalScrollingView) {
			offset = Utils.getDimensionPxWithBaseAll(context, sOffset, appContext.getThemeId(), realWidth, screenWidth);
			((HorizontalScrollingView) scrollContainer).smoothScrollBy(offset, 0);
		} else if (scrollContainer instanceof ScrollingScrollView) {
			offset = Utils.getDimensionPxWithBaseAll(context, sOffset, appContext.getVersionCode(), realHeight, screenHeight);
			((ScrollingScrollView) scrollContainer).scrollByOffset(0, offset);
		}
	}

	/**
	 * The scroll is posted, so scripts may call this from any thread; the argument list is
	 * ignored.
	 */
	@ScriptAllowed
	@Keep
	public void scrollToBottom(Object... args) {
		if (scrollContainer == null) {
			return;
		}

		post(this::scrollToBottomInternal);
	}

	@ScriptAllowed
	@Keep
	public void scrollToTop(Object... args) {
		if (scrollContainer == null) {
			return;
		}

		post(this::scrollToTopInternal);
	}

	public ViewGroup getParentGroup() {
		return findGroupAncestor(this);
	}

	public final void scrollToTopInternal() {
		try {
			ViewGroup scrollView = getScrollContainer();

			if (scrollView == null) {
				return;
			}

			if (scrollView instanceof HorizontalScrollingView) {
				((HorizontalScrollingView) scrollView).fullScroll(View.FOCUS_LEFT);
			} else if (scrollView instanceof ScrollingScrollView) {
				((ScrollingScrollView) scrollView).scrollFocus(View.FOCUS_UP);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void scrollToBottomInternal() {
		try {
			ViewGroup scrollView = getScrollContainer();

			if (scrollView == null) {
				return;
			}

			if (scrollView instanceof HorizontalScrollingView) {
				((HorizontalScrollingView) scrollView).fullScroll(View.FOCUS_RIGHT);
			} else if (scrollView instanceof ScrollingScrollView) {
				((ScrollingScrollView) scrollView).scrollFocus(View.FOCUS_DOWN);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * current itself is checked first, so a PageGroupLayout or BoundFramePage passed in is
	 * returned as is.
	 */
	public final ViewGroup findGroupAncestor(ViewParent current) {
		if (current == null)
			return null;
		if (current instanceof PageGroupLayout)
			return (ViewGroup) current;

		if (current instanceof BoundFramePage)
			return (ViewGroup) current;

		return findGroupAncestor(current.getParent());
	}

	/**
	 * "100%" becomes MATCH_PARENT and an empty value WRAP_CONTENT before conversion, and both
	 * sizes are scaled by percentOf. previousLeft/previousTop are added to the left/top margins
	 * with the same integer columnWidth / 100 / 2 and rowHeight / 100 / 2 offsets as
	 * setFloatingMargins.
	 */
	public final FrameLayout.LayoutParams createLayoutParams(FrameProperties cssFrame, int previousLeft, int previousTop) {
		String widthStr = cssFrame.width;
		widthStr = "100%".equals(widthStr) ? String.valueOf(LayoutParams.MATCH_PARENT) : AttributeUtils.valueOrDefault(widthStr, String.valueOf(LayoutParams.WRAP_CONTENT));

		String heightStr = cssFrame.height;
		heightStr = "100%".equals(heightStr) ? String.valueOf(LayoutParams.MATCH_PARENT) : AttributeUtils.valueOrDefault(heightStr, String.valueOf(LayoutParams.WRAP_CONTENT));

		Context context = getContext();
		AppContext appContext = xoneApp.getInstance();
		int width = Utils.getDimensionPxWithBaseAll(context, widthStr, appContext.getThemeId(), parentWidth, screenWidth);
		int height = Utils.getDimensionPxWithBaseAll(context, heightStr, appContext.getVersionCode(), parentHeight, screenHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.percentOf(width, columnWidth), Utils.percentOf(height, rowHeight));

		int leftMargin = convertWidth(cssFrame.leftMargin, parentWidth) + (int) ((float) previousLeft - columnWidth / 100 / 2);
		int topMargin = convertHeight(cssFrame.topMargin, parentHeight) + (int) ((float) previousTop - rowHeight / 100 / 2);
		int rightMargin = convertWidth(cssFrame.rightMargin, parentWidth);
		int bottomMargin = convertHeight(cssFrame.bottomMargin, parentHeight);

		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		return params;
	}

	/**
	 * Converts with the version code base against parentHeight and screenHeight, then scales by
	 * rowHeight; convertWidth mirrors this with the theme id, screenWidth and columnWidth.
	 */
	public final int convertHeight(String value, int parentHeight) {
		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();

		int increment = Utils.getDimensionPxWithBase(context, value, appContext.getVersionCode(), parentHeight, screenHeight);
		return Utils.percentOf(increment, rowHeight);
	}

	public final int convertWidth(String value, int parentWidth) {
		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();

		int increment = Utils.getDimensionPxWithBase(context, value, appContext.getThemeId(), parentWidth, screenWidth);
		return Utils.percentOf(increment, columnWidth);
	}

	/**
	 * getActivity throws UnsupportedOperationException when the context is not an activity, so
	 * error reporting needs an activity context.
	 */
	public void handleError(Throwable e) {
		getActivity().showError(e);
	}

	/**
	 * Runs the frame's onclick script on the serial executor, passing an EventOnClick under key
	 * "e" built from lastTouchEvent. That event may still be null if no ACTION_DOWN reached this
	 * view. Without a callback nothing happens.
	 */
	@Override
	public void onClick(View v) {
		if (dataObject == null) {
			return;
		}

		LayoutNode node = frameModel;

		if (node == null) {
			return;
		}

		String frameName = node.getConfig().getName();
		BindingList callback = dataObject.getEventCallback("onclick", frameName);

		if (callback == null) {
			return;
		}

		IXoneApp app = dataObject.getOwnerApp();
		EventOnClick onClick = new EventOnClick(app, dataObject, frameName, lastTouchEvent);
		Object[] params = {new KeyValue("e", onClick)};

		new EventCallbackAsyncTask(getActivity(), dataObject, getActivity().getHandler(), callback, params,
				null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * onlongclick takes precedence over onlongpress. Returning true only when a callback exists
	 * marks the long press as consumed, so a plain click does not follow it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (dataObject == null) {
			return false;
		}

		LayoutNode node = frameModel;

		if (node == null) {
			return false;
		}

		String frameName = node.getConfig().getName();
		BindingList callback = dataObject.getEventCallback("onlongclick", frameName);

		if (callback == null) {
			callback = dataObject.getEventCallback("onlongpress", frameName);
		}

		if (callback == null) {
			return false;
		}

		IXoneApp app = dataObject.getOwnerApp();
		EventOnClick onClick = new EventOnClick(app, dataObject, frameName, lastTouchEvent);
		Object[] params = {new KeyValue("e", onClick)};

		new EventCallbackAsyncTask(getActivity(), dataObject, getActivity().getHandler(), callback, params,
				null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		return true;
	}

	/**
	 * Only ACTION_DOWN is inspected, and the event still goes on to FrameLayout handling, so click
	 * and long-click keep working.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchEvent = MotionEvent.obtain(event);

				// A drag carries the view tag as plain text labelled with dropTarget, and the
				// frame hides itself while dragged. The shadow is opaque only on API 24 and later
				// with drag-opaque set.
				if (dragEnabled) {
					startDrag(ClipData.newPlainText(dropTarget, String.valueOf(getTag())), new View.DragShadowBuilder(this), this,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dragOpaque ? View.DRAG_FLAG_OPAQUE : 0);

					setVisibility(GONE);
				}

				// Two downs within 250 ms open the host popup and reset lastClickTime to -1, so a
				// third tap starts a new pair. Downs at 1000 and 1200 ms open it; at 1000 and 1300
				// ms they do not, and 1300 becomes the new first tap.
				if (zoomAllowed) {
					long currentTimeMillis = System.currentTimeMillis();

					if (currentTimeMillis - lastClickTime < 250) {
						lastClickTime = -1;

						if (frameHost != null) {
							String frameName = frameModel.getConfig().getName();

							frameHost.showPopup(getContext(), this, frameName);
						}
					} else {
						lastClickTime = currentTimeMillis;
					}
				}
			}
		} catch (Exception e) {
			handleError(e);
		}

		return super.onTouchEvent(event);
	}

	public final void setBackgroundSafe(String filePath, int[] bgColors, int foreColor) {

		try {
			setBackgroundFromPath(filePath, bgColors, foreColor);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public final void applyBackgroundSafe(boolean bHidden) {
		try {
			applyBackground(bHidden);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * A value that parses as a non-zero integer becomes bgColor and clears the image. Anything
	 * else, including "0" or a file name, becomes imageBackground and clears the color. The change
	 * is applied directly on the main thread and posted otherwise; a hidden frame keeps its old
	 * background.
	 */
	@SuppressWarnings("deprecation")
	@ScriptAllowed
	@Keep
	public void setBackground(Object... args) {
		Utils.checkArgsNotNull("SetBackground", args);
		Utils.checkArgCount("SetBackground", args, 1);

		String sIntend = StringUtils.toStringOrNull(args[0]);
		int intend = StringUtils.parseIntOrDefault(sIntend, 0);

		FrameProperties cssFrame = this.cssFrame;

		if (cssFrame == null) {
			return;
		}

		if (0 != intend) {
			cssFrame.bgColor = sIntend;
			cssFrame.imageBackground = null;
		} else {
			cssFrame.bgColor = null;
			cssFrame.imageBackground = sIntend;
		}

		boolean bHidden = frameModel.isHidden();

		if (Utils.isMainThread()) {
			applyBackground(bHidden);
		} else {
			post(() -> applyBackgroundSafe(bHidden));
		}
	}

	/**
	 * An empty argument is ignored. The value maps to VISIBLE or GONE, never INVISIBLE, and the
	 * change is posted when not on the main thread.
	 */
	@ScriptAllowed
	@Keep
	public void setVisible(Object... args) {
		Utils.checkArgsNotNull("SetVisible", args);
		Utils.checkArgCount("SetVisible", args, 1);

		String sVisible = StringUtils.toStringOrDefault(args[0], null);

		if (TextUtils.isEmpty(sVisible)) {
			return;
		}

		boolean bVisible = StringUtils.getBooleanOrDefault(sVisible, true);
		int visibility = bVisible ? VISIBLE : GONE;

		if (Utils.isMainThread()) {
			setVisibility(visibility);
		} else {
			post(() -> setVisibilityNow(visibility));
		}
	}

	public final void setVisibilityNow(int visibleState) {
		setVisibility(visibleState);
	}

	/**
	 * Reads visibility through UiThreadRunner.callOnUiThread, so script threads get the value from
	 * the UI thread.
	 */
	@ScriptAllowed
	@Keep
	public boolean isVisible() {
		return UiThreadRunner.callOnUiThread(() -> isVisibleNow());
	}

	public final Boolean isVisibleNow() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Lists the data object and its owner collection when they are present.
	 */
	@Override
	@ScriptAllowed
	@Keep
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("XOne frame view object.");

		IXoneObject dataObject = getDataObject();

		if (dataObject != null) {
			result.append("\nData object: ");
			result.append(dataObject);
		}

		IXoneCollection dataCollection = getDataCollection();

		if (dataCollection != null) {
			result.append("\nData collection: ");
			result.append(dataCollection);
		}

		return result.toString();
	}

	/**
	 * Loads filePath sized by cssFrame width and height, using the screen maxima when they are
	 * unset and the maximum width when the width is negative, with a default image fallback.
	 * Non-bitmap drawables are set as they are and leave bitmapMask unchanged. The bitmap placed
	 * in the background, blended or not, becomes the mask used for transparent-area touch tests.
	 */
	@SuppressWarnings("deprecation")
	public final void setBackgroundFromPath(String filePath, int [] bgColors, int foreColor) {
		XoneBaseActivity screen = getActivity();

		if (screen == null)
			return;

		FrameProperties properties = getCssFrame();

		int maxWidth = screen.getMaxScreenWidth();
		int maxHeight = screen.getMaxScreenHeight();
		int width = Utils.parseDimensionOrDefault(properties.width, maxWidth);
		if (width < 0) {
			width = maxWidth;
		}
		int height = Utils.parseDimensionOrDefault(properties.height, maxHeight);
		Drawable drawable = getApp().createIcon(screen, filePath, ResDrawables.DEFAULT_IMAGE, width, height);

		if (drawable == null)
			return;

		Drawable result;
		Bitmap bitmap;

		if (! (drawable instanceof BitmapDrawable)) {
			setBackground(drawable);
			return;
		}
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

		// For blending, the bitmap is copied as mutable ARGB_8888, the original is recycled, and
		// the copy is redrawn through a LightingColorFilter of bgColor. bgColor must then be one
		// color that Color.parseColor accepts.
		if (getBlendColor()) {
			Bitmap originalBitmap = bitmapDrawable.getBitmap();

			bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

			originalBitmap.recycle();

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();

			paint.setColor(Color.parseColor(properties.bgColor));
			paint.setColorFilter(new LightingColorFilter(Color.parseColor(properties.bgColor), 1));

			canvas.drawBitmap(bitmap, 0, 0, paint);

			result = XoneBaseActivity.createRoundedBackground(this, properties, bgColors, foreColor, false, new BitmapDrawable(bitmap));
		} else {
			result = XoneBaseActivity.createRoundedBackground(this, properties, bgColors, foreColor, false, drawable);
			bitmap = bitmapDrawable.getBitmap();
		}

		setBackground(result);
		setBitmapMask(bitmap);
	}

	/**
	 * Frames are looked up first by their "##FRAME##" tag; then fields by their plain name tag.
	 */
	@Override
	public View findViewByName(String objName) {
		View view = findViewWithTag("##FRAME##" + objName);
		if (view == null)
			view = findViewWithTag(objName);

		return view;
	}

	/**
	 * The onscroll callback is looked up on every scroll change, and without one nothing else is
	 * done. dx and dy are the distances left to the right and bottom edges: content 2000 high in
	 * an 800-high container at scrollY 300 gives dy 900. frameHost must be non-null here.
	 */
	@Override
	public void onScrollChanged( ViewGroup container, int x, int y, int oldX, int oldY) {
		
        String senderName = frameModel.getConfig().getName();
        
        BindingList onSCROLL_CHANGED = dataObject.getEventCallback("onscroll", senderName);
        
        if (onSCROLL_CHANGED == null) {
            return;
        }
		
        if (container.getChildCount() == 0) {
			return;
		}

		View child = container.getChildAt(0);

		EventOnScroll event = new EventOnScroll(dataObject.getOwnerApp(), dataObject, senderName);
		event.dx = child.getWidth() - container.getWidth() - container.getScrollX();
		event.dy = child.getHeight() - container.getHeight() - container.getScrollY();
		event.width = child.getWidth();
		event.height = child.getHeight();
		event.scrollX = container.getScrollX();
		event.scrollY = container.getScrollY();

		Object[] params = { new KeyValue("e", event) };
		new EventCallbackAsyncTask(frameHost.getXoneActivity(), dataObject, frameHost.getUiHandler(), onSCROLL_CHANGED, params, null, null).
				executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

	public final void addFloatingViewLater(View inflatedView, String frameName, int parentABSWidth, int left, int top) {
		addFloatingView(inflatedView, frameName, parentABSWidth, left, top);
	}

	/**
	 * Called from UiThreadRunner.runInBackground, so the download runs off the UI thread.
	 */
	public final Void loadBackgroundAsync(int [] bgColors, int foreColor) {
		return loadBackgroundInBackground(bgColors, foreColor);
	}

	/**
	 * Inverts the flag: a hidden frame ends up with its modal lock lifted.
	 */
	public final void setModalViewLater(boolean bIsFrameHidden) {
		setModalViewSafe(!bIsFrameHidden);
	}

	/**
	 * Runs on a background thread, which it renames. For an http imageBackground, the local target
	 * is the files path plus "cache/media" and the URL's file part. Missing files are downloaded;
	 * zero-length files are deleted and downloaded again, and an empty file that cannot be deleted
	 * raises IOException. Other images return the resolved path when it exists, or are fetched
	 * from the app's download URL, which must then be configured.
	 */
	@SuppressWarnings("deprecation")
	public final String downloadBackgroundFile() throws IOException {

		final String IMAGE_URL = cssFrame.imageBackground, SEPARATOR_STR = "/";
		final String MEDIA_DIR = "cache/media";

		Thread.currentThread().setName("EditFramePageBackgroundLoadTask");

		AppContext context = xoneApp.getInstance();
		String filePath = resolveBackgroundPath(cssFrame);

		try {
			URL url = new URL(IMAGE_URL);
			String protocol = url.getProtocol();

			if (protocol.startsWith("http")) {
				StringBuilder pathBuilder = new StringBuilder();

				if (!TextUtils.isEmpty(MEDIA_DIR)) {
					pathBuilder.append(SEPARATOR_STR);
					pathBuilder.append(MEDIA_DIR);
				}

				pathBuilder.append(url.getFile());
				String path = pathBuilder.toString();

				path = StringUtils.trimLeading(path, SEPARATOR_STR);

				String file = Utils.buildPathNoCreate(context.getUserAgent(), context.getAppFilesPath(), path, false);

				if (!TextUtils.isEmpty(file)) {
					File resultFile = new File(file);

					try {
						URL f = resultFile.toURL();
						// getFile() differs from getPath() when the URL carries a query.
						boolean isUrlEncoded = !TextUtils.equals(f.getFile(), f.getPath());

						// When the file URL carries a query, resolveImageUrl shortens the name to
						// end at the image extension, or returns null, which leads to the
						// exception below.
						if (isUrlEncoded) {
							file = resolveImageUrl(f);
						}
					} catch (MalformedURLException e) {
						file = null;
					}
				}

				if (TextUtils.isEmpty(file)) {
					throw new NullPointerException("Empty image path");
				}
				File resultFile = new File(file);

				if (!resultFile.exists()) {
					Utils.downloadFromUrlObject(url, file);
				} else if (resultFile.length() == 0) {
					if (resultFile.delete()) {
						Utils.downloadFromUrlObject(url, file);
					} else {
						throw new IOException("Cannot delete file " + resultFile.getAbsolutePath());
					}
				}

				return file;
			}
		} catch (MalformedURLException e) {
			// Ignored
		}

		File resultFile = new File(filePath);

		if (resultFile.exists()) {
			return filePath;
		}

		IXoneApp app = context.getXoneApp();

		// Without an app object, the resolved path is returned even though no file exists there.
		if (app == null) {
			return filePath;
		}

		String downloadUrl = app.getDownloadFileURL();

		if (TextUtils.isEmpty(downloadUrl)) {
			throw new IllegalArgumentException("No download URL defined.");
		}

		Utils.downloadFromUrl(downloadUrl, filePath);
		return filePath;
	}

	/**
	 * The drawable is applied through a posted setBackgroundSafe, so it is set on the UI thread;
	 * download errors go to handleError and the method returns null in every case.
	 */
	public final Void loadBackgroundInBackground(int [] bgColors, int foreColor) {
		try {
			String backgroundFile = downloadBackgroundFile();
			post(() -> setBackgroundSafe(backgroundFile, bgColors, foreColor));

			return null;
		} catch (Exception e) {
			handleError(e);
		}

		return null;
	}

	/**
	 * Any protocol starting with "http" counts, so https does too; empty or malformed strings give
	 * false.
	 */
	public final boolean isHttpUrl(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}

		try {
			URL url = new URL(filePath);
			String protocol = url.getProtocol();

			return protocol.startsWith("http");
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Decodes each queued request's action into a drawable and sets it on that request's view,
	 * skipping null requests and views. The size is read once before the loop, so the list must
	 * not shrink while it runs.
	 */
	public void applyPendingBackgrounds() {
		if (pendingBackgrounds == null) {
			return;
		}

		for (int index = 0, size = pendingBackgrounds.size(); index < size; index++) {
			if (pendingBackgrounds == null) {
				return;
			}

			ViewRequest request = pendingBackgrounds.get(index);

			if (request != null) {
				View view = request.view;

				if (view != null) {
					Context context = getContext();
					Drawable drawable = DrawableDecoder.createBackground(context, request.action, Utils.getIconPath(null, request.action, request.target), 0, request.offsetX,
							request.offsetY, 1);
					view.setBackground(drawable);
				}
			}
		}
	}

	/**
	 * Must run before buildLayout, bindFrame or any refresh. It stores sizes, host and data, tags
	 * the view "##FRAME##" + name so parents can find it, parses FrameProperties, and computes
	 * realWidth/realHeight, layout params and baseHeight. It then logs the frame and hooks click
	 * listeners. A failure at any stage is rethrown wrapped by ErrorInfo.fromException with the
	 * node and object.
	 */
	public void init(LayoutNode pageModel, WebInteractionListener webHost, IXoneObject dataObject, boolean bShowAll, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int sectionCount, int columnWidth, int rowHeight) {

		// Each frame gets a fresh id from the app.
		setId(getApp().getId());

		this.dataObject = dataObject;
		this.showAll = bShowAll;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.columnWidth = columnWidth;
		this.rowHeight = rowHeight;
		frameModel = pageModel;
		frameHost = webHost;

		lastClickTime = -1;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		pendingBackgrounds = null;
		this.sectionCount = sectionCount;

		String node_name = null;

		try {

			node_name = pageModel.getConfig().getName();
			setTag("##FRAME##" + node_name);
			setBackgroundColor(Color.TRANSPARENT);
			cssFrame = new FrameProperties(dataObject, node_name, 1);

			if (pageModel.isGroupRoot()) {
				getGroupNodeValues();
			}

		} catch (Exception e) {
			throw ErrorInfo.fromException(pageModel, dataObject, e);
		}

		AppContext appContext = null;

		try {
			boolean bHidden = pageModel.isHidden();

			zoomAllowed = StringUtils.getBooleanOrDefault(dataObject.NodePropertyValue("frame", node_name, "zoom-allowed"), false);

			applyBackground(bHidden);

			appContext = getApp();

			if (!pageModel.isGroupRoot()) {
				int appBaseWidth = appContext.getThemeId();
				int appBaseHeight = appContext.getVersionCode();
				String width = cssFrame.width;
				int width_wrap_content = "100%".equals(width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
				width = AttributeUtils.valueOrDefault(width, String.valueOf(width_wrap_content));

				String height = cssFrame.height;
				int height_wrap_content = "100%".equals(height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
				height = AttributeUtils.valueOrDefault(height, String.valueOf(height_wrap_content));

				realWidth = Utils.getDimensionPxWithBaseAll(getContext(), width, appBaseWidth, parentWidth, screenWidth);
				realHeight = Utils.getDimensionPxWithBaseAll(getContext(), height, appBaseHeight, parentHeight, screenHeight);

			} else {
				realWidth = parentWidth;

				if (isInEditViewHyper() && isNotNested()) {
				    EditViewHyper activity = (EditViewHyper) getActivity();
				    
				    realHeight = parentHeight - activity.getTabHeight();
                } else {
                    realHeight = parentHeight;
                }
				
			}

			realWidth = Utils.percentOf(realWidth, columnWidth);
			realHeight = Utils.percentOf(realHeight, rowHeight);

			if ((getBackground() instanceof BitmapDrawable) && pendingBackgrounds != null) {
				String appFilesPath = appContext.getAppFilesPath();
				ViewRequest request = new ViewRequest(this, node_name, appFilesPath, cssFrame.imageBackground, Utils.percentOf(realWidth, columnWidth), Utils.percentOf(realHeight, rowHeight));
				pendingBackgrounds.add(request);
			}

			FrameLayout.MarginLayoutParams layoutParams = getFrameLayoutParams();
			setLayoutParams(layoutParams);

			applySize(cssFrame);
			// max with 0 turns WRAP_CONTENT (-2) and MATCH_PARENT (-1) into 0, so only a fixed
			// pixel height serves as the base for predictedHeight.
			baseHeight = Math.max(layoutParams.height, 0);

		} catch (Exception e) {
			throw ErrorInfo.fromException(pageModel, dataObject, e);
		}

		try {
			IXoneCollection ownerCollection = dataObject.getOwnerCollection();

			EventLogger.logEvent(appContext, dataObject, ownerCollection, "frame", node_name);

			if (hasClickCallback()) {
				setOnClickListener(this);
			}

			// A long-click callback also registers this as click listener; onClick then does
			// nothing unless an onclick callback exists too.
			if (hasLongClickCallback()) {
				setOnClickListener(this);
				setOnLongClickListener(this);
			}

			IXoneCollection collection = dataObject.getOwnerCollection();

			if (collection != null) {
				setObjectId(collection.ObjectIndex(dataObject));
			}
		} catch (Exception e) {
			throw ErrorInfo.fromException(pageModel, dataObject, e);
		}
	}

	public final boolean hasClickCallback() {

		if (dataObject == null) {
			return false;
		}

		LayoutNode node = frameModel;

		if (node == null) {
			return false;
		}

		String frameName = node.getConfig().getName();
		BindingList callback = dataObject.getEventCallback("onclick", frameName);

		return callback != null;
	}

	/**
	 * Mirrors onLongClick's lookup order: onlongclick first, then onlongpress.
	 */
	public final boolean hasLongClickCallback() {

		if (dataObject == null) {
			return false;
		}

		LayoutNode node = frameModel;

		if (node == null) {
			return false;
		}

		String frameName = node.getConfig().getName();
		BindingList callback = dataObject.getEventCallback("onlongclick", frameName);

		if (callback == null) {
			callback = dataObject.getEventCallback("onlongpress", frameName);
		}

		return callback != null;
	}

	/**
	 * Converts left/top to pixels against the given parent size and folds them into the child's
	 * margins through createLayoutParams. The child is pinned top-start, then inserted at its
	 * zOrder index when that index is below the current child count, or appended last otherwise.
	 * zOrder 0 with three children places it first in drawing order, behind the others.
	 */
	public final void addFloatingPage(EditFramePage page, String left, String top, int parentABSWidth, int parentABSHeight) {
		Context context = getContext();
		AppContext appContext = (AppContext) context.getApplicationContext();
		int appBaseWidth = appContext.getThemeId();
		int appBaseHeight = appContext.getVersionCode();
		int absLeft = Utils.getDimensionPxWithBaseAll(context, left, appBaseWidth, parentABSWidth, screenWidth);
		int absTop = Utils.getDimensionPxWithBaseAll(context, top, appBaseHeight, parentABSHeight, screenHeight);

		FrameProperties childProperties = page.getCssFrame();
		LayoutParams params = createLayoutParams(childProperties, absLeft, absTop);
		params.gravity = Gravity.START | Gravity.TOP;

		int zOrder = childProperties.zOrder;

		if ((zOrder >= 0) && (zOrder < getChildCount()))
			addView(page, zOrder, params);
		else
			addView(page, params);

	}

	/**
	 * Settling and dragging are skipped, so the script sees only resting states, each named by
	 * sheetStateName.
	 */
	@Override
	public void onStateChanged(View bottomSheet, int newState) {
		if (newState == BottomSheetBehavior.STATE_SETTLING
				|| newState == BottomSheetBehavior.STATE_DRAGGING) {
			return;
		}

		String frameName = frameModel.getConfig().getName();
		BindingList callback = dataObject.getEventCallback("onbottomsheetstatechanged", frameName);

		if (callback == null) {
			return;
		}

		String stateStr = XoneBaseActivity.sheetStateName(newState);
		IXoneApp app = dataObject.getOwnerApp();
		EventOnBottomSheetStateChanged event = new EventOnBottomSheetStateChanged(app, dataObject, frameName, stateStr);
		ScreenController activity = getActivity();
		Object[] params = {new KeyValue("e", event)};

		new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(), callback, params,
				null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void onSlide(View bottomSheet, float slideOffset) {
	}

	/**
	 * Recursively sets enabled on every view under parent except exclude and its subtree;
	 * IXoneView and ScrollingScrollView children also get their own enabled flags.
	 */
	public void setChildrenEnabled(ViewParent exclude, ViewGroup parent, boolean state) {
		int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View view = parent.getChildAt(i);

			if (!view.equals(exclude)) {
				if (view instanceof IXoneView) {
					IXoneView xoneView = (IXoneView) view;

					xoneView.setExternalEnabled(state);
				}

				if (view instanceof ScrollingScrollView) {
					ScrollingScrollView scrollView = (ScrollingScrollView) view;

					scrollView.setScrollingEnabled(state);
				}

				view.setEnabled(state);

				if (view instanceof ViewGroup) {
					ViewGroup childGroup = (ViewGroup) view;

					setChildrenEnabled(exclude, childGroup, state);
				}
			}
		}
	}

	/**
	 * Needs the modal property to be present and true.
	 */
	public final boolean isModalEnabled() {
		if (TextUtils.isEmpty(modalValue)) {
			return false;
		}

		return isModal();
	}

	public final boolean isModal() {
		return modal;
	}

	/**
	 * With bEnable, every view under the nearest enclosing frame or group is disabled except this
	 * frame and its subtree; false enables them again. Nothing happens before buildLayout has run,
	 * and the view must be attached, since getParent() is used directly.
	 */
	public void setModalView(boolean bEnable) {
		if (contentLayout == null) {
			return;
		}

		getParent().requestDisallowInterceptTouchEvent(true);
		contentLayout.setEnabled(true);

		ViewGroup parent = findParentFrame(this);

		if (parent != null) {
			setChildrenEnabled(this, parent, !bEnable);
		}
	}

	/**
	 * Keeps its own copy because buildLayout needs to read the listener back.
	 */
	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		super.setOnClickListener(clickListener);
		this.clickListener = clickListener;
	}

	public View.OnClickListener getOnClickListener() {
		return clickListener;
	}

	@Override
	public Object getObjectId() {
		return objectId;
	}

	public void setObjectId(Object objectId) {
		this.objectId = objectId;
	}

	public void setBitmapMask(Bitmap bitmapMask) {
		this.bitmapMask = bitmapMask;
	}

	/**
	 * Only when ignore-touch-on-transparent-area is set and a mask exists, and only for
	 * ACTION_DOWN. Returns true when the touch lands strictly inside the bitmap, excluding a
	 * one-pixel border, on a pixel whose alpha is 0. View coordinates are used directly as pixel
	 * indices, without scaling to the bitmap size.
	 */
	public boolean isTouchOnTransparentArea(MotionEvent event) {

		if (!ignoreTouchOnTransparentArea || bitmapMask == null) {
			return false;
		}

		int action = event.getAction();

		if (action != MotionEvent.ACTION_DOWN) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		boolean isIn = x > 0 && x < bitmapMask.getWidth() - 1 && y > 0 && y < bitmapMask.getHeight() - 1;

		if (isIn) {
			int pixel = bitmapMask.getPixel((int)x, (int)y);
			boolean transparent = Color.alpha(pixel) == 0;
			return transparent;
		}

		return false;
	}

	public FrameProperties getCssFrame() {
		return cssFrame;
	}

	public IXoneCollection getDataCollection() {
		IXoneObject dataObject = getDataObject();

		if (dataObject == null) {
			return null;
		}

		return dataObject.getOwnerCollection();
	}

	public boolean getBlendColor() {
		return blendBgColorWithImage;
	}

	public String getDropTarget() {
		return dropTarget;
	}

	public boolean isDragArea() {
		return dragArea;
	}

	/**
	 * current itself is checked too; any BoundFramePage in the chain counts.
	 */
	public final boolean hasCoordinatorAncestor(ViewParent current) {
		if (current == null) return false;
		if (current instanceof BoundFramePage) return true;

		return hasCoordinatorAncestor(current.getParent());
	}

	public final boolean isNotNested(){
		return ! hasCoordinatorAncestor(this);
	}

	public final boolean isInEditViewHyper() {
		return getContextSafe() instanceof EditViewHyper;
	}

	/**
	 * Unwraps one ContextThemeWrapper level and throws UnsupportedOperationException for any other
	 * kind of context; because the cast is unchecked, a wrong T fails only at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T extends XoneBaseActivity> T getActivity() {
		Context c = getContext();
		if (c instanceof Activity) return (T) c;
		if (c instanceof ContextThemeWrapper) {
			return (T) ((ContextThemeWrapper) c).getBaseContext();
		}

		throw new UnsupportedOperationException("Cannot get base activity");
	}

	@Override
	public String getName() {
		return frameModel.getConfig().getName();
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	/**
	 * The same adapter instance is returned each time, which applyBottomSheetBehavior needs to
	 * remove and re-add it.
	 */
	@Override
	public BottomSheetCallbackAdapter getBottomSheetCallback() {
		if (bottomSheetCallbackImpl == null) {
			bottomSheetCallbackImpl = new BottomSheetCallbackAdapter(this);
		}

		return bottomSheetCallbackImpl;
	}

	public ViewGroup getScrollContainer() {
		return scrollContainer;
	}

	public int getPredictedHeight() {
		return predictedHeight;
	}

	public int getScreenWidth(){
		return this.screenWidth;
	}

	public int getRealWidth(){
		return this.realWidth;
	}

	public int getRealHeight(){
		return this.realHeight;
	}

	public int getScreenHeight(){
		return this.screenHeight;
	}

	/**
	 * Same unwrapping as getActivity, but returns null instead of throwing.
	 */
	public Context getContextSafe(){
		Context con = getContext();
		if (con instanceof Activity) return con;
		if (con instanceof ContextThemeWrapper) {
			return ((ContextThemeWrapper) con).getBaseContext();
		}
		return null;
	}
}

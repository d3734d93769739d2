/*
 * Shows a zoomable background picture with hotspot rows taken from a contents collection of the
 * bound data object, and turns taps on them into selection, editing or touch events. createView
 * reads the field's properties (size, zoom, flags, background), maps flagged collection properties
 * into fieldIndex and starts a PictureMapLoader that fills listAdapter with PictureRow items;
 * later Refresh calls only reload. onDraw paints the cached off icons of unselected rows, then the
 * selected row's on icon and circle. onSingleTap hit-tests rows in view coordinates, and a hit
 * posts openSelectedItem while a miss runs the ontouch callback or node. Scripted calls are
 * forwarded to whatever view setViewActivated last stored.
 */
package app.views;

import collections.CollectionHelper;
import config.ConfigSource;
import app.data.DummyListAdapter;
import app.data.KeyValue;
import activitysupport.ErrorReporter;
import app.events.BindingList;
import errors.ExceptionWrapper;
import helpers.BitmapLoader;
import app.map.PictureRow;
import app.imaging.ScaleImageView;
import app.imaging.ViewState;
import layout.LayoutNode;
import layout.ViewLayout;
import app.list.CollectionQueries;
import app.task.ViewUtils;
import app.task.ExecuteNodeTask;
import app.task.PictureMapLoader;
import utils.NumberUtils;
import utils.StringUtils;

import activitysupport.AppContext;
import activitysupport.Cancelable;
import activitysupport.ItemAdapter;
import activitysupport.ListEventHandler;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XmlNode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnTouch;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Drawing, hit testing and loading share scaleX/scaleY, selectedIndex, listAdapter and iconCache,
 * all read and written from the UI thread paths shown here.
 */
public final class ImageMapView extends ScaleImageView implements IXoneView, ObjectListView, Cancelable {
	public WebInteractionListener host;
	public IXoneObject dataObject;
	public String propName;
	public String contentsName;
	public BindingList touchCallback;
	public String backgroundImage;
	public boolean editable;
	public int recordsLimit;
	public boolean loadAsync;
	public boolean autoSave;
	public boolean ignoreTransparentTouch;
	public View selectedView;
	public Handler uiHandler;
	public List listData;
	public ItemAdapter listAdapter;
	public LayoutNode itemLayout;
	/**
	 * Built by mapFlaggedProperties: each flag name maps to the property names that have that
	 * flag, joined with ';'.
	 */
	public Map fieldIndex;
	/**
	 * Both start at 1 and are overwritten with the ViewState scale whenever drawing or hit testing
	 * finds a state.
	 */
	public float scaleX;
	public float scaleY;
	/**
	 * Set only at the very end of createView, so an early return or exception there leaves it
	 * false and the next Refresh tries to create again.
	 */
	public boolean created;
	/**
	 * Consumed by applyDimensions: when true, that one call clears it and returns without touching
	 * image or size.
	 */
	public boolean skipNextRefresh;
	public int defaultWidth; 
	public int defaultHeight;
	/**
	 * Future of the current PictureMapLoader run; loadItems and getMoreRecords inspect it before
	 * starting another run.
	 */
	public Future loadTask;
	/**
	 * Retry of loadItems posted to uiHandler while a running load is being cancelled; kept so a
	 * newer request can remove it.
	 */
	public Runnable pendingRunnable;
	/**
	 * Keys are "##OFF##" or "##ON##" followed by the row's icon name, values are the Bitmaps to
	 * draw.
	 */
	public ConcurrentHashMap iconCache; //<String, Bitmap>
	public String[] macros;
	/**
	 * Index into listAdapter of the selected row, or -1 when none is selected.
	 */
	public int selectedIndex;
	
	
	public ImageMapView(Context context) {
		super(context);
	}
	
	@Override
	public void Refresh(Context context, AppContext appContext
			, WebInteractionListener host, IXoneObject dataObject
			, LayoutNode parseNode, Boolean visible, PropertyDescriptor cssItem
			, int sheetDefaultWidth, int sheetDefaultHeight
			, int sheetWidth, int sheetHeight
			, int column
			, List list, int sheetHPercent, int sheetVPercent) {
		// First call builds everything with scripted, executeScript and disabled all false; later
		// calls reuse the built state and reload with the collection's "refreshindex" variable as
		// the refresh id.
		if (!this.created) {
			createView(context, appContext, host, dataObject, parseNode
					, false, false, false
					, visible, cssItem
					, sheetDefaultWidth, sheetDefaultHeight
					, sheetWidth, sheetHeight
					, column
					, list, sheetHPercent, sheetVPercent);
		} else {
			IXoneCollection collection = dataObject.Contents(contentsName);
			String refreshIndex = StringUtils.toText(collection.getVariables("refreshindex"));
			loadItems(refreshIndex);
		}
	}
	
	@Override
	public void createView(Context context, AppContext appContext, WebInteractionListener host
			, IXoneObject dataObject
			, LayoutNode parseNode, Boolean visible, Boolean scripted, Boolean executeScript
			, Boolean disabled, PropertyDescriptor cssItem
			, int sheetDefaultWidth, int sheetDefaultHeight
			, int sheetWidth, int sheetHeight
			, int column
			, List list, int hPercent, int vPercent) {
		// These resets happen before the null check, so even a view without data gets a
		// transparent background and an empty cache.
		this.created = false;
		this.scaleX = 1;
		this.scaleY = 1;
		this.iconCache = new ConcurrentHashMap();
		setBackgroundColor(Color.TRANSPARENT);
		
		// Returns with created still false, so Refresh will call createView again next time.
		if (dataObject == null || parseNode == null) {
			return;
		}
		this.uiHandler = host.getUiHandler();
		this.propName = parseNode.getProperty().getName();
		this.dataObject = dataObject;
		this.editable = !disabled;
		this.host = host;
		this.skipNextRefresh = false;
		this.defaultWidth = sheetDefaultWidth;
		this.defaultHeight = sheetDefaultHeight;
		
		this.macros = this.getMacros(dataObject, propName);
		this.contentsName = getContentsProperty(dataObject, propName);
		// The list cleared or created here is replaced by the query result further down.
		List listData = this.listData;
		if (listData == null) {
			listData = new ArrayList();
			this.listData = listData;
		} else {
			listData.clear();
		}
		
		this.listAdapter = new DummyListAdapter();
		
		final String name = propName;
		final boolean visibility = parseNode.isHidden();
		ViewUtils.initLayout(
				this, dataObject, name, sheetDefaultWidth, sheetDefaultHeight, sheetWidth, sheetHeight, hPercent, vPercent);
		
		setTag(name);
		
		final int screenWidth = appContext.getScreenWidth();
		final int screenHeight = appContext.getScreenHeight();

		final String heightString = dataObject.FieldPropertyValue(name, "height");
		final String widthString = dataObject.FieldPropertyValue(name, "width");
		final Resources resources = context.getResources();
		
		final int width = Utils.parseDimensionFull(resources, widthString, screenWidth, sheetDefaultWidth, sheetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int height = Utils.parseDimensionFull(resources, heightString, screenHeight, sheetDefaultHeight, sheetHeight, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Falls back to 160 when the "scale" property is missing or not a number.
		final int scale = NumberUtils.parseIntOrDefault(dataObject.FieldPropertyValue(name, "scale"), 160);
		setMinimumDpi(scale);
		
		final ViewGroup.LayoutParams params = getLayoutParams();
		// A negative parsed size means wrap content; non-negative sizes are scaled by the sheet
		// percentages.
		if (width >= 0) {
			params.width = Utils.percentOf(width, hPercent);
		} else {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		if (height >= 0) {
			params.height = Utils.percentOf(height, vPercent);
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		final IXoneCollection collection = dataObject.Contents(contentsName);
		final ViewLayout vl = collection.getViewLayout();
		// The same layout index 4 is used below to pick the row layout.
		this.listData = CollectionQueries.queryListItems(
				collection
				, 4);
		
		XmlNode selectedItemNode = getSelectedItemNode();
		// When the collection defines a "selecteditem" node the first row starts selected,
		// otherwise nothing is.
		this.selectedIndex = (selectedItemNode == null) ? -1 : 0;
		
		// Defaults to 200 records when "records-limit" is missing or not a number.
		this.recordsLimit = Utils.parseIntOrDefault(collection.CollPropertyValue("records-limit"), 200);
		this.loadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(name, "load-async"));
		
		this.backgroundImage = dataObject.FieldPropertyValue(name, "imgbk");
		
		// Thrown only after the fields above are set; created stays false.
		if (vl == null) {
			throw new NullPointerException("View layout data not found for collection " + collection.getName());
		}
		
		final ViewLayout rowViewLayout = vl.getLayoutAt(4);
		final LayoutNode rootNode = rowViewLayout.getRoot();
		// The row template is the first child of the layout root; the resolved form is used only
		// when it has content, otherwise the raw node.
		final LayoutNode dummyLayoutNode = rootNode.getChild(rootNode.getChildNames().get(0));
		final LayoutNode resolvedLayoutNode = ViewLayout.resolveLayout(dummyLayoutNode);
		
		this.itemLayout = (resolvedLayoutNode.hasContent()) ? resolvedLayoutNode : dummyLayoutNode;
		
		setBackgroundImage(this.backgroundImage);
		
		setZoomEnabled(StringUtils.parseBoolean(dataObject.FieldPropertyValue(name, "zoom"), true));
		this.ignoreTransparentTouch = StringUtils.parseBoolean(dataObject.FieldPropertyValue(name, "ignore-touch-in-transparent-area"), false);
		this.autoSave = StringUtils.parseBoolean(dataObject.FieldPropertyValue(name, "autosave"), false);
		
		// Double taps go to onDoubleTap, which never consumes them.
		setOnSingleTapListener(event -> onSingleTap(event));
		
		setOnDoubleTapListener(event -> onDoubleTap(event));
		
		this.touchCallback = dataObject.getEventCallback("ontouch", name);
		final String align = dataObject.FieldPropertyValue(name, "align");
		if (!TextUtils.isEmpty(align)) {
			ViewUtils.applyAlignment(this, align);
		}
		
		setVisibility((visibility) ? View.GONE : View.VISIBLE);
		
		// The resulting map tells the loader which collection properties hold each row's
		// coordinates, size, colour, radius and icons.
		this.fieldIndex = mapFlaggedProperties(collection, "xcoord", "ycoord", "wcoord", "hcoord"
				, "touchcolor", "circle-radius", "icon-mark", "icon-touch");
		
		// With "autocreatefill" set to false nothing is loaded here, and the rows appear only
		// after a later Refresh.
		if (StringUtils.parseBoolean(collection.CollPropertyValue("autocreatefill"), true)) {
			this.loadItems(null);
		}
		
		this.created = true;
	}
	
	@Override
	public void setRowVisible(int index, boolean visible) {
		// Only index 1 triggers a re-read of size and background; any other index is ignored.
		if (index == 1) {
			applyDimensions();
		}
	}
	
	@Override
	public void showError(Throwable t) {
		XoneBaseActivity activity =  getBaseActivity();
		if (activity != null) {
			activity.showError(t);
		} else {
			t.printStackTrace();
		}
	}
	
	@Override
	public synchronized void invokeMethod(Object[] params, boolean fixBinding) {
		// The call goes to the stored view only when it is an ObjectListView; any exception from
		// it is reported through uiHandler rather than thrown.
		View view = this.selectedView;
		if (view instanceof ObjectListView) {
			try {
				((ObjectListView) view).invokeMethod(params, fixBinding);
				this.onUpdated();
			} catch (Exception e) {
				ErrorReporter.reportError(this.uiHandler, "", e
						, dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public synchronized void invokeFunction(String methodName, Object[] params, boolean fixBinding) {
		View view = this.selectedView;
		if (view instanceof ObjectListView) {
			try {
				((ObjectListView) view).invokeFunction(methodName, params, fixBinding);
				this.onUpdated();
			} catch (Exception e) {
				ErrorReporter.reportError(this.uiHandler, "", e
						, dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public synchronized void executeScript(String sourceFile, String methodName, boolean fixBinding) {
		View view = this.selectedView;
		if (view instanceof ObjectListView) {
			try {
				((ObjectListView) view).executeScript(sourceFile, methodName, fixBinding);
				this.onUpdated();
			} catch (Exception e) {
				ErrorReporter.reportError(this.uiHandler, "", e
						, dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Order matters: the picture first, then the off icons, then the selected icon and circle
		// on top of everything.
		super.onDraw(canvas);
		drawOffIcons(canvas);
		drawSelectedIcon(canvas);
	}
	
	/**
	 * Fallback for taps that hit no row when no ontouch callback is bound; it looks for an
	 * "ontouch" node on the data object's owner collection and runs it serially in the background.
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		final IXoneCollection targetCollection = dataObject.getOwnerCollection();
		if (targetCollection == null) {
			// Returning false leaves the tap unconsumed.
			return false;
		}
		final XmlNode eventNode = targetCollection.getProperties().getChild("ontouch");
		if (eventNode == null) {
			return false;
		}
		// The node gets the field name, the tap in view pixels, the same point in image pixels and
		// the current scale.
		final PointF imgPt = viewToImagePoint(event.getX(), event.getY());
		final ExecuteNodeTask task = new ExecuteNodeTask.Builder2()
			.setPage(getBaseActivity())
			.setXoneObject(dataObject)
			.setHandler(uiHandler)
			.setMethodName("ontouch")
			.setArgs(propName
					, NumberUtils.toIntValue(event.getX())
					, NumberUtils.toIntValue(event.getY())
					, NumberUtils.toIntValue(imgPt.x)
					, NumberUtils.toIntValue(imgPt.y)
					, getScale())
			.build();
		
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return true;
	}
	
	/**
	 * Row hits take priority over ontouch handling; a tap outside every row goes to the bound
	 * callback, or to handleTouchEvent when none is bound.
	 */
	public final boolean onSingleTap(MotionEvent event) {
		final int selIndex = hitTestIndex(event.getX(), event.getY());
		if (selIndex >= 0) {
			selectedIndex = selIndex;
			// Opening is posted to the UI handler, while invalidate redraws the new selection.
			uiHandler.post(() -> openSelectedItem());
			invalidate();
			return true;
		}
		if (touchCallback == null) {
			return handleTouchEvent(event);
		}
		
		// The callback receives a single argument named "e" carrying view coordinates, image
		// coordinates and scale.
		final EventOnTouch e = new EventOnTouch(
				dataObject.getOwnerApp()
				, dataObject, propName);
		final PointF imgPt = viewToImagePoint(event.getX(), event.getY());
		
		e.setCoordinates(NumberUtils.toIntValue(event.getX())
				, NumberUtils.toIntValue(event.getY())
				, NumberUtils.toIntValue(imgPt.x)
				, NumberUtils.toIntValue(imgPt.y)
				, getScale());
		
		new EventCallbackAsyncTask(
				host.getXoneActivity()
				, dataObject
				, null
				, touchCallback
				, new Object[]{new KeyValue("e", e)}
			, null
			, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		
		return true;
	}
	
	public static boolean onDoubleTap(MotionEvent event) {
		return false;
	}
	
	@Override
	public void scrollToIndex(int index) {
		ListEventHandler.onItemSelected(this, index);
	}
	
	@Override
	public void scrollToPosition(int position) {
		ListEventHandler.onItemClicked(this, position);
	}
	
	@Override
	public void reset() {
		ListEventHandler.onScrollStart(this);
	}
	
	@Override
	public void setIsListViewRefreshing(boolean refreshing) {}
	@Override
	public boolean getIsListViewRefreshing() { return false; }
	
	@Override
	public String getCellBackgroundImage() {
		return null;
	}
	
	@Override
	public void setRecordsEof(boolean eof) {
		//No-op
	}
	
	@Override
	public boolean getRecordsEof() {
		return false;
	}
	
	@Override
	public void setLastIndexObjectView(int index) {
		//No-op
	}
	
	@Override
	public int getLastIndexObjectView() {
		return 0;
	}
	
	@Override
	public String getSelectedProperty() {
		View view = this.selectedView;
		return (view instanceof ObjectListView) ? ((ObjectListView) view).getSelectedProperty() : null;
	}
	
	@Override
	public IXoneObject getSelectedObject() {
		View view = this.selectedView;
		return (view instanceof ObjectListView) ? ((ObjectListView) view).getSelectedObject() : null;
	}
	
	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}
	
	@Override
	public boolean isCreated() {
		return created;
	}
	
	@Override
	public PropertyDescriptor getCssItem() {
		return null;
	}
	
	@Override
	public void setSelectedView(View view) {
		setViewActivated(view, true);
	}
	
	public View getSelectedView() {
		return this.selectedView;
	}
	
	@Override
	public View getFooterView() {
		return ListEventHandler.createEmptyView(this);
	}
	
	@Override
	public void handleIntent(Intent intent) {
		
	}
	
	@Override
	public void getMoreRecords() throws InterruptedException, ExecutionException, TimeoutException {
		final Future task = this.loadTask;
		if (task != null) {
			task.get(1000, TimeUnit.MILLISECONDS);
		}
		
		// Unlike loadItems this run passes false and no refresh id, and always uses runDefault.
		this.loadTask = new PictureMapLoader(
				this
				, dataObject.Contents(contentsName)
				, itemLayout
				, listAdapter
				, this.fieldIndex
				, false
				, null
				, recordsLimit
			).runDefault();
	}
	
	@Override
	public void setExternalEnabled(boolean enabled) {
		//No-op
	}
	
	@Override
	public List<ConfigSource> getListPropData() {
		return this.listData;
	}
	
	public <T extends Activity> T getParentActivity() {
		return (T) getContext();
	}
	
	@Override
	public boolean isCancelled() {
		return this.autoSave;
	}
	
	@Override
	public void onUpdated() {
		//No-op
	}

	@Override
	public String getFilter() {
		return null;
	}
	
	@Override
	public void setViewActivated(View view, boolean active) {
		// The view is stored even when active is false; only the focus update depends on the flag.
		this.selectedView = view;
		
		XoneBaseActivity activity = getBaseActivity();
		if (active) {
			activity.updateLastFocusedView2();
		}
		activity.setSelectedView(this);
		activity.setTitle(propName);
	}
	
	@Override
	public String getPropName() {
		return propName;
	}
	
	public String getContentsName() {
		return contentsName;
	}
	
	/**
	 * Entry point for the posted retry, so its failures are shown instead of escaping from the
	 * handler callback.
	 */
	public final void loadItemsOrReport(String refreshIndexId) {
		try {
			loadItems(refreshIndexId);
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/**
	 * Only one load runs at a time: a finished task is simply replaced, while a running one is
	 * cancelled and this call is retried later from the UI handler.
	 */
	public void loadItems(String refreshIndexId) {
		Future task = this.loadTask;
		if (task != null) {
			if (task.isDone()) {
				if (this.pendingRunnable != null) {
					// A finished task leaves no retry to run, so any pending one is dropped.
					uiHandler.removeCallbacks(pendingRunnable);
				}
				this.pendingRunnable = null;
				if (!task.isDone()) {
					task.cancel(false);
				}
			} else {
				// Cancelling without interrupt lets the running load finish its current step;
				// Future contract makes isDone true after cancel, so the posted retry takes the
				// other branch unless a newer task was stored meanwhile.
				task.cancel(false);
				if (this.pendingRunnable != null) {
					// Replacing the earlier retry means only the latest refresh id is retried.
					uiHandler.removeCallbacks(pendingRunnable);
				}
				// Retry once the running load has been cancelled
				this.pendingRunnable = () -> loadItemsOrReport(refreshIndexId);
				uiHandler.post(this.pendingRunnable);
				return;
			}
		}
		try {
			// Runs before the loader is built, so a failing macro check leaves loadTask as it was
			// and is only shown as an error.
			CollectionHelper.validateMacros(
					this.dataObject
					, dataObject.Contents(contentsName)
					, this.macros);
			
			final PictureMapLoader loader = new PictureMapLoader(
				this
				, this.dataObject.Contents(contentsName)
				, itemLayout
				, listAdapter
				, this.fieldIndex
				, true
				, refreshIndexId
				, recordsLimit
			);
			// The "load-async" property picks between the two run modes of the loader.
			this.loadTask = (this.loadAsync) ? loader.runDefault() : loader.runSeriallyAsyncTask();
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/**
	 * Runs the collection's "selecteditem" node for the tapped row when one is defined; otherwise,
	 * if the view is editable, opens the contents collection in a new activity for that row.
	 */
	public final void openSelectedItem() {
		try {
			// selectedIndex comes from a hit test just before this is posted, so it points at an
			// existing row then.
			final PictureRow row = (PictureRow) listAdapter.getItem(selectedIndex);
			if (row == null) {
				return;
			}
			final Object key = row.getKey();
			if (selectItem(key)) {
				return;
			}
			if (!this.editable) {
				return;
			}
			final XoneBaseActivity activity = getBaseActivity();
			activity.setSelectedView(this);
			activity.setTitle(propName);
			
			// fetchContents swallows errors and returns null, which is turned into an exception
			// here so showError reports it.
			final IXoneCollection targetCollection = fetchContents(dataObject, getContentsName());
			if (targetCollection == null) {
				throw new NullPointerException("Cannot obtain target collection");
			}
			
			final Intent intent = XoneBaseActivity.createCollectionIntent(targetCollection);
			intent.putExtra("contentName", this.contentsName);
			intent.putExtra("parentID", activity.getPendingResult());
			intent.putExtra("saveandquit", true);
			// String keys are sent as "ID", any other key is cast to Integer and sent as "index";
			// a key of another type fails the cast and is shown as an error.
			if (key instanceof String) {
				intent.putExtra("ID", (String) key);
			} else {
				intent.putExtra("index", (Integer) key);
			}
			activity.startActivityForResult(intent, 503);
		} catch (Exception e) {
			showError(e);
		}
	}
	
	/**
	 * Returns false when no "selecteditem" node, collection or row object exists, so the caller
	 * can fall back to editing.
	 */
	public final boolean selectItem(Object key) {
		try {
			final XmlNode node = getSelectedItemNode();
			if (node == null) {
				return false;
			}
			
			final IXoneCollection targetCollection = dataObject.Contents(contentsName);
			if (targetCollection == null) {
				return false;
			}
			// A String key looks the object up by id, any other key is unboxed as an Integer
			// position.
			final IXoneObject target = (key instanceof String)
				? targetCollection.get((String) key)
				: targetCollection.get(((Integer) key).intValue());
			
			if (target == null) {
				return false;
			}
			// The "selecteditem" node of the row's object runs in the background, as ontouch does.
			final ExecuteNodeTask task = new ExecuteNodeTask.Builder2()
				.setPage(getBaseActivity())
				.setXoneObject(target)
				.setHandler(uiHandler)
				.setMethodName("selecteditem")
				.build();
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} finally {
			// Runs on every exit, including false returns and exceptions, clearing the selection
			// whenever "persist-selected-item" is false.
			if (!StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "persist-selected-item"), true)) {
				this.selectedIndex = -1;
			}
		}
		return true;
	}
	
	public final void setBackgroundImage(String backgroundImage) {
		// A null or empty name only makes the background transparent and returns.
		if (StringUtils.isNullOrEmpty(backgroundImage)) {
			setBackgroundColor(Color.TRANSPARENT);
			return;
		}
		final xoneApp app = xoneApp.getInstance();
		// The image name is resolved against the application's base path and name before loading.
		final String path = Utils.getResourcePath(app.getAppBasePath(), app.getAppName(), backgroundImage);
		setImage(BitmapLoader.loadBitmap(path));
	}
	
	/**
	 * Re-applies "imgbk", "width" and "height" after the data changed, then resizes only if the
	 * parsed size differs from the current layout params.
	 */
	private void applyDimensions() {
		if (skipNextRefresh) {
			skipNextRefresh = false;
			return;
		}
		final String backgroundImage = dataObject.FieldPropertyValue(propName, "imgbk");
		// A new non-empty image is loaded; an unchanged or empty name just redraws.
		if (!TextUtils.isEmpty(backgroundImage) && !backgroundImage.equals(this.backgroundImage)) {
			setBackgroundImage(backgroundImage);
		} else {
			invalidate();
		}
		// Any change of image name, including to empty, drops the selection, since row positions
		// belong to the old picture.
		if (!TextUtils.equals(backgroundImage, this.backgroundImage)
				|| !StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "persist-selected-item"), true)) {
			this.selectedIndex = -1;
		}
		
		final xoneApp app = xoneApp.getInstance();
		Resources resources = this.getContext().getResources();
		
		final int maxWidth = app.getScreenWidth();
		final int maxHeight = app.getScreenHeight();
		
		final String widthString = dataObject.FieldPropertyValue(propName, "width");
		final String heightString = dataObject.FieldPropertyValue(propName, "height");
		
		// Unlike createView, both sheet sizes here are the stored defaults and the percentage is
		// 100.
		final int width = Utils.parseDimensionFull(resources, widthString, maxWidth, this.defaultWidth, this.defaultWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int height = Utils.parseDimensionFull(resources, heightString, maxHeight, this.defaultHeight, this.defaultHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Stored only after the comparisons above, which need the previous name.
		this.backgroundImage = backgroundImage;
		final ViewGroup.LayoutParams params = this.getLayoutParams();
		if (params.width != width || params.height != height) {
			if (width >= 0) {
				params.width = Utils.percentOf(width, 100);
			} else {
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			if (height >= 0) {
				params.height = Utils.percentOf(height, 100);
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			this.setLayoutParams(params);
		}
	}
	
	private XoneBaseActivity getBaseActivity() {
		return (XoneBaseActivity) this.getParentActivity();
	}
	
	/**
	 * Null when the contents collection is missing, which callers treat as having no selection
	 * handler.
	 */
	private XmlNode getSelectedItemNode() {
		IXoneCollection collection = dataObject.Contents(contentsName);
		if (collection == null) {
			return null;
		}
		return collection.getProperties().getChild("selecteditem");
	}
	
	/**
	 * Errors are printed and turned into null instead of propagating.
	 */
	private static IXoneCollection fetchContents(IXoneObject obj, final String propName) {
		try {
			return obj.Contents(propName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Finds the owner collection's "contents" node named by the field's "contents" property and
	 * splits its "macros" attribute on ';'; for example "a;b" gives ["a", "b"], while a missing
	 * node or empty attribute gives null.
	 */
	private String[] getMacros(IXoneObject obj, final String propName) {
		if (obj == null || propName == null) {
			return null;
		}
		final String name = obj.FieldPropertyValue(propName, "contents");
		final XmlNode node = obj.getOwnerCollection().GetNode("contents", "name", name);
		if (node == null) {
			return null;
		}
		final String macros = node.getAttribute("macros");
		if (TextUtils.isEmpty(macros)) {
			return null;
		}
		return macros.split(";");
	}
	
	private String getContentsProperty(IXoneObject obj, final String propName) {
		if (obj == null || propName == null) {
			return null;
		}
		return obj.FieldPropertyValue(propName, "contents");
	}
	
	/**
	 * For every collection property and every flag, a true flag value adds that property name
	 * under the flag key. Example: if properties "px" and "qx" both set "xcoord" to true, the map
	 * holds "xcoord" → "px;qx" in property order; flags set on no property are absent. Any
	 * exception is rethrown wrapped.
	 */
	public static Map mapFlaggedProperties(IXoneCollection coll, final String... tests) {
		try {
			final Map map = new HashMap();
			final int count = coll.getPropertyCount();
			for (int i = 0; i < count; i++) {
				final String name = coll.PropertyName(i);
				for (String test : tests) {
					final String value = coll.FieldPropertyValue(name, test);
					if (StringUtils.parseBoolean(value, false)) {
						if (map.containsKey(test)) {
							map.put(test, (String) map.get(test) + ";" + name);
						} else {
							map.put(test, name);
						}
					}
				}
			}
			return map;
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
	}
	
	public Map<String, Bitmap> getCachedIcons() {
		return iconCache;
	}
	
	public final void drawIcon(Canvas c, PictureRow row, Bitmap bmp) {
		Paint p = new Paint();
		p.setColor(Color.parseColor("#FFFFFF"));
		
		// With a ViewState the shared scale follows the current zoom and the position comes from
		// toViewPoint; otherwise raw row coordinates are multiplied by the last scale.
		final ViewState state = getState();
		if (state != null) {
			this.scaleX = this.scaleY = state.getScale();
		}
	 	
		float left = row.getX() * scaleX;
		float top = row.getY() * scaleY;
		
		if (state != null) {
			final PointF point = toViewPoint(row.getX(), row.getY());
			
			left = point.x;
			top = point.y;
		}
				
		// With a radius the icon is fitted into a square of side 2·radius−4 and shifted radius−2
		// up and left. Example: radius 10 at scale 2 gives 20, a 64×32 icon becomes 36×18 and is
		// drawn 18 pixels up and left of the point.
		if (row.getRadius() > 0) {
			final float radius = row.getRadius() * ((scaleX + scaleY) / 2);
			PointF size = scaleSize(bmp.getWidth(), bmp.getHeight(), (2 * radius) - 4);
			
			Bitmap b = Bitmap.createScaledBitmap(bmp, (int) size.x, (int)size.y, false);
			
			c.drawBitmap(b, left - (radius - 2), top - (radius - 2), p);
		} else {
			// Without a radius the icon is scaled by the zoom and its top-left corner sits on the
			// row point.
			int width = (int) (bmp.getWidth() * scaleX);
			
			int height = (int) (bmp.getHeight() * scaleY);
			
			Bitmap b = Bitmap.createScaledBitmap(bmp, width, height, false);
			
			c.drawBitmap(b, left, top, p);
		}
	}
	
	/**
	 * Scales the longer side to desiredSize and keeps the aspect ratio; a square bitmap takes the
	 * first branch. Example: 100×50 with 36 gives factor 0.36 and a size of 36×18.
	 */
	public final PointF scaleSize(int bmpWidth, int bmpHeight, float desiredSize) {
		if (bmpWidth >= bmpHeight) {
			float factor = desiredSize/(float)bmpWidth;
			return new PointF(
					desiredSize
					, bmpHeight * factor);
		} else {
			float factor = desiredSize/(float)bmpHeight;
			
			return new PointF(
					bmpWidth * factor
					, desiredSize);
			
		}
	}
	
	public final void drawHotspot(Canvas c, PictureRow row) {
		Paint p = new Paint();
		p.setColor(row.getColor());
		
		ViewState state = getState();
		if (state != null) {
			scaleX = scaleY = state.getScale();			
		}
		
		float x = (row.getX() * scaleX);
		float y = (row.getY() * scaleY);
		
		if (state != null) {
			final PointF point = toViewPoint(row.getX(), row.getY());
			x = point.x;
			y = point.y;
		}
		
		// The circle radius uses the mean of both scales, so it grows with zoom like the icons;
		// the circle is filled with the row's colour.
		float radius = row.getRadius() * ((scaleX + scaleY) / 2);
		
		c.drawCircle(x, y, radius, p);
	}
	
	/**
	 * Draws the off icon of each row except the selected one; rows whose icon is not in iconCache
	 * are skipped.
	 */
	public final void drawOffIcons(Canvas c) {
		int listSize = listAdapter.size();
		
		if (listSize <= 0) {
			return;
		}
		
		for (int i = 0; i < listSize; i++) {
			final PictureRow row = (PictureRow) listAdapter.getItem(i);
			if (selectedIndex != i && row.getOffIcon() != null) {
				final String iconId = "##OFF##" + row.getOffIcon();
				final Bitmap bmp = (Bitmap) iconCache.get(iconId);
				
				if (bmp != null) {
					drawIcon(c, row, bmp);
				}
			}
		}
	}
	
	/**
	 * Does nothing when selectedIndex is out of range, for example -1 or after the rows shrank.
	 */
	public final void drawSelectedIcon(Canvas c) {
		if (selectedIndex < 0 || selectedIndex >= listAdapter.size()) {
			return;
		}
		final PictureRow row = (PictureRow) listAdapter.getItem(selectedIndex);
		final Bitmap bmp;
			
		// A row with no on icon shows only its circle.
		if (TextUtils.isEmpty(row.getOnIcon())) {
			drawHotspot(c, row);
			return;
		}
			
		final String iconId = "##ON##" + row.getOnIcon();
		bmp = (Bitmap) iconCache.get(iconId);
			
		if (bmp != null) {
			drawIcon(c, row, bmp);
		}
		
		// The circle is drawn after the icon, so it sits on top.
		drawHotspot(c, row);
	}
	
	/**
	 * Returns the first row in adapter order whose box contains the point, or -1, using the same
	 * position math as the drawing code.
	 */
	@SuppressWarnings(value = { "null", "boxing" })
	public final int hitTestIndex(float x, float y) {
		getGlobalVisibleRect(new Rect());
		
		ViewState state = getState();
		if (state != null) {
			scaleX = scaleY = state.getScale();			
		}
		
		for (int i = 0; i < listAdapter.size(); i++) {
			final RectF rect;
			final PictureRow row = (PictureRow) listAdapter.getItem(i);
			
			float left = (row.getX() * scaleX);
			float top = (row.getY() * scaleY);
			
			if (state != null) {
				final PointF point = toViewPoint(row.getX(), row.getY());
				
				left = point.x;
				top = point.y;
			}
			
			// Rows with a radius are tested against the square around the circle, with the radius
			// truncated to an int.
			if (row.getRadius() > 0) {
				int radius = (int) (row.getRadius() * (scaleX + scaleY) / 2);
				
				rect = new RectF(
						left - radius
						, top - radius
						, left + radius
						, top + radius);
			} else {
				final String bitmapKey;
				// Rows without a radius need an icon, the off icon first and then the on icon;
				// rows with neither are never hit.
				if (!TextUtils.isEmpty(row.getOffIcon())) {
					bitmapKey = "##OFF##" + row.getOffIcon();
				} else if (!TextUtils.isEmpty(row.getOnIcon())) {
					bitmapKey = "##ON##" + row.getOnIcon();
				} else {
					continue;
				}
				
				final Bitmap bmp = (Bitmap) iconCache.get(bitmapKey);
				
				if (bmp != null) {
					// A zero row width or height falls back to the bitmap's own size, unscaled; a
					// non-zero one is multiplied by the scale.
					int width = (int) (row.getWidth() == 0 ? bmp.getWidth() : row.getWidth() * scaleX);
					
					int height = (int) (row.getHeight() == 0 ? bmp.getHeight() : row.getHeight() * scaleY);

					if (ignoreTransparentTouch) {
						// The touch is mapped back into bitmap pixels. Example: left 100, scale 2
						// and touch x 150 give xPos 25.
						int xPos = (int) ((x - left) / scaleX);
						int yPos = (int) ((y - top) / scaleY);
						
						// Skips the item if x,y is outside the bitmap
						// or on a transparent pixel.
						if (xPos < 0 || xPos >= bmp.getWidth() || yPos < 0 || yPos >= bmp.getHeight()
								|| Color.alpha(bmp.getPixel(xPos, yPos)) == 0) {
							continue;
						}
						// Creates rectangle.
						rect = new RectF(
								left
								, top
								, width + left
								, height + top);
					} else {
						// Creates rectangle.
						rect = new RectF(
								left
								, top
								, width + left
								, height + top);
					}
				} else {
					// An icon not yet in the cache gives an empty rectangle, which contains no
					// point, so the row cannot be hit.
					rect = new RectF(left, top, left, top);
				}
			}
			
			// The touch point is truncated to whole pixels before the test.
			if (rect.contains((int)x, (int)y)) {
				return i;
			}
		}
		
		return -1;
	}

	/** Re-reads the size and background image and redraws the rows over it. */
	@Override
	public void refreshView() {
		// applyDimensions can return early on skipNextRefresh, so the explicit invalidate keeps
		// the redraw happening anyway.
		applyDimensions();
		invalidate();
	}
}

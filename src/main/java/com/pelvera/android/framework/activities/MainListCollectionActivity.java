/*
 * Shows one data collection, named by the "collname" intent extra, as a scrolling list with an
 * optional toolbar, a filter drawer, side drawers and a loading footer. onCreate defers setupList
 * until after the first layout. setupList reads the intent and the collection properties, builds
 * the list, toolbar and drawers, and starts the first CollectionLoadTask through reloadList; that
 * load's future is kept in loadTask so it can be cancelled. Row taps and long presses are routed
 * by the mask bits to edit, view or delete, or in map-list mode to returning the row's ID. A link
 * filter is appended to the collection on start and restart and put back in onStop, while
 * setRowVisible drives the footer from lastIndex and recordsEof.
 */
package com.pelvera.android.framework.activities;

import app.data.SortOrderAdapter;
import app.data.XoneCollectionAdapter;

import app.task.ExecuteNodeTask;
import app.task.CollectionLoadTask;

import app.ui.handlers.MainListHandler;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import intents.IntentExtras;
import utils.NumberUtils;
import utils.StringUtils;

import util.ColorParser;
import handler.UiHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import activitysupport.ErrorReporter;
import dialogs.DialogFactory;

import futures.CompletedFuture;

import activitysupport.ListEventHandler;
import activitysupport.ObjectListView;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.LayoutNode;
import layout.ViewLayout;

import app.list.CollectionQueries;
import app.list.ListItemCache;

import app.views.CollectionGridView;
import app.views.CollectionListView;
import app.views.FilterPanelView;
import app.views.PageGroupLayout;

import app.data.AttributeUtils;

import app.task.DrawableDecoder;

public class MainListCollectionActivity extends XoneBaseActivity implements ObjectListView, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Found in the activity layout by id. It holds the list and, when the collection has an
	 * asfilter section, the filter drawer aligned to its bottom.
	 */
	public RelativeLayout listContainer;
	/**
	 * Null whenever buildToolbar decides no toolbar is shown. Otherwise it is added as the list's
	 * first header row, so code that looks views up in it outside its own button handlers checks
	 * for null first.
	 */
	public RelativeLayout toolbar;
	public LinearLayout footerView;

	public CollectionListView listView;
	public boolean listRefreshing;
	/**
	 * Given to listView in setupList and handed to every CollectionLoadTask. ListView wraps it
	 * because header and footer views are added, which is why refreshListAdapter has to unwrap it.
	 */
	public XoneCollectionAdapter adapter;
	/**
	 * Condition text for the list. It starts from the "filter" extra, is replaced by the search
	 * box text on search, and is rebuilt from the drawer fields on apply; it becomes null when
	 * every drawer field is empty. It is exposed through getFilter.
	 */
	public String filter;
	public String linkFilterParam;
	/**
	 * The collection's own "linkfilter" property, kept so restoreLinkFilter can put it back after
	 * buildLinkFilter has extended it.
	 */
	public String baseLinkFilter;
	/**
	 * True only between buildLinkFilter installing a combined link filter and restoreLinkFilter
	 * putting the base one back. This makes the restore happen at most once per change.
	 */
	public boolean linkFilterChanged;
	public String collName;
	/**
	 * Tag of the row last long-pressed. The action dialog and deleteSelected act on it, and
	 * deleteSelected clears it after a delete.
	 */
	public String selectedId;
	public int lastIndex;
	public boolean recordsEof;
	/**
	 * Set while the action dialog (id 2009) is open. Row taps are ignored while it is true; a
	 * choice or a cancel clears it.
	 */
	public boolean dialogShowing;
	/**
	 * While true, openCollection does nothing. setupList and the request-503 branch of
	 * onActivityResult reset it to false.
	 */
	public boolean reloadPending;
	public boolean paused;
	
	/**
	 * Mirrors the filter drawer's open state. Row taps and long presses are ignored while it is
	 * true.
	 */
	public boolean drawerOpen;
	public boolean asFilter;
	public SlidingDrawer filterDrawer;
	public List listPropData;
	public List gridHeaders;

	/**
	 * Action bits from the "mask" extra, default 0xFF. Bit 1 shows the new button, bit 2 opens
	 * rows for editing, 0x200 opens them locked, and 4 offers delete in the action dialog.
	 */
	public int mask;
	
	/**
	 * Page size passed to every CollectionLoadTask, taken from "records-limit" with a default of
	 * 20.
	 */
	public int recordsLimit;
	public int listHeight;
	public int screenHeight;
	public int screenWidth;
	/**
	 * Side-drawer panels keyed by group name. The map is created by the first removeDrawerGroups
	 * call, which createDrawerGroups makes before it puts anything.
	 */
	public Map drawerGroups;
	/**
	 * Future of the most recent load. cancelLoad cancels it and clears it before a record is
	 * opened and when the activity is destroyed.
	 */
	public Future loadTask;


	/**
	 * True when the "isMapCollListExtended" extra is set. In that mode a row tap hands the row's
	 * ID back to the caller instead of opening it.
	 */
	public final boolean isMapListExtended(){
		return IntentExtras.getBooleanExtra(getIntent(), "isMapCollListExtended", false);
	}
	
	@Override
	public String getSelectedProperty(){
		return getCurrentPropertyName();
	}
	
	/**
	 * Enables or disables only the direct children of layout, not deeper descendants; it is used
	 * to lock the toolbar buttons while the filter drawer is open. An exception from one child is
	 * printed, and the loop goes on with the next child.
	 */
	public final void setGroupEnabled(ViewGroup layout, Boolean enabled){
		if (layout == null) return;
		for (int i = 0; i < layout.getChildCount(); i++){
			try{
				layout.getChildAt(i).setEnabled(enabled);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The footer is non-clickable and is added as a non-selectable footer, so taps on the loading
	 * row do nothing. setRowVisible later switches its progress image and message.
	 */
	public final LinearLayout createFooterView(){
		footerView = (LinearLayout)View.inflate(this, ResLayouts.listFooter, null);
		footerView.setClickable(false);
		footerView.setFocusableInTouchMode(false);

		return footerView;
	}

	/**
	 * Cancels with interruption and drops the reference. With no load pending the call does
	 * nothing.
	 */
	private void cancelLoad(){
		if (loadTask == null) return;
		loadTask.cancel(true);
		loadTask = null;
	}

	/**
	 * Builds filter from the values typed into the panel views under container, one condition per
	 * "field" node of the collection's asfilter section; fields whose view is missing or empty are
	 * skipped. Each field's "oper" template (default "##FLD## like '%##VAL##%'") gets its
	 * ##FFVAL##, ##FTVAL##, ##FVAL## and ##VAL## placeholders replaced by the value formatted for
	 * that placeholder, and ##FLD## by the column. Conditions are wrapped in parentheses and
	 * joined with " AND ". For example, fields city and zip give "(city like '%<value>%') AND (zip
	 * = <value>)".
	 */
	public final void buildFilterFromFields(ViewParent container){

		IXoneCollection coll = null;


		IXoneApp app = getAppData();
		if (app == null) return;

		coll = app.GetCollection(collName);
		if (coll == null){
			return;
		}

		// A null node means the collection has no asfilter section, and the filter is left
		// unchanged.
		XmlNode filterNode = coll.getProperties().createTextNode("asfilter");
		if (filterNode == null) return;
		StringBuilder sb = new StringBuilder();

		XmlNodeList fields = filterNode.getElementsByName("field");
		int ct = 0;
		while (ct < fields.count()){
			XmlNode curr;
			curr = fields.get(ct);
			ct++;
			String name = curr.getAttribute("name");
			String oper = null;
			String fld = curr.getAttribute("fldname");
			oper = curr.getAttribute("oper");
			if (oper == null){
				oper = "##FLD## like '%##VAL##%'";
			}
			View colView = (View)container;
			// The view is found by property name anywhere under the container; the field name, not
			// fldname, is what identifies it.
			colView = Utils.findViewByPropName(colView, name);
			if (colView != null){
				CharSequence value = Utils.getViewText(colView);
				if (!StringUtils.isEmptyText(value)){
					if (oper.contains("FFVAL"))
						oper = oper.replace("##FFVAL##", Utils.formatFilterValue(this, value, "##FFVAL##"));
					if (oper.contains("FTVAL"))
						oper = oper.replace("##FTVAL##", Utils.formatFilterValue(this, value, "##FTVAL##"));
					if (oper.contains("FVAL"))
						oper = oper.replace("##FVAL##", Utils.formatFilterValue(this, value, "##FVAL##"));
					// When ##VAL## is present, ##FLD## is replaced in the same step, with fldname
					// if it has text and otherwise with the field name.
					if (oper.contains("##VAL##")){
						if (!TextUtils.isEmpty(fld)){
							oper = oper.replace("##FLD##", fld).replace("##VAL##", Utils.formatFilterValue(this, value, "##VAL##"));
						}else{
							oper = oper.replace("##FLD##", name).replace("##VAL##", Utils.formatFilterValue(this, value, "##VAL##"));
						}
					}
					// This covers templates that use ##FLD## together with only the
					// F-placeholders. Here the column is fldname whenever the attribute exists,
					// and otherwise the field name.
					oper = oper.replace("##FLD##", fld != null ? fld : name);
					if (sb.length() > 0){
						sb.append(" AND ");
					}

					sb.append("(");
					sb.append(oper);
					sb.append(")");
				}
			}
		}

		// With no filled-in field the filter becomes null, so any earlier search text condition is
		// dropped as well.
		if (sb.length() > 0){ 
			filter = sb.toString();
		}else{
			filter = null;
		}
	}

	/**
	 * Runs once after the first layout. It resets the per-list state from the intent, creates the
	 * list view, finds the collection (finishing the activity when there is none), and reads the
	 * style and paging properties. It then builds the filter drawer, the toolbar header and the
	 * footer, sets the adapter, starts the first load and builds the side drawers. Any exception
	 * goes to handleError and leaves the setup where it stopped.
	 */
	private void setupList(){
		try{
			filter = Utils.getIntentString(getIntent(), "filter");
			linkFilterParam = Utils.getIntentString(getIntent(), "linkfilter");
			selectedId = null;
			collName = getIntent().getStringExtra("collname");
			filterDrawer = null;
			drawerOpen = false;
			linkFilterChanged = false;
			reloadPending = false;
			dialogShowing = false;
			listRefreshing = false;
			lastIndex = 0;
			recordsEof = false;

			listView = new CollectionListView(this);
			listView.setDivider(null);
			// A 4dp divider height with a null divider leaves a plain gap between rows.
			listView.setDividerHeight((int)Utils.dipToPixels(getApplicationContext(), 4.0f));
			listView.setSelector(ResDrawables.listSelector); 
			listView.setId(ResIds.mainList); 

			screenWidth = getResources().getDisplayMetrics().widthPixels;
			// The usable height excludes the status bar. It is also stored as listHeight, which
			// each load task receives.
			screenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
			listHeight = screenHeight;

			listContainer = (RelativeLayout)findViewByResId(ResIds.listContainer);
			listContainer.addView(listView, -1, -1);

			IXoneApp app = getAppData();
			// Thrown so that the catch below reports it through handleError.
			if (app == null){ throw new NullPointerException("Cannot obtain appData"); }
			collection = app.GetCollection(collName);

			if (collection == null){ finish(); return; }

			// FLAG_SECURE keeps the window content out of screenshots and non-secure displays. The
			// app's own setting is the default when the property is absent.
			if(StringUtils.parseBoolean(collection.CollPropertyValue("secure-window"), xoneApp.getInstance().getSecureWindowDefault())) {
				runOnUiThread(this::enableSecureWindow);
			}

			if (listPropData == null) listPropData = new ArrayList();
			else listPropData.clear();

			baseLinkFilter = collection.CollPropertyValue("linkfilter");
			// Needs baseLinkFilter from the line above, because it appends the "linkfilter" extra
			// to it.
			buildLinkFilter();

			listPropData = CollectionQueries.fetchItems(collection, 2);
			gridHeaders = CollectionQueries.fetchItemsWhere(collection, 2, "grid-header", "true", "false");

			// 0xFF is kept both when the extra is missing and when reading it throws.
			mask = 0x000000FF;
			try{
				mask = getIntent().getIntExtra("mask", 0x000000FF);
			}catch (NumberFormatException e){

			}catch (Exception e){
				e.printStackTrace();
			}

			recordsLimit = Utils.parseInt(collection.CollPropertyValue("records-limit"), 20);
			String bgColor = collection.CollPropertyValue("bgcolor");
			if (TextUtils.isEmpty(bgColor)){
				listView.setBackgroundColor(Color.WHITE);
			}else{
				// Color.parseColor throws IllegalArgumentException on text it cannot read, which
				// ends the setup in handleError.
				listView.setBackgroundColor(Color.parseColor(bgColor));
			}

			asFilter = false;

			// The presence of an asfilter section switches on filter mode. The drawer is built,
			// buildToolbar hides the search box, and the toolbar is built even when the mask has
			// none of its button bits.
			XmlNode asFilterNode = collection.getProperties().createTextNode("asfilter");
			if (asFilterNode != null){
				asFilter = true;

				LinearLayout drawerLayout;

				filterDrawer = (SlidingDrawer)View.inflate(this, ResLayouts.filterDrawer, null);
				drawerLayout = (LinearLayout)filterDrawer.findViewById(ResIds.filterContent); 
				if (drawerLayout != null){
					//Listado de filtros
					FilterPanelView filterPanel;

					//Crear el panel
					filterPanel = new FilterPanelView(this);
					filterPanel.setData(collection);
					// The apply button sits in the drawer content, so onFilterButtonClick searches
					// the button's parent for the field views.
					final Button applyFilter = (Button)drawerLayout.findViewById(ResIds.applyFilterButton);

					applyFilter.setOnClickListener(v -> onFilterButtonClick(v));

					//Agregar el panel de filtros al slider drawer
					drawerLayout.addView(filterPanel, 0,
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					//Agregar el drawer a la vista
					RelativeLayout.LayoutParams drawerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					drawerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					listContainer.addView(filterDrawer, drawerParams);

					// A filter passed in the intent takes precedence over whatever values the
					// drawer fields start with.
					if (TextUtils.isEmpty(filter)){
						buildFilterFromFields(drawerLayout);
					}
					filterDrawer.setOnDrawerOpenListener(() -> onDrawerOpened());
					filterDrawer.setOnDrawerCloseListener(() -> onDrawerClosed());

				}
			}
			// Must come after the asfilter step because buildToolbar reads asFilter. It must also
			// come before setAdapter, since header rows are added before the adapter is set.
			buildToolbar();

			if (toolbar != null){
				// The toolbar row has no String tag, so onItemClicked and onItemLongClicked return
				// early when it is tapped.
				listView.addHeaderView(toolbar, null, true);
			}
			listView.addFooterView(createFooterView(), null, false);

			listView.setTextFilterEnabled(false);
			listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
			listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClicked(parent, view, position, id));

			String selectorColor;
			// "show-selected-item" defaults to true. In that case an optional
			// "cell-selected-bgcolor" replaces the default selector; when false, the selector is
			// made transparent so the tapped row is not highlighted.
			if (collection != null){
				if (StringUtils.parseBoolean(collection.CollPropertyValue("show-selected-item"), true)){
					selectorColor = collection.CollPropertyValue("cell-selected-bgcolor");
					if (!TextUtils.isEmpty(selectorColor)){
						Drawable sel = new ColorDrawable(Color.parseColor(selectorColor));
						listView.setSelector(sel);
					}
				}else{
					Drawable sel = new ColorDrawable(Color.TRANSPARENT);
					listView.setSelector(sel);
				}
			}

			adapter = new XoneCollectionAdapter(this, collection, 0);

			listView.setAdapter(adapter);
			//Cargar inmediatamente el listado
			reloadList(); 
			// The side drawers are built after the first load has been started, so a failure here
			// still reaches handleError after the list is already loading.
			createDrawerGroups();
			
		}catch (Exception ex){
			handleError(ex);
		}
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		IXoneApp app = getAppData();
		if (app == null) return;
		try{
			final View v = this.getSelectedView();
			if (v != null){
				// Writes 24-hour "H:MM" with the minute padded and the hour not padded: 9 and 5
				// give "9:05", and 14 and 30 give "14:30". The selected view must be a TextView.
				String strTime = "" + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute;
				((TextView)v).setText(strTime);
			}

		}catch (Exception ex){
			// Errors are reported through the handler with an empty title.
			ErrorReporter.reportError(getHandler(), "", ex, app);
		}
	}

	@Override
	public Handler getHandler(){
		return handler;
	}
	
	@Override
	public boolean getIsListViewRefreshing(){
		return listRefreshing;
	}

	@Override
	public int getLastIndexObjectView(){
		return lastIndex;
	}


	@Override
	public List getListPropData(){
		return listPropData;
	}

	@Override
	public IXoneObject getSelectedObject(){
		// This screen has no selected object, so the method always returns null.
		return null;
	}

	/**
	 * No-op listener given to the sort list rows.
	 */
	public static void onEmptyItemClick(AdapterView<?> parent, View view, int position, long id){ }

	/**
	 * Shared by the alert OK button; both helpers only dismiss the dialog.
	 */
	public static void dismissOnClick(DialogInterface dialog, int which){
		dialog.dismiss();
	}

	public static void dismissOnCancel(DialogInterface dialog, int which){
		dialog.dismiss();
	}
	
	private void onDrawerClosed(){
		drawerOpen = false;
		setGroupEnabled(toolbar, true);
	}
	
	private void onDrawerOpened(){
		drawerOpen = true;
		setGroupEnabled(toolbar, false);
	}
	
	/**
	 * Handler for this screen. requestUpdate sends it arg1 404, and scrollToIndex sends 405 with
	 * the row in arg2.
	 */
	public final UiHandler handler = new MainListHandler(this);

	
	/**
	 * Builds side-drawer panels for the view layout's group child (index 1). Only groups with a
	 * "drawer-orientation" become panels, each bound to the current data object and sized from the
	 * group's "width" and "height". Panels added by an earlier call are removed first, so calling
	 * it again does not duplicate them.
	 */
	private void createDrawerGroups(){
		if (collection == null) return;
		ViewLayout vl = collection.getViewLayout();
		if (vl == null) return;
		ViewLayout groupLayouts = vl.getChildLayout(1);
		if (groupLayouts == null) return;

		LayoutNode ln;
		ln = groupLayouts.getLayoutNode();
		if (ln == null) return;
		List groupList = ln.getGroupIds();
		DrawerLayout drawer_layout; 
		drawer_layout = (DrawerLayout)findViewByResId(ResIds.drawerLayout);
		if (drawer_layout == null) return;

		// Besides removing old panels, this creates drawerGroups on the first call; the put below
		// depends on that.
		removeDrawerGroups(drawer_layout);

		String groupName;
		int x;
		int y;
		String orientation;
		Iterator it = groupList.iterator();
		while (it.hasNext()){
			groupName = (String)it.next();
			orientation = collection.GroupPropertyValue(groupName, "drawer-orientation");
			// Groups without a drawer orientation stay out of the drawers.
			if (TextUtils.isEmpty(orientation)) continue;

			// Binding needs a data object, so a blank one is created from the collection when none
			// is current.
			if (getDataObject() == null){
				setCurrentDataObject(collection.CreateObject());
			}
			// "-1" is the default when the group gives no width; the value is resolved against the
			// layout's base width and the maximum screen width.
			x = Utils.resolveDimension(this, 
					AttributeUtils.getOrDefault(collection.GroupPropertyValue(groupName, "width"), "-1"), 
					getLayoutInfo().getBaseWidth(), getMaxScreenWidth(), getMaxScreenWidth());

			y = Utils.resolveDimension(this, 
					AttributeUtils.getOrDefault(collection.GroupPropertyValue(groupName, "height"), "-1"), 
					getLayoutInfo().getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());

			PageGroupLayout scrollLayout = new PageGroupLayout(this);
			int maxwidth = getMaxScreenWidth();
			int maxheight = getMaxScreenHeight();

			LayoutNode groupNode = ln.getNodeByName(groupName);
			scrollLayout.bind(getHandler(), getDataObject(), groupNode, groupName, maxwidth, maxheight, maxwidth, maxheight);
			// getOrientationMode and getLayoutMode both return 0 in this class, so the panel gets
			// x and y unchanged.
			scrollLayout.showPages(x - getOrientationMode(), y - getLayoutMode(), 100, 100);
			scrollLayout.setClickable(true);

			if ((orientation.compareTo("left") == 0) ||
					(orientation.compareTo("right") == 0)){
				DrawerLayout.LayoutParams params;
				params = new DrawerLayout.LayoutParams(x, y);
				if (orientation.compareTo("left") == 0){
					params.gravity = GravityCompat.START;
				}else if (orientation.compareTo("right") == 0){
					params.gravity = GravityCompat.END;
				}
				drawer_layout.addView(scrollLayout, params);
				drawerGroups.put(groupName, scrollLayout);
			}else{
				// Any other orientation, such as "top", aborts the whole build; inside setupList
				// this ends in handleError.
				throw new IllegalArgumentException("createDrawerGroups(): Orientation " + orientation + " not supported");
			}
		}	
	}
	
	/**
	 * The first call only creates the empty map. Later calls detach every stored panel from the
	 * drawer layout and empty the map.
	 */
	public final void removeDrawerGroups(DrawerLayout drawerLayout) {
		if (drawerGroups == null){
			drawerGroups = new HashMap<>();
			return;
		}else if (drawerGroups.isEmpty())
			return;
		Iterator<Map.Entry<String, PageGroupLayout>> it;
		it = drawerGroups.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PageGroupLayout> pair = it.next();
			drawerLayout.removeView(pair.getValue());
		}
		drawerGroups.clear();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logEvent("onActivityResult");
		IXoneApp app = getAppData();
		if (app == null) return;
		// 503 is the request code used by onNewClicked and openCollection to start the edit
		// screen.
		if (requestCode == 503){
			try{
				reloadPending = false;
				IXoneCollection coll = app.GetCollection(collName);
				// "autorefresh" defaults to true, so the list reloads after the edit screen
				// returns, whatever its result code.
				if (StringUtils.parseBoolean(coll.CollPropertyValue("autorefresh"), true)){
					reloadList();
				}
				// Result code 10 also refreshes the home screen widgets through notifyDataChanged.
				if (resultCode == 10){
					notifyDataChanged();
				}
			}catch (Exception ex){
				handleError(ex);
			}	
		}
	}
	
	/* Runs the collection's "onback" node, if it has one; returns true when it was started. */
	private boolean runBackEvent(){
		String nodeName = "onback";
		if (collection.GetNode(nodeName) == null){
			return false;
		}
		
		// The onback node needs a data object, so a blank one is created and made current when
		// there is none.
		IXoneObject data = getDataObject();
		if (data == null){
			data = collection.CreateObject();
			setCurrentDataObject(data);
		}


		if (data == null){
			return false;
		}

		// The node runs on AsyncTask's serial executor. Returning true keeps onBackPressed from
		// finishing the activity, so leaving the screen is up to the node.
		new ExecuteNodeTask.Builder()
			.setActivity(this)
			.setDataObject(getDataObject())
			.setHandler(handler)
			.setNodeName(nodeName)
			.build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

		return true;
	}

	@Override
	public void onBackPressed() {
		logEvent("onBackPressed");
		try{
			if (getAppData() == null) return;
			// Back first closes an open filter drawer, then tries the onback node, and only then
			// leaves the screen.
			if (filterDrawer != null && filterDrawer.isOpened()){
				filterDrawer.close();
				return;
			}else if (runBackEvent()){
				return;
			}else{
				super.onBackPressed();
				return;
			}
		}catch (Exception ex){
			handleError(ex);
		}		
	}

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		logEvent("onCreate");
		setContentView(ResLayouts.mainListActivity);
		paused = false;

		// setupList needs the inflated layout, so it runs after layout with no extra delay.
		runAfterLayout(this::setupList, 0L);
	}

	public final void enableSecureWindow(){ 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); 
	}

	@Override
	public Dialog onCreateDialog(int id){
		logEvent("onCreateDialog");
		try{
			Calendar myCalendar;
			AlertDialog dialog;
			Dialog pickerDialog;
			// Dialog ids: 2007 is a spinner, 2000 a date picker, 2001 a time picker, 2002 a value
			// choice list and 2009 the row actions. Any other id yields null.
			switch (id){
			case 2007:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				return progress;
			case 2000:
				myCalendar = Calendar.getInstance();
				// The date picker starts at today, and its result arrives in onDateSet.
				pickerDialog = new DatePickerDialog(this, DialogFactory.getDialogTheme(xoneApp.getInstance().getThemeName()), this,
						myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH));
				return pickerDialog;

			// The time picker is seeded from the selected view's text, parsed in the device time
			// format; empty text starts it at the current time. If parsing fails, handleError runs
			// and no dialog is returned.
			case 2001:
				myCalendar = Calendar.getInstance();
				View view = this.getSelectedView();
				if (view != null){
					StringBuilder text;
					text = new StringBuilder(((TextView)view).getText());
					if (text.length() > 0){
						Date time = DateFormat.getTimeFormat(this).parse(text.toString());
						myCalendar.set(Calendar.HOUR_OF_DAY, time.getHours());
						myCalendar.set(Calendar.MINUTE, time.getMinutes());
					}
				}
				pickerDialog = new TimePickerDialog(this, DialogFactory.getDialogTheme(xoneApp.getInstance().getThemeName()), this
						, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
				return pickerDialog;
			case 2002:
				// May be null when the linked collection offers no values.
				dialog = createFieldChoiceDialog();
				return dialog;
			case 2009:
				dialog = createMaskDialog();
				return dialog;
			}
			return null;
		}catch (Exception ex){
			handleError(ex);
			return null;
		}
	}

	@Override
	public boolean isPaused(){
		return paused;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		logEvent("onDestroy");
		// Stops the pending load before the views are released.
		cancelLoad();
		filterDrawer = null;
		toolbar = null;

		if (listPropData != null){
			listPropData.clear();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		paused = true;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog){
		logEvent("onPrepareDialog");
		switch(id){
		case 2009:
			// The action dialog is prepared each time it is shown. With no row selected it is
			// dismissed at once.
			if (TextUtils.isEmpty(selectedId)){
				dialog.dismiss();
			}
			break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		logEvent("onRestart");
		try{
			// Reapplies the combined link filter that onStop removed.
			buildLinkFilter();
		}catch (Exception ex){
			handleError(ex);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		paused = false;
		logEvent("onResume");
		// Each resume makes this activity the app's current one and saves the main entry state.
		xoneApp.getInstance().setCurrentActivity(this);
		mainEntry mainEntry = xoneApp.getInstance().getMainEntry();
		if (mainEntry != null){
			mainEntry.saveState();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		logEvent("onStop");
		try{
			// Puts back the collection's base link filter while the screen is not visible.
			restoreLinkFilter();
		}catch (Exception ex){
			handleError(ex);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		IXoneApp app = getAppData();
		if (app == null) return;
		try{
			final View v = this.getSelectedView();
			if (v != null){
				Calendar c = Calendar.getInstance();
				// monthOfYear is zero-based, as DatePicker reports it, which matches Calendar.set.
				c.set(year, monthOfYear, dayOfMonth);
				String dateValue = Utils.formatDate(this, c);
				((TextView)v).setText(dateValue);
			}

		}catch (Exception ex){
			ErrorReporter.reportError(getHandler(), "", ex, app);
		}
	}

	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		logEvent("onUserInteraction");
		// While the app is stopping, each user interaction stores the current time in the app
		// calendar.
		if (xoneApp.getInstance().isStopping()){
			xoneApp.getInstance().setCalendar(Calendar.getInstance());
		}
	}

	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
		logEvent("onUserLeaveHint");
	}

	@Override
	public void requestUpdate(){
		// The UI update goes through handler message 404. setEnabledItems does nothing else but
		// call this.
		Message msg = handler.obtainMessage();
		msg.arg1 = 404;
		handler.sendMessage(msg);
	}
		
	@Override
	public void refreshView(){
		refreshListAdapter();
	}

	/**
	 * Looks the list up by id in listContainer and notifies its adapter. Because header and footer
	 * views are added, ListView hands back a HeaderViewListAdapter, and the real adapter is taken
	 * from inside it.
	 */
	public synchronized void refreshListAdapter(){
		if (listContainer == null){ listContainer = (RelativeLayout)findViewByResId(ResIds.listContainer); }
		if (listContainer == null){ return; }
		ListView listView = (ListView)listContainer.findViewById(ResIds.mainList);

		android.widget.ListAdapter adapter;
		adapter = listView.getAdapter();
		if (adapter == null){ return; }
		if (adapter instanceof XoneCollectionAdapter){
			((XoneCollectionAdapter)adapter).notifyDataSetChanged();
		}else if (adapter instanceof HeaderViewListAdapter){
			//Se obtiene el adaptador realmente utilizado para la lista
			ListAdapter arrayAdapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter(); 
			if (arrayAdapter != null){
				((XoneCollectionAdapter)arrayAdapter).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds the filter from the drawer fields and clears the toolbar search box so it does not
	 * show a term that no longer applies, then reloads.
	 */
	public final void onFilterButtonClick(View view){
		try{
			buildFilterFromFields(view.getParent());

			if (toolbar != null){
				EditText input = (EditText)toolbar.findViewById(ResIds.searchText); 
				if (input != null){
					input.setText(null);
				}
			}
			reloadList();
		}catch(Exception ex){
			handleError(ex);
		}
	}

	/**
	 * Rows are ignored while the filter drawer or the action dialog is open. In map-list mode the
	 * tag is returned to the caller; otherwise mask bit 2 opens the row for editing and 0x200
	 * opens it locked. With the default 0xFF, 0xFF & 2 = 2, so the row opens editable; a mask with
	 * only bit 4 set makes taps do nothing.
	 */
	public final void onItemClicked(AdapterView<?> parent, View view, int position, long id){
		try {
			String key;

			if (isMapListExtended()) {
				if (drawerOpen || dialogShowing) return;

				if (view == null) return;

				// Rows carry their object ID as a String tag. Header and footer views have none,
				// so taps on them return here.
				key = (String) view.getTag();
				if (key == null) return;

				returnSelectedId(key);
			} else {
				if (drawerOpen || dialogShowing)
					return;

				if (view == null) return;

				key = (String) view.getTag();
				if (key == null) return;
				if ((mask & 2) > 0) {
					openCollection(key, false);
				} else if ((mask & 0x200) > 0) {
					openCollection(key, true);
				}
			}
		}catch (Exception ex){
			handleError(ex);
		}
	}
	
	/**
	 * Returning true consumes the long press, so no ordinary click follows. It returns false while
	 * the drawer is open or for untagged rows, leaving those to the default handling.
	 */
	public final boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id){
		if (drawerOpen){
			return false;
		}
		String key;

		key = (String)view.getTag();
		if (key == null) return false;
		selectedId = key;
		// Without action bits the row is still remembered, but no dialog opens.
		if (!hasActionMask()){
			return true;
		}
		
		showDialog(2009);
		return true;
	}

	/**
	 * With the default 0xFF this is true, because 0xFF & 2 = 2 and 0xFF & 4 = 4, even though 0xFF
	 * & 0x200 = 0.
	 */
	public final boolean hasActionMask(){
		return ((mask & 0x200) > 0) || ((mask & 2) > 0) ||  ((mask & 4) > 0);
	}
	
	/**
	 * Builds the toolbar that setupList adds as the list header, styling it and wiring the
	 * refresh, new, search and sort buttons. It also adds the sort list or the grid header row,
	 * depending on whether grid headers exist. Each button can be hidden by its own
	 * "show-toolbar-icon-*" property, and the new button also needs mask bit 1.
	 */
	public final void buildToolbar(){
		IXoneApp app = getAppData();
		if (app == null) return;

		toolbar = null;

		// Since && binds tighter than ||, the check below returns when the screen is not in filter
		// mode and the mask shares no bit with 95, or when "show-toolbar" is false. The toolbar
		// then stays null and no header is added.
		IXoneCollection coll = app.GetCollection(collName);
		//No es filtro y tampoco tiene activo alguno de los botones, o no se debe mostrar toolbar
		if (!asFilter && !Utils.hasAnyFlag(mask, 95) || !StringUtils.parseBoolean(coll.CollPropertyValue("show-toolbar"), true)) return;

		toolbar = (RelativeLayout)View.inflate(this, ResLayouts.listToolbar, null);
		if (toolbar != null){
			styleToolbar(coll, toolbar);
			buildListView(toolbar);

			ImageButton button;
			button = (ImageButton)toolbar.findViewById(ResIds.refreshButton); 
			if (button != null){
				if (StringUtils.parseBoolean(coll.CollPropertyValue("show-toolbar-icon-refresh"), true)){
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(view -> onRefreshClicked(view));
				}else{
					button.setVisibility(View.GONE);
				}
			}

			button = (ImageButton)toolbar.findViewById(ResIds.newButton); 
			if (button != null){
				if (Utils.hasAnyFlag(mask, 1)){
					if (StringUtils.parseBoolean(coll.CollPropertyValue("show-toolbar-icon-new"), true)){
						button.setVisibility(View.VISIBLE);
						button.setBackgroundResource(ResDrawables.buttonBackground);
						button.setOnClickListener(view -> onNewClicked(view));
					}else{
						button.setVisibility(View.GONE);
					}
				}else{
					button.setVisibility(View.GONE);
				}
			}

			button = (ImageButton)toolbar.findViewById(ResIds.searchButton);
			if (button != null){
				// In filter mode the drawer does the filtering, so both the search box and its
				// button are hidden.
				if (!asFilter){
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(view -> onSearchClicked(view));
				}else{
					View byField = toolbar.findViewById(ResIds.searchText);
					if (byField != null){
						byField.setVisibility(View.GONE);
					}
					button.setVisibility(View.GONE);
				}
			}

			button = (ImageButton)toolbar.findViewById(ResIds.sortButton);	
			if (button != null){
				if (StringUtils.parseBoolean(coll.CollPropertyValue("show-toolbar-icon-sort"), true)){
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(view -> onSortClicked(view));
				}else{
					button.setVisibility(View.GONE);
				}
			}

			// Grid headers replace the sort list with a column header row built from the same
			// collection, using the screen size measured in setupList.
			if (gridHeaders != null && !gridHeaders.isEmpty()){
				LinearLayout gridLayout;
				gridLayout = (LinearLayout)toolbar.findViewById(ResIds.gridHeader); 
				ListItemCache cache = new ListItemCache(coll, gridHeaders, 2, true);
				CollectionGridView grid = new CollectionGridView(this);
				grid.init(app.GetCollection(collName), cache, gridHeaders, screenWidth, screenHeight, 100, 100);
				gridLayout.addView(grid);
				String titleColor = coll.CollPropertyValue("grid-header-color");
				if (!TextUtils.isEmpty(titleColor)){
					int color = Color.parseColor(titleColor);
					// One "grid-header-color" value is used for all three colors.
					DrawableDecoder.applyColors(gridLayout, color, color, color);
				}
			}

			toolbar.setFocusable(false);
		}
	}

	/**
	 * Adds the sort list under the refresh button, built from the collection's "auto-sort"
	 * properties. It is skipped when there are grid headers, and an existing list with the same id
	 * is reused rather than duplicated. The list starts hidden; onSortClicked toggles it.
	 */
	public final void buildListView(RelativeLayout group){
		IXoneApp app = getAppData();
		if (app == null){ return; }

		if (gridHeaders != null && !gridHeaders.isEmpty()){
			// Con columnas no se hace el listado de ordenaciones
			return;
		}

		ListView listView;
		listView = (ListView)group.findViewById(ResIds.sortList);
		if (listView == null){
			listView = new ListView(this);
			listView.setId(ResIds.sortList);
			
			SortOrderAdapter adapter = new SortOrderAdapter(this, getHandler(),
					CollectionQueries.fetchItemsWhere(app.GetCollection(collName), 2, "auto-sort", "true", "true"));

			listView.setAdapter(adapter);
			listView.setTextFilterEnabled(false);
			listView.setOnItemClickListener((parent, view, position, id) -> onEmptyItemClick(parent, view, position, id));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, ResIds.refreshButton);

			group.addView(listView, params);
			listView.setVisibility(View.GONE);

		}
	}

	/**
	 * Only the search box is cleared. The filter field keeps its value, so the reload uses the
	 * last applied filter.
	 */
	public final void onRefreshClicked(View view){
		try{
			EditText input;
			input = (EditText)toolbar.findViewById(ResIds.searchText); 
			if (input != null){
				input.setText(null);
			}
			reloadList();
		}catch (Exception ex){
			handleError(ex);
		}
	}

	public final void onNewClicked(View view){
		try{
			IXoneApp app = getAppData();
			if (app == null) return;

			Intent myIntent = createEditIntent(app.GetCollection(collName));
			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.putExtra("collname", collName);
			// "newobject" tells the edit screen to create a record. Request 503 makes
			// onActivityResult reload the list on return.
			myIntent.putExtra("newobject", true);

			startActivityForResult(myIntent, 503);
		}catch (Exception ex){
			handleError(ex);
		}
	}

	public final void onSearchClicked(View view){
		try{
			// An empty box gives an empty filter string. If the box is absent, nothing is
			// reloaded.
			EditText input = (EditText)toolbar.findViewById(ResIds.searchText); 
			if (input != null){
				if (input.getText() != null){
					filter = input.getText().toString();
				}
				reloadList();
			}
		}catch (Exception ex){
			handleError(ex);
		}
	}

	/**
	 * Toggles the sort list. When shown, the list is sized to its content plus the refresh button
	 * height, but never beyond 60% of the screen minus the status bar; the toolbar's minimum
	 * height grows to match. Hiding it resets that minimum to 0.
	 */
	public final void onSortClicked(View view){
		try{
			ListView list = (ListView)toolbar.findViewById(ResIds.sortList); 
			if (list == null) return;
			if (list.getVisibility() == View.GONE){
				ImageButton button = (ImageButton)toolbar.findViewById(ResIds.refreshButton); 
				int height = 0;
				list.setVisibility(View.VISIBLE);
				list.setEnabled(true);
				button.measure(0, 0);
				height = button.getMeasuredHeight();

				// With heightPixels 2000 and a 50px status bar, hMax = 1200 - 50 = 1150. With a
				// 100px button and 400px of rows, myHeight = 500, so hMax becomes 500 and the list
				// gets 400. With no rows, myHeight = 100 is not above the button height, so the
				// list gets 1050.
				int hMax = (int)((float)getResources().getDisplayMetrics().heightPixels * 0.6f) - Utils.getStatusBarHeight(getWindow());

				ViewGroup.LayoutParams params = list.getLayoutParams();
				int myHeight = CollectionQueries.getListContentHeight(list) + height;
				if ((myHeight < hMax) && (myHeight > height)){
					hMax = myHeight;
				}
				params.height = hMax - height;
				list.setLayoutParams(params);
				toolbar.setMinimumHeight(hMax);
			}else{
				list.setVisibility(View.GONE);
				toolbar.setMinimumHeight(0);
			}
			//Forza actualizar nuevamente
			list.requestLayout();
		}catch (Exception ex){
			handleError(ex);
		}
	}

	/**
	 * Each call starts a new serial load from the first page and replaces loadTask with its
	 * future. The collection is fetched again by name each time.
	 */
	public void reloadList(){
		IXoneApp app = getAppData();
		if (app == null) return;
		IXoneCollection collection = app.GetCollection(collName);
		// It differs from getMoreRecords only in the fifth argument, true here and false there.
		loadTask = new CollectionLoadTask(this, adapter, collection, true, true, listHeight, recordsLimit).runSeriallyAsyncTask();
	}
	
	public XoneCollectionAdapter getCollectionAdapter(){
		return adapter;
	}	

	@Override
	public void notifyDataChanged(){
		Utils.updateWidgets(getApplicationContext(), "MainListCollectionActivity", null, null);
	}
	
	
	/**
	 * Hands the tapped row's ID back to the caller under "ID" with RESULT_OK, then closes this
	 * screen.
	 */
	public final void returnSelectedId(String id){
	    //Regresar por el mapcoll
        Intent data = new Intent();
        data.putExtra("ID", id);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opens one record in the edit screen, read-only when locked is true. The running load is
     * cancelled first. A "remote-mapcoll" property redirects the edit to that collection, passing
     * its name instead. It does nothing while reloadPending is set.
     */
    public final void openCollection(String id, Boolean locked){
		if(reloadPending){
			return;
		}
		IXoneApp app = getAppData();
		if (app == null) return;

		cancelLoad();

		IXoneCollection coll;

		String collName = this.collName;
		coll = app.GetCollection(collName);

		if (coll != null && !TextUtils.isEmpty(coll.CollPropertyValue("remote-mapcoll"))){
			collName = coll.CollPropertyValue("remote-mapcoll");
			coll = app.GetCollection(collName);
		}

		if (coll == null){
			// Thrown when neither this collection nor its remote-mapcoll target exists; callers
			// catch it in handleError.
			throw new NullPointerException("Cannot obtain data collection");
		}
		
		Intent myIntent = createEditIntent(coll);
	    myIntent.setAction(Intent.ACTION_MAIN);
	    myIntent.putExtra("collname", collName);
	    myIntent.putExtra("ID", id);
	    myIntent.putExtra("locked", locked);

	    startActivityForResult(myIntent, 503);
	}

	/**
	 * Builds the choice list for the selected field. The field's container tag names the
	 * collection whose values are offered, and the current property's title is the dialog title.
	 * It returns null when there is no app data or no values, and throws when the selected view or
	 * its container is missing.
	 */
	public final AlertDialog createFieldChoiceDialog(){
		IXoneApp app = getAppData();
		if (app == null){
			return null;
		}
		IXoneCollection coll = app.GetCollection(collName);
		String dialogTitle = coll.PropertyTitle(this.getCurrentPropertyName());
		String currentPropName = this.getCurrentPropertyName();
		View currentView = this.getSelectedView();
		if (currentView == null){ throw new NullPointerException("Error, selected view was not set"); }

		View filterView = Utils.findParentViewById(currentView, ResIds.fieldContainer);
		if (filterView == null){
			throw new NullPointerException("Error, no view found");
		}
		String propName = (String)filterView.getTag();
		AlertDialog.Builder builder = DialogFactory.createBuilder(this);
		builder.setTitle(dialogTitle);
		List adapterList = this.loadPropertyValues(currentPropName, propName);
		if (adapterList.isEmpty()) return null;

        // Create and fill a SimpleAdapter with a specified layout in XML
        SimpleAdapter adapter = new SimpleAdapter(this, adapterList,
                ResLayouts.choiceItem, new String[] {"title"}, new int[] {
                android.R.id.text1});

		// Nothing is preselected (-1); picking a row calls applyChosenTitle.
		builder.setSingleChoiceItems(adapter, -1,
				(dialog, position) -> applyChosenTitle(dialog, position));
		return builder.create();
	}

	/**
	 * Writes the picked title into the selected EditText. removeDialog then drops the cached
	 * dialog 2002, so the next show rebuilds the list from fresh values.
	 */
	public final void applyChosenTitle(DialogInterface dialog, int position){
		// Apply the value to the layout
		Object objSelected = ((AlertDialog)dialog).getListView().getAdapter().getItem(position);
		if (objSelected instanceof Map){
			Map selectedItem = (Map)objSelected;
			((EditText)getSelectedView()).setText(String.valueOf(selectedItem.get("title")));
		}
		dialog.dismiss();
		removeDialog(2002);
		setEnabledItems(true, null);
	}

	/**
	 * Returns maps whose "title" joins the shown properties of each object in the collection named
	 * propName. The collection's filter is cleared first and rows are sorted by ID. "loadall"
	 * loads every object; otherwise browsing stops at "records-limit", default 1000. With no app
	 * data or no such collection the list is empty.
	 */
	public List loadPropertyValues(String currentPropName, String propName){
		List retValue = new ArrayList<>();
		IXoneApp app = getAppData();
		if (app == null) return retValue;

		IXoneCollection coll = app.GetCollection(propName);

		if (coll == null) return retValue;

		coll.setFilter(null);

		List props = new ArrayList<>();			
		// The prop nodes selected here give the properties joined into each title. When none
		// match, only the current property is used.
		XmlNodeList nodeList = coll.getProperties().selectNodesNs("prop", "visible", "15");
		String name;
		if (nodeList.count() == 0){
			props.add(currentPropName);
		}else{
			for (int i = 0; i < nodeList.count(); i++){
				name = nodeList.get(i).getAttribute("name");
				props.add(name);
			}
		}

		boolean loadAll;
		loadAll = StringUtils.parseBoolean(coll.CollPropertyValue("loadall"), false);

		String orderStr = "ID";

		if (loadAll){
			fillAllItems(coll, props, retValue, "", orderStr);
		}else{
			int limit = NumberUtils.parseIntSafe(coll.CollPropertyValue("records-limit"), 1000);
			collectBrowseItems(coll, props, retValue, "", orderStr, limit);
		}

		// The prop name list and node list are cleared before returning; only the item maps are
		// kept.
		props.clear();
		nodeList.clear();		
		return retValue;
	}

	@Override
	public void setFiltering(boolean filtering){
	}

	@Override
	public void openValueList(String collname, String propName, int mask, String code, int index){

	}

	@Override
	public void refreshProperty(String collname, String propName, boolean cancel){}

	@Override
	public void setGroupStack(Object[] groupStack, boolean dontClear){
	}

	@Override
	public CompletedFuture selectValue(IXoneObject selectedValue, int wrkMode){
	    return new CompletedFuture();
	}

	@Override
	public CompletedFuture editObject(IXoneObject object){
		// A null object yields an empty completed future and opens nothing.
		if (object == null){
			return new CompletedFuture();
		}
		try{
			Intent intent = new Intent(this, EditViewHyper.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", object.getOwnerCollection().getName());
			intent.putExtra("saveandquit", true);
			// The edit screen gets the object's index within its owning collection.
			intent.putExtra("index", Integer.valueOf(object.getOwnerCollection().ObjectIndex(object)));
			if (object.getOwnerCollection().getOwnerObject() != null){
				intent.putExtra("pushobject", true);
				// For objects owned by a parent object, the object is registered in the app under
				// a random int, which is passed as "parentID".
				Integer parentId = xoneApp.getInstance().getRandom().nextInt();
				intent.putExtra("parentID", parentId);
				xoneApp.getInstance().registerObject(object, parentId);
			}
			startActivity(intent);
			return new CompletedFuture(object);
		}catch (Exception ex){
			ErrorReporter.showError(handler, 0, null, "Error editando el objeto", ex.getMessage(), false);
			return new CompletedFuture();
		}
	}

	@Override
	public void handleIntent(Intent intent){}

	@Override
	public void updateSelection(Set selection){}

	@Override
	public void executeAction(String action, Object[] params, boolean refresh){}

	// List screens take no script calls, like MapCollListCollectionActivity.
	@Override
	public void invokeFunction(String funcName, Object[] params, boolean wait){}

	@Override
	public void invokeMethod(Object[] params, boolean wait){}

	@Override
	public void executeScript(String script, String callLocation, boolean sensitive){}

	/**
	 * Loads the whole collection (filtered and sorted when given) and adds, for each object, a
	 * map whose "title" is the values of props joined by spaces.
	 */
	public final void fillAllItems(IXoneCollection coll, List props, List items, String filter, String order){
		// Empty filter or order arguments leave the collection's current settings in place.
		if (!TextUtils.isEmpty(filter)) coll.setFilter(filter);
		if (!TextUtils.isEmpty(order)) coll.setSort(order);
		coll.LoadAll();
		for (int i = 0; i < coll.getCount(); i++){
			items.add(choiceItem(coll.get(i), props));
		}
	}

	/**
	 * Like fillAllItems, browsing the collection and stopping after limit objects.
	 */
	public final void collectBrowseItems(IXoneCollection coll, List props, List items, String filter, String order, int limit){
		if (!TextUtils.isEmpty(filter)) coll.setFilter(filter);
		if (!TextUtils.isEmpty(order)) coll.setSort(order);
		coll.StartBrowse();
		try {
			// The limit counts every entry in items, including any that were there before the
			// call. EndBrowse runs in finally, even when reading fails.
			while (coll.getCurrentItem() != null && items.size() < limit){
				items.add(choiceItem(coll.getCurrentItem(), props));
				coll.MoveNext();
			}
		} finally {
			coll.EndBrowse();
		}
	}

	/**
	 * Skips null values and separates the rest with single spaces. For props name, city with
	 * values "Ann" and null, the title is "Ann"; with "Ann" and "Rome", it is "Ann Rome".
	 */
	private static Map<String, Object> choiceItem(IXoneObject obj, List props){
		StringBuilder title = new StringBuilder();
		for (Object prop : props){
			Object value = obj.get((String) prop);
			if (value == null) continue;
			if (title.length() > 0) title.append(' ');
			title.append(value);
		}
		Map<String, Object> item = new HashMap<>();
		item.put("title", title.toString());
		return item;
	}

	@Override
	public void enableItems(Set selection){
		setEnabledItems(true, selection);
	}

	@Override
	public void clearSelection(){}

	@Override
	public void refreshRow(int index){}

	@Override
	public final void setViewActivated(View view, boolean value){
		// Only records view as the selected view; value is not used.
		super.setSelectedView(view);
	}

	@Override
	public void showAlert(int status, CharSequence title, CharSequence message){
		final Dialog dialog = this.buildAlertDialog(status, title, message);
		dialog.show(); 
        // The message view is looked up after show(), once the alert has built its views.
        final TextView textView = (TextView)dialog.findViewById(android.R.id.message); 
        if (textView != null) textView.setTypeface(this.getAppTypeface()); 
	}

	@Override
	public AlertDialog buildAlertDialog(int status, CharSequence title, CharSequence message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Status 0 gets the info icon; any other status gets the alert icon.
		builder.setIcon((status == 0 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert));

		if (!StringUtils.isEmptyText(title)){
			builder.setTitle(title);
		}
		builder.setMessage(message);

		// Not cancelable, so only the OK button closes it.
		builder.setCancelable(false);

		builder.setPositiveButton(getString(ResStrings.ok),
				(dialogInterface, i) -> dismissOnClick(dialogInterface, i));

		return builder.create();
	}

	@Override
	public boolean isPortrait(){
		// Orientation is decided by which subclass is running, not by the device state.
		return (this instanceof MainListCollectionActivityPortrait);
	}

	@Override
	public boolean isLandscape(){
		return (this instanceof MainListCollectionActivityLandscape);
	}

	@Override
	public synchronized boolean isFeatureEnabled(String feature, boolean enabled){
		return true;
	}

	@Override
	public void applyStatusUpdate(boolean editing, String updaterId, int updaterType, String updaterActivity, int updaterPercent){
	}

	@Override
	public int getOrientationMode(){
		return 0;
	}

	@Override
	public int relayout(){
		return 0;
	}	

	@Override
	public void getMoreRecords(){
		IXoneApp app = getAppData();
		if (app == null) return;

		try{
			IXoneCollection coll = app.GetCollection(collName);
			// Loads the next page into the same adapter. The future replaces loadTask so it can
			// still be cancelled.
			loadTask = new CollectionLoadTask(this, adapter, coll, true, false, listHeight, recordsLimit).runSeriallyAsyncTask();
		}catch(Exception ex){
			handleError(ex);
		}
	}


	@Override
	public boolean getRecordsEof(){

		return recordsEof;
	}

	@Override
	public void reset(){
		ListEventHandler.reset(this);
	}

	@Override
	public void selectItem(int index){
		ListEventHandler.onItemSelected(this, index);
	}

	@Override
	public void scrollListBy(int dx, int dy){

	}
	
	@Override
	public void setEnabledItems(boolean isEnabled, Set selection){
		// Both arguments are ignored; the call only posts the 404 update message.
		requestUpdate();
	}
	
	/**
	 * Marks the dialog as showing, which blocks row taps, and lists the actions allowed by mask. A
	 * choice or a cancel clears that mark.
	 */
	public final AlertDialog createMaskDialog(){
		dialogShowing = true;
		AlertDialog.Builder alertBuilder = DialogFactory.createBuilder(this);
		alertBuilder.setTitle(ResStrings.actionsTitle);
		
		SimpleAdapter adapter;
		adapter = new SimpleAdapter(this, 
				buildMaskItems(),
				ResLayouts.choiceItem,
				new String[] {"title"}, 
				new int[] {android.R.id.text1});
		alertBuilder.setSingleChoiceItems(adapter, -1,
				(di, which) -> onMaskChoice(di, which));
		alertBuilder.setOnCancelListener(
				(di) -> onMaskDialogCancel(di));
		return alertBuilder.create();
	}

	public final void onMaskChoice(DialogInterface dialog, int position){
		try{
			dialogShowing = false;
			SimpleAdapter adapter =(SimpleAdapter)(((AlertDialog)dialog).getListView().getAdapter());
			onMaskItemSelected(adapter, position);
			dismissDialog(2009);
		}catch (Exception ex){
			handleError(ex);
		}	
	}
	
	public final void onMaskDialogCancel(DialogInterface dialog) {
		dialogShowing = false;
	}
	
	/**
	 * Items come in the order view, edit, delete, each present only if its mask bit is set; the
	 * default 0xFF gives edit and delete.
	 */
	public final ArrayList buildMaskItems(){
		ArrayList retValue = new ArrayList();
		if ((mask & 0x200) > 0){
			addMaskItemById(retValue, ResStrings.view, 512);
		}
		if ((mask & 2) > 0){
			addMaskItemById(retValue, ResStrings.edit, 2);
		}
		if ((mask & 4) > 0){
			addMaskItemById(retValue, ResStrings.delete, 4);
		}
		return retValue;
	}
	
	public final void addMaskItemById(ArrayList data, int idString, int mask){
		addMaskItem(data, getString(idString), mask);
	}
	
	public final void addMaskItem(ArrayList data, String text, int mask){
		Map item = new HashMap();
		item.put("title", text);
		item.put("mask", mask);
		data.add(item);
	}
	
	public void onMaskItemSelected(SimpleAdapter adapter, int position){
		// The "mask" entry stored by addMaskItem chooses the action for selectedId: 2 edits, 512
		// views locked, 4 asks to confirm delete.
		Integer subMask = (Integer)((Map)adapter.getItem(position)).get("mask");
		if (subMask == null){
			return;
		}
		
		switch (subMask){
			case 2:
				openCollection(selectedId, false);
				break;
			case 512:
				openCollection(selectedId, true);
				break;
			case 4:
				confirmDelete();
				break;
		}
	}
	
	
	/**
	 * Confirms before deleting selectedId. OK calls deleteSelected, and Cancel only dismisses the
	 * dialog.
	 */
	public final void confirmDelete(){
		final IXoneApp app = getAppData();
		if (app == null) return;
		AlertDialog.Builder alertBuilder = DialogFactory.createBuilder(this);
		
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setTitle(ResStrings.delete);
		alertBuilder.setMessage(ResStrings.deleteConfirmation);
		
		alertBuilder.setPositiveButton(ResStrings.ok ,
				(di, which) -> deleteSelected(app, di, which));
		alertBuilder.setNegativeButton(ResStrings.cancel,
				(di, which) -> dismissOnCancel(di, which));
		
		Dialog d = alertBuilder.create();
		d.setOwnerActivity(this);
		d.show();
	}
	
	public final void deleteSelected(IXoneApp app, DialogInterface dialog, int which){
		try{
			// With no selected row the dialog stays open and nothing is deleted.
			if (TextUtils.isEmpty(selectedId)){
				return;
			}
			
			IXoneCollection coll = app.GetCollection(getCollName());
			// After the delete, the widgets are refreshed and the list reloads from the first
			// page.
			coll.DeleteItem(selectedId);
			selectedId = null;
			notifyDataChanged();
			reloadList();
			dialog.dismiss();
		}catch (Exception ex){
			handleError(ex);
		}
	}
	
	/**
	 * repeatCount 0 means a load is running: the list is disabled and the footer shows a sliding
	 * progress image with the loading message. Otherwise the list is re-enabled. With lastIndex 0
	 * the footer shows the "records loaded" text; at end of data it collapses to 5px; in any other
	 * case it stays at full height for more pages.
	 */
	@Override
	public void setRowVisible(int repeatCount, boolean recordsEof){
		if (repeatCount != 0){
			LinearLayout footer = (LinearLayout)getFooterView();
			listView.setEnabled(true);
			if (getLastIndexObjectView() == 0){

				//Ocultar progress y mostrar memo label
				if (footer != null){
					footer.setVisibility(View.VISIBLE);
					ImageView progress = (ImageView)footer.findViewById(ResIds.footerProgress);
					if (progress != null){
						if (progress.getAnimation() != null){
							// Setting the duration to 0 before removing the animation stops the
							// progress image moving.
							progress.getAnimation().setDuration(0);
							progress.setAnimation(null);
						}
						progress.setVisibility(View.GONE);
					}
					TextView memo = (TextView)footer.findViewById(ResIds.footerMessage); 
					if (memo != null){
						memo.setText(ResStrings.recordsLoaded);
					}
				}

			}else if (getRecordsEof()){
				if (footer != null){
					footer.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = footer.getLayoutParams();
					if (params != null){
						params.height = 5;
						footer.setLayoutParams(params);
					}
					ImageView progress = (ImageView)footer.findViewById(ResIds.footerProgress);
					if (progress != null){
						if (progress.getAnimation() != null){
							progress.getAnimation().setDuration(0);
							progress.setAnimation(null);
						}
					}
				}
			}else{
				if (footer != null){
					footer.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params = footer.getLayoutParams();
					if (params != null){
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						footer.setLayoutParams(params);
					}
				}
			}

			this.getCollectionAdapter().notifyDataSetChanged();
		}else{
			listView.setEnabled(false);
			if (getFooterView() != null){
				ImageView progress = (ImageView)getFooterView().findViewById(ResIds.footerProgress);
				if (progress != null){
					// The progress image slides 36px down into place, once per second, repeated
					// until the load ends.
					TranslateAnimation anim = new TranslateAnimation(0, 0, -36, 0);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(1000);
					progress.setAnimation(anim);
				}
				TextView memo = (TextView)getFooterView().findViewById(ResIds.footerMessage); 
				if (memo != null){
					memo.setText(ResStrings.loadingRecords);
				}
			}
		}
	}
	
	@Override
	public String getCellBackgroundImage(){
		return null;
	}
	
	@Override
	public String getFilter() {
		return filter;
	}
	
	public String getCollName() {
		return collName;
	}
	
	@Override
	public View getFooterView() {
		return this.footerView;
	}

	@Override
	public void setIsListViewRefreshing(boolean refresh){
		listRefreshing = refresh;
	}

	@Override
	public void setLastIndexObjectView(int index){
		this.lastIndex = index;
	}

	@Override
	public void setRecordsEof(boolean recordsEof){
		this.recordsEof = recordsEof;
	}

	/**
	 * Applies the toolbar properties: the background color (the app default when absent),
	 * alignment (left by default), and a border width (default 2) that is used as padding on all
	 * four sides.
	 */
	public final void styleToolbar(IXoneCollection collection, RelativeLayout layout) {
		if (layout == null) return;
		String backgroundColor;
		String alignment;
		int borderWidth;

		alignment = AttributeUtils.getOrDefault(collection.CollPropertyValue("toolbar-align"), "left");
		borderWidth = Utils.parseInt(collection.CollPropertyValue("toolbar-border-width"), 2);


		backgroundColor = collection.CollPropertyValue("toolbar-bgcolor");
		if (TextUtils.isEmpty(backgroundColor)) {
			DrawableDecoder.applyDefaultBackground(xoneApp.getInstance().getAppContext(), layout);
		} else {
			String defaultForeColor = xoneApp.getInstance().getDefaultForeColor();
			// The background is drawn with 4px rounded corners and a 1px border in the toolbar
			// fore color, or the app default fore color.
			Drawable drawable = DrawableDecoder.createRoundedBackground(ColorParser.parse(backgroundColor), 1,
					ColorParser.parseOrDefault(collection.CollPropertyValue("toolbar-forecolor"), defaultForeColor),
					new float[]{4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f}, 4);
			layout.setBackground(drawable);
		}

		//Alineacion
		if (TextUtils.equals(alignment, "center")){
			layout.setGravity(Gravity.CENTER);
		}else if (TextUtils.equals(alignment, "right")){
			layout.setGravity(GravityCompat.END);
		}else{
			layout.setGravity(GravityCompat.START);
		}

		layout.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
	}

	@Override
	public boolean isModal(){
		return false;
	}

	/**
	 * Appends the "linkfilter" extra to the collection's base link filter and marks it changed.
	 * For base "A=1" and extra "B=2" the collection gets "A=1 AND (B=2)"; with a base that has no
	 * text it gets "(B=2)". Without the extra nothing changes.
	 */
	public final void buildLinkFilter(){
		IXoneApp app = getAppData();
		if (app == null) return;
		if (!TextUtils.isEmpty(linkFilterParam)){
			linkFilterChanged = true;
			StringBuilder sb;
			sb = new StringBuilder(baseLinkFilter);
			if (sb.length() > 0){
				sb.append(" AND ");
			}
			sb.append("(").append(linkFilterParam).append(")");
			app.GetCollection(collName).setLinkFilter(sb.toString());
		}
	}

	/**
	 * Undoes buildLinkFilter only if it changed something, then clears the mark so a second stop
	 * does nothing.
	 */
	public final void restoreLinkFilter(){
		IXoneApp app = getAppData();
		if (app == null) return;
		if (linkFilterChanged){
			app.GetCollection(collName).setLinkFilter(baseLinkFilter);
			linkFilterChanged = false;
		}
	}	

	@Override
	public void scrollToPosition(int position){
		scrollToIndex(position);
	}

	@Override
	public void scrollToIndex(int rowId){
		// Scrolling is posted to the handler as message 405 with the row in arg2.
		Message msg = handler.obtainMessage();
		msg.arg1 = 405;
		msg.arg2 = rowId;
		handler.sendMessage(msg);
	}

	/** Brings the list to the row that scrollToIndex asked for (message 405), smoothly or at once. */
	public void selectRecord(int position, boolean smooth){
		if (smooth)
			listView.smoothScrollToPosition(position);
		else
			listView.setSelection(position);
	}

	/**
	 * The exact messages "##EXIT##" and "##EXITAPP##" both close this screen with result code 0x0B
	 * instead of showing text. Any other message, including an empty one, is shown as an alert,
	 * with dialogId used as the status.
	 */
	@Override
	public void showDialog2(int dialogId, CharSequence title, CharSequence message){
		if (!TextUtils.isEmpty(message)){
			String msg = message.toString();
			if ("##EXIT##".equals(msg)){
				setResult(0x0000000B);
				finish();
			}else if ("##EXITAPP##".equals(msg)){
				setResult(0x0000000B);
				finish();
			}else{
				showAlert(dialogId, title, message);
			}
		}else{
			showAlert(dialogId, title, message);
		}
	}

	@Override
	public int getLayoutMode(){
		return 0;
	}

}

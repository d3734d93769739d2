/*
 * Shows one collection as a scrolling list, with an optional header for filtering, adding and
 * sorting and an optional bottom drawer of filter fields. onCreate reads the collection name and
 * option mask from the launching intent, builds the list, header, footer and drawer, then calls
 * startLoad. startLoad hands the adapter to a CollectionLoadTask whose Future is kept in loadTask.
 * Taps open EditViewHyper for result 503, and a returning 503 reloads the list when the
 * collection's autorefresh property is "true". A long press stores selectedId and opens a choice
 * menu that can view, edit or delete that record.
 */
package com.pelvera.android.framework.activities;

import app.data.XoneCollectionAdapter;
import app.data.SortOrderAdapter;

import app.ui.handlers.MapListHandler;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.ResDrawables;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import handler.UiHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import app.task.CollectionLoadTask;

import app.views.CollectionGridView;
import app.views.CollectionListView;
import app.views.FilterPanelView;

import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.ListEventHandler;
import activitysupport.ObjectListView;

import app.list.CollectionQueries;
import app.list.ListItemCache;

import app.task.DrawableDecoder;

import activitysupport.ErrorReporter;

import futures.CompletedFuture;

import lombok.SneakyThrows;

public final class MapCollListCollectionActivity extends XoneBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ObjectListView, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener
{
	/**
	 * Read from the "collname" intent extra in onCreate and used in every collection lookup below.
	 */
	public String collectionName;

	/**
	 * Future of the running CollectionLoadTask, or null when none is running; startLoad replaces
	 * it and cancelLoadTask clears it.
	 */
	public Future loadTask;
	/**
	 * Either an SQL condition built by buildFilterText or the raw header text stored on the search
	 * click; exposed through getFilter.
	 */
	public String filterText;

	public SlidingDrawer filterDrawer;

	public RelativeLayout headerLayout;
	public LinearLayout footerView;

	/**
	 * Set through setLastIndexObjectView and read back through getLastIndexObjectView.
	 */
	public int lastIndex;
	public boolean recordsEof;

	public List listData;
	public List gridItems;

	/**
	 * Option bits from the "mask" intent extra, 255 when absent; bits 2, 4 and 512 choose the menu
	 * entries and tap actions, and bit 16 allows the drawer.
	 */
	public int mask;

	/**
	 * True only when the collection has an "asfilter" node and the mask passes bit 16; it then
	 * hides the inline header filter.
	 */
	public boolean hasFilter;

	/**
	 * Kept in step with the drawer by its open and close callbacks; while true, taps and long
	 * presses on rows are ignored.
	 */
	public boolean drawerOpen;

	public String selectedId;

	/**
	 * Set when the choice menu is created and cleared on a choice or a cancel; while true, row
	 * taps are ignored.
	 */
	public boolean dialogOpen;

	public boolean listRefreshing;

	/**
	 * Screen height minus status bar height, passed to the loader and returned as the page size.
	 */
	public int contentHeight;

	public int viewWidth;

	public int viewHeight;

	public XoneCollectionAdapter listAdapter;

	public boolean paused;

	/**
	 * Receives error reports and the completion message sent by waitForLoadTask.
	 */
	public final UiHandler handler = new MapListHandler(this);

	public final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> onDateSet(view, year, month, dayOfMonth);

	public final TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> onTimeSet(view, hourOfDay, minute);

	/**
	 * Positive-button action of the delete confirmation: removes the selected record and reloads
	 * the list. Nothing is deleted when app data is missing or no record is selected. A failing
	 * delete is reported through the handler, selectedId stays set, and the dialog is dismissed in
	 * every case.
	 */
	private void deleteSelectedItem(DialogInterface dialog, int i)
	{
		IXoneApp appData = xoneApp.getAppData();

		if ((null != appData) && (!TextUtils.isEmpty(selectedId)))
		{
			try
			{
				appData.GetCollection(getCollectionName()).DeleteItem(selectedId);

				// Cleared before the reload so a later menu cannot act on the deleted record.
				selectedId = null;

				startLoad();
			}
			catch (Exception e)
			{
				ErrorReporter.report(handler, "Error", e, appData);
			}
		}

		dialog.dismiss();
	}

	/**
	 * Opened by the delete choice of the long-press menu; only the positive button reaches
	 * deleteSelectedItem.
	 */
	private void showDeleteConfirm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(ResStrings.l);
		builder.setMessage(ResStrings.m);
		builder.setPositiveButton(ResStrings.a, (dialog, i) -> deleteSelectedItem(dialog, i));
		builder.setNegativeButton(ResStrings.f, Utils::closeDialog);

		Dialog alert = builder.create();

		alert.setOwnerActivity(this);
		alert.show();
	}

	/**
	 * Changes only the direct children of the parent, not deeper descendants.
	 */
	private void setChildrenEnabled(ViewGroup parent, Boolean enabled)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View view = parent.getChildAt(i);

			view.setEnabled(enabled);
		}
	}

	/**
	 * The footer is also stored in footerView so the loader can reach it through getFooterView.
	 */
	private LinearLayout createFooter()
	{
		footerView = (LinearLayout) View.inflate(this, ResLayouts.o,
				null);

		return footerView;
	}

	/**
	 * Builds the list header into headerLayout, or leaves it null when there is no app data, no
	 * filter and the mask test fails. Each header button is either wired to onClick or hidden,
	 * based on its own test. When grid-header items exist, a CollectionGridView of them fills the
	 * header and takes the place of the sort list.
	 */
	private void buildGridHeader()
	{
		IXoneApp appData = xoneApp.getAppData();

		if (null == appData)
		{
			return;
		}

		// Reset first so that an early return leaves onCreate with no header to add.
		headerLayout = null;

		if ((!hasFilter) && (!Utils.hasMask(mask, 95)))
		{
			return;
		}

		headerLayout = (RelativeLayout) View.inflate(this,
				ResLayouts.p, null);

		if (headerLayout == null)
		{
			return;
		}

		DrawableDecoder.applyStyle(xoneApp.getInstance().getAppStyle(), headerLayout);

		setupListFilter(headerLayout);

		View btnSetup = headerLayout.findViewById(ResIds.M0);

		if (btnSetup != null)
		{
			if (Utils.hasMask(16777215, 256))
			{
				btnSetup.setOnClickListener(this);
			}
			else
			{
				btnSetup.setVisibility(View.GONE);
			}
		}

		btnSetup = headerLayout.findViewById(ResIds.L0);

		if (btnSetup != null)
		{
			if (Utils.hasMask(mask, 1))
			{
				btnSetup.setOnClickListener(this);
			}
			else
			{
				btnSetup.setVisibility(View.GONE);
			}
		}

		btnSetup = headerLayout.findViewById(ResIds.N0);

		if (btnSetup != null)
		{
			// With a drawer filter, the inline search button and its text field are both hidden,
			// so filtering goes only through the drawer.
			if (!hasFilter)
			{
				btnSetup.setOnClickListener(this);
			}
			else
			{
				View editFilter = headerLayout.findViewById(ResIds.O0);

				if (editFilter != null)
				{
					editFilter.setVisibility(View.GONE);
				}

				btnSetup.setVisibility(View.GONE);
			}
		}

		btnSetup = headerLayout.findViewById(ResIds.P0);

		if (btnSetup != null)
		{
			if (Utils.hasMask(16777215, 128))
			{
				btnSetup.setOnClickListener(this);
			}
			else
			{
				btnSetup.setVisibility(View.GONE);
			}
		}

		// The grid is sized from the screen width and content height measured in onCreate, so
		// onCreate must set those before calling here.
		if ((gridItems != null) && (!gridItems.isEmpty()))
		{
			LinearLayout layout = headerLayout
					.findViewById(ResIds.K0);

			IXoneCollection coll = appData
					.GetCollection(collectionName);

			ListItemCache cache = new ListItemCache(coll, gridItems, 2,
					true);

			CollectionGridView gridView = new CollectionGridView(this);

			gridView.init(appData.GetCollection(collectionName), cache,
					gridItems, viewWidth, viewHeight,
					100, 100);
			layout.addView(gridView);

			String headerColor = appData.GetCollection(collectionName)
					.CollPropertyValue("grid-header-color");

			// An unparsable color string makes Color.parseColor throw, which reaches the catch in
			// onCreate.
			if (!TextUtils.isEmpty(headerColor))
			{
				int color = Color.parseColor(headerColor);

				DrawableDecoder.applyTint(layout, color, color, color);
			}
		}

		// Kept unfocusable so that focus stays on the list rows.
		headerLayout.setFocusable(false);
	}

	/**
	 * Adds a hidden sort list under the header button, built from the collection items whose
	 * "auto-sort" is "true". Nothing is added when grid items exist, so the sort toggle in onClick
	 * finds no list and does nothing. The id check keeps a second call from adding a duplicate
	 * list.
	 */
	private void setupListFilter(RelativeLayout layout)
	{
		IXoneApp appData = xoneApp.getAppData();

		if (null == appData)
		{
			return;
		}

		if ((gridItems != null) && (!gridItems.isEmpty()))
		{
			return;
		}

		ListView lstFilter = layout.findViewById(ResIds.G1);

		if (lstFilter == null)
		{
			lstFilter = new ListView(this);

			lstFilter.setId(ResIds.G1);

			lstFilter.setAdapter(
					new SortOrderAdapter(this, handler, CollectionQueries
							.loadItemsWhere(appData.GetCollection(
									collectionName),
									2,
									"auto-sort", "true", "true")));

			lstFilter.setTextFilterEnabled(false);

			lstFilter.setOnItemClickListener((parent, view, position,
					id) -> onFilterItemClick(parent, view, position, id));

			RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Anchored below the header button so that, once shown, the list opens beneath it.
			listLayoutParams.addRule(RelativeLayout.BELOW, ResIds.M0);

			layout.addView(lstFilter, listLayoutParams);

			lstFilter.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the drawer's input fields into an SQL WHERE condition in filterText, or null when no
	 * field has text. Each "field" node under "asfilter" names a view tag, a column and an
	 * optional template. Example: two filled fields named "city" (column CITY) and "zip" (column
	 * ZIP) with no templates give "(CITY like '%v1%') AND (ZIP like '%v2%')", where v1 and v2 are
	 * each text after quoting and Utils.formatSqlDate.
	 */
	private void buildFilterText(ViewParent parentView)
	{
		IXoneApp appData = xoneApp.getAppData();

		if (null == appData)
		{
			return;
		}

		IXoneCollection coll = appData.GetCollection(collectionName);

		if (null == coll)
		{
			return;
		}

		XmlNode filterFields = coll.getProperties()
				.getChildNode("asfilter");

		if (null == filterFields)
		{
			return;
		}

		StringBuilder sqlFilter = new StringBuilder();
		XmlNodeList fieldNodes = filterFields
				.getElementsByName("field");

		for (int i = 0; i < fieldNodes.count(); i++)
		{
			XmlNode node = fieldNodes.get(i);
			String viewFieldName = node.getAttribute("name");
			String fieldName = node.getAttribute("fldname");
			String compareOper = node.getAttribute("oper");

			// Default template used when the node gives no "oper" attribute; ##FLD## becomes the
			// column and ##VAL## the value.
			if (compareOper == null)
			{
				compareOper = "##FLD## like '%##VAL##%'";
			}

			View field = Utils.findViewByTagRecursive(
					(View) parentView, viewFieldName);

			// Fields whose view is missing or whose text is empty add nothing, so they do not
			// narrow the filter.
			if (null == field)
			{
				continue;
			}

			CharSequence fieldText = Utils.getTextOf(field);

			if (StringUtils.isEmpty(fieldText))
			{
				continue;
			}

			// Quoting comes before token substitution, so every form of the value placed in the
			// template has its quotes doubled.
			fieldText = quoteSqlText(fieldText);

			if (compareOper.contains("FFVAL"))
			{
				compareOper = compareOper.replace("##FFVAL##",
						Utils.formatSqlDate(this, fieldText,
								"##FFVAL##"));
			}

			if (compareOper.contains("FTVAL"))
			{
				compareOper = compareOper.replace("##FTVAL##",
						Utils.formatSqlDate(this, fieldText,
								"##FTVAL##"));
			}

			if (compareOper.contains("FVAL"))
			{
				compareOper = compareOper.replace("##FVAL##",
						Utils.formatSqlDate(this, fieldText, "##FVAL##"));
			}

			if (compareOper.contains("##VAL##"))
			{
				compareOper = compareOper.replace("##FLD##", fieldName)
						.replace("##VAL##",
								Utils.formatSqlDate(this, fieldText, "##VAL##"));
			}

			// Replaces ##FLD## for templates that have no ##VAL## token, such as date templates.
			compareOper = compareOper.replace("##FLD##", fieldName);

			if (sqlFilter.length() > 0)
			{
				sqlFilter.append(" AND ");
			}

			sqlFilter.append("(");
			sqlFilter.append(compareOper);
			sqlFilter.append(")");
		}

		if (sqlFilter.length() > 0)
		{
			filterText = sqlFilter.toString();
		}
		else
		{
			filterText = null;
		}
	}

	/**
	 * Doubles single quotes so the text stays inside an SQL string literal, e.g. O'Brien becomes
	 * O''Brien.
	 */
	private static String quoteSqlText(CharSequence value)
	{
		return value.toString().replace("'", "''");
	}

	public static void onFilterItemClick(AdapterView parent, View view,
			int position, long id)
	{
	}

	@Override
	public void startReplicator()
	{
		Utils.startReplicator(getApplicationContext(),
				"MapCollListCollectionActivity", null, null);
	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public void scrollToIndex(int index)
	{
		scrollToPosition(index);
	}

	/**
	 * Scrolling is passed to ListEventHandler as an item click at that position.
	 */
	@Override
	public void scrollToPosition(int position)
	{
		ListEventHandler.onItemClicked(this, position);
	}

	/**
	 * The message view exists only after show(), so the dialog typeface is applied after the
	 * dialog is displayed.
	 */
	@Override
	public void showMessageDialog(int dialogType, CharSequence title,
			CharSequence message)
	{
		Dialog alert = buildAlertDialog(dialogType, title, message);

		alert.show();

		TextView tvMessage = alert.findViewById(android.R.id.message);

		if (tvMessage != null)
		{
			tvMessage.setTypeface(getDialogTypeface());
		}
	}

	@Override
	public int getLayoutMode()
	{
		return 0;
	}

	@Override
	public int getOrientationMode()
	{
		return 0;
	}

	@Override
	public int relayout()
	{
		return 0;
	}

	@Override
	public void setViewActivated(View view, boolean activated)
	{
	}

	@Override
	public void applyStatusUpdate(boolean editing, String updaterId, int updaterType,
			String updaterActivity, int updaterPercent)
	{
	}

	@Override
	public void executeScript(String script, String scriptFrmNode,
			boolean functionScript)
	{
	}

	@Override
	public void onSelectionChanged()
	{
	}

	@Override
	public boolean updateLastFocusedView2()
	{
		return false;
	}

	@Override
	public synchronized boolean isFeatureEnabled(String featureName,
			boolean defaultReturn)
	{
		return true;
	}

	/**
	 * Both exit markers close only this screen, with result code 11; any other message, including
	 * an empty or null one, is shown in a dialog.
	 */
	@Override
	public void showDialog2(int dialogType, CharSequence title,
			CharSequence message)
	{
		if (!TextUtils.isEmpty(message))
		{
			String messageString = message.toString();

			if ("##EXIT##".equals(messageString))
			{
				setResult(11);
				finish();
			}
			else if ("##EXITAPP##".equals(messageString))
			{
				setResult(11);
				finish();
			}
			else
			{
				showMessageDialog(dialogType, title, message);
			}
		}
		else
		{
			showMessageDialog(dialogType, title, message);
		}
	}

	@Override
	public void setPosition(int position)
	{
	}

	@Override
	public void selectItem(int position)
	{
		ListEventHandler.onItemSelected(this, position);
	}

	@Override
	public void setHiddenGroups(Set set)
	{
	}

	@Override
	public void setPermissions(Set set)
	{
	}

	@Override
	public void setEnabledItems(boolean isEnabled, Set items)
	{
	}

	@Override
	public String getCurrentPropertyName()
	{
		return null;
	}

	@Override
	public void invokeFunction(String funcName, Object[] params,
			boolean visualUpdate)
	{
	}

	@Override
	public void invokeMethod(Object[] params, boolean visualUpdate)
	{
	}

	@Override
	public Handler getHandler()
	{
		return null;
	}

	@Override
	public IXoneObject getSelectedObject()
	{
		return null;
	}

	@Override
	public String getSelectedProperty()
	{
		return null;
	}

	@Override
	public void setRowVisible(int rowNumber, boolean value)
	{
	}

	@Override
	public String getCellBackgroundImage()
	{
		return null;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Passes a reset to ListEventHandler as the start of a scroll.
	 */
	@Override
	public void reset()
	{
		ListEventHandler.onScrollStart(this);
	}

	/**
	 * Restarts loading: any running load is cancelled, then a new serial CollectionLoadTask is
	 * started and its Future saved. Without app data nothing happens and the old load keeps
	 * running.
	 */
	public void startLoad()
	{
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
		{
			return;
		}

		cancelLoadTask();

		loadTask = new CollectionLoadTask(this, getListAdapter(),
				appData.GetCollection(collectionName), true, true,
				contentHeight, 30)
						.runSeriallyAsyncTask();
	}

	public void setLoadTask(Future task)
	{
		loadTask = task;
	}

	/**
	 * Cancels the current load and always clears loadTask afterwards. The loop sleeps 50 ms at a
	 * time while a refresh is in progress and cancel still returns true, for at most 100 passes.
	 * Because of SneakyThrows, an InterruptedException from sleep passes out of this method
	 * without being declared.
	 */
	@SneakyThrows
	public void cancelLoadTask()
	{
		if (null == loadTask)
		{
			return;
		}

		long maxWait = 100;
		long waitTime = 0;

		while ((listRefreshing) && (waitTime < maxWait)
				&& (loadTask.cancel(true)))
		{
			Thread.sleep(50);

			waitTime++;
		}

		// Marcar como cancelada
		loadTask = null;
	}

	@Override
	public void onDimensionsChanged(int viewWidth, int viewHeight)
	{
	}

	@Override
	public CompletedFuture createObjectView(IXoneObject obj, int idx)
	{
		return new CompletedFuture();
	}

	public String getCollectionName()
	{
		return collectionName;
	}

	@Override
	public void handleIntent(Intent intent)
	{
	}

	@Override
	public void setInteractive(boolean value)
	{
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	/**
	 * Adds one menu row as a map holding a "title", shown by the SimpleAdapter, and a "mask", read
	 * back in onMenuItemSelected.
	 */
	public final void addMenuItem(List<Map<String, Object>> data, String title,
			int mask_option)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("mask", mask_option);
		data.add(map);
	}

	/**
	 * Builds the long-press menu from the option bits in a fixed order: view (512), edit (2),
	 * delete (4). With mask 6 the menu holds only edit and delete.
	 */
	public final List<Map<String, Object>> buildMenuItems()
	{
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		if ((mask & 512) > 0)
		{
			addMenuItem(items, getString(ResStrings.x0),
					512);
		}

		if ((mask & 2) > 0)
		{
			addMenuItem(items, getString(ResStrings.o),
					2);
		}

		if ((mask & 4) > 0)
		{
			addMenuItem(items, getString(ResStrings.l),
					4);
		}

		return items;
	}

	/**
	 * Dialog type 0 gets the info icon and every other type the alert icon. The dialog cannot be
	 * cancelled, so only its single button closes it.
	 */
	@Override
	public AlertDialog buildAlertDialog(int dialogType,
			CharSequence title, CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (dialogType == 0)
		{
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		else
		{
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		if (!StringUtils.isEmpty(title))
		{
			builder.setTitle(title);
		}

		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(ResStrings.a, Utils::closeDialog);

		return builder.create();
	}

	/**
	 * Opens the editor on an existing object in a new task and returns a future holding that
	 * object, or an empty future when the object has no collection or the launch fails.
	 */
	@Override
	public CompletedFuture openObjectEditor(IXoneObject obj)
	{
		if (obj == null)
		{
			return new CompletedFuture();
		}

		IXoneCollection coll = obj.getOwnerCollection();

		if (coll == null)
		{
			return new CompletedFuture();
		}

		try
		{
			Intent intent = new Intent(this, EditViewHyper.class);
			intent.setAction("android.intent.action.MAIN");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", coll.getName());
			intent.putExtra("saveandquit", true);
			// The editor finds the object by its index in the owning collection.
			intent.putExtra("index", Integer.valueOf(coll.ObjectIndex(obj)));

			// For a collection owned by another object, the object is registered under a random id
			// and that id is passed as "parentID" so the editor can get the same instance back.
			if (obj.getOwnerCollection().getOwnerObject() != null)
			{
				intent.putExtra("pushobject", true);

				Integer refID = xoneApp.getInstance().getRandom().nextInt();
				intent.putExtra("parentID", refID);

				xoneApp.getInstance().registerCompanyObject(obj, refID);
			}

			startActivity(intent);
		}
		catch (final Exception e)
		{
			e.printStackTrace();

			ErrorReporter.reportMessage(handler, 0, null, "Error editando el objeto",
					e.getMessage(), false);

			return new CompletedFuture();
		}

		return new CompletedFuture(obj);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 503 is the request code used by both openEditor and the new-object button.
		if (requestCode == 503)
		{
			try
			{
				IXoneApp appData = xoneApp.getAppData();

				if (appData == null)
				{
					return;
				}

				boolean autoRefresh = StringUtils.equalsIgnoreCase("true",
						appData.GetCollection(collectionName).CollPropertyValue(
								"autorefresh"));

				if (autoRefresh)
				{
					startLoad();
				}
			}
			catch (final Exception e)
			{
				showError(e);
			}
		}
	}

	@Override
	public String getFilter()
	{
		return filterText;
	}

	@Override
	public View getFooterView()
	{
		return footerView;
	}

	@Override
	public boolean getIsListViewRefreshing()
	{
		return listRefreshing;
	}

	@Override
	public int getLastIndexObjectView()
	{
		return lastIndex;
	}

	@Override
	public List getListPropData()
	{
		return listData;
	}

	/**
	 * Waits for the current load on a new thread so the UI thread is not blocked; completion is
	 * reported through the handler.
	 */
	@Override
	public void getMoreRecords()
	{
		new Thread(() -> waitForLoadTask()).start();
	}

	@Override
	public boolean getRecordsEof()
	{
		return recordsEof;
	}

	@Override
	public void onBackPressed()
	{
		// Without app data, back is ignored and the screen stays.
		if (null == xoneApp.getAppData())
		{
			return;
		}

		// An open filter drawer takes the first back press, and only the next one leaves the
		// screen.
		if ((filterDrawer != null) && (filterDrawer.isOpened()))
		{
			// Cerrar el cajón de filtros
			filterDrawer.close();

			return;
		}

		super.onBackPressed();
	}

	/**
	 * Dispatches header and drawer button clicks by view id. Any exception from a branch is caught
	 * and shown through showError.
	 */
	@Override
	public void onClick(View view)
	{
		try
		{
			int id = view.getId();

			if (id == ResIds.L0)
			{
				Intent intent = new Intent(this, EditViewHyper.class);
				intent.setAction("android.intent.action.MAIN");
				intent.putExtra("collname", collectionName);
				intent.putExtra("newobject", true);
				// Starts the editor in new-object mode; its 503 result may trigger the
				// auto-refresh in onActivityResult.
				startActivityForResult(intent, 503);
			}
			else if (id == ResIds.N0)
			{
				final EditText editFilter = headerLayout
						.findViewById(ResIds.O0);

				if (editFilter != null)
				{
					if (editFilter.getText() != null)
					{
						// The raw text from the header field becomes filterText unchanged, without
						// the quoting done by buildFilterText.
						filterText = editFilter.getText().toString();
					}

					// Actualizar los items de la lista
					startLoad();
				}

			}
			else if (id == ResIds.M0)
			{
				final EditText editFilter = headerLayout
						.findViewById(ResIds.O0);

				if (editFilter != null)
				{
					// Clears the header field but leaves filterText as it was before reloading.
					editFilter.setText(null);
				}

				// Actualizar los items de la lista
				startLoad();

			}
			else if (id == ResIds.P0)
			{
				final ListView lstFilter = headerLayout
						.findViewById(ResIds.G1);

				if (lstFilter != null)
				{
					// Toggles the sort list. On opening, its height is limited to 60% of the
					// screen minus the status bar, or to its content when that is smaller.
					// Example: 2000 px screen, 80 px status bar, 100 px button, 500 px content:
					// the limit is 1200 - 80 = 1120, the content plus button is 600, so the list
					// gets 500 and the header a minimum of 600.
					if (lstFilter.getVisibility() == View.GONE)
					{
						final ImageButton btnSetup = headerLayout
								.findViewById(ResIds.M0);

						lstFilter.setVisibility(View.VISIBLE);
						lstFilter.setEnabled(true);

						// Calcular el tamaño
						btnSetup.measure(0, 0);
						int filterHeight = btnSetup.getMeasuredHeight();

						DisplayMetrics dm = getResources()
								.getDisplayMetrics();

						int totalHeight = Utils
								.getStatusBarHeight(getWindow());

						int waterMark = (int) (((float) dm.heightPixels) * 0.6f)
								- totalHeight;

						ViewGroup.LayoutParams params = lstFilter
								.getLayoutParams();

						int newFilterHeight = CollectionQueries
								.getListContentHeight(lstFilter);

						// The second test rejects a list whose content height is zero, which keeps
						// the full limit.
						if (((newFilterHeight + filterHeight) < waterMark)
								&& ((newFilterHeight + filterHeight) > filterHeight))
						{
							waterMark = newFilterHeight + filterHeight;
						}

						params.height = waterMark - filterHeight;

						lstFilter.setLayoutParams(params);

						headerLayout.setMinimumHeight(waterMark);
					}
					else
					{
						lstFilter.setVisibility(View.GONE);
						headerLayout.setMinimumHeight(0);
					}

					lstFilter.requestLayout();
				}

			}
			else if (id == ResIds.b)
			{
				// The drawer button's parent holds the field views, so the condition is built from
				// the fields beside the button.
				buildFilterText(view.getParent());

				final EditText editFilter = headerLayout
						.findViewById(ResIds.O0);

				if (editFilter != null)
				{
					editFilter.setText(null);
				}

				// Actualizar los items de la lista
				startLoad();
			}
		}
		catch (final Exception e)
		{
			showError(e);
		}
	}

	/**
	 * Builds the screen from the intent extras and the collection definition, then starts the
	 * first load. Missing app data throws into the catch, which shows the error; an unknown
	 * collection closes the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(ResLayouts.k);

		try
		{
			IXoneApp appData = xoneApp.getAppData();

			if (appData == null)
			{
				throw new NullPointerException("appData == null");
			}

			filterText = null;
			selectedId = null;

			collectionName = getIntent().getStringExtra(
					"collname");

			filterDrawer = null;

			drawerOpen = false;
			dialogOpen = false;
			listRefreshing = false;
			lastIndex = 0;
			recordsEof = false;

			CollectionListView listView = new CollectionListView(this);
			listView.setDivider(null);
			listView.setDividerHeight((int) Utils.dpToPixels(getApplicationContext(), 4.0f));
			listView.setSelector(ResDrawables.V);
			listView.setId(ResIds.J0);

			DisplayMetrics dm = getResources().getDisplayMetrics();

			viewWidth = dm.widthPixels;
			// Taken before any layout pass, so it is the full screen height minus the status bar,
			// not the height of the list itself.
			contentHeight = getResources().getDisplayMetrics().heightPixels
					- Utils.getStatusBarHeight(getWindow());

			viewHeight = contentHeight;

			((RelativeLayout) findViewById(ResIds.B0)).addView(listView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			IXoneCollection coll = appData.GetCollection(collectionName);

			if (coll == null)
			{
				finish();
				return;
			}

			// The "secure-window" property is parsed with isGpsRunning() as the default given to
			// parseBoolean; a true result blocks screenshots of this window.
			if (StringUtils.parseBoolean(
					coll.CollPropertyValue("secure-window"),
					xoneApp.getInstance().isGpsRunning()))
			{
				runOnUiThread(() -> enableSecureWindow());
			}

			if (listData == null)
			{
				listData = new ArrayList();
			}
			else
			{
				listData.clear();
			}

			listData = CollectionQueries.loadItems(coll,
					2);

			// Items marked "grid-header" fill the header grid; when this list is empty, the header
			// shows the sort list instead.
			gridItems = CollectionQueries.loadItemsWhere(coll,
					2,
					"grid-header", "true",
					"false");

			mask = 255;

			try
			{
				mask = getIntent().getIntExtra("mask", 255);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			String bgcolor = coll.CollPropertyValue("bgcolor");

			if (TextUtils.isEmpty(bgcolor))
			{
				listView.setBackgroundColor(Color.WHITE);
			}
			else
			{
				listView.setBackgroundColor(Color.parseColor(bgcolor));
			}

			hasFilter = false;

			// The drawer needs both an "asfilter" definition and the mask to pass bit 16.
			if ((coll.getProperties().getChildNode("asfilter") != null)
					&& (Utils.hasMask(
							mask, 16)))
			{
				// Habilitar el Filtro
				hasFilter = true;

				RelativeLayout layout = findViewById(ResIds.B0);

				if (layout != null)
				{
					filterDrawer = (SlidingDrawer) View
							.inflate(this, ResLayouts.a, null);

					LinearLayout panel = filterDrawer
							.findViewById(ResIds.c);

					if (panel != null)
					{
						FilterPanelView fillterView = new FilterPanelView(this);
						fillterView.setData(coll);

						Button btnFilter = panel.findViewById(ResIds.b);
						btnFilter.setOnClickListener(this);

						panel.addView(fillterView, 0, new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

						RelativeLayout.LayoutParams filterLayoutParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						filterLayoutParams
								.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						layout.addView(filterDrawer, filterLayoutParams);

						// Builds the first filter condition from the drawer fields before the
						// first load starts.
						buildFilterText(panel);

						filterDrawer.setOnDrawerOpenListener(this);
						filterDrawer.setOnDrawerCloseListener(this);
					}
				}
			}

			// Runs after hasFilter and mask are set because the header checks both.
			buildGridHeader();

			if (headerLayout != null)
			{
				listView.addHeaderView(headerLayout, null, true);
			}

			// The footer is added before setAdapter, so the ListView wraps the adapter in a
			// HeaderViewListAdapter, which refreshListAdapter handles.
			listView.addFooterView(createFooter(), null, false);

			listAdapter = new XoneCollectionAdapter(this,
					appData.GetCollection(collectionName), 0);
			listView.setAdapter(listAdapter);

			listView.setTextFilterEnabled(false);

			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);

			paused = false;

			startLoad();
		}
		catch (final Exception e)
		{
			showError(e);
		}
	}

	/**
	 * Creates managed dialogs; Activity caches each id after the first creation and calls
	 * onPrepareDialog before every later show. An exception is printed and null is returned.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		try
		{
			switch (id)
			{
				case 2000:
				{
					Calendar c = Calendar.getInstance();

					return new DatePickerDialog(this, dateSetListener,
							c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DATE));
				}

				case 2001:
				{
					Calendar c = Calendar.getInstance();

					// The time picker starts at the time in the selected text view when that text
					// parses in the device time format, and at the current time otherwise.
					View tv = getSelectedView();

					if (tv != null)
					{
						StringBuilder text = new StringBuilder(
								((TextView) tv).getText());

						if (text.length() > 0)
						{
							java.text.DateFormat formatter = DateFormat
									.getTimeFormat(this);

							Date myDate = formatter
									.parse(text.toString());

							if (myDate != null)
							{
								c.set(Calendar.HOUR_OF_DAY,
										myDate.getHours());

								c.set(Calendar.MINUTE,
										myDate.getMinutes());
							}
						}
					}

					return new TimePickerDialog(this, timeSetListener,
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
							true);
				}

				case 2009:
				{
					dialogOpen = true;

					String title = getResources().getString(
							ResStrings.o0);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(title);

					// The menu items are read from mask only when the dialog is first created.
					List<Map<String, Object>> items = buildMenuItems();

					builder.setSingleChoiceItems(new SimpleAdapter(this,
							items, ResLayouts.E,
							new String[] { "title" },
							new int[] { android.R.id.text1 }), -1, (dailog, index) -> onChoiceSelected(dailog, index));
					builder.setOnCancelListener(dialog -> onCancelChoice(dialog));

					return builder.create();
				}

				case 2007:
				{
					ProgressDialog loadDialog = new ProgressDialog(this);

					loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					return loadDialog;
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the picked date, formatted by Utils.formatDate, into the selected view; errors are
	 * reported through the handler.
	 */
	public final void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		try
		{
			View tv = getSelectedView();

			if (tv != null)
			{
				Calendar c = Calendar.getInstance();
				c.set(year, monthOfYear, dayOfMonth);
				((TextView) tv).setText(Utils.formatDate(this, c));
			}
		}
		catch (final Exception e)
		{
			ErrorReporter.report(handler, "", e, xoneApp.getAppData());
		}
	}

	public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour)
	{
		try
		{
			View tv = getSelectedView();

			if (tv != null)
			{
				// Minutes are padded and hours are not: 9 and 5 give "9:05", 14 and 30 give
				// "14:30".
				String hour = hourOfDay + ":" + (minuteOfHour < 10 ? "0" : "") + minuteOfHour;
				((TextView) tv).setText(hour);
			}
		}
		catch (final Exception e)
		{
			ErrorReporter.report(handler, "", e, xoneApp.getAppData());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// The running load is stopped before the views and list data are dropped.
			cancelLoadTask();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		filterDrawer = null;
		headerLayout = null;

		if (listData != null)
		{
			listData.clear();
		}
	}

	@Override
	public void onDrawerClosed()
	{
		drawerOpen = false;
		setChildrenEnabled(headerLayout, true);
	}

	@Override
	public void onDrawerOpened()
	{
		drawerOpen = true;
		setChildrenEnabled(headerLayout, false);
	}

	/**
	 * A tap opens the row's object, identified by the view tag. Bit 2 opens it for editing;
	 * otherwise bit 512 opens it read-only; with neither bit the tap does nothing. Taps are
	 * ignored while the drawer or menu is open.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		try
		{
			if ((drawerOpen) || (dialogOpen))
			{
				// Si está abierta la ventana has click en cualquier
				// lugar no entres
				return;
			}

			if (null == view)
			{
				return;
			}

			String objID = (String) view.getTag();

			if (null == objID)
			{
				return;
			}

			if ((mask & 2) > 0)
			{
				openEditor(objID, false);
			}
			else if ((mask & 512) > 0)
			{
				openEditor(objID, true);
			}
		}
		catch (final Exception e)
		{
			showError(e);
		}
	}

	/**
	 * Stores the row's id and opens the choice menu. Unlike a tap, only an open drawer blocks it,
	 * and it returns true even when an exception is swallowed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View view,
			int position, long id)
	{
		try
		{
			if (drawerOpen)
			{
				// Si está abierta la ventana has click en cualquier
				// lugar no entres
				return false;
			}

			final String objID = (String) view.getTag();

			if (objID == null)
			{
				return false;
			}

			selectedId = objID;

			showDialog(2009);

			return true;
		}
		catch (final Exception e)
		{
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		paused = true;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		try
		{
			switch (id)
			{
				case 2009:
				{
					// Closes the cached menu when no record is selected, such as after a delete
					// has cleared selectedId.
					if (TextUtils.isEmpty(selectedId))
					{
						dialog.dismiss();
					}

					break;
				}
			}
		}
		catch (final Exception e)
		{
			showError(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		paused = false;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();

		// Stores the current time while the application is stopping.
		if (xoneApp.getInstance().isStopping())
		{
			xoneApp.getInstance().setCalendar(Calendar.getInstance());
		}
	}

	/**
	 * Stops any load before leaving, then opens the editor by object ID; viewOnly is passed as
	 * "locked".
	 */
	public final void openEditor(String objID, boolean viewOnly)
	{
		cancelLoadTask();

		Intent intent = new Intent(this, EditViewHyper.class);
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("collname", collectionName);
		intent.putExtra("ID", objID);
		intent.putExtra("locked", viewOnly);
		startActivityForResult(intent, 503);
	}

	/**
	 * Clears dialogOpen, runs the picked action, then dismisses the managed menu so a later long
	 * press shows it again.
	 */
	public final void onChoiceSelected(DialogInterface dialog, int index)
	{
		try
		{
			dialogOpen = false;

			ListAdapter la = ((AlertDialog) dialog).getListView()
					.getAdapter();

			onMenuItemSelected((SimpleAdapter) la, index);

			dismissDialog(2009);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onMenuItemSelected(SimpleAdapter adapter, int index)
	{
		// The local mask is the bit stored in the chosen row and hides the field of the same name.
		Integer obj = (Integer) ((Map<?, ?>) adapter.getItem(index)).get("mask");

		if (null == obj)
		{
			return;
		}

		int mask = obj;

		switch (mask)
		{
			case 512:
				openEditor(selectedId, true);
				break;

			case 2:
				openEditor(selectedId, false);
				break;

			case 4:
			{
				showDeleteConfirm();
				break;
			}
		}
	}

	public final void onCancelChoice(DialogInterface dialog)
	{
		dialogOpen = false;
	}

	@Override
	public void refreshView()
	{
		refreshListAdapter();
	}

	public void refreshCollection()
	{
		refreshListAdapter();
	}

	public void reloadCollection()
	{
		startLoad();
	}

	public XoneCollectionAdapter getCollectionAdapter()
	{
		return getListAdapter();
	}

	/**
	 * Height, in pixels, that one page of loaded rows fills.
	 */
	public int getPageSize()
	{
		return getContentHeight();
	}

	/**
	 * A running load is cancelled before the next page is asked for.
	 */
	public void startLoadingMore()
	{
		cancelLoadTask();
	}

	/**
	 * Tells the list adapter to redraw, unwrapping it when header or footer views have wrapped it;
	 * the list is found through its container and id.
	 */
	public synchronized void refreshListAdapter()
	{
		RelativeLayout main = findViewById(ResIds.B0);
		ListView list = main.findViewById(ResIds.J0);

		if (list.getAdapter() != null)
		{
			if (list.getAdapter() instanceof XoneCollectionAdapter)
			{
				((XoneCollectionAdapter) list.getAdapter())
						.notifyDataSetChanged();
			}
			else if (list.getAdapter() instanceof HeaderViewListAdapter)
			{
				XoneCollectionAdapter adapter = (XoneCollectionAdapter) ((HeaderViewListAdapter) list
						.getAdapter()).getWrappedAdapter();

				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setIsListViewRefreshing(boolean loading)
	{
		listRefreshing = loading;
	}

	@Override
	public void setLastIndexObjectView(int lastIndex)
	{
		this.lastIndex = lastIndex;
	}

	@Override
	public void setRecordsEof(boolean recordseof)
	{
		recordsEof = recordseof;
	}

	@Override
	public boolean isPaused()
	{
		return paused;
	}

	@Override
	public void sendStatusUpdate(String updaterId, String message, int updaterType,
			String updaterActivity, int updaterPercent)
	{
	}

	@Override
	public void setFilter(String filter)
	{
	}

	/**
	 * Runs on the thread started by getMoreRecords: polls every 100 ms until the captured load is
	 * done, then posts message 702 to the handler. With no load running, the message is posted at
	 * once; an interrupt is printed and polling goes on.
	 */
	public final void waitForLoadTask()
	{
		// A local copy keeps polling the same task even if loadTask is replaced or cleared
		// meanwhile.
		Future task = loadTask;

		if (task != null)
		{
			while (!task.isDone())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				Thread.yield();
			}
		}

		Message msg = handler.obtainMessage();
		msg.arg1 = 702;

		handler.sendMessage(msg);
	}

	@Override
	public void onRefresh()
	{
	}

	public XoneCollectionAdapter getListAdapter()
	{
		return listAdapter;
	}

	public int getContentHeight()
	{
		return contentHeight;
	}

	/**
	 * Called through runOnUiThread from onCreate, since window flags are changed from the UI
	 * thread.
	 */
	public final void enableSecureWindow()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}
}

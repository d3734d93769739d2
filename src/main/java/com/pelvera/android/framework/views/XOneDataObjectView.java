/*
 * Shows the object held in one property of a parent data object as a frame: the embedded object's
 * layout groups are either pinned to an edge as fixed groups or placed as pages in a pager.
 * createView, or a Refresh before the view is built, stores the sizes and nodes and then calls
 * buildPager. buildPager resolves the embedded object, sorts its groups, sizes this view and the
 * pager, adds the fixed containers and finally the pager with its adapter. Later Refresh calls go
 * through refreshView, which rebuilds only when the property now holds a different object. The
 * script methods refresh, showGroup and getCurrentGroup depend on layoutNode and pageGroups, which
 * buildPager sets.
 */
package com.pelvera.android.framework.views;

import app.data.GroupPagerAdapter;

import app.voice.HideOnAnimationEndListener;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import app.animation.AnimationFactory;

import errors.ExceptionWrapper;

import actions.AutoMode;

import app.task.ViewUtils;

import app.data.AttributeUtils;

import app.views.BoundFramePage;
import app.views.PageGroupLayout;

import activitysupport.WebInteractionListener;
import activitysupport.DragMarginCalculator;
import activitysupport.ScreenController;
import activitysupport.AppContext;
import activitysupport.PropertyDescriptor;
import activitysupport.ViewLocator;

import layout.ViewLayout;
import layout.LayoutNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@ScriptAllowed
public final class XOneDataObjectView extends FrameLayout implements IXoneView , IXoneViewInfo, ViewLocator {

	/**
	 * Owner collection of the embedded object; it supplies the view layout and every group
	 * property read here.
	 */
	public IXoneCollection collection;

	/**
	 * Group names sorted by buildPager from the "fixed" group property; the order of pageGroups
	 * sets pager positions, counting only groups whose node is not filtered.
	 */
	public List<String> fixedGroups;
	public List<String> pageGroups;
	/**
	 * Pixel sizes parsed in applySize from the property's width and height; they size both this
	 * view and the pager and are passed to the adapter.
	 */
	public int groupWidth;
	public int groupHeight;
	
	public String propName;
	public PropertyDescriptor propertyDescriptor;
	public EditGroupViewPager groupPager;
	public IXoneObject dataObject;
	
	/**
	 * node is this property's node in the parent layout; layoutNode is the root of section 1 of
	 * the embedded collection's layout, bound to embeddedObject.
	 */
	public LayoutNode node;
	public LayoutNode layoutNode;
	
	/**
	 * Value of propName on dataObject; refreshView compares the current value against it with
	 * equals to decide whether to rebuild.
	 */
	public IXoneObject embeddedObject;
	
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;

	/**
	 * Filled from cpvColumnCount and cpvRowCount rather than the columnCount parameter; they scale
	 * fixed group sizes and are passed to refreshPages.
	 */
	public int columnCount;
	public int rowCount;

    /**
     * Set true only at the end of buildPager; a hidden property returns earlier and leaves it
     * false, so the next Refresh builds again.
     */
    public boolean created;

    public XOneDataObjectView(Context context) {
		super(context);
	}

	@Override
	public void createView(final Context context, final AppContext webView, final WebInteractionListener webInteract, IXoneObject dataObject,
			final LayoutNode node, Boolean isInformationView, Boolean isButton, Boolean isGallery, Boolean isReportViewer, PropertyDescriptor cssItem
			, int minWidth, int minHeight, int maxWidth, int maxHeight, int columnCount, List listeners, int cpvColumnCount, int cpvRowCount) {
		
		this.dataObject = dataObject;
		this.node = node;
		this.propertyDescriptor = cssItem;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.columnCount = cpvColumnCount;
		this.rowCount = cpvRowCount;

		// propName must be set before buildPager, which reads it for visibility, the embedded
		// value and the size.
		this.propName = node.getDescriptor().getPropertyName();

		buildPager();
	}

	@Override
	public void Refresh(final Context context, AppContext webView, WebInteractionListener webInteract, IXoneObject dataObject,
			LayoutNode node, Boolean isInformationView, PropertyDescriptor cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight,
			int columnCount, List listeners, int cpvColumnCount, int cpvRowCount) {
		
		this.dataObject = dataObject;
		this.node = node;
		this.propertyDescriptor = cssItem;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.columnCount = cpvColumnCount;
		this.rowCount = cpvRowCount;

		this.propName = node.getDescriptor().getPropertyName();

		// First Refresh on an unbuilt view builds it; later ones only update it.
		if(!isCreated()) {
			buildPager();
        } else {
			refreshView();
		}
	}
	
	@Override
	public void setExternalEnabled(boolean value){
	}
	
	@Override
	public View findViewByName(final String sName){

		// The "##FRAME##" tag is looked up first, so a frame carrying that tag is returned ahead
		// of a view tagged with the plain name.
		View retValue = findViewWithTag("##FRAME##" + sName);
		if(null == retValue)
		{
			retValue = findViewWithTag(sName);
		}
		
		return retValue;
	}
	
	/**
	 * Moves contentView toward GONE or VISIBLE, animating when an animation name is given.
	 * Example: isInvisible true, oldState VISIBLE and animOut set gives the out animation, and the
	 * listener sets GONE when it ends; with the same target and old state nothing happens.
	 */
	public void applyAnimation(Context c, View contentView, String animIn
			, String animOut, boolean isInvisible, int oldState, int msIn, int msOut){

		int newValue = (isInvisible) ? View.GONE : View.VISIBLE;
		if(newValue==oldState)
		{
			return;
		}

		if(!TextUtils.isEmpty(animIn) && !isInvisible)
		{
			// Visibility is set before the in animation starts so the animation can be seen.
			contentView.setVisibility(View.VISIBLE);
			contentView.startAnimation(AnimationFactory.create(
					c, StringUtils.defaultIfEmpty(animIn, "##LEFT_IN##"), msIn));
		}
		else if(!TextUtils.isEmpty(animOut) && oldState != View.GONE)
		{
			// The view stays visible while this plays; HideOnAnimationEndListener applies GONE at
			// the end. This path runs only when the view is not already GONE.
			Animation outAnim = AnimationFactory.create(
					c, StringUtils.defaultIfEmpty(animOut, "##LEFT_OUT##"), msOut);
			outAnim.setAnimationListener(new HideOnAnimationEndListener(
					contentView, View.GONE));
			contentView.startAnimation(outAnim);
		}
		else
		{
			contentView.setVisibility(newValue);
		}
	}

    /**
     * Creates a new pager and empty group lists before the hidden check, so the lists are non-null
     * even when the property is hidden.
     */
    private void buildPager(){
		final Context context = getContext();
		
		groupPager = new EditGroupViewPager(context);
		pageGroups = new ArrayList<String>();
		fixedGroups = new ArrayList<String>();
		if(ViewUtils.isHidden(dataObject,node, propName)) {
			setVisibility(View.GONE);
			return;
		}
		
		// The property value must be an IXoneObject; a null value throws instead of showing an
		// empty frame.
		embeddedObject = (IXoneObject)dataObject.GetPropertyValue(propName);
		if(embeddedObject==null) {
			throw new IllegalArgumentException(
					"Empty data object value for property " + propName);
		}
		
		collection = embeddedObject.getOwnerCollection();
		if(null==collection) {
			throw new IllegalArgumentException(
					"Cannot get owner collection for data object " + embeddedObject);
		}
		// Stores the parent object and property name on the embedded object as variables, so it
		// can reach its embedder.
		embeddedObject.setVariables("INTERNAL_EMBEDDING_OBJECT", dataObject);
		embeddedObject.setVariables("INTERNAL_EMBEDDING_PROPERTY_NAME", propName);

		setVisibility(View.VISIBLE);

		// Must run before createFixedGroups, because applyMargin edits the layout params that this
		// call gives the pager.
		this.applySize();

		// The activity's handler is shared by the adapter and by every fixed group page.
		final EditViewHyper activity = getActivity();
        final Handler uiHandler = activity.getHandler();
		final ViewLayout layout = collection.getViewLayout();
		if(null==layout) {
			throw new NullPointerException("View layout data not found for collection " + collection.getName());
		}
		
		// The layout is reset unless the activity reports isEditViewHyper.
		if(!activity.isEditViewHyper()) {
			layout.reset();
		}
		
		layoutNode = layout.getSection(1).getRootNode();
		layoutNode.bindObject(embeddedObject);
		
		// Filtered groups and groups with a drawer-orientation are skipped; the rest go to
		// fixedGroups when "fixed" parses true, otherwise to pageGroups (a missing value counts as
		// false).
		for (final String k : layoutNode.getChildNames()) {
			LayoutNode group = layoutNode.findChild(k);
			if(group.isFiltered()) {
				continue;
			}

			if(!TextUtils.isEmpty(collection.GroupPropertyValue(k, "drawer-orientation"))) {
				continue;
			}

			
			final String fixed = collection.GroupPropertyValue(k, "fixed");
			if(!StringUtils.parseBoolean(fixed, false)) {
				pageGroups.add(k);
			} else {
				fixedGroups.add(k);
			}
		}
		
		// Fixed containers are added before the pager, so the pager is the last child of this
		// frame.
		createFixedGroups();
		
		final int mw = getMaxScreenWidth();
		final int mh = getMaxScreenHeight();
		final GroupPagerAdapter adapter = new GroupPagerAdapter(uiHandler, embeddedObject, 
				layoutNode, pageGroups, false,
				groupWidth, groupHeight, mw, mh,
				100, 100);
		
		groupPager.setAdapter(adapter);

		addView(groupPager);
		
		created = true;
    }
	
	/**
	 * Hidden property gives GONE. A new non-null value that differs from embeddedObject clears all
	 * children and rebuilds; a null value keeps the old object and only reapplies the size.
	 */
	private void refreshView() {
		
		propName = node.getDescriptor().getPropertyName();
		if(ViewUtils.isHidden(dataObject, node, propName)) {
			setVisibility(View.GONE);
			return;
		}
		
		setVisibility(View.VISIBLE);
		
		final IXoneObject newEmbeddedObject = (IXoneObject)dataObject.GetPropertyValue(propName);
		if(null!=newEmbeddedObject) {
			if(!embeddedObject.equals(newEmbeddedObject)) {
				removeAllViews();
				
				created = false;
				buildPager();
				
				return;
			}
		}
		
		applySize();
	}
	
	 
	/**
	 * Returns the context itself when it is an XoneBaseActivity; otherwise it unwraps
	 * ContextWrapper layers until an Activity is found, or returns the innermost context when none
	 * is.
	 */
	private <T extends ScreenController> T getActivity() {
		Context context = getContext();
		
		if(context instanceof XoneBaseActivity){
			return (T)context;
		}
		
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (T)context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		
		return (T)context;
	}

	private xoneApp getApp() {
		return xoneApp.getInstance();
	}

	private int getMaxScreenWidth() {
		return maxWidth;
	}
	
	private int getMaxScreenHeight() {
		return maxHeight;
	}
	
	
	/**
	 * For each fixed group, builds a LinearLayout container holding a BoundFramePage, sizes it
	 * from the group's width and height, places it by orientation, animates its visibility and
	 * reserves matching space on the pager.
	 */
	private void createFixedGroups() {
		final EditViewHyper activity = getActivity();
        final Handler handler = activity.getHandler();
		final int fxdSize = fixedGroups.size();
		final Context context = getContext();

		// With no fixed groups nothing is added and the pager margins stay as applySize left them.
		if(fxdSize==0) {
			return;
		}
		
		xoneApp app = getApp();
		
		for (int i = 0; i < fxdSize; i++) {
			final String groupId = fixedGroups.get(i);
			// Empty ids and ids missing from the layout are skipped without error.
			if(StringUtils.isEmpty(groupId) || layoutNode.findChild(groupId)==null) {
				continue;
			}

			final String width = collection.GroupPropertyValue(groupId, "width");
			final String height = collection.GroupPropertyValue(groupId, "height");

			final int screenWidth = app.getScreenWidth();
			final int screenHeight = app.getScreenHeight();

			
			int mw = getMaxScreenWidth();
			int mh = getMaxScreenHeight();
			// Missing width or height defaults to "-2", parsed against the screen size with mh (or
			// mw) as both bounds.
			int groupHeight = Utils.parseDimension(context
					, AttributeUtils.getOrDefault(height, "-2"), screenHeight, mh, mh);
			// min-height is read only when the parsed height is negative; otherwise the margin
			// height equals the group height.
			int groupHeightMin = groupHeight<0 ?Utils.parseDimension(context
					, AttributeUtils.getOrDefault(collection.GroupPropertyValue(groupId, "min-height"), "-2")
					, screenHeight, mh, mh) : groupHeight;
			int groupWidth = Utils.parseDimension(context
					, AttributeUtils.getOrDefault(width, "-2"), screenWidth, mw, mw);

			String orientation = collection.GroupPropertyValue(groupId, "orientation");
			if(TextUtils.isEmpty(orientation)) {
				// No orientation means the group sits at the top and reserves a top margin.
				orientation = "top";
			}
			
			
			LinearLayout fixedContainer = new LinearLayout(context);
			fixedContainer.setPadding(0, 0, 0, 0);
			// Container size is the parsed size scaled by columnCount or rowCount.
			LayoutParams lp = new LayoutParams(Utils.scaleDimension(groupWidth, columnCount),
					Utils.scaleDimension(groupHeight, rowCount));
			ViewUtils.applyOrientation(lp, orientation, 0);
			lp.setMargins(0, 0, 0, 0);
			
			this.addView(fixedContainer,lp);
			
			BoundFramePage grp = new BoundFramePage(context);
			LayoutParams innerLp = new LayoutParams(LayoutParams.WRAP_CONTENT
					, LayoutParams.WRAP_CONTENT);
			fixedContainer.addView(grp,innerLp);
			
			// Zero or negative sizes fall back to the maximum. Example: groupWidth -2 gives
			// realGroupWidth = maxWidth.
			int realGroupWidth=(groupWidth>0) ?groupWidth:getMaxScreenWidth();
			int realGroupHeight= (groupHeight>0) ? groupHeight:getMaxScreenHeight();
			
			if(null==embeddedObject) {
				throw new NullPointerException("Error in createFixedGroup(), data object is null");
			}
			
			grp.bindFrame(handler, groupId, layoutNode.findChild(groupId), embeddedObject
							,0, realGroupWidth, realGroupHeight, true
							, 100, 100);

			// The "##GROUP##" tag plus the group id is the same tag pattern refreshGroupsNow uses
			// to find pages.
			grp.setTag(Utils.concat("##GROUP##",  groupId));
			
			LayoutNode childNode = layoutNode.findChild(groupId);
			boolean isInvisible = childNode.isFiltered();
			IXoneCollection dataCollection = embeddedObject.getOwnerCollection();
			
			final String animationIn = dataCollection.GroupPropertyValue(groupId, "animation-in");
			final String animationOut = dataCollection.GroupPropertyValue(groupId, "animation-out");
			// Animation delays default to 600 ms when the property is missing or unparsable.
			final int msIn = NumberUtils.parseInt(dataCollection.GroupPropertyValue(groupId, "animation-in-delay")
					, 600);
			final int msOut = NumberUtils.parseInt(dataCollection.GroupPropertyValue(groupId, "animation-out-delay")
					, 600);
			
			applyAnimation(context, fixedContainer, animationIn, animationOut, isInvisible, grp.getVisibility(), msIn, msOut);

			// The margin uses the unscaled width and groupHeightMin, and is 0 when the group node
			// is filtered.
			applyMargin(orientation, isInvisible, groupWidth, groupHeightMin);
		}
	}
	
	@Override
	public DragMarginCalculator getXoneViewInfo() {
		return new DragMarginCalculator("prop",propName, dataObject);
	}

	/**
	 * Reads width and height from the field properties of propName, parses them within the min and
	 * max bounds, and gives this view and the pager the same size; existing params are changed in
	 * place, otherwise new FrameLayout params are made.
	 */
	private void applySize() {
		String width = dataObject.FieldPropertyValue(propName, "width");
		String height = dataObject.FieldPropertyValue(propName, "height");
		
		xoneApp app = xoneApp.getInstance();
		Context context = getContext();
		final int screenWidth = app.getScreenWidth();
		final int screenHeight = app.getScreenHeight();
		
		groupWidth = Utils.parseDimension(context, width, screenWidth, minWidth, maxWidth);
		groupHeight = Utils.parseDimension(context, height, screenHeight, minHeight, maxHeight);

		//Apply new LayoutParams
		ViewGroup.LayoutParams params = getLayoutParams();
		if(null!=params) {
			params.width  = groupWidth;
			params.height = groupHeight;
		} else {
			params = new LayoutParams(groupWidth, groupHeight);
		}
		
		setLayoutParams(params);

		params = groupPager.getLayoutParams();
		if(null!=params) {
			params.width  = groupWidth;
			params.height = groupHeight;
		} else {
			params = new LayoutParams(groupWidth, groupHeight);
		}

		groupPager.setLayoutParams(params);
	}

	// Leaves room for a fixed group on the side given by its orientation
	public final void applyMargin(String orientation, boolean isInvisible, int gw, int gh) {
		// Each call sets only one side, so fixed groups on different sides add up. Example:
		// "left", visible, gw 120 gives leftMargin 120. Unknown orientations change nothing.
		boolean newParams = false;
		MarginLayoutParams params = (MarginLayoutParams)groupPager.getLayoutParams();
		if(null==params) {
			newParams = true;
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		
		switch (orientation) {
		case "top":
			params.topMargin = (isInvisible) ? 0 : gh;
			break;
		case "bottom":
			params.bottomMargin = (isInvisible) ? 0 : gh;
			break;
		case "left":
			params.leftMargin = (isInvisible) ? 0 : gw;
			break;
		case "right":
			params.rightMargin = (isInvisible) ? 0 : gw;
			break;
		default:
			break;
		}
		
		// Params taken from the pager were edited in place and need no set call.
		if(newParams) {
			groupPager.setLayoutParams(params);
		}
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	/**
	 * Returns the same object as getDataObject.
	 */
	@ScriptAllowed
	public IXoneObject getParentObject() {
		return dataObject;
	}

	/**
	 * A screen registered for dataObject is preferred; otherwise the app's view for that object is
	 * returned.
	 */
	@ScriptAllowed
	public Object getParentView() {
		xoneApp app = getApp();
		ScreenController screen = app.getScreenForObject(dataObject);
		if(null!=screen) {
			return screen;
		}
		return app.getViewForObject(dataObject);
	}

	public IXoneCollection getDataCollection() {
		if(dataObject==null){
			return null;
		}
		return dataObject.getOwnerCollection();
	}

	@Override
	@ScriptAllowed
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("XOne data object view object.");

		IXoneObject od = getDataObject();
		if(null!=od) {
			sb.append("\nData object: ");
			sb.append(od);
		}

		IXoneCollection col = getDataCollection();
		if(null!=col) {
			sb.append("\nData collection: ");
			sb.append(col);
		}

		return sb.toString();
	}


	/**
	 * Maps the pager index to a group name through getPageNameAt.
	 */
	@ScriptAllowed
	public String getCurrentGroup() {
		return getPageNameAt(groupPager.getCurrentItem());
	}


	@Override
	public PropertyDescriptor getCssItem() {
		return propertyDescriptor;
	}


	@Override
	public String getPropName() {
		return propName;
	}

	/**
	 * Counts only unfiltered page groups. Example: pageGroups [A, B, C] with B filtered and
	 * position 1 gives C's property name; a position past the end gives "".
	 */
	private String getPageNameAt(int position) {
		int currPos = 0;
		for (int i = 0; i < pageGroups.size(); i++) {
			LayoutNode child = layoutNode.findChild(pageGroups.get(i));
			if(!child.isFiltered()) {
				if(position==currPos) {
					return child.getDescriptor().getPropertyName();
				}
				
				currPos++;
			}
		}

		return "";
	}

	@Override
	public boolean isCreated() {
		return created;
	}


	/**
	 * Runs on the calling thread; refreshGroupsOnUi posts the same work to the UI thread.
	 */
	public final void refreshGroups(final Set<String> groupIds) {
		refreshGroupsNow(groupIds);
	}

	public void refreshGroupsOnUi(final Set<String> groupIds) {
		UiThreadRunner.runOnUiThread(() -> refreshGroups(groupIds));
	}

	/**
	 * Null or empty ids refresh every page group; otherwise each name is resolved from layoutNode
	 * and unknown names are skipped.
	 */
	public final void refreshGroupsNow(final Set<String> groupIds) {


		Set<String> groupsToRefresh = new HashSet<>();
		if(groupIds==null || groupIds.isEmpty()) {
			groupsToRefresh.addAll(pageGroups);
		} else {
			for (String s : groupIds) {
				LayoutNode ln = ViewLayout.findNode(layoutNode, s);
				if(null == ln) {
					continue;
				}
				// Pages are tagged by descriptor id, so each name is turned into its id before
				// lookup.
				String id = String.valueOf(ln.getDescriptor().getId());
				if(TextUtils.isEmpty(id)) {
					throw new IllegalArgumentException("Empty group id");
				}

				groupsToRefresh.add(id);
			}
		}

		Context context = getContext();
		for (String groupId : groupsToRefresh) {
			final String tag = Utils.concat("##GROUP##", groupId);
			// Pages the pager has not created as views are not found and are skipped.
			final PageGroupLayout pn = (PageGroupLayout)groupPager.findViewWithTag(tag);
			if(null == pn) {
				continue;
			}
			final LayoutNode n = layoutNode.findChild(groupId);
			try {
				// The caller's original groupIds, not the resolved ids, are passed down; any
				// failure is rethrown wrapped.
				pn.refreshPages(context, n, minWidth,
						minHeight, false, groupIds, columnCount, rowCount);
			} catch (final Exception ex) {
				throw ExceptionWrapper.wrap(ex);
			}
		}

	}

	/**
	 * Does nothing in FullAuto mode. No arguments refresh all groups; one argument is split on
	 * commas; several are taken one name each. Example: "a,b,a" gives {a, b} in that order.
	 */
	@ScriptAllowed
	public void refresh(final Object... args) {
		if(AutoMode.FullAuto == getApp().getAutoMode()) {
			return;
		}
		
		final Set<String> groupIds = new LinkedHashSet<>();
		if(null==args || args.length==0) {


		} else if(args.length==1) {
			final String groupCsv = StringUtils.asString(args[0]);
			final String[] groupIdsArr = groupCsv.split(",");
			for (final String s : groupIdsArr) {
				groupIds.add(XoneGlobalUI.cleanScriptStringValue(s));
			}
		} else {
			for (final Object o : args) {
				final String s = StringUtils.asString(o);
				groupIds.add(XoneGlobalUI.cleanScriptStringValue(s));
			}
		}

		// Checked after parsing, so a view that was never built throws instead of posting work.
		if(null==layoutNode) {
			throw new IllegalStateException("Data object view " + propName + " not created yet");
		}

		refreshGroupsOnUi(groupIds);
	}

	/**
	 * Requires 1 to 5 non-null arguments but uses only the first, matching it against the property
	 * names of unfiltered page groups; fixed groups are never found.
	 */
	@ScriptAllowed
	public void showGroup(final Object... args) {
		Utils.checkNotNullArguments("ShowGroup", args);
		Utils.checkArgumentsCount("ShowGroup", args, 1, 5);
		
		final String groupName = StringUtils.asStringOrDefault(args[0], "");
		if(TextUtils.isEmpty(groupName)){
			throw new IllegalArgumentException(new StringBuilder("ShowGroup").append("(): Empty group ID argument").toString());
		}
		
		final String groupId = groupName;
		final int pageNumber = indexOfGroup(groupId);
		if(pageNumber < 0) {
			throw new IllegalArgumentException(new StringBuilder("ShowGroup").append("(): Group ").append(groupId).append(" not found").toString());
		}
		groupPager.setCurrentItem(pageNumber);
	}
	
	/**
	 * Uses the same counting as getPageNameAt, so the two are inverses; returns -1 when no
	 * unfiltered page group has the name.
	 */
	private int indexOfGroup(String name){
		int currPos = 0;
		for (int i = 0; i < pageGroups.size(); i++) {
			LayoutNode child = layoutNode.findChild(pageGroups.get(i));
			if(!child.isFiltered()) {
				if(name.equals(child.getDescriptor().getPropertyName())) {
					return currPos;
				}
				currPos++;
			}
		}
		
		return -1;
	}
}

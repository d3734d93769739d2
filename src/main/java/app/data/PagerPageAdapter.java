/*
 * Supplies a ViewPager with one ContentFramePage per item, sized once at construction from the
 * collection's width and height properties. instantiateItem asks the host for more records near
 * its last loaded index and records the position as a section label. It then builds, initializes
 * and loads a new frame, tags it with the item's template key and adds it to the container;
 * destroyItem removes it again. getItemPosition makes the pager rebuild pages whose item has left
 * items or is flagged as shown. The item at selectedPosition is the editable one, and readOnly
 * decides whether the admin button appears.
 */
package app.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;

import com.pelvera.android.framework.FrameworkTools;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;


import app.list.CachedListItem;

import androidx.viewpager.widget.PagerAdapter;

import layout.LayoutNode;

/**
 * Pager adapter that shows each item of a collection as a ContentFramePage.
 * The cell size is computed from the collection's "cell-width" and "cell-height" properties.
 */
public final class PagerPageAdapter extends PagerAdapter implements SectionIndexer, ItemAdapter {
/**
 * Context, app and every size field must be set before computeCellSize, which reads them all.
 */
public PagerPageAdapter(Context cntxt, xoneApp app2, IXoneCollection collection2, LayoutNode pattern, ObjectListView objectList, boolean readOnly, int nSelectedPosition,
                        int maxWidth2, int maxHeight2, int columnSpacing2, int rowSpacing2, int marginX, int marginY, int spacing, boolean spaced) {
  collection = collection2;
  layoutSettings = pattern;
  host = objectList;
  this.readOnly = readOnly;
  context = cntxt;
  app = app2;
  selectedPosition = nSelectedPosition;
  
  maxWidth = maxWidth2;
  maxHeight = maxHeight2;
  columnSpacing = columnSpacing2;
  rowSpacing = rowSpacing2;
  
  this.marginX = marginX;
  this.marginY = marginY;
  
  this.spacing = spacing;
  
  this.spaced = spaced;

  computeCellSize();
}

/**
 * When spaced is set, spacing is subtracted from the computed cell width.
 */
public final int spacing;
public final boolean spaced;

/**
 * maxWidth and maxHeight are the fallback load size and the clamp; columnSpacing and rowSpacing go
 * to dimension conversion and to frame init.
 */
public final int    maxWidth,
                    maxHeight,
                    columnSpacing,
                    rowSpacing;
public final int marginX, marginY;

/**
 * Computed once; cellWidth and cellHeight keep the raw strings, whose emptiness picks the load
 * size.
 */
public int cellWidthPx, cellHeightPx;
public String cellWidth;
public String cellHeight;
/**
 * Positions as decimal strings, added once each by instantiateItem; getPositionForSection parses
 * them back.
 */
public final List sectionLabels = new ArrayList<>();

/**
 * Copy-on-write, so setProperty's iteration sees a snapshot while addItem runs.
 */
public final List items = new CopyOnWriteArrayList<>();

public final IXoneCollection collection;

public final Context context;
public final xoneApp app;
public final ObjectListView host;
public final boolean readOnly;
public int selectedPosition;
public final LayoutNode layoutSettings;

@Override
public boolean hasNoItems() {
  return false;
}

@Override
public void removeAt(int index) {
  throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + PagerPageAdapter.class.getSimpleName());
}

@Override
public void clear() {
  items.clear();
  // The notification makes the pager call getItemPosition for its pages; with items empty, each
  // frame page gets POSITION_NONE.
  notifyDataSetChanged();
}

@Override
public void destroyItem(ViewGroup container, int position, Object object) {
  // The object is the view that instantiateItem added and returned.
  container.removeView((View)object);
}

@Override
public int size() {
  return getCount();
}

public boolean hasItemAt (final int nPosition) {
  if (nPosition < 0 || items == null || items.isEmpty())
    return false;

  return nPosition < items.size();
}

@Override
public int getCount() {
  if (items == null)
    return 0;
    
  return items.size();
}

@Override
public int getPositionForSection(int position) {
  // With labels ["0","5","3"], section 2 gives 3; an index outside the list throws
  // IndexOutOfBoundsException.
  return Integer.parseInt((String) sectionLabels.get(position));
}

@Override
public int getSectionForPosition(int position) {
  return 0;
}

@Override
public Object[] getSections() {
  return sectionLabels.toArray();
}

@Override
public void setSelectedIndex(int nIndex) {
  throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + PagerPageAdapter.class.getSimpleName());
}

@Override
public Object instantiateItem(ViewGroup container, int position) {
  try {
    // With last loaded index 20, position 17 triggers a fetch and 16 does not.
    if (!host.getRecordsEof() && (position > (host.getLastIndexObjectView() - 4)) && !host.getIsListViewRefreshing()) {
      host.getMoreRecords();
    }

    if (items == null) {
      throw new NullPointerException("List item data not found");
    }
    
    if (!sectionLabels.contains(String.valueOf(position)))
      sectionLabels.add(String.valueOf(position));

    // The placeholder is returned without being added to the container.
    if (position >= items.size())
      return createPlaceholderView();

    final XoneBaseView item = (XoneBaseView) items.get(position);
    if (item == null)
      return createPlaceholderView();

    item.setEditable(position == selectedPosition);
    
    // The key is the type, or the padding when the type is empty; it becomes the view's tag, which
    // rebindView checks with equals.
    final Object template = StringUtils.isNullOrEmpty(item.getType()) ? item.getPadding() : item.getType();

    // cellWidthPx is used only when cell-width itself was given; otherwise maxWidth is the load
    // size.
    final int nWidth;
    if (!TextUtils.isEmpty(cellWidth))
      nWidth = cellWidthPx;
    else
      nWidth = maxWidth;
    
    final int nHeight;
    if (!TextUtils.isEmpty(cellHeight))
      nHeight = cellHeightPx;
    else
      nHeight = maxHeight;

    // A new frame is created on every call; the pager keeps no recycled views here.
    ContentFramePage result = ContentFramePage.createFrame(context, layoutSettings.isTemplate());
    
    result.init(app.getMainHandler(), layoutSettings, (WebInteractionListener) host, template, columnSpacing, rowSpacing, 1, false, true, marginX, marginY);

    if (result.isLoaded()) {
      PropertyDescriptor pageTitle = item.findChildView(layoutSettings.getForm().getName());
      boolean showAdminButton = !readOnly;
      result.refreshFrame((IXoneObject) item, pageTitle, showAdminButton, 1, marginX, marginY, null);
    } else {
      PropertyDescriptor pageTitle = item.findChildView(layoutSettings.getForm().getName());
      boolean showAdminButton = !readOnly;
      result.load((IXoneObject) item, pageTitle, nWidth, nHeight, showAdminButton, marginX, marginY, true);
    }

    View view = result;
    view.setTag(template);

    String path = Utils.resolveFilePath(xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(), host.getCellBackgroundImage(), false);
    if (!TextUtils.isEmpty(path))
      view.setBackground(Drawable.createFromPath(path));

    // Every page gets the same id from the app.
    view.setId(app.getId());

    container.setPadding(0, 0, 0, 0);
    // The returned object is the page view itself, which isViewFromObject relies on.
    container.addView(view);
    return view;
  } catch (Exception ex) {
    // Failures are shown by the host and replaced by a placeholder, so instantiateItem does not
    // throw.
    host.showError(ex);
    return createPlaceholderView();
  }
}

@Override
public boolean isViewFromObject(View view, Object object) {
  return view.equals(object);
}

@Override
public void insertItemAt(XoneBaseView item, int position) {
  throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + PagerPageAdapter.class.getSimpleName());
}

private void computeCellSize() {
  // cell-width
  cellWidth = collection.CollPropertyValue("cell-width");
  final String sListWidth = collection.CollPropertyValue("width");
  String cellWidthOrListWidth = AttributeUtils.firstNonEmpty(cellWidth, sListWidth, "100%");
  
  if(cellWidthOrListWidth == null)
    cellWidthOrListWidth = "";

  final String w = cellWidthOrListWidth.trim();
  
  // A cell-width of "100%" is passed on as MATCH_PARENT
  final String calculatedWidth = (w.compareTo("100%") == 0) ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : w;
  
  // Width falls back through cell-width, the collection "width" and "100%", and is converted with
  // the theme id, maxWidth and columnSpacing.
  cellWidthPx = Utils.getDimensionPxWithBaseAll(context, calculatedWidth, app.getThemeId(), maxWidth, columnSpacing);
  
  // When spaced, a cell as wide as the pager is made 2 pixels narrower
  if((cellWidthPx > 0) && (cellWidthPx >= maxWidth) && (maxWidth > 0) && spaced)
    cellWidthPx = maxWidth - 2;

  // With maxWidth 360, spacing 8 and spaced set, a computed 360 becomes 358 and then 350.
  if (spaced)
    cellWidthPx -= spacing;  

  // cell-height
  cellHeight = collection.CollPropertyValue("cell-height");
  final String sHeight = AttributeUtils.firstNonEmpty(cellHeight, collection.CollPropertyValue("height"), "-2");

  final String calculatedHeight = AttributeUtils.firstNonEmpty(sHeight, String.valueOf(!"90%".equals(sHeight) ? -2 : -1));
  cellHeightPx = Utils.getDimensionPxWithBaseAll(context, calculatedHeight, app.getVersionCode(), maxHeight, rowSpacing);

  // With maxHeight 300, a computed 500 becomes 300; non-positive results stay unchanged.
  if((cellHeightPx > 0) && (cellHeightPx > maxHeight) && (maxHeight > 0))
    cellHeightPx = maxHeight;
}

public void setSelectedPosition(int selectedPosition) {
  this.selectedPosition = selectedPosition;
}

private View createPlaceholderView() {
  return new View(context);
}

@Override
public void setProperty(final Object objectId, final String propertyName, final Object newValue) {
  // Only the first matching CachedListItem is updated, and no page is refreshed.
  for(XoneBaseView item : (List<XoneBaseView>) items)
    if((item instanceof CachedListItem) && ((CachedListItem)item).matchesId(objectId)) {
      ((IXoneObject)item).SetPropertyValue(propertyName, newValue);
      break;
    }
}

/**
 * Clears focus from an EditText inside the view, with no readiness check on the host.
 */
private static void clearEditFocus(View view) {
  if (view == null)
    return;

  View currentFocus = view.findFocus();
  if (currentFocus instanceof EditText)
    currentFocus.clearFocus();
}

 /**
  * Throws IllegalArgumentException when the position is past items, and NullPointerException when
  * the item is null or the tag differs from its key.
  */
 public void rebindView(final int nPosition, View view) {
  clearEditFocus(view);

  if (nPosition >= items.size())
    throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + items.size());

  final XoneBaseView item = (XoneBaseView) items.get(nPosition);

  if (item == null)
    throw new NullPointerException("Cannot find list item data for position " + nPosition);

  item.setEditable(nPosition == selectedPosition);

  String type = item.getType();
  final Object template = StringUtils.isNullOrEmpty(type) ? Integer.valueOf(item.getPadding()) : type;

  // The tag is compared by value against a freshly taken key.
  if (!template.equals(view.getTag()))
    throw new NullPointerException("Cannot find list item data for position " + nPosition);

  PropertyDescriptor pageTitle = item.findChildView(layoutSettings.getForm().getName());
  boolean showAdminButton = !readOnly;
  ((ContentFramePage) view).refreshFrame((IXoneObject) item, pageTitle, showAdminButton, 1, marginX, marginY, null);

  String path = Utils.resolveFilePath(xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(), host.getCellBackgroundImage(), false);
  if (!TextUtils.isEmpty(path)) 
    view.setBackground(Drawable.createFromPath(path));
}

@Override
public XoneBaseView getItem(final int nPosition) {
  return (XoneBaseView) items.get(nPosition);
}

@Override
public void addItem(XoneBaseView item) {
  if (Utils.isMainThread())
    FrameworkTools.addItem(context, this, items, item, true);
  else
    UiThreadRunner.runOnUiThread(() -> addItemNow(item));
}

/**
 * The body that addItem posts to the UI thread from other threads.
 */
private void addItemNow(XoneBaseView item) {
  FrameworkTools.addItem(context, this, items, item, true);
}

/* Pages of removed items, or of items flagged as shown, are reported as changed; the flag is then cleared */
@Override
public int getItemPosition(Object object) {
  if (!(object instanceof ContentFramePage))
    return super.getItemPosition(object);

  ContentFramePage page = (ContentFramePage)object;
  // A page whose data object is not an XoneBaseView keeps PagerAdapter's default answer,
  // POSITION_UNCHANGED.
  IXoneObject pageDataObject = page.getDataObject();

  if (!(pageDataObject instanceof XoneBaseView))
    return super.getItemPosition(object);

  XoneBaseView item = (XoneBaseView) pageDataObject;

  // contains compares with equals, so a page is dropped once its item is no longer in items.
  if (!items.contains(item))
    return POSITION_NONE; 
  
  if (item.isShown()) {
    item.setVisible(false);
    return POSITION_NONE;
  } else
    return POSITION_UNCHANGED;
}
}

/*
 * Adapts a list of XoneBaseView items into ContentFramePage cells for an AdapterView host, and
 * sizes every cell once, at construction, from the collection's width and height properties.
 * getView asks the host for more records when the requested position nears the host's last loaded
 * index, and records each position as a section label. It then either rebinds a recycled view
 * whose tag matches the item's template key, or initializes and loads a frame and sets its tag,
 * background, id and layout parameters. addItem runs FrameworkTools.addItem directly on the main
 * thread and otherwise posts addItemNow through UiThreadRunner. currentPosition picks the single
 * editable item, and pushPosition keeps its earlier values in positionHistory.
 */
package app.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import activitysupport.AppContext;
import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.Ready;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;


import app.list.CachedListItem;

import layout.LayoutNode;

/**
 * Adapter that shows each item of a collection as a ContentFramePage.
 * The cell size is computed from the collection's "cell-width" and "cell-height" properties.
 */
public final class PageListAdapter extends BaseAdapter implements SectionIndexer, ItemAdapter {
public PageListAdapter(Context cntxt, IXoneCollection collection2, LayoutNode formPattern, ObjectListView xoneList, boolean readOnly, int selectedPosition,
          int maxWidth2, int maxHeight2, int horizontalSpacing, int verticalSpacing, int marginX, int marginY, int spacing2, boolean spaced2) {
  collection = collection2;
  layoutSettings = formPattern;
  host = xoneList;
  setEditInRow(readOnly);
  context = cntxt;
  currentPosition = selectedPosition;
  positionHistory = new ArrayList<>();
  maxWidth = maxWidth2;
  maxHeight = maxHeight2;
  widthPadding = horizontalSpacing;
  heightPadding = verticalSpacing;
  pageOptionW = marginX;
  pageOptionX = marginY;
  spacing = spacing2;
  spaced = spaced2;

  // computeCellSize reads context, collection and every size field assigned above, so it must stay
  // the last step; called earlier it would see zeros and nulls.
  computeCellSize();
}


/**
 * maxWidth and maxHeight are the fallback load size when no cell-width or cell-height is set, and
 * the clamp for computed sizes; the paddings go to dimension conversion and to every frame init.
 */
public final int  maxWidth,
                  maxHeight,
                  widthPadding,
                  heightPadding;
/**
 * Hold the constructor's marginX and marginY and are passed unchanged to every init, load and
 * refreshFrame call.
 */
public final int  pageOptionW, pageOptionX;

/**
 * Pixel sizes from computeCellSize, applied as layout params to every cell and used as the load
 * size only when the matching raw property string is non-empty.
 */
public int cellWidthPx, cellHeightPx;
/**
 * Raw "cell-width" value; getView checks only whether it is empty, to choose between cellWidthPx
 * and maxWidth.
 */
public String cellWidth;
public String cellHeight;
public final LayoutNode layoutSettings;
public final ObjectListView host;

/**
 * Positions as decimal strings, in the order getView first saw them, with no duplicates;
 * getPositionForSection parses them back to ints.
 */
public final List sectionLabels = new ArrayList<>();

/**
 * Iterators of a CopyOnWriteArrayList work on a snapshot, so the loop in setProperty does not
 * throw ConcurrentModificationException when items are added meanwhile.
 */
public final List items = new CopyOnWriteArrayList<>();
public final IXoneCollection collection;
/**
 * Strings of earlier currentPosition values, appended by pushPosition and emptied only by
 * clearPositionHistory.
 */
public final List positionHistory;
/**
 * Positions for which isEnabled answers false; kept as boxed Integers, so add and remove match by
 * value.
 */
public final Set disabledPositions = new HashSet<>();

/**
 * Read and written only through isEditInRow and setEditInRow; the admin button is shown when it is
 * false.
 */
public boolean readOnly;
public int selectedPosition;
public int currentPosition;
/**
 * Highest position that has started its cell animation; it starts at 0 and the test is strict, so
 * position 0 does not start it.
 */
public int lastShownPosition;
public final boolean spaced;

public final Context context;
public final int spacing;

@Override 
public boolean areAllItemsEnabled() {
  // Returning false makes list views query isEnabled per position, which is how disabledPositions
  // takes effect.
  return false;
}

@Override 
public boolean hasNoItems() {
  // Answers false whatever items holds; getCount or hasItemAt give the real state.
  return false;
}

@Override 
public void clear() {
  items.clear();
}

@Override
public void setSelectedIndex(int nIndex) {
  // Selection is changed through setSelectedPosition or pushPosition; this method always throws.
  throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + PageListAdapter.class.getSimpleName());
}

@Override
public int size() {
  return getCount();
}

@Override
public int getPositionForSection(int position) {
  // Parses the label at that section index back into a position: with labels ["0","5","3"],
  // section 2 gives 3. An index outside sectionLabels throws IndexOutOfBoundsException.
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
public long getItemId (final int nPosition) {
  // The id is the position itself, so an item's id changes if its position changes.
  return nPosition;
}

@Override
public View getView(final int nPosition, View view, final ViewGroup viewgroup) {
  try {
    // With last loaded index 20, position 17 triggers a fetch (17 > 16) and 16 does not; nothing
    // is fetched at end of records or during a refresh.
    if (!host.getRecordsEof() && (nPosition > (host.getLastIndexObjectView() - 4)) && !host.getIsListViewRefreshing())
      host.getMoreRecords();

    final String sIndex = String.valueOf(nPosition);
    if (!sectionLabels.contains(sIndex))
      sectionLabels.add(sIndex);

    // Focus leaves any EditText in the recycled view before the view is reused for another item.
    clearEditFocus(view);

    // A position not yet backed by items yields a plain placeholder View rather than an exception.
    if (nPosition >= items.size())
      return createPlaceholderView();

    final XoneBaseView item = (XoneBaseView) items.get(nPosition);
      
    if (item == null)
      return createPlaceholderView();

    item.setEditable(nPosition == currentPosition);
    // The template key is the item's type, or its padding when the type is empty. It is compared
    // by reference with the recycled view's tag, and a match takes the rebindView path.
    final Object template = StringUtils.isNullOrEmpty(item.getType()) ? item.getPadding() : item.getType();

    if ((view != null) && (template == view.getTag()))
      return rebindView(nPosition, view);

    // The fresh-load width is cellWidthPx only when cell-width was given; a width taken from the
    // list "width" property still loads at maxWidth.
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

    final ContentFramePage result;
    // A recycled ContentFramePage is reused even when its template differs, because init()
    // below resets it.
    if (view instanceof ContentFramePage)
      result = (ContentFramePage) view;
    else {
      final boolean bIsTemplate = layoutSettings.isTemplate();
      result = ContentFramePage.createFrame(context, bIsTemplate);
    }
    
    final AppContext appContext = getAppContext();

    // init runs on every non-rebind call, for reused and new frames alike, before the frame is
    // loaded or refreshed.
    result.init(appContext.getMainHandler(), layoutSettings, (WebInteractionListener) host, template,  widthPadding, heightPadding, 1, false, true, pageOptionW, pageOptionX);

    PropertyDescriptor pageTitle = item.findChildView(layoutSettings.getForm().getName());
    boolean showAdminButton = !isEditInRow();
    
    // A frame that is already loaded only receives the new item; an unloaded one is loaded at
    // nWidth by nHeight.
    if (result.isLoaded())
      result.refreshFrame((IXoneObject) item, pageTitle, showAdminButton, 1, pageOptionW, pageOptionX, null);
    else
      result.load((IXoneObject) item, pageTitle, nWidth, nHeight, showAdminButton, pageOptionW, pageOptionX, true);

    // The tag is set after loading, so the next getView for this view can match the template key
    // and rebind it.
    result.setTag(template);
    
    // The background image path is resolved on every call; an empty path leaves the current
    // background in place.
    final String path = Utils.resolveFilePath(appContext.getUserAgent(), appContext.getAppFilesPath(), host.getCellBackgroundImage(), false);
    if (!TextUtils.isEmpty(path)) 
      result.setBackground(Drawable.createFromPath(path));

    result.setId(appContext.getId());

    // The parent's padding is reset to zero on every call.
    viewgroup.setPadding(0, 0, 0, 0);

    applyLayoutParams(viewgroup, result);

    // The cell animation starts only for positions beyond the furthest shown so far. Scrolling
    // back does not start it again until resetLastShownPosition().
    markPageShown(result, nPosition);

    return result;
  } catch (Exception ex) {
    // Any exception is reported to the host and replaced by a placeholder, so getView itself does
    // not throw.
    reportError(ex);
    return createPlaceholderView();
  }
}

/**
 * Neither disableItem nor enableItem calls notifyDataSetChanged; the change shows the next time
 * the list asks isEnabled.
 */
public void disableItem(int nPosition) {
  disabledPositions.add(nPosition);
}

@Override
public void addItem(XoneBaseView item) {
  if (Utils.isMainThread())
    FrameworkTools.addItem(context, this, items, item, true);
  else
    UiThreadRunner.runOnUiThread(() -> addItemNow(item));
}

@Override
public XoneBaseView getItem(final int nPosition) {
  return (XoneBaseView) items.get(nPosition);
}

@Override
public boolean isEnabled(int nPosition) {
  if (disabledPositions.contains(nPosition))
    return false;
  
  return super.isEnabled(nPosition);
}

/**
 * With currentPosition 2, pushPosition(5) leaves history ["2"] and currentPosition 5; no redraw is
 * requested.
 */
public void pushPosition(final int nNewPosition) {
  positionHistory.add(String.valueOf(currentPosition));
  currentPosition = nNewPosition;
}

public void clearPositionHistory() {
  positionHistory.clear();
}

@Override
public void removeAt(int index) {
  throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + PageListAdapter.class.getSimpleName());
}

/**
 * True only when 0 <= nPosition < items.size().
 */
public boolean hasItemAt (final int nPosition) {
  if (nPosition < 0)
    return false;

  if (items.isEmpty())
    return false;

  return nPosition < items.size();
}

@Override
public int getCount() {
  return items.size();
}

/**
 * A null throwable is ignored; any other is shown by the host.
 */
private void reportError (Throwable t) {
  if (t == null) {
    return;
  }

  host.showError(t);
}

/**
 * Returns the live list, so changes made by the caller affect this adapter.
 */
public List getPositionHistory() {
  return positionHistory;
}

public int getSelectedPosition() {
  return selectedPosition;
}

@Override
public void insertItemAt(XoneBaseView item, int position) {
  throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + PageListAdapter.class.getSimpleName());
}

public int getCurrentPosition() {
  return currentPosition;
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
  
  // The chosen width string becomes pixels, with the app theme id, maxWidth as base and
  // widthPadding.
  cellWidthPx = Utils.getDimensionPxWithBaseAll(context, calculatedWidth, getAppContext().getThemeId(), maxWidth, widthPadding);
  
  // When spaced, a cell as wide as the list is made 2 pixels narrower
  if((cellWidthPx > 0) && (cellWidthPx >= maxWidth) && (maxWidth > 0) && spaced)
    cellWidthPx = maxWidth - 2;

  // With maxWidth 400, spacing 10 and spaced set, a computed 400 becomes 398 and then 388.
  if (spaced)
    cellWidthPx -= spacing;

  // cell-height
  cellHeight = collection.CollPropertyValue("cell-height");
  // The height falls back through cell-height, the collection "height" and finally "-2".
  final String sHeight = AttributeUtils.firstNonEmpty(cellHeight, collection.CollPropertyValue("height"), "-2");

  final String calculatedHeight = AttributeUtils.firstNonEmpty(sHeight, String.valueOf(!"90%".equals(sHeight) ? -2 : -1));
  cellHeightPx = Utils.getDimensionPxWithBaseAll(context, calculatedHeight, getAppContext().getVersionCode(), maxHeight, heightPadding);

  // With maxHeight 300, a computed 500 becomes 300; results that are zero or negative are kept as
  // they are.
  if((cellHeightPx > 0) && (cellHeightPx > maxHeight) && (maxHeight > 0))
    cellHeightPx = maxHeight;
}

/**
 * The application context must be an AppContext, or the cast throws ClassCastException.
 */
public final AppContext getAppContext() {
  return (AppContext)context.getApplicationContext();
}

 public boolean isEditInRow() {
  return readOnly;
}

public void setSelectedPosition(int nPosition) {
  this.selectedPosition = nPosition;
}

private View createPlaceholderView() {
  return new View(context);
}

@Override
public void setProperty(final Object objectId, final String propertyName, final Object newValue) {
  // Only the first CachedListItem whose id matches is updated; no redraw is requested.
  for(XoneBaseView item : (List<XoneBaseView>) items)
    if((item instanceof CachedListItem) && ((CachedListItem)item).matchesId(objectId)) {
      ((IXoneObject)item).SetPropertyValue(propertyName, newValue);
      break;
    }
}

private void clearEditFocus(View view) {
  if (view == null)
    return;

  View currentFocus = view.findFocus();
  if (!(currentFocus instanceof EditText))
    return;

  // For a host that implements Ready, focus is cleared only once it reports ready; any other host
  // clears it at once.
  if (host instanceof Ready) {
    if (((Ready)host).isReady()) {
      currentFocus.clearFocus();
    }
  } else {
      currentFocus.clearFocus();
  }
}

public void resetLastShownPosition() {
  lastShownPosition = 0;
}

public final void markPageShown(final ContentFramePage page,
                           final int position) {
  if (position > lastShownPosition) {
    page.startCellAnimation();
    lastShownPosition = position;
  }
}

public final void applyLayoutParams(final View group, final View result) {
  // Whether or not params exist, a new object sized cellWidthPx by cellHeightPx is set:
  // Gallery.LayoutParams under a Gallery and AbsListView.LayoutParams under any other parent.
  ViewGroup.LayoutParams params = result.getLayoutParams();

  if (params != null) {
    params.width = cellWidthPx;
    params.height = cellHeightPx;

    ViewGroup.LayoutParams newParams;
    if (group instanceof Gallery)
      newParams = new Gallery.LayoutParams(params.width, params.height);
    else if (group instanceof GridView)
      newParams = new AbsListView.LayoutParams(params.width, params.height);
    else if (group instanceof LinearLayout)
      newParams = new AbsListView.LayoutParams(params.width, params.height);
    else
      newParams = new AbsListView.LayoutParams(params.width, params.height);
    params = newParams;     
  } else {
    if (group instanceof Gallery)
      params = new Gallery.LayoutParams(cellWidthPx, cellHeightPx);
    else if (group instanceof GridView)
      params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
    else if (group instanceof LinearLayout)
      params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
    else
      params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
  }

  result.setLayoutParams(params);
}

/**
 * Expects a ContentFramePage tagged with the item's key. It throws IllegalArgumentException when
 * the position is past items, and NullPointerException when the item is null or the key differs;
 * getView catches these.
 */
public View rebindView(final int nPosition, View view) {
  clearEditFocus(view);

  if (nPosition >= items.size())
    throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + items.size());

  final XoneBaseView item = (XoneBaseView) items.get(nPosition);

  if (item == null)
    throw new NullPointerException("Cannot find list item data for position " + nPosition);

  item.setEditable(nPosition == currentPosition);

  // The key is compared here with equals, so the boxed padding matches by value.
  final Object template = StringUtils.isNullOrEmpty(item.getType()) ? Integer.valueOf(item.getPadding()) : item.getType();

  if (!template.equals(view.getTag()))
    throw new NullPointerException("Cannot find list item data for position " + nPosition);

  final ContentFramePage result = (ContentFramePage)view;

  PropertyDescriptor pageTitle = item.findChildView(layoutSettings.getForm().getName());
  boolean showAdminButton = !isEditInRow();
  
  if (TextUtils.isEmpty(cellHeight))
    result.refreshFrame((IXoneObject) item, pageTitle, showAdminButton, 1, pageOptionW, pageOptionX, null);
  else
    result.refreshFrame((IXoneObject) item, pageTitle, showAdminButton, 1, pageOptionW, pageOptionX, null);
  
  // The background path comes from the xoneApp singleton rather than the AppContext.
  final String path = Utils.resolveFilePath(xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(), host.getCellBackgroundImage(), false);
  if (!TextUtils.isEmpty(path)) 
    view.setBackground(Drawable.createFromPath(path));

  return view;
}

/**
 * The body that addItem posts to the UI thread when it is called from another thread.
 */
public final void addItemNow(XoneBaseView item) {
  FrameworkTools.addItem(context, this, items, item, true);
}

public void enableItem(int position) {
  disabledPositions.remove(position);
}

public void setEditInRow(boolean readOnly) {
  this.readOnly = readOnly;
}
}

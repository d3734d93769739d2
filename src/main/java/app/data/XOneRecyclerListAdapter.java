/*
 * Adapts the rows of an IXoneCollection to a RecyclerView, showing each row as a ContentFramePage
 * inside a CellHolder. Cell width and height are worked out once in the constructor from the
 * collection's properties. Binding runs onBindViewHolder, then bindItemView, which asks for more
 * records near the end, records section names and calls bindCell and then animateEntry; bindCell
 * either loads the frame or hands off to rebindView for a light refresh. A click runs a
 * ContentItemCallback through AsyncTaskRunner, and a long click shows an options dialog built from
 * the collection mask whose choices open an edit activity or remove the row. Mutations from
 * background threads are posted to the UI thread so the list and its notifications change
 * together.
 */
package app.data;

import holders.CellHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import activitysupport.AppContext;
import activitysupport.ItemAdapter;
import activitysupport.PropertyDescriptor;
import activitysupport.XoneBaseView;

import app.animation.AnimationFactory;
import app.list.CachedListItem;
import app.list.ColumnMaps;
import app.ui.callbacks.ContentItemCallback;

import com.pelvera.android.framework.FrameworkTools;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.ResStrings;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import dialogs.DialogFactory;

import tasks.AsyncTaskRunner;
import threading.UiThreadRunner;

import utils.StringUtils;

import interaction.ClickHandler;

import layout.LayoutNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataObject;

/**
 * Section names are bound positions stored as strings, so the SectionIndexer maps a section back
 * to a list position.
 */
public final class XOneRecyclerListAdapter extends RecyclerView.Adapter implements SectionIndexer, ItemAdapter, ClickHandler
{
   /**
    * Used for strings, dialogs and animations; addItem casts it to FragmentActivity and
    * showOptionsDialog casts it to Activity, so it must be an activity context.
    */
   public final Context context;

   /**
    * Read for the cell-width, width, cell-height and height properties and used to build the
    * ColumnMaps of new rows.
    */
   public final IXoneCollection collection;

   /**
    * The root node's name selects the child view of each item when its frame is loaded or
    * refreshed.
    */
   public final LayoutNode dataSource;

   /**
    * The owning control; it supplies the paging state, edit masks, long-press hook and error
    * reporting.
    */
   public final XOneContentRecyclerView recyclerView;

   /**
    * Passed negated to the frame load and refresh calls as their read-only flag.
    */
   public boolean editable;

   /**
    * Fallback cell width when no cell-width is set, and the cap on itemWidth when padding is
    * enabled.
    */
   public final int maxWidth;

   public final int maxHeight;

   public final int minWidth;

   public final int minHeight;

   public final int marginX;

   public final int marginY;

   public final int padding;

   public final boolean paddingEnabled;

   /**
    * A copy-on-write list, so the loops in setProperty and removeByObject cannot throw
    * ConcurrentModificationException while another thread changes the list; each change copies the
    * whole array.
    */
   public final List items;

   /**
    * Positions as strings, each added once, in the order they are first bound.
    */
   public final List sectionNames;

   /**
    * Earlier currentPosition values as strings, pushed by pushSelectedIndex and never popped in
    * this class.
    */
   public final List history;

   public final String animationName;

   /**
    * Highest position animated so far; animateEntry animates only past it, and removals lower it
    * by one.
    */
   public int lastAnimatedPosition;

   public int selectedIndex;

   /**
    * The only position whose item is made editable when it is bound.
    */
   public int currentPosition;

   /**
    * Raw property text; bindCell uses itemWidth only when this is non-empty, and maxWidth
    * otherwise.
    */
   public String cellWidth;

   public String cellHeight;

   /**
    * Pixel width computed by initCellSizes; it may be negative when a layout constant such as
    * MATCH_PARENT was parsed.
    */
   public int itemWidth;

   public int itemHeight;

   public XOneRecyclerListAdapter(Context context, IXoneCollection dataObjectCollection, LayoutNode dataSource,
       XOneContentRecyclerView parentControl, boolean editable, int currentPosition, int maxWidth, int maxHeight, int minWidth, int minHeight,
       int marginX, int marginY, int padding, boolean paddingEnabled, String animationName)
   {
      this.context = context;
      this.collection = dataObjectCollection;
      this.dataSource = dataSource;
      this.recyclerView = parentControl;
      this.editable = editable;
      this.currentPosition = currentPosition;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.minWidth = minWidth;
      this.minHeight = minHeight;
      this.marginX = marginX;
      this.marginY = marginY;
      this.padding = padding;
      this.paddingEnabled = paddingEnabled;
      this.items = new CopyOnWriteArrayList();
      this.sectionNames = new ArrayList();
      this.history = new ArrayList();
      this.animationName = animationName;

      // Must run after every field above is set, because it reads collection, context, the limits
      // and the padding.
      initCellSizes();
   }

   @Override
   public int getItemCount()
   {
      if(items == null)
      {
         return 0;
      }

      return items.size();
   }

   public void removeItem(XoneBaseView item)
   {
      if(!items.contains(item))
      {
         return;
      }

      int pos = items.indexOf(item);

      if(pos >= items.size())
      {
         return;
      }

      // Keeps the animation boundary aligned with the shift: if lastAnimatedPosition is 10 and row
      // 3 is removed, the row that moves to 9 was already shown and is not animated again.
      if(lastAnimatedPosition > 0)
      {
         lastAnimatedPosition--;
      }

      items.remove(pos);
      // Notifies with the same index that was removed, so only that row is animated out.
      notifyItemRemoved(pos);
   }

   @Override
   public void removeAt(int nPosition)
   {
      throw new UnsupportedOperationException(
         "Method clearChildItems(int nGroupPosition) not implemented on XOneRecyclerListAdapter");
   }

   public int removeByObject(XoneDataObject dataObject)
   {
      // Linear scan by data-object equality; only the first match is removed, its index before
      // removal is returned, and -1 means no match.
      for(int i = 0; i < items.size(); i++)
      {
         XoneBaseView item = (XoneBaseView) items.get(i);

         if(item.getDataObject().equals(dataObject))
         {
            removeItem(item);
            return i;
         }
      }

      return -1;
   }

	public boolean isEditable()
   {
   	return editable;
   }

   public void setEditable(boolean value)
   {
      this.editable = value;
   }

   @Override
   public void clear()
   {
	  // Resets the boundary so a refilled list animates again from the top.
	  lastAnimatedPosition = 0;
      items.clear();
      notifyDataSetChanged();
   }

   @Override
   public void insertItemAt(XoneBaseView item, int position)
   {
      throw new UnsupportedOperationException(
         "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on XOneRecyclerListAdapter");
   }

   public void replaceItemAt(int item, IXoneObject xoneObject)
   {
      // The argument is a position; a position at or past the size throws before anything is
      // built.
      if(items.size() <= item)
      {
         throw new IllegalStateException("Item not present at position " + item);
      }

      // The old entry is removed on the UI thread together with the insertion of the replacement,
      // so the list is never one item shorter while bound.
      ColumnMaps columnMaps = new ColumnMaps(collection, dataSource, 2, false);
      // Wraps the new object with the primary and secondary columns of the collection and layout.
      CachedListItem cachedListItem = new CachedListItem(columnMaps.getPrimaryColumns(), columnMaps.getSecondaryColumns(), xoneObject, dataSource, null);

      // On the main thread the swap and notifyItemChanged happen at once; the count is unchanged,
      // so a change notification fits.
      if(Utils.isMainThread())
      {
         items.remove(item);
         items.add(item, cachedListItem);
         notifyItemChanged(item);
      }
      else
      {
    	  UiThreadRunner.post(() -> { items.remove(item); insertItemAndNotify(item, cachedListItem); });
      }
   }

   @Override
   public void setProperty(Object keyValue, String propName, Object objValue)
   {
      // Stops at the first CachedListItem whose id matches; other item types are skipped, and
      // nothing is notified, so the cell shows the new value on its next bind.
      for(XoneBaseView item : (List<XoneBaseView>) items)
      {
         if((item instanceof CachedListItem) && ((CachedListItem) item).matchesId(keyValue))
         {
            ((IXoneObject) item).SetPropertyValue(propName, objValue);
            break;
         }
      }
   }

   @Override
   public XoneBaseView getItem(int position)
   {
      // An out-of-range position throws IndexOutOfBoundsException from List.get.
      return (XoneBaseView) items.get(position);
   }

   @Override
   public void removeItemAt(int position)
   {
      // No bounds check and no change to lastAnimatedPosition; removeAndRecount adds both.
      items.remove(position);
      notifyItemRemoved(position);
   }

   public void removeAndRecount(int position)
   {
      if(position >= items.size())
      {
         return;
      }

      if(lastAnimatedPosition > 0)
      {
         lastAnimatedPosition--;
      }

      items.remove(position);
      notifyItemRemoved(position);
   }

   /* SectionIndexer */

   @Override
   public int getPositionForSection(int section)
   {
      // Each name is a position string, so the section at index 3 holding "12" yields position 12;
      // an unknown section index throws.
      return Integer.parseInt((String) sectionNames.get(section));
   }

   @Override
   public int getSectionForPosition(int position)
   {
      return 0;
   }

   @Override
   public Object[] getSections()
   {
      return sectionNames.toArray();
   }

   /* End SectionIndexer */

   @Override
   public boolean moveItem(int from, int to)
   {
      // Swaps the two entries instead of shifting the ones between; for a one-step drag such as 2
      // to 3 the result equals a move.
      Collections.swap(items, from, to);
      notifyItemMoved(from, to);
      return true;
   }

   @Override
   public long getItemId(final int position)
   {
      // Ids are positions, so an item's id changes whenever it shifts.
      return position;
   }

   public void decrementIndexesFrom(int position)
   {
      int i = position;

      while(i < items.size())
      {
         final XoneBaseView currentItem = (XoneBaseView) items.get(i);

         if(currentItem instanceof CachedListItem)
         {
            CachedListItem cachedListItem = (CachedListItem) currentItem;
            Object key = cachedListItem.getKey();

            if(key instanceof Number)
            {
               // Numeric keys move down by one, so key 7 becomes 6; non-numeric keys and other
               // item types are left alone, and nothing is notified.
               cachedListItem.setObjectId(((Number) key).intValue() - 1);
            }
         }

         i++;
      }
   }

   public List getHistory()
   {
      // Returns the live list, not a copy.
      return history;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
   {
      // The cast holds because onCreateViewHolder creates only CellHolder instances.
      CellHolder gripHandlerHolder = (CellHolder) holder;
      bindItemView(gripHandlerHolder, position);
   }

   @Override
   public CellHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // Each holder starts with an empty frame; bindCell loads its content on the first bind.
      return new CellHolder(ContentFramePage.createFrame(getActivityContext(), false));
   }

   public void pushSelectedIndex(int newIndex)
   {
      // With currentPosition 2, pushing 5 leaves history ["2"] and currentPosition 5; nothing is
      // notified, so editability changes at the next bind.
      history.add(String.valueOf(currentPosition));
      currentPosition = newIndex;
   }

   public void clearHistory()
   {
      history.clear();
   }

   @Override
   public int size()
   {
      return getItemCount();
   }

   @Override
   public void addItem(final XoneBaseView item)
   {
      // The cast happens before the thread check, so both paths use the same activity.
      final FragmentActivity activity = (FragmentActivity) getActivityContext();

      if(Utils.isMainThread())
      {
         FrameworkTools.addItem(activity, this, items, item, false);
      }
      else
      {
         // Off the main thread the add is posted so the list changes on the UI thread.
         UiThreadRunner.post(() -> addItemToList(activity, item));
      }
   }

   public void insertItem(int position, IXoneObject xoneObject)
   {
      ColumnMaps columnMaps = new ColumnMaps(collection, dataSource, 2, false);
      CachedListItem cachedListItem = new CachedListItem(columnMaps.getPrimaryColumns(), columnMaps.getSecondaryColumns(), xoneObject, dataSource, null);

      if(Utils.isMainThread())
      {
         items.add(position, cachedListItem);
         notifyItemInserted(position);
      }
      else
      {
   	     // The posted path notifies through insertCachedItem, which calls setSelectedIndex.
   	     UiThreadRunner.post(() -> insertCachedItem(position, cachedListItem));
      }
   }

   @Override
   public boolean hasNoItems()
   {
   	return false;
   }

   public void refreshItemAt(int position)
   {
      notifyItemChanged(position);
   }

   /**
    * Imposta il valore dell'indice selezionato.
    *
    * @param index
    */
   public void setRelativeSelectedIndex(int index)
   {
      selectedIndex = index;
   }

   /**
    * Ritorna il valore dell'indice selezionato.
    */
   public int getSelectedIndex()
   {
      return selectedIndex;
   }

   @Override
   public void setSelectedIndex(int pos)
   {
      // Sends an insertion notification for pos and does not touch selectedIndex; insertCachedItem
      // depends on this notification.
      notifyItemInserted(pos);
   }

   /**
    * Crea i bounce della collection
    */
   public final void initCellSizes()
   {
      cellWidth = collection.CollPropertyValue("cell-width");

      // La width può essere valorizzata anche con La proprietà width riferita al collection
      String bounceBaseValue = collection.CollPropertyValue("width");
      // Choice order is cell-width, then width, then the "100%" default; the null check below
      // covers a null result.
      String bounceWidth = AttributeUtils.coalesce(cellWidth, bounceBaseValue, "100%");

   	  if(bounceWidth == null)
   	  {
   		  bounceWidth = "";
   	  }

   	  bounceWidth = bounceWidth.trim();

   	  // Exactly "100%" after trimming becomes the MATCH_PARENT constant (-1) in text form, which
   	  // parseDimension receives.
   	  if(bounceWidth.compareTo("100%") == 0)
   	  {
   		  bounceWidth = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
   	  }

      AppContext appContext = xoneApp.getAppContext();
      int baseWidth = appContext.getBaseWidth();
      int baseHeight = appContext.getBaseHeight();

      itemWidth = Utils.parseDimension(context, bounceWidth, baseWidth, maxWidth, minWidth);

      // Only positive widths are capped: with maxWidth 720, a parsed 720 becomes 718, and padding
      // 16 then leaves 702.
      if((itemWidth > 0) && (itemWidth >= maxWidth) && (maxWidth > 0) && paddingEnabled)
      {
         itemWidth = maxWidth - 2;
      }

      if(paddingEnabled)
      {
         // Padding is subtracted whether or not the cap above applied.
         itemWidth -= padding;
      }

      cellHeight = collection.CollPropertyValue("cell-height");
      String bounceHeight = cellHeight;

      if(TextUtils.isEmpty(bounceHeight))
      {
         bounceHeight = collection.CollPropertyValue("height");
      }

      // The height order is cell-height, then height, then WRAP_CONTENT (-2).
      if(TextUtils.isEmpty(bounceHeight))
      {
    	  // Default to WRAP_CONTENT
         bounceHeight = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      itemHeight = Utils.parseDimension(context, bounceHeight, baseHeight, maxHeight, minHeight);

      // Caps only when both values are positive: 900 against maxHeight 800 gives 800, while
      // WRAP_CONTENT stays -2.
      if((itemHeight > 0) && (itemHeight > maxHeight) && (maxHeight > 0))
      {
         itemHeight = maxHeight;
      }
   }

   /**
    * Effettua il bind dell'item alla view.
    *
    * @param position
    *        Posizione dell'oggetto
    * @param holder
    *        La card da popolare
    */
   public final void bindCell(final int position, CellHolder holder)
   {
      // The cast holds because onCreateViewHolder wraps every holder around a ContentFramePage.
      ContentFramePage view = (ContentFramePage) holder.itemView;

      // A recycled cell must not carry keyboard focus over from the item it showed before.
      clearEditFocus(view);

      // An out-of-range position returns silently here, whereas rebindView throws.
      if(position >= items.size())
      {
         return;
      }

      final XoneBaseView myItem = (XoneBaseView) items.get(position);

      if(myItem == null)
      {
         return;
      }

      myItem.setEditable(position == currentPosition);

      // The key is the item's type text, or its padding boxed when the type is empty; for example,
      // type "" with padding 4 gives Integer 4.
      Object type = StringUtils.isEmpty(myItem.getType()) ? Integer.valueOf(myItem.getPadding()) : myItem.getType();

      holder.setItemKey(type);

      // Compared by reference against the tag stored below; Integer.valueOf returns cached
      // instances for -128..127, so small padding keys compare equal, and a different object takes
      // the full init and load path.
      if(type != view.getTag())
      {
         int myWidth = maxWidth;
         int myHeight = maxHeight;

         if(!TextUtils.isEmpty(cellWidth))
         {
            myWidth = itemWidth;
         }

         if(!TextUtils.isEmpty(cellHeight))
         {
            myHeight = itemHeight;
         }

         AppContext appContext = xoneApp.getAppContext();

         view.init(appContext.getMainHandler(), dataSource, recyclerView, type, minWidth, minHeight, 1, false, true, marginX, marginY);

         PropertyDescriptor layoutView = myItem.findChildView(dataSource.getRoot().getName());

         // A frame already loaded is refreshed in place; otherwise it is loaded with the chosen
         // width and height.
         if(view.isLoaded())
         {
            view.refreshFrame((IXoneObject) myItem, layoutView, !editable, 1, marginX, marginY, null);
         }
         else
         {
            view.load((IXoneObject) myItem, layoutView, myWidth, myHeight, !editable, marginX, marginY, true);
         }

         // Stored after loading so the next bind with the same key takes rebindView; clicks also
         // read it as the item key.
         view.setTag(type);

         // The background image comes from the control's setting and is applied only when a
         // non-empty path results.
         String imgFilePath = Utils.getImageFilePath(appContext.getUserAgent(), appContext.getAppFilesPath(),
               recyclerView.getCellBackgroundImage(), false);

         if(!TextUtils.isEmpty(imgFilePath))
         {
            view.setBackground(Drawable.createFromPath(imgFilePath));
         }

         view.setId(appContext.getId());
         // Both listeners read the holder's current adapter position when they are invoked.
         view.setOnClickListener(v -> onItemClick(holder.getAdapterPosition(), v));
         view.setOnLongClickListener(v ->
         {
            return onItemLongClick(holder.getAdapterPosition(), holder, v);
         });
      }
      else
      {
         // Same key as last time, so the loaded frame only needs refreshing.
         rebindView(position, view);
      }
   }

   public final void clearEditFocus(View view)
   {
      if(view == null)
      {
         return;
      }

      // findFocus returns the focused view inside this cell, if any.
      View editText = view.findFocus();

      if(editText instanceof EditText)
      {
         editText.clearFocus();
      }
   }

   public final boolean onItemLongClick(int position, CellHolder holder, View view)
   {
      try
      {
         // Returns false, leaving the long press unconsumed, when a reorder callback is set.
         if(recyclerView.hasReorderCallback())
         {
            return false;
         }

         final Object itemKey = view.getTag();

         // The control's long-press hook gets the first chance; the dialog is shown only if it
         // declines.
         if(recyclerView.onLongPressItem(position, itemKey))
         {
            return true;
         }

         showOptionsDialog(holder);

         return true;
      }
      catch(Exception e)
      {
         // Errors are reported and the press still counts as handled.
         recyclerView.showError(e);
         return true;
      }
   }

   public final void onItemClick(int position, View view)
   {
      showItemMenu(view, position);
   }

   private Context getActivityContext()
   {
      return context;
   }

   public void rebindView(int position, View view)
   {
      clearEditFocus(view);

      // Throwing here is caught by bindItemView, which reports the error through showError.
      if(position >= items.size())
      {
         throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + items.size());
      }

      XoneBaseView myItem = (XoneBaseView) items.get(position);

      if(myItem == null)
      {
         throw new NullPointerException("Cannot find list item data for position " + position);
      }

      myItem.setEditable(position == currentPosition);

      Object type = StringUtils.isEmpty(myItem.getType()) ? Integer.valueOf(myItem.getPadding()) : myItem.getType();

      // The tag must equal the key that bindCell stored.
      if(!type.equals(view.getTag()))
      {
         throw new NullPointerException("Cannot find list item data for position " + position);
      }

      // Refreshes the existing frame with the current item's data, without reloading its layout.
      PropertyDescriptor layoutView = myItem.findChildView(dataSource.getRoot().getName());
      ((ContentFramePage)view).refreshFrame((IXoneObject) myItem, layoutView, !editable, 1, marginX, marginY, null);

      AppContext appContext = xoneApp.getAppContext();
      String imgFilePath = Utils.getImageFilePath(appContext.getUserAgent(), appContext.getAppFilesPath(),
    		  recyclerView.getCellBackgroundImage(), false);

      if(!TextUtils.isEmpty(imgFilePath))
      {
         view.setBackground(Drawable.createFromPath(imgFilePath));
      }
   }

   public final void insertCachedItem(int position, CachedListItem cachedListItem)
   {
      // The insertion notification is sent by setSelectedIndex.
      items.add(position, cachedListItem);
      setSelectedIndex(position);
   }

   public final void insertItemAndNotify(int position, CachedListItem cachedListItem)
   {
      items.add(position, cachedListItem);
      // Sends a change, not an insertion; replaceItemAt removes an entry first, so the count ends
      // up unchanged.
      refreshItemAt(position);
   }

   public final void addItemToList(final FragmentActivity activity, final XoneBaseView item)
   {
      FrameworkTools.addItem(activity, this, items, item, false);
   }

   public static IXoneCollection findCollection(IXoneObject xoneObject, String collectionName)
   {
      try
      {
         // Any exception is printed and null returned; openLinkedCollection turns that null into a
         // NullPointerException.
         return xoneObject.Contents(collectionName);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }

   public static Map buildMaskEntry(String text, int mask)
   {
      HashMap map = new HashMap();
      // The "title" key feeds the SimpleAdapter's from-array, and "mask" is read back by
      // onOptionSelected.
      map.put("title", text);
      map.put("mask", mask);

      return map;
   }

   public final Map makeOption(int id, int mask)
   {
      return buildMaskEntry(context.getString(id), mask);
   }

   public final List buildOptions()
   {
      List options = new ArrayList();

      // An empty list makes showOptionsDialog show nothing.
      if(recyclerView.isEditDisabled())
      {
         return options;
      }

      int mask = recyclerView.getCollMask();

      // Each set bit adds one option that carries its bit as the mask: a control mask of 6 gives
      // Edit then Delete, and 0x200 adds Open first.
      if((mask & 0x200) > 0)
      {
         options.add(makeOption(ResStrings.optionOpen, 512));
      }

      if((mask & 2) > 0)
      {
         options.add(makeOption(ResStrings.optionEdit, 2));
      }

      if((mask & 4) > 0)
      {
         options.add(makeOption(ResStrings.optionDelete, 4));
      }

      return options;
   }

   public void onOptionSelected(SimpleAdapter menuAdapter, int position, int contentMask)
   {
      // Reads back the mask stored by buildMaskEntry for the chosen row; a row without one does
      // nothing.
      Integer mask = (Integer) ((Map) menuAdapter.getItem(position)).get("mask");

      if(mask == null)
      {
         return;
      }

      switch(mask)
      {
         // Edit and Open both open the linked collection; contentMask holds the item position
         // here, boxed to Integer.
         case 2:
         case 512:
            openLinkedCollection(contentMask);
            break;

         case 4:
            removeAndRecount(contentMask);
            break;
      }
   }

   public final void openLinkedCollection(Object itemKey)
   {
      if(recyclerView.isEditDisabled())
      {
         return;
      }

      // The activity is given the selected view and property name before the edit activity starts.
      XoneBaseActivity activity = (XoneBaseActivity) recyclerView.getParentActivity();
      activity.setSelectedView(recyclerView);
      activity.setSelectedPropName(recyclerView.getPropName());

      IXoneCollection subCollection = findCollection(recyclerView.getDataObject(), recyclerView.getContentsName());

      if(subCollection == null)
      {
         throw new NullPointerException("Cannot obtain target collection");
      }

      Intent intent = XoneBaseActivity.createEditIntent(subCollection);
      intent.putExtra("contentName", recyclerView.getContentsName());
      intent.putExtra("parentID", activity.getPendingResult());
      intent.putExtra("saveandquit", true);
      intent.putExtra("maskedit", recyclerView.getMaskEdit());

      // A String key is sent as "ID"; any other key is cast to Integer and sent as "index", so
      // other types throw ClassCastException.
      if(itemKey instanceof String)
      {
         intent.putExtra("ID", (String) itemKey);
      }
      else
      {
         intent.putExtra("index", (Integer) itemKey);
      }

      // The result returns to this activity's onActivityResult with request code 503.
      activity.startActivityForResult(intent, 503);
   }

   public void bindItemView(CellHolder holder, final int position)
   {
      try
      {
         // Request more records when nearing the end of the loaded ones
         if(!recyclerView.getRecordsEof()
            && (position > (recyclerView.getLastIndexObjectView() - 4))
            && !recyclerView.getIsListViewRefreshing())
         {
            // With a last index of 50, binding position 47 or later asks for more records; this is
            // skipped at end of data or while a refresh runs.
            recyclerView.getMoreRecords();
         }

         if(items == null)
         {
            throw new NullPointerException("List item data not found");
         }

         String m_sIndex = String.valueOf(position);

         // Each position is recorded once, so section k is the k-th distinct position ever bound.
         if(!sectionNames.contains(m_sIndex))
         {
            sectionNames.add(m_sIndex);
         }

         bindCell(position, holder);
         animateEntry(holder.itemView, position);
      }
      catch(Exception e)
      {
         recyclerView.showError(e);
      }
   }

   public final void animateEntry(View view, final int position)
   {
      if(TextUtils.isEmpty(animationName))
      {
         return;
      }

      Animation animation = AnimationFactory.createAnimation(getActivityContext(), animationName, -1);

      if(animation == null)
      {
         return;
      }

      // Position 0 always animates; otherwise only rows past the boundary animate, so with the
      // boundary at 8, binding 5 does nothing and binding 9 animates and moves it to 9.
      if((position == 0) || (position > lastAnimatedPosition))
      {
         view.startAnimation(animation);
         lastAnimatedPosition = position;
      }
   }

   public void showOptionsDialog(CellHolder holder)
   {
      List options = buildOptions();

      if(options.isEmpty())
      {
         return;
      }

	  AlertDialog.Builder builder = DialogFactory.createBuilder(getActivityContext(), xoneApp.getAppContext().getDialogTheme());
      builder.setTitle(ResStrings.optionsTitle);

      SimpleAdapter menuAdapter = new SimpleAdapter(getActivityContext(), options, ResLayouts.dialogListItem,
         new String[] {"title"}, new int[] {android.R.id.text1});

      // -1 means no row starts checked; tapping a row goes straight to onDialogChoice.
      builder.setSingleChoiceItems(menuAdapter, -1, ((dialogInterface, i) ->
      {
         onDialogChoice(holder, dialogInterface, i);
      }));

      builder.setOnCancelListener(DialogInterface::dismiss);

      Dialog dialog = builder.create();
      // The cast requires the stored context to be an Activity.
      dialog.setOwnerActivity((Activity) context);
      dialog.show();
   }

   public final void onDialogChoice(CellHolder holder, DialogInterface dialog, int position)
   {
      if(recyclerView == null)
      {
         return;
      }

      try
      {
         // The holder's item position becomes the contentMask argument; the dialog is dismissed
         // only when the option ran without error.
         onOptionSelected((SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter(), position, holder.getItemPosition());
         dialog.dismiss();
      }
      catch(Exception e)
      {
         recyclerView.showError(e);
      }
   }

   public final void showItemMenu(View view, int position)
   {
      try
      {
         // The tag is the type key that bindCell stored; it travels with the position to the
         // callback, which AsyncTaskRunner executes.
         Object itemKey = view.getTag();
         ContentItemCallback callback = new ContentItemCallback(recyclerView, itemKey, position);
         new AsyncTaskRunner(callback).execute();
      }
      catch(Exception e)
      {
         recyclerView.showError(e);
      }
   }
}

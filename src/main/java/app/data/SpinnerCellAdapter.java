/*
 * Feeds a spinner-like widget from a copy-on-write list of XoneBaseView items. The constructor
 * works out the cell size in pixels from the collection's width and height properties. getView
 * builds the cell shown when the spinner is closed. It records the position as selected and builds
 * an XOneEditText for the linked field, or a TextView for "DATA" when that field has no layout,
 * and it accepts only field types starting with T, X or N. getDropDownView builds each dropdown
 * row as a ContentFramePage. It asks the list host for more records near the end, reuses
 * convertView when its tag matches, and sizes the cell through applyCellLayout. Failures go to the
 * list host and are replaced by a blank cell or a tooltip cell.
 */
package app.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import activitysupport.AppContext;
import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;

import app.webcommand.ViewRequest;

import threading.UiThreadRunner;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import layout.LayoutNode;

import app.list.CachedListItem;

public final class SpinnerCellAdapter extends BaseAdapter implements SpinnerAdapter, ItemAdapter
{
    public final int widthSpec;
    public final int gapSize;
    public final IXoneObject ownerObject;
    public final LayoutNode pageLayout;
    public final IXoneCollection collection;
    public final ObjectListView listHost;
    public final boolean hasGap;
    public final Context context;
    public final LayoutNode layoutData;
    public final int maxHeight;
    public final int maxWidth;
    /**
     * Raw size strings read from the collection. When one is empty, loading a dropdown frame uses
     * maxWidth or maxHeight in place of the computed pixels.
     */
    public String cellHeight;
    public String cellWidth;
    /**
     * Set by getView. The dropdown row at this position is made editable and every other row is
     * not.
     */
    public int selectedPosition;
    public final int heightSpec;
    public final int paddingY;
    public final List<ViewRequest> columnLabels;
    public final String fieldName;
    public final String linkedField;
    public final int fieldIndex;
    public final int paddingX;
    /**
     * Positions, as strings, of dropdown rows already requested. Each position is added only once.
     */
    public final List<String> renderedPositions = new ArrayList<>();
    public final List<XoneBaseView> items = new CopyOnWriteArrayList<>();
    /**
     * Set by computeCellSize and written into each cell's layout params by applyCellLayout.
     */
    public int cellPixelWidth;
    public int cellPixelHeight;
    /**
     * Starts false and is set back to false on every notifyDataSetChanged.
     */
    public boolean stableIds;

    @Override
    public int size()
    {
        return 0;
    }

    public SpinnerCellAdapter(Context context,
                              IXoneObject xoneObject,
                              LayoutNode pageLayout,
                              String fieldName,
                              String linkedField,
                              IXoneCollection xoneCollection,
                              LayoutNode layoutData,
                              ObjectListView objectListView,
                              int nSelectedIndex,
                              int nMaxWidth,
                              int nMaxHeight,
                              int nWidthSpec,
                              int nHeightSpec,
                              int nFieldIndex,
                              List<ViewRequest> columnLabels,
                              int paddingX,
                              int paddingY,
                              int gapSize,
                              boolean hasGap)
    {
        this.collection = xoneCollection;
        this.layoutData = layoutData;
        this.listHost = objectListView;
        this.context = context;
        selectedPosition = nSelectedIndex;
        this.maxWidth = nMaxWidth;
        this.maxHeight = nMaxHeight;
        this.widthSpec = nWidthSpec;
        this.heightSpec = nHeightSpec;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.gapSize = gapSize;
        this.hasGap = hasGap;
        this.stableIds = false;
        this.columnLabels = columnLabels;
        this.ownerObject = xoneObject;
        this.pageLayout = pageLayout;
        this.fieldName = fieldName;
        this.fieldIndex = nFieldIndex;
        this.linkedField = linkedField;

        // Reads collection, context, maxWidth, maxHeight, the size specs, gapSize and hasGap, so
        // it must stay after all of those are assigned.
        computeCellSize();
    }

    private AppContext getAppState()
    {
        // The application context must be an AppContext, or this cast throws.
        return (AppContext) getContext().getApplicationContext();
    }

    private Context getContext()
    {
        return context;
    }

    @Override
    public void setSelectedIndex(int nPosition)
    {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on XoneSpinnerAdapter");

    }

    @Override
    public void removeAt(int position)
    {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on XoneSpinnerAdapter");
    }

    @Override
    public void clear()
    {
        items.clear();
    }

    @Override
    public boolean hasNoItems()
    {
        return false;
    }

    @Override
    public void insertItemAt(@NonNull XoneBaseView item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on XoneSpinnerAdapter");

    }

    @Override
    public void setProperty(@NonNull Object key, @NonNull String property, @Nullable Object value)
    {
    }

    @Override
    public int getCount()
    {
        if (null == items)
            return 0;
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            if (!listHost.getRecordsEof())
            {
                // Loads more records ahead of the end. For example, with a last index of 20,
                // positions from 17 up call getMoreRecords, unless all records are already loaded
                // or a refresh is in progress.
                if (position > (listHost.getLastIndexObjectView() - 4))
                    if (!listHost.getIsListViewRefreshing())
                        listHost.getMoreRecords();
            }

            if (null == items)
                throw new NullPointerException("List item data not found");

            if (!renderedPositions.contains(String.valueOf(position)))
                renderedPositions.add(String.valueOf(position));

            // Positions past the loaded data get a blank cell instead of an exception.
            if (position >= items.size())
                return buildBlankCellView();

            XoneBaseView itemData = items.get(position);
            if (null == itemData)
                return buildBlankCellView();

            itemData.setEditable(position == selectedPosition);

            // The view tag is the item's type, or its padding when the type is empty. It decides
            // whether a recycled view can be reused.
            Object contentTag = StringUtils.isNullOrEmpty(itemData.getType())
                    ? itemData.getPadding()
                    : itemData.getType();

            if (null != convertView)
            {
                // Tags are compared by reference (==), not with equals, so reuse needs the very
                // same tag object.
                if (contentTag == convertView.getTag())
                    return reuseCellView(position, parent, convertView);
            }

            int nTmpWidth = !android.text.TextUtils.isEmpty(cellWidth)
                            ? cellPixelWidth
                            : maxWidth;

            int nTmpHeight = !android.text.TextUtils.isEmpty(cellHeight)
                            ? cellPixelHeight
                            : maxHeight;

            ContentFramePage newView;
            // A convertView whose tag did not match is still re-initialised if it is a
            // ContentFramePage. Otherwise a new frame of the layout's frame type is created.
            if (convertView instanceof ContentFramePage)
                newView = (ContentFramePage) convertView;
            else
                newView = ContentFramePage.createFrame(context, layoutData.getFrameType());

            AppContext appContext = getAppState();
            // The list host must implement WebInteractionListener for this cast to succeed.
            newView.init(
                    appContext.getMainHandler(),
                    layoutData,
                    (WebInteractionListener) listHost,
                    contentTag,
                    widthSpec,
                    heightSpec,
                    1,
                    false,
                    true,
                    paddingX,
                    paddingY
            );

            String layoutId = layoutData.getElement().getName();
            PropertyDescriptor propertyDescriptor = itemData.getPropertyDescriptor(layoutId);

            // A frame that is already loaded only refreshes its content. A new frame is loaded
            // with the size picked above.
            if (newView.isLoaded())
            {
                newView.refreshFrame(
                        (IXoneObject) itemData,
                        propertyDescriptor,
                        true,
                        1,
                        paddingX,
                        paddingY,
                        null);
            }
            else
            {
                newView.loadFrameContent(
                        (IXoneObject) itemData,
                        propertyDescriptor,
                        nTmpWidth,
                        nTmpHeight,
                        true,
                        paddingX,
                        paddingY,
                        true,
                        true
                );
            }

            // Tagging the view lets a later call with the same tag take the reuseCellView path.
            newView.setTag(contentTag);

            String imageAddress = Utils.resolveFilePath(
                    appContext.getUserAgent(),
                    appContext.getAppFilesPath(),
                    listHost.getCellBackgroundImage(),
                    false);

            // An empty resolved path means no background image is set.
            if (!TextUtils.isEmpty(imageAddress))
            {
                Drawable background = Drawable.createFromPath(imageAddress);
                newView.setBackground(background);
            }

            // Every built row gets a fresh id from the application.
            newView.setId(appContext.getId());

            // The parent's padding is cleared on every call so that rows sit flush.
            parent.setPadding(0, 0, 0, 0);

            applyCellLayout(parent, newView);

            return newView;
        }
        catch (Exception e)
        {
            reportError(e);
            return buildBlankCellView();
        }
    }

    private View buildBlankCellView() {
        try {
            // With no tooltip on the field, the blank cell is an empty View. Otherwise it is an
            // edit cell for the owner object's page layout, built without a property descriptor.
            if (TextUtils.isEmpty(getTooltip()))
                return new View(context);
            else {
                XOneEditText blankCell = new XOneEditText(context);
                AppContext appContext = getAppState();

                blankCell.createView(
                        getContext(),
                        appContext,
                        (WebInteractionListener)listHost,
                        ownerObject,
                        pageLayout,
                        Boolean.TRUE,
                        Boolean.TRUE,
                        Boolean.FALSE,
                        Boolean.TRUE,
                        null,
                        maxWidth,
                        maxHeight,
                        widthSpec,
                        heightSpec,
                        fieldIndex,
                        columnLabels,
                        paddingX,
                        paddingY);

                // An id is assigned only when createView left the cell without one.
                if (0 == blankCell.getId())
                    blankCell.setId(appContext.getId());

                return blankCell;
            }
        } catch (Exception err) {
            reportError(err);
            return new View(context);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type number.
        return position;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        if (position >= getCount()) {
            // Blank view for positions beyond the data
            return buildBlankCellView();
        }

        try {
            // Marks this position as selected before building, so dropdown rows built later make
            // only this row editable.
            setSelectedPosition(position);

            // The field's "type" property on the owner object is checked further below. A null
            // result would throw, and the catch would turn that into a blank cell.
            String linkedFieldLayoutType = ownerObject.FieldPropertyValue(fieldName, "type");

            XoneBaseView itemData = getItem(position);

            LayoutNode linkedLayout = layoutData.getFieldLayout(linkedField);
            // A "DATA" link with no field layout shows the first cached value as plain text,
            // without the edit-cell layout.
            if (linkedLayout == null && TextUtils.equals(linkedField, "DATA")) {
                TextView textView = new TextView(getContext());

                if (itemData instanceof CachedListItem)
                    textView.setText(((CachedListItem) itemData).getFirstValue());

                // Do not apply data item layout to cell view
                return textView;
            }

            if (linkedLayout == null)
                throw new IllegalArgumentException("Linked field " + linkedField + " layout data not found");
            String layoutId = linkedLayout.getElement().getName();
            PropertyDescriptor propertyDescriptor = itemData.getPropertyDescriptor(layoutId);
            AppContext appContext = getAppState();

            // A recycled view must implement IXoneView. It is refreshed with this item's data, and
            // the method still goes on to build and return a new cell.
            if (convertView != null) {
                ((IXoneView)convertView).Refresh(
                        getContext(),
                        appContext,
                        (WebInteractionListener)listHost,
                        (IXoneObject) itemData,
                        linkedLayout,
                        Boolean.TRUE,
                        propertyDescriptor,
                        maxWidth,
                        maxHeight,
                        widthSpec,
                        heightSpec,
                        fieldIndex,
                        columnLabels,
                        paddingX,
                        paddingY);
            }

            // Only types beginning with T, X or N are accepted. For example, a type beginning with
            // "D" is logged and a blank cell is returned.
            if (!linkedFieldLayoutType.startsWith("T") &&
                !linkedFieldLayoutType.startsWith("X") &&
                !linkedFieldLayoutType.startsWith("N")) {
                Utils.log("XOneAndroidFramework", "Properties of type " + linkedFieldLayoutType + " are not allowed as the spinner group view");
                return buildBlankCellView();
            }

            XOneEditText editCell = new XOneEditText(this.context);
            editCell.createView(
                    getContext(),
                    appContext,
                    (WebInteractionListener)listHost,
                    (IXoneObject) itemData,
                    linkedLayout,
                    Boolean.TRUE,
                    Boolean.TRUE,
                    Boolean.FALSE,
                    Boolean.TRUE,
                    propertyDescriptor,
                    maxWidth, maxHeight,
                    widthSpec,
                    heightSpec,
                    fieldIndex,
                    columnLabels,
                    paddingX, paddingY);

            if (0 == editCell.getId())
                editCell.setId(appContext.getId());
            return editCell;

        } catch (Exception err){
            reportError(err);
            return buildBlankCellView();
        }
    }


    @Override
    public boolean hasStableIds() {
        return stableIds;
    }

    @Override
    public void addItem(XoneBaseView item)
    {
        // Off the main thread the add is posted to the UI thread, so getCount does not include the
        // item until that runnable has run.
        if (Utils.isMainThread())
        {
            items.add(item);
        }
        else
        {
            SpinnerCellAdapter target = this;
            UiThreadRunner.runOnUiThread(() -> target.addItemInternal(item));
        }
    }

    @Override
    public boolean isEmpty()
    {
        if (null == items) return true;
        return items.isEmpty();
    }

    public final String getTooltip() {
        try {
            // A failure while reading the tooltip gives an empty string, so buildBlankCellView
            // then returns an empty View.
            return ownerObject.FieldPropertyValue(fieldName, "tooltip");
        } catch (Exception err){
            err.printStackTrace();
            return "";
        }
    }

    /**
     * Ids are positions, so hasStableIds keeps reporting false after a notification.
     */
    @Override
    public void notifyDataSetChanged() {
        stableIds = false;
        super.notifyDataSetChanged();
    }

    public final Boolean addItemInternal(@NonNull XoneBaseView item)
    {
        return items.add(item);
    }

    /**
     * Throws when the position is past the data, when the item is null or when the view's tag does
     * not match. The caller in getDropDownView catches these and returns a blank cell.
     */
    public View reuseCellView(int position, ViewGroup parent, View cellView) {
        if (position >= items.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + items.size());

        XoneBaseView itemData = items.get(position);
        if (null == itemData)
            throw new NullPointerException("Cannot find list item data for position " + position);

        itemData.setEditable(position == selectedPosition);

        // Here the padding is boxed with Integer.valueOf and then compared by reference with the
        // tag stored on the view.
        Object contentTag =
                StringUtils.isNullOrEmpty(itemData.getType())
                        ? Integer.valueOf(itemData.getPadding())
                        : itemData.getType();

        if (cellView.getTag() != contentTag)
            throw new NullPointerException("Cannot find list item data for position " + position);

        String layoutId = layoutData.getElement().getName();
        PropertyDescriptor propertyDescriptor=itemData.getPropertyDescriptor(layoutId);

        ContentFramePage contentLayout = ((ContentFramePage)cellView);
        contentLayout.refreshFrame(
                (IXoneObject) itemData,
                propertyDescriptor,
                true,
                1,
                paddingX,
                paddingY,
                null);

        // The app context comes from xoneApp.getInstance() here, not from the adapter's context.
        AppContext appContext = xoneApp.getInstance();
        String imageAddress = Utils.resolveFilePath(
                appContext.getUserAgent(),
                appContext.getAppFilesPath(),
                listHost.getCellBackgroundImage(),
                false);

        if (!TextUtils.isEmpty(imageAddress))
        {
            Drawable background = Drawable.createFromPath(imageAddress);
            cellView.setBackground(background);
        }


        applyCellLayout(parent, cellView);

        return cellView;
    }

    private void reportError(Exception err) {
        if (null != listHost)
            listHost.showError(err);
        else
            err.printStackTrace();
    }

    @Override
    public XoneBaseView getItem(int i)
    {
        return items.get(i);
    }

    private void computeCellSize()
    {
        // The width comes from the collection's cell-width, combined with its width and a "100%"
        // default. Exactly "100%" becomes MATCH_PARENT (-1) before conversion to pixels.
        cellWidth = collection.CollPropertyValue("cell-width");
        String sContainer = collection.CollPropertyValue("width");
        String sWidth = AttributeUtils.coalesce(cellWidth,
                                    sContainer,
                                    "100%");
        sWidth = sWidth.trim();
        if (0 == sWidth.compareTo("100%"))
            sWidth = String.valueOf(AbsListView.LayoutParams.MATCH_PARENT);

        AppContext appContext = getAppState();
        cellPixelWidth = Utils.toPixels(context, sWidth, appContext.getThemeId(), maxWidth, widthSpec);

        // Example with a gap: for maxWidth 400, gapSize 10 and a cell that converts to 400 pixels,
        // the width is first cut to 398 and then reduced by the gap to 388.
        if (cellPixelWidth > 0 && cellPixelWidth >= maxWidth && maxWidth > 0 && hasGap)
            cellPixelWidth = maxWidth - 2;

        if (hasGap)
            cellPixelWidth -= gapSize;

        cellHeight = collection.CollPropertyValue("cell-height");
        sContainer = collection.CollPropertyValue("height");
        String sHeight = AttributeUtils.coalesce(cellHeight,
                                    sContainer,
                                    "-2");

        // The fallback given here is MATCH_PARENT only when the string is exactly "90%". In every
        // other case it is WRAP_CONTENT.
        sHeight = AttributeUtils.valueOrDefault(sHeight,
                String.valueOf("90%".equals(sHeight)
                        ? AbsListView.LayoutParams.MATCH_PARENT
                        : AbsListView.LayoutParams.WRAP_CONTENT));

        cellPixelHeight = Utils.toPixels(context, sHeight, appContext.getVersionCode(), maxHeight, heightSpec);

        // Positive heights are clamped to a positive maxHeight. For example, 600 with a maxHeight
        // of 500 becomes 500.
        if (cellPixelHeight > 0 && cellPixelHeight > maxHeight && maxHeight > 0)
            cellPixelHeight = maxHeight;
    }

    /**
     * Always replaces the cell's params with new ones of the computed size. A Gallery parent gets
     * Gallery.LayoutParams and every other parent gets AbsListView.LayoutParams.
     */
    private void applyCellLayout(ViewGroup parent, @NonNull View cellView)
    {
        ViewGroup.LayoutParams cellParams = cellView.getLayoutParams();

        ViewGroup.LayoutParams adaptedLayout;
        if (null != cellParams)
        {
            // The existing params are overwritten with the computed size, and their values are
            // then copied into the new params object.
            cellParams.width = cellPixelWidth;
            cellParams.height = cellPixelHeight;

            if (parent instanceof Gallery)
                adaptedLayout = new Gallery.LayoutParams(cellParams.width, cellParams.height);
            else if (parent instanceof GridView)
                adaptedLayout = new AbsListView.LayoutParams(cellParams.width, cellParams.height);
            else if (parent instanceof LinearLayout)
                adaptedLayout = new AbsListView.LayoutParams(cellParams.width, cellParams.height);
            else
                adaptedLayout = new AbsListView.LayoutParams(cellParams.width, cellParams.height);
        }
        else
        {
            if (parent instanceof Gallery)
                adaptedLayout = new Gallery.LayoutParams(cellPixelWidth, cellPixelHeight);
            else if (parent instanceof GridView)
                adaptedLayout = new AbsListView.LayoutParams(cellPixelWidth, cellPixelHeight);
            else if (parent instanceof LinearLayout)
                adaptedLayout = new AbsListView.LayoutParams(cellPixelWidth, cellPixelHeight);
            else
                adaptedLayout = new AbsListView.LayoutParams(cellPixelWidth, cellPixelHeight);
        }
        cellView.setLayoutParams(adaptedLayout);
    }

    public void setSelectedPosition(int sPosition) {
        this.selectedPosition = sPosition;
    }
}

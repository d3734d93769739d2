package app.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelvera.android.framework.FrameworkTools;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import activitysupport.ExpandableItem;
import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.PropertyDescriptor;
import activitysupport.WebInteractionListener;
import activitysupport.XoneBaseView;
import app.list.CachedListItem;
import layout.LayoutNode;
import layout.ViewLayout;
import utils.StringUtils;

/**
 * Adapter of an expandable contents list: the groups are the rows of the contents collection
 * (ExpandableItemRow items, added by the loader), the children of a group are the rows of its
 * child contents. Each group and each child is shown as a ContentFramePage, as in the other
 * content lists. Only the selected group and child are editable, when editing in the row is on.
 */
public final class ExpandableContentAdapter extends BaseExpandableListAdapter implements ItemAdapter {

    public final Context context;
    public final IXoneCollection collection;
    public final LayoutNode groupLayout;
    public final ObjectListView host;
    /** The collection that describes the child rows (their layout); may be null. */
    public final IXoneCollection childSource;
    public final boolean editInRow;
    public final boolean editInRowChild;
    public final int maxWidth, maxHeight;
    public final int cellWidth, cellHeight;
    public final int widthSpec, heightSpec;

    public final List items = new CopyOnWriteArrayList<>();
    /** The page last bound for each child row, so that it can be redrawn in place. */
    private final Map<Object, View> childViews = Collections.synchronizedMap(new WeakHashMap<>());
    private LayoutNode childLayout;
    public int selectedPosition;

    public ExpandableContentAdapter(Context context, IXoneCollection collection, LayoutNode groupLayout, ObjectListView host,
                                    IXoneCollection childSource, boolean editInRow, boolean editInRowChild, int selectedIndex,
                                    int maxWidth, int maxHeight, int cellWidth, int cellHeight, int widthSpec, int heightSpec) {
        this.context = context;
        this.collection = collection;
        this.groupLayout = groupLayout;
        this.host = host;
        this.childSource = childSource;
        this.editInRow = editInRow;
        this.editInRowChild = editInRowChild;
        this.selectedPosition = selectedIndex;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.widthSpec = widthSpec;
        this.heightSpec = heightSpec;
    }

    // ItemAdapter: the groups

    @Override
    public void addItem(XoneBaseView item) {
        if (Utils.isMainThread())
            FrameworkTools.addItem(context, this, items, item, true);
        else
            threading.UiThreadRunner.runOnUiThread(() -> FrameworkTools.addItem(context, this, items, item, true));
    }

    @Override
    public void clear() {
        items.clear();
        childViews.clear();
        notifyDataSetChanged();
    }

    /** The group row at the position, or null when it is not a cached row. */
    @Override
    public CachedListItem getItem(int position) {
        Object item = items.get(position);
        return item instanceof CachedListItem ? (CachedListItem) item : null;
    }

    /**
     * As LoadCollectionTask loads the rows of an expanded group: each row joins the children of the
     * group at the index.
     */
    @Override
    public void insertItemAt(XoneBaseView item, int index) {
        List children = childrenOf(index);
        if (children != null) {
            children.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasNoItems() {
        return items.isEmpty();
    }

    /**
     * Before LoadCollectionTask loads the rows of an expanded group (on its own thread), the
     * group's children are cleared; the rows and the end of the load then tell the list.
     */
    @Override
    public void removeAt(int index) {
        List children = childrenOf(index);
        if (children != null) {
            children.clear();
        }
    }

    @Override
    public void setSelectedIndex(int index) {
        this.selectedPosition = index;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public void setProperty(Object objectId, String propertyName, Object newValue) {
        for (Object item : items) {
            if (item instanceof CachedListItem && ((CachedListItem) item).matchesId(objectId)) {
                ((IXoneObject) item).SetPropertyValue(propertyName, newValue);
                return;
            }
        }
    }

    // BaseExpandableListAdapter

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public ExpandableItem getGroup(int groupPosition) {
        Object item = items.get(groupPosition);
        return item instanceof ExpandableItem ? (ExpandableItem) item : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List children = childrenOf(groupPosition);
        return children == null ? 0 : children.size();
    }

    /** The child row, or null when it is not a cached row. */
    @Override
    public CachedListItem getChild(int groupPosition, int childPosition) {
        List children = childrenOf(groupPosition);
        if (children == null || childPosition < 0 || childPosition >= children.size())
            return null;
        Object child = children.get(childPosition);
        return child instanceof CachedListItem ? (CachedListItem) child : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((long) groupPosition << 32) | (childPosition & 0xffffffffL);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {
            Object item = items.get(groupPosition);
            if (!(item instanceof XoneBaseView))
                return new View(context);
            XoneBaseView row = (XoneBaseView) item;
            row.setEditable(editInRow && groupPosition == selectedPosition);
            return bindPage(row, groupLayout, convertView, !editInRow);
        } catch (Exception ex) {
            host.showError(ex);
            return new View(context);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            CachedListItem child = getChild(groupPosition, childPosition);
            if (child == null)
                return new View(context);
            child.setEditable(editInRowChild && groupPosition == selectedPosition);
            View view = bindPage(child, getChildLayout(), convertView, !editInRowChild);
            while (childViews.values().remove(view)) {
                // the page no longer shows the child it was last bound to
            }
            childViews.put(child, view);
            return view;
        } catch (Exception ex) {
            host.showError(ex);
            return new View(context);
        }
    }

    /** The page last shown for the child row of the group, or null. */
    public View findChildView(int groupPosition, Object child) {
        return child == null ? null : childViews.get(child);
    }

    /** The children that the group row holds, as LoadCollectionTask loaded them when it expanded. */
    private List childrenOf(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= items.size())
            return null;
        ExpandableItem group = getGroup(groupPosition);
        return group == null ? null : group.getChildren();
    }

    /** The first row layout of the child collection, as for the groups. */
    private LayoutNode getChildLayout() {
        if (childLayout == null && childSource != null) {
            ViewLayout layout = childSource.getViewLayout();
            if (layout != null) {
                layout = layout.getLayout(4);
                LayoutNode rows = layout.getRowLayouts();
                if (rows != null && !rows.getNames().isEmpty())
                    childLayout = rows.getNode(rows.getNames().get(0));
            }
        }
        return childLayout != null ? childLayout : groupLayout;
    }

    /** Fills a recycled page, or a new one, with the row, as the other content adapters do. */
    private View bindPage(XoneBaseView row, LayoutNode layout, View convertView, boolean inCollection) {
        final Object template = StringUtils.isNullOrEmpty(row.getType()) ? (Object) row.getPadding() : row.getType();
        final ContentFramePage page = convertView instanceof ContentFramePage
                ? (ContentFramePage) convertView
                : ContentFramePage.newInstance(context, layout.isTemplate());
        final xoneApp app = xoneApp.getInstance();
        final PropertyDescriptor title = row.findChildView(layout.getForm().getName());
        final int width = cellWidth > 0 ? cellWidth : maxWidth;
        final int height = cellHeight > 0 ? cellHeight : maxHeight;
        if (page.isLoaded() && convertView != null && template.equals(convertView.getTag())) {
            page.updateContents((IXoneObject) row, title, inCollection, 1, widthSpec, heightSpec, null);
        } else {
            page.initialize(app.getMainHandler(), layout, (WebInteractionListener) host, template, maxWidth, maxHeight,
                    1, false, true, widthSpec, heightSpec);
            page.createContents((IXoneObject) row, title, width, height, inCollection, widthSpec, heightSpec, true);
        }
        page.setTag(template);
        final String path = Utils.resolveFilePath(app.getUserAgent(), app.getAppFilesPath(), host.getCellBackgroundImage(), false);
        if (!TextUtils.isEmpty(path))
            page.setBackground(Drawable.createFromPath(path));
        return page;
    }
}

/*
 * Binds the items of a multi-level expandable list, each shown in a ContentFramePage.
 * onCreateViewHolder makes a bare frame, and onBindViewHolder hands the holder to bindViewHolder.
 * That method checks the adapter's item data, binds the content and sets a click listener that
 * toggles the node through the expand view. bindItemContent reads the parent level's node data
 * from items and initialises the page against the parent frame. It then refreshes the page if it
 * is already loaded, or loads it otherwise. Exceptions thrown while binding go to the expand
 * view's reportError.
 */
package app.multilevel;

import expandable.ExpandItem;
import expandable.ExpandNodeData;
import expandable.ExpandRecyclerAdapter;
import expandable.ExpandViewHolder;
import expandable.ItemClickListener;

import activitysupport.AppContext;

import app.data.BaseStyle;
import app.list.CachedListItem;

import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.xoneApp;

import java.util.List;

import layout.LayoutNode;

final public class ExpandItemAdapter extends ExpandRecyclerAdapter {

    public final XOneMultiLevelExpandView expandView;

    /**
     * Indexed by level minus one in bindItemContent; each entry must be an ExpandNodeData.
     */
    public final List items;

    /**
     * Passed negated to both refreshFrame and load.
     */
    public final boolean expanded;

    public final int levelCount;

    public final int maxLevel;

    /**
     * columnWidth and rowHeight come from the constructor's padding and margin arguments and are
     * passed to init, refreshFrame and load.
     */
    public final int columnWidth;

    public final int rowHeight;

    public ExpandItemAdapter(
            XOneMultiLevelExpandView expandView,
            List items,
            boolean allExpanded,
            int levelCount,
            int maxLevel,
            int padding,
            int margin) {
        super(expandView.getContext());
        this.expandView = expandView;
        this.items = items;
        this.expanded = allExpanded;
        this.levelCount = levelCount;
        this.maxLevel = maxLevel;
        this.columnWidth = padding;
        this.rowHeight = margin;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, ExpandItem item, int level, int paddingLeft) {
        bindViewHolder((ExpandViewHolder) viewHolder, item, level, paddingLeft);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public final void bindItemContent(
            ContentFramePage page,
            ExpandItem item,
            int level) {
        CachedListItem cachedListItem = (CachedListItem) item.getData();
        // An item without data binds nothing, so a reused page keeps its earlier content and tag.
        if (cachedListItem == null) {
            return;
        }

        final String type = cachedListItem.getType();
        // Without a type, the frame is tagged with the item's padding value
        final Object frameTag = TextUtils.isEmpty(type) ? cachedListItem.getPadding() : type;
        AppContext appContext = xoneApp.getInstance();
        Handler handler = appContext.getMainHandler();

        // Node data of the parent level
        ExpandNodeData parentNode = (ExpandNodeData) items.get(level - 1);
        // Because the lookup uses level - 1, level 2 reads items.get(1), and level 0 fails with an
        // index error that bindViewHolder reports.
        LayoutNode parentFrame = parentNode.getFrame();
        int parentHeight = parentNode.getHeight();
        int paddingRootLeft = parentNode.getPaddingLeft();

        // init runs on every bind, before the page is refreshed or loaded.
        page.init(handler,
                parentFrame,
                expandView,
                frameTag,
                levelCount,
                maxLevel,
                1,
                false,
                true,
                columnWidth,
                rowHeight);
        // The child style is found by the name of the parent frame's definition.
        BaseStyle baseStyle = cachedListItem.findChildView(parentFrame.getDefinition().getName());

        // Only a first load receives the parent's height and left padding; a refresh reuses the
        // existing layout sizes.
        if (page.isLoaded()) {
            page.refreshFrame(cachedListItem,
                    baseStyle,
                    !this.expanded,
                    1,
                    columnWidth,
                    rowHeight,
                    null);
        } else {
            page.load(cachedListItem,
                    baseStyle,
                    parentHeight,
                    paddingRootLeft,
                    !this.expanded,
                    columnWidth,
                    rowHeight,
                    true);
        }
        // The tag and id are set after the content is bound, on both the refresh and the load
        // path.
        page.setTag(frameTag);
        page.setId(appContext.getId());
    }

    public void bindViewHolder(ExpandViewHolder viewHolder, ExpandItem item, int level, int paddingLeft) {
        ContentFramePage page;
        try {
            // Missing adapter data throws here, and the catch below reports it, so nothing on the
            // page is changed.
            Object itemData = getItemData();
            if (itemData == null) {
                throw new NullPointerException("List item data not found");
            }
            // This cast holds because onCreateViewHolder always builds the holder around a
            // ContentFramePage.
            page = (ContentFramePage) viewHolder.itemView;

            // The padding is stored on the item before bindItemContent runs.
            item.setPaddingLeft(paddingLeft);
            bindItemContent(page, item, level);

            // A new listener is set on each bind, so a reused page toggles the item it currently
            // shows.
            page.setOnClickListener(new ItemClickListener(item, expandView::onNodeToggled));
        } catch (Exception e) {
            expandView.reportError(e);
        }
    }

    @Override
    public ExpandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContentFramePage page = ContentFramePage.createFrame(getContext(), false);
        return new ExpandViewHolder(page);
    }

}

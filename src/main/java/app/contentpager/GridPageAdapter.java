/*
 * Lays out a flat list of item views as ViewPager pages, each page a GridLayout holding up to rows
 * × columns ContentFramePage cells. Page p shows the items from p·rows·columns onward.
 * instantiateItem goes through getPageView, which asks the ObjectListView for more records when
 * the page nears the end of what is loaded, then either reuses the page found by its tag or builds
 * a new one with buildRow. Cell sizes come from computeCellSize and cell clicks go to the
 * ClickHandler. destroyItem has the GridPageDispatcher evict that page's buffers and bitmaps, and
 * each change to the items list calls notifyDataSetChanged so the page count is recomputed.
 */
package app.contentpager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.AppContext;
import androidx.viewpager.widget.PagerAdapter;
import activitysupport.ItemAdapter;
import activitysupport.WebInteractionListener;
import activitysupport.ObjectListView;
import activitysupport.XoneBaseView;
import app.data.AttributeUtils;
import app.list.CachedListItem;
import layout.LayoutNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GridPageAdapter extends PagerAdapter implements ItemAdapter {
    public final Context context;
    public final IXoneCollection collection;
    /**
     * Item views in display order, held in a copy-on-write list so iterating it sees a snapshot
     * while items are added or removed.
     */
    public final List<XoneBaseView> items = new CopyOnWriteArrayList<>();
    public final GridPageDispatcher dispatcher;
    public final LayoutNode pageContext;
    public final ObjectListView dataSource;
    /**
     * Absolute item index, not a page index, of the one cell that buildRow makes editable.
     */
    public final int selectedIndex;
    /**
     * Upper bounds for the whole page in pixels; a value of zero or less turns off the cap in
     * computeCellSize.
     */
    public final int maxWidth;
    public final int maxHeight;
    public final ClickHandler clickHandler;
    public final int rows;
    public final int columns;
    /**
     * The mode and scale pairs are passed unchanged to each cell's init and load, and the scales
     * also shrink the size computed for each cell.
     */
    public final int cellWidthMode;
    public final int cellWidthScale;
    public final int cellHeightMode;
    public final int cellHeightScale;
    /**
     * Tags of pages whose grid holds a full rows × columns set of cells.
     */
    public final List<String> loadedTags = new CopyOnWriteArrayList<>();


    public GridPageAdapter(Context context, final GridPageDispatcher dispatcher,
                    IXoneCollection collection, LayoutNode pageContext,
                    ObjectListView dataSource, ClickHandler clickHandler,
                    int selectedIndex, final int rows, final int columns,
                    int maxWidth, int maxHeight, int cellWidthMode, int cellHeightMode,
                    int cellWidthScale, int cellHeightScale) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.collection = collection;
        this.pageContext = pageContext;
        this.dataSource = dataSource;
        this.clickHandler = clickHandler;
        this.selectedIndex = selectedIndex;
        this.columns = columns;
        this.rows = rows;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cellWidthMode = cellWidthMode;
        this.cellHeightMode = cellHeightMode;
        this.cellWidthScale = cellWidthScale;
        this.cellHeightScale = cellHeightScale;
    }

    /**
     * Devuelve la vista de la página indicada, creándola y añadiéndola al contenedor si no existe.
     */
    public View getPageView(int position, ViewGroup container) {
        try {
            View result;
            // First item on this page: with 2 rows and 3 columns, page 2 starts at item 12.
            final int nIndexStart = position * (columns * rows);

            // Intentamos recargar el dataSource si estamos cerca del final
            try {
                // More records are requested when this page starts within four pages' worth of
                // items of the last loaded index, unless the end is reached or a refresh is
                // running; with 6 cells per page and last index 50, this happens from start index
                // 27 upward. A failure here is only printed, so the page is still built.
                if (!dataSource.getRecordsEof() && nIndexStart > (dataSource.getLastIndexObjectView() - (columns * rows * 4))
                        && !dataSource.getIsListViewRefreshing())
                    dataSource.getMoreRecords();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final String tag = pageTag(position);
            // Pages are found again by the tag that buildRow sets, so a page still in the
            // container gets its missing cells appended instead of being rebuilt.
            result = container.findViewWithTag(tag);

            if (result != null) {
                result = buildRow(tag, nIndexStart, result, rows, columns);
            } else {
                result = buildRow(tag, nIndexStart, null, rows, columns);
                // Whatever buildRow returns, grid or empty placeholder, is attached here; buildRow
                // itself never adds to the container.
                container.addView(result);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any failure yields an empty, unattached LinearLayout so the pager still gets a view.
        return new LinearLayout(context);
    }

    /**
     * The tag is the only link between a position and its view, used by getPageView, buildRow and
     * destroyItem.
     */
    public final String pageTag(int position) {
        return "##PAGE_TAG##" + position;
    }

    /**
     * Genera la rejilla de una página, añadiendo las celdas que falten a la rejilla suministrada (v) y devolviendo
     * la rejilla creada/modificada. Empieza en nIndexStart y coloca como mucho rows * columns objetos.
     */
    public final View buildRow(final String tag, int nIndexStart, View v, final int rows, final int columns) {
        try {
            // A page starting past the loaded items gets an empty placeholder instead of a grid.
            if (nIndexStart >= items.size())
                return new LinearLayout(context);

            // v must be null or a GridLayout made by this method; a new grid gets the tag and
            // column count, and cells are then placed by explicit row and column specs.
            android.widget.GridLayout r = (android.widget.GridLayout) v;

            if (r == null) {
                r = new android.widget.GridLayout(context);
                r.setTag(tag);
                r.setColumnCount(columns);
            }

            // Cells already in the grid fill positions 0 to alreadyInRow-1 in row-major order, so
            // only later positions are created.
            final int alreadyInRow = r.getChildCount();
            boolean stop = false;
            // A grid with more children than a page holds is left untouched and only marked as
            // loaded.
            if (alreadyInRow <= columns * rows) {
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        // Running out of items, or meeting a null item, ends both loops; the
                        // partly filled page is returned and is not recorded in loadedTags.
                        if (nIndexStart >= items.size()) {
                            stop = true;
                            break;
                        }

                        XoneBaseView item = items.get(nIndexStart);
                        if (item == null) {
                            stop = true;
                            break;
                        }
                        // Row-major cell position: with 3 columns, row 1 col 2 is cell 5. If the
                        // grid already has 4 cells, cells 0 to 3 are skipped and only cells 4 and
                        // 5 are built.
                        final int index = row * columns + col;

                        // Solo se crean las celdas que aún no están en la rejilla
                        if (index >= alreadyInRow) {
                            // Only the cell whose item index equals selectedIndex is editable.
                            item.setEditable(nIndexStart == selectedIndex);
                            final Point dim = computeCellSize(item, rows, columns);
                            final ContentFramePage page = ContentFramePage.createFrame(context, pageContext.getFrameType());
                            // The data source also serves as the cell's WebInteractionListener; if
                            // it does not implement it, this cast throws and the page falls back
                            // to the placeholder.
                            page.init(xoneApp.getInstance().getMainHandler(), pageContext, (WebInteractionListener) dataSource, item.getType(),
                                    cellWidthMode, cellHeightMode, 1, false, true, cellWidthScale, cellHeightScale);
                            // The frame renders the item's child view named after the page layout.
                            page.load((IXoneObject) item, item.findChildView(pageContext.getLayout().getName()), 0, 0, true, cellWidthScale, cellHeightScale, true);
                            // The tag is the item type when present, otherwise the Integer item
                            // index.
                            if (!TextUtils.isEmpty(item.getType()))
                                page.setTag(item.getType());
                            else
                                page.setTag(nIndexStart);
                            // One background image path from the data source is applied to every
                            // new cell; an empty path leaves the default background.
                            final String bkgPath = Utils.buildPathNoCreate(xoneApp.getInstance().getUserAgent(), xoneApp.getInstance().getAppFilesPath(),
                                    dataSource.getCellBackgroundImage(), false);
                            if (!TextUtils.isEmpty(bkgPath))
                                page.setBackground(Drawable.createFromPath(bkgPath));

                            page.setOnClickListener(this::onPageClick);

                            final android.widget.GridLayout.Spec rowSpec = android.widget.GridLayout.spec(row);
                            final android.widget.GridLayout.Spec colspec = android.widget.GridLayout.spec(col);

                            android.widget.GridLayout.LayoutParams rlp = new android.widget.GridLayout.LayoutParams(rowSpec, colspec);

                            rlp.width = dim.x;
                            rlp.height = dim.y;
                            r.addView(page, rlp);
                        }
                        // The item index advances for skipped cells too, keeping it in step with
                        // the cell position.
                        nIndexStart++;
                        stop = false;
                    }

                    if (stop)
                        break;
                }

                // A page is recorded as loaded only once it holds every cell.
                if (r.getChildCount() >= (columns * rows))
                    loadedTags.add(tag);

                return r;
            } else {
                if (!loadedTags.contains(tag))
                    loadedTags.add(tag);
            }
            return v;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new LinearLayout(context);
    }

    /**
     * Each cell gets an even share of the page. The width comes from the collection's cell-width
     * property, else the item's tag, else a layout constant, resolved to pixels against maxWidth.
     * For example, 1000 px with maxWidth 1000 is cut to 1000 minus 4 dp, which is 992 px where 4
     * dp is 8 px, and 4 columns then give 248 px before Utils.percentOf applies cellWidthScale.
     */
    public final Point computeCellSize(final XoneBaseView item, final int rows, final int columns) {
        int width, height;
        String szWidth;

        try {
            // A failing property read counts as no value, so the item's tag is used next.
            szWidth = collection.CollPropertyValue("cell-width");
        } catch (Exception ex) {
            ex.printStackTrace();
            szWidth = null;
        }

        final AppContext settings = xoneApp.getInstance();
        width = Utils.getDimensionPxWithBaseAll(context, AttributeUtils.firstNotEmpty(szWidth, item.getTag(), String.valueOf("98%".equals(item.getTag()) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)),
                settings.getThemeId(), maxWidth, cellWidthMode);

        // At or past the cap, the page width is pulled 4 dp inside it; a maxWidth of zero or less
        // means no cap.
        if (width >= maxWidth && maxWidth > 0)
            width = (int) (maxWidth - Utils.dpToPx(context, 4));

        // Altura de la celda, limitada al alto máximo
        height = Utils.getDimensionPxWithBaseAll(context, AttributeUtils.firstNotEmpty(item.getText(), String.valueOf("90%".equals(item.getText()) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)),
                settings.getVersionCode(), maxHeight, cellHeightMode);

        // Height follows the same steps, starting from the item's text and capped 2 dp under
        // maxHeight.
        if (height >= maxHeight && maxHeight > 0)
            height = maxHeight - ((int) Utils.dpToPx(context, 2));

        // Only positive sizes are divided; zero and the negative MATCH_PARENT and WRAP_CONTENT
        // constants pass through undivided.
        int w = width > 0 ? width / columns : width;
        int h = height > 0 ? height / rows : height;

        return new Point(Utils.percentOf(w, cellWidthScale), Utils.percentOf(h, cellHeightScale));
    }

    /** A grid of pages has no selected row. */
    @Override
    public void setSelectedIndex(int index) {
    }

    @Override
    public int size() {
        // The adapter size is the number of pages, not items.
        return getCount();
    }

    public void notifyItemInsertedAtPosition(int nPosition) {
      // Grouped lists are not supported; this and the other group methods throw.
      throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on PageContainerAdapterWithLayout");
    }

    public void clearChildItems(int nGroupPosition) {
      throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on PageContainerAdapterWithLayout");
    }

    @Override
    public void clear() {
        // Only the item list is cleared; page grids and loadedTags are not touched here.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasNoItems() {
        return false;
    }

    public void addChildItem(XoneBaseView item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on PageContainerAdapterWithLayout");
    }

    @Override
    public void setProperty(Object key, String property, Object value) {
        // Only the first CachedListItem whose id matches key is updated, and it must also be an
        // IXoneObject.
        for (final XoneBaseView item : items) {
            if (item instanceof CachedListItem && ((CachedListItem) item).matchesId(key)) {
                ((IXoneObject) item).SetPropertyValue(property, value);
                break;
            }
        }
    }

    @Override
    public XoneBaseView getItem(int index) {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Only grid pages are torn down: the dispatcher drops that page's buffers and bitmaps
        // first, then the cells are removed and the grid leaves the container. Placeholder views
        // carry no tag and are not found here.
        final View p = container.findViewWithTag(pageTag(position));

        if (p instanceof android.widget.GridLayout) {
            dispatcher.evictPage(position);
            ((android.widget.GridLayout) p).removeAllViews();
            container.removeView(p);
        }
    }

    @Override
    public void addItem(XoneBaseView item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void insertItemAt(XoneBaseView item, int index) {
        // index must lie between 0 and the list size, or the list throws.
        items.add(index, item);
        notifyDataSetChanged();
    }

    @Override
    public void removeAt(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list gives zero pages.
        if (items.size() == 0)
            return 0;

        return computePageCount();
    }

    /**
     * Devuelve el número de páginas necesarias para mostrar todos los items
     */
    public final int computePageCount() {
        final int itemscount = items.size();

        // With no rows or columns, each item counts as one page.
        if (columns == 0 || rows == 0)
            return itemscount;

        // Ceiling division: 14 items on 2×3 pages give 2 full pages plus 1 for the remaining 2
        // items, 3 in all.
        final int cuantas = (itemscount / (columns * rows)) + (itemscount % (columns * rows) == 0 ? 0 : 1);

        return cuantas;
    }


	@Override
    public int getItemPosition(final Object object) {
        // The default keeps existing page views in place after notifyDataSetChanged; only the
        // count is re-read.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View result;
        try {
            // The page position is compared with the item count, and the item at that same index
            // must be non-null before the page is built; otherwise an empty placeholder is
            // returned.
            if (position >= items.size())
                return new LinearLayout(context);

            XoneBaseView item = items.get(position);

            if (item == null)
                return new LinearLayout(context);

            result = getPageView(position, container);

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A failure returns an unattached FrameLayout.
        return new FrameLayout(context);
    }

    public final void onPageClick(View pageView) {
        if (pageView instanceof ContentFramePage) {
            final ContentFramePage page = (ContentFramePage) pageView;
            // Only ContentFramePage cells are forwarded, with 1 as the handler's second argument.
            clickHandler.handleClick(page, 1);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key, since instantiateItem returns the view itself.
        return view.equals(object);
    }

}

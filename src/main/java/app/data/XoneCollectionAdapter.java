/*
 * Backs a collection grid with XoneBaseView rows held in a CopyOnWriteArrayList, so setProperty
 * can iterate while items are added from other threads. The hosting ObjectListView is held only
 * through a weak reference and is also cast to XoneBaseActivity, so the same object must implement
 * both types. addItem appends directly on the main thread and otherwise posts the insertion to the
 * UI thread through FrameworkTools. getView requests more records as the user nears the end of the
 * list, builds or refills a CollectionGridView for each row, and makes only the row at
 * selectedIndex editable. Several ItemAdapter operations throw UnsupportedOperationException.
 */
package app.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvera.android.framework.FrameworkTools;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ItemAdapter;
import activitysupport.ObjectListView;
import activitysupport.XoneBaseView;

import app.list.CachedListItem;
import threading.UiThreadRunner;
import app.views.CollectionGridView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XoneCollectionAdapter extends BaseAdapter implements ItemAdapter {
    public final List items;
    /**
     * The reference is weak so the adapter does not keep the view alive; every use goes through
     * getCollectionView and must handle null.
     */
    public final WeakReference viewRef;
    public final IXoneCollection collection;
    /**
     * This is fixed at construction, and getView compares each position with it so that only this
     * row becomes editable.
     */
    public final int selectedIndex;

    public XoneCollectionAdapter(ObjectListView collectionView, IXoneCollection collection, int selectedIndex) {
        this.viewRef = new WeakReference(collectionView);
        this.collection = collection;
        this.selectedIndex = selectedIndex;
        this.items = (List) new CopyOnWriteArrayList();
    }

    public final ObjectListView getCollectionView() {
        return (ObjectListView) this.viewRef.get();
    }

    @Override
    public void insertItemAt(XoneBaseView xoneListView, int nPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + XoneCollectionAdapter.class.getSimpleName());
    }

    @Override
    public void setProperty(Object objId, String sPropertyName, Object value) {
        Iterator iterator = this.items.iterator();

        while (iterator.hasNext()) {
            XoneBaseView item = (XoneBaseView) iterator.next();
            // Only the first cached item with a matching id is updated, and items that are not
            // CachedListItem are skipped; the matched item must also implement IXoneObject for the
            // cast.
            if (item instanceof CachedListItem && ((CachedListItem) item).matchesId(objId)) {
                ((IXoneObject) item).SetPropertyValue(sPropertyName, value);
                break;
            }
        }

    }

    @Override
    public void clear() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public XoneBaseView getItem(int nRowIndex) {
        // A position at or past the end returns null instead of throwing, but a negative index
        // still reaches get and throws.
        return this.items.size() > nRowIndex ? (XoneBaseView) this.items.get(nRowIndex) : null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int size() {
        return this.getCount();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public void addItem(XoneBaseView item) {
        if (Utils.isMainThread()) {
            this.items.add(item);
            this.notifyDataSetChanged();
        } else {
            XoneBaseActivity activity = (XoneBaseActivity) this.getCollectionView();
            // If the view has already been collected, the item is dropped without being added.
            if (activity != null) {
                UiThreadRunner.runOnUiThread(() -> {
                    this.addItemToList(activity, item);
                });
            }
        }

    }

    public final void addItemToList(XoneBaseActivity activity, XoneBaseView item) {
        // The insertion is handed to FrameworkTools together with this adapter and the live
        // backing list.
        FrameworkTools.addItem(activity, this, this.items, item, true);
    }

    @Override
    public void setSelectedIndex(int n) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + XoneCollectionAdapter.class.getSimpleName());
    }

    @Override
    public void removeAt(int n) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XoneCollectionAdapter.class.getSimpleName());
    }

    @Override
    public boolean hasNoItems() {
        // This returns false whatever the list holds; isEmpty below is the method that reads the
        // list.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectListView listView = this.getCollectionView();
        if (listView == null) {
            throw new NullPointerException("Cannot obtain collection view");
        } else {
            ObjectListView collectionView = listView;

            try {
                // Ask for the next records when the list nears the last loaded one
                if (!collectionView.getRecordsEof() && position > collectionView.getLastIndexObjectView() - 4 && !collectionView.getIsListViewRefreshing()) {
                    collectionView.getMoreRecords();
                }

                // Exceptions thrown here are caught below and reported through the list view
                // instead of reaching the AdapterView.
                if (this.items.size() <= position) {
                    throw new IllegalStateException("Item data count does not match");
                } else {
                    XoneBaseView rItem = (XoneBaseView) this.items.get(position);
                    if (rItem == null) {
                        throw new IllegalStateException("Cannot find item data");
                    } else {
                        rItem.setEditable(position == this.selectedIndex);
                        // A recycled CollectionGridView is refilled in place; any other
                        // convertView, including null, is replaced by a new grid sized from the
                        // activity's maximum screen width and height.
                        if (convertView instanceof CollectionGridView) {
                            ((CollectionGridView) convertView).populate(rItem, collectionView.getListPropData());
                        } else {
                            XoneBaseActivity baseContext = (XoneBaseActivity) collectionView;
                            convertView = new CollectionGridView(baseContext);
                            int width = baseContext.getMaxScreenWidth();
                            int height = baseContext.getMaxScreenHeight();
                            ((CollectionGridView) convertView).init(this.collection, rItem, collectionView.getListPropData(), width, height, 100, 100);
                        }

                        convertView.setTag(rItem.getType());
                        return convertView;
                    }
                }
            } catch (Exception e) {
                // Every failure in this method, including a mismatched item count, is shown
                // through the list view and replaced by an empty View so the list keeps drawing.
                collectionView.showError(e);
                return new View((Context) collectionView);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}

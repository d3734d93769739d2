/*
 * Keeps XoneBaseView items in a copy-on-write list and exposes them through both the Android
 * BaseAdapter API and ItemAdapter, but draws nothing, since getView returns null. addItem appends
 * to the list and clear empties it. Positional insert, removal and selection throw
 * UnsupportedOperationException. setProperty finds the first CachedListItem whose id matches the
 * key and writes one property on it.
 */
package app.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import activitysupport.ItemAdapter;
import activitysupport.XoneBaseView;

import app.list.CachedListItem;

public final class DummyListAdapter extends BaseAdapter implements ItemAdapter
{
    /**
     * Copy-on-write, so the loop in setProperty walks a snapshot and does not fail if another
     * thread adds items while it runs.
     */
    public final List<XoneBaseView> items = new CopyOnWriteArrayList<>();

    @Override
    public int size() {
        return getCount();
    }

    @Override
    public void setSelectedIndex(int nPosition)
    {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on DummyListAdapter");

    }

    @Override
    public void removeAt(int position)
    {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on DummyListAdapter");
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

        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on DummyListAdapter");
    }

    @Override
    public void setProperty(@NonNull Object key, @NonNull String property, @Nullable Object value)
    {
        for(XoneBaseView item : items)
        {
            // Only CachedListItem entries are matched, and a matching entry must also be an
            // IXoneObject, or the cast below throws ClassCastException.
            if(item instanceof CachedListItem && ((CachedListItem) item).matchesId(key))
            {
                ((IXoneObject)item).SetPropertyValue(property, value);
                // Stops at the first match, so if several items share the key only the earliest in
                // the list is updated.
                break;
            }
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public XoneBaseView getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is the position, so an item's id changes whenever items ahead of it are cleared
        // or added.
        return i;
    }

    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup)
    {
        // Every call yields null, so no row is ever produced for a list widget.
        return null;
    }

    @Override
    public void addItem(XoneBaseView item)
    {
        items.add(item);
    }
}

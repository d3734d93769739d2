// Stand-in for androidx.recyclerview.widget.SortedList: a list kept in the callback's order that reports each change to its callback.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> {

    public static final int INVALID_POSITION = -1;

    private final Class<T> mTClass;
    private final Callback<T> mCallback;
    private final List<T> mData = new ArrayList<>();

    /**
     * The class is stored but never used here, while SortedList uses it to create its backing
     * array.
     */
    public SortedList(Class<T> klass, Callback<T> callback) {
        mTClass = klass;
        mCallback = callback;
    }

    public int size() {
        return mData.size();
    }

    public T get(int index) {
        return mData.get(index);
    }

    /**
     * Scans linearly with areItemsTheSame alone, while SortedList binary-searches by compare and
     * checks areItemsTheSame only among items that compare equal.
     */
    public int indexOf(T item) {
        for (int i = 0; i < mData.size(); i++) {
            if (mCallback.areItemsTheSame(mData.get(i), item)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private int insertionPoint(T item) {
        int i = 0;
        while (i < mData.size() && mCallback.compare(mData.get(i), item) <= 0) {
            i++;
        }
        return i;
    }

    public int add(T item) {
        int existing = indexOf(item);
        if (existing != INVALID_POSITION) {
            T old = mData.get(existing);
            if (mCallback.compare(old, item) == 0) {
                mData.set(existing, item);
                if (!mCallback.areContentsTheSame(old, item)) {
                    mCallback.onChanged(existing, 1, mCallback.getChangePayload(old, item));
                }
                return existing;
            }
            mData.remove(existing);
            mCallback.onRemoved(existing, 1);
        }
        int index = insertionPoint(item);
        mData.add(index, item);
        mCallback.onInserted(index, 1);
        return index;
    }

    public void addAll(Collection<T> items) {
        for (T item : items) {
            add(item);
        }
    }

    /**
     * Reports one removal of all old items and then one insertion of all new ones, while
     * SortedList merges the lists and reports per-item inserts, removals and onChanged calls.
     */
    public void replaceAll(Collection<T> items) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return mCallback.compare(a, b);
            }
        });
        int oldSize = mData.size();
        mData.clear();
        if (oldSize > 0) {
            mCallback.onRemoved(0, oldSize);
        }
        mData.addAll(sorted);
        if (!sorted.isEmpty()) {
            mCallback.onInserted(0, sorted.size());
        }
    }

    public boolean remove(T item) {
        int index = indexOf(item);
        if (index == INVALID_POSITION) {
            return false;
        }
        removeItemAt(index);
        return true;
    }

    public T removeItemAt(int index) {
        T item = mData.remove(index);
        mCallback.onRemoved(index, 1);
        return item;
    }

    public void updateItemAt(int index, T item) {
        T old = mData.get(index);
        boolean contentsChanged = old != item && !mCallback.areContentsTheSame(old, item);
        if (mCallback.compare(old, item) == 0) {
            mData.set(index, item);
            if (contentsChanged) {
                mCallback.onChanged(index, 1, mCallback.getChangePayload(old, item));
            }
            return;
        }
        mData.remove(index);
        int newIndex = insertionPoint(item);
        mData.add(newIndex, item);
        if (newIndex != index) {
            mCallback.onMoved(index, newIndex);
        }
        if (contentsChanged) {
            mCallback.onChanged(newIndex, 1, mCallback.getChangePayload(old, item));
        }
    }

    public void clear() {
        int size = mData.size();
        if (size == 0) {
            return;
        }
        mData.clear();
        mCallback.onRemoved(0, size);
    }

    /** Orders the items and is told of each change. */
    public abstract static class Callback<T2> implements Comparator<T2> {
        @Override
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public void onChanged(int position, int count, Object payload) {
            onChanged(position, count);
        }

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);

        public Object getChangePayload(T2 item1, T2 item2) {
            return null;
        }
    }
}

/*
 * Shows a log of colored text lines in a RecyclerView, backed by a SortedList that keeps items
 * ordered by id. ItemDiffCallback turns the list's inserts, removals and changes into
 * notifications on this adapter. Callers pass whole lists through submitList, or through
 * submitListOnUiThread when they are off the main thread. Binding colors and sizes each line from
 * its error and success flags, and each row is a bare TextView created in code.
 */
package app.data;

import app.model.ColoredTextItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.pelvera.android.framework.activities.ReplicaConsoleActivity;

import java.util.List;

public final class ColoredTextAdapter extends RecyclerView.Adapter {
    public final SortedList differ;
    public final Context context;

    public ColoredTextAdapter(final Context context) {
        this.context = context;
        // The callback is given this adapter, so every SortedList change is dispatched as an
        // adapter notification without extra calls.
        this.differ = new SortedList(ColoredTextItem.class, new ItemDiffCallback(this));
    }

    /**
     * The exception goes to the console activity's log only when the context is that activity; for
     * any other context it is only printed as a stack trace.
     */
    public void showError(final Exception ex) {
        if (this.context instanceof ReplicaConsoleActivity) {
            ((ReplicaConsoleActivity)this.context).logException(ex);
        } else {
            ex.printStackTrace();
        }

    }

    public final void submitList(List list) {
        // replaceAll merges the new list with the current contents and sorts the result with
        // compare, so only the differences are dispatched as notifications.
        this.differ.replaceAll(list);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, not item ids, so an id belongs to whatever item currently sits at
        // that index.
        return (long)position;
    }

    public void bindTextHolder(TextViewHolder holder, int position) {
        TextView textView = holder.getTextView();
        ColoredTextItem item = (ColoredTextItem)this.differ.get(position);
        String text = item.getText();
        float textSize;
        if (item.isError()) {
            // Errors (red) and successes (green) are drawn at 18sp, everything else (gray) at 14sp.
            textView.setTextColor(Color.RED);
            textSize = 18.0F;
        } else if (item.isSuccess()) {
            textView.setTextColor(Color.GREEN);
            textSize = 18.0F;
        } else {
            textView.setTextColor(Color.GRAY);
            textSize = 14.0F;
        }

        textView.setTextSize(textSize);
        textView.setText(text);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindTextHolder((TextViewHolder)holder, position);
    }

    @Override
    public ColoredTextAdapter.TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColoredTextAdapter.TextViewHolder(this.context);
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; synchronized only
     * covers posting the task, because replaceAll itself runs later on the UI thread with the
     * captured list.
     */
    public final synchronized void submitListOnUiThread(final List list) {
        ((Activity)this.context).runOnUiThread(() -> this.submitList(list));
    }

    @Override
    public int getItemCount() {
        return this.differ.size();
    }

    public static final class TextViewHolder extends RecyclerView.ViewHolder {
        public final TextView getTextView() {
            return (TextView)this.itemView;
        }

        public TextViewHolder(final Context context) {
            super(new TextView(context));
        }
    }

    public static final class ItemDiffCallback extends SortedListAdapterCallback {
        @Override
        public int compare(Object oldItem, Object newItem) {
            return this.compareIds((ColoredTextItem)oldItem, (ColoredTextItem)newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return this.isSameItem((ColoredTextItem)oldItem, (ColoredTextItem)newItem);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return this.isSameContent((ColoredTextItem)oldItem, (ColoredTextItem)newItem);
        }

        /**
         * Two items are the same only when both id and text match; TextUtils.equals also counts
         * two null texts as equal.
         */
        public final boolean isSameItem(ColoredTextItem oldItem, ColoredTextItem newItem) {
            if (oldItem.getId() != newItem.getId()) {
                return false;
            } else {
                return TextUtils.equals(oldItem.getText(), newItem.getText());
            }
        }

        /**
         * This is the same test as isSameItem, so items judged to be the same are always reported
         * with equal content.
         */
        public final boolean isSameContent(ColoredTextItem oldItem, ColoredTextItem newItem) {
            if (oldItem.getId() != newItem.getId()) {
                return false;
            } else {
                return TextUtils.equals(oldItem.getText(), newItem.getText());
            }
        }

        /**
         * Ids are compared rather than subtracted, because a long difference cast to int could
         * overflow; for example, ids 5 and 9 give -1.
         */
        public final int compareIds(ColoredTextItem oldItem, ColoredTextItem newItem) {
            long oldId = oldItem.getId();
            long newId = newItem.getId();
            return oldId < newId ? -1 : (oldId == newId ? 0 : 1);
        }

        public ItemDiffCallback(RecyclerView.Adapter adapter) {
            super(adapter);
        }
    }
}

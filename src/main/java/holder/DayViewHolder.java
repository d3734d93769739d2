package holder;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The holder of a day name of a calendar header.
 */
public final class DayViewHolder extends RecyclerView.ViewHolder {
    public DayViewHolder(Context context) {
        super(new TextView(context));
    }

    public TextView getTextView() {
        return (TextView) itemView;
    }
}

package expandable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The holder of one row of an expandable tree.
 */
public class ExpandViewHolder extends RecyclerView.ViewHolder {
    public ExpandViewHolder(View itemView) {
        super(itemView);
    }
}

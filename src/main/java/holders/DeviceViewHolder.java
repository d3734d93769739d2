package holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one row of the Bluetooth device list.
 */
public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public DeviceViewHolder(View itemView) {
        super(itemView);
    }
}

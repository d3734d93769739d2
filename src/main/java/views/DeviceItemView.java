package views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the Bluetooth device list: the device name above its address. It keeps the device it
 * shows, for the click handler.
 */
public final class DeviceItemView extends LinearLayout {
    private final TextView name;
    private final TextView address;
    private BluetoothDevice device;

    public DeviceItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        address = new TextView(context);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(address, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getName() {
        return name;
    }

    public TextView getAddress() {
        return address;
    }

    /** Sets the device that this row shows. */
    public void setPosition(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}

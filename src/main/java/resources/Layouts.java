package resources;

import com.pelvera.android.framework.R;

/**
 * Layout of the Bluetooth device selector.
 */
public final class Layouts {
    public static final int bluetoothDeviceSelector = R.layout.bluetooth_device_selector;

    private Layouts() {
    }
}

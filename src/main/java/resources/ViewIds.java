package resources;

import com.pelvera.android.framework.R;

/**
 * View ids of the Bluetooth device selector.
 */
public final class ViewIds {
    public static final int deviceList = R.id.deviceList;
    public static final int deleteButton = R.id.deleteButton;

    private ViewIds() {
    }
}

package strings;

import com.pelvera.android.framework.R;

/**
 * Texts of the location and map dialogs, toasts and notification channels.
 */
public final class DialogStrings {
    /** Name of the GPS services' notification channel. */
    public static final int locationChannelName = R.string.location_channel_name;
    /** Toasts shown when location providers are off. */
    public static final int allProvidersDisabled = R.string.location_all_providers_disabled;
    public static final int gpsDisabled = R.string.location_gps_disabled;
    public static final int networkDisabled = R.string.location_network_disabled;
    /** Title of the map type chooser. */
    public static final int changeMapType = R.string.map_change_type;
    public static final int ok = android.R.string.ok;

    private DialogStrings() {
    }
}

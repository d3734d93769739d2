package resources;

import com.pelvera.android.framework.R;

/**
 * Texts of the OpenStreetMap view.
 */
public final class StringIds {
    /** Label of the button that opens the list of points. */
    public static final int poisButtonText = R.string.map_pois_button;

    private StringIds() {
    }
}

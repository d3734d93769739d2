package resources;

/**
 * Drawables of the OpenStreetMap view. The platform's own drawables serve.
 */
public final class DrawableIds {
    /** Background of the button that opens the list of points. */
    public static final int poisButtonBackground = android.R.drawable.btn_default;
    /** Icon of a marker added without an icon of its own. */
    public static final int defaultMarker = android.R.drawable.ic_menu_mylocation;

    private DrawableIds() {
    }
}

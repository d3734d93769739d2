package resources;

/**
 * Drawables of the map's marker list. The platform's own drawables serve.
 */
public final class ResourceIds {
    /** Icon of a list row whose marker has no list icon of its own. */
    public static final int defaultMarkerIcon = android.R.drawable.ic_menu_mylocation;
    /** Background of the list header's map type button. */
    public static final int mapTypeButtonBackground = android.R.drawable.btn_default;

    private ResourceIds() {
    }
}

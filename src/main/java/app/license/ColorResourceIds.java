package app.license;

/**
 * Static, non-final copy of a color resource id, reassignable at runtime.
 */
public abstract class ColorResourceIds {
    public static int colorId = R.color.colorPrimary;
}

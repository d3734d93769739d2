package app.license;

/**
 * Static, non-final copies of layout resource ids, reassignable at runtime.
 */
public abstract class LayoutResourceIds {
    public static int firstLayoutId = R.layout.license_home;
    public static int secondLayoutId = R.layout.license_lines;
    public static int thirdLayoutId = R.layout.license_lines_row;
}

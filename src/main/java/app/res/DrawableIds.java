/*
 * Fixed numeric resource identifiers for four drawables, looked up by these names.
 */
package app.res;

public abstract class DrawableIds {
	public static int iconPrimary = 2131230906;

	public static int iconSecondary = 2131230910;

	public static int iconTertiary = 2131230911;

	public static int iconQuaternary = 2131230912;

}

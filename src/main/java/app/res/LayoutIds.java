/*
 * Fixed numeric resource identifiers for layouts. The fields are public, static and not final, so
 * any code can reassign them at run time, and later readers see the new value.
 */
package app.res;

public abstract class LayoutIds {
	public static int layoutFirst = 2131427467;

	public static int layoutSecond = 2131427468;

	public static int layoutThird = 2131427469;

	public static int layoutFourth = 2131427470;

	public static int layoutFifth = 2131427471;

	public static int layoutSixth = 2131427472;

	public static int layoutSeventh = 2131427473;

	public static int layoutEighth = 2131427476;

	public static int layoutNinth = 2131427477;

	public static int layoutTenth = 2131427772;

	/** The layout of a contents calendar's header (title, previous/next, add, day/month switches). */
	public static int calendar_header = 2131624167;

}

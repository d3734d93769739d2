package app.res;

/**
 * The fields are not final, so they are read at run time instead of being inlined as constants.
 */
public abstract class StringIds {
	public static int stringFirst = 2131624020;

	public static int stringSecond = 2131624021;

	/** The "week" label of a contents calendar's week header. */
	public static int calendar_by_week = 2131887053;

}

/*
 * Holds one fixed numeric resource identifier for a style.
 */
package app.res;

public abstract class StyleIds {
	public static int styleFirst = 2131886130;

}

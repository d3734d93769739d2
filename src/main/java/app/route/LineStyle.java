/*
 * Names the line drawing styles; all() returns a fresh array in declaration order.
 */
package app.route;

public enum LineStyle {
    Normal, Dashed, Dotted, Mixed;

    public static LineStyle[] all() {
        return new LineStyle[]
            { Normal, Dashed, Dotted, Mixed };
    }
}

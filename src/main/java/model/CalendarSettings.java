/*
 * The constructor reads every setting once from the field's attributes, each with a default, and
 * stores it in a final field. Text values go through value; whole numbers go through number, which
 * falls back to the default when the attribute is not a whole number. Some defaults are settings
 * read earlier, so the order of reads matters.
 */
package model;

import com.pelvera.interfaces.IXoneObject;

import app.data.BaseStyle;
import config.ConfigSource;

/**
 * The look and the data settings of a calendar field, read from its attributes: cell colours
 * (normal and selected), borders, the event marker, the day-name header, the date format used
 * in filters and macros, and how far pages are kept around the current one.
 */
public final class CalendarSettings extends BaseStyle {
    public final String background;
    public final String selectedBackground;
    public final String foreground;
    public final String selectedForeground;
    public final int borderWidth;
    public final int selectedBorderWidth;
    public final String markerColor;
    public final float markerSize;
    public final String backgroundColor;
    public final String textColor;
    public final String[] dayColors;
    public final Integer textSizeOffset;
    public final String fontStyle;
    public final String alignment;
    public final boolean shortNames;
    public final String dayNameFormat;
    public final String dateFormat;
    public final String macroName;
    public final boolean linkFilterMode;
    public final int pageLimit;

    public CalendarSettings(IXoneObject obj, ConfigSource source) {
        // The config source's name is used as the field name whose attributes are read.
        this(obj, source.getName());
    }

    public CalendarSettings(IXoneObject obj, String propName) {
        super(obj, propName, 1);
        background = value(obj, propName, "cell-bgcolor", "#FFFFFFFF");
        selectedBackground = value(obj, propName, "cell-selected-bgcolor", "#FFE0E0E0");
        foreground = value(obj, propName, "cell-forecolor", "#FF000000");
        // Defaults to the foreground just read, so an unset selected colour matches the normal
        // one; this read must stay after foreground.
        selectedForeground = value(obj, propName, "cell-selected-forecolor", foreground);
        borderWidth = number(obj, propName, "cell-border-width", 1);
        // Same pattern: an unset selected border width takes borderWidth.
        selectedBorderWidth = number(obj, propName, "cell-selected-border-width", borderWidth);
        markerColor = value(obj, propName, "marker-color", "#FF0000FF");
        // Read as an int and widened to float, so "2.5" is not a whole number and gives the
        // default 4.
        markerSize = number(obj, propName, "marker-size", 4);
        backgroundColor = value(obj, propName, "header-bgcolor", "#00000000");
        textColor = value(obj, propName, "header-forecolor", "#FF000000");
        String colors = value(obj, propName, "header-day-colors", "");
        // Splits on commas with any spaces around them, so "#F00 , #0F0" gives two entries; an
        // empty attribute leaves null rather than an empty array.
        dayColors = colors.isEmpty() ? null : colors.split("\\s*,\\s*");
        textSizeOffset = number(obj, propName, "header-fontsize-offset", 4);
        fontStyle = value(obj, propName, "header-font-style", "");
        alignment = value(obj, propName, "header-align", "center");
        shortNames = BaseStyle.getObjectBoolean(obj, propName, "header-long-names", false);
        dayNameFormat = value(obj, propName, "header-day-format", "");
        dateFormat = value(obj, propName, "date-format", "yyyy-MM-dd");
        macroName = value(obj, propName, "date-macro", "");
        linkFilterMode = BaseStyle.getObjectBoolean(obj, propName, "link-filter-mode", false);
        pageLimit = number(obj, propName, "page-limit", 1);
    }

    private static String value(IXoneObject obj, String propName, String attribute, String fallback) {
        return BaseStyle.getObjectFieldOrFallback(obj, propName, attribute, fallback);
    }

    /**
     * The fallback is passed as text, so an unset attribute parses back to it. Text such as "2px"
     * fails to parse and also yields the fallback.
     */
    private static int number(IXoneObject obj, String propName, String attribute, int fallback) {
        try {
            return Integer.parseInt(value(obj, propName, attribute, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

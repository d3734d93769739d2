/*
 * Reads how a field's label is drawn from a data object: its box, colors, font style and size,
 * alignment, wrapping, width and padding. The "grid-" prefix applies when the display mode is 2.
 * Several values are looked up through AttributeUtils.getAttributeFallback, given a label-specific
 * attribute name and a general one.
 */
package app.data;

import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import config.ConfigSource;

public final class LabelProperties extends BaseStyle {

    public boolean labelBox;
    public String labelForeColor;
    public String labelBgColor;
    public boolean labelBold;
    public boolean labelUnderline;
    public boolean labelItalic;
    public String labelFontName;
    public boolean labelShadow;
    public int labelFontSize;
    public String labelAlign;
    public boolean labelWrap;
    public boolean autoFontSize;
    public String labelWidthSpec;
    /**
     * Parsed from labelWidthSpec with default "8"; both are 0 for a grid header.
     */
    public int labelWidthPx;
    public int layoutMode;
    public String labelPadLeft;
    public String labelPadTop;
    public String labelPadRight;
    public String labelPadBottom;
    public String contentWidth;
    /**
     * Taken from the owner application at construction time.
     */
    public boolean charWidthCompatibility;

    /**
     * Delegates with the config source's name as the property name.
     */
    public LabelProperties(IXoneObject dataObject, ConfigSource configSource, int displayMode) {
        this(dataObject, configSource.getName(), displayMode);
    }

    public LabelProperties(IXoneObject dataObject, String propertyName, int displayMode) {
        super(dataObject, propertyName, displayMode);
        String prefix;
        // Kept as given, so later code can tell that 2 selected the grid prefix.
        layoutMode = displayMode;
        prefix = "";
        if (displayMode == 2)
            prefix = "grid-";
        charWidthCompatibility = dataObject.getOwnerApp().isCharWidthCompatibility();

        labelBox = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "labelbox", prefix), true);
        // labelForeColor defaults to "#FF000000" when the forecolor lookup is empty, while
        // labelBgColor reads bgcolor with the prefix directly.
        labelForeColor = AttributeUtils.getStringOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "forecolor"), "#FF000000");

        labelBgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "bgcolor", prefix), "#00000000");
        // Each call here passes the label-specific name first and the general one second. The
        // booleans default to false, the font size to 8 and the alignment to "left".
        labelBold = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "labelfont-italic", "fontitalic"), false);
        labelFontName = AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "labelshadow", prefix), false);
        labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "labelfontsize", "fontsize"), "8");
        labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "label-align", "align"), "left");
        labelWrap = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "label-wrap", prefix), false);
        autoFontSize = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(dataObject, propertyName, "auto-fontsize", prefix), false);

        // In grid mode, an unprefixed grid-header attribute that parses as true forces the label
        // width to zero. Otherwise labelwidth is kept raw and also parsed with default "8".
        if (layoutMode == 2 && StringUtils.parseBooleanOrDefault(getObjectFieldOrEmpty(dataObject, propertyName, "grid-header"), false)) {
            labelWidthSpec = "0";
            labelWidthPx = 0;
        } else {
            labelWidthSpec = getObjectFieldWithPrefix(dataObject, propertyName, "labelwidth", prefix);
            labelWidthPx = AttributeUtils.getIntOrDefault(labelWidthSpec, "8");
        }

        // Padding values are stored raw, with no default.
        labelPadLeft = getObjectFieldWithPrefix(dataObject, propertyName, "lpadding", prefix);
        labelPadTop = getObjectFieldWithPrefix(dataObject, propertyName, "tpadding", prefix);
        labelPadRight = getObjectFieldWithPrefix(dataObject, propertyName, "rpadding", prefix);
        labelPadBottom = getObjectFieldWithPrefix(dataObject, propertyName,"bpadding", prefix);
        // The field's width, read through the same fallback helper with a single attribute name.
        contentWidth = AttributeUtils.getAttributeFallback(dataObject, propertyName, prefix, "width");
    }
}

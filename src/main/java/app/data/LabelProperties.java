package app.data;

import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import config.ConfigSource;

/**
 * Styling of a field's label: colors, font, alignment, wrap, width and padding.
 */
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
    public int labelWidthPx;
    public int layoutMode;
    public String labelPadLeft;
    public String labelPadTop;
    public String labelPadRight;
    public String labelPadBottom;
    public String contentWidth;
    public boolean charWidthCompatibility;

    /**
     * Delegates with the config source's name as the field name.
     */
    public LabelProperties(IXoneObject ixoneobject, ConfigSource configsource, int i) {
        this(ixoneobject, configsource.getName(), i);
    }

    public LabelProperties(IXoneObject ixoneobject, String s, int i) {
        super(ixoneobject, s, i);
        String s1;
        // Mode 2 means grid layout: attributes are read with the "grid-" prefix and a grid header
        // can override the label width.
        layoutMode = i;
        s1 = "";
        if (i == 2)
            s1 = "grid-";
        charWidthCompatibility = ixoneobject.getOwnerApp().isCharWidthCompatibility();

        labelBox = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "labelbox", s1), true);
        labelForeColor = AttributeUtils.getStringOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "forecolor"), "#FF000000");

        labelBgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "bgcolor", s1), "#00000000");
        // Each font attribute passes the label-specific name before the generic one. labelFontName
        // gets no default.
        labelBold = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.parseBooleanOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "labelfont-italic", "fontitalic"), false);
        labelFontName = AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "labelfont-name", "fontname");
        labelShadow = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "labelshadow", s1), false);
        labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "labelfontsize", "fontsize"), "8");
        labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "label-align", "align"), "left");
        labelWrap = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "label-wrap", s1), false);
        autoFontSize = StringUtils.parseBooleanOrDefault(getObjectFieldWithPrefix(ixoneobject, s, "auto-fontsize", s1), false);

        // "grid-header" is read without a prefix. When set in grid mode, the label width is forced
        // to "0" and 0 px.
        if (layoutMode == 2 && StringUtils.parseBooleanOrDefault(getObjectFieldOrEmpty(ixoneobject, s, "grid-header"), false)) {
            labelWidthSpec = "0";
            labelWidthPx = 0;
        } else {
            labelWidthSpec = getObjectFieldWithPrefix(ixoneobject, s, "labelwidth", s1);
            // labelWidthPx is derived from the same spec string and falls back to 8.
            labelWidthPx = AttributeUtils.getIntOrDefault(labelWidthSpec, "8");
        }

        labelPadLeft = getObjectFieldWithPrefix(ixoneobject, s, "lpadding", s1);
        labelPadTop = getObjectFieldWithPrefix(ixoneobject, s, "tpadding", s1);
        labelPadRight = getObjectFieldWithPrefix(ixoneobject, s, "rpadding", s1);
        labelPadBottom = getObjectFieldWithPrefix(ixoneobject, s,"bpadding", s1);
        contentWidth = AttributeUtils.getAttributeFallback(ixoneobject, s, s1, "width");
    }
}

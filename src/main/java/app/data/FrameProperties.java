package app.data;

import android.text.TextUtils;

import activitysupport.ActionDispatcher;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import actions.ActionDefinition;

/**
 * Frame layout, border and color settings for one field, read from the field's attributes. Numeric
 * sizes stay as strings, while colors, border width, z-order and corner radii are held as ints.
 * Implements ActionDispatcher so single properties can be re-read later.
 */
public final class FrameProperties extends BaseStyle implements ActionDispatcher {

    public int borderWidth;
    public String rightMargin;
    public String topMargin;
    public String bottomMargin;
    public String leftPadding;
    public String rightPadding;
    public String topPadding;
    public String bottomPadding;
    public String width;
    public String height;
    public String minWidth;
    public String minHeight;
    public boolean border;
    public boolean hasFrameBorder;
    public boolean newline;
    public String imageBackground;
    public String elevation;

    public String leftMargin;
    public boolean framebox;
    public String bgColor;
    public String align;
    public String borderColor;
    public String frame2;
    public int borderCornerRadius;
    public int borderCornerTopLeft;
    public int borderCornerTopRight;
    public int borderCornerBottomLeft;
    public int borderCornerBottomRight;
    public boolean borderLeft;
    public boolean borderTop;
    public boolean borderRight;
    public boolean borderBottom;
    public int foreColor;
    public int zOrder;
    public String imageBackgroundPath;

    /**
     * Copies every field one by one, so a new field must be added here too or copies will silently
     * keep its Java default. String fields share references, which is harmless because strings are
     * immutable.
     */
    public FrameProperties(FrameProperties frameProperties) {
        super(frameProperties);
        this.framebox = frameProperties.framebox;
        this.foreColor = frameProperties.foreColor;
        this.border = frameProperties.border;
        this.borderCornerRadius = frameProperties.borderCornerRadius;
        this.borderCornerTopLeft = frameProperties.borderCornerTopLeft;
        this.borderCornerTopRight = frameProperties.borderCornerTopRight;
        this.borderCornerBottomLeft = frameProperties.borderCornerBottomLeft;
        this.borderCornerBottomRight = frameProperties.borderCornerBottomRight;
        this.borderLeft = frameProperties.borderLeft;
        this.borderTop = frameProperties.borderTop;
        this.borderRight = frameProperties.borderRight;
        this.borderBottom = frameProperties.borderBottom;
        this.bgColor = frameProperties.bgColor;
        this.imageBackgroundPath = frameProperties.imageBackgroundPath;
        this.hasFrameBorder = frameProperties.hasFrameBorder;
        this.leftMargin = frameProperties.leftMargin;
        this.rightMargin = frameProperties.rightMargin;
        this.topMargin = frameProperties.topMargin;
        this.bottomMargin = frameProperties.bottomMargin;
        this.leftPadding = frameProperties.leftPadding;
        this.rightPadding = frameProperties.rightPadding;
        this.topPadding = frameProperties.topPadding;
        this.bottomPadding = frameProperties.bottomPadding;
        this.width = frameProperties.width;
        this.height = frameProperties.height;
        this.minWidth = frameProperties.minWidth;
        this.minHeight = frameProperties.minHeight;
        this.borderWidth = frameProperties.borderWidth;
        this.zOrder = frameProperties.zOrder;
        this.elevation = frameProperties.elevation;
        this.imageBackground = frameProperties.imageBackground;
        this.align = frameProperties.align;
        this.frame2 = frameProperties.frame2;
        this.newline = frameProperties.newline;
        this.borderColor = frameProperties.borderColor;
    }

    /**
     * Re-reads one property and records the new value in actionDefinition. Only framebox, align,
     * bgcolor, forecolor and imgbk are handled; any other property name changes nothing and
     * records nothing. Unlike dispatchEvent, this always reads the "grid-" prefixed attribute.
     */
    @Override
    public void dispatchAction(ActionDefinition actionDefinition, IXoneObject ixoneobject, String s, String s1) {
        // Only the text after the first "##" names the field, so "a##b" reads field "b". Without
        // "##", indexOf returns -1 and the whole string is used.
        int i = s.indexOf("##");
        String s2;
        if(-1 == i)
            s2 = s;
        else
            s2 = s.substring(i + 2);
        // Matching is by suffix, so both "framebox" and any longer name ending in it take this
        // branch. The first matching branch wins.
        if(s1.endsWith("framebox")) {
            framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s2, "framebox", "grid-"), false);
            // hasFrameBorder is not recomputed here, so it keeps the value worked out from
            // framebox and border at construction.
            actionDefinition.put(s2, "framebox", framebox);
            return;
        }
        if(s1.endsWith("align")) {
            align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s2, "align", "grid-"), "left");
            actionDefinition.put(s2, "align", align);
            return;
        }
        if(s1.endsWith("bgcolor")) {
            bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s2, "bgcolor", "grid-"), "#00000000");
            actionDefinition.put(s2, "bgcolor", bgColor);
            return;
        }
        String s3;
        // An empty value resets foreColor to 0, whereas the constructors fall back to the border
        // color or opaque black.
        if(s1.endsWith("forecolor")) {
            s3 = getFrameFieldFromObject(ixoneobject, s2, "forecolor", "grid-");
            if(!TextUtils.isEmpty(s3))
                foreColor = parseColor(s3, 0);
            else
                foreColor = 0;
            // Records the raw attribute string, not the parsed int.
            actionDefinition.put(s2, "forecolor", s3);
            return;
        }
        if(s1.endsWith("imgbk")) {
            s3 = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s2, "imgbk", "grid-"), "");
            imageBackground = s3;
            // Both background fields get the same value. Empty becomes "".
            imageBackgroundPath = s3;
            actionDefinition.put(s2, "imgbk", s3);
            return;
        } else {
            return;
        }
    }

    /**
     * Same suffix dispatch and "##" handling as dispatchAction, but the attribute prefix comes
     * from the caller and nothing is recorded.
     */
    @Override
    public void dispatchEvent(IXoneObject ixoneobject, String s, String s1, String s2) {
        int i = s.indexOf("##");
        if(-1 != i)
            s = s.substring(i + 2);
        if(s1.endsWith("framebox")) {
            framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "framebox", s2), false);
            return;
        }
        if(s1.endsWith("align")) {
            align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "align", s2), "left");
            return;
        }
        if(s1.endsWith("bgcolor")) {
            bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bgcolor", s2), "#00000000");
            return;
        }
        if(s1.endsWith("forecolor")) {
            // s1 is reused to hold the color value, so it no longer holds the property name after
            // this line. Each branch returns right away, so nothing reads the old value.
            s1 = getFrameFieldFromObject(ixoneobject, s, "forecolor", s2);
            if(!TextUtils.isEmpty(s1)) {
                foreColor = parseColor(s1, 0);
                return;
            }
            foreColor = 0;
            return;
        }
        if(s1.endsWith("imgbk")) {
            imageBackground = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "imgbk", s2), "");
            imageBackgroundPath = imageBackground;
            return;
        } else {
            return;
        }
    }

    /**
     * Reads frame settings for field s from an object. A mode i of 2 selects the "grid-" prefixed
     * attributes; any other value reads unprefixed ones.
     */
    public FrameProperties(IXoneObject ixoneobject, String s, int i) {
        super(null, s, ixoneobject.NodePropertyValue("frame", s, "frame"));
        String s5;
        s5 = "";
        String colorString;
        if(i == 2) {
            s5 = "grid-";
        }
        colorString = getFrameFieldFromObject(ixoneobject, s, "frame", s5);
        // Raw value of the "frame" attribute, with no default.
        frame2 = colorString;
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "framebox", s5), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "align", s5), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bgcolor", s5), "#00000000");
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-color", s5), "#FF000000");

        /* Temp variable 'colorString' re-used */

        colorString = getFrameFieldFromObject(ixoneobject, s, "forecolor", s5);
        // Precedence is an explicit forecolor, then the border color (default "#FF000000"), then
        // opaque black 0xff000000.
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = 0xff000000;

        // Border width defaults to 1. zOrder defaults to -1.
        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-width", s5), "1");
        zOrder = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "zorder", s5), "-1");

        // Margins and paddings stay as strings and default to "0".
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "lmargin", s5), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "rmargin", s5), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "tmargin", s5), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bmargin", s5), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "lpadding", s5), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "rpadding", s5), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "tpadding", s5), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bpadding", s5), "0");
        // These attributes get no default, so they hold whatever the lookup returns.
        // imageBackgroundPath is not set by this constructor.
        imageBackground = getFrameFieldFromObject(ixoneobject, s, "imgbk", s5);
        width = getFrameFieldFromObject(ixoneobject, s, "width", s5);
        height = getFrameFieldFromObject(ixoneobject, s, "height", s5);
        minWidth = getFrameFieldFromObject(ixoneobject, s, "min-width", s5);
        minHeight = getFrameFieldFromObject(ixoneobject, s, "min-height", s5);
        // Every border side defaults to on, so a frame shows all four sides unless a side is
        // turned off.
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border", s5), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-left", s5), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-top", s5), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-right", s5), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-bottom", s5), true);
        boolean flag;
        // A visible frame border needs both framebox (default false) and border (default true).
        // With defaults, framebox alone decides.
        if(framebox && border)
            flag = true;
        else
            flag = false;
        hasFrameBorder = flag;
        // The overall radius and the four per-corner radii are read separately, each defaulting to
        // 0.
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius", s5), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-top-left", s5), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-top-right", s5), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-bottom-left", s5), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-bottom-right", s5), "0");
        // newline defaults to true. elevation defaults to "".
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "newline", s5), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "elevation", s5), "");
    }

    /**
     * Same reads as the mode-based object constructor with unprefixed attributes, matching any
     * mode other than 2.
     */
    public FrameProperties(IXoneObject ixoneobject, String s) {
        super(null, s, ixoneobject.NodePropertyValue("frame", s, "frame"));
        String s1;
        s1 = "";
        frame2 = getFrameFieldFromObject(ixoneobject, s, "frame", s1);
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "framebox", s1), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "align", s1), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bgcolor", s1), "#00000000");
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-color", s1), "#FF000000");

        String colorString;

        colorString = getFrameFieldFromObject(ixoneobject, s, "forecolor", s1);
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = 0xff000000;

        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-width", s1), "1");
        zOrder = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "zorder", s1), "-1");
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "lmargin", s1), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "rmargin", s1), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "tmargin", s1), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bmargin", s1), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "lpadding", s1), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "rpadding", s1), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "tpadding", s1), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "bpadding", s1), "0");
        imageBackground = getFrameFieldFromObject(ixoneobject, s, "imgbk", s1);
        width = getFrameFieldFromObject(ixoneobject, s, "width", s1);
        height = getFrameFieldFromObject(ixoneobject, s, "height", s1);
        minWidth = getFrameFieldFromObject(ixoneobject, s, "min-width", s1);
        minHeight = getFrameFieldFromObject(ixoneobject, s, "min-height", s1);
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border", s1), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-left", s1), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-top", s1), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-right", s1), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-bottom", s1), true);
        boolean flag;
        if(framebox && border)
            flag = true;
        else
            flag = false;
        hasFrameBorder = flag;
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius", s1), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-top-left", s1), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-top-right", s1), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-bottom-left", s1), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(ixoneobject, s, "border-corner-radius-bottom-right", s1), "0");
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(ixoneobject, s, "newline", s1), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(ixoneobject, s, "elevation", s1), "");
    }

    /**
     * Collection-level variant. Border flags come from the "text-border*" attributes rather than
     * "border*". zorder is not read, so zOrder keeps the Java default 0.
     */
    public FrameProperties(IXoneCollection ixonecollection, String s, int i) {
        super(null, s, ixonecollection.NodePropertyValue("frame", s, "frame"));
        String s1;
        s1 = "";
        if(i == 2) {
            s1 = "grid-";
        }

        frame2 = getFrameFieldFromCollection(ixonecollection, s, "frame", s1);
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "framebox", s1), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "align", s1), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "bgcolor", s1), "#00000000");
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-color", s1), "#FF000000");

        // The color is trimmed before the emptiness check, so a whitespace-only forecolor counts
        // as unset and the border color is used.
        String colorString = getFrameFieldFromCollection(ixonecollection, s, "forecolor", s1).trim();
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = 0xff000000;

        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-width", s1), "1");
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "lmargin", s1), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "rmargin", s1), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "tmargin", s1), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "bmargin", s1), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "lpadding", s1), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "rpadding", s1), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "tpadding", s1), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "bpadding", s1), "0");
        imageBackground = getFrameFieldFromCollection(ixonecollection, s, "imgbk", s1);
        width = getFrameFieldFromCollection(ixonecollection, s, "width", s1);
        height = getFrameFieldFromCollection(ixonecollection, s, "height", s1);
        minWidth = getFrameFieldFromCollection(ixonecollection, s, "min-width", s1);
        minHeight = getFrameFieldFromCollection(ixonecollection, s, "min-height", s1);
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "text-border", s1), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "text-border-left", s1), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "text-border-top", s1), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "text-border-right", s1), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "text-border-bottom", s1), true);
        boolean flag;
        if(framebox && border)
            flag = true;
        else
            flag = false;
        hasFrameBorder = flag;
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-corner-radius", s1), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-corner-radius-top-left", s1), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-corner-radius-top-right", s1), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-corner-radius-bottom-left", s1), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(ixonecollection, s, "border-corner-radius-bottom-right", s1), "0");
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(ixonecollection, s, "newline", s1), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(ixonecollection, s, "elevation", s1), "");
    }
}

/*
 * Gathers the frame settings of one field by reading named attributes from an IXoneObject or an
 * IXoneCollection, applying defaults to most of them. The settings cover the box flag, alignment,
 * colors, border width and sides, corner radii, margins, padding, sizes, z-order, elevation and
 * background image. The three reading constructors fill the fields in one pass, and the copy
 * constructor duplicates an existing instance. Afterwards dispatchAction and dispatchEvent re-read
 * one attribute when its name arrives, and they change only framebox, align, bgColor, foreColor
 * and the background image. Colors are kept as strings, except foreColor, which is resolved to an
 * int.
 */
package app.data;

import android.graphics.Color;
import android.text.TextUtils;

import activitysupport.ActionDispatcher;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import actions.ActionDefinition;

/**
 * All fields are public and mutable. Margins, padding, sizes and elevation stay as unparsed
 * attribute strings, while border width, corner radii, z-order and foreColor are parsed to ints
 * when read.
 */
public final class FrameProperties extends BaseStyle implements ActionDispatcher {

    /**
     * Parsed with the string default "1" when border-width is empty.
     */
    public int borderWidth;
    public String rightMargin;
    public String topMargin;
    public String bottomMargin;
    public String leftPadding;
    public String rightPadding;
    public String topPadding;
    public String bottomPadding;
    /**
     * width, height, minWidth and minHeight take the attribute value as read, with no default
     * applied.
     */
    public String width;
    public String height;
    public String minWidth;
    public String minHeight;
    /**
     * Defaults to true when the border attribute is empty; combined with framebox it decides
     * hasFrameBorder.
     */
    public boolean border;
    /**
     * Set by the reading constructors to framebox && border; the dispatch methods do not assign
     * it.
     */
    public boolean hasFrameBorder;
    public boolean newline;
    /**
     * Raw imgbk value; the imgbk branches of the dispatch methods also mirror it into
     * imageBackgroundPath.
     */
    public String imageBackground;
    public String elevation;

    public String leftMargin;
    public boolean framebox;
    public String bgColor;
    public String align;
    public String borderColor;
    /**
     * The frame attribute read with the layout prefix through getFrameFieldFromObject or
     * getFrameFieldFromCollection, while the superclass receives the node value of frame instead.
     */
    public String frame2;
    /**
     * Corner radii default to 0, and the four per-corner values are read separately from this
     * overall radius.
     */
    public int borderCornerRadius;
    public int borderCornerTopLeft;
    public int borderCornerTopRight;
    public int borderCornerBottomLeft;
    public int borderCornerBottomRight;
    /**
     * Each side defaults to true when its attribute is empty.
     */
    public boolean borderLeft;
    public boolean borderTop;
    public boolean borderRight;
    public boolean borderBottom;
    /**
     * Resolved color int: 0 after a dispatch with an empty forecolor, and Color.BLACK only as the
     * last fallback in the constructors.
     */
    public int foreColor;
    /**
     * Defaults to -1 in the object constructors; the collection constructor never assigns it, so
     * there it keeps the int default 0.
     */
    public int zOrder;
    /**
     * Assigned only by the copy constructor and by the imgbk branches of the dispatch methods, so
     * the reading constructors leave it null.
     */
    public String imageBackgroundPath;

    /**
     * Passes the source to the superclass constructor, then copies each field declared in this
     * class. String fields share the same instances, as String is immutable. A new field added
     * here needs a matching line, or copies will carry that field's default value.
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
     * Strips any scope before the first "##" of qualifiedName: "group##name" gives index 5 and
     * property "name". It then re-reads only the attribute that attributeName ends with, always
     * using the "grid-" prefix. The new value goes into the matching field and is recorded in
     * actionDefinition under the property and attribute name. Suffix matching sends both "align"
     * and "grid-align" to the same branch. A name that ends with none of the five suffixes changes
     * nothing.
     */
    @Override
    public void dispatchAction(ActionDefinition actionDefinition, IXoneObject dataObject, String qualifiedName, String attributeName) {
        int i = qualifiedName.indexOf("##");
        String propertyName;
        if(-1 == i)
            propertyName = qualifiedName;
        else
            propertyName = qualifiedName.substring(i + 2);
        // An empty framebox falls back to false; actionDefinition receives the parsed boolean, not
        // the raw text.
        if(attributeName.endsWith("framebox")) {
            framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "framebox", "grid-"), false);
            actionDefinition.put(propertyName, "framebox", framebox);
            return;
        }
        // An empty align falls back to "left".
        if(attributeName.endsWith("align")) {
            align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "align", "grid-"), "left");
            actionDefinition.put(propertyName, "align", align);
            return;
        }
        // The default "#00000000" has alpha 00 in Android's #AARRGGBB form, so an empty bgcolor
        // means fully transparent.
        if(attributeName.endsWith("bgcolor")) {
            bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bgcolor", "grid-"), "#00000000");
            actionDefinition.put(propertyName, "bgcolor", bgColor);
            return;
        }
        String value;
        // Unlike the constructors, an empty forecolor sets foreColor to 0 instead of falling back
        // to the border color. actionDefinition gets the raw string, which may be empty, instead
        // of the parsed int.
        if(attributeName.endsWith("forecolor")) {
            value = getFrameFieldFromObject(dataObject, propertyName, "forecolor", "grid-");
            if(!TextUtils.isEmpty(value))
                foreColor = parseColor(value, 0);
            else
                foreColor = 0;
            actionDefinition.put(propertyName, "forecolor", value);
            return;
        }
        // imgbk defaults to the empty string and is written to both imageBackground and
        // imageBackgroundPath, so the two are equal after this branch.
        if(attributeName.endsWith("imgbk")) {
            value = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "imgbk", "grid-"), "");
            imageBackground = value;
            imageBackgroundPath = value;
            actionDefinition.put(propertyName, "imgbk", value);
            return;
        } else {
            return;
        }
    }

    /**
     * Handles attributes the same way as dispatchAction, but the caller supplies the prefix and
     * only the fields are updated, with nothing recorded elsewhere. The propertyName parameter
     * itself is cut to the text after the first "##".
     */
    @Override
    public void dispatchEvent(IXoneObject dataObject, String propertyName, String attributeName, String prefix) {
        int i = propertyName.indexOf("##");
        if(-1 != i)
            propertyName = propertyName.substring(i + 2);
        if(attributeName.endsWith("framebox")) {
            framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "framebox", prefix), false);
            return;
        }
        if(attributeName.endsWith("align")) {
            align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "align", prefix), "left");
            return;
        }
        if(attributeName.endsWith("bgcolor")) {
            bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bgcolor", prefix), "#00000000");
            return;
        }
        if(attributeName.endsWith("forecolor")) {
            // attributeName is reused to hold the color value, so it no longer holds the attribute
            // name after this line. Each branch returns right away, so nothing reads the old value.
            attributeName = getFrameFieldFromObject(dataObject, propertyName, "forecolor", prefix);
            if(!TextUtils.isEmpty(attributeName)) {
                foreColor = parseColor(attributeName, 0);
                return;
            }
            foreColor = 0;
            return;
        }
        // Mirrors imgbk into both image fields as dispatchAction does; any other attribute name
        // falls through and returns with no change.
        if(attributeName.endsWith("imgbk")) {
            imageBackground = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "imgbk", prefix), "");
            imageBackgroundPath = imageBackground;
            return;
        } else {
            return;
        }
    }

    /**
     * Reads frame settings for field propertyName from an object. A layoutMode of 2 selects the "grid-"
     * prefixed attributes; any other value reads unprefixed ones.
     */
    public FrameProperties(IXoneObject dataObject, String propertyName, int layoutMode) {
        // The superclass receives the frame node value looked up by property name; the prefix
        // chosen below plays no part in it.
        super(null, propertyName, dataObject.NodePropertyValue("frame", propertyName, "frame"));
        String prefix = "";
        String colorString;
        if(layoutMode == 2) {
            prefix = "grid-";
        }
        colorString = getFrameFieldFromObject(dataObject, propertyName, "frame", prefix);
        frame2 = colorString;
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "framebox", prefix), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "align", prefix), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bgcolor", prefix), "#00000000");
        // borderColor is read before foreColor because it is the fallback color in the precedence
        // below.
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-color", prefix), "#FF000000");

        /* Temp variable 'colorString' re-used */

        colorString = getFrameFieldFromObject(dataObject, propertyName, "forecolor", prefix);
        // Precedence is an explicit forecolor, then the border color (default "#FF000000"), then
        // opaque black (Color.BLACK).
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = Color.BLACK;

        // Both are parsed to int with defaults given as strings: "1" for border width and "-1" for
        // z-order.
        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-width", prefix), "1");
        zOrder = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "zorder", prefix), "-1");

        // Margins and padding stay unparsed strings that default to "0".
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "lmargin", prefix), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "rmargin", prefix), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "tmargin", prefix), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bmargin", prefix), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "lpadding", prefix), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "rpadding", prefix), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "tpadding", prefix), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bpadding", prefix), "0");
        // imgbk, the sizes and the minimum sizes get no default and are stored exactly as read.
        imageBackground = getFrameFieldFromObject(dataObject, propertyName, "imgbk", prefix);
        width = getFrameFieldFromObject(dataObject, propertyName, "width", prefix);
        height = getFrameFieldFromObject(dataObject, propertyName, "height", prefix);
        minWidth = getFrameFieldFromObject(dataObject, propertyName, "min-width", prefix);
        minHeight = getFrameFieldFromObject(dataObject, propertyName, "min-height", prefix);
        // border and each of its sides default to true, whereas framebox above defaults to false.
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border", prefix), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-left", prefix), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-top", prefix), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-right", prefix), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-bottom", prefix), true);
        // With no attributes set, this is false && true, which is false. framebox="true" alone
        // makes it true, and border="false" turns it off whatever framebox holds.
        hasFrameBorder = framebox && border;
        // Every corner value defaults to "0" when its attribute is empty.
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius", prefix), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-top-left", prefix), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-top-right", prefix), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-bottom-left", prefix), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-bottom-right", prefix), "0");
        // newline defaults to true, and elevation to the empty string.
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "newline", prefix), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "elevation", prefix), "");
    }

    /**
     * Reads the same attributes in the same order as the layout-mode constructor, always without a
     * prefix. It therefore matches that constructor called with any mode other than 2.
     */
    public FrameProperties(IXoneObject dataObject, String propertyName) {
        super(null, propertyName, dataObject.NodePropertyValue("frame", propertyName, "frame"));
        String prefix = "";
        frame2 = getFrameFieldFromObject(dataObject, propertyName, "frame", prefix);
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "framebox", prefix), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "align", prefix), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bgcolor", prefix), "#00000000");
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-color", prefix), "#FF000000");

        String colorString;

        colorString = getFrameFieldFromObject(dataObject, propertyName, "forecolor", prefix);
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = Color.BLACK;

        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-width", prefix), "1");
        zOrder = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "zorder", prefix), "-1");
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "lmargin", prefix), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "rmargin", prefix), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "tmargin", prefix), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bmargin", prefix), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "lpadding", prefix), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "rpadding", prefix), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "tpadding", prefix), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "bpadding", prefix), "0");
        imageBackground = getFrameFieldFromObject(dataObject, propertyName, "imgbk", prefix);
        width = getFrameFieldFromObject(dataObject, propertyName, "width", prefix);
        height = getFrameFieldFromObject(dataObject, propertyName, "height", prefix);
        minWidth = getFrameFieldFromObject(dataObject, propertyName, "min-width", prefix);
        minHeight = getFrameFieldFromObject(dataObject, propertyName, "min-height", prefix);
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border", prefix), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-left", prefix), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-top", prefix), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-right", prefix), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-bottom", prefix), true);
        hasFrameBorder = framebox && border;
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius", prefix), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-top-left", prefix), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-top-right", prefix), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-bottom-left", prefix), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromObject(dataObject, propertyName, "border-corner-radius-bottom-right", prefix), "0");
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromObject(dataObject, propertyName, "newline", prefix), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromObject(dataObject, propertyName, "elevation", prefix), "");
    }

    /**
     * Reads a collection's field definitions through getFrameFieldFromCollection, with the same
     * grid-prefix rule and defaults as the object constructors. It differs in two ways: zOrder is
     * never read, and the border flags come from text-border attributes.
     */
    public FrameProperties(IXoneCollection collection, String propertyName, int layoutMode) {
        super(null, propertyName, collection.NodePropertyValue("frame", propertyName, "frame"));
        String prefix = "";
        if(layoutMode == 2) {
            prefix = "grid-";
        }

        frame2 = getFrameFieldFromCollection(collection, propertyName, "frame", prefix);
        framebox = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "framebox", prefix), false);
        align = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "align", prefix), "left");
        bgColor = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "bgcolor", prefix), "#00000000");
        borderColor = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-color", prefix), "#FF000000");

        // The value is trimmed before the emptiness test, so a forecolor made only of spaces
        // counts as empty and the border color is used.
        String colorString = getFrameFieldFromCollection(collection, propertyName, "forecolor", prefix).trim();
        if( ! TextUtils.isEmpty(colorString))
            foreColor = getColor(colorString);
        else if( ! TextUtils.isEmpty(borderColor))
            foreColor = getColor(borderColor);
        else
            foreColor = Color.BLACK;

        borderWidth = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-width", prefix), "1");
        leftMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "lmargin", prefix), "0");
        rightMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "rmargin", prefix), "0");
        topMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "tmargin", prefix), "0");
        bottomMargin = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "bmargin", prefix), "0");
        leftPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "lpadding", prefix), "0");
        rightPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "rpadding", prefix), "0");
        topPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "tpadding", prefix), "0");
        bottomPadding = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "bpadding", prefix), "0");
        imageBackground = getFrameFieldFromCollection(collection, propertyName, "imgbk", prefix);
        width = getFrameFieldFromCollection(collection, propertyName, "width", prefix);
        height = getFrameFieldFromCollection(collection, propertyName, "height", prefix);
        minWidth = getFrameFieldFromCollection(collection, propertyName, "min-width", prefix);
        minHeight = getFrameFieldFromCollection(collection, propertyName, "min-height", prefix);
        // Border visibility here comes from text-border, text-border-left and the other
        // text-border attributes; the border-* attributes are not consulted for a collection.
        border = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "text-border", prefix), true);
        borderLeft = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "text-border-left", prefix), true);
        borderTop = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "text-border-top", prefix), true);
        borderRight = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "text-border-right", prefix), true);
        borderBottom = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "text-border-bottom", prefix), true);
        hasFrameBorder = framebox && border;
        borderCornerRadius = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-corner-radius", prefix), "0");
        borderCornerTopLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-corner-radius-top-left", prefix), "0");
        borderCornerTopRight = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-corner-radius-top-right", prefix), "0");
        borderCornerBottomLeft = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-corner-radius-bottom-left", prefix), "0");
        borderCornerBottomRight = AttributeUtils.getIntOrDefault(getFrameFieldFromCollection(collection, propertyName, "border-corner-radius-bottom-right", prefix), "0");
        newline = StringUtils.parseBooleanOrDefault(getFrameFieldFromCollection(collection, propertyName, "newline", prefix), true);
        elevation = AttributeUtils.getStringOrDefault(getFrameFieldFromCollection(collection, propertyName, "elevation", prefix), "");
    }
}

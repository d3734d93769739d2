/*
 * Resolves the display style of one form field from its attribute definitions: label and text
 * fonts, colours for the normal, disabled and focus states, borders, margins, paddings, sizes,
 * tooltip and the field's current value. Each constructor and applyProperties resolves a value by
 * trying candidate keys in order and then a literal default, and mode 2 switches to the "grid-"
 * variants of those keys. dispatchAction and dispatchEvent later refresh only the group of fields
 * tied to one changed property name, matched by suffix, and dispatchAction also records the
 * refreshed values in the action definition. Several values fall back to ones read earlier in the
 * same pass, so the read order inside each method matters.
 */
package app.data;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import actions.ActionDefinition;
import conditions.ConditionEvaluator;
import config.ConfigSource;
import activitysupport.ActionDispatcher;
import utils.StringUtils;

/**
 * Display style for one field, read from the field's attribute definitions. In layout mode 2 it
 * reads "grid-"-prefixed attribute names and in every other mode the plain names. Most values fall
 * back through shared keys, such as "fontsize" or "align", before a literal default.
 */
@SuppressWarnings("unused")
public class FieldStyle extends BaseStyle implements ActionDispatcher {
    /**
     * Normal-state text colour. The object and collection constructors also use it as the fallback
     * for borderColor, so it must be resolved before that.
     */
    public String textForeColor;
    /**
     * Background behind the text. The disabled and focus backgrounds take it as their second
     * candidate, and a backstyle of "0" forces it to transparent.
     */
    public String textBgColor;
    /**
     * Raw tooltip string from "tooltip", stored as read with no default. tooltipForeColor is read
     * the same way from "tooltip-forecolor".
     */
    public String tooltip;
    public String tooltipForeColor;
    /**
     * Width and height stay the unparsed attribute strings; nothing here converts them to numbers.
     */
    public String width;
    public String height;
    /**
     * Typed value from obj.get, while rawValue holds the string from GetRawStringField. Only the
     * object path sets them; the collection and view-name constructors leave both null, and the
     * dispatch methods never touch them.
     */
    public Object value;
    public String rawValue;
    public String inputType;
    public String dataSource;
    /**
     * Line count from "lines", with "0" as the default passed to the integer parse.
     */
    public int lines;
    public boolean labelWrap;
    /**
     * The four margins are doubles parsed from lmargin, tmargin, rmargin and bmargin, each 0 when
     * no number is obtained.
     */
    public double leftMargin;
    public double topMargin;
    public double rightMargin;
    public double bottomMargin;
    /**
     * True only for a non-empty disablevisible condition that evaluates true against the object.
     * The collection and view-name constructors never set it, so there it stays false.
     */
    public boolean disableVisible;
    /**
     * Widget type string read from the "type" attribute, with no default.
     */
    public String widgetType;
    /**
     * Label alignment, "left" unless label-align or the shared "align" key is set.
     */
    public String labelAlign;
    /**
     * Label font size, from labelfontsize or fontsize with 8 as the default.
     */
    public int labelFontSize;
    public String labelFontName;
    /**
     * Field colours: foreColor defaults to opaque black "#FF000000" and bgColor to transparent
     * "#00000000".
     */
    public String foreColor;
    public String bgColor;
    public boolean forceOnChange;
    /**
     * Overall text border flag, true unless the attribute says otherwise. A backstyle of "0"
     * forces it false, but the four side flags below are read on their own and backstyle leaves
     * them as read.
     */
    public boolean textBorder;
    public boolean textBorderLeft;
    public boolean textBorderTop;
    public boolean textBorderRight;
    public boolean textBorderBottom;
    /**
     * State-specific text colours. Disabled falls back to text-forecolor, then forecolor, then
     * "#000000"; focus follows the same chain but ends in "#FF0000FF".
     */
    public String textForeColorDisabled;
    public String textForeColorFocus;
    public String textBgColorDisabled;
    public String textBgColorFocus;
    public boolean textBold;
    public boolean textUnderline;
    public boolean textItalic;
    public String textFontName;
    /**
     * Set only by the object and collection constructors. It falls back to textForeColor, and
     * borderColorFocus falls back to it, so with no border keys both equal the text colour.
     */
    public String borderColor;
    public String borderColorFocus;
    /**
     * Corner radius, -1 when absent. applyProperties and the dispatch methods never re-read it.
     */
    public int borderCornerRadius;
    public String textAlign;
    public int textFontSize;
    /**
     * fieldSize reads only "fieldsize", while textFieldSize prefers "text-fieldsize" and falls
     * back to "fieldsize". Both default to 12, and the dispatch methods refresh only
     * textFieldSize.
     */
    public int fieldSize;
    public int textFieldSize;
    /**
     * The four paddings stay raw strings, unlike the margins, which are parsed to doubles.
     */
    public String leftPadding;
    public String topPadding;
    public String rightPadding;
    public String bottomPadding;
    /**
     * Taken from the owning app, not the field, and set only by the object and collection
     * constructors.
     */
    public boolean charWidthCompatibility;
    /**
     * labelWidthText keeps the labelwidth string as read, and labelWidth is its integer form,
     * defaulting to 8. A grid header column sets them to "0" and 0.
     */
    public String labelWidthText;
    public int labelWidth;
    /**
     * Background image from "imgbk". Only the IXoneObject constructor sets it.
     */
    public String imageBackground;
    /**
     * Label box flag, true by default; a backstyle of "0" forces it false.
     */
    public boolean labelBox;
    public boolean labelBold;
    public boolean labelUnderline;
    public boolean labelItalic;
    public boolean labelShadow;
    /**
     * Label offsets from label-left and label-top, 0 when absent.
     */
    public int labelLeft;
    public int labelTop;
    /**
     * Flags from fixed-lines and auto-fontsize, both false unless set.
     */
    public boolean fixedLines;
    public boolean autoFontSize;
    public boolean textShadow;
    /**
     * Border width from border-width, 1 by default, read only at construction.
     */
    public int borderWidth;
    /**
     * Elevation string. The object constructor reads it without the grid prefix, and the
     * collection constructor reads it through the prefixed attribute lookup.
     */
    public String elevation;

    /**
     * Copy of the construction mode, or of the inherited mode when applyProperties runs. The
     * grid-header checks compare it with 2. The view-name constructor leaves it 0.
     */
    public int layoutMode;

    /**
     * Uses the config source's name as the field name and builds the style as for a live object.
     */
    public FieldStyle(IXoneObject obj, ConfigSource configSource, int layoutMode) {
        // Delegates to the IXoneObject constructor, so this path reads the same keys and also
        // captures value and rawValue.
        this(obj, configSource.getName(), layoutMode);
    }

    /**
     * Re-reads most style attributes from obj for propName, using the inherited mode. Border
     * colour, border width, corner radius, imageBackground, elevation and charWidthCompatibility
     * are not read here. They keep the values set at construction.
     */
    public void applyProperties(final IXoneObject obj) {
        // mode and propName are inherited from BaseStyle rather than passed in, so a refresh
        // always re-reads the field and layout mode the style was built for.
        final int i = mode;

        // layoutMode must be set before the grid-header check below, which reads it.
        layoutMode = i;

        // Mode 2 gives "grid-", so a key like "bgcolor" is looked up as the grid variant. Any
        // other mode uses the bare name.
        final String keyPrefix = i == 2 ? "grid-" : "";

        // Refreshed from "type" with the current prefix, as at construction.
        widgetType = getObjectFieldWithPrefix(obj, propName, "type", keyPrefix);
        // An absent labelbox keeps the box on; toBoolean's second argument is the default.
        labelBox = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "labelbox", keyPrefix), true);

        // Full colours are alpha-first hex: "#FF000000" is opaque black and "#00000000" is fully
        // transparent. So an unset bgcolor draws nothing.
        foreColor = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "forecolor"), "#FF000000");
        bgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(obj, propName, "bgcolor", keyPrefix), "#00000000");

        // Each label font flag tries the labelfont-specific key, then the shared fontbold,
        // fontunderline or fontitalic key, and is false when neither is set.
        labelBold = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "labelfont-italic", "fontitalic"), false);
        // No default is applied, so the label font name is whatever the lookup returns for
        // labelfont-name or fontname.
        labelFontName = AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "labelshadow", keyPrefix), false);
        // For example, fontsize "12" with no labelfontsize gives 12, and neither key gives 8.
        labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "labelfontsize", "fontsize"), "8");

        // Label and text alignment share the "align" fallback, but the label defaults to "left"
        // and the text to "".
        labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "label-align", "align"), "left");
        // Label wrapping is off unless label-wrap is set.
        labelWrap = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "label-wrap", keyPrefix), false);

        // Same integer parse as the constructors, default 0.
        lines = AttributeUtils.getIntOrDefault(getObjectFieldWithPrefix(obj, propName, "lines", keyPrefix), "0");

        // Label offsets default to 0 and use the attribute lookup rather than the prefixed field
        // lookup.
        labelLeft = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "label-left"), "0");
        labelTop = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "label-top"), "0");

        // Both flags default to false when their keys are absent.
        fixedLines = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "fixed-lines", keyPrefix), false);
        autoFontSize = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "auto-fontsize", keyPrefix), false);

        // Inicializar coluna no cabecalho do grid sem largura
        if (layoutMode == 2 && StringUtils.toBoolean(getObjectFieldOrEmpty(obj, propName, "grid-header"), false)) {
            // grid-header is read without the grid prefix, so only the plain key switches a grid
            // column to zero label width.
            labelWidthText = "0";
            labelWidth = 0;
        } else {
            // Outside a grid header the width comes from labelwidth with the current prefix.
            labelWidthText = getObjectFieldWithPrefix(obj, propName, "labelwidth", keyPrefix);
            // The default 8 applies only to labelWidth; labelWidthText keeps whatever string was
            // read, possibly empty.
            labelWidth = AttributeUtils.getIntOrDefault(labelWidthText, "8");
        }

        // The data source is the field's title as returned by getObjectTitle.
        setDataSource(getObjectTitle(obj, propName));
        // false unless forceonchange is set.
        forceOnChange = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "forceonchange", keyPrefix), false);

        // All five border flags default to true, so a field shows every border side unless one is
        // switched off.
        textBorder = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "text-border", keyPrefix), true);
        textBorderLeft = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "text-border-left", keyPrefix), true);
        textBorderTop = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "text-border-top", keyPrefix), true);
        textBorderRight = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "text-border-right", keyPrefix), true);
        textBorderBottom = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "text-border-bottom", keyPrefix), true);

        // Falls back to forecolor before "#000000"; that default and foreColor's "#FF000000" are
        // both black.
        textForeColor = AttributeUtils.getStringOrDefault(
		            AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-forecolor", "text-forecolor", "forecolor"),
		            "#000000");
        // Resolved independently of textForeColor, through its own key chain.
        textForeColorDisabled = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                "#000000");
        // Focus text falls through text-forecolor and forecolor before defaulting to opaque blue.
        textForeColorFocus = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                "#FF0000FF");

        // textBgColor must be resolved before the disabled and focus variants, which use it as
        // their second candidate.
        textBgColor = AttributeUtils.getStringOrDefault(
                        AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-bgcolor", "bgcolor", keyPrefix),
                        "#00000000");

        // Candidates in order of preference: the disabled-specific key, the resolved textBgColor,
        // the plain bgcolor, then transparent.
        textBgColorDisabled = AttributeUtils.getStringOrDefault(
                getObjectFieldWithPrefix(obj, propName, "text-bgcolor-disabled", keyPrefix),
                textBgColor,
                getObjectFieldWithPrefix(obj, propName, "bgcolor", keyPrefix), "#00000000");

        // Same chain for focus. The last resort is transparent in grid mode and "#AAE6E6FA"
        // otherwise; for example, keyPrefix "" gives "#AAE6E6FA".
        textBgColorFocus = AttributeUtils.getStringOrDefault(
                getObjectFieldWithPrefix(obj, propName, "text-bgcolor-focus", keyPrefix),
                textBgColor,
                getObjectFieldWithPrefix(obj, propName, "bgcolor", keyPrefix),
                "" + ((keyPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA"));

        // Text font flags use getBooleanOrDefault with "false", while the label flags use
        // toBoolean; both try the textfont-specific key before the shared one.
        textBold = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "textfont-italic", "fontitalic"), "false");
        textFontName = AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "textfont-name", "fontname");

        // There is no separate text-shadow key. This reads "labelshadow", so textShadow always
        // equals labelShadow.
        textShadow = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, propName, "labelshadow", keyPrefix), false);
        // Four text size spellings are tried before the shared "fontsize"; the label and text
        // sizes both default to 8.
        textFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        // For example, text-fieldsize "20" with fieldsize "30" gives textFieldSize 20, while
        // fieldSize below reads only fieldsize and gets 30.
        textFieldSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-fieldsize", "fieldsize"), "12");
        fieldSize = AttributeUtils.getIntOrDefault(getObjectFieldWithPrefix(obj, propName, "fieldsize", keyPrefix), "12");
        // Text alignment shares the "align" fallback with labelAlign but defaults to the empty
        // string.
        textAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "text-align", "align"), "");

        // Tooltip text and its colour are stored as read, with no default.
        tooltip = getObjectFieldWithPrefix(obj, propName, "tooltip", keyPrefix);
        tooltipForeColor = getObjectFieldWithPrefix(obj, propName, "tooltip-forecolor", keyPrefix);

        // This runs after every colour and border read so that it overrides them; moving it
        // earlier would let those assignments undo it. Only the exact string "0" matches, and
        // "backstyle" is read without the grid prefix.
        if ("0".equals(getObjectFieldOrEmpty(obj, propName, "backstyle"))) {
            // Only these five values change; bgColor, the text colours and the side border flags
            // stay as read.
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        // Margins are parsed to doubles with 0 as the default, while the paddings below stay as
        // raw strings.
        leftMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, propName, "lmargin", keyPrefix), 0d);
        // Each margin parses independently, so one missing key leaves only that side at 0.
        topMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, propName, "tmargin", keyPrefix), 0d);
        rightMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, propName, "rmargin", keyPrefix), 0d);
        bottomMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, propName, "bmargin", keyPrefix), 0d);

        // Paddings are stored unparsed and may be empty or absent.
        leftPadding = getObjectFieldWithPrefix(obj, propName, "lpadding", keyPrefix);
        topPadding = getObjectFieldWithPrefix(obj, propName, "tpadding", keyPrefix);
        rightPadding = getObjectFieldWithPrefix(obj, propName, "rpadding", keyPrefix);
        bottomPadding = getObjectFieldWithPrefix(obj, propName, "bpadding", keyPrefix);

        // Width and height come from the attribute lookup, the same way the object constructor
        // reads them.
        width = AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "width");
        height = AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "height");

        // Input type is read as a raw string with no default.
        inputType = AttributeUtils.getObjectAttribute(obj, propName, keyPrefix, "input-type");

        // disableVisible is true only for a non-empty condition that evaluates true. An empty or
        // absent value gives false without evaluating anything.
        final String disableVisibleValue = getObjectFieldFlag(obj, propName, "disablevisible", true);
        // The condition string comes from getObjectFieldFlag here, while the object constructor
        // reads it through FieldPropertyValue.
        disableVisible = !TextUtils.isEmpty(disableVisibleValue) && ConditionEvaluator.evaluate(obj, disableVisibleValue);

        // rawValue keeps the unconverted string and value the typed object; both are taken after
        // all style attributes.
        setRawValue(obj.GetRawStringField(propName));
        // setValue stores the typed value after setRawValue, so both reflect the same read of the
        // field.
        setValue(obj.get(propName));
    }

    /**
     * Stores the title passed by the constructors and applyProperties; getDataSource returns it
     * unchanged.
     */
    public void setDataSource(String source) {
        dataSource = source;
    }

    /**
     * Plain assignment, used by the object constructor and applyProperties.
     */
    public void setValue(Object obj) {
        value = obj;
    }

    /**
     * Plain assignment of the raw string form of the field.
     */
    public void setRawValue(String obj) {
        rawValue = obj;
    }

    /**
     * Refreshes the style fields tied to one changed property of fieldName and records each
     * refreshed value in actionDef under a fixed key. A null or empty property does nothing, and a
     * property that matches no branch changes nothing and records nothing.
     */
    @Override
    public void dispatchAction(final ActionDefinition actionDef, final IXoneObject obj, final String fieldName, final String property) {
        // This path always reads grid-prefixed keys, whatever layoutMode the style was built with.
        // So the focus background fallback in the bgcolor branch is always transparent here.
        final String keyPrefix = "grid-";

        // TextUtils.isEmpty covers both null and "", so the suffix tests below never see a null
        // property.
        if (TextUtils.isEmpty(property)) {
            return;
        }
        // Branches match by suffix, so their order decides which one wins. "text-bgcolor" lands in
        // the bgcolor branch, and "text-forecolor" and "tooltip-forecolor" land in the forecolor
        // branch. "text-forecolor-disabled" reaches its own branch below only because it does not
        // end in "forecolor".
        if (property.endsWith("labelbox")) {
            // The value is recorded under the plain "labelbox" key, though it is read with the
            // grid prefix.
            labelBox = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "labelbox", keyPrefix), true);
            actionDef.addProperty(fieldName, "labelbox", labelBox);
        } else if (property.endsWith("forecolor")) {
            // All four text colours are re-read together, so a change to any name ending in
            // forecolor keeps them consistent.
            foreColor = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "forecolor"), "#FF000000");
            textForeColor = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor", "forecolor"),
                    "#000000");
            textForeColorDisabled = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                    "#000000");
            textForeColorFocus = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                    "#FF0000FF");
            // One property change publishes several keys here: forecolor, text-forecolor and both
            // state variants.
            actionDef.addProperty(fieldName, "forecolor", foreColor);
            actionDef.addProperty(fieldName, "text-forecolor", textForeColor);
            actionDef.addProperty(fieldName, "text-forecolor-disabled", textForeColorDisabled);
            actionDef.addProperty(fieldName, "text-forecolor-focus", textForeColorFocus);
        } else if (property.endsWith("bgcolor")) {
            // bgColor and textBgColor are refreshed before the disabled and focus variants, which
            // take textBgColor as a candidate.
            bgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix), "#00000000");
            // The freshly read textBgColor feeds the two state variants below within this same
            // branch.
            textBgColor = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-bgcolor", "bgcolor", keyPrefix),
                    "#00000000");
            // Disabled background chain: text-bgcolor-disabled, then textBgColor, then bgcolor,
            // then transparent.
            textBgColorDisabled = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-disabled", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "#00000000");
            // Focus background chain ends in transparent here rather than in "#AAE6E6FA".
            textBgColorFocus = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-focus", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "#00000000");
            // Four values are recorded for one bgcolor change, matching the four fields refreshed
            // above.
            actionDef.addProperty(fieldName, "bgcolor", bgColor);
            actionDef.addProperty(fieldName, "text-bgcolor", textBgColor);
            actionDef.addProperty(fieldName, "text-bgcolor-disabled", textBgColorDisabled);
            actionDef.addProperty(fieldName, "text-bgcolor-focus", textBgColorFocus);
        } else if (property.endsWith("fontbold")) {
            // Bold changes also re-read labelUnderline; only the two bold values are published.
            labelBold = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-bold", "fontbold"), false);
            // textBold tries textfont-bold before the shared fontbold, so a text-specific value
            // can differ from the label's.
            textBold = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-bold", "fontbold"), "false");
            labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
            // The label value is recorded under "fontbold" and the text value under
            // "textfont-bold".
            actionDef.addProperty(fieldName, "fontbold", labelBold);
            actionDef.addProperty(fieldName, "textfont-bold", textBold);
        } else if (property.endsWith("fontunderline")) {
            // Both underline values are refreshed and both are recorded.
            labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
            textUnderline = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-underline", "fontunderline"), "false");
            // labelUnderline is recorded under the shared key "fontunderline".
            actionDef.addProperty(fieldName, "fontunderline", labelUnderline);
            actionDef.addProperty(fieldName, "textfont-underline", textUnderline);
        } else if (property.endsWith("fontitalic")) {
            // Italic follows the same label-then-text pattern as bold and underline.
            labelItalic = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-italic", "fontitalic"), false);
            textItalic = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-italic", "fontitalic"), "false");
            actionDef.addProperty(fieldName, "fontitalic", labelItalic);
            actionDef.addProperty(fieldName, "textfont-italic", textItalic);
        } else if (property.endsWith("fontname")) {
            // Font names have no default, so a missing key records whatever the lookup returned.
            labelFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-name", "fontname");
            textFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-name", "fontname");
            // The label font name is recorded as "fontname" and the text one as "textfont-name".
            actionDef.addProperty(fieldName, "fontname", labelFontName);
            actionDef.addProperty(fieldName, "textfont-name", textFontName);
        } else if (property.endsWith("fontsize")) {
            // Names such as labelfontsize and textfontsize also end in "fontsize" and reach this
            // branch.
            labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfontsize", "fontsize"), "8");
            textFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
            // The label size is recorded under "fontsize" and the text size under "textfont-size".
            actionDef.addProperty(fieldName, "fontsize", labelFontSize);
            actionDef.addProperty(fieldName, "textfont-size", textFontSize);
        } else if (property.endsWith("align")) {
            // label-align and text-align also end in "align", so either name refreshes both
            // alignments.
            labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "label-align", "align"), "left");
            textAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-align", "align"), "");
            // labelAlign is recorded under the shared "align" key.
            actionDef.addProperty(fieldName, "align", labelAlign);
            actionDef.addProperty(fieldName, "text-align", textAlign);
        } else if (property.endsWith("text-forecolor-disabled")) {
            // Only the disabled text colour is refreshed and recorded here.
            textForeColorDisabled = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                    "#000000");
            // Reached only for names ending in "text-forecolor-disabled"; "text-forecolor" alone
            // goes to the forecolor branch.
            actionDef.addProperty(fieldName, "text-forecolor-disabled", textForeColorDisabled);
        } else if (property.endsWith("text-forecolor-focus")) {
            // Only the focus text colour is refreshed; its last resort is opaque blue "#FF0000FF".
            textForeColorFocus = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                    "#FF0000FF");
            // Recorded under its own key, matching the key the forecolor branch uses for the same
            // value.
            actionDef.addProperty(fieldName, "text-forecolor-focus", textForeColorFocus);
        } else if (property.endsWith("text-bgcolor-disabled")) {
            // The second candidate is the stored textBgColor from the last full read or bgcolor
            // branch; it is not re-read here.
            textBgColorDisabled = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-disabled", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix), "#00000000");
            // Only the disabled background is recorded for this property.
            actionDef.addProperty(fieldName, "text-bgcolor-disabled", textBgColorDisabled);
        } else if (property.endsWith("text-bgcolor-focus")) {
            // Like the disabled branch, this uses the stored textBgColor and ends in transparent.
            textBgColorFocus = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-focus", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "#00000000");
            // Only the focus background is recorded for this property.
            actionDef.addProperty(fieldName, "text-bgcolor-focus", textBgColorFocus);
        } else if (property.endsWith("text-fieldsize") || property.endsWith("fieldsize")) {
            // Any name ending in "fieldsize", including "text-fieldsize", lands here, and
            // fieldSize itself is not refreshed.
            textFieldSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-fieldsize", "fieldsize"), "12");
            // Published under "fieldsize" although the value is textFieldSize.
            actionDef.addProperty(fieldName, "fieldsize", textFieldSize);
        } else if (property.equals("width")) {
            // width, height and tooltip match by exact name, so a prefixed name such as
            // "grid-width" reaches none of these branches. Here width is read through
            // getObjectFieldWithPrefix.
            width = getObjectFieldWithPrefix(obj, fieldName, "width", keyPrefix);
            actionDef.addProperty(fieldName, "width", width);
        } else if (property.equals("height")) {
            // height is re-read with the grid prefix and recorded as read.
            height = getObjectFieldWithPrefix(obj, fieldName, "height", keyPrefix);
            actionDef.addProperty(fieldName, "height", height);
        } else if (property.equals("tooltip")) {
            // The tooltip text is re-read, but tooltipForeColor is left as it was.
            tooltip = getObjectFieldWithPrefix(obj, fieldName, "tooltip", keyPrefix);
            actionDef.addProperty(fieldName, "tooltip", tooltip);
        }
    }

    /**
     * Refreshes the same field groups as dispatchAction, with the caller's keyPrefix and without
     * recording anything. In the bgcolor and text-bgcolor-focus branches keyPrefix.length() is
     * called, so a null keyPrefix there throws NullPointerException.
     */
    @Override
    public void dispatchEvent(final IXoneObject obj, final String fieldName, final String property, final String keyPrefix) {
        // A null or empty property returns before any branch runs.
        if (TextUtils.isEmpty(property)) {
            return;
        }
        // Same suffix matching and branch order as dispatchAction. "text-bgcolor" and
        // "tooltip-forecolor" are caught by the bgcolor and forecolor branches.
        if (property.endsWith("labelbox")) {
            // Same default of true as at construction.
            labelBox = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "labelbox", keyPrefix), true);
        } else if (property.endsWith("forecolor")) {
            // The four text colours are re-read together, as in dispatchAction.
            foreColor = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "forecolor"), "#FF000000");
            textForeColor = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor", "forecolor"),
                    "#000000");
            textForeColorDisabled = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                    "#000000");
            textForeColorFocus = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                    "#FF0000FF");
        } else if (property.endsWith("bgcolor")) {
            // bgColor and textBgColor are refreshed before the state variants, which use
            // textBgColor as a candidate.
            bgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix), "#00000000");
            textBgColor = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-bgcolor", "bgcolor", keyPrefix),
                    "#00000000");
            textBgColorDisabled = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-disabled", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "#00000000");
            // The last resort depends on keyPrefix: with "" it is "#AAE6E6FA", with "grid-" it is
            // "#00000000".
            textBgColorFocus = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-focus", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "" + ((keyPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA"));
        } else if (property.endsWith("fontbold")) {
            // As in dispatchAction, a bold change also re-reads labelUnderline.
            labelBold = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-bold", "fontbold"), false);
            textBold = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-bold", "fontbold"), "false");
            labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
        } else if (property.endsWith("fontunderline")) {
            // Label and text underline refresh together.
            labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
            textUnderline = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-underline", "fontunderline"), "false");
        } else if (property.endsWith("fontitalic")) {
            // Label and text italic refresh together.
            labelItalic = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-italic", "fontitalic"), false);
            textItalic = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-italic", "fontitalic"), "false");
        } else if (property.endsWith("fontname")) {
            // Both font names are refreshed with no default applied.
            labelFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-name", "fontname");
            textFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-name", "fontname");
        } else if (property.endsWith("fontsize")) {
            // Label and text sizes both default to 8.
            labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfontsize", "fontsize"), "8");
            textFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        } else if (property.endsWith("align")) {
            // label-align, text-align and align all reach this branch.
            labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "label-align", "align"), "left");
            textAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-align", "align"), "");
        } else if (property.endsWith("text-forecolor-disabled")) {
            // Reached only by names ending in "text-forecolor-disabled", since the forecolor
            // branch catches plain "text-forecolor".
            textForeColorDisabled = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                    "#000000");
        } else if (property.endsWith("text-forecolor-focus")) {
            // Focus text colour alone is refreshed.
            textForeColorFocus = AttributeUtils.getStringOrDefault(
                    AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                    "#FF0000FF");
        } else if (property.endsWith("text-bgcolor-disabled")) {
            // Uses the stored textBgColor as the second candidate, not a fresh read.
            textBgColorDisabled = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-disabled", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix), "#00000000");
        } else if (property.endsWith("text-bgcolor-focus")) {
            // With keyPrefix "" the last resort is "#AAE6E6FA"; with "grid-" it is transparent.
            textBgColorFocus = AttributeUtils.getStringOrDefault(
                    getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-focus", keyPrefix),
                    textBgColor,
                    getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                    "" + ((keyPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA"));
        } else if (property.endsWith("text-fieldsize") || property.endsWith("fieldsize")) {
            // Only textFieldSize changes here; fieldSize keeps its earlier value.
            textFieldSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-fieldsize", "fieldsize"), "12");
        } else if (property.equals("width")) {
            // width, height and tooltip need an exact property name to refresh.
            width = getObjectFieldWithPrefix(obj, fieldName, "width", keyPrefix);
        } else if (property.equals("height")) {
            height = getObjectFieldWithPrefix(obj, fieldName, "height", keyPrefix);
        } else if (property.equals("tooltip")) {
            tooltip = getObjectFieldWithPrefix(obj, fieldName, "tooltip", keyPrefix);
        }
    }

    /**
     * Returns the title stored through setDataSource; null after the view-name constructor until
     * applyProperties runs.
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * The value captured at the last construction or applyProperties; the dispatch methods never
     * refresh it.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Raw string captured alongside value, under the same conditions.
     */
    public String getRawValue() {
        return rawValue;
    }

    /**
     * Main constructor for a live object. Mode 2 selects grid-prefixed keys, as in
     * applyProperties.
     */
    public FieldStyle(IXoneObject obj, String fieldName, int mode) {
        // The base constructor runs first, as Java requires, before any field of this class is
        // assigned.
        super(obj, fieldName, mode);

        // layoutMode is set before the grid-header check below, which reads it.
        layoutMode = mode;

        // The prefix is chosen once and applied to almost every read below; backstyle,
        // grid-header, disablevisible and elevation are read without it.
        final String keyPrefix = mode == 2 ? "grid-" : "";

        // Same type lookup as applyProperties.
        widgetType = getObjectFieldWithPrefix(obj, fieldName, "type", keyPrefix);
        // Comes from the owning app, so every field of that app shares it; applyProperties does
        // not refresh it.
        charWidthCompatibility = obj.getOwnerApp().isCharWidthCompatibility();

        // The label box is shown unless labelbox says otherwise.
        labelBox = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "labelbox", keyPrefix), true);

        // foreColor uses the attribute lookup, while bgColor uses the prefixed field lookup.
        foreColor = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "forecolor"), "#FF000000");
        bgColor = AttributeUtils.getStringOrDefault(getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix), "#00000000");

        // Each label font flag falls back to the shared key and is false when both are absent.
        labelBold = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-italic", "fontitalic"), false);
        // No default for the font name.
        labelFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "labelshadow", keyPrefix), false);
        // For example, neither labelfontsize nor fontsize set gives 8.
        labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "labelfontsize", "fontsize"), "8");

        // Label alignment defaults to "left".
        labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "label-align", "align"), "left");
        labelWrap = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "label-wrap", keyPrefix), false);
        // -1 when absent, so an explicit 0 stays distinguishable from no setting.
        borderCornerRadius = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "border-corner-radius"), "-1");

        // Line count defaults to 0.
        lines = AttributeUtils.getIntOrDefault(getObjectFieldWithPrefix(obj, fieldName, "lines", keyPrefix), "0");

        // Label offsets default to 0.
        labelLeft = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "label-left"), "0");
        labelTop = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "label-top"), "0");

        // fixed-lines and auto-fontsize both default to false.
        fixedLines = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "fixed-lines", keyPrefix), false);
        autoFontSize = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "auto-fontsize", keyPrefix), false);

        // The title becomes the data source before the width check and the colour reads.
        setDataSource(getObjectTitle(obj, fieldName));

        // Inicializar coluna no cabecalho do grid sem largura
        if (layoutMode == 2 && StringUtils.toBoolean(getObjectFieldOrEmpty(obj, fieldName, "grid-header"), false)) {
            // A grid header column gets label width zero, both as text and as number.
            labelWidthText = "0";
            labelWidth = 0;
        } else {
            // labelWidthText keeps the raw string even when labelWidth falls back to 8.
            labelWidthText = getObjectFieldWithPrefix(obj, fieldName, "labelwidth", keyPrefix);
            // For example, labelwidth "15" gives 15, and no labelwidth gives 8.
            labelWidth = AttributeUtils.getIntOrDefault(labelWidthText, "8");
        }

        // forceonchange defaults to false.
        forceOnChange = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "forceonchange", keyPrefix), false);

        // All five border flags default to true.
        textBorder = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "text-border", keyPrefix), true);
        textBorderLeft = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "text-border-left", keyPrefix), true);
        textBorderTop = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "text-border-top", keyPrefix), true);
        textBorderRight = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "text-border-right", keyPrefix), true);
        textBorderBottom = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "text-border-bottom", keyPrefix), true);

        // textForeColor is resolved first because borderColor below falls back to it, and
        // borderColorFocus in turn falls back to borderColor.
        textForeColor = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor", "text-forecolor", "forecolor"),
		            "#000000");
        // Disabled text colour: its own key, then text-forecolor, then forecolor, then "#000000".
        textForeColorDisabled = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                "#000000");
        // Focus text colour ends in opaque blue when no key is set.
        textForeColorFocus = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                "#FF0000FF");

        // Must precede the disabled and focus background reads, which take textBgColor as their
        // second candidate.
        textBgColor = AttributeUtils.getStringOrDefault(
                AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-bgcolor", "bgcolor", keyPrefix),
                "#00000000");
        // Disabled background: its own key, textBgColor, bgcolor, then transparent.
        textBgColorDisabled = AttributeUtils.getStringOrDefault(
                getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-disabled", keyPrefix),
                textBgColor,
                getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                "#00000000");
        // The last resort is transparent for grid keys and "#AAE6E6FA" for plain keys.
        textBgColorFocus = AttributeUtils.getStringOrDefault(
                getObjectFieldWithPrefix(obj, fieldName, "text-bgcolor-focus", keyPrefix),
                textBgColor,
                getObjectFieldWithPrefix(obj, fieldName, "bgcolor", keyPrefix),
                (keyPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");
        // Text font flags default to false through getBooleanOrDefault.
        textBold = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = AttributeUtils.getBooleanOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-italic", "fontitalic"), "false");
        // Text font name falls back to fontname with no literal default.
        textFontName = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-name", "fontname");

        // border-color, tem precedencia sobre o text-forecolor se ambos existirem.
        borderColor = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "border-color"), textForeColor);

        // cor do border com foco
        borderColorFocus = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "border-color-focus"), borderColor);

        // largura da borda
        borderWidth = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "border-width"), "1");

        // Reads "labelshadow", the same key as labelShadow, so both always agree.
        textShadow = StringUtils.toBoolean(getObjectFieldWithPrefix(obj, fieldName, "labelshadow", keyPrefix), false);
        // Text size tries textfont-size, textfontsize, text-font-size, then fontsize; default 8.
        textFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        // For example, fieldsize "30" alone gives 30 for both textFieldSize and fieldSize.
        textFieldSize = AttributeUtils.getIntOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-fieldsize", "fieldsize"), "12");
        // fieldSize ignores text-fieldsize.
        fieldSize = AttributeUtils.getIntOrDefault(getObjectFieldWithPrefix(obj, fieldName, "fieldsize", keyPrefix), "12");
        // Text alignment defaults to "".
        textAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "text-align", "align"), "");

        // Tooltip values are stored as read.
        tooltip = getObjectFieldWithPrefix(obj, fieldName, "tooltip", keyPrefix);
        tooltipForeColor = getObjectFieldWithPrefix(obj, fieldName, "tooltip-forecolor", keyPrefix);

        // Overrides the border and background values above, so it must stay after them. It matches
        // only the exact value "0".
        if ("0".equals(getObjectFieldOrEmpty(obj, fieldName, "backstyle"))) {
            // backstyle is read without the grid prefix; border colours and side flags are
            // unaffected.
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        // Margins are parsed to doubles with 0 as the default.
        leftMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, fieldName, "lmargin", keyPrefix), 0d);
        topMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, fieldName, "tmargin", keyPrefix), 0d);
        rightMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, fieldName, "rmargin", keyPrefix), 0d);
        bottomMargin = Utils.parseDoubleOrDefault(getObjectFieldWithPrefix(obj, fieldName, "bmargin", keyPrefix), 0d);

        // Paddings are kept as raw strings.
        leftPadding = getObjectFieldWithPrefix(obj, fieldName, "lpadding", keyPrefix);
        topPadding = getObjectFieldWithPrefix(obj, fieldName, "tpadding", keyPrefix);
        rightPadding = getObjectFieldWithPrefix(obj, fieldName, "rpadding", keyPrefix);
        bottomPadding = getObjectFieldWithPrefix(obj, fieldName, "bpadding", keyPrefix);

        // Width and height are stored unparsed.
        width = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "width");
        height = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "height");

        // Input type is stored as a raw string.
        inputType = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "input-type");
        // imageBackground is set only on this constructor path.
        imageBackground = AttributeUtils.getObjectAttribute(obj, fieldName, keyPrefix, "imgbk");

        // An empty or absent condition gives false without evaluation; otherwise the condition is
        // evaluated against obj.
        final String disableVisibleValue = obj.FieldPropertyValue(fieldName, "disablevisible", true);
        // For example, an empty disablevisible gives false, and a condition that evaluates true
        // gives true.
        disableVisible = !TextUtils.isEmpty(disableVisibleValue) && ConditionEvaluator.evaluate(obj, disableVisibleValue);

        // Read without a prefix, so grid mode shares the plain elevation value.
        elevation = obj.FieldPropertyValue(fieldName, "elevation");

        // The value fields are set last; the collection constructor never sets them, so there they
        // stay null.
        setRawValue(obj.GetRawStringField(fieldName));
        // The typed value is taken after the raw string, from the same field name.
        setValue(obj.get(fieldName));
    }

    /**
     * Builds the style from the collection's field definitions, without an object. value,
     * rawValue, disableVisible and imageBackground are not set here and keep null or false.
     */
    public FieldStyle(IXoneCollection collection, String fieldName, int mode, boolean inline) {
        // layoutMode is set right after super because the grid-header check below reads it.
        super(collection, fieldName, mode);
        // layoutMode is copied from mode so that the grid-header check below can read it.
        layoutMode = mode;

        // Same prefix rule as the object constructor: mode 2 gives "grid-".
        final String keyPrefix = mode == 2 ? "grid-" : "";

        // Collection lookups replace the object lookups, so no per-object state is involved.
        widgetType = getCollectionFieldWithPrefix(collection, fieldName, "type", keyPrefix);
        // Taken from the collection's owning app.
        charWidthCompatibility = collection.getOwnerApp().isCharWidthCompatibility();

        // The label box defaults to on.
        labelBox = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "labelbox", keyPrefix), true);

        // Same colour defaults as the object path.
        foreColor = AttributeUtils.getStringOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "forecolor"), "#FF000000");
        bgColor = AttributeUtils.getStringOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "bgcolor", keyPrefix), "#00000000");

        // Label font flags fall back to the shared keys, false by default.
        labelBold = StringUtils.toBoolean(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "labelfont-bold", "fontbold"), false);
        labelUnderline = StringUtils.toBoolean(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "labelfont-underline", "fontunderline"), false);
        labelItalic = StringUtils.toBoolean(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "labelfont-italic", "fontitalic"), false);
        // No default is applied to the label font name.
        labelFontName = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "labelfont-name", "fontname");
        labelShadow = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "labelshadow", keyPrefix), false);
        // Label size defaults to 8.
        labelFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "labelfontsize", "fontsize"), "8");

        // Label alignment defaults to "left".
        labelAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "label-align", "align"), "left");
        labelWrap = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "label-wrap", keyPrefix), false);
        // Read through getCollectionFieldWithPrefix, with -1 as the default, as on the object
        // path.
        borderCornerRadius = AttributeUtils.getIntOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "border-corner-radius", keyPrefix), "-1");
        // borderWidth is assigned again further down from border-width with a default of 1, and
        // that later value is the one the object keeps.
        borderWidth = AttributeUtils.getIntOrDefault(getCollectionFieldWithPrefix(collection, fieldName, keyPrefix, "border-width"), "1");

        // Line count defaults to 0.
        lines = AttributeUtils.getIntOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "lines", keyPrefix), "0");

        // Label offsets default to 0.
        labelLeft = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "label-left"), "0");
        labelTop = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "label-top"), "0");

        // Both flags default to false.
        fixedLines = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "fixed-lines", keyPrefix), false);
        autoFontSize = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "auto-fontsize", keyPrefix), false);

        // The collection's title for the field becomes the data source.
        setDataSource(getCollectionTitle(collection, fieldName));

        // Inicializar coluna no cabecalho do grid sem largura
        if (!inline && layoutMode == 2 && StringUtils.toBoolean(getCollectionFieldOrFallback(collection, fieldName, "grid-header", ""), false)) {
            // Reached only when inline is false, the mode is 2 and grid-header is true, so an
            // inline grid column keeps its configured labelwidth.
            labelWidthText = "0";
            labelWidth = 0;
        } else {
            // Raw labelwidth string, kept even when the integer falls back to 8.
            labelWidthText = getCollectionFieldWithPrefix(collection, fieldName, "labelwidth", keyPrefix);
            labelWidth = AttributeUtils.getIntOrDefault(labelWidthText, "8");
        }

        // forceonchange defaults to false.
        forceOnChange = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "forceonchange", keyPrefix), false);

        // All five border flags default to true.
        textBorder = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "text-border", keyPrefix), true);
        textBorderLeft = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "text-border-left", keyPrefix), true);
        textBorderTop = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "text-border-top", keyPrefix), true);
        textBorderRight = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "text-border-right", keyPrefix), true);
        textBorderBottom = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "text-border-bottom", keyPrefix), true);

        // The normal text colour is resolved before borderColor, which falls back to it.
        textForeColor = AttributeUtils.getStringOrDefault(
                AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-forecolor", "text-forecolor", "forecolor"),
		            "#000000");
        textForeColorDisabled = AttributeUtils.getStringOrDefault(
                AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-forecolor-disabled", "text-forecolor", "forecolor"),
                "#000000");
        textForeColorFocus = AttributeUtils.getStringOrDefault(
                AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-forecolor-focus", "text-forecolor", "forecolor"),
                "#FF0000FF");

        // Resolved before the disabled and focus variants, which fall back to it.
        textBgColor = AttributeUtils.getStringOrDefault(
                AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-bgcolor", "bgcolor", keyPrefix),
                "#00000000");
        // Disabled background: its own key, textBgColor, bgcolor, then transparent.
        textBgColorDisabled = AttributeUtils.getStringOrDefault(
                getCollectionFieldWithPrefix(collection, fieldName, "text-bgcolor-disabled", keyPrefix),
                textBgColor,
                getCollectionFieldWithPrefix(collection, fieldName, "bgcolor", keyPrefix),
                "#00000000");
        // Grid keys end in transparent; plain keys end in "#AAE6E6FA".
        textBgColorFocus = AttributeUtils.getStringOrDefault(
                getCollectionFieldWithPrefix(collection, fieldName, "text-bgcolor-focus", keyPrefix),
                textBgColor,
                getCollectionFieldWithPrefix(collection, fieldName, "bgcolor", keyPrefix),
                (keyPrefix.length() > 0) ? "#00000000" : "#AAE6E6FA");
        // Text font flags default to false.
        textBold = AttributeUtils.getBooleanOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "textfont-bold", "fontbold"), "false");
        textUnderline = AttributeUtils.getBooleanOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "textfont-underline", "fontunderline"), "false");
        textItalic = AttributeUtils.getBooleanOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "textfont-italic", "fontitalic"), "false");
        textFontName = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "textfont-name", "fontname");

        // With no border-color the border takes the text colour, so the two match by default.
        borderColor = AttributeUtils.getStringOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "border-color"), textForeColor);

        // cor do border com foco
        borderColorFocus = AttributeUtils.getStringOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "border-color-focus"), borderColor);

        // largura da borda
        borderWidth = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "border-width"), "1");

        // Same "labelshadow" key as labelShadow, so both always agree.
        textShadow = StringUtils.toBoolean(getCollectionFieldWithPrefix(collection, fieldName, "labelshadow", keyPrefix), false);
        // Text size uses the same four-key chain as the object path, default 8.
        textFontSize = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "textfont-size", "textfontsize", "text-font-size", "fontsize"), "8");
        textFieldSize = AttributeUtils.getIntOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-fieldsize", "fieldsize"), "12");
        fieldSize = AttributeUtils.getIntOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "fieldsize", keyPrefix), "12");
        textAlign = AttributeUtils.getStringOrDefault(AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "text-align", "align"), "");

        // Tooltip values are stored as read.
        tooltip = getCollectionFieldWithPrefix(collection, fieldName, "tooltip", keyPrefix);
        tooltipForeColor = getCollectionFieldWithPrefix(collection, fieldName, "tooltip-forecolor", keyPrefix);

        // Runs after the colour and border reads so that it overrides them; only the exact value
        // "0" matches.
        if ("0".equals(getCollectionFieldOrFallback(collection, fieldName, "backstyle", ""))) {
            // backstyle "0" clears the box, the text border and the three text backgrounds.
            textBorder = false;
            labelBox = false;
            textBgColor = "#00000000";
            textBgColorDisabled = "#00000000";
            textBgColorFocus = "#00000000";
        }

        // Margins default to 0 when absent; paddings stay raw strings.
        leftMargin = Utils.parseDoubleOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "lmargin", keyPrefix), 0d);
        // Each margin parses on its own.
        topMargin = Utils.parseDoubleOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "tmargin", keyPrefix), 0d);
        rightMargin = Utils.parseDoubleOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "rmargin", keyPrefix), 0d);
        bottomMargin = Utils.parseDoubleOrDefault(getCollectionFieldWithPrefix(collection, fieldName, "bmargin", keyPrefix), 0d);

        // Paddings stay raw strings.
        leftPadding = getCollectionFieldWithPrefix(collection, fieldName, "lpadding", keyPrefix);
        topPadding = getCollectionFieldWithPrefix(collection, fieldName, "tpadding", keyPrefix);
        rightPadding = getCollectionFieldWithPrefix(collection, fieldName, "rpadding", keyPrefix);
        bottomPadding = getCollectionFieldWithPrefix(collection, fieldName, "bpadding", keyPrefix);

        // Width and height are stored unparsed.
        width = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "width");
        height = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "height");

        // Input type is stored as a raw string.
        inputType = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "input-type");
        // Elevation is read here with the current prefix, unlike the object constructor.
        elevation = AttributeUtils.getCollectionAttribute(collection, fieldName, keyPrefix, "elevation");
    }

    /**
     * Only the base class is initialised here. Every field of this class keeps its Java default
     * (null, 0 or false) until applyProperties or a dispatch method assigns it.
     */
    public FieldStyle(String viewName, String id, String parentViewName, int mode) {
        // No attributes are read, so layoutMode stays 0 even when mode is 2, and every style field
        // holds its Java default.
        super(viewName, id, parentViewName, mode);
    }
}

/*
 * Turns the string attributes of definition elements into values and applies them to Android
 * views. Value helpers treat null and "" alike as empty, and they parse leading integers and
 * boolean words. Attribute lookups ask an owner through FieldPropertyValue, trying a prefixed name
 * before the plain one. The many public style overloads are aliases: they funnel into one private
 * text path (colour, then background, then applyFont) and ignore most of their extra arguments.
 * One ordered name-to-flags map of input types is read in both directions.
 */
package app.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;

import app.task.ViewUtils;
import util.ColorParser;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the style attributes of a definition element (through the data object or collection
 * that owns it) and applies styles to views: colours, fonts, borders and input types.
 */
public final class AttributeUtils {

    /** The input type names that scripts and definitions use, with their InputType flags. */
    public static final Map<String, Integer> INPUT_TYPES = new LinkedHashMap<>();

    static {
        // Keys are lowercase because parseInputType lowercases its input. Insertion order matters,
        // because inputTypeToString returns the first exact match.
        INPUT_TYPES.put("text", InputType.TYPE_CLASS_TEXT);
        // A name can stand for a class combined with flags, here text plus multi-line.
        INPUT_TYPES.put("textmultiline", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        INPUT_TYPES.put("textemailaddress", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        INPUT_TYPES.put("textpassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        INPUT_TYPES.put("textvisiblepassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        INPUT_TYPES.put("textcapcharacters", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        INPUT_TYPES.put("textcapwords", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        INPUT_TYPES.put("textcapsentences", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        INPUT_TYPES.put("texturi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        INPUT_TYPES.put("number", InputType.TYPE_CLASS_NUMBER);
        INPUT_TYPES.put("numberdecimal", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        INPUT_TYPES.put("numbersigned", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        INPUT_TYPES.put("numberpassword", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        INPUT_TYPES.put("phone", InputType.TYPE_CLASS_PHONE);
        INPUT_TYPES.put("datetime", InputType.TYPE_CLASS_DATETIME);
        INPUT_TYPES.put("date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        INPUT_TYPES.put("time", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        // TYPE_NULL is 0, so inputTypeToString gives "none" for a value of 0.
        INPUT_TYPES.put("none", InputType.TYPE_NULL);
    }

    /**
     * Only static helpers, so no instances.
     */
    private AttributeUtils() {
    }

    // ---- values ----

    public static boolean isEmpty(String value) {
        // Only null and a zero length count as empty. A string of spaces is not empty.
        return value == null || value.length() == 0;
    }

    public static String valueOrDefault(String value, String defaultValue) {
        // For example, ("", "x") gives "x", and ("a", "x") gives "a".
        return isEmpty(value) ? defaultValue : value;
    }

    public static String getStringOrDefault(String value, String defaultValue) {
        return valueOrDefault(value, defaultValue);
    }

    /** The first of the values that is not empty, else the last one. */
    public static String getStringOrDefault(String value, String second, String third, String defaultValue) {
        // The chain is built from the right. ("", null, "x", "d") gives "x". When all three are
        // empty, defaultValue comes back, even if it is empty too.
        return getStringOrDefault(value, getStringOrDefault(second, getStringOrDefault(third, defaultValue)));
    }

    public static String getOrDefault(String value, String defaultValue) {
        return valueOrDefault(value, defaultValue);
    }

    /** The first of the values that is not empty; null when all are. */
    public static String firstNonEmpty(String... values) {
        // Stops at the first value that is not empty.
        for (String value : values) {
            if (!isEmpty(value))
                return value;
        }
        return null;
    }

    public static String firstNotEmpty(String... values) {
        return firstNonEmpty(values);
    }

    public static String coalesce(String... values) {
        return firstNonEmpty(values);
    }

    /** An empty value as null, any other as it is. */
    public static String normalizeValue(String value) {
        // Converts "" to null, so callers only need to check for null.
        return isEmpty(value) ? null : value;
    }

    public static boolean getBooleanOrDefault(String value, boolean defaultValue) {
        // Only null or "" gives the default. A value of spaces goes on, trims to "" and gives
        // false.
        if (isEmpty(value))
            return defaultValue;
        String v = value.trim();
        // " YES " gives true. "2", "no" and any other word give false.
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
    }

    public static boolean getBooleanOrDefault(String value, String defaultValue) {
        // The default string is read the same way with false behind it, so (null, "1") gives true
        // and (null, null) gives false.
        return getBooleanOrDefault(value, getBooleanOrDefault(defaultValue, false));
    }

    public static int getIntOrDefault(String value, String defaultValue) {
        return parseIntOrDefault(value, defaultValue);
    }

    /** The integer the value starts with ("12px" gives 12); else that of the default; else 0. */
    public static int parseIntOrDefault(String value, String defaultValue) {
        // parseIntOrDefault("abc", "7") gives 7, and ("abc", "x") gives 0.
        Integer parsed = parseLeadingInt(value);
        if (parsed == null)
            parsed = parseLeadingInt(defaultValue);
        return parsed == null ? 0 : parsed;
    }

    private static Integer parseLeadingInt(String value) {
        if (isEmpty(value))
            return null;
        String v = value.trim();
        int end = 0;
        // One leading sign is allowed. Integer.parseInt accepts both "-5" and "+5".
        if (end < v.length() && (v.charAt(end) == '-' || v.charAt(end) == '+'))
            end++;
        while (end < v.length() && Character.isDigit(v.charAt(end)))
            end++;
        try {
            // "12px" keeps "12". A bare sign, no digits ("px" keeps ""), or a number beyond the
            // int range throws NumberFormatException, and that becomes null.
            return Integer.parseInt(v.substring(0, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- attributes of definition elements ----

    /**
     * The first attribute of the element that has a value, trying each name with the prefix
     * (such as "grid-") first and then without it.
     */
    public static String getObjectAttribute(IXoneObject obj, String name, String prefix, String... attributes) {
        // Returns null for a null object, or when no name has a value.
        return firstAttribute(obj, name, prefix, attributes);
    }

    /**
     * For each attribute the prefixed name comes before the plain one, and only then is the next
     * attribute tried. With prefix "grid-" and attributes a, b, the order is grid-a, a, grid-b, b.
     */
    private static String firstAttribute(IXoneDataCommon owner, String name, String prefix, String... attributes) {
        if (owner == null)
            return null;
        for (String attribute : attributes) {
            // A null or empty prefix skips the prefixed lookup.
            if (!isEmpty(prefix)) {
                String value = owner.FieldPropertyValue(name, prefix + attribute);
                if (!isEmpty(value))
                    return value;
            }
            String value = owner.FieldPropertyValue(name, attribute);
            if (!isEmpty(value))
                return value;
        }
        return null;
    }

    public static String getObjectProperty(IXoneObject obj, String name, String prefix, String... attributes) {
        return getObjectAttribute(obj, name, prefix, attributes);
    }

    public static String getAttributeFallback(IXoneObject obj, String name, String prefix, String... attributes) {
        return getObjectAttribute(obj, name, prefix, attributes);
    }

    public static String getAttribute(IXoneObject obj, String name, String prefix, String... attributes) {
        return getObjectAttribute(obj, name, prefix, attributes);
    }

    public static String readAttribute(IXoneObject obj, String name, String prefix, String... attributes) {
        return getObjectAttribute(obj, name, prefix, attributes);
    }

    /**
     * Collections share the object lookup, because both are IXoneDataCommon owners.
     */
    public static String getCollectionAttribute(IXoneCollection coll, String name, String prefix, String... attributes) {
        return firstAttribute(coll, name, prefix, attributes);
    }

    public static String getCollectionProperty(IXoneCollection coll, String name, String prefix, String... attributes) {
        return getCollectionAttribute(coll, name, prefix, attributes);
    }

    public static String getFirstCollectionProperty(IXoneCollection coll, String name, String... attributes) {
        // No prefix, so only the plain names are tried.
        return getCollectionAttribute(coll, name, null, attributes);
    }

    // ---- refreshing styles from their object ----

    /** Reads the style of the element again from the object, after its attributes changed. */
    public static void updateStyle(IXoneObject obj, Object style, String name) {
        // A FieldStyle re-reads its properties from the object. An ActionDispatcher gets the
        // element name with "forecolor" and an empty value. Any other style, or null, is ignored.
        if (style instanceof FieldStyle)
            ((FieldStyle) style).applyProperties(obj);
        else if (style instanceof activitysupport.ActionDispatcher)
            ((activitysupport.ActionDispatcher) style).dispatchEvent(obj, name, "forecolor", "");
    }

    /**
     * This and the other refresh names below all run updateStyle unchanged.
     */
    public static void updateAttributes(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    public static void refreshStyle(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    public static void refreshFieldStyle(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    public static void updateFieldStyle(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    public static void applyAttributes(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    public static void applyFrame(IXoneObject obj, Object style, String name) {
        updateStyle(obj, style, name);
    }

    // ---- applying styles to views ----

    public static int parseColor(String value, int fallback) {
        return ColorParser.parseColor(value, fallback);
    }

    /** Text colours, background, font and alignment of a field style, for its state. */
    public static void applyFieldStyle(Object context, TextView view, FieldStyle style, boolean focused) {
        // The text overloads below ignore their context, host, node and scaling arguments. When no
        // enabled flag is passed, the view's own isEnabled() decides.
        applyTextStyle(view, style, view.isEnabled(), focused);
    }

    public static void applyFieldStyle(TextView view, FieldStyle style, boolean initialized, boolean scaleFont, Object extra) {
        // Overloads without a focus flag always style the unfocused state.
        applyTextStyle(view, style, view.isEnabled(), false);
    }

    public static void applyFieldStyle(Context context, Object host, TextView view, FieldStyle style, boolean enabled, boolean scaleFont, String filesPath) {
        applyTextStyle(view, style, enabled, false);
    }

    public static void applyStyle(Context context, Object host, TextView view, FieldStyle style, boolean enabled, boolean scaleFont, String filesPath) {
        applyTextStyle(view, style, enabled, false);
    }

    public static void apply(Object context, TextView view, FieldStyle style, boolean focused) {
        applyTextStyle(view, style, view.isEnabled(), focused);
    }

    public static void applyEditState(Object context, TextView view, FieldStyle style, boolean focused) {
        applyTextStyle(view, style, view.isEnabled(), focused);
    }

    public static void applyFocusStyle(Object context, TextView view, FieldStyle style, boolean focused) {
        applyTextStyle(view, style, view.isEnabled(), focused);
    }

    public static void applyTextStyle(Context context, TextView view, FieldStyle style, boolean enabled, boolean focused) {
        applyTextStyle(view, style, enabled, focused);
    }

    public static void updateTextStyle(Context context, TextView view, FieldStyle style, boolean enabled, boolean focused, boolean a, boolean b) {
        applyTextStyle(view, style, enabled, focused);
    }

    public static void applyTextStyle(Context context, Object host, TextView view, FieldStyle style, boolean enabled, boolean scaleFont, String appCode) {
        applyTextStyle(view, style, enabled, false);
    }

    public static void applyNodeTextStyle(Context context, TextView view, FieldStyle style, Object node, boolean enabled, boolean focused, boolean initialized, boolean scaleFont) {
        applyTextStyle(view, style, enabled, focused);
    }

    public static void applyViewStyle(Context context, TextView view, FieldStyle style, Object node, boolean enabled, boolean focused, boolean initialized, boolean scaleFont) {
        applyTextStyle(view, style, enabled, focused);
    }

    /**
     * Only a FieldStyle is applied. Any other style object leaves the view untouched.
     */
    public static void applyXoneBaseViewStyle(Context context, TextView view, Object style, Object node, boolean enabled, boolean focused, boolean initialized, boolean scaleFont) {
        if (style instanceof FieldStyle)
            applyTextStyle(view, (FieldStyle) style, enabled, focused);
    }

    public static void applyStyleForView(Context context, TextView view, Object style, Object viewStyle, boolean enabled, boolean focused, Object fontScale, boolean scaleFont) {
        if (style instanceof FieldStyle)
            applyTextStyle(view, (FieldStyle) style, enabled, focused);
    }

    public static void applyStyle(TextView view, Object style) {
        if (style instanceof FieldStyle)
            applyTextStyle(view, (FieldStyle) style, view.isEnabled(), false);
    }

    /** For views that are not text views only the background colour of the style applies. */
    public static void applyStyleForView(Context context, View view, Object style, Object viewStyle, boolean enabled, boolean focused, Object fontScale, boolean scaleFont) {
        // A view that is not a TextView gets only the state's background colour.
        if (view instanceof TextView)
            applyStyleForView(context, (TextView) view, style, viewStyle, enabled, focused, fontScale, scaleFont);
        else
            applyBackgroundColor(view, style, enabled, focused);
    }

    public static void applyStyle(View view, Object style) {
        // A null view matches neither branch, so nothing happens.
        if (view instanceof TextView)
            applyStyle((TextView) view, style);
        else if (view != null)
            applyBackgroundColor(view, style, view.isEnabled(), false);
    }

    private static void applyBackgroundColor(View view, Object style, boolean enabled, boolean focused) {
        if (view == null || !(style instanceof FieldStyle))
            return;
        FieldStyle fieldStyle = (FieldStyle) style;
        // The state is checked with disabled first, then focused, then normal. A disabled view
        // that also has focus therefore gets the disabled colour.
        String bg = !enabled ? fieldStyle.textBgColorDisabled : focused ? fieldStyle.textBgColorFocus : fieldStyle.textBgColor;
        // When the state's colour is empty, the normal background colour is used. When both are
        // empty, the view keeps its current background.
        bg = firstNonEmpty(bg, fieldStyle.textBgColor);
        if (!isEmpty(bg))
            view.setBackgroundColor(parseColor(bg, Color.TRANSPARENT));
    }

    public static void applyStyle(String appPath, String appName, View view, Object style) {
        // A FieldStyle applies only to text views and a BoxStyle to any view. A FieldStyle on
        // another kind of view does nothing.
        if (style instanceof FieldStyle && view instanceof TextView)
            applyTextStyle((TextView) view, (FieldStyle) style, view.isEnabled(), false);
        else if (style instanceof BoxStyle)
            applyBoxStyle(appPath, appName, view, (BoxStyle) style);
    }

    private static void applyTextStyle(TextView view, FieldStyle style, boolean enabled, boolean focused) {
        if (view == null || style == null)
            return;
        // The state is chosen in the same order as the background, disabled before focused.
        String fore = !enabled ? style.textForeColorDisabled : focused ? style.textForeColorFocus : style.textForeColor;
        // The state colour comes first, then the normal text colour, then foreColor. Black is the
        // fallback given to parseColor.
        view.setTextColor(parseColor(firstNonEmpty(fore, style.textForeColor, style.foreColor), Color.BLACK));
        applyBackgroundColor(view, style, enabled, focused);
        // Passing false for scaleFont puts field text sizes in dip, not sp.
        applyFont(view, style.textBold, style.textItalic, style.textUnderline, style.textFontSize, false, style.textAlign);
    }

    /** Bold and italic, underline, font size and alignment of a text. */
    private static void applyFont(TextView view, boolean bold, boolean italic, boolean underline, int size, boolean scaleFont, String align) {
        // Bold and italic give BOLD | ITALIC, which is BOLD_ITALIC. Neither gives NORMAL, so a
        // view that was bold loses it.
        int typefaceStyle = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        // Building on the current typeface keeps the family. TextView fakes bold or italic when
        // the family has no such face.
        view.setTypeface(Typeface.create(view.getTypeface(), typefaceStyle), typefaceStyle);
        // The underline flag is cleared when not wanted, so a reused view drops an earlier
        // underline.
        if (underline)
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        else
            view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        // A size of 0 or less leaves the current text size.
        setTextSize(view, size, scaleFont);
        // An empty alignment keeps the view's current gravity.
        if (!isEmpty(align))
            view.setGravity(ViewUtils.toGravity(align));
    }

    /** The font (a font file of the app, or a system font name) of the text. */
    public static void applyTextStyle(TextView view, String appPath, String appName, String fontName, boolean a, boolean b, boolean c) {
        // Only the font name is used, and the three flags are ignored.
        view.setTypeface(loadTypeface(appPath, appName, fontName));
    }

    /** Text colours (normal, pressed, disabled), font and alignment of a button. */
    public static void applyTextStyle(TextView view, ButtonStyle style, boolean scaleFont) {
        if (view == null || style == null)
            return;
        int normal = parseColor(style.forecolor, Color.BLACK);
        // ColorStateList takes the first spec that matches. A disabled view that is also pressed
        // gets the disabled colour. The empty spec last matches every other state.
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}};
        // The normal colour is the fallback given to parseColor for the disabled and pressed
        // colours.
        int[] colors = {parseColor(style.forecolorDisabled, normal), parseColor(style.forecolorPressed, normal), normal};
        view.setTextColor(new android.content.res.ColorStateList(states, colors));
        applyFont(view, style.fontBold, style.fontItalic, style.fontUnderline, style.fontSize, scaleFont, style.align);
        // A button with labelWrap false is forced onto one line.
        view.setSingleLine(!style.labelWrap);
    }

    /** The label style of a field: its label colour, font and alignment. */
    public static void applyLabelStyle(TextView view, FieldStyle style, float fontScale, boolean scaleFont, Object extra) {
        if (view == null || style == null)
            return;
        // A field label is coloured with foreColor, not with the text colours used for the field's
        // value.
        view.setTextColor(parseColor(style.foreColor, Color.BLACK));
        applyFont(view, style.labelBold, style.labelItalic, style.labelUnderline, style.labelFontSize, scaleFont, style.labelAlign);
    }

    /** Colour, font and alignment of a label. */
    public static void applyLabelStyle(TextView view, LabelProperties style, boolean initialized, boolean scaleFont) {
        if (view == null || style == null)
            return;
        view.setTextColor(parseColor(style.labelForeColor, Color.BLACK));
        // The background is changed only when the label gives a colour.
        if (!isEmpty(style.labelBgColor))
            view.setBackgroundColor(parseColor(style.labelBgColor, Color.TRANSPARENT));
        applyFont(view, style.labelBold, style.labelItalic, style.labelUnderline, style.labelFontSize, false, style.labelAlign);
        view.setSingleLine(!style.labelWrap);
    }

    /** Border and background of a box. */
    public static void applyBoxStyle(String appPath, String appName, View view, BoxStyle style) {
        if (view == null || style == null)
            return;
        // A new drawable replaces any earlier background. The border is 1 pixel wide.
        GradientDrawable background = new GradientDrawable();
        background.setColor(parseColor(style.bgColor, Color.TRANSPARENT));
        if (style.bordered)
            background.setStroke(1, parseColor(style.forecolor, Color.BLACK));
        view.setBackground(background);
    }

    /** Background, border, corners and paddings of a frame. */
    public static void applyFrameStyle(Context context, String deviceId, String appTag, View view, FrameProperties style,
                                       boolean applyBackground, boolean a, boolean b, int themeId, int versionCode) {
        if (view == null || style == null)
            return;
        // With applyBackground false the background is left alone, but paddings are still set.
        if (applyBackground) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(parseColor(style.bgColor, Color.TRANSPARENT));
            if (style.border || style.hasFrameBorder)
                background.setStroke(Math.max(1, style.borderWidth), parseColor(style.borderColor, Color.BLACK));
            // Only a positive radius rounds the corners.
            if (style.borderCornerRadius > 0)
                background.setCornerRadius(style.borderCornerRadius);
            view.setBackground(background);
        }
        // Paddings are read with parseIntOrDefault, so "8px" gives 8 and an unreadable value gives
        // 0. setPadding takes them as pixels.
        view.setPadding(parseIntOrDefault(style.leftPadding, "0"), parseIntOrDefault(style.topPadding, "0"),
                parseIntOrDefault(style.rightPadding, "0"), parseIntOrDefault(style.bottomPadding, "0"));
    }

    public static void applyFrameAttributes(Object context, String appName, String appPath, View view, FrameProperties style,
                                            boolean applyBackground, boolean a, boolean visible, int screenWidth, int screenHeight) {
        // applyFrameStyle reads none of the context, device, theme or version arguments, so nulls
        // and zeros are passed for them.
        applyFrameStyle(null, null, null, view, style, applyBackground, a, false, 0, 0);
        // A hidden frame is GONE, not INVISIBLE, so it takes no room in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    // ---- fonts ----

    public static void setTextSize(TextView view, int size, boolean scaled) {
        // Scaled sizes use sp and follow the user's font scale. Others use dip. Sizes of 0 or less
        // are ignored.
        if (view != null && size > 0)
            view.setTextSize(scaled ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public static void setFontSize(TextView view, int size, boolean scaled) {
        setTextSize(view, size, scaled);
    }

    /** The size in pixels of a font size given in scaled points. */
    public static float getFontSizePx(Context context, int size) {
        // The value is converted by the display's metrics. With a scaled density of 2, a size of
        // 10 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    /** The width of a field of that many characters in the view's font. */
    public static int measureFieldWidth(TextView view, int chars) {
        // The width of "W" sizes the field. With "W" 10.4 px wide and 5 characters, ceil(52.0) =
        // 52, and then the horizontal paddings are added.
        return (int) Math.ceil(view.getPaint().measureText("W") * chars) + view.getPaddingLeft() + view.getPaddingRight();
    }

    /** The font file of that name in the app's folder (with or without ".ttf"), else the default. */
    public static Typeface loadTypeface(String appPath, String appName, String fontName) {
        if (isEmpty(fontName))
            return Typeface.DEFAULT;
        // A name with any dot is used as given. "Roboto" becomes "Roboto.ttf".
        String fileName = fontName.contains(".") ? fontName : fontName + ".ttf";
        File file = new File(appPath == null ? "" : appPath, fileName);
        // The app path is searched first, then its subfolder named after the app.
        if (!file.exists() && appName != null)
            file = new File(new File(appPath == null ? "" : appPath, appName), fileName);
        // A file that exists but fails to load gives the default typeface.
        if (file.exists()) {
            try {
                return Typeface.createFromFile(file);
            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
        }
        // With no file found, the name is taken as a system font family.
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    /** The typeface of marker texts; the size itself is applied by the text's paint. */
    public static Typeface createTypeface(Context context, int fontSize, boolean inForeground) {
        // Returns the default typeface whatever the arguments.
        return Typeface.DEFAULT;
    }

    // ---- input types ----

    /** The InputType flags of an input type name; IllegalArgumentException for an unknown name. */
    public static Integer parseInputType(String name) {
        // A null or empty name throws, the same as an unknown one does.
        if (isEmpty(name))
            throw new IllegalArgumentException("Empty input type");
        // Trimmed and lowercased with Locale.US, so " TextPassword" matches. Case mapping does not
        // depend on the device language (such as Turkish i).
        Integer type = INPUT_TYPES.get(name.trim().toLowerCase(Locale.US));
        if (type == null)
            throw new IllegalArgumentException("Unknown input type " + name);
        return type;
    }

    /** The name of InputType flags; the name of their class when no name matches exactly. */
    public static String inputTypeToString(int inputType) {
        // Only an exact match of all the flags returns a name. For example, text with the email
        // variation gives "textemailaddress".
        for (Map.Entry<String, Integer> entry : INPUT_TYPES.entrySet()) {
            if (entry.getValue() == inputType)
                return entry.getKey();
        }
        // Any other combination falls back to its class. Text with multi-line and cap-sentences is
        // not in the map, so it gives "text".
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
                return "number";
            case InputType.TYPE_CLASS_PHONE:
                return "phone";
            case InputType.TYPE_CLASS_DATETIME:
                return "datetime";
            case InputType.TYPE_CLASS_TEXT:
                return "text";
            default:
                return "none";
        }
    }

    public static String inputTypeName(int inputType) {
        return inputTypeToString(inputType);
    }

    /** Whether the style gives the view rounded corners. */
    public static boolean isRounded(ButtonStyle style) {
        // Only cornerRadius and cornerRadiusTopLeft are checked. A null style is not rounded.
        return style != null && (style.cornerRadius > 0 || style.cornerRadiusTopLeft > 0);
    }
}

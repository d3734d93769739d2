/*
 * Holds the static steps that FontProvider implementations delegate to. resolveFontName turns
 * style and weight into a name suffix. loadTypefaceWithFallback calls back into the provider's
 * getFontName, resolveFontName and loadTypeface: it tries the variant first, then the plain font
 * with a derived style. Any Throwable it catches goes to handleFontError. Bold and italic are
 * recognised only by the exact words "bold" and "italic", ignoring case and surrounding blanks.
 */
package fonts;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The steps that every FontProvider shares: naming the variant of a font for a style and weight,
 * and loading it with a fallback to the plain font.
 */
public final class FontProviderUtil {
    /**
     * Only static members, so instances are not allowed.
     */
    private FontProviderUtil() {
    }

    public static boolean isBold(String fontWeight) {
        // " BOLD " counts as bold, but "700" or "bolder" do not.
        return fontWeight != null && fontWeight.trim().toLowerCase(Locale.US).equals("bold");
    }

    public static boolean isItalic(String fontStyle) {
        return fontStyle != null && fontStyle.trim().toLowerCase(Locale.US).equals("italic");
    }

    /** "Title" with bold and italic gives "Title-BoldItalic"; with neither, "Title-Regular". */
    public static String resolveFontName(FontProvider provider, String defaultName, String fontStyle, String fontWeight) {
        final String name = provider.getFontName(defaultName);
        // A null or empty name is returned as is, with no suffix.
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        final boolean bold = isBold(fontWeight);
        final boolean italic = isItalic(fontStyle);
        if (bold && italic) {
            return name + "-BoldItalic";
        }
        if (bold) {
            return name + "-Bold";
        }
        if (italic) {
            return name + "-Italic";
        }
        return name + "-Regular";
    }

    public static Typeface loadTypefaceWithFallback(FontProvider provider, String fontName, String fontStyle, String fontWeight) {
        final String name = provider.getFontName(fontName);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            // This goes through the provider's own resolveFontName, which may differ from this
            // class's. For example, "Title" with weight "bold" and style "italic" tries
            // "Title-BoldItalic".
            Typeface typeface = provider.loadTypeface(provider.resolveFontName(name, fontStyle, fontWeight));
            if (typeface != null) {
                return typeface;
            }
            typeface = provider.loadTypeface(name);
            if (typeface == null) {
                return null;
            }
            // When only the plain font exists, Typeface.create derives the style. Bold and italic
            // together give BOLD | ITALIC, which is BOLD_ITALIC.
            int style = Typeface.NORMAL;
            if (isBold(fontWeight)) {
                style |= Typeface.BOLD;
            }
            if (isItalic(fontStyle)) {
                style |= Typeface.ITALIC;
            }
            // With neither bold nor italic, the plain font is returned as loaded.
            return style == Typeface.NORMAL ? typeface : Typeface.create(typeface, style);
        } catch (Throwable t) {
            // Any Throwable from the provider's calls ends here, and the result is whatever
            // handleFontError returns.
            return provider.handleFontError(t);
        }
    }

    /** The name without surrounding blanks; null stays null. */
    public static String getFontName(FontProvider provider, String defaultName) {
        return defaultName == null ? null : defaultName.trim();
    }
}

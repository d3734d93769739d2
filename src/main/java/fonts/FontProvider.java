package fonts;

import android.graphics.Typeface;

/**
 * Finds typefaces by name for views that name a font, with its style ("italic") and weight
 * ("bold"). FontProviderUtil holds the shared steps.
 */
public interface FontProvider {
    /** The typeface of that exact name, or null when there is none. */
    Typeface loadTypeface(String fontName);

    /** The name of the variant for that style and weight, for example "Title-BoldItalic". */
    String resolveFontName(String defaultName, String fontStyle, String fontWeight);

    /** Reports a load error and gives the typeface to use instead. */
    Typeface handleFontError(Throwable throwable);

    /** The variant for style and weight, else the plain font styled, else null. */
    Typeface loadTypefaceWithFallback(String fontName, String fontStyle, String fontWeight);

    /** The font name to look up for a given name. */
    String getFontName(String defaultName);
}

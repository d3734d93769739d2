package helpers;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colors written in an app's definition: "#RRGGBB", "#AARRGGBB" or a color name.
 */
public final class ColorParser {
    private ColorParser() {
    }

    /**
     * The color; an empty or unreadable value throws IllegalArgumentException.
     */
    public static int parse(final String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Empty color value");
        }
        return Color.parseColor(value.trim());
    }

    /**
     * The color, or defaultValue (itself a color string) when value is empty or unreadable.
     */
    public static int parse(final String value, final String defaultValue) {
        return parseOrDefault(value, Color.parseColor(defaultValue));
    }

    public static int parseOrDefault(final String value, final String defaultValue) {
        return parse(value, defaultValue);
    }

    public static int parseOrDefault(final String value, final int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}

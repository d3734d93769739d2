package util;

import android.graphics.Color;

import java.util.Vector;

/**
 * Colours as definitions write them: "#RRGGBB", "#AARRGGBB" or a colour name, and lists of
 * them ("#FFFFFF,#000000") for gradients.
 */
public final class ColorParser {
    private ColorParser() {
    }

    /** The colour; IllegalArgumentException when it is not one. */
    public static int parse(String color) {
        return Color.parseColor(color.trim());
    }

    /** The colour, or the fallback colour text when it is empty or not a colour. */
    public static int parse(String color, String fallback) {
        return parseColor(color, parse(fallback));
    }

    /** The colour, or the fallback when the text is empty or not a colour. */
    public static int parseColor(String color, int fallback) {
        if (color == null || color.trim().length() == 0)
            return fallback;
        try {
            return parse(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static int parseOrDefault(String color, int fallback) {
        return parseColor(color, fallback);
    }

    private static String[] split(String colors) {
        return colors == null ? new String[0] : colors.trim().split("\\s*[,;]\\s*");
    }

    /**
     * The color, or the fallback color given as text when color is empty or unreadable.
     */
    public static int parseOrDefault(String color, String fallback) {
        return parseOrDefault(color, parse(fallback));
    }

    /** The colours of the list; transparent for an empty list, so that there is always one. */
    public static int[] parseColors(String colors) {
        String[] parts = split(colors);
        Vector<Integer> list = new Vector<>();
        for (String part : parts) {
            if (part.length() > 0)
                list.add(parseColor(part, Color.TRANSPARENT));
        }
        if (list.isEmpty())
            list.add(Color.TRANSPARENT);
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    /** The colours of the list, at least the count given (the last colour repeated). */
    public static int[] parseColorList(String colors, int minCount) {
        int[] parsed = parseColors(colors);
        if (parsed.length >= minCount)
            return parsed;
        int[] result = new int[minCount];
        for (int i = 0; i < minCount; i++)
            result[i] = parsed[Math.min(i, parsed.length - 1)];
        return result;
    }

    public static Vector<Integer> parseColorList(String appTag, String colors) {
        Vector<Integer> result = new Vector<>();
        for (int color : parseColors(colors))
            result.add(color);
        return result;
    }

    /** Each colour with its red, green and blue scaled by the factor, alpha kept. */
    public static int[] shade(int[] colors, float factor) {
        int[] result = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            result[i] = Color.argb(Color.alpha(c),
                    Math.min(255, (int) (Color.red(c) * factor)),
                    Math.min(255, (int) (Color.green(c) * factor)),
                    Math.min(255, (int) (Color.blue(c) * factor)));
        }
        return result;
    }

    public static int[] concat(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

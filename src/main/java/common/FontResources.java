package common;

/**
 * Font resource ids of the screens' text. 0 means the app ships no font for that place, and the
 * view keeps the system's default typeface.
 */
public final class FontResources {
    public static int a = 0;
    public static int defaultFont = 0;
    public static int dialogFont = 0;
    public static int mainFont = 0;
    public static int message_font = 0;

    private FontResources() {
    }
}

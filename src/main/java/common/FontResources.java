package common;

import com.pelvera.android.framework.R;

/** Font resource ids of the screens' text: the app's one font, res/font/default_font. */
public final class FontResources {
    public static int a = R.font.default_font;
    public static int defaultFont = R.font.default_font;
    public static int dialogFont = R.font.default_font;
    public static int mainFont = R.font.default_font;
    public static int message_font = R.font.default_font;

    private FontResources() {
    }
}

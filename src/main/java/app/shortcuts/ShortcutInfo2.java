package app.shortcuts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An installed app that a launcher shortcut can be made for: its name and its icon file.
 */
public final class ShortcutInfo2 {
    private final String name;
    private final File iconFile;

    public ShortcutInfo2(String name, File iconFile) {
        this.name = name;
        this.iconFile = iconFile;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public File getIconFile() {
        return iconFile;
    }

    /**
     * The icon decoded from its file, or null when the file is missing or not an image.
     */
    public Drawable getIcon(Context context) {
        if (iconFile == null || !iconFile.isFile()) {
            return null;
        }
        return Drawable.createFromPath(iconFile.getAbsolutePath());
    }
}

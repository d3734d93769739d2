package decor;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * How the space a row uncovers while it is swiped away is drawn: a background colour and an
 * icon at the given size.
 */
public final class SwipeStyle {
    public final Drawable icon;
    public final int iconWidth;
    public final int iconHeight;
    public final int backgroundColor;

    private SwipeStyle(Drawable icon, int iconWidth, int iconHeight, int backgroundColor) {
        this.icon = icon;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.backgroundColor = backgroundColor;
    }

    public static final class Builder {
        private final Resources resources;
        private Drawable icon;
        private int iconWidth;
        private int iconHeight;
        private int backgroundColor = Color.TRANSPARENT;

        public Builder(Resources resources) {
            this.resources = resources;
        }

        /** The icon file, drawn at the size given (its own size where that is not positive). */
        public Builder setIcon(File file, int width, int height) {
            if (file != null && file.isFile()) {
                icon = new BitmapDrawable(resources, file.getAbsolutePath());
                iconWidth = width > 0 ? width : icon.getIntrinsicWidth();
                iconHeight = height > 0 ? height : icon.getIntrinsicHeight();
            }
            return this;
        }

        /** The colour ("#RRGGBB"); empty or invalid leaves the background transparent. */
        public Builder setBackgroundColor(String color) {
            if (color != null && color.length() > 0) {
                try {
                    backgroundColor = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    backgroundColor = Color.TRANSPARENT;
                }
            }
            return this;
        }

        public SwipeStyle build() {
            return new SwipeStyle(icon, iconWidth, iconHeight, backgroundColor);
        }
    }
}

package markers;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;

/**
 * The text label drawn over a map marker's icon: its text, font (a font file, else the typeface),
 * text colour, and the colours of the label and its border. Built with a MarkerIconBuilder.
 */
public final class MarkerIcon {
    public final String text;
    public final String fontName;
    public final int textColor;
    public final Typeface typeface;
    public final int backgroundColor;
    public final int borderColor;

    private MarkerIcon(MarkerIconBuilder builder) {
        this.text = builder.text;
        this.fontName = builder.fontName;
        this.textColor = builder.textColor;
        this.typeface = builder.typeface;
        this.backgroundColor = builder.backgroundColor;
        this.borderColor = builder.borderColor;
    }

    /** The font file when it exists, else the typeface given, else the default one. */
    public Typeface getTypeface() {
        if (!TextUtils.isEmpty(fontName) && new File(fontName).isFile()) {
            return Typeface.createFromFile(fontName);
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    public static final class MarkerIconBuilder {
        private String text;
        private String fontName;
        private int textColor;
        private Typeface typeface;
        private int backgroundColor;
        private int borderColor;

        public MarkerIconBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public MarkerIconBuilder setFontName(String fontName) {
            this.fontName = fontName;
            return this;
        }

        public MarkerIconBuilder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public MarkerIconBuilder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public MarkerIconBuilder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public MarkerIconBuilder setBorderColor(int borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public MarkerIcon build() {
            return new MarkerIcon(this);
        }
    }
}

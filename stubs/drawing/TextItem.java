// Stand-in for the text style builder of a photo-editing library: the text and the styles of a text item; null styles keep the defaults.
package drawing;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

public class TextItem {
    private String text = "";
    private Integer backgroundColor;
    private Integer textColor;
    private Float textSize;
    private Typeface typeface;
    private Integer gravity;
    private Drawable background;
    private boolean editable;

    public TextItem setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public TextItem setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextItem setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }

    /** In px. */
    public TextItem setTextSize(Float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextItem setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TextItem setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    public TextItem setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    public TextItem setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public String getText() {
        return text;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getTextColor(int defaultColor) {
        return textColor == null ? defaultColor : textColor;
    }

    /** Sets the text and every style that is given on the view. */
    public void applyTo(TextView view) {
        view.setText(text);
        if (textColor != null)
            view.setTextColor(textColor);
        if (textSize != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (typeface != null)
            view.setTypeface(typeface);
        if (gravity != null)
            view.setGravity(gravity);
        if (background != null)
            view.setBackground(background);
        else if (backgroundColor != null)
            view.setBackgroundColor(backgroundColor);
    }
}

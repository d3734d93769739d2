/*
 * A single-line floating-label text box that can keep its typeface when its input type changes,
 * the same way LollipopEditText does.
 */
package widgets;

import android.content.Context;
import android.graphics.Typeface;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The single-line text box inside a floating-label layout, with the typeface workaround of
 * LollipopEditText.
 */
public class LollipopSingleLineView extends TextInputEditText {
    public boolean lollipopHack;

    public LollipopSingleLineView(Context context) {
        super(context);
        setSingleLine(true);
    }

    public void setLollipopHack(boolean lollipopHack) {
        this.lollipopHack = lollipopHack;
    }

    @Override
    public void setInputType(int type) {
        // The typeface is read before super.setInputType, which may replace it, so that it can be
        // put back when the hack is on.
        Typeface typeface = getTypeface();
        super.setInputType(type);
        if (lollipopHack)
            setTypeface(typeface);
    }
}

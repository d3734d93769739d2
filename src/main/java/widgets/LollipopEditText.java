package widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;

/**
 * A text box that, with the hack on, keeps its typeface when its input type changes: password
 * input types would otherwise switch it to monospace, as Android 5 does.
 */
public class LollipopEditText extends EditText {
    public boolean lollipopHack;

    public LollipopEditText(Context context) {
        super(context);
    }

    public void setLollipopHack(boolean lollipopHack) {
        this.lollipopHack = lollipopHack;
    }

    @Override
    public void setInputType(int type) {
        Typeface typeface = getTypeface();
        super.setInputType(type);
        if (lollipopHack)
            setTypeface(typeface);
    }
}

package widgets;

import android.content.Context;

/**
 * A multi-line text box with the typeface workaround of LollipopEditText.
 */
public class LollipopMultiLineView extends LollipopEditText {
    public LollipopMultiLineView(Context context) {
        super(context);
        setSingleLine(false);
    }
}

package widgets;

import android.content.Context;
import android.widget.EditText;

/**
 * The plain text box of a field: no floating label, no input workarounds.
 */
public class PlainEditText extends EditText {
    public PlainEditText(Context context) {
        super(context);
    }
}

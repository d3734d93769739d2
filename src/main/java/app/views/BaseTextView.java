package app.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view whose text can shrink to fit its size.
 */
public class BaseTextView extends TextView {
    public boolean autoSize;

    public BaseTextView(Context context) {
        super(context);
    }

    /** With auto size on, the text size goes down as far as needed for the text to fit. */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
        setAutoSizeTextTypeWithDefaults(autoSize ? AUTO_SIZE_TEXT_TYPE_UNIFORM : AUTO_SIZE_TEXT_TYPE_NONE);
    }

    public boolean isAutoSize() {
        return autoSize;
    }
}

package views;

import android.content.Context;

import com.pelvera.android.framework.views.ContentFramePage;

/**
 * A content frame laid out once at its full size.
 */
public final class BasicContentFrame extends ContentFramePage {
    public BasicContentFrame(Context context) {
        super(context);
    }
}
